/*
 * Lets the user extend a parcel's storage by choosing a number of days and an amount of account
 * credit, shows the resulting subtotal, discount and total, and then submits the extension. The
 * RecyclerView adapter passes its rows' views back through the listener callbacks, and this
 * fragment keeps them and rewrites them whenever days or credits change. On creation it fetches
 * the customer and then the storage rates, one after the other. The two dialogs report the user's
 * choices back through their listener interfaces. Paying asks the server to extend storage, then
 * either sends the host activity to PayPal or tells it of success.
 */
package sg.com.torlenix.fragments.parcel;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import sg.com.torlenix.R;
import sg.com.torlenix.adapters.ParcelPaymentsViewAdapter;
import sg.com.torlenix.fragments.NavDetailsFragment;
import sg.com.torlenix.helpers.MyApplication;
import sg.com.torlenix.helpers.SessionManager;
import sg.com.torlenix.helpers.UIHelper;
import sg.com.torlenix.models.TorlenixParcel;
import sg.com.torlenix.models.Customer;
import sg.com.torlenix.models.Payment;
import sg.com.torlenix.models.StorageRate;
import sg.com.torlenix.sync.APIManager;
import sg.com.torlenix.sync.HttpAsyncTask;
import sg.com.torlenix.sync.HttpResponseObject;

public class ParcelPaymentsFragment extends NavDetailsFragment
        implements ParcelPaymentsViewAdapter.OnPaymentsListInteractionListener,
        AlertDialogExtendDayFragment.OnFragmentInteractionListener,
        AlertDialogCreditsFragment.OnFragmentInteractionListener {

    /**
     * Defaults written into the arguments by newInstance and read back on first creation, when
     * there is no saved state.
     */
    public static final int DEFAULT_CREDITS = 0;
    public static final int DEFAULT_EXTEND_DAYS = 1;
    public static final String EXTEND_DAYS_KEY = "extendDays";
    public static final String CREDITS_KEY = "credits";
    /**
     * Type codes for showDialog; any other value shows no dialog.
     */
    public static final int EXTEND_DAYS_DIALOG_FRAGMENT = 1;
    public static final int CREDITS_DIALOG_FRAGMENT = 2;
    public static final String DIALOG_FRAGMENT_TAG = "dialog";

    /**
     * Account balance from the server in hundredths, since getCreditsRemaining and
     * getMaxCreditsToChooseFrom divide it by 100, while mUseCredits counts whole units.
     */
    private int mCurrentCreditsInAccount;
    /**
     * Only 1, 3 and 7 map to a rate in getSubtotal; any other count gives a subtotal of 0.0.
     */
    private int mExtendNumOfDays;
    private int mUseCredits;
    int mStackLevel = 0;

    private StorageRate mStorageRate;

    private TextView mvExtendDaysTitle;
    private TextView mvExtendDays;
    private TextView mvUseCreditsTitle;
    private TextView mvUseCredits;
    private TextView mvTotal;
    private TextView mvSubtotal;
    private TextView mvGST;
    private TextView mvDiscount;

    private Button mvPayButton;
    private View mvPaymentsView;

    private TorlenixParcel torlenixParcel;
    RecyclerView recyclerViewList;
    private Customer mCustomer;

    private OnFragmentInteractionListener mListener;

    public ParcelPaymentsFragment() {
    }

    /**
     * The arguments hold the parcel plus the starting days and credits; onCreateView falls back to
     * these when there is no saved state.
     */
    public static ParcelPaymentsFragment newInstance(TorlenixParcel parcel) {
        ParcelPaymentsFragment myFragment = new ParcelPaymentsFragment();

        Bundle args = new Bundle();
        args.putParcelable("parcel", parcel);
        args.putInt(EXTEND_DAYS_KEY, DEFAULT_EXTEND_DAYS);
        args.putInt(CREDITS_KEY, DEFAULT_CREDITS);
        myFragment.setArguments(args);

        return myFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle bundle = this.getArguments();
        // The parcel always comes from the arguments, never from the saved state.
        torlenixParcel = bundle.getParcelable("parcel");
        // Once the fragment is recreated, the days and credits chosen come from the saved state.
        Bundle state = savedInstanceState != null ? savedInstanceState : bundle;
        mExtendNumOfDays = state.getInt(EXTEND_DAYS_KEY);
        mUseCredits = state.getInt(CREDITS_KEY);

        View inflatedView = inflater.inflate(R.layout.fragment_parcel_payment, container, false);
        recyclerViewList = (RecyclerView)inflatedView.findViewById(R.id.parcelPaymentsList);
        // A fixed size lets the RecyclerView skip re-measuring itself when its adapter contents
        // change.
        recyclerViewList.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerViewList.setLayoutManager(llm);

        // Must run after recyclerViewList is looked up above, because setupView attaches the
        // adapter to it.
        setupView(inflatedView);
        setupOnClickListeners(inflatedView);
        // Starts the customer-then-rates chain that fills mCurrentCreditsInAccount and
        // mStorageRate.
        grabDetailsFromServer();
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the user's choices so onCreateView restores them over the argument defaults.
        outState.putInt(EXTEND_DAYS_KEY, mExtendNumOfDays);
        outState.putInt(CREDITS_KEY, mUseCredits);
    }

    @Override
    public String getFragmentTitle() {
        return "Parcel Payment Details";
    }

    @Override
    public void onExtendViewInit(TextView vExtendDays, TextView vTitle) {
        mvExtendDaysTitle = vTitle;
        mvExtendDays = vExtendDays;

        // The singular label is used only for exactly one day, so 1 gives "1 Day" and 3 gives "3
        // Days".
        mvExtendDays.setText(mExtendNumOfDays == 1 ? String.valueOf(mExtendNumOfDays) + " Day" : String.valueOf(mExtendNumOfDays) + " Days");
        mvExtendDaysTitle.setText("Extend Days");
    }

    @Override
    public void onCreditsViewInit(TextView vCredits, TextView vTitle) {
        mvUseCredits = vCredits;
        mvUseCreditsTitle = vTitle;

        mvUseCredits.setText("$ " + String.valueOf(mUseCredits));
        mvUseCreditsTitle.setText("Redeem Credits (Remaining: $" + getCreditsRemaining() + "): ");
    }

    @Override
    public void onExtendViewClick() {
        this.showDialog(EXTEND_DAYS_DIALOG_FRAGMENT);
    }

    @Override
    public void onCreditsViewClick() {
        this.showDialog(CREDITS_DIALOG_FRAGMENT);
    }

    @Override
    public void onDetailsViewInit(TextView vSubtotal, TextView vGST, TextView vDiscount, TextView vTotal) {
        mvSubtotal = vSubtotal;
        mvGST = vGST;
        mvDiscount = vDiscount;
        mvTotal = vTotal;

        refreshDetailsAndButton();
    }

    @Override
    public void onChangeCreditsClicked(int credits) {
        mUseCredits = credits;

        mvUseCredits.setText("$ " + String.valueOf(mUseCredits));
        mvUseCreditsTitle.setText("Redeem Credits (Remaining: $" + getCreditsRemaining() + "): ");
        refreshDetailsAndButton();
    }

    @Override
    public void onExtendDayChangeClick(int newExtendDay) {
        // Called by the extend-day dialog. Credits go back to zero because the cap in
        // getMaxCreditsToChooseFrom follows the subtotal, which changes with the day count.
        mExtendNumOfDays = newExtendDay;
        mvExtendDays.setText(mExtendNumOfDays == 1 ? String.valueOf(mExtendNumOfDays) + " Day" : String.valueOf(mExtendNumOfDays) + " Days");

        //RESET CREDITS BACK TO ZERO
        mUseCredits = DEFAULT_CREDITS;
        mvUseCredits.setText("$ " + String.valueOf(mUseCredits));
        mvUseCreditsTitle.setText("Redeem Credits (Remaining: $" + getCreditsRemaining() + "): ");

        refreshDetailsAndButton();
    }

    private String getCreditsRemaining() {
        // Converts the whole-unit redemption to hundredths before subtracting, then truncates back
        // with integer division: a balance of 1250 with 5 redeemed gives 750, shown as 7.
        int creditsRemaining = mCurrentCreditsInAccount - (mUseCredits*100);
        return String.valueOf(creditsRemaining/100);
    }

    private String getSubtotalString() {
        return "$ " + String.format("%.2f", getSubtotal());
    }

    private Double getSubtotal() {
        // Picks the rate that matches the day count, so 3 days returns getThreeDays(). Having no
        // rates yet, or a count such as 2, gives 0.0.
        return mStorageRate == null ? 0.0 :
                mExtendNumOfDays == 1 ? mStorageRate.getOneDay() :
                        mExtendNumOfDays == 3 ? mStorageRate.getThreeDays() :
                                mExtendNumOfDays == 7 ? mStorageRate.getSevenDays() : 0.0;
    }

    private String getGST() {
        // A fixed zero amount; getTotal adds nothing for GST.
        return "$ 0.00";
    }

    private String getDiscount() {
        // Each credit counts as one unit, so 5 credits reads "$ 5.00".
        return "$ " + String.format("%.2f", (double) mUseCredits);
    }

    private String getTotalString() {
        return "$ " + String.format("%.2f", getTotal());
    }

    private double getTotal() {
        // Subtracts the redeemed credits from the subtotal and floors the result at zero: 4.50 - 5
        // gives -0.50, which becomes 0.
        double total = getSubtotal() - mUseCredits;
        if (!(total > 0))
            total = 0;
        return total;
    }

    private void onPayButtonPressed() {
        attemptExtendParcelStorage();
    }

    private void setupView(View inflatedView) {
        mvPaymentsView = inflatedView.findViewById(R.id.payments_container);

        // On the first call this builds the adapter with this fragment as its listener; if an
        // adapter is already attached, it is only refreshed.
        if (recyclerViewList.getAdapter() == null) {
            ParcelPaymentsViewAdapter pa = new ParcelPaymentsViewAdapter(torlenixParcel, this);
            recyclerViewList.setAdapter(pa);
        } else {
            ParcelPaymentsViewAdapter pa = (ParcelPaymentsViewAdapter) recyclerViewList.getAdapter();
            pa.notifyDataSetChanged();
        }

        // Readies the spinner that showProgress toggles over the payments container.
        UIHelper.initLoadingProgressSpinner(mvPaymentsView, getActivity());
    }

    private void setupOnClickListeners(View inflatedView) {

        mvPayButton = (Button) inflatedView.findViewById(R.id.button_pay);
        mvPayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPayButtonPressed();
            }
        });
    }

    private GetCustomerTask mGetCustomerTask = null;
    private GetStorageRatesTask mGetStorageRatesTask = null;

    private void grabDetailsFromServer() {
        // A non-null mGetCustomerTask means a fetch is already in flight, so repeat calls return
        // at once. Without a connection, only a toast is shown and nothing is fetched.
        if (mGetCustomerTask != null) {
            return;
        }

        boolean cancel = false;
        if (!cancel) {
            if (SessionManager.getInstance().hasActiveInternetConnection()) {
                showProgress(true);
                mGetCustomerTask = new GetCustomerTask();
                mGetCustomerTask.execute();
            } else {
                Toast.makeText(MyApplication.getAppContext(), "No Internet Connection", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Runs the customer request off the main thread; onPostExecute and onCancelled clear the field
     * so that a later fetch can start.
     */
    public class GetCustomerTask extends HttpAsyncTask {
        @Override
        protected HttpResponseObject doInBackground(String... params) {
            APIManager apiManager = new APIManager();
            return apiManager.getCustomerInfo();
        }

        @Override
        protected void onPostExecute(final HttpResponseObject httpResponseObject) {
            mGetCustomerTask = null;
            showProgress(false);

            // Only a 200 response is treated as carrying a Customer; any other code leaves the
            // balance at zero and starts no rates fetch.
            if (httpResponseObject.getResponseCode() == 200) {
                Customer result = (Customer) httpResponseObject.getObj();

                onAcquiredCustomerData(result);

            } else {
                showProgress(false);
            }
        }

        @Override
        protected void onCancelled() {
            mGetCustomerTask = null;
            showProgress(false);
        }
    }

    /**
     * Started only from onAcquiredCustomerData, so the rates are always fetched after the
     * customer.
     */
    public class GetStorageRatesTask extends HttpAsyncTask {
        @Override
        protected HttpResponseObject doInBackground(String... params) {
            APIManager apiManager = new APIManager();
            return apiManager.getStorageRates();
        }

        @Override
        protected void onPostExecute(final HttpResponseObject httpResponseObject) {
            mGetStorageRatesTask = null;
            showProgress(false);

            if (httpResponseObject.getResponseCode() == 200) {
                StorageRate result = (StorageRate) httpResponseObject.getObj();

                // Once the rates are stored, getSubtotal returns a real price for 1, 3 or 7 days,
                // which is why the refresh follows.
                onAcquiredRatesData(result);

            } else {
                showProgress(false);
            }
        }

        @Override
        protected void onCancelled() {
            mGetStorageRatesTask = null;
            showProgress(false);
        }
    }

    /**
     * Relies on onCreditsViewInit having already stored mvUseCreditsTitle, since it rewrites that
     * label with the new balance. It then starts the rates fetch unless one is already running.
     */
    private void onAcquiredCustomerData(Customer customer) {
        mCustomer = customer;
        mCurrentCreditsInAccount = customer.getCredits();
        mvUseCreditsTitle.setText("Redeem Credits (Remaining: $" + getCreditsRemaining() + "): ");

        boolean cancel = false;
        if (!cancel) {
            if (mGetStorageRatesTask == null) {
                if (SessionManager.getInstance().hasActiveInternetConnection()) {
                    mGetStorageRatesTask = new GetStorageRatesTask();
                    mGetStorageRatesTask.execute();
                } else {
                    Toast.makeText(MyApplication.getAppContext(), "No Internet Connection", Toast.LENGTH_LONG).show();
                    showProgress(false);
                }
            }
        }
    }

    private void onAcquiredRatesData(StorageRate rates) {
        mStorageRate = rates;
        refreshDetailsAndButton();
    }

    private AttemptExtendParcelStorageTask mAttemptExtendParcelStorageTask = null;

    /**
     * Only one extend request runs at a time; a press while one is in flight does nothing.
     */
    private void attemptExtendParcelStorage() {

        boolean cancel = false;

        if (!cancel) {
            if (mAttemptExtendParcelStorageTask == null) {
                if (SessionManager.getInstance().hasActiveInternetConnection()) {
                    showProgress(true);
                    mAttemptExtendParcelStorageTask = new AttemptExtendParcelStorageTask();
                    mAttemptExtendParcelStorageTask.execute();
                } else {
                    Toast.makeText(MyApplication.getAppContext(), "No Internet Connection", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class AttemptExtendParcelStorageTask extends HttpAsyncTask {
        @Override
        protected HttpResponseObject doInBackground(String... params) {

            APIManager apiManager = new APIManager();
            // Sends the parcel's id, the chosen day count and the whole-unit credits; the server's
            // Payment reply decides whether anything is left to pay.
            HttpResponseObject httpResponseObject = apiManager.attemptExtendParcelStorage(torlenixParcel.getGlobalID(), mExtendNumOfDays, mUseCredits);
            return httpResponseObject;
        }

        @Override
        protected void onPostExecute(final HttpResponseObject httpResponseObject) {
            mAttemptExtendParcelStorageTask = null;
            showProgress(false);

            if (httpResponseObject.getResponseCode() == 200) {
                Payment payment = (Payment) httpResponseObject.getObj();
                // A positive total means the credits did not cover the cost, so the host is sent
                // to PayPal with the payment's id. A total of zero means the credits paid for all
                // of it.
                if (payment.getTotalAmount() > 0) {
                    onPayPalPaymentRequired("" + payment.getGlobalID());
                } else {
                    onAttemptExtendParcelStorageSuccess();
                }
            } else {
                showProgress(false);
                // Shows the server's message for any non-200 code.
                Toast.makeText(MyApplication.getAppContext(), httpResponseObject.getMessage(), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onCancelled() {
            mAttemptExtendParcelStorageTask = null;
            showProgress(false);
        }
    }

    private void onAttemptExtendParcelStorageSuccess() {
        if (mListener != null) {
            mListener.onCreditPurchaseSuccess();
        }
    }

    private void onPayPalPaymentRequired(String paymentID) {
        if (mListener != null) {
            // Passes the locally computed total, formatted to two decimals such as "4.50", along
            // with the customer fetched earlier.
            mListener.onPayPalPaymentRequired(this.mCustomer, paymentID, String.format("%.2f", getTotal()));
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        public void onCreditPurchaseSuccess();

        public void onPayPalPaymentRequired(Customer customer, String paymentID, String totalAmount);
    }

    private void showProgress(final boolean show) {
        UIHelper.showProgress(show, mvPaymentsView);
    }

    private void showDialog(int type) {
        mStackLevel++;

        // Removes any dialog already shown under the shared tag and puts the transaction on the
        // back stack. The target fragment set below lets the dialog call back
        // onExtendDayChangeClick or onChangeCreditsClicked.
        FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
        Fragment prev = getActivity().getFragmentManager().findFragmentByTag(DIALOG_FRAGMENT_TAG);
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        DialogFragment dialogFrag = null;
        switch (type) {
            case EXTEND_DAYS_DIALOG_FRAGMENT:
                dialogFrag = AlertDialogExtendDayFragment.newInstance(mExtendNumOfDays, mStorageRate);
                break;
            case CREDITS_DIALOG_FRAGMENT:
                // The credits dialog is capped by getMaxCreditsToChooseFrom, while the days dialog
                // receives the current rates.
                int creditToUseLimit = getMaxCreditsToChooseFrom();
                dialogFrag = AlertDialogCreditsFragment.newInstance(mUseCredits, creditToUseLimit);
                break;
        }
        if (dialogFrag != null) {
            dialogFrag.setTargetFragment(this, 1);
            dialogFrag.show(ft, DIALOG_FRAGMENT_TAG);
        }
    }

    /**
     * Whole dollars of credit the user may redeem: the account balance,
     * or the rounded-up subtotal if the balance covers it.
     */
    private int getMaxCreditsToChooseFrom() {
        // A subtotal of 4.50 rounds up to 5. With a balance of 1250 the cap is 5; with a balance
        // of 300 it is 3, because 5 > 300 / 100.
        return (Math.ceil(getSubtotal()) > mCurrentCreditsInAccount / 100) ?
                (mCurrentCreditsInAccount / 100) :
                (int) Math.round(Math.ceil(getSubtotal()));
    }

    /**
     * Requires onDetailsViewInit to have run. The pay button label depends on whether anything is
     * left to pay after credits, e.g. a total of 0 reads "Pay with Credits".
     */
    private void refreshDetailsAndButton() {
        mvSubtotal.setText(getSubtotalString());
        mvGST.setText("+ " + getGST());
        mvDiscount.setText("- " + getDiscount());
        mvTotal.setText(getTotalString());
        if (mvPayButton != null) {
            if (getTotal() > 0) {
                mvPayButton.setText("Pay with PayPal\u2122");
            } else {
                mvPayButton.setText("Pay with Credits");
            }
        }
    }
}
