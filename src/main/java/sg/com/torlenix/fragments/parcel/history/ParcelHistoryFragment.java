/*
 * Lists the user's parcels with status "Collected", newest first, and resolves each one to a
 * station when it is clicked. onViewCreated starts a GetParcelsTask. On success the list is sorted
 * with ParcelsByTimeLatestFirst, placed in a ParcelsHistoryViewAdapter, and then a GetStationsTask
 * starts, so stations always load after the parcels. A click looks the parcel's station up in the
 * cached station list, falls back to a placeholder named "Not in a Station", and passes both to
 * the host activity. When the adapter is empty, mEmptyView replaces the list.
 */
package sg.com.torlenix.fragments.parcel.history;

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
import sg.com.torlenix.adapters.ParcelsHistoryViewAdapter;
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
 * Fragment that lists the user's collected parcels.
 */
public class ParcelHistoryFragment extends NavFragment implements ParcelsHistoryViewAdapter.OnParcelHistoryInteractionListener, GetStationsTask.OnTaskInteractionListener, GetParcelsTask.OnTaskInteractionListener {

    RecyclerView mRecyclerViewList;
    /**
     * Holds the same list object given to the adapter, sorted in place.
     */
    private List<TorlenixParcel> listOfTorlenixParcels;
    /**
     * Non-null only while a parcel fetch runs. It guards initiateRefresh against a concurrent
     * fetch.
     */
    protected GetParcelsTask mGetParcelsTask = null;
    /**
     * Null until the first station fetch succeeds. getAssociatedStation handles null by returning
     * the placeholder.
     */
    private List<Station> mListOfStations;
    /**
     * Non-null only while a station fetch runs. It guards attemptGetStationsTask the same way.
     */
    private GetStationsTask mGetStationsTask = null;
    View mParcelsView;
    View mEmptyView;
    
    private OnFragmentInteractionListener mListener;

    public ParcelHistoryFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu is not invoked and the refresh item never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflatedView = inflater.inflate(R.layout.fragment_parcels_history, container, false);

        setupUI(inflatedView);

        return inflatedView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The refresh starts here, after setupUI ran in onCreateView, so mRecyclerViewList,
        // mEmptyView and mParcelsView exist before any task callback touches them.
        initiateRefresh();
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        try {
            mListener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        getActivity().getMenuInflater().inflate(R.menu.menu_refresh, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_refresh:
                initiateRefresh();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns the fragment's title
     */
    public String getFragmentTitle() {
        return "Parcel History";
    }

    @Override
    public void onGetStationListSuccess(List<Station> result) {
        // The list is stored before the task is cleared, so a click arriving afterwards already
        // sees the stations.
        onGetStationsTaskComplete(result);
        mGetStationsTask = null;
        showProgress(false);

    }

    @Override
    public void onGetStationListFailed() {
        mGetStationsTask = null;
        showProgress(false);
    }

    @Override
    public void onGetParcelListSuccess(List<TorlenixParcel> result) {
        // onRefreshComplete starts the station fetch, and the spinner is then hidden here, so the
        // station fetch runs without a spinner.
        onRefreshComplete(result);
        mGetParcelsTask = null;
        showProgress(false);
    }

    @Override
    public void onGetParcelListFailed() {
        mGetParcelsTask = null;
        showProgress(false);
    }

    @Override
    public void onParcelHistoryClick(TorlenixParcel torlenixParcel) {
        if(mListener != null) {
            // getAssociatedStation never returns null; the listener gets either a matched station
            // or the placeholder.
            mListener.onParcelHistoryClick(torlenixParcel, getAssociatedStation(torlenixParcel));
        }
    }

    protected void initiateRefresh() {
        // Check if there is already an existing refresh task
        if (mGetParcelsTask != null) {
            return;
        }

        boolean cancel = false;

        if (cancel) {
        } else {
            // With no connection only a toast appears, and mGetParcelsTask stays null so the next
            // attempt can retry.
            if(SessionManager.getInstance().hasActiveInternetConnection()) {
                // Show a progress spinner
                showProgress(true);
                mGetParcelsTask = new GetParcelsTask("0", "Collected", this);
                mGetParcelsTask.execute();
            }
            else{
                Toast.makeText(MyApplication.getAppContext(), "No Internet Connection", Toast.LENGTH_LONG).show();
            }
        }
    }

    private void onGetStationsTaskComplete(List<Station> stationsList) {
        showProgress(false);
        mListOfStations = stationsList;
    }

    /**
     * With zero items the empty view is shown and the list hidden; otherwise the reverse.
     */
    private void checkAdapterIsEmpty(ParcelsHistoryViewAdapter adapter){
        if (adapter.getItemCount() == 0) {
            mEmptyView.setVisibility(View.VISIBLE);
            mRecyclerViewList.setVisibility(View.GONE);
        } else {
            mEmptyView.setVisibility(View.GONE);
            mRecyclerViewList.setVisibility(View.VISIBLE);
        }
    }

    private void onRefreshComplete(List<TorlenixParcel> result) {
        listOfTorlenixParcels = result;

        // If list is valid, sort (latest first) before passing to Adapter
        if(result != null) {
            // The sort runs in place on the list that is also passed to the adapter, so the
            // adapter sees the newest-first order.
            Collections.sort(listOfTorlenixParcels, new ParcelsByTimeLatestFirst());
        }

        if(mRecyclerViewList.getAdapter() == null) {
            final ParcelsHistoryViewAdapter pa = new ParcelsHistoryViewAdapter(result, this);
            // The observer re-runs the empty check whenever the adapter reports a full data
            // change. The direct call after setAdapter sets the initial state for the first fill.
            pa.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();
                    checkAdapterIsEmpty(pa);
                }
            });
            mRecyclerViewList.setAdapter(pa);
            checkAdapterIsEmpty(pa);
        }
        else{
            ParcelsHistoryViewAdapter pa = (ParcelsHistoryViewAdapter) mRecyclerViewList.getAdapter();
            // The existing adapter is reused, and its observer handles the empty-view switch.
            pa.replaceList(result);
        }

        // Stations are refetched after every successful parcel refresh, unless a station fetch is
        // already running.
        attemptGetStationsTask();
    }

    private void attemptGetStationsTask() {
        // Check if there is already an existing attemptGetStationsTask task
        if(mGetStationsTask != null) {
            return;
        }

        boolean cancel = false;

        if (cancel) {
        } else {
            // Check for an active internet connection
            if(SessionManager.getInstance().hasActiveInternetConnection()) {
                mGetStationsTask = new GetStationsTask(this);
                mGetStationsTask.execute();
            }
            else{
                Toast.makeText(MyApplication.getAppContext(), "No Internet Connection", Toast.LENGTH_LONG).show();
                // Hides the spinner because no station fetch will run to hide it.
                showProgress(false);
            }
        }
    }

    private Station getAssociatedStation(TorlenixParcel torlenixParcel) {
        Station station = null;

        // Search mListOfStations for the station with the matching station ID
        if(mListOfStations != null) {
            for(Station stationInList: mListOfStations) {
                // Compares the parcel's station ID string with the station's numeric global ID
                // turned into text. For example, "12" matches a station whose global ID is 12, and
                // the first match wins.
                if(torlenixParcel.getStationID().equals(String.valueOf(stationInList.getGlobalID()))) {
                    station = stationInList;
                    return station;
                }
            }
        }

        // If no associated station, create a dummy station
        station = new Station(-1,"","Not in a Station","Not in a Station","Not in a Station","","","","", 1.3, 103.8);
        return station;
    }

    private void setupUI(View inflatedView) {
        // Set up recycler view which contains list of parcels
        mRecyclerViewList = (RecyclerView) inflatedView.findViewById(R.id.parcelsList);
        mRecyclerViewList.setHasFixedSize(false);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerViewList.setLayoutManager(llm);

        mEmptyView = inflatedView.findViewById(R.id.emptyView);
        mParcelsView = inflatedView.findViewById(R.id.parcels_view);


        // The spinner is attached to mParcelsView, the same view that showProgress toggles.
        UIHelper.initLoadingProgressSpinner(mParcelsView, getActivity());
    }

    protected void showProgress(boolean show){
        UIHelper.showProgress(show, mParcelsView);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Gets the clicked parcel and its resolved station, which is never null.
         */
        void onParcelHistoryClick(TorlenixParcel torlenixParcel, Station station);
    }

}
