package sg.com.torlenix.fragments.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Dialog to enter a new password twice. Both entries go to the target fragment, which must
 * implement OnFragmentInteractionListener and compares them.
 */
public class AlertDialogChangePasswordFragment extends DialogFragment {

    public AlertDialogChangePasswordFragment() {
    }

    /**
     * The value the settings row shows is not used: both entries start empty.
     */
    public static AlertDialogChangePasswordFragment newInstance(String oldValue) {
        return new AlertDialogChangePasswordFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText passwordView = new EditText(getActivity());
        passwordView.setHint("New password");
        passwordView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        final EditText passwordRetypeView = new EditText(getActivity());
        passwordRetypeView.setHint("Retype new password");
        passwordRetypeView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        LinearLayout form = new LinearLayout(getActivity());
        form.setOrientation(LinearLayout.VERTICAL);
        form.addView(passwordView);
        form.addView(passwordRetypeView);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Change Password").setView(form)
                .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Send both entries back to the target fragment
                        OnFragmentInteractionListener listener = (OnFragmentInteractionListener) getTargetFragment();
                        listener.onChangePasswordClick(passwordView.getText().toString(),
                                passwordRetypeView.getText().toString());
                    }
                })
                .setNegativeButton("Cancel", null);

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    public interface OnFragmentInteractionListener {
        void onChangePasswordClick(String newPassword, String newPasswordRetype);
    }
}
