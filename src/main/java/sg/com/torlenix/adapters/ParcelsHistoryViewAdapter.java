/*
 * Lists parcels as history cards, one per element of the list the adapter holds, each showing a
 * colour-coded status, the barcode and the company logo. Binding reads parcelList by position and
 * attaches a fresh click handler that reports the bound parcel to
 * OnParcelHistoryInteractionListener. replaceList, addItem and removeItem change the held list and
 * then send the matching RecyclerView notification so the shown cards stay in step.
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

/*
 * ParcelsHistoryViewAdapter.java

 * Adapter responsible for binding data to RecyclerView parcel history cards
 */
public class ParcelsHistoryViewAdapter extends RecyclerView.Adapter<ParcelsHistoryViewAdapter.ParcelHistoryViewHolder> {
    /**
     * Held by reference, not copied. Changes the caller makes to this list directly are not
     * reported to RecyclerView.
     */
    private List<TorlenixParcel> parcelList;
    private OnParcelHistoryInteractionListener mListener;

    public ParcelsHistoryViewAdapter(List<TorlenixParcel> parcelList,
                                     OnParcelHistoryInteractionListener parcelHistoryListener) {
        this.parcelList = parcelList;
        mListener = parcelHistoryListener;
    }

    @Override
    public int getItemCount() {
        // parcelList must be non-null; an empty list shows no cards.
        return parcelList.size();
    }

    @Override
    public void onBindViewHolder(ParcelHistoryViewHolder parcelHistoryViewHolder, int position) {
        final TorlenixParcel torlenixParcel = parcelList.get(position);

        bindDataToParcelView(parcelHistoryViewHolder, torlenixParcel);

        // torlenixParcel is captured on each bind, so a recycled card reports the parcel it
        // currently shows.
        parcelHistoryViewHolder.setOnClickListener(new ParcelHistoryViewHolder.IMyViewHolderClicks () {
            @Override
            public void onClickParcelCard(View caller) {
                mListener.onParcelHistoryClick(torlenixParcel);
            }
        });
    }

    @Override
    public ParcelHistoryViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Reuses the overview card layout from ParcelHistoryDetailsViewAdapter, so the view IDs
        // looked up in the holder must exist in it.
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.parcel_history_overview_cardview, viewGroup,
                false);

        return new ParcelHistoryViewHolder(itemView);
    }

    public void replaceList(List<TorlenixParcel> parcelList) {
        // The whole list is swapped, so a full redraw is signalled instead of per-item changes.
        this.parcelList = parcelList;
        this.notifyDataSetChanged();
    }

    public void addItem(int position, TorlenixParcel torlenixParcel) {
        // position must be between 0 and the current size, and the list must allow insertion;
        // notifyItemInserted then animates that one slot.
        parcelList.add(position, torlenixParcel);
        notifyItemInserted(position);
    }

    public TorlenixParcel getItemAt(int position) {
        // Positions at or beyond the size return null instead of throwing; a negative position
        // still throws.
        return position < parcelList.size() ? parcelList.get(position) : null;
    }

    public void removeItem(TorlenixParcel torlenixParcel) {
        // indexOf matches by equals and the parcel must be present; otherwise it returns -1 and
        // remove throws.
        int indexToRemove = parcelList.indexOf(torlenixParcel);
        parcelList.remove(indexToRemove);
        notifyItemRemoved(indexToRemove);
    }

    private void bindDataToParcelView(ParcelHistoryViewHolder parcelHistoryViewHolder, TorlenixParcel torlenixParcel) {
        // Same colour mapping as the details overview card; the status must be non-null for the
        // String switch.
        switch (torlenixParcel.getStatus()) {
            case "Collected":
                parcelHistoryViewHolder.vParcelState.setTextColor(MyApplication.getAppContext().getResources()
                        .getColor(R.color.app_grey_darker2));
                break;
            case "Returning":
                parcelHistoryViewHolder.vParcelState.setTextColor(MyApplication.getAppContext().getResources()
                        .getColor(R.color.app_brown));
                break;
            case "Returned":
                parcelHistoryViewHolder.vParcelState.setTextColor(MyApplication.getAppContext().getResources()
                        .getColor(R.color.app_blue));
                break;
            default:
                parcelHistoryViewHolder.vParcelState.setTextColor(MyApplication.getAppContext().getResources()
                .getColor(R.color.app_black_light));
        }
        parcelHistoryViewHolder.vParcelState.setText(torlenixParcel.getStatus());
        parcelHistoryViewHolder.vParcelNumber.setText(torlenixParcel.getBarcode());
        // Reset first so a recycled card does not keep the previous parcel's logo while the new
        // one loads.
        parcelHistoryViewHolder.vCompanyLogo.setImageResource(R.drawable.placeholder);

        String companyLogoUrl;
        // An empty logo URL falls back to the host plus COMPANY_LOGO_END_POINT, the company name
        // and ".png"; a null logo URL would throw here.
        if(torlenixParcel.getCompanyLogoUrl().equals("")) {
            companyLogoUrl = "https://lockers.example/" + ParcelHistoryDetailsViewAdapter.COMPANY_LOGO_END_POINT
                    + torlenixParcel.getCompany() + ".png";
        } else {
            companyLogoUrl = torlenixParcel.getCompanyLogoUrl();
        }

        Picasso.with(MyApplication.getAppContext())
                .load(companyLogoUrl)
                .into(parcelHistoryViewHolder.vCompanyLogo);
    }

    public interface OnParcelHistoryInteractionListener {
        void onParcelHistoryClick(TorlenixParcel torlenixParcel);
    }

    /**
     * Holder that looks its three views up once and forwards item taps to mListener.
     */
    public static class ParcelHistoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        IMyViewHolderClicks mListener;
        protected TextView vParcelState;
        protected TextView vParcelNumber;
        protected ImageView vCompanyLogo;

        public ParcelHistoryViewHolder(View view) {
            this(view, null);
        }

        public interface IMyViewHolderClicks {
            void onClickParcelCard(View caller);
        }

        public ParcelHistoryViewHolder(View v, IMyViewHolderClicks listener) {
            super(v);
            mListener = listener;
            vParcelState = (TextView) v.findViewById(R.id.parcel_status);
            vParcelNumber = (TextView) v.findViewById(R.id.parcel_number);
            vCompanyLogo = (ImageView) v.findViewById(R.id.image_parcel_coy_logo);
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Until onBindViewHolder sets a handler, taps are ignored.
            if (mListener != null) {
                mListener.onClickParcelCard(v);
            }
        }

        /**
         * Replaces the previous handler, so a recycled card reports only the parcel bound last.
         */
        public void setOnClickListener(IMyViewHolderClicks listener) {
            mListener = listener;
        }
    }
}
