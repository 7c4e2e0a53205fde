package sg.com.torlenix.fragments.login;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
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
 * A email sign in form as an {@link android.app.Fragment}.
 */
public class EmailSignInFragment extends Fragment {

    // UI references.
    private EditText mEmailView;
    private EditText mPasswordView;
    private View mSignInFormView;
    private TextView mErrorMessageView;

    /**
     * Non-null while a sign in request is running. Cleared in onPostExecute and onCancelled.
     */
    private UserSignInTask userSignInTask = null;

    private OnSignInFragmentInteractionListener mListener;

    public EmailSignInFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflatedView = inflater.inflate(R.layout.fragment_email_sign_in, container, false);

        // initialise components
        setupSignInForm(inflatedView);
        setupOnClickListeners(inflatedView);

        return inflatedView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnSignInFragmentInteractionListener) activity;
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
        setRetainInstance(true);
    }

    // fragment callback function
    public void onSignInButtonPressed() {
        attemptSignIn();
    }

    public void attemptSignIn() {
        // Taps while a request is still running are ignored.
        if (userSignInTask != null) {
            return;
        }

        // Reset errors.
        mEmailView.setError(null);
        mPasswordView.setError(null);
        mErrorMessageView.setText("");

        // hide keyboard
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if (imm != null && getActivity().getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }

        // Store values at the time of the sign in attempt.
        String email = mEmailView.getText().toString();
        String password = mPasswordView.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Same rules as sign up. Check for a valid email address.
        if (!EmailSignUpFragment.isEmailValid(email)) {
            mEmailView.setError(getString(R.string.error_invalid_email));
            focusView = mEmailView;
            cancel = true;
        }

        // Check for a valid password.
        if (!EmailSignUpFragment.isPasswordValid(password)) {
            mPasswordView.setError(getString(R.string.error_invalid_password));
            focusView = mPasswordView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt sign in and focus a form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to perform the sign in attempt.
            showProgress(true);

            // check if network is available before executing web service call
            if (SessionManager.getInstance().hasActiveInternetConnection()) {
                userSignInTask = new UserSignInTask(email, password);
                userSignInTask.execute();
            } else {
                showProgress(false);
                Toast.makeText(MyApplication.getAppContext(), "No Internet Connection", Toast.LENGTH_LONG).show();
            }
        }
    }

    private void setupOnClickListeners(View inflatedView) {
        Button emailSignInButton = (Button) inflatedView.findViewById(R.id.email_sign_in_button);
        emailSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSignInButtonPressed();
            }
        });
    }

    private void setupSignInForm(View inflatedView) {
        // find references
        mEmailView = (EditText) inflatedView.findViewById(R.id.signin_email);
        mPasswordView = (EditText) inflatedView.findViewById(R.id.signin_password);
        mErrorMessageView = (TextView) inflatedView.findViewById(R.id.signin_error_message);

        // setup progress spinner
        mSignInFormView = inflatedView.findViewById(R.id.signin_form);
        UIHelper.initLoadingProgressSpinner(mSignInFormView, getActivity());
    }

    private void showProgress(final boolean show) {
        UIHelper.showProgress(show, mSignInFormView);
    }

    /**
     * An activity that implements this interface will be called back
     * when this fragment signs the user in
     */
    public interface OnSignInFragmentInteractionListener {
        void OnEmailSignInSuccess();
    }

    /**
     * Represents an asynchronous login task used to sign in the user.
     */
    public class UserSignInTask extends HttpAsyncTask {

        private final String mEmail;
        private final String mPassword;

        UserSignInTask(String email, String password) {
            mEmail = email;
            mPassword = password;
        }

        @Override
        protected HttpResponseObject doInBackground(String... params) {
            APIManager apiManager = new APIManager();
            return apiManager.login(mEmail, mPassword);
        }

        @Override
        protected void onPostExecute(final HttpResponseObject httpResponseObject) {
            userSignInTask = null;
            showProgress(false);

            if (httpResponseObject.getResponseCode() == 200) {
                // save active user session
                SessionManager.getInstance().startNewSession(mEmail, mPassword);
                if (mListener != null) {
                    mListener.OnEmailSignInSuccess();
                }
            } else {
                mErrorMessageView.setText(httpResponseObject.getMessage());
            }
        }

        @Override
        protected void onCancelled() {
            userSignInTask = null;
            showProgress(false);
        }
    }
}
