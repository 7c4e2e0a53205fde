/*
 * Shows the signed-in customer's name, credits, phone and activation state, and lets the user log
 * out from a row in the layout. The customer details are fetched from the server when the view is
 * built. Each request runs in its own HttpAsyncTask inner class. The field holding that task is
 * set just before it executes and cleared in both onPostExecute and onCancelled, so a second
 * request of the same kind cannot start while one is pending. Results arrive on the main thread
 * and update the views bound in setupProfileView, and logout outcomes are passed to the host
 * activity through OnFragmentInteractionListener.
 */
package sg.com.torlenix.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import sg.com.torlenix.R;
import sg.com.torlenix.helpers.MyApplication;
import sg.com.torlenix.helpers.SessionManager;
import sg.com.torlenix.helpers.UIHelper;
import sg.com.torlenix.models.Customer;
import sg.com.torlenix.sync.APIManager;
import sg.com.torlenix.sync.HttpAsyncTask;
import sg.com.torlenix.sync.HttpResponseObject;

public class ProfileFragment extends NavFragment {

    /**
     * Host activity, set in onAttach and cleared in onDetach, so it is null while the fragment is
     * detached.
     */
    private OnFragmentInteractionListener mListener;
    // Content of the view
    private View mvProfileContainer;
    private TextView mvProfileName;
    private TextView mvProfileCredits;
    private TextView mvPhoneNumber;
    private TextView mvAuthorized;

    /**
     * Non-null from the moment a logout request starts until its task finishes or is cancelled,
     * and attemptLogout uses it to ignore repeated taps.
     */
    private UserLogoutTask userLogoutTask = null;
    private GetCustomerTask mGetCustomerTask = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View inflatedView = inflater.inflate(R.layout.fragment_profile, container, false);
        // Views must be bound before the fetch below, because showProgress and
        // onAcquiredCustomerData both use the fields set here and the fetch shows the spinner at
        // once.
        setupProfileView(inflatedView);
        setupOnClickListeners(inflatedView);
        grabCustomerDetailsFromServer();
        return inflatedView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must implement the listener; any other activity makes attaching fail with a
            // ClassCastException naming that activity.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference lets a logout task that finishes after detach skip the callback
        // instead of reaching an activity that is gone.
        mListener = null;
    }

    @Override
    public String getFragmentTitle() {
        return "Profile";
    }

    public void attemptLogout() {
        // A logout is already pending and its result will arrive through UserLogoutTask, so no
        // second request is sent.
        if(userLogoutTask != null) {
            return;
        }

        boolean cancel = false;
        if(!cancel) {
            // With no connection the user only gets a toast: no task is created and the spinner is
            // not shown.
            if(SessionManager.getInstance().hasActiveInternetConnection()) {
                showProgress(true);
                userLogoutTask = new UserLogoutTask();
                userLogoutTask.execute();
            } else {
                Toast.makeText(MyApplication.getAppContext(), "No Internet Connection", Toast.LENGTH_LONG).show();
            }
        }
    }

    private void grabCustomerDetailsFromServer() {
        // A customer request is already pending; its onPostExecute will fill the views.
        if(mGetCustomerTask != null) {
            return;
        }
        boolean cancel = false;
        if(!cancel) {
            if (SessionManager.getInstance().hasActiveInternetConnection()) {
                showProgress(true);
                mGetCustomerTask = new GetCustomerTask();
                mGetCustomerTask.execute();

            } else {
                Toast.makeText(MyApplication.getAppContext(), "No Internet Connection", Toast.LENGTH_LONG).show();
            }
        }

    }

    private void onAcquiredCustomerData(Customer customer) {
        mvProfileName.setText(customer.getName());
        // Integer division keeps only the whole part, so credits of 1250 give "$ 12" and 99 gives
        // "$ 0".
        mvProfileCredits.setText("$ " + (customer.getCredits().intValue() / 100));
        mvPhoneNumber.setText(customer.getPhone());
        // The activation flag picks both the label and its colour, so the two branches must stay
        // paired.
        if(customer.getActivated()) {
            mvAuthorized.setText("Activated");
            mvAuthorized.setTextColor(MyApplication.getAppContext().getResources().getColor(R.color.app_green));
        } else {
            mvAuthorized.setText("Not Activated");
            mvAuthorized.setTextColor(MyApplication.getAppContext().getResources().getColor(R.color.color_scheme_1_4));
        }
    }

    /** Events from UI **/
    private void onLogoutRowPressed() {
        attemptLogout();
    }

    private void setupProfileView(View inflatedView) {
        // The same container is passed to UIHelper here and again in showProgress, so the spinner
        // is shown and hidden on this one view.
        mvProfileContainer = inflatedView.findViewById(R.id.profile_view);
        mvProfileName = (TextView) inflatedView.findViewById(R.id.profile_name);
        mvProfileCredits = (TextView) inflatedView.findViewById(R.id.profile_credits);
        mvPhoneNumber = (TextView) inflatedView.findViewById(R.id.profile_phone_number);
        mvAuthorized = (TextView) inflatedView.findViewById(R.id.profile_authorized);

        // Show a progress spinner while waiting for account data from server.
        UIHelper.initLoadingProgressSpinner(mvProfileContainer, getActivity());
    }

    private void setupOnClickListeners(View inflatedView) {
        View logoutRow = inflatedView.findViewById(R.id.logout_row);
        // Taps go through onLogoutRowPressed to attemptLogout, so taps during a pending logout are
        // ignored.
        logoutRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLogoutRowPressed();
            }
        });
    }

        /**
         * Shows or hides the progress spinner over the profile view.
         */
    private void showProgress(final boolean show) {
        UIHelper.showProgress(show, mvProfileContainer);
    }

    /**
         * This interface must be implemented by activities that contain this
         * fragment to allow an interaction in this fragment to be communicated
         * to the activity.
         */
        public interface OnFragmentInteractionListener {
            /**
             * Called on the main thread from UserLogoutTask once the server answers: success for
             * HTTP 200, failure for any other code.
             */
            void onLogoutSuccess();
            void onLogoutFailed();
        }


    /**
     * Asynchronous task that logs the user out on the server.
     */
    public class UserLogoutTask extends HttpAsyncTask {

        UserLogoutTask() {
        }

        @Override
        protected HttpResponseObject doInBackground(String... params) {
            APIManager apiManager = new APIManager();
            // Runs off the main thread, and the params passed to execute are ignored.
            HttpResponseObject httpResponseObject = apiManager.logout();
            return httpResponseObject;
        }

        @Override
        protected void onPostExecute(final HttpResponseObject httpResponseObject) {
            // Cleared first so attemptLogout accepts a new request once this one has answered.
            userLogoutTask = null;
            showProgress(false);

            // The server's message is shown whatever the response code.
            Toast.makeText(MyApplication.getAppContext(), httpResponseObject.getMessage() , Toast.LENGTH_SHORT).show();

            // Only HTTP 200 counts as success. Any other code is reported to the host as a
            // failure. A fragment detached meanwhile has no host to tell.
            if (mListener != null) {
                if (httpResponseObject.getResponseCode() == 200) {
                    ProfileFragment.this.mListener.onLogoutSuccess();
                } else {
                    ProfileFragment.this.mListener.onLogoutFailed();
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Cancellation also frees the guard field and hides the spinner, so the user can
            // retry.
            userLogoutTask = null;
            showProgress(false);
        }
    }

    public class GetCustomerTask extends HttpAsyncTask {

        GetCustomerTask() {
        }

        @Override
        protected HttpResponseObject doInBackground(String... params) {
            APIManager apiManager = new APIManager();
            HttpResponseObject httpResponseObject = apiManager.getCustomerInfo();
            return httpResponseObject;
        }

        @Override
        protected void onPostExecute(final HttpResponseObject httpResponseObject) {
            mGetCustomerTask = null;
            // Only HTTP 200 fills the views. On any other code they keep the texts from the layout
            // and no message is shown.
            if (httpResponseObject.getResponseCode() == 200) {
                Customer result = (Customer) httpResponseObject.getObj();
                onAcquiredCustomerData(result);
            }
            // The spinner is hidden for every outcome, after the views are filled on success.
            ProfileFragment.this.showProgress(false);

        }

        @Override
        protected void onCancelled() {
            mGetCustomerTask = null;
            ProfileFragment.this.showProgress(false);
        }
    }
    }
