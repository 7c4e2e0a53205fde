/*
 * Shows a fixed three-row payments list: an "Extend days" action row, a "Redeem Free Credits"
 * action row, and a breakdown row with subtotal, discount, GST and total. Both action rows share
 * one layout and holder class, so onBindViewHolder picks the text by position rather than by
 * holder type. Each bind writes placeholder text, then passes the row's views to the
 * OnPaymentsListInteractionListener, which can fill in real values. Taps on the two action rows
 * are forwarded to that listener; the breakdown row ignores taps.
 */
package sg.com.torlenix.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import sg.com.torlenix.R;
import sg.com.torlenix.models.TorlenixParcel;

/**
 * ParcelPaymentsViewAdapter
 * Adapter responsible for binding payment rows to RecyclerView items
 */
public class ParcelPaymentsViewAdapter extends RecyclerView.Adapter<ParcelPaymentsViewAdapter.PaymentDetailsViewHolder> {
    /**
     * getItemCount returns this regardless of data; it must match the three POSITION_ constants.
     */
    private static final int NUM_OF_ITEMS_IN_LIST = 3;

    /**
     * Two view types cover three positions, because both action rows use the same layout.
     */
    private static final int VIEW_TYPE_ACTION_ROW = 0;
    private static final int VIEW_TYPE_DETAILS = 1;

    private static final int POSITION_ACTION_EXTEND_DAYS = 0;
    private static final int POSITION_ACTION_CREDITS = 1;
    private static final int POSITION_DETAILS = 2;

    private OnPaymentsListInteractionListener mListener;

    private TorlenixParcel torlenixParcel;
    private Boolean isCardExpanded;

    private int itemCounter = 1;

    public ParcelPaymentsViewAdapter(TorlenixParcel torlenixParcel, OnPaymentsListInteractionListener paymentsListener) {
        this.torlenixParcel = torlenixParcel;
        isCardExpanded = false;
        mListener = paymentsListener;
    }

    @Override
    public int getItemCount() {
        return NUM_OF_ITEMS_IN_LIST;
    }

    @Override
    public int getItemViewType(int position) {
        // Positions 0 and 1 both map to the action row; the default only matters outside 0 to 2.
        int viewType = VIEW_TYPE_ACTION_ROW;

        if (position == POSITION_ACTION_EXTEND_DAYS)
            viewType = VIEW_TYPE_ACTION_ROW;
        else if (position == POSITION_ACTION_CREDITS)
            viewType = VIEW_TYPE_ACTION_ROW;
        else if (position == POSITION_DETAILS)
            viewType = VIEW_TYPE_DETAILS;

        return viewType;
    }

    @Override
    public void onBindViewHolder(PaymentDetailsViewHolder paymentDetailsViewHolder, int position) {
        // RecyclerView may bind a recycled action-row holder at either position 0 or 1, so each
        // branch rewrites the title, hint, details and click handler in full.
        if (position == POSITION_ACTION_EXTEND_DAYS) {
            PaymentActionItem paymentExtendItem = (PaymentActionItem) paymentDetailsViewHolder;
            paymentExtendItem.vTitle.setText("Extend days");
            paymentExtendItem.vHint.setText("Number of days to extend");
            paymentExtendItem.vDetails.setText("Not set");
            // Runs after the defaults so the listener's values replace "Not set" rather than being
            // overwritten.
            mListener.onExtendViewInit(paymentExtendItem.vDetails, paymentExtendItem.vTitle);
            paymentExtendItem.setOnClickListener(new PaymentDetailsViewHolder.IMyViewHolderClicks() {
                @Override
                public void onClickPaymentRow(View caller) {
                    mListener.onExtendViewClick();
                }
            });

        } else if (position == POSITION_ACTION_CREDITS) {
            // Same holder type as the extend row; only the text and callbacks differ.
            PaymentActionItem paymentCreditsItem = (PaymentActionItem) paymentDetailsViewHolder;
            paymentCreditsItem.vTitle.setText("Redeem Free Credits");
            paymentCreditsItem.vHint.setText("Each credit is worth $1");
            // The credits count starts at "0" until onCreditsViewInit updates it.
            paymentCreditsItem.vDetails.setText("0");
            mListener.onCreditsViewInit(paymentCreditsItem.vDetails, paymentCreditsItem.vTitle);

            paymentCreditsItem.setOnClickListener(new PaymentDetailsViewHolder.IMyViewHolderClicks() {
                @Override
                public void onClickPaymentRow(View caller) {
                    mListener.onCreditsViewClick();
                }
            });

        } else if (position == POSITION_DETAILS) {
            PaymentDetails paymentDetails = (PaymentDetails) paymentDetailsViewHolder;
            // All four amounts start as "Not Set" until onDetailsViewInit fills them.
            paymentDetails.vSubtotal.setText("Not Set");
            paymentDetails.vDiscount.setText("Not Set");
            paymentDetails.vGST.setText("Not Set");
            paymentDetails.vTotal.setText("Not Set");

            // Argument order is subtotal, GST, discount, total, which differs from the order the
            // fields are set above.
            mListener.onDetailsViewInit(paymentDetails.vSubtotal, paymentDetails.vGST, paymentDetails.vDiscount, paymentDetails.vTotal);

            // An empty handler, so a tap on the breakdown row does nothing.
            paymentDetails.setOnClickListener(new PaymentDetailsViewHolder.IMyViewHolderClicks() {
                @Override
                public void onClickPaymentRow(View caller) {
                }
            });
        }
    }

    @Override
    public PaymentDetailsViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        PaymentDetailsViewHolder paymentDetailsViewHolder = null;
        View itemView;
        // An unrecognised view type returns null; getItemViewType yields only the two handled
        // types.
        if (viewType == VIEW_TYPE_ACTION_ROW) {
            itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.payments_interaction_row,
                    viewGroup, false);
            paymentDetailsViewHolder = new PaymentActionItem(itemView);
        } else if (viewType == VIEW_TYPE_DETAILS) {
            itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.payments_details_row,
                    viewGroup, false);
            paymentDetailsViewHolder = new PaymentDetails(itemView);
        }

        return paymentDetailsViewHolder;
    }

    /**
     * The Init methods receive the views to update and run on every bind; the click methods fire
     * when their row is tapped.
     */
    public interface OnPaymentsListInteractionListener {
        void onExtendViewInit(TextView vExtendDays, TextView vExtendTitle);
        void onExtendViewClick();

        void onCreditsViewInit(TextView vRedeemCredits, TextView vCreditsTitle);
        void onCreditsViewClick();

        void onDetailsViewInit(TextView vSubtotalDetails, TextView vGSTDetails, TextView vDiscountDetails,
                               TextView vTotalDetails);
    }

    /**
     * Holder used for both action rows; the fields are found once per inflated view.
     */
    public static class PaymentActionItem extends PaymentDetailsViewHolder {
        protected TextView vTitle;
        protected TextView vDetails;
        protected TextView vHint;

        /**
         * The superclass constructor has already registered this holder as the view's click
         * listener and stored the listener argument.
         */
        public PaymentActionItem(View v, IMyViewHolderClicks listener) {
            super(v, listener);
            v.setOnClickListener(this);

            vTitle = (TextView) v.findViewById(R.id.payments_contextTitle);
            vDetails = (TextView) v.findViewById(R.id.payments_contextDetails);
            vHint = (TextView) v.findViewById(R.id.payments_contextHint);
        }

        public PaymentActionItem(View v) {
            this(v, null);
        }
    }

    /**
     * Holder for the breakdown row at position 2.
     */
    public static class PaymentDetails extends PaymentDetailsViewHolder {
        protected TextView vSubtotal;
        protected TextView vGST;
        protected TextView vDiscount;
        protected TextView vTotal;

        public PaymentDetails(View v, IMyViewHolderClicks listener) {
            super(v, listener);
            v.setOnClickListener(this);

            vSubtotal = (TextView) v.findViewById(R.id.payments_subtotalDetails);
            vGST = (TextView) v.findViewById(R.id.payments_GSTDetails);
            vDiscount = (TextView) v.findViewById(R.id.payments_discountDetails);
            vTotal = (TextView) v.findViewById(R.id.payments_totalDetails);
        }

        public PaymentDetails(View v) {
            this(v, null);
        }
    }


    /**
     * Base holder: it forwards a tap on the item view to mListener when one is set.
     */
    public static abstract class PaymentDetailsViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        IMyViewHolderClicks mListener;

        public interface IMyViewHolderClicks {
            void onClickPaymentRow(View caller);
        }

        public PaymentDetailsViewHolder(View v) {
            this(v, null);
        }

        /**
         * Stores the listener and registers the holder on the item view; binding later replaces
         * the listener through setOnClickListener.
         */
        public PaymentDetailsViewHolder(View v, IMyViewHolderClicks listener) {
            super(v);
            mListener = listener;
            v.setOnClickListener(this);
        }

        public void setOnClickListener(IMyViewHolderClicks listener) {
            mListener = listener;
        }

        @Override
        public void onClick(View v) {
            // With no listener set, taps are ignored.
            if (mListener != null) {
                mListener.onClickPaymentRow(v);
            }
        }
    }
}
