package sg.com.torlenix.fragments.login;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import sg.com.torlenix.R;
import sg.com.torlenix.helpers.MyApplication;
import sg.com.torlenix.helpers.SessionManager;
import sg.com.torlenix.helpers.UIHelper;
import sg.com.torlenix.sync.APIManager;
import sg.com.torlenix.sync.HttpAsyncTask;
import sg.com.torlenix.sync.HttpResponseObject;

/**
 * A email sign up form as an {@link android.app.Fragment}.
 */
public class EmailSignUpFragment extends Fragment {

    // UI references.
    private EditText mNameView;
    private EditText mEmailView;
    private EditText mPhoneView;
    private EditText mPasswordView;
    private EditText mPasswordRetypeView;
    private View mSignUpFormView;
    private TextView mErrorMessageView;

    /**
     * Non-null while a sign up request is running. Cleared in onPostExecute and onCancelled.
     */
    private UserSignUpTask userSignUpTask = null;

    private OnEmailSignUpFragmentInteractionListener mListener;

    public EmailSignUpFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflatedView = inflater.inflate(R.layout.fragment_email_sign_up, container, false);

        // initialise components
        setupSignUpForm(inflatedView);
        setupOnClickListeners(inflatedView);

        return inflatedView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnEmailSignUpFragmentInteractionListener) activity;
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and the running task that refers to it, across configuration
        // changes.
        setRetainInstance(true);
    }

    // fragment callback function
    public void onSignUpButtonPressed() {
        // attempt sign up
        attemptSignUp();
    }

    public void attemptSignUp() {
        // Taps while a request is still running are ignored.
        if (userSignUpTask != null) {
            return;
        }

        // Reset errors.
        mEmailView.setError(null);
        mPasswordView.setError(null);


        // hide keyboard
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // getCurrentFocus is null when no view has focus, and then there is no window token to
        // hide the keyboard from.
        if (imm != null && getActivity().getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }

        // Store values at the time of the sign up attempt.
        String name = mNameView.getText().toString();
        String email = mEmailView.getText().toString();
        String phone = mPhoneView.getText().toString();
        String password = mPasswordView.getText().toString();
        String passwordRetype = mPasswordRetypeView.getText().toString();

        // Every check runs so each invalid field shows its error. focusView ends on the last
        // failing field in the order email, phone, password.
        boolean cancel = false;
        View focusView = null;

        // Check for a valid email address.
        if (!isEmailValid(email)) {
            mEmailView.setError(getString(R.string.error_invalid_email));
            focusView = mEmailView;
            cancel = true;
        }

        // Check for a valid phone number
        if (!isPhoneValid(phone)) {
            mPhoneView.setError(getString(R.string.error_invalid_phone));
            focusView = mPhoneView;
            cancel = true;
        }

        // Check for a valid password and that both entries match.
        if (!isPasswordValid(password)) {
            mPasswordView.setError(getString(R.string.error_invalid_password));
            focusView = mPasswordView;
            cancel = true;
        } else if(!isPasswordsMatch(password, passwordRetype)) {
            mPasswordView.setError(getString(R.string.error_password_not_match));
            focusView = mPasswordView;
            cancel = true;
        }

        // focusView is always set whenever cancel is true.
        if (cancel) {
            // There was an error; don't attempt sign up and focus a form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to perform the sign up attempt.
            showProgress(true);

            // check if network is available before executing web service call
            if(SessionManager.getInstance().hasActiveInternetConnection()) {
                userSignUpTask = new UserSignUpTask(name, email, password, phone);
                userSignUpTask.execute();
            } else {
                // The spinner is hidden again so the form stays usable without a connection.
                showProgress(false);
                Toast.makeText(MyApplication.getAppContext(), "No Internet Connection", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Forwards the server message to the activity, if one is attached.
     */
    public void onSignUpFailed(String message) {
        if (mListener != null) {
            mListener.onEmailSignUpFailed(message);
        }
    }

    private void setupOnClickListeners(View inflatedView) {
        // set sign up button onclick - does validation and shows progress spinner
        Button emailSignUpButton = (Button) inflatedView.findViewById(R.id.email_sign_up_button);
        emailSignUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSignUpButtonPressed();
            }
        });
    }

    private void setupSignUpForm(View inflatedView) {
        // find references
        mNameView = (EditText) inflatedView.findViewById(R.id.signup_name);
        mEmailView = (EditText) inflatedView.findViewById(R.id.signup_email);
        mPhoneView = (EditText) inflatedView.findViewById(R.id.signup_mobile);
        mPasswordView = (EditText) inflatedView.findViewById(R.id.signup_password);
        mPasswordRetypeView = (EditText) inflatedView.findViewById(R.id.signup_password_retype);
        mErrorMessageView = (TextView) inflatedView.findViewById(R.id.signup_error_message);

        // autofill form if saved
        if(SessionManager.getInstance().isSignUpDetailsSaved()) {
            mNameView.setText(SessionManager.getInstance().getSignUpName());
            mEmailView.setText(SessionManager.getInstance().getUsername());
            mPhoneView.setText(SessionManager.getInstance().getSignUpPhone());
        }

        // setup progress spinner
        mSignUpFormView = inflatedView.findViewById(R.id.signup_form);
        UIHelper.initLoadingProgressSpinner(mSignUpFormView, getActivity());
    }

    static boolean isEmailValid(String email) {
        // Only checks that an "@" is present, so "a@" passes.
        return email.contains("@");
    }

    static boolean isPasswordValid(String password) {
        // Needs at least 6 characters. The length test alone already rejects an empty string.
        return password.length() > 5 && !TextUtils.isEmpty(password);
    }

    private boolean isPasswordsMatch(String p1, String p2) {
        return p1.equals(p2);
    }

    private boolean isPhoneValid(String num) {
        // One or more digits only, so "12 34" or "+1234" fails.
        String regex = "\\d+";

        return num.matches(regex) && !TextUtils.isEmpty(num);

    }

    private void showProgress(final boolean show) {
        UIHelper.showProgress(show, mSignUpFormView);
    }

    /**
     * An activity that implements this interface will be called back
     * when this fragment performs sign up
     */
    public interface OnEmailSignUpFragmentInteractionListener {
        /**
         * Email sign up failed - get error message to be displayed
         *
         * @param message
         */
        void onEmailSignUpFailed(String message);

        /**
         * Email sign up success
         *
         * @param idToVerify
         * @param phone
         */
        void onEmailSignUpSuccess(String idToVerify, String phone);
    }

    /**
     * Represents an asynchronous registration task used to sign up
     * the user.
     */
    public class UserSignUpTask extends HttpAsyncTask {

        /**
         * Values are captured at submit time, so edits made during the request do not change what
         * is sent or saved.
         */
        private final String mName;
        private final String mEmail;
        private final String mPassword;
        private final String mPhone;

        UserSignUpTask(String name, String email, String password, String phone) {
            mName = name;
            mEmail = email;
            mPassword = password;
            mPhone = phone;
        }

        @Override
        protected HttpResponseObject doInBackground(String... params) {

            APIManager apiManager = new APIManager();
            // Only name, email and password go to the server. mPhone is kept for saving after
            // success.
            HttpResponseObject httpResponseObject = apiManager.register(mName, mEmail, mPassword);

            return httpResponseObject;
        }

        @Override
        protected void onPostExecute(final HttpResponseObject httpResponseObject) {
            // Cleared first so a new attempt is possible whatever the outcome.
            userSignUpTask = null;
            showProgress(false);

            // Only HTTP 200 counts as success; any other code goes to onSignUpFailed.
            if (httpResponseObject.getResponseCode() == 200) {
                // success
                mErrorMessageView.setText(httpResponseObject.getMessage());
                // On success the response object carries the id passed on for verification.
                String idToVerify = (String) httpResponseObject.getObj();

                // notify parent
                if (mListener != null) {
                    // save active user session
                    SessionManager.getInstance().startNewSession(mEmail, mPassword);
                    // save sign up details for auto login and form auto fill
                    SessionManager.getInstance().saveSignUpDetails(mPhone, mName, idToVerify);
                    // The session and sign up details are saved only while a listener is attached.
                    mListener.onEmailSignUpSuccess(idToVerify, mPhone);
                }
            } else {
                onSignUpFailed(httpResponseObject.getMessage());
            }
        }

        @Override
        protected void onCancelled() {
            // A cancelled task also releases the guard and hides the spinner.
            userSignUpTask = null;
            showProgress(false);
        }
    }


}
