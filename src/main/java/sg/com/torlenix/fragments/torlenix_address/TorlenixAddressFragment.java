/*
 * Shows the customer's address details built from a chosen station: name, phone, a fixed
 * head-office address and postal code, a code joining the station's and customer's hash IDs, and
 * the station's directions. Loading is a chain. grabDetailsFromServer starts GetCustomerTask, and
 * a 200 response stores the customer and starts GetStationsTask. The station callbacks then store
 * the list and call refreshDetails, which writes every view from mCustomer, mStationSelected and
 * listOfStations. Tapping the address row opens AlertDialogSelectAddressFragment with this
 * fragment as target, its choice comes back through onSelectAddressFinished, and the selection is
 * kept across recreation through the saved state.
 */
package sg.com.torlenix.fragments.torlenix_address;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import sg.com.torlenix.R;
import sg.com.torlenix.fragments.NavFragment;
import sg.com.torlenix.helpers.MyApplication;
import sg.com.torlenix.helpers.SessionManager;
import sg.com.torlenix.helpers.UIHelper;
import sg.com.torlenix.models.Customer;
import sg.com.torlenix.models.Station;
import sg.com.torlenix.sync.APIManager;
import sg.com.torlenix.sync.HttpAsyncTask;
import sg.com.torlenix.sync.HttpResponseObject;
import sg.com.torlenix.sync.asynctasks.GetStationsTask;

public class TorlenixAddressFragment extends NavFragment implements AlertDialogSelectAddressFragment.OnFragmentInteractionListener, GetStationsTask.OnTaskInteractionListener {

    /**
     * Host activity cast in onAttach. The interface declares no methods, so the cast only checks
     * the host and nothing is called on it.
     */
    private OnFragmentInteractionListener mListener;
    // Choose address dialog flag
    public static final int CHOOSE_ADDRESS_DIALOG_FRAGMENT = 1;

    // Active fragments
    public static final String DIALOG_FRAGMENT_TAG = "dialog";

    // Content of the View
    private View mvTorlenixAddressView;
    private View mvSelectedAddressRow;
    private TextView mvSelectedStation;
    private TextView mvUserName;
    private TextView mvHQAddress;
    private TextView mvCOCode;
    private TextView mvHQPostalCode;
    private TextView mvUserPhone;
    private TextView mvStationAddress;

    /**
     * Fixed texts written by refreshDetails on every refresh; they do not come from the server.
     */
    public static final String DEFAULT_HQ_ADDRESS = "12 Sample Street";
    public static final String DEFAULT_HQ_POSTAL = "Singapore 000000";
    /**
     * Bundle key used both for a preselected station in the arguments and for the saved selection.
     */
    public static final String STATION_SELECTED_KEY = "selectedStation";

    /**
     * Each task field is non-null only while its request is pending, which stops the same request
     * from starting twice.
     */
    private GetCustomerTask mGetCustomerTask = null;
    private GetStationsTask mGetStationsTask = null;

    // Data
    private Station mStationSelected;
    /**
     * Set from a 200 customer response, and refreshDetails dereferences it, so a customer must be
     * stored before any refresh.
     */
    private Customer mCustomer;
    /**
     * Null until a station request succeeds, and refreshDetails treats null as a failed load and
     * shows error texts.
     */
    private List<Station> listOfStations;

    int mStackLevel = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A preselected station may come in the arguments under STATION_SELECTED_KEY; once the
        // fragment is recreated, the saved state holds the station selected since.
        Bundle bundle = savedInstanceState != null ? savedInstanceState : getArguments();
        if(bundle != null) {
            // Null when the key is absent, which leaves no station selected.
            mStationSelected = bundle.getParcelable(STATION_SELECTED_KEY);
        }

        // Inflate the layout for this fragment
        View inflatedView = inflater.inflate(R.layout.fragment_torlenix_address, container, false);
        setupView(inflatedView);
        setupOnClickListeners(inflatedView);

        // The refresh menu item also calls this, and both paths share the guard against a pending
        // customer task.
        grabDetailsFromServer();
        return inflatedView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must implement the listener; any other activity makes attaching fail with a
            // ClassCastException naming that activity.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to the old activity.
        mListener = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        MenuInflater menuInflater = getActivity().getMenuInflater();
        // The refresh item's id, action_refresh, is handled in onOptionsItemSelected.
        menuInflater.inflate(R.menu.menu_refresh, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        switch (item.getItemId()) {

            case R.id.action_refresh:
                // Does nothing while a customer request is pending. Otherwise it reruns the full
                // customer-then-stations chain.
                grabDetailsFromServer();
                consumed = true;
                break;
            default:
                // Other items go to the base class, whose result says whether they were consumed.
                consumed = super.onOptionsItemSelected(item);
        }

        return consumed;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Storing null is allowed, so with no selection the restored bundle gives null in
        // onCreateView.
        super.onSaveInstanceState(outState);
        // Save the currently selected station

        outState.putParcelable(STATION_SELECTED_KEY, mStationSelected);
    }

    @Override
    public String getFragmentTitle() {
        return "My Torlenix Address";
    }

    @Override
    public void onGetStationListSuccess(List<Station> result) {
        // The list is stored and the views redrawn before the guard is cleared and the spinner
        // hidden.
        onGetStationTaskComplete(result);
        mGetStationsTask = null;
        showProgress(false);
    }

    @Override
    public void onGetStationListFailed() {
        // listOfStations keeps its previous value; with none loaded the views show the error texts.
        mGetStationsTask = null;
        showProgress(false);
        // The station task only starts after a customer has been stored, so mCustomer is set when
        // this refresh runs.
        refreshDetails();
    }
    /** Events from a View **/
    public void onSelectAddressRowClick() {
        // The dialog gets the current selection and listOfStations as they stand, so with no list
        // loaded it opens empty.
        showDialog(CHOOSE_ADDRESS_DIALOG_FRAGMENT);
    }

    /** Events from a Dialog Fragment **/
    @Override
    public void onSelectAddressFinished(Station station) {
        // The tapped station replaces the selection and is saved with the instance state from then
        // on.
        mStationSelected = station;
        // refreshDetails, just below, overwrites this text with the station's formatted name.
        mvSelectedStation.setText(mStationSelected.getName());
        refreshDetails();
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment.
     */
    public interface OnFragmentInteractionListener {
    }

    private void setupView(View inflatedView) {
        mvTorlenixAddressView = inflatedView.findViewById(R.id.torlenix_address_view);
        mvSelectedAddressRow = inflatedView.findViewById(R.id.torlenix_address_select_address_row);
        mvSelectedStation = (TextView) inflatedView.findViewById(R.id.torlenix_address_selected);
        mvUserName = (TextView) inflatedView.findViewById(R.id.torlenix_address_user_name);
        mvHQAddress = (TextView) inflatedView.findViewById(R.id.torlenix_address_hq_address);
        mvCOCode = (TextView) inflatedView.findViewById(R.id.torlenix_address_co_code);
        mvHQPostalCode = (TextView) inflatedView.findViewById(R.id.torlenix_address_hq_postal_code);
        mvUserPhone = (TextView) inflatedView.findViewById(R.id.torlenix_address_phone_number);
        mvStationAddress = (TextView) inflatedView.findViewById(R.id.torlenix_address_torlenix_address);

        // Show a progress spinner while waiting for account data from server.
        UIHelper.initLoadingProgressSpinner(mvTorlenixAddressView, getActivity());
    }


    private void setupOnClickListeners(View inflatedView) {
        // Looks up the same row that setupView already bound.
        mvSelectedAddressRow = inflatedView.findViewById(R.id.torlenix_address_select_address_row);
        mvSelectedAddressRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSelectAddressRowClick();
            }
        });
    }

        /** Network Communicate **/
    private void grabDetailsFromServer() {
        // A customer request is already pending and will continue the chain when it answers.
        if(mGetCustomerTask != null) {
            return;
        }

        boolean cancel = false;
        if(!cancel) {
            // With no connection the user only gets a toast, and no task or spinner is started.
            if (SessionManager.getInstance().hasActiveInternetConnection()) {
                showProgress(true);
                mGetCustomerTask = new GetCustomerTask();
                mGetCustomerTask.execute();

            } else {
                Toast.makeText(MyApplication.getAppContext(), "No Internet Connection", Toast.LENGTH_LONG).show();
            }
        }
    }

    private void onAcquiredCustomerData(Customer customer) {
        // The customer is stored before the station guard, so a refresh still replaces it when a
        // station request is already running.
        mCustomer = customer;
        if(mGetStationsTask != null) {
            return;
        }

        boolean cancel = false;
        if(!cancel) {
            if (SessionManager.getInstance().hasActiveInternetConnection()) {
                // This fragment is passed as the task's OnTaskInteractionListener, and its two
                // station methods above receive the outcome.
                mGetStationsTask = new GetStationsTask(this);
                mGetStationsTask.execute();
            } else {
                Toast.makeText(MyApplication.getAppContext(), "No Internet Connection", Toast.LENGTH_LONG).show();
                showProgress(false);
            }
        }
    }


    private void onGetStationTaskComplete(List<Station> listOfStations) {
        // Replaces any earlier list with the one the task delivered.
        this.listOfStations = listOfStations;
        refreshDetails();
    }


    /** Fragment View Transactions **/
    private void showDialog(int type)
    {
        // Removing the old dialog is committed in its own transaction, kept off the back stack.
        // Only then is the new dialog shown.
        mStackLevel++;
        FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
        // The earlier dialog is found by DIALOG_FRAGMENT_TAG, the same tag the new one is shown
        // with below.
        Fragment prev = getActivity().getFragmentManager().findFragmentByTag(DIALOG_FRAGMENT_TAG);
        if (prev != null)
        {
            ft.remove(prev);
        }
        ft.commit();

        DialogFragment dialogFrag = null;
        switch(type) {
            case CHOOSE_ADDRESS_DIALOG_FRAGMENT:
                dialogFrag = AlertDialogSelectAddressFragment.newInstance(mStationSelected, listOfStations);
                break;
        }
        // Only CHOOSE_ADDRESS_DIALOG_FRAGMENT creates a dialog. Any other type leaves dialogFrag
        // null, and nothing is shown.
        if(dialogFrag != null) {
            // Setting this fragment as target is how the dialog reaches onSelectAddressFinished.
            // The request code is not read back here.
            dialogFrag.setTargetFragment(this, CHOOSE_ADDRESS_DIALOG_FRAGMENT);
            dialogFrag.show(getFragmentManager().beginTransaction(), DIALOG_FRAGMENT_TAG);
        }
    }

    private void refreshDetails() {
        // Needs mCustomer to be set, because its name, phone and hash are read without a check.
        mvUserName.setText(mCustomer.getName());
        mvHQAddress.setText(DEFAULT_HQ_ADDRESS);
        mvHQPostalCode.setText(DEFAULT_HQ_POSTAL);
        mvUserPhone.setText(mCustomer.getPhone());

        // The station branch sets the label and code first, and the list check below may then
        // overwrite both.
        if(mStationSelected != null) {
            mvSelectedStation.setText(mStationSelected.getFormattedName());
            // The code is the station hash, a dash, then the customer hash; hashes A1 and B2 give
            // "A1-B2".
            mvCOCode.setText(mStationSelected.getHashID() + "-" + mCustomer.getHashID());
            mvSelectedStation.setTextColor(MyApplication.getAppContext().getResources().getColor(R.color.app_grey_darker2));

        } else {
            mvSelectedStation.setText("No Station Selected");
            mvCOCode.setText("Select a station to get your code");
            mvSelectedStation.setTextColor(MyApplication.getAppContext().getResources().getColor(R.color.app_green));
        }

        // Checked after the selection so a failed station load wins. A selected station with no
        // list still shows the error in red, while the address line below keeps its name and
        // directions.
        if(listOfStations == null) {
            // Stations could not be retrieved
            mvSelectedStation.setText("Could not retrieve stations from server");
            mvCOCode.setText("Error retrieving Data");
            mvSelectedStation.setTextColor(MyApplication.getAppContext().getResources().getColor(R.color.app_red));
        }

        mvStationAddress.setText(mStationSelected != null ? mStationSelected.getName() + "\n" + mStationSelected.getDirections() : "No Station Selected");
    }

    /**
     * Shows or hides the progress spinner over the address view.
     */
    private void showProgress(final boolean show) {
        UIHelper.showProgress(show, mvTorlenixAddressView);
    }

    /**
     * Asynchronous task that fetches the customer's details from the server.
     */
    public class GetCustomerTask extends HttpAsyncTask {

        GetCustomerTask() {
        }

        @Override
        protected HttpResponseObject doInBackground(String... params) {
            APIManager apiManager = new APIManager();
            HttpResponseObject httpResponseObject = apiManager.getCustomerInfo();
            return httpResponseObject;
        }

        @Override
        protected void onPostExecute(final HttpResponseObject httpResponseObject) {
            mGetCustomerTask = null;
            // The spinner is hidden as soon as the customer answers, so any station request that
            // follows runs without it.
            showProgress(false);
            if (httpResponseObject.getResponseCode() == 200) {
                Customer result = (Customer) httpResponseObject.getObj();
                onAcquiredCustomerData(result);
            } else {
                showProgress(false);
            }
        }

        @Override
        protected void onCancelled() {
            // Cancellation frees the guard and hides the spinner; no station request is started.
            mGetCustomerTask = null;
            showProgress(false);
        }
    }
}
