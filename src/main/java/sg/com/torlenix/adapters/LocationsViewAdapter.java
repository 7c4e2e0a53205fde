/*
 * Shows a list of Station objects in a RecyclerView, one card per station with its name, address,
 * directions and a static map image loaded by Picasso. onCreateViewHolder inflates the station_row
 * layout and onBindViewHolder fills it from stationList. Each bind also attaches a fresh click
 * callback that passes the bound station to the OnStationInteractionListener given to the
 * constructor. The list is shared by reference with the caller: replaceList swaps it, while
 * addItem and removeItem change it in place and send the matching change notification so the
 * RecyclerView redraws.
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
import sg.com.torlenix.models.Station;
import sg.com.torlenix.sync.APIManager;

public class LocationsViewAdapter extends RecyclerView.Adapter<LocationsViewAdapter.StationViewHolder> {

    /**
     * Held by reference and not copied, so changes the caller makes to this list outside these
     * adapter methods are not announced to the RecyclerView.
     */
    private List<Station> stationList;
    private OnStationInteractionListener mListener;

    public static final String GOOGLE_STATIC_MAP_URL = "https://maps.googleapis.com/maps/api/staticmap";

    /**
     * Caches the four views of one inflated row so each bind avoids repeated lookups. It registers
     * itself as the row's click listener and forwards clicks to whichever IMyViewHolderClicks is
     * currently set.
     */
    public static class StationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        protected TextView vStationName;
        protected TextView vStationAddress;
        protected TextView vStationDetails;
        protected ImageView vLocationMap;

        IMyViewHolderClicks mListener;

        public StationViewHolder(View v) {
            this(v, null);
        }

        public StationViewHolder(View v, IMyViewHolderClicks listener) {
            super(v);

            v.setOnClickListener(this);

            mListener = listener;
            vStationName = (TextView) v.findViewById(R.id.station_name);
            vStationAddress = (TextView) v.findViewById(R.id.station_address);
            vStationDetails = (TextView) v.findViewById(R.id.station_details);
            vLocationMap = (ImageView) v.findViewById(R.id.station_map_image);
        }

        /**
         * Called again on every bind because a recycled holder moves between stations; the
         * callback set last decides which station a click reports.
         */
        public void setOnClickListener(IMyViewHolderClicks listener) {
            mListener = listener;
        }

        @Override
        public void onClick(View v) {
            // A holder built through the one-argument constructor has no callback until
            // onBindViewHolder sets one, so earlier clicks do nothing.
            if (mListener != null) {
                mListener.onClickStationCard(v);
            }
        }

        public static interface IMyViewHolderClicks {
            public void onClickStationCard(View caller);
        }
    }

    public LocationsViewAdapter(List<Station> stationList, OnStationInteractionListener listener){
        this.stationList = stationList;
        mListener = listener;
    }

    @Override
    public int getItemCount() {
        return stationList.size();
    }

    @Override
    public void onBindViewHolder(StationViewHolder stationViewHolder, int i) {
        // Final so the anonymous callback can capture it; the callback keeps the station object
        // rather than the position, so a later click reports the station bound at this moment.
        final Station station = stationList.get(i);
        bindDataToStationView(stationViewHolder, station);
        stationViewHolder.setOnClickListener(new StationViewHolder.IMyViewHolderClicks() {

            @Override
            public void onClickStationCard(View caller) {
                mListener.onStationClick(station);
            }
        });
    }

    public LocationsViewAdapter.StationViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.
                from(viewGroup.getContext()).
                inflate(R.layout.station_row, viewGroup, false);

        // Created without a click callback; onBindViewHolder supplies one for each station.
        return new LocationsViewAdapter.StationViewHolder(itemView);
    }

    public void replaceList(List<Station> list) {
        this.stationList = list;
        notifyDataSetChanged();
    }

    /**
     * position must lie between 0 and the list size inclusive, and the list must support
     * insertion, or the add throws before any notification is sent.
     */
    public void addItem(int position, Station station) {
        stationList.add(position, station);
        notifyItemInserted(position);
    }

    public Station getItemAt(int position) {
        return position < stationList.size() ? stationList.get(position) : null;
    }

    /**
     * The station must be in the list, found by equals; only the first matching entry is removed
     * and its index is what gets notified.
     */
    public void removeItem(Station station) {
        int position = stationList.indexOf(station);
        stationList.remove(position);
        notifyItemRemoved(position);
    }

    private void bindDataToStationView(StationViewHolder stationViewHolder, Station station) {
        stationViewHolder.vStationName.setText(station.getName());
        stationViewHolder.vStationAddress.setText(station.getAddress());

        stationViewHolder.vStationDetails.setText(station.getDirections());
        // The default icon is set first so a recycled row does not keep showing the previous
        // station's map while the new image loads.
        stationViewHolder.vLocationMap.setImageResource(R.drawable.ic_default_nav_icon);
        String url = generateMapUrl(station.getLatitude(), station.getLongitude());
        Picasso.with(MyApplication.getAppContext()).load(url).into(stationViewHolder.vLocationMap, new Callback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError() {
            }
        });
    }

    public static interface OnStationInteractionListener {
        public void onStationClick(Station station);
        public void onStationRowInit(ImageView map, Station station);

    }

    /**
     * Builds a static map request centred on the coordinates, with a marker at the same point,
     * zoom 16 and a 400x400 image. For example, lat 1.3 and lng 103.8 give center "1.3,103.8". The
     * pairs are encoded by APIManager.urlEncodeParameters and appended after "?". The method
     * returns null if encoding throws.
     */
    private String generateMapUrl(double lat, double lng) {
        String url = null;
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("center", lat + "," + lng));
        params.add(new BasicNameValuePair("zoom", "16"));
        params.add(new BasicNameValuePair("size", "400x400"));
        // The marker value joins the icon address and the coordinates with "|", so the marker's
        // location matches the map centre.
        params.add(new BasicNameValuePair("markers", "icon:" + "http://image-host.example/public_html/images/img-home-bubble.png" + "|" + lat + "," + lng));

        try {
            String paramsString = APIManager.urlEncodeParameters(params);
            url = GOOGLE_STATIC_MAP_URL + "?" + paramsString;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return url;
    }

}
