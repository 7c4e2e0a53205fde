/*
 * Shows one collected parcel and its station in a list, refreshes that parcel from the server, and
 * offers a return action when the parcel allows it. newInstance stores the parcel and station in
 * the fragment arguments, and onCreateView reads them back, builds the list and the return button,
 * then starts a GetParcelsTask for parcels with status "Collected". The task reports through
 * onGetParcelListSuccess or onGetParcelListFailed. On success the held parcel is replaced by its
 * match from the fresh list, and then the adapter and button state are rebuilt. Clicks from the
 * adapter and the return button go to the hosting activity through OnFragmentInteractionListener.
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import sg.com.torlenix.R;
import sg.com.torlenix.adapters.ParcelHistoryDetailsViewAdapter;
import sg.com.torlenix.fragments.NavDetailsFragment;
import sg.com.torlenix.helpers.MyApplication;
import sg.com.torlenix.helpers.SessionManager;
import sg.com.torlenix.helpers.UIHelper;
import sg.com.torlenix.models.TorlenixParcel;
import sg.com.torlenix.models.Station;
import sg.com.torlenix.sync.asynctasks.GetParcelsTask;

public class ParcelHistoryDetailsFragment extends NavDetailsFragment implements ParcelHistoryDetailsViewAdapter.OnParcelDetailsInteractionListener, GetParcelsTask.OnTaskInteractionListener {
    // the fragment initialization parameters
    public static final String PARCEL_KEY = "parcel";
    /**
     * newInstance writes the arguments under these keys and onCreateView reads them under the same
     * keys, so a rename must change both.
     */
    public static final String STATION_KEY = "station";

    /**
     * Starts as the parcel from the arguments and is swapped for the refreshed copy in
     * onRefreshComplete. The button state, the adapter and the listener callbacks all read
     * whichever object is current.
     */
    private TorlenixParcel mTorlenixParcel;
    /**
     * Set once in onCreateView and never replaced. onMapViewClick calls getName on it, so the
     * arguments must carry a non-null station.
     */
    private Station mParcelStation;
    /**
     * Set in onAttach and cleared in onDetach. Every caller checks it for null, so nothing is
     * forwarded once the fragment is detached.
     */
    private OnFragmentInteractionListener mListener;

    RecyclerView recyclerViewList;
    View mReturnParcelCustomButton;
    /**
     * Non-null only while a fetch is running. initiateRefresh uses it to refuse a second
     * concurrent fetch, and both task callbacks reset it to null.
     */
    private GetParcelsTask mGetParcelsTask = null;

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     */
    public static ParcelHistoryDetailsFragment newInstance(TorlenixParcel parcel, Station station) {
        ParcelHistoryDetailsFragment myFragment = new ParcelHistoryDetailsFragment();

        Bundle args = new Bundle();
        args.putParcelable(PARCEL_KEY, parcel);
        args.putParcelable(STATION_KEY, station);
        myFragment.setArguments(args);

        return myFragment;
    }

    public ParcelHistoryDetailsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflatedView = inflater.inflate(R.layout.fragment_parcel_history_details, container, false);
        Bundle bundle = this.getArguments();
        // Requires creation through newInstance: with no arguments, bundle is null and this line
        // throws.
        mTorlenixParcel =  bundle.getParcelable(PARCEL_KEY);
        mParcelStation = bundle.getParcelable(STATION_KEY);

        setupView(inflatedView);
        setupOnClickListeners(inflatedView);
        // The refresh starts last because its result updates recyclerViewList and
        // mReturnParcelCustomButton, so both views must already be set up.
        initiateRefresh();

        return inflatedView;
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        try {
            // The host activity must implement the listener; if it doesn't, the cast failure is
            // rethrown with a message naming the activity.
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

    /**
     * Returns the fragment's title
     */
    public String getFragmentTitle() {
        return "Parcel Details (History)";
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
                // A manual refresh goes through the same guard in initiateRefresh, so tapping
                // while a fetch runs does nothing.
                initiateRefresh();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onGetParcelListSuccess(List<TorlenixParcel> result) {
        mGetParcelsTask = null;
        showProgress(false);
        onRefreshComplete(result);
    }

    @Override
    public void onGetParcelListFailed() {
        // On failure the list keeps showing the previous parcel data. Only the spinner is hidden,
        // and clearing the task allows another refresh.
        mGetParcelsTask = null;
        showProgress(false);
    }

    /**
     * The adapter's view-init callbacks are left empty, so no extra setup is applied to those
     * views here.
     */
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
        // Skips the station click for the placeholder station named "Not in a Station", which
        // ParcelHistoryFragment.getAssociatedStation builds when no station matches the parcel.
        if(mListener != null && !mParcelStation.getName().equals("Not in a Station")) {
            mListener.onStationClick(mParcelStation);
        }
    }

    @Override
    public void onOverviewViewClick() {
        if(mListener != null) {
            mListener.onOverviewClicked(mTorlenixParcel);
        }
    }

    /**
     * Starts a GetParcelsTask with the fixed arguments "0" and "Collected" unless one is already
     * running. With no connection it only shows a toast and leaves mGetParcelsTask null, so a
     * later attempt can retry.
     */
    private void initiateRefresh() {
        // Check if there is already an existing refresh task
        if (mGetParcelsTask != null) {
            return;
        }

        boolean cancel = false;

        if (cancel) {
        } else {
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

    private void onRefreshComplete(List<TorlenixParcel> result) {
        showProgress(false);

        // Replace mTorlenixParcel with the one from the refreshed list
        for(TorlenixParcel torlenixParcel: result) {
            // Matches by global ID and takes the first hit. If the parcel is absent from the
            // result, the previous object stays in place.
            if(torlenixParcel.getGlobalID().equals(mTorlenixParcel.getGlobalID())) {
                mTorlenixParcel = torlenixParcel;
                break;
            }
        }

        // Both branches build a new adapter from the current parcel and station, so after a
        // refresh the list always reflects mTorlenixParcel.
        if(recyclerViewList.getAdapter() == null) {
            ParcelHistoryDetailsViewAdapter pa = new ParcelHistoryDetailsViewAdapter(mTorlenixParcel, mParcelStation,this);
            recyclerViewList.setAdapter(pa);
        }
        else{
            ParcelHistoryDetailsViewAdapter pa = new ParcelHistoryDetailsViewAdapter(mTorlenixParcel, mParcelStation,this);
            recyclerViewList.setAdapter(pa);
            pa.notifyDataSetChanged();
        }

        // The return button shows only when the parcel is returnable and its status equals
        // "Collected" exactly, which is case-sensitive. This is the same rule as in
        // setupOnClickListeners, so the two must stay in sync.
        if(mTorlenixParcel.getReturnable() && mTorlenixParcel.getStatus().equals("Collected")) {
            mReturnParcelCustomButton.setEnabled(true);
            mReturnParcelCustomButton.setVisibility(View.VISIBLE);
        }
        else {
            mReturnParcelCustomButton.setEnabled(false);
            mReturnParcelCustomButton.setVisibility(View.GONE);
        }
    }

    private void onReturnButtonPressed() {
        if(mListener != null) {
            mListener.onReturnClick(mTorlenixParcel);
        }
    }

    private void setupView(View inflatedView) {
        // Set up parcel details list section
        recyclerViewList = (RecyclerView) inflatedView.findViewById(R.id.parcelDetailsList);
        recyclerViewList.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerViewList.setLayoutManager(llm);

        // On a freshly inflated view the RecyclerView has no adapter yet, so the first branch runs
        // during onCreateView.
        if(recyclerViewList.getAdapter() == null) {
            ParcelHistoryDetailsViewAdapter pa = new ParcelHistoryDetailsViewAdapter(mTorlenixParcel, mParcelStation,this);
            recyclerViewList.setAdapter(pa);
        }
        else{
            ParcelHistoryDetailsViewAdapter pa = (ParcelHistoryDetailsViewAdapter) recyclerViewList.getAdapter();
            pa.notifyDataSetChanged();
        }

        // The loading spinner is attached to the list view, which is the same view showProgress
        // toggles.
        UIHelper.initLoadingProgressSpinner(recyclerViewList, getActivity());
    }

    private void setupOnClickListeners(View inflatedView) {
        // Set up return button (shown for returnable, collected parcels)
        mReturnParcelCustomButton = inflatedView.findViewById(R.id.custom_button_collect_parcel);
        mReturnParcelCustomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onReturnButtonPressed();
            }
        });

        // The initial visibility comes from the argument parcel. onRefreshComplete re-evaluates it
        // after each successful fetch.
        if(mTorlenixParcel.getReturnable() && mTorlenixParcel.getStatus().equals("Collected")) {
            mReturnParcelCustomButton.setEnabled(true);
            mReturnParcelCustomButton.setVisibility(View.VISIBLE);
        }
        else {
            mReturnParcelCustomButton.setEnabled(false);
            mReturnParcelCustomButton.setVisibility(View.GONE);
        }
    }

    /**
     * Creates a timer thread that updates the TextView every 1 second
     * to display the countdown until expiry
     *
     * @param timeLeft TextView to update
     */
    private void startTimer(final TextView timeLeft) {
        // Only a parcel that has not expired gets a timer. The loop sleeps 1000 ms, then posts the
        // text update through runOnUiThread, because views may only be changed on the UI thread.
        // The loop ends when the thread is interrupted.
        if(!mTorlenixParcel.hasExpired()) {
            Thread t = new Thread() {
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

    private void showProgress(boolean show){
        // Shows or hides the spinner that setupView attached to recyclerViewList.
        UIHelper.showProgress(show, recyclerViewList);
    }

    /**
     * The host receives the return button press, a map click for a real station, and an overview
     * click, each with the current parcel or the station.
     */
    public interface OnFragmentInteractionListener {
        void onReturnClick(TorlenixParcel torlenixParcel);

        void onStationClick(Station station);

        void onOverviewClicked(TorlenixParcel torlenixParcel);
    }
}
