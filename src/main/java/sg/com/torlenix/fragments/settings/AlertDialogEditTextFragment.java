/*
 * Base for dialogs that edit one string: a subclass gives the title and decides what to do with
 * the result. Callers build the dialog through withOldValue. onCreateDialog reads that value back
 * from the arguments into an EditText, and pressing Save passes the EditText's text to onSave.
 */
package sg.com.torlenix.fragments.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

/**
 * Dialog to edit one text value of the user's, starting from the current value. Save hands the
 * new value to onSave.
 */
abstract class AlertDialogEditTextFragment extends DialogFragment {
    public static final String OLD_VALUE_KEY = "old_value";

    /**
     * Keeps the value in the fragment arguments, which the framework restores when it recreates
     * the fragment; onCreateDialog reads them, so instances must come through here.
     */
    static <T extends AlertDialogEditTextFragment> T withOldValue(T dialogFragment, String oldValue) {
        Bundle bundle = new Bundle();
        bundle.putString(OLD_VALUE_KEY, oldValue);
        dialogFragment.setArguments(bundle);

        return dialogFragment;
    }

    abstract String getTitle();

    abstract void onSave(String newValue);

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText valueView = new EditText(getActivity());
        valueView.setText(getArguments().getString(OLD_VALUE_KEY));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getTitle()).setView(valueView)
                .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onSave(valueView.getText().toString());
                    }
                })
                .setNegativeButton("Cancel", null);

        AlertDialog dialog = builder.create();
        // Tapping outside closes the dialog like Cancel, so onSave is not called.
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }
}
