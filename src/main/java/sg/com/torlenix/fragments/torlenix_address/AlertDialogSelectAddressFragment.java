/*
 * Modal list dialog that offers stations by name and reports the tapped one to its target
 * fragment. The current selection and the list travel through the arguments bundle, so they
 * survive the fragment being recreated. onCreate reads them back before onCreateDialog builds the
 * list.
 */
package sg.com.torlenix.fragments.torlenix_address;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import sg.com.torlenix.R;
import sg.com.torlenix.models.Station;

public class AlertDialogSelectAddressFragment extends DialogFragment {

    public static final String CURRENT_SELECTED_STATION = "current_selected_key";
    public static final String ADDRESS_LIST = "address_list_key";
    Station currentSelectedStation;
    List<Station> mAddressList;

    public static AlertDialogSelectAddressFragment newInstance(Station currentStationSelected, List<Station> stationList) {
        AlertDialogSelectAddressFragment dialogFragment = new AlertDialogSelectAddressFragment();
        Bundle bundle = new Bundle();

        bundle.putParcelable(CURRENT_SELECTED_STATION, currentStationSelected);
        // The cast requires an ArrayList or null; any other List type throws ClassCastException
        // here.
        bundle.putParcelableArrayList(ADDRESS_LIST, (ArrayList<? extends Parcelable>) stationList);
        dialogFragment.setArguments(bundle);
        return dialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both values may be null, since a null selection or list passed to newInstance comes back
        // as null.
        currentSelectedStation = getArguments().getParcelable(CURRENT_SELECTED_STATION);
        mAddressList = getArguments().getParcelableArrayList(ADDRESS_LIST);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View titleView = inflater.inflate(R.layout.fragment_alert_dialog_select_address, null);

        List<String> stationStringList = new ArrayList<String>();
        if(mAddressList != null) {
            // Names are added in list order, so an item's position in the dialog equals its index
            // in mAddressList, which onClick relies on.
            for(Station station : mAddressList) {
                stationStringList.add(station.getName());
            }
        }
        String[] choices = stationStringList.toArray(new String[stationStringList.size()]);
        // With no list, choices is empty and the dialog opens with no items, so onClick can never
        // fire.
        int checkedItem = mAddressList != null ? mAddressList.indexOf(currentSelectedStation) : -1;
        builder.setTitle("Select a Station")
                .setItems(choices, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The 'which' argument contains the index position
                        // of the selected item
                        Station stationClicked = mAddressList.get(which);
                        // The caller must set a target fragment that implements
                        // OnFragmentInteractionListener; otherwise this cast throws when an item
                        // is tapped.
                        OnFragmentInteractionListener listener = (OnFragmentInteractionListener) getTargetFragment();
                        listener.onSelectAddressFinished(stationClicked);
                    }

                });

        AlertDialog dialog = builder.create();
        // Tapping outside closes the dialog without calling the listener, so the caller's
        // selection stays as it was.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    public interface OnFragmentInteractionListener {
        void onSelectAddressFinished(Station station);
    }

}
