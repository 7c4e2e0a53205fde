/*
 * Dialog offering to extend storage by 1, 3 or 7 days, each labelled with its price from a
 * StorageRate, and passing the chosen day count to its target fragment. newInstance packs the days
 * and the parcelable rate into the arguments, onCreate unpacks them, and onCreateDialog builds the
 * list. The target fragment must implement OnFragmentInteractionListener.
 */
package sg.com.torlenix.fragments.parcel;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import sg.com.torlenix.R;
import sg.com.torlenix.models.StorageRate;

public class AlertDialogExtendDayFragment extends DialogFragment {
    public static final String CURRENT_EXTEND_DAYS_KEY = "current_extend_days";
    public static final String CURRENT_STORAGE_RATES_KEY = "current_storage_rates";

    int mCurrentExtendDays;
    /**
     * This must be non-null, because onCreateDialog reads all three of its rates to build the
     * labels.
     */
    StorageRate mStorageRate;

    public AlertDialogExtendDayFragment() {
    }

    public static AlertDialogExtendDayFragment newInstance(int currentExtendDays, StorageRate storageRate) {
        AlertDialogExtendDayFragment dialogFragment = new AlertDialogExtendDayFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(CURRENT_EXTEND_DAYS_KEY, currentExtendDays);
        bundle.putParcelable(CURRENT_STORAGE_RATES_KEY, storageRate);
        dialogFragment.setArguments(bundle);

        return dialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mCurrentExtendDays = getArguments().getInt(CURRENT_EXTEND_DAYS_KEY);
        mStorageRate = getArguments().getParcelable(CURRENT_STORAGE_RATES_KEY);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // The inflated layout is not attached to the dialog
        View view = inflater.inflate(R.layout.fragment_alert_dialog_extend_day, null);

        // The order of these labels defines the mapping in onClick, positions 0, 1 and 2 to 1, 3
        // and 7 days, so both must change together.
        String[] choices = new String[] {
                "1 day ($" + mStorageRate.getOneDayRate() + ")",
                "3 days ($" + mStorageRate.getThreeDaysRate() + ")",
                "7 days ($" + mStorageRate.getSevenDaysRate() + ")"
        };


        builder.setTitle("Select days to extend")

               .setItems(choices, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Send the selected number of days back to the target fragment
                        OnFragmentInteractionListener listener = (OnFragmentInteractionListener) getTargetFragment();
                        // The position is turned into a day count. For example, tapping the second
                        // item (which 1) sends 3, not 1. Only positions 0 to 2 exist, since the
                        // list has three items.
                        if (which == 0) {
                            listener.onExtendDayChangeClick(1);
                        } else if (which == 1) {
                            listener.onExtendDayChangeClick(3);
                        } else if (which == 2) {
                            listener.onExtendDayChangeClick(7);
                        }
                    }
               });

        AlertDialog dialog = builder.create();
        // Tapping outside closes the dialog with no callback, leaving the caller's extension
        // unchanged.
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    public interface OnFragmentInteractionListener {
        void onExtendDayChangeClick(int days);
    }
}
