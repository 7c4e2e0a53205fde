package sg.com.torlenix.fragments.settings;

/**
 * Dialog to edit the user's email. It must be shown with a target fragment that implements
 * OnFragmentInteractionListener.
 */
public class AlertDialogChangeEmailFragment extends AlertDialogEditTextFragment {

    public AlertDialogChangeEmailFragment() {
    }

    public static AlertDialogChangeEmailFragment newInstance(String oldValue) {
        return withOldValue(new AlertDialogChangeEmailFragment(), oldValue);
    }

    @Override
    String getTitle() {
        return "Change Email";
    }

    @Override
    void onSave(String newEmail) {
        // Send the new value back to the target fragment
        ((OnFragmentInteractionListener) getTargetFragment()).onChangeEmailClick(newEmail);
    }

    public interface OnFragmentInteractionListener {
        void onChangeEmailClick(String newEmail);
    }
}
