/*
 * Shows account settings as a fixed list of three rows: name, email and password. Every position
 * reports the same view type, so onCreateViewHolder always inflates a two-text NormalRow.
 * onBindViewHolder casts each holder to NormalRow and fills its label and value from the stored
 * Customer. It also sets a callback that passes the customer and the row's value TextView to the
 * OnSettingsInteractionListener. refreshList swaps the customer and redraws the rows.
 */
package sg.com.torlenix.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import sg.com.torlenix.R;
import sg.com.torlenix.models.Customer;

public class SettingsViewAdapter extends RecyclerView.Adapter<SettingsViewAdapter.SettingsViewHolder>  {

    //number of rows in the settings list
    public static final int SETTINGS_LIST_SIZE = 3;

    /**
     * Row positions; each must stay below SETTINGS_LIST_SIZE or that row is never bound.
     */
    private static final int POSITION_NAME = 0, POSITION_EMAIL = 1, POSITION_PASSWORD = 2;
    private static final int VIEW_TYPE_NORMAL_ROW = 0, VIEW_TYPE_SIGNATURE = 1;


    private Boolean isCardExpanded;
    private Customer mCustomer;
    private OnSettingsInteractionListener mListener;

    private int itemCounter = 1; //starts from 1

    public SettingsViewAdapter(Customer customer, OnSettingsInteractionListener listener) {
        super();
        this.mCustomer = customer;
        this.isCardExpanded = false;
        this.mListener = listener;
    }

    /**
     * Fixed at three whatever the customer holds, so positions 0 to 2 each map to one POSITION
     * constant.
     */
    @Override
    public int getItemCount() {
        return SETTINGS_LIST_SIZE;
    }

    /**
     * Always the normal row, which keeps the NormalRow casts in onBindViewHolder valid.
     */
    @Override
    public int getItemViewType(int position) {
        return VIEW_TYPE_NORMAL_ROW;
    }

    @Override
    public void onBindViewHolder(SettingsViewHolder settingsViewHolder, int position) {
        // Each branch sets a fresh callback, since a recycled holder would otherwise still report
        // the row it showed before.
        if (position == POSITION_NAME) { // name
            final NormalRow nameRow = (NormalRow) settingsViewHolder;
            nameRow.vName.setText("NAME");
            nameRow.vDetails.setText(mCustomer.getName());
            nameRow.setOnClickListener(new SettingsViewHolder.IMyViewHolderClicks() {
                @Override
                public void onClickSettingsRow(View caller) {
                    // The callbacks read mCustomer when tapped, so after refreshList they pass the
                    // new customer.
                    mListener.onNameClick(mCustomer, nameRow.vDetails);
                }
            });
        } else if (position == POSITION_EMAIL) { // email
            final NormalRow emailRow = (NormalRow) settingsViewHolder;
            emailRow.vName.setText("EMAIL");
            emailRow.vDetails.setText(this.mCustomer.getEmail());
            emailRow.setOnClickListener(new SettingsViewHolder.IMyViewHolderClicks() {
                @Override
                public void onClickSettingsRow(View caller) {
                    mListener.onEmailClick(mCustomer, emailRow.vDetails);
                }
            });
        } else if (position == POSITION_PASSWORD) { // password
            // Details are cleared so a reused holder shows no leftover text.
            final NormalRow passwordRow = (NormalRow) settingsViewHolder;
            passwordRow.vName.setText("PASSWORD");
            passwordRow.vDetails.setText("");
            passwordRow.setOnClickListener(new SettingsViewHolder.IMyViewHolderClicks() {
                @Override
                public void onClickSettingsRow(View caller) {
                    mListener.onPasswordClick(mCustomer, passwordRow.vDetails);
                }
            });
        }
    }

    @Override
    public SettingsViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        SettingsViewHolder holder = null;

        // Any other view type leaves holder null; getItemViewType never returns one.
        if (viewType == VIEW_TYPE_NORMAL_ROW) {
            View itemView = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.settings_row_two_items, viewGroup, false);

            holder = new NormalRow(itemView);
        }

        return holder;
    }

    /**
     * All three rows are redrawn from the new customer.
     */
    public void refreshList(Customer customer) {
        this.mCustomer = customer;
        this.notifyDataSetChanged();
    }

    /**
     * Base holder that forwards taps on the whole row to an IMyViewHolderClicks callback;
     * subclasses add the views for one row layout.
     */
    public abstract static class SettingsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        IMyViewHolderClicks mListener;

        public SettingsViewHolder(View v) {
            this(v, null);
        }

        public SettingsViewHolder(View v, IMyViewHolderClicks listener) {
            super(v);
            this.mListener = listener;
            v.setOnClickListener(this);
        }

        public void setOnClickListener(IMyViewHolderClicks listener) {
            this.mListener = listener;
        }

        /**
         * Taps before setOnClickListener do nothing, since the callback starts null.
         */
        @Override
        public void onClick(View v) {
            if (this.mListener != null) {
                this.mListener.onClickSettingsRow(v);
            }
        }

        public interface IMyViewHolderClicks {
            public void onClickSettingsRow(View caller);
        }

    }

    public static class NormalRow extends SettingsViewHolder {

        protected TextView vName;
        protected TextView vDetails;

        public NormalRow(View v) {
            this(v, null);
        }

        /**
         * super registers the click handler on the row view before the text views are looked up.
         */
        public NormalRow(View v, IMyViewHolderClicks listener) {
            super(v, listener);

            //initialise views
            vName = (TextView) v.findViewById(R.id.settings_name);
            vDetails = (TextView) v.findViewById(R.id.settings_details);
        }
    }

    /**
     * The TextView passed is the row's value text, so a handler can change what that row shows.
     */
    public interface OnSettingsInteractionListener {
        public void onNameClick(Customer customer, TextView textView);
        public void onEmailClick(Customer customer, TextView textView);
        public void onPasswordClick(Customer customer, TextView textView);
    }

}
