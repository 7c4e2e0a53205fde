package sg.com.torlenix.fragments.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

/**
 * Dialog to edit the user's name, starting from the current value. It must be shown with a
 * target fragment that implements OnFragmentInteractionListener.
 */
public class AlertDialogChangeNameFragment extends DialogFragment {
    public static final String OLD_VALUE_KEY = "old_value";

    String oldValue;

    public AlertDialogChangeNameFragment() {
    }

    public static AlertDialogChangeNameFragment newInstance(String oldValue) {
        AlertDialogChangeNameFragment dialogFragment = new AlertDialogChangeNameFragment();
        Bundle bundle = new Bundle();
        bundle.putString(OLD_VALUE_KEY, oldValue);
        dialogFragment.setArguments(bundle);

        return dialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        oldValue = getArguments().getString(OLD_VALUE_KEY);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText nameView = new EditText(getActivity());
        nameView.setText(oldValue);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Change Name").setView(nameView)
                .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Send the new value back to the target fragment
                        OnFragmentInteractionListener listener = (OnFragmentInteractionListener) getTargetFragment();
                        listener.onChangeNameClick(nameView.getText().toString());
                    }
                })
                .setNegativeButton("Cancel", null);

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    public interface OnFragmentInteractionListener {
        void onChangeNameClick(String newName);
    }
}
