/*
 * Shows a list of parcels as cards in a RecyclerView. onCreateViewHolder inflates a card, and its
 * ParcelViewHolder looks up the child views once. onBindViewHolder fills those views from the
 * parcel at that position. It also gives the holder a click callback that hands that parcel to the
 * OnParcelInteractionListener passed in. The adapter works on the caller's own list, and
 * replaceList, addItem and removeItem change it and send the matching RecyclerView notification so
 * the cards redraw.
 */
package sg.com.torlenix.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

import sg.com.torlenix.R;
import sg.com.torlenix.helpers.MyApplication;
import sg.com.torlenix.models.TorlenixParcel;

public class ParcelsViewAdapter extends RecyclerView.Adapter<ParcelsViewAdapter.ParcelViewHolder> {
    /**
     * Held by reference, not copied, so edits made through this adapter change the caller's list,
     * and each edit must be followed by a notify call as the methods below do.
     */
    private List<TorlenixParcel> parcelList;
    private OnParcelInteractionListener mListener;

    public ParcelsViewAdapter(List<TorlenixParcel> parcelList, OnParcelInteractionListener listener) {
        this.parcelList = parcelList;
        this.mListener = listener;
    }

    @Override
    public int getItemCount() {
        return parcelList.size();
    }

    @Override
    public void onBindViewHolder(ParcelViewHolder parcelViewHolder, int position) {
        // A new callback is set on every bind because holders are recycled; without it a tap would
        // report the parcel the card showed before.
        final TorlenixParcel torlenixParcel = this.parcelList.get(position);
        //bind view to data
        bindDataToParcelView(parcelViewHolder, torlenixParcel);

        //on card click
        parcelViewHolder.setOnClickListener(new ParcelViewHolder.IMyViewHolderClicks() {
            @Override
            public void onClickParcelCard(View caller) {
                mListener.onParcelClick(torlenixParcel);
            }
        });
    }

    @Override
    public ParcelViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.parcel_overview_cardview, viewGroup, false);

        return new ParcelViewHolder(itemView);
    }


    /**
     * Swaps in the given list itself and redraws every card.
     */
    public void replaceList(List<TorlenixParcel> list) {
        this.parcelList = list;
        this.notifyDataSetChanged();
    }

    /**
     * Position must be from 0 to the list size inclusive, as List.add requires; notifyItemInserted
     * lets the list animate just the new card.
     */
    public void addItem(int position, TorlenixParcel parcel) {
        parcelList.add(position, parcel);
        notifyItemInserted(position);
    }

    /**
     * Guards only the upper end: with three parcels, position 3 gives null, while a negative
     * position still reaches List.get and throws.
     */
    public TorlenixParcel getItemAt(int position) {
        return position < parcelList.size() ? parcelList.get(position) : null;
    }

    /**
     * The parcel is found by equality through indexOf and must be present; otherwise indexOf gives
     * -1 and remove(-1) throws before any notify.
     */
    public void removeItem(TorlenixParcel parcel) {
        int position = parcelList.indexOf(parcel);
        parcelList.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Expired parcels show a red payment prompt in place of the countdown; the others show
     * timeLeft in blue.
     */
    private void bindDataToParcelView(ParcelViewHolder parcelViewHolder, TorlenixParcel parcel) {
        // change color for time left depending on expiry status
        if (parcel.hasExpired()) {
            parcelViewHolder.vTimeLeft.setTextColor(MyApplication.getAppContext().getResources().getColor(R.color.app_red));
            parcelViewHolder.vTimeLeft.setText("Please Make Payment");
        } else {
            parcelViewHolder.vTimeLeft.setTextColor(MyApplication.getAppContext().getResources().getColor(R.color.app_blue));
            parcelViewHolder.vTimeLeft.setText(parcel.timeLeft());
        }
        //set text
        parcelViewHolder.vLocation.setText(parcel.getLocation());
        parcelViewHolder.vParcelNumber.setText(parcel.getBarcode());

        //set image
        parcelViewHolder.vCompanyLogo.setImageResource(R.drawable.placeholder);
        // The placeholder is set first so a recycled card does not keep the previous parcel's logo
        // while the new one loads. When the parcel has no logo URL, the address is built from a
        // fixed pattern around the company name.
        String urlString = "";
        if(parcel.getCompanyLogoUrl().equals("")) {
            urlString = "https://parcels.example/images/company/logo-"+parcel.getCompany()+".png";
        }
        else {
            urlString = parcel.getCompanyLogoUrl();
        }
        // Picasso fetches the image in the background and places it in the ImageView when it
        // arrives.
        Picasso.with(MyApplication.getAppContext()).load(urlString).into(parcelViewHolder.vCompanyLogo);
    }

    /**
     * Looks up the card's child views once per inflated card and forwards taps on the whole card
     * to an IMyViewHolderClicks callback.
     */
    public static class ParcelViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        IMyViewHolderClicks mListener;

        protected TextView vTimeLeft;
        protected TextView vLocation;
        protected TextView vParcelNumber;
        protected ImageView vTimeLeftIcon;
        protected ImageView vCompanyLogo;

        /**
         * Starts with no callback; onClick ignores taps until setOnClickListener supplies one.
         */
        public ParcelViewHolder(View v) {
            this(v, null);
        }

        public ParcelViewHolder(View v, IMyViewHolderClicks listener) {
            super(v);
            mListener = listener;

            //initialise views
            vTimeLeft = (TextView) v.findViewById(R.id.parcel_time_left);
            vLocation = (TextView) v.findViewById(R.id.parcel_location);
            vParcelNumber = (TextView) v.findViewById(R.id.parcel_number);
            vTimeLeftIcon = (ImageView) v.findViewById(R.id.icon_parcel_time_left);
            vCompanyLogo = (ImageView) v.findViewById(R.id.image_parcel_coy_logo);
            //view onclick
            v.setOnClickListener(this);
        }


        /**
         * Replaces rather than adds, so only the latest callback receives taps.
         */
        public void setOnClickListener(IMyViewHolderClicks listener){
            this.mListener = listener;
        }

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                mListener.onClickParcelCard(v);
            }
        }

        public interface IMyViewHolderClicks {
            public void onClickParcelCard(View caller);
        }

    }

    /**
     * Implemented by whoever creates the adapter, to act on a tapped parcel.
     */
    public interface OnParcelInteractionListener {
        public void onParcelClick(TorlenixParcel parcel);
    }

}
