package sg.com.torlenix.fragments.settings;

/**
 * Dialog to edit the user's name. It must be shown with a target fragment that implements
 * OnFragmentInteractionListener.
 */
public class AlertDialogChangeNameFragment extends AlertDialogEditTextFragment {

    public AlertDialogChangeNameFragment() {
    }

    public static AlertDialogChangeNameFragment newInstance(String oldValue) {
        return withOldValue(new AlertDialogChangeNameFragment(), oldValue);
    }

    @Override
    String getTitle() {
        return "Change Name";
    }

    @Override
    void onSave(String newName) {
        // Send the new value back to the target fragment
        ((OnFragmentInteractionListener) getTargetFragment()).onChangeNameClick(newName);
    }

    public interface OnFragmentInteractionListener {
        void onChangeNameClick(String newName);
    }
}
