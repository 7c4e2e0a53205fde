/*
 * Lists pickup stations fetched by a GetStationsTask and lets the hosting activity handle a tap on
 * one. When the view is created, initiateRefresh starts the task behind a progress spinner, and
 * the task reports back through onGetStationListSuccess or onGetStationListFailed. The first
 * result creates a LocationsViewAdapter, and later ones replace its list. An empty list swaps the
 * RecyclerView for an empty view. mGetStationsTask is non-null only while a fetch runs, which
 * keeps a second one from starting.
 */
package sg.com.torlenix.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.List;

import sg.com.torlenix.R;
import sg.com.torlenix.adapters.LocationsViewAdapter;
import sg.com.torlenix.helpers.MyApplication;
import sg.com.torlenix.helpers.SessionManager;
import sg.com.torlenix.helpers.UIHelper;
import sg.com.torlenix.models.Station;
import sg.com.torlenix.sync.asynctasks.GetStationsTask;

/**
 * Activities that create an instance of this fragment must implement
 * the {@link LocationsFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 */
public class LocationsFragment extends NavFragment
        implements LocationsViewAdapter.OnStationInteractionListener, GetStationsTask.OnTaskInteractionListener {

    /**
     * Set in onAttach and cleared in onDetach; station taps are dropped while it is null.
     */
    private OnFragmentInteractionListener mListener;

    RecyclerView mRecyclerViewList;
    View mEmptyView;
    View mLocationsView;

    /**
     * The running fetch, or null when none; success and failure both reset it so a later refresh
     * can start.
     */
    private GetStationsTask mGetStationsTask = null;

    public LocationsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View inflatedView = inflater.inflate(R.layout.fragment_locations, container, false);

        this.mRecyclerViewList = (RecyclerView) inflatedView.findViewById(R.id.locationsList);
        this.mRecyclerViewList.setHasFixedSize(false);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        this.mRecyclerViewList.setLayoutManager(llm);
        this.mEmptyView = inflatedView.findViewById(R.id.emptyView);
        this.mLocationsView = inflatedView.findViewById(R.id.locations_view);
        // Prepares the spinner inside the locations view that showProgress later toggles.
        UIHelper.initLoadingProgressSpinner(mLocationsView, getActivity());
        return inflatedView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs after onCreateView, so the list, empty view and spinner exist before the fetch
        // starts.
        initiateRefresh(); //refresh stations
    }


    // Container Activity must implement this interface
    public interface OnFragmentInteractionListener {
        public void onStationClick(Station station);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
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
    public String getFragmentTitle() {
        return "Locations";
    }

    @Override
    public void onGetStationListSuccess(List<Station> result) {
        // The list is filled before the task is cleared and the spinner hidden.
        this.onRefreshComplete(result);
        this.mGetStationsTask = null;
        this.showProgress(false);
    }

    @Override
    public void onGetStationListFailed() {
        // The list keeps whatever it showed before; only the task and spinner are reset.
        this.mGetStationsTask = null;
        this.showProgress(false);
    }

    @Override
    public void onStationRowInit(ImageView stationMap, Station station) {

    }

    @Override
    public void onStationClick(Station station) {
        if (this.mListener != null) {
            this.mListener.onStationClick(station);
        }
    }

    /**
     * Does nothing while a fetch is running. Without a connection it shows a toast and starts no
     * task, so the spinner never appears.
     */
    private void initiateRefresh() {
        if (this.mGetStationsTask == null) {
            boolean cancel = false;

            if (!cancel) {
                if (SessionManager.getInstance().hasActiveInternetConnection()) {
                    this.showProgress(true);
                    this.mGetStationsTask = new GetStationsTask(this);
                    this.mGetStationsTask.execute();
                }
                else {
                    Toast.makeText(MyApplication.getAppContext(), "No Internet Connection", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Zero stations shows the empty view and hides the list; any other count does the reverse.
     */
    private void checkAdapterIsEmpty(LocationsViewAdapter adapter) {
        if (adapter.getItemCount() == 0) {
            mEmptyView.setVisibility(View.VISIBLE);
            mRecyclerViewList.setVisibility(View.GONE);
        } else {
            mEmptyView.setVisibility(View.GONE);
            mRecyclerViewList.setVisibility(View.VISIBLE);
        }
    }

    private void onRefreshComplete(List<Station> result) {
        // The adapter is made from the first result only. Its observer re-runs the empty check
        // whenever the adapter reports a full data change, so later results passed to replaceList
        // can toggle the empty view as well.
        if (this.mRecyclerViewList.getAdapter() == null) {
            final LocationsViewAdapter adapter = new LocationsViewAdapter(result, this);
            adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();
                    checkAdapterIsEmpty(adapter);
                }
            });
            this.mRecyclerViewList.setAdapter(adapter);

            // Checked at once so the first result, even an empty one, sets the right view.
            checkAdapterIsEmpty(adapter);
        } else {
            LocationsViewAdapter adapter = (LocationsViewAdapter) this.mRecyclerViewList.getAdapter();
            adapter.replaceList(result);
        }
    }

    private void showProgress(boolean show) {
        UIHelper.showProgress(show, mLocationsView);
    }

}
