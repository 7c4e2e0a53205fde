/*
 * Shows one parcel's details in a RecyclerView and offers either a collect button or a payment
 * button, depending on whether the parcel has expired. The parcel and its station come in as
 * parcelable arguments. onCreateView builds the list and buttons from them, then starts a
 * GetParcelsTask. On success, the fragment looks in the fetched list for the parcel with the same
 * global ID and rebuilds the adapter and buttons. Adapter and button clicks go to the host
 * activity through OnFragmentInteractionListener, and mGetParcelsTask keeps refreshes from
 * overlapping.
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import sg.com.torlenix.R;
import sg.com.torlenix.adapters.ParcelDetailsViewAdapter;
import sg.com.torlenix.fragments.NavDetailsFragment;
import sg.com.torlenix.helpers.MyApplication;
import sg.com.torlenix.helpers.SessionManager;
import sg.com.torlenix.helpers.UIHelper;
import sg.com.torlenix.models.TorlenixParcel;
import sg.com.torlenix.models.Station;
import sg.com.torlenix.sync.asynctasks.GetParcelsTask;

public class ParcelDetailsFragment extends NavDetailsFragment
        implements
        ParcelDetailsViewAdapter.OnParcelDetailsInteractionListener,
        GetParcelsTask.OnTaskInteractionListener {
    /**
     * Set in onAttach and cleared in onDetach; click handlers check it for null first.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * The list also hosts the loading spinner that showProgress toggles.
     */
    RecyclerView recyclerViewList;

    /**
     * After a refresh, only one of the two buttons is visible and enabled, chosen by hasExpired.
     */
    View mCollectParcelCustomButton;
    View mPaymentCustomButton;

    /**
     * Replaced after each successful refresh by the fetched parcel with the same global ID.
     */
    private TorlenixParcel mTorlenixParcel;
    private Station mParcelStation;

    /* GetParcelsTask */
    private GetParcelsTask mGetParcelsTask = null;

    // CONSTANTS
    public static final String PARCEL_KEY = "parcel";
    public static final String STATION_KEY = "station";

    /**
     * Both keys are read again in onCreateView each time the view is created.
     */
    public static ParcelDetailsFragment newInstance(TorlenixParcel parcel, Station station) {
        ParcelDetailsFragment myFragment = new ParcelDetailsFragment();

        Bundle args = new Bundle();
        args.putParcelable(PARCEL_KEY, parcel);
        args.putParcelable(STATION_KEY, station);
        myFragment.setArguments(args);

        return myFragment;
    }

    public ParcelDetailsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View inflatedView = inflater.inflate(R.layout.fragment_parcel_details, container, false);

        // The arguments are read on every view creation, so a rebuilt view starts from the passed
        // parcel until the refresh below replaces it.
        Bundle bundle = this.getArguments();
        mTorlenixParcel = bundle.getParcelable(PARCEL_KEY);
        mParcelStation = bundle.getParcelable(STATION_KEY);

        // The parcel must be non-null before setupOnClickListeners reads hasExpired. setupView
        // must run before initiateRefresh, because showProgress uses the list view.
        setupView(inflatedView);
        setupOnClickListeners(inflatedView);

        initiateRefresh();

        return inflatedView;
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
        return "Parcel Details";
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // This adds the refresh item that onOptionsItemSelected handles.
        getActivity().getMenuInflater().inflate(R.menu.menu_refresh, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isActionSuccess;

        // Refresh is handled here and reported as consumed; any other item goes to the superclass.
        switch (item.getItemId()) {
            // action with ID action_refresh was selected
            case R.id.action_refresh:
                initiateRefresh();
                isActionSuccess = true;
                break;
            default:
                isActionSuccess = super.onOptionsItemSelected(item);
                break;
        }

        return isActionSuccess;

    }

    @Override
    public void onGetParcelListSuccess(List<TorlenixParcel> result) {
        // The guard is cleared first, so a refresh can start again from here on.
        mGetParcelsTask = null;
        showProgress(false);

        onRefreshComplete(result);
    }

    @Override
    public void onGetParcelListFailed() {
        mGetParcelsTask = null;
        // On failure the displayed parcel and buttons stay as they were.
        showProgress(false);
    }

    @Override
    public void onOverviewViewInit(TextView timeLeft) {
    }

    @Override
    public void onLocationMapViewInit(ImageView mapView, TextView directions) {

    }

    @Override
    public void onStationViewInit(TextView stationID, TextView stationLocation) {

    }

    @Override
    public void onMapViewClick() {

        // A station named exactly "Not in a Station" is not forwarded, so tapping the map does
        // nothing for such a parcel; mParcelStation must be non-null.
        if (mListener != null && (!mParcelStation.getName().equals("Not in a Station"))) {
            mListener.onStationClick(mParcelStation);
        }
    }

    @Override
    public void onOverviewViewClick() {
        if (mListener != null) {
            mListener.onOverviewClicked(mTorlenixParcel);
        }
    }

    /**
     * Returns while a fetch is running. With no connection it only shows a toast and sets no task,
     * so a later refresh can try again.
     */
    private void initiateRefresh() {
        if (mGetParcelsTask != null) {
            return;
        }

        boolean cancel = false;

        if (!cancel) {
            if (!SessionManager.getInstance().hasActiveInternetConnection()) {
                Toast.makeText(MyApplication.getAppContext(), "No Internet Connection", Toast.LENGTH_LONG).show();
            } else {
                // Show a progress spinner, and kick off a background task to
                // fetch the parcel list.
                showProgress(true);
                // Fetches with the fixed arguments "0" and "Uncollected", with this fragment
                // receiving the success or failure callback.
                mGetParcelsTask = new GetParcelsTask("0", "Uncollected", this);
                mGetParcelsTask.execute();
            }
        }
    }

    private void onRefreshComplete(List<TorlenixParcel> result) {
        showProgress(false);

        // The search is linear by global ID and the first match wins. If the parcel is absent from
        // the result, for example because it has already been collected, the old copy is kept.
        for (TorlenixParcel torlenixParcel : result) {
            if (torlenixParcel.getGlobalID().equals(mTorlenixParcel.getGlobalID())) {
                mTorlenixParcel = torlenixParcel;
                break;
            }
        }

        // Both branches build a new adapter from the current parcel, so each refresh fully
        // rebuilds the rows.
        if (recyclerViewList.getAdapter() == null) {
            ParcelDetailsViewAdapter pa = new ParcelDetailsViewAdapter(mTorlenixParcel, mParcelStation, this);
            recyclerViewList.setAdapter(pa);
        } else {
            ParcelDetailsViewAdapter pa = new ParcelDetailsViewAdapter(mTorlenixParcel, mParcelStation, this);
            recyclerViewList.setAdapter(pa);
            pa.notifyDataSetChanged();
        }

        // An expired parcel hides Collect and shows Payment; otherwise the reverse. GONE removes
        // the hidden button from the layout.
        if (mTorlenixParcel.hasExpired()) {
            mCollectParcelCustomButton.setEnabled(false);
            mCollectParcelCustomButton.setVisibility(View.GONE);

            mPaymentCustomButton.setEnabled(true);
            mPaymentCustomButton.setVisibility(View.VISIBLE);
        } else {
            mCollectParcelCustomButton.setEnabled(true);
            mCollectParcelCustomButton.setVisibility(View.VISIBLE);

            mPaymentCustomButton.setEnabled(false);
            mPaymentCustomButton.setVisibility(View.GONE);
        }
    }

    private void onCollectButtonPressed() {
        if (mListener != null) {
            mListener.onCollectParcelClicked(mTorlenixParcel);
        }
    }

    private void onExtendDateButtonPressed() {
        if (mListener != null) {
            mListener.onExtendDateClicked(mTorlenixParcel);
        }
    }

    private void setupView(View inflatedView) {
        recyclerViewList = (RecyclerView) inflatedView.findViewById(R.id.parcelDetailsList);
        recyclerViewList.setHasFixedSize(true);

        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerViewList.setLayoutManager(llm);

        if (recyclerViewList.getAdapter() == null) {
            ParcelDetailsViewAdapter pa = new ParcelDetailsViewAdapter(mTorlenixParcel, mParcelStation, this);
            recyclerViewList.setAdapter(pa);
        } else {
            ParcelDetailsViewAdapter pa = (ParcelDetailsViewAdapter) recyclerViewList.getAdapter();
            pa.notifyDataSetChanged();
        }

        UIHelper.initLoadingProgressSpinner(recyclerViewList, getActivity());
    }

    private void setupOnClickListeners(View inflatedView) {
        mCollectParcelCustomButton = inflatedView.findViewById(R.id.custom_button_collect_parcel);
        mCollectParcelCustomButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onCollectButtonPressed();
            }
        });

        mPaymentCustomButton = inflatedView.findViewById(R.id.custom_button_payment);
        mPaymentCustomButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onExtendDateButtonPressed();
            }
        });

        // This is the state before the first refresh: only the button that does not apply is
        // hidden and disabled, and the other keeps its layout state.
        if (mTorlenixParcel.hasExpired()) {
            mCollectParcelCustomButton.setEnabled(false);
            mCollectParcelCustomButton.setVisibility(View.GONE);
        } else {
            mPaymentCustomButton.setEnabled(false);
            mPaymentCustomButton.setVisibility(View.GONE);
        }
    }

    private void startTimer(final TextView timeLeft) {
        if (!mTorlenixParcel.hasExpired()) {
            final Thread countDownThread = new Thread() {
                @Override
                public void run() {
                    try {
                        while (!isInterrupted()) {
                            Thread.sleep(1000);
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    if (mTorlenixParcel != null && timeLeft != null) {
                                        timeLeft.setText(mTorlenixParcel.getCollectByTimeString());
                                    }
                                }
                            });
                        }
                    } catch (InterruptedException e) {
                    }
                }
            };
        }
    }

    /**
     * Toggles the spinner that setupView put on the RecyclerView.
     */
    private void showProgress(final boolean show) {
        UIHelper.showProgress(show, recyclerViewList);
    }

    /**
     * The host activity must implement this, as onAttach enforces.
     */
    public interface OnFragmentInteractionListener {
        void onOverviewClicked(TorlenixParcel torlenixParcel);
        void onStationClick(Station station);
        void onCollectParcelClicked(TorlenixParcel torlenixParcel);
        void onExtendDateClicked(TorlenixParcel torlenixParcel);
    }
}
