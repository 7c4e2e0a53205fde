/*
 * Shows one parcel's details as a fixed list of four cards: an overview with status, barcode and
 * company logo; collection and delivery times; the station's ID and address; and a static map
 * image of the station with its directions. Each position has its own view type, so
 * getItemViewType, onCreateViewHolder and onBindViewHolder together make the holder cast in
 * onBindViewHolder match the card. Binding reads only the parcel and station given to the
 * constructor. After filling a card with defaults, binding hands that card's views to the
 * OnParcelDetailsInteractionListener so the host can change them. Clicks reach the listener
 * through the holders' own click interface, which only the overview and map cards register.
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

/**
 * ParcelHistoryDetailsViewAdapter.java
 * Adapter responsible for binding a parcel's details to RecyclerView cards
 */
public class ParcelHistoryDetailsViewAdapter extends RecyclerView.Adapter<ParcelHistoryDetailsViewAdapter.ParcelDetailsViewHolder> {
    /**
     * Base address of the static map service; generateMapUrl appends "?" and the encoded query to
     * it.
     */
    public static final String GOOGLE_STATIC_MAP_URL = "https://maps.googleapis.com/maps/api/staticmap";
    /**
     * Path prefix for company logos, also used by ParcelsHistoryViewAdapter; the company name and
     * ".png" are appended to it.
     */
    public static final String COMPANY_LOGO_END_POINT = "images/company/logo-";

    /**
     * getItemCount reports this whatever the data holds, so it must match the four POSITION_
     * constants below.
     */
    private static final int NUM_OF_ITEMS_IN_LIST = 4;

    /**
     * View types map one-to-one onto positions, so each card type gets its own layout and holder
     * class.
     */
    private static final int VIEW_TYPE_OVERVIEW = 0;
    private static final int VIEW_TYPE_GENERAL = 1;
    private static final int VIEW_TYPE_STATION = 2;
    private static final int VIEW_TYPE_MAP = 3;

    /**
     * Adapter positions of the cards; onBindViewHolder switches on these and casts the holder to
     * match.
     */
    private static final int POSITION_OVERVIEW = 0;
    private static final int POSITION_GENERAL = 1;
    private static final int POSITION_STATION = 2;
    private static final int POSITION_MAP = 3;


    /**
     * Both are read on every bind without null checks, so they must be non-null and hold the data
     * before the list is shown.
     */
    private TorlenixParcel mTorlenixParcel;
    private Station mParcelStation;
    /**
     * Called without a null check on every bind and click, so a listener is required.
     */
    private OnParcelDetailsInteractionListener mListener;

    public ParcelHistoryDetailsViewAdapter(TorlenixParcel torlenixParcel, Station parcelStation,
                                           OnParcelDetailsInteractionListener parcelDetailsListener) {
        mTorlenixParcel = torlenixParcel;
        mParcelStation = parcelStation;
        mListener = parcelDetailsListener;
    }

    @Override
    public int getItemCount() {
        return NUM_OF_ITEMS_IN_LIST;
    }

    @Override
    public int getItemViewType(int position) {
        // The overview default only covers positions outside 0 to 3, which cannot occur while
        // getItemCount returns 4.
        int viewType = VIEW_TYPE_OVERVIEW;

        if(position == POSITION_OVERVIEW)
            viewType = VIEW_TYPE_OVERVIEW;
        else if(position == POSITION_GENERAL)
            viewType = VIEW_TYPE_GENERAL;
        else if(position == POSITION_STATION)
            viewType = VIEW_TYPE_STATION;
        else if (position == POSITION_MAP)
            viewType = VIEW_TYPE_MAP;
        return viewType;
    }

    @Override
    public void onBindViewHolder(ParcelDetailsViewHolder parcelDetailsViewHolder, int position) {
        // The casts depend on getItemViewType: position 2 yields VIEW_TYPE_STATION, so
        // onCreateViewHolder built a StationDetails for it. Changing one mapping without the other
        // causes a ClassCastException here.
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
        }
    }

    @Override
    public ParcelDetailsViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        ParcelDetailsViewHolder parcelDetailsViewHolder = null;
        View itemView;

        // An unrecognised view type leaves the holder null. Every value getItemViewType returns
        // has a case here.
        switch (viewType) {
            case VIEW_TYPE_OVERVIEW:
                itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.parcel_history_overview_cardview,
                        viewGroup, false);
                parcelDetailsViewHolder = new OverviewDetails(itemView);
                break;

            case VIEW_TYPE_GENERAL:
                itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.parcel_history_details_general_cardview,
                        viewGroup, false);
                parcelDetailsViewHolder = new GeneralDetails(itemView);
                break;

            case VIEW_TYPE_STATION:
                itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.parcel_details_station_cardview,
                        viewGroup, false);
                parcelDetailsViewHolder = new StationDetails(itemView);
                break;

            case VIEW_TYPE_MAP:
                itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.parcel_details_location_cardview,
                        viewGroup, false);
                parcelDetailsViewHolder = new MapDetails(itemView);
                break;
        }

        return parcelDetailsViewHolder;
    }

    private void bindDataToMapView(MapDetails parcelDetailsViewHolder) {
        // For a real station these directions stay; the branch below replaces them with a message
        // for the placeholder station.
        parcelDetailsViewHolder.vDirections.setText(mParcelStation.getDirections());

        // The URL is built before the station check, so it is computed even when no map is loaded.
        String staticMapUrl = generateMapUrl(mParcelStation.getLatitude(), mParcelStation.getLongitude());

        // Only a station named exactly "Not in a Station" hides the map; GONE also removes the
        // image's space from the card.
        if (mParcelStation.getName().equals("Not in a Station")) {
            parcelDetailsViewHolder.vMap.setVisibility(View.GONE);
            parcelDetailsViewHolder.vDirections.setText("No map to show as not in a station");
        } else {
            // Picasso loads the map asynchronously into vMap. The callback ignores both outcomes,
            // so a failed load leaves the image view as it was.
            Picasso.with(MyApplication.getAppContext())
                    .load(staticMapUrl)
                    .into(parcelDetailsViewHolder.vMap, new Callback() {
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onError() {
                        }
                    });
        }
        // Runs after the defaults above so that changes the listener makes to the map or
        // directions are not overwritten.
        mListener.onLocationMapViewInit(parcelDetailsViewHolder.vMap, parcelDetailsViewHolder.vDirections);

        // Set again on every bind; tapping the map card calls onMapViewClick.
        parcelDetailsViewHolder.setOnClickListener(new ParcelDetailsViewHolder.IMyViewHolderClicks () {
            @Override
            public void onClickParcelCard(View caller) {
                mListener.onMapViewClick();
            }
        } );
    }

    /**
     * Example: latitude 1.3 and longitude 103.8 give center "1.3,103.8" and a marker ending in
     * "|1.3,103.8". With zoom 16 and size 400x400, APIManager.urlEncodeParameters encodes the
     * parameters and the result follows "?". If encoding throws, the trace is printed and null is
     * returned.
     */
    private String generateMapUrl(double latitude, double longitude) {
        String staticMapUrl = null;

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("center", (latitude + "," + longitude)));
        params.add(new BasicNameValuePair("zoom", "16"));
        params.add(new BasicNameValuePair("size", "400x400"));
        // The marker value is an icon image address, a "|" separator and the same coordinates, so
        // the custom icon sits at the map centre.
        params.add(new BasicNameValuePair("markers", "icon:http://static-host.example/torlenix-server/public_html/images/img-home-bubble.png|" + latitude + "," + longitude));

        try {
            staticMapUrl = GOOGLE_STATIC_MAP_URL + "?" + APIManager.urlEncodeParameters(params);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return staticMapUrl;
    }

    private void bindDataToStationView(StationDetails parcelDetailsViewHolder) {
        parcelDetailsViewHolder.vStationID.setText(String.valueOf(mParcelStation.getGlobalID()));
        parcelDetailsViewHolder.vStationLocation.setText(mParcelStation.getAddress());
        // Called after both fields are filled so that listener changes take precedence; the
        // station card registers no click handler.
        mListener.onStationViewInit(parcelDetailsViewHolder.vStationID, parcelDetailsViewHolder.vStationLocation);
    }

    private void bindDataToGeneralView(GeneralDetails parcelDetailsViewHolder) {
        // Both times arrive as ready-made strings from the parcel and are shown unchanged.
        parcelDetailsViewHolder.vCollectedOn.setText(mTorlenixParcel.getCollectionTimeString());
        parcelDetailsViewHolder.vDeliveredOn.setText(mTorlenixParcel.getDeliveryTimeString());
    }

    private void bindDataToOverviewView(OverviewDetails overviewDetailsViewHolder) {
        // Colour by status: "Collected" grey, "Returning" brown, "Returned" blue, any other value
        // light black. A switch on a String compares with equals, so the status must be non-null
        // and match exactly, including case.
        switch (mTorlenixParcel.getStatus()) {
            case "Collected":
                overviewDetailsViewHolder.vParcelState.setTextColor(MyApplication.getAppContext().getResources()
                        .getColor(R.color.app_grey_darker2));
                break;
            case "Returning":
                overviewDetailsViewHolder.vParcelState.setTextColor(MyApplication.getAppContext().getResources()
                        .getColor(R.color.app_brown));
                break;
            case "Returned":
                overviewDetailsViewHolder.vParcelState.setTextColor(MyApplication.getAppContext().getResources()
                        .getColor(R.color.app_blue));
                break;
            default:
                overviewDetailsViewHolder.vParcelState.setTextColor(MyApplication.getAppContext().getResources()
                        .getColor(R.color.app_black_light));
        }
        overviewDetailsViewHolder.vParcelState.setText(mTorlenixParcel.getStatus());
        overviewDetailsViewHolder.vParcelNumber.setText(mTorlenixParcel.getBarcode());
        // Reset to the placeholder before loading so a rebound card does not show an earlier logo
        // while the new one downloads.
        overviewDetailsViewHolder.vCompanyLogo.setImageResource(R.drawable.placeholder);

        String companyLogoUrl;
        // An empty logo URL falls back to one built from the company name; company "xyz" gives a
        // path ending "images/company/logo-xyz.png". getCompanyLogoUrl must not return null, or
        // equals throws.
        if(mTorlenixParcel.getCompanyLogoUrl().equals("")) {
            companyLogoUrl = "https://lockers.example/" + COMPANY_LOGO_END_POINT
                    + mTorlenixParcel.getCompany() + ".png";
        } else {
            companyLogoUrl = mTorlenixParcel.getCompanyLogoUrl();
        }

        Picasso.with(MyApplication.getAppContext())
                .load(companyLogoUrl)
                .into(overviewDetailsViewHolder.vCompanyLogo);

        // Receives only the status view, after its colour and text are set.
        mListener.onOverviewViewInit(overviewDetailsViewHolder.vParcelState);
        overviewDetailsViewHolder.setOnClickListener(new ParcelDetailsViewHolder.IMyViewHolderClicks() {
            @Override
            public void onClickParcelCard(View caller) {
                mListener.onOverviewViewClick();
            }
        });
    }

    /**
     * Host callbacks. The Init methods run on every bind of their card, so they can run more than
     * once for the same card; the click methods carry no arguments.
     */
    public interface OnParcelDetailsInteractionListener {
        void onStationViewInit(TextView parcelStationID, TextView parcelStationLocation);
        void onOverviewViewInit(TextView parcelStateTextView);
        void onLocationMapViewInit(ImageView parcelStationMapView, TextView parcelStationDirectionsTextView);
        void onOverviewViewClick();
        void onMapViewClick();
    }

    /**
     * Holder for position 0; views are looked up once here and reused on each bind.
     */
    public static class OverviewDetails extends ParcelDetailsViewHolder {
        protected TextView vParcelState;
        protected TextView vParcelNumber;
        protected ImageView vCompanyLogo;


        public OverviewDetails(View v) {
            super(v);

            vParcelState = (TextView) v.findViewById(R.id.parcel_status);
            vParcelNumber = (TextView) v.findViewById(R.id.parcel_number);
            vCompanyLogo = (ImageView) v.findViewById(R.id.image_parcel_coy_logo);
        }
    }


    /**
     * Holder for position 1; of its four views only the collected and delivered fields are written
     * by this adapter.
     */
    public static class GeneralDetails extends ParcelDetailsViewHolder {
        protected TextView vCollectedOn;
        protected TextView vDeliveredOn;
        protected TextView vReturnDate;
        protected View vReturnDateRow;

        public GeneralDetails(View v) {
            super(v);

            vCollectedOn = (TextView) v.findViewById(R.id.parcel_collected_on);
            vDeliveredOn = (TextView) v.findViewById(R.id.parcel_delivered_on);
            vReturnDate = (TextView) v.findViewById(R.id.parcel_general_return_date);
            vReturnDateRow = v.findViewById(R.id.parcel_general_return_date_row);
        }
    }

    /**
     * Holder for position 2, the station ID and address card.
     */
    public static class StationDetails extends ParcelDetailsViewHolder {
        protected TextView vStationID;
        protected TextView vStationLocation;


        public StationDetails(View v) {
            super(v);

            vStationID = (TextView) v.findViewById(R.id.parcel_station_id);
            vStationLocation = (TextView) v.findViewById(R.id.parcel_station_location);
        }
    }

    /**
     * Holder for position 3, the map image and directions text.
     */
    public static class MapDetails extends ParcelDetailsViewHolder {
        protected ImageView vMap;
        protected TextView vDirections;

        public MapDetails(View v) {
            super(v);

            vMap = (ImageView) v.findViewById(R.id.map);
            vDirections = (TextView) v.findViewById(R.id.parcel_station_directions);
        }
    }

    /**
     * Base holder: it registers itself as the item view's click listener and forwards taps to
     * mListener. mListener is assigned only through setOnClickListener.
     */
    public static abstract class ParcelDetailsViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        IMyViewHolderClicks mListener;
        /**
         * Delegates with a null listener; mListener starts unset either way.
         */
        public ParcelDetailsViewHolder(View v) {
            this(v, null);
        }

        public interface IMyViewHolderClicks {
            void onClickParcelCard(View caller);
        }

        public ParcelDetailsViewHolder(View v, IMyViewHolderClicks listener) {
            super(v);
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The null check makes taps on the general and station cards, which never receive a
            // listener, do nothing.
            if (mListener != null) {
                mListener.onClickParcelCard(v);
            }
        }

        /**
         * Replaces any earlier handler, so binding the same holder again does not stack handlers.
         */
        public void setOnClickListener(IMyViewHolderClicks listener) {
            mListener = listener;
        }

    }
}
