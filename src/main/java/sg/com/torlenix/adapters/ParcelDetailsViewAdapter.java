/*
 * Fills a fixed four-card detail screen for one parcel, with overview, general, station and map
 * cards at positions 0 to 3. getItemViewType maps each position to a view type. onCreateViewHolder
 * inflates a layout and the matching ParcelDetailsViewHolder subclass for that type, and
 * onBindViewHolder casts by position and fills the card from mTorlenixParcel and mParcelStation.
 * After binding the overview, station and map cards, the adapter passes their views to the
 * OnParcelDetailsInteractionListener so it can adjust them. The overview and map cards also
 * forward clicks to that listener.
 */
package sg.com.torlenix.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import sg.com.torlenix.R;
import sg.com.torlenix.helpers.MyApplication;
import sg.com.torlenix.models.TorlenixParcel;
import sg.com.torlenix.models.Station;
import sg.com.torlenix.sync.APIManager;

public class ParcelDetailsViewAdapter extends RecyclerView.Adapter<ParcelDetailsViewAdapter.ParcelDetailsViewHolder> {

    /**
     * Must match the number of POSITION_ constants, since every position from 0 up to this count
     * minus one is expected to have its own card type.
     */
    private static final int NUM_OF_ITEMS_IN_LIST = 4;

    private TorlenixParcel mTorlenixParcel;
    /**
     * Dereferenced when the station and map cards bind, so it must be non-null.
     */
    private Station mParcelStation;
    private OnParcelDetailsInteractionListener mListener;

    public static final String COMPANY_LOGO_END_POINT = "images/company/logo-";
    public static final String GOOGLE_STATIC_MAP_URL = "https://maps.googleapis.com/maps/api/staticmap";

    /**
     * Positions and view types use the same values 0 to 3, which is what lets onBindViewHolder
     * cast the holder by position.
     */
    private static final int POSITION_OVERVIEW = 0;
    private static final int POSITION_GENERAL = 1;
    private static final int POSITION_STATION = 2;
    private static final int POSITION_MAP = 3;

    private static final int VIEW_TYPE_OVERVIEW = 0;
    private static final int VIEW_TYPE_GENERAL = 1;
    private static final int VIEW_TYPE_STATION = 2;
    private static final int VIEW_TYPE_MAP = 3;

    /**
     * Abstract base that only handles clicks; each subclass looks up the views of its own card
     * layout.
     */
    public abstract static class ParcelDetailsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        IMyViewHolderClicks mListener;

        public ParcelDetailsViewHolder(View v) {
            this(v, null);
        }

        public ParcelDetailsViewHolder(View v, IMyViewHolderClicks listener) {
            super(v);

            v.setOnClickListener(this);
        }

        /**
         * mListener is assigned only through setOnClickListener. The overview and map binds set
         * it, so taps on the station and general cards do nothing.
         */
        @Override
        public void onClick(View v) {
            if (mListener != null) {
                mListener.onClickParcelCard(v);
            }
        }

        public void setOnClickListener(IMyViewHolderClicks listener) {
            mListener = listener;
        }

        public static interface IMyViewHolderClicks {
            public void onClickParcelCard(View caller);
        }

    }

    public static class MapDetails extends ParcelDetailsViewHolder {

        protected ImageView vMap;
        protected TextView vDirections;

        public MapDetails(View v) {
            super(v);
            vMap = (ImageView) v.findViewById(R.id.map);
            vDirections = (TextView) v.findViewById(R.id.parcel_station_directions);
        }

    }

    public static class StationDetails extends ParcelDetailsViewHolder {

        protected TextView vStationID;
        protected TextView vStationLocation;

        public StationDetails(View v) {
            super(v);
            vStationID = (TextView) v.findViewById(R.id.parcel_station_id);
            vStationLocation = (TextView) v.findViewById(R.id.parcel_station_location);

        }

    }

    public static class GeneralDetails extends ParcelDetailsViewHolder {

        protected TextView vCollectBy;
        protected TextView vDeliveredOn;
        protected TextView vParcelStatus;

        public GeneralDetails(View v) {
            super(v);
            vCollectBy = (TextView) v.findViewById(R.id.parcel_collect_by);
            vDeliveredOn = (TextView) v.findViewById(R.id.parcel_delivered_on);
            vParcelStatus = (TextView) v.findViewById(R.id.parcel_general_status);
        }

    }

    public static class OverviewDetails extends ParcelDetailsViewHolder {

        protected TextView vTimeLeft;
        protected TextView vLocation;
        protected TextView vParcelNumber;
        protected ImageView vTimeLeftIcon;
        protected ImageView vCompanyLogo;

        public OverviewDetails(View v) {
            super(v);
            vTimeLeft = (TextView) v.findViewById(R.id.parcel_time_left);
            vLocation = (TextView) v.findViewById(R.id.parcel_location);
            vParcelNumber = (TextView) v.findViewById(R.id.parcel_number);
            vTimeLeftIcon = (ImageView) v.findViewById(R.id.icon_parcel_time_left);
            vCompanyLogo = (ImageView) v.findViewById(R.id.image_parcel_coy_logo);
        }

    }

    public ParcelDetailsViewAdapter(TorlenixParcel parcel, Station station, OnParcelDetailsInteractionListener listener) {
        mTorlenixParcel = parcel;
        mParcelStation = station;
        mListener = listener;
    }

    @Override
    public int getItemCount() {
        return NUM_OF_ITEMS_IN_LIST;
    }

    @Override
    public int getItemViewType(int position) {
        // Any position outside 0 to 3 falls back to the overview type, but the fixed item count
        // keeps positions inside that range.
        int viewType = 0;

        if (position == POSITION_OVERVIEW) {
            viewType = VIEW_TYPE_OVERVIEW;
        } else if (position == POSITION_GENERAL) {
            viewType = VIEW_TYPE_GENERAL;
        } else if (position == POSITION_STATION) {
            viewType = VIEW_TYPE_STATION;
        } else if (position == POSITION_MAP) {
            viewType = VIEW_TYPE_MAP;
        }

        return viewType;
    }

    public void onBindViewHolder(ParcelDetailsViewHolder parcelDetailsViewHolder, int position) {

        // The cast relies on getItemViewType. For example, position 2 maps to VIEW_TYPE_STATION,
        // onCreateViewHolder then built a StationDetails, so the cast to StationDetails succeeds.
        switch (position) {
            case POSITION_OVERVIEW:
                bindDataToOverviewView((OverviewDetails) parcelDetailsViewHolder);
                break;
            case POSITION_GENERAL:
                bindDataToGeneralView((GeneralDetails) parcelDetailsViewHolder);
                break;
            case POSITION_STATION:
                bindDataToStationView((StationDetails) parcelDetailsViewHolder);
                break;
            case POSITION_MAP:
                bindDataToMapView((MapDetails) parcelDetailsViewHolder);
                break;
        }
    }

    /**
     * Each view type gets its own card layout and holder class; an unknown type leaves the result
     * null.
     */
    public ParcelDetailsViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        ParcelDetailsViewHolder parcelDetailsViewHolder = null;
        View itemView;

        switch (viewType) {
            case VIEW_TYPE_MAP:
                itemView = LayoutInflater.
                        from(viewGroup.getContext()).
                        inflate(R.layout.parcel_details_location_cardview, viewGroup, false);

                parcelDetailsViewHolder = new MapDetails(itemView);
                break;

            case VIEW_TYPE_STATION:
                itemView = LayoutInflater.
                        from(viewGroup.getContext()).
                        inflate(R.layout.parcel_details_station_cardview, viewGroup, false);

                parcelDetailsViewHolder = new StationDetails(itemView);
                break;

            case VIEW_TYPE_GENERAL:
                itemView = LayoutInflater.
                        from(viewGroup.getContext()).
                        inflate(R.layout.parcel_details_general_cardview, viewGroup, false);

                parcelDetailsViewHolder = new GeneralDetails(itemView);
                break;

            case VIEW_TYPE_OVERVIEW:
                itemView = LayoutInflater.
                        from(viewGroup.getContext()).
                        inflate(R.layout.parcel_overview_cardview, viewGroup, false);

                parcelDetailsViewHolder = new OverviewDetails(itemView);
                break;

            default:
                break;
        }
        return parcelDetailsViewHolder;
    }

    private void bindDataToMapView(MapDetails parcelDetailsViewHolder) {

        parcelDetailsViewHolder.vDirections.setText(mParcelStation.getDirections());

        String url = generateMapUrl(mParcelStation.getLatitude(), mParcelStation.getLongitude());

        // The check compares the exact station name. On a match it hides the map and replaces the
        // directions text set above with a message, and no image is loaded.
        if (mParcelStation.getName().equals("Not in a Station")) {
            parcelDetailsViewHolder.vMap.setVisibility(View.GONE);
            parcelDetailsViewHolder.vDirections.setText("No map to show as not in a station");
        } else {
            Picasso.with(MyApplication.getAppContext()).load(url).into(parcelDetailsViewHolder.vMap, new Callback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError() {
                }
            });
        }
        // Called after the default content is set, so anything the listener changes on these views
        // takes precedence.
        mListener.onLocationMapViewInit(parcelDetailsViewHolder.vMap, parcelDetailsViewHolder.vDirections);

        // Rebinding replaces the previous callback, so a click always reaches the current
        // listener.
        parcelDetailsViewHolder.setOnClickListener(new ParcelDetailsViewHolder.IMyViewHolderClicks() {

            @Override
            public void onClickParcelCard(View caller) {
                mListener.onMapViewClick();
            }
        });
    }

    /**
     * Builds the same static map request as the station list: centre and marker at the given
     * coordinates, zoom 16, 400x400, encoded by APIManager. It returns null if encoding throws.
     */
    private String generateMapUrl(double lat, double lng) {
        String url = null;
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("center", lat + "," + lng));
        params.add(new BasicNameValuePair("zoom", "16"));
        params.add(new BasicNameValuePair("size", "400x400"));
        params.add(new BasicNameValuePair("markers", "icon:" + "http://image-host.example/public_html/images/img-home-bubble.png" + "|" + lat + "," + lng));

        try {
            String paramsString = APIManager.urlEncodeParameters(params);
            url = GOOGLE_STATIC_MAP_URL + "?" + paramsString;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return url;
    }

    /**
     * The Init callbacks receive the live card views after the default data is bound. The Click
     * callbacks carry no arguments because each card has a single fixed meaning.
     */
    public interface OnParcelDetailsInteractionListener {
        public void onOverviewViewInit(TextView countdown);

        public void onStationViewInit(TextView stationId, TextView location);

        public void onLocationMapViewInit(ImageView map, TextView directions);

        public void onOverviewViewClick();

        public void onMapViewClick();
    }

    private void bindDataToStationView(StationDetails parcelDetailsViewHolder) {
        // String.valueOf turns the ID into text before display, since TextView.setText with an int
        // argument would look up a string resource instead.
        parcelDetailsViewHolder.vStationID.setText(String.valueOf(mParcelStation.getGlobalID()));
        parcelDetailsViewHolder.vStationLocation.setText(mParcelStation.getAddress());

        mListener.onStationViewInit(parcelDetailsViewHolder.vStationID, parcelDetailsViewHolder.vStationLocation);
    }

    private void bindDataToGeneralView(GeneralDetails parcelDetailsViewHolder) {
        parcelDetailsViewHolder.vCollectBy.setText(mTorlenixParcel.getCollectByTimeString());
        parcelDetailsViewHolder.vDeliveredOn.setText(mTorlenixParcel.getDeliveryTimeString());

        // A switch on a String compares with equals and throws on a null status. For "Delivered",
        // an expired parcel shows its timeLeft text in red and any other shows "Ready to Collect"
        // in green. Statuses not listed leave the status view's text and colour unchanged.
        switch (mTorlenixParcel.getStatus()) {
            case "Notified":
                parcelDetailsViewHolder.vParcelStatus.setTextColor(MyApplication.getAppContext().getResources().getColor(R.color.app_brown));
                parcelDetailsViewHolder.vParcelStatus.setText(mTorlenixParcel.getStatus());
                break;
            case "Confirmed":
                parcelDetailsViewHolder.vParcelStatus.setTextColor(MyApplication.getAppContext().getResources().getColor(R.color.app_blue));
                parcelDetailsViewHolder.vParcelStatus.setText(mTorlenixParcel.getStatus());
                break;
            case "Delivered":
                if (mTorlenixParcel.hasExpired()) {
                    parcelDetailsViewHolder.vParcelStatus.setTextColor(MyApplication.getAppContext().getResources().getColor(R.color.app_red));
                    parcelDetailsViewHolder.vParcelStatus.setText(mTorlenixParcel.timeLeft());
                } else {
                    parcelDetailsViewHolder.vParcelStatus.setTextColor(MyApplication.getAppContext().getResources().getColor(R.color.app_green));
                    parcelDetailsViewHolder.vParcelStatus.setText("Ready to Collect");
                }
                break;
            default:
                break;
        }

    }

    private void bindDataToOverviewView(OverviewDetails overviewDetailsViewHolder) {
        // An expired parcel shows "Please Make Payment" in red; otherwise the remaining time shows
        // in blue.
        if (mTorlenixParcel.hasExpired()) {
            overviewDetailsViewHolder.vTimeLeft.setTextColor(MyApplication.getAppContext().getResources().getColor(R.color.app_red));
            overviewDetailsViewHolder.vTimeLeft.setText("Please Make Payment");
        } else {
            overviewDetailsViewHolder.vTimeLeft.setTextColor(MyApplication.getAppContext().getResources().getColor(R.color.app_blue));
            overviewDetailsViewHolder.vTimeLeft.setText(mTorlenixParcel.timeLeft());
        }
        overviewDetailsViewHolder.vLocation.setText(mTorlenixParcel.getLocation());
        overviewDetailsViewHolder.vParcelNumber.setText(mTorlenixParcel.getBarcode());
        // The placeholder shows until Picasso replaces it with the downloaded logo.
        overviewDetailsViewHolder.vCompanyLogo.setImageResource(R.drawable.placeholder);

        String urlString;

        // Without an explicit logo URL, fall back to the logo stored per company on the server
        if (mTorlenixParcel.getCompanyLogoUrl().equals("")) {
            // The name is built as endpoint, company and ".png"; for example, company "abc" gives
            // a path ending in "images/company/logo-abc.png". getCompanyLogoUrl must not return
            // null, because equals is called on it.
            urlString = "https://parcel-service.example/" + COMPANY_LOGO_END_POINT +
                    mTorlenixParcel.getCompany() + ".png";
        } else {
            urlString = mTorlenixParcel.getCompanyLogoUrl();
        }

        Picasso.with(MyApplication.getAppContext()).load(urlString).into(overviewDetailsViewHolder.vCompanyLogo);

        // The time-left view is passed only after its default colour and text are set, so the
        // listener's updates come last.
        mListener.onOverviewViewInit(overviewDetailsViewHolder.vTimeLeft);

        overviewDetailsViewHolder.setOnClickListener(new ParcelDetailsViewHolder.IMyViewHolderClicks() {

            @Override
            public void onClickParcelCard(View caller) {
                // Each bind captures the adapter's listener, so an overview tap always reaches the
                // listener given to the constructor.
                mListener.onOverviewViewClick();
            }
        });
    }
}
