/*
 * Loads the user's parcels into a vertical list and hands a tapped parcel, with its station, to
 * the host activity. When the view is ready, initiateRefresh starts GetParcelsTask. Its success
 * callback sorts the parcels, fills or updates the adapter, and only then starts GetStationsTask,
 * whose result is kept for station lookups on click. Each task field doubles as an in-flight flag:
 * it is non-null while the task runs and is reset in both its success and failure callbacks, so a
 * repeated refresh is ignored until then.
 */
package sg.com.torlenix.fragments.parcel;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.Collections;
import java.util.List;

import sg.com.torlenix.R;
import sg.com.torlenix.adapters.ParcelsViewAdapter;
import sg.com.torlenix.fragments.NavFragment;
import sg.com.torlenix.helpers.MyApplication;
import sg.com.torlenix.helpers.ParcelsByTimeLatestFirst;
import sg.com.torlenix.helpers.SessionManager;
import sg.com.torlenix.helpers.UIHelper;
import sg.com.torlenix.models.TorlenixParcel;
import sg.com.torlenix.models.Station;
import sg.com.torlenix.sync.asynctasks.GetParcelsTask;
import sg.com.torlenix.sync.asynctasks.GetStationsTask;

/**
 * Serves as its own listener for adapter clicks and for both background tasks, so every result
 * comes back through the callback methods below.
 */
public class ParcelsFragment extends NavFragment
						   implements ParcelsViewAdapter.OnParcelInteractionListener, GetStationsTask.OnTaskInteractionListener, GetParcelsTask.OnTaskInteractionListener {

    /**
     * Set in onAttach and cleared in onDetach, so clicks that arrive while detached are dropped
     * instead of forwarded.
     */
    private OnFragmentInteractionListener mListener;
    // UI Views
    View mEmptyView;
    RecyclerView mRecyclerViewList;
    View mParcelsView;
    // Lists for containing data
    private List<Station> mListOfStations; // internal list of stations for reference
	private List<TorlenixParcel> listOfTorlenixParcels;
	// Task Classes
    protected GetParcelsTask mGetParcelsTask; // AsyncTask to get parcel information
    private GetStationsTask mGetStationsTask;

    public ParcelsFragment() {
        // Required empty public constructor
        mGetParcelsTask = null;
        mGetStationsTask = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without this, the framework would not call onCreateOptionsMenu and the refresh action
        // would not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View inflatedView = inflater.inflate(R.layout.fragment_parcels, container, false);
        setupUI(inflatedView);

        return inflatedView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // The first fetch starts here rather than in onCreateView's inflate step, because setupUI
        // has already assigned the list, empty view and spinner that the callbacks use.
        initiateRefresh();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host activity that does not implement the interface fails here at attach time, not
            // later on the first parcel click.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        getActivity().getMenuInflater().inflate(R.menu.menu_refresh, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        // Refresh is consumed here; any other item goes to the superclass so the host can still
        // handle it.
        switch (item.getItemId()) {
            case R.id.action_refresh:
                initiateRefresh();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public String getFragmentTitle()
	{
		return "Parcels";
	}

    @Override
    public void onGetStationListSuccess(List<Station> result)
    {
        // Stations are stored before the task field is cleared, so the station list is already
        // there once another fetch is allowed.
        onGetStationsTaskComplete(result);
        mGetStationsTask = null;
        showProgress(false);
    }

    @Override
    public void onGetStationListFailed()
    {
        mGetStationsTask = null;
        showProgress(false);
    }

    @Override
    public void onGetParcelListSuccess(List<TorlenixParcel> result)
    {
        // onRefreshComplete chains the station fetch, so the parcel task is cleared only after
        // that request has been issued.
        onRefreshComplete(result);
        mGetParcelsTask = null;
        showProgress(false);
    }

    @Override
    public void onGetParcelListFailed()
    {
        mGetParcelsTask = null;
        showProgress(false);
    }

    @Override
    public void onParcelClick(TorlenixParcel torlenixParcel)
    {
        if (mListener != null){
            // The station is resolved at click time, so a click before stations load still gets a
            // placeholder station.
            mListener.onParcelClick(torlenixParcel, getAssociatedStation(torlenixParcel));
        }
    }

    protected void initiateRefresh()
    {
        // A refresh requested while a fetch is running is ignored; without a connection, a toast
        // is shown and no spinner starts.
        if ( mGetParcelsTask == null )
        {
            boolean cancel = false;
            if (!cancel) {
                if (SessionManager.getInstance().hasActiveInternetConnection()) {
                    showProgress(true);
                    // The task gets the same two fixed string arguments on every refresh and calls
                    // back into this fragment.
                    mGetParcelsTask = new GetParcelsTask("0", "Uncollected", this);
                    mGetParcelsTask.execute();
                } else {
                    Toast.makeText(MyApplication.getAppContext(), "No Internet Connection", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Replaces the whole station list with the latest result; the spinner is also hidden again by
     * the caller.
     */
    private void onGetStationsTaskComplete(List<Station> stationsList) {
        showProgress(false);
        mListOfStations = stationsList;
    }

    private void checkAdapterIsEmpty(ParcelsViewAdapter adapter) {
        // Shows the empty-state view in place of the list when the adapter has no items, and the
        // list otherwise.
        if (adapter.getItemCount() == 0) {
            mEmptyView.setVisibility(View.VISIBLE);
            mRecyclerViewList.setVisibility(View.GONE);
        }else{
            mEmptyView.setVisibility(View.GONE);
            mRecyclerViewList.setVisibility(View.VISIBLE);
        }
    }

    private void onRefreshComplete(List<TorlenixParcel> result) {
        // sort parcels based upon timestamp
        listOfTorlenixParcels = result;
        // The sort runs in place on the same list object that goes to the adapter, so the adapter
        // shows the latest-first order; a null result skips the sort.
        if(listOfTorlenixParcels!= null)
            Collections.sort(listOfTorlenixParcels, new ParcelsByTimeLatestFirst());

        // set the parcelsAdapter into the display
        if (mRecyclerViewList.getAdapter() == null) {
            final ParcelsViewAdapter pa = new ParcelsViewAdapter(result, this); // (Parcels, onParcelInteractionListener)
            RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();
                    checkAdapterIsEmpty(pa);
                }
            };
            // ensure the adapter can be notified of any changes in itself
            pa.registerAdapterDataObserver(observer);
            // The observer is registered before the adapter is attached, so any onChanged it
            // reports re-runs the empty check; the direct call covers the first display.
            mRecyclerViewList.setAdapter(pa);
            checkAdapterIsEmpty(pa);
        } else {
            // The empty-state view updates here only if replaceList makes the adapter report
            // onChanged to the observer registered on first load.
            ParcelsViewAdapter pa = (ParcelsViewAdapter) mRecyclerViewList.getAdapter();
            pa.replaceList(result);
        }

        // Stations are requested only after parcels arrive, which keeps the two tasks from running
        // at the same time.
        attemptGetStationsTask();
    }

    private void attemptGetStationsTask() {
        if ( mGetStationsTask == null )
        {
            boolean cancel = false;
            if (!cancel) {
                if (SessionManager.getInstance().hasActiveInternetConnection()) {
                    mGetStationsTask = new GetStationsTask(this);
                    mGetStationsTask.execute();
                } else {
                    Toast.makeText(MyApplication.getAppContext(), "No Internet Connection", Toast.LENGTH_LONG).show();
                    // The spinner was started by the parcel refresh, so it is hidden here too when
                    // the station fetch cannot start.
                    showProgress(false);
                }
            }
        }
    }

    private Station getAssociatedStation(TorlenixParcel torlenixParcel){
        // the station list may not have been loaded yet
        if (mListOfStations != null) {
            for (Station s : mListOfStations){
                // The parcel's station ID is compared as a string, so a station with global ID 42
                // matches a parcel whose station ID is "42"; the first match wins.
                if (torlenixParcel.getStationID().equals(String.valueOf(s.getGlobalID()))){
                    return s;
                }
            }
        }
        // Else, if no Station found, return a basic [empty] Station object instead, containing just the minimum required information
        final Station basicStation = new Station(   -1,         // globalID
                "",                                             // hashID
                "Not in a Station",                             // name
                "Not in a Station",                             // formattedName
                "Not in a Station",                             // address
                "",                                             // postalCode
                "",                                             // zone
                "",                                             // directions
                "",                                             // type
                Double.valueOf(1.3),                            // latitude
                Double.valueOf(103.8));                         // longitude
        // A new placeholder with global ID -1 and fixed coordinates is built on every unmatched
        // lookup, so the listener never receives a null station.
        return basicStation;
    }

	private void setupUI(View inflatedView) {
        // ------------ Set up RecyclerView with list of User's Parcels -----------------
        mRecyclerViewList = (RecyclerView) inflatedView.findViewById(R.id.parcelsList);
        // False because the number of rows changes with each refresh.
        mRecyclerViewList.setHasFixedSize(false);

        // use a linear layout manager
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerViewList.setLayoutManager(llm);

        // get & initiate UI views
        mEmptyView = inflatedView.findViewById(R.id.emptyView);
        mParcelsView = inflatedView.findViewById(R.id.parcels_view);
        // The loading spinner is tied to the parcels container, and showProgress later toggles the
        // same view.
        UIHelper.initLoadingProgressSpinner(mParcelsView,getActivity());
        // --------------- end of creation of RecyclerView with List of User's Parcels ------------------
    }

    protected void showProgress(final boolean show)
    {
        UIHelper.showProgress(show, mParcelsView);
    }

    // Public interface to be implemented to allow attaching activity to handle Parcel Interactions
    public interface OnFragmentInteractionListener {
        /**
         * Receives the tapped parcel along with its matched station or the placeholder from
         * getAssociatedStation.
         */
        void onParcelClick(TorlenixParcel parcel, Station parcelStation);
    }

}
