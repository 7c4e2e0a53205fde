/*
 * Shows a PayPal checkout page for a single storage-extension payment inside a WebView.
 * newInstance packs the amount, payment id, name, email and phone into the fragment arguments.
 * onCreateView unpacks them, builds a form-encoded set of PayPal fields and POSTs them to the
 * PayPal endpoint, with a spinner shown until a page finishes loading. The host activity must
 * implement OnFragmentInteractionListener. It is told of success only when the user picks the done
 * menu action, and nothing is read back from the page itself.
 */
package sg.com.torlenix.fragments.parcel;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EncodingUtils;

import sg.com.torlenix.R;
import sg.com.torlenix.fragments.NavDetailsFragment;
import sg.com.torlenix.helpers.UIHelper;
import sg.com.torlenix.sync.APIManager;

public class ParcelPayPalFragment extends NavDetailsFragment {

    //PayPal Constants
    public static final String PAYPAL_BASE_URL = "https://www.paypal.com/";
    /**
     * Appended to PAYPAL_BASE_URL to form the POST target; the base ends with a slash and this
     * path starts without one, so the joined URL has exactly one.
     */
    public static final String PAYPAL_PATH = "sg/cgi-bin/webscr";

    public static final String PAYPAL_EMAIL = "merchant@shop.example";
    public static final String PAYPAL_ITEM_NAME = "Torlenix Parcel Storage Extension";
    public static final String PAYPAL_CURRENCY = "SGD";

    /**
     * Copied from the arguments in onCreateView and sent unchanged into the form fields, so the
     * amount must already be a plain decimal string such as 4.50.
     */
    private String mPaymentID;
    private String mAmount;
    private String mName;
    private String mEmail;
    private String mPhone;

    // UI references.
    private WebView webView;

    private OnFragmentInteractionListener mListener;

    public ParcelPayPalFragment() {
    }

    /**
     * Each value goes under a string key that onCreateView reads back, and the arguments survive
     * fragment recreation, so the POST can be rebuilt from them.
     */
    public static ParcelPayPalFragment newInstance(String amount, String paymentID, String name, String email, String phone) {
        ParcelPayPalFragment myFragment = new ParcelPayPalFragment();

        Bundle args = new Bundle();
        args.putString("paymentID", paymentID);
        args.putString("amount", amount);
        args.putString("name", name);
        args.putString("email", email);
        args.putString("phone", phone);

        myFragment.setArguments(args);
        return myFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflatedView = inflater.inflate(R.layout.fragment_parcel_paypal, container, false);
        Bundle bundle = getArguments();
        // Precondition: the fragment was built by newInstance; getString returns null for any key
        // that was not put.
        mPaymentID = bundle.getString("paymentID");
        mAmount = bundle.getString("amount");
        mName = bundle.getString("name");
        mEmail = bundle.getString("email");
        mPhone = bundle.getString("phone");

        setupView(inflatedView);
        setupOnClickListeners(inflatedView);

        // Stays empty if encoding throws below, in which case the POST goes out with an empty
        // body.
        String postData="";
        // The order of this list is the order of fields in the encoded body; invoice carries the
        // payment id and amount the charge, and the empty values are still sent as empty fields.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("cmd", "_xclick"));
        params.add(new BasicNameValuePair("business", PAYPAL_EMAIL));
        params.add(new BasicNameValuePair("item_name", PAYPAL_ITEM_NAME));
        params.add(new BasicNameValuePair("custom", ""));
        params.add(new BasicNameValuePair("currency_code", PAYPAL_CURRENCY));
        params.add(new BasicNameValuePair("discount_amount", "0"));
        params.add(new BasicNameValuePair("tax", "0"));
        params.add(new BasicNameValuePair("shipping", "0"));
        params.add(new BasicNameValuePair("no_shipping", "1"));
        params.add(new BasicNameValuePair("cancel_return", ""));
        params.add(new BasicNameValuePair("return", ""));
        params.add(new BasicNameValuePair("first_name", mName));
        params.add(new BasicNameValuePair("last_name", ""));
        params.add(new BasicNameValuePair("email", mEmail));
        params.add(new BasicNameValuePair("address1", ""));
        params.add(new BasicNameValuePair("zip", ""));
        params.add(new BasicNameValuePair("night_phone_a", "65"));
        params.add(new BasicNameValuePair("night_phone_b", mPhone));
        params.add(new BasicNameValuePair("lc", "SG"));
        params.add(new BasicNameValuePair("invoice", mPaymentID));
        params.add(new BasicNameValuePair("amount", mAmount));
        try {
            // Turns the pairs into the URL-encoded key=value&key=value string that postUrl takes
            // as its body.
            postData = APIManager.urlEncodeParameters(params);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);

        // This overrides the WebViewClient used by the WebView
        webView.setWebViewClient(new WebViewClient() {
            // Returning false keeps every link and redirect loading inside this WebView instead of
            // handing it to another app.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }
            // Runs for each page that finishes, so the spinner is hidden after the first load and
            // again on later navigations.
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                showProgress(false);
            }
        });
        // Shown before posting so the spinner covers the wait for the first response.
        showProgress(true);
        // Sends the encoded fields as a UTF-8 POST body, so the customer details are not placed in
        // the URL.
        webView.postUrl(PAYPAL_BASE_URL + PAYPAL_PATH,
                EncodingUtils.getBytes(postData, "UTF-8"));
        return inflatedView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails fast with a clearer message when the host activity cannot receive
            // onPurchaseSuccess.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so onPaypalDone does nothing once the fragment has left its activity.
        mListener = null;
    }

    @Override
    public String getFragmentTitle() {
        return "PayPal Payment";
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Adds the done action that onOptionsItemSelected handles.
        getActivity().getMenuInflater().inflate(R.menu.menu_paypal, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the done action is handled here; every other item falls through to the superclass.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.action_paypal_done:
                onPaypalDone();
                handled = true;
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    private void onPaypalDone() {
        // The null check covers a menu click that arrives after onDetach.
        if (mListener != null) {
            mListener.onPurchaseSuccess();
        }
    }

    private void setupView(View inflatedView) {
        webView = (WebView)inflatedView.findViewById(R.id.webView);
        // Prepares the spinner that showProgress toggles over this WebView.
        UIHelper.initLoadingProgressSpinner(webView, getActivity());
    }

    private void setupOnClickListeners(View inflatedView) {

    }

    private void showProgress(final boolean show) {
        UIHelper.showProgress(show, webView);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        public void onPurchaseSuccess();
    }

}
