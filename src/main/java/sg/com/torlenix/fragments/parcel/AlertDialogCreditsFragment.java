/*
 * Dialog that lists whole-dollar credit amounts from zero up to a maximum and passes the tapped
 * amount to its target fragment. newInstance puts the counts into the arguments, onCreate reads
 * them, and onCreateDialog builds the list. The caller must set a target fragment that implements
 * OnFragmentInteractionListener.
 */
package sg.com.torlenix.fragments.parcel;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Spinner;

import java.util.ArrayList;

public class AlertDialogCreditsFragment extends DialogFragment {
    public static final String CURRENT_CREDITS_KEY = "current_credits";
    public static final String CURRENT_CREDITS_MAX_KEY = "current_credits_max";


    int mCredits;
    /**
     * This is an inclusive upper bound; for example, 3 gives four items, "$ 0" through "$ 3".
     */
    int mCreditsMax;

    private Spinner mSpinner;

    public AlertDialogCreditsFragment() {
    }

    public static AlertDialogCreditsFragment newInstance(int credits, int creditsMax) {
        AlertDialogCreditsFragment dialogFragment = new AlertDialogCreditsFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(CURRENT_CREDITS_KEY,credits);
        bundle.putInt(CURRENT_CREDITS_MAX_KEY,creditsMax);
        dialogFragment.setArguments(bundle);

        return dialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mCredits = getArguments().getInt(CURRENT_CREDITS_KEY);
        mCreditsMax = getArguments().getInt(CURRENT_CREDITS_MAX_KEY);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        ArrayList<String> creditsList = new ArrayList<>();

        // Item i shows i dollars, so the tapped position equals the amount. A maximum of 0 yields
        // the single item "$ 0".
        for (int i = 0; i <= mCreditsMax; i++) {
            creditsList.add("$ " + Integer.toString(i));
        }

        String[] creditsListString = creditsList.toArray(new String[creditsList.size()]);

        builder.setTitle("Select amount of credits to use").setItems(creditsListString, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Send the selected amount back to the target fragment
                OnFragmentInteractionListener listener = (OnFragmentInteractionListener) getTargetFragment();
                // The position is passed as the credit amount. The cast fails unless the target
                // fragment implements the listener.
                listener.onChangeCreditsClicked(which);
            }
        });

        AlertDialog dialog = builder.create();
        // Tapping outside dismisses the dialog without calling the listener, so the caller keeps
        // its previous amount.
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    public interface OnFragmentInteractionListener {
        void onChangeCreditsClicked(int credits);
    }
}
