/*
 * Runs phone verification for one gid and phone pair: it sends a PIN to the phone, then checks the
 * code the user types. onCreateView takes the gid, phone and a sent flag from saved state or the
 * arguments, builds the form, and starts the send task the first time only. When the code field
 * reaches six characters, attemptPhoneVerification starts UserPhoneVerificationTask, and a 200
 * response is reported to the host activity through OnVerificationFragmentInteractionListener.
 * Each task lives in a field that blocks a second concurrent run until onPostExecute or
 * onCancelled clears it. Because the instance is retained, these fields survive configuration
 * changes while the view is rebuilt.
 */
package sg.com.torlenix.fragments.login;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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

public class VerificationFragment extends Fragment {
    /**
     * The gid is passed to both API calls and is the value handed to the listener on success.
     */
    private String mGid;
    private String mPhoneToVerify;
    /**
     * Set to true before the first automatic send, and saved in onSaveInstanceState, so recreating
     * the view does not send another PIN; later sends come only from the resend button.
     */
    private boolean mIsVerificationSent;
    private TextView mErrorMessageView;
    private EditText mVerificationCodeView;
    /**
     * Hidden whenever a send starts and shown again only for the "already verified" response. A
     * click reports success without any request.
     */
    private View mButtonNextView;
    private View mVerificationFormView;

    /**
     * Set in onAttach and cleared in onDetach, so every use is null-checked: a task callback or
     * click can arrive while no activity is attached.
     */
    private OnVerificationFragmentInteractionListener mListener;

    /**
     * The two keys must match those read in onCreateView and written in onSaveInstanceState,
     * because either bundle is read the same way.
     */
    public static VerificationFragment newInstance(String gidToVerify, String phoneToVerify) {
        VerificationFragment myFragment = new VerificationFragment();

        Bundle args = new Bundle();
        args.putString("gidToVerify", gidToVerify);
        args.putString("phoneToVerify", phoneToVerify);
        myFragment.setArguments(args);

        return myFragment;
    }

    /* Background tasks */
    private UserPhoneVerificationTask userPhoneVerificationTask = null;
    /**
     * Each field is non-null only while its request runs, and the matching attempt method returns
     * early when it is set, so at most one request of each kind is in flight.
     */
    private UserResendVerificationCodeTask userResendVerificationCodeTask = null;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them; values
     * arrive through newInstance's arguments.
     */
    public VerificationFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Once the fragment is recreated, the saved state holds the same values and the sent flag.
        Bundle bundle = savedInstanceState != null ? savedInstanceState : this.getArguments();
        // With neither saved state nor arguments, gid and phone stay null and are sent as null by
        // the tasks.
        if (bundle != null) {
            mGid = bundle.getString("gidToVerify");
            mPhoneToVerify = bundle.getString("phoneToVerify");
            // The flag is only read from the bundle while it is still false, so a retained
            // instance that already sent the code keeps its true value.
            if (!mIsVerificationSent) {
                mIsVerificationSent = bundle.getBoolean("isVerificationSent", false);
            }

        }

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View inflatedView = inflater.inflate(R.layout.fragment_verification, container, false);

        // Now do all your normal view initialization stuff
        setupVerificationForm(inflatedView);
        setupOnClickListeners(inflatedView);

        // Both setup calls must come first, since the send reads the code field and the Next
        // button. The flag is set before the call, so an auto-send that fails for lack of
        // connection is not repeated on the next view creation.
        if (!mIsVerificationSent) {
            mIsVerificationSent = true;
            attemptSendPhoneVerificationCode();
        }

        return inflatedView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails here at attach time rather than
            // later at a callback.
            mListener = (OnVerificationFragmentInteractionListener) activity;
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
        // The retained instance keeps mGid, the sent flag and any running task across rotation;
        // only onCreateView runs again to rebuild the views.
        setRetainInstance(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Writes under the same keys newInstance uses, so onCreateView can read saved state and
        // arguments alike.
        outState.putString("gidToVerify", mGid);
        outState.putString("phoneToVerify", mPhoneToVerify);
        outState.putBoolean("isVerificationSent", mIsVerificationSent);
    }

    public void onResendPhoneVerificationButtonPressed() {
        attemptSendPhoneVerificationCode();
    }

    /**
     * Public entry used by the text watcher. It returns at once while a verification is running,
     * otherwise hides the keyboard, clears the field error and starts the request with the current
     * gid, phone and typed code.
     */
    public void attemptPhoneVerification() {
        if (userPhoneVerificationTask != null) {
            return;
        }

        // Hide the keyboard and reset errors.
        InputMethodManager imm = (InputMethodManager) getActivity().
                getSystemService(Context.INPUT_METHOD_SERVICE);

        // getCurrentFocus is null when no view has focus, and hiding the keyboard needs a focused
        // view's window token.
        if (imm != null && getActivity().getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }

        mVerificationCodeView.setError(null);

        // Stores values at the time of the verification attempt.
        String gid = mGid;
        String phone = mPhoneToVerify;
        // The code is sent as typed with no format check here; the watcher only calls this when
        // the length is exactly six.
        String code = mVerificationCodeView.getText().toString();

        boolean cancel = false;
        View focusView = null;

        if (cancel) {
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the verification attempt.
            showProgress(true);
            // With no connection the form returns with a toast and no task is started, so the task
            // field stays null and a later attempt can run.
            if (!SessionManager.getInstance().hasActiveInternetConnection()) {
                showProgress(false);
                Toast.makeText(MyApplication.getAppContext(), "No Internet Connection", Toast.LENGTH_LONG).show();
            } else {
                userPhoneVerificationTask = new UserPhoneVerificationTask(gid, phone, code);
                userPhoneVerificationTask.execute();
            }
        }
    }

    /**
     * Clears the code field before sending, so a new PIN is never checked against digits typed for
     * an earlier one.
     */
    private void attemptSendPhoneVerificationCode() {
        if (userResendVerificationCodeTask != null) {
            return;
        }

        // Reset errors.

        mVerificationCodeView.setError(null);
        // Clearing fires the text watcher with length 0, which is not six, so this does not start
        // a verification.
        mVerificationCodeView.setText("");

        // Stores values at the time of the send attempt.
        String gid = mGid;
        String phone = mPhoneToVerify;

        boolean cancel = false;
        View focusView = null;

        if (cancel) {
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to
            // send the verification code.
            showProgress(true);
            // Next stays hidden after a send, including when the no-connection branch below
            // returns early.
            mButtonNextView.setVisibility(View.INVISIBLE);
            if (!SessionManager.getInstance().hasActiveInternetConnection()) {
                showProgress(false);
                Toast.makeText(MyApplication.getAppContext(), "No Internet Connection", Toast.LENGTH_LONG).show();
            } else {
                userResendVerificationCodeTask = new UserResendVerificationCodeTask(gid, phone);
                userResendVerificationCodeTask.execute();
            }

        }
    }

    private void setupVerificationForm(View inflatedView) {
        mVerificationCodeView = (EditText) inflatedView.findViewById(R.id.verification_pin);
        mErrorMessageView = (TextView) inflatedView.findViewById(R.id.verification_error_message);
        mVerificationFormView = inflatedView.findViewById(R.id.verification_form);

        // The watcher is added once per view inflation, on the new EditText only.
        mVerificationCodeView.addTextChangedListener(new TextWatcher() {
            public void  afterTextChanged(Editable s) {}
            public void  beforeTextChanged(CharSequence s, int start,
                                           int count, int after) {}
            public void  onTextChanged(CharSequence s, int start,
                                       int before, int count) {

                // Submit automatically once the full 6-digit code is entered.
                if (s.length() == 6) {
                    // Only the change that makes the length exactly 6 triggers this. A seventh
                    // character does not, deleting back to six triggers again, and calls while a
                    // check is running hit the early return.
                    attemptPhoneVerification();
                }
            }
        });

        // The spinner is set up on the same form view that showProgress toggles.
        UIHelper.initLoadingProgressSpinner(mVerificationFormView, getActivity());
    }

    private void setupOnClickListeners(View inflatedView) {
        Button resendVerificationButton = (Button) inflatedView.findViewById(R.id.button_resend_verification);
        resendVerificationButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onResendPhoneVerificationButtonPressed();
            }
        });

        // Stored as a View because only visibility and the click listener are used later.
        mButtonNextView = (Button) inflatedView.findViewById(R.id.button_verification_next);
        mButtonNextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                    if (mListener != null) {
                        // Reports success with the stored gid directly, which is the path for a
                        // number the server says is already verified.
                        mListener.onVerificationSuccess(mGid);
                    }
            }
        });
    }

    /**
     * Both tasks' callbacks route through here, so the spinner is tied to the form view.
     */
    private void showProgress(final boolean show) {
        UIHelper.showProgress(show, mVerificationFormView);
    }

    /* UserPhoneVerificationTask - ASYNC TASK */
    public class UserPhoneVerificationTask extends HttpAsyncTask {
        private final String mGlobalID;
        private final String mPhoneNumber;
        private final String mVerificationCode;

        /**
         * Values are captured when the attempt starts, so later edits to the field do not change
         * the request in flight.
         */
        UserPhoneVerificationTask(String globalID, String phoneNumber, String verificationCode) {
            mGlobalID = globalID;
            mPhoneNumber = phoneNumber;
            mVerificationCode = verificationCode;
        }

        /**
         * Runs off the UI thread; params are ignored and the request uses the constructor values.
         */
        @Override
        protected HttpResponseObject doInBackground(String... params) {
            APIManager apiManager = new APIManager();
            HttpResponseObject httpResponseObject = apiManager.verifyPhone(mGlobalID, mPhoneNumber, mVerificationCode);

            return httpResponseObject;
        }

        @Override
        protected void onPostExecute(final HttpResponseObject httpResponseObject) {
            // Cleared first so that another attempt can start even while the response below is
            // being handled.
            userPhoneVerificationTask = null;
            showProgress(false);

            // Only code 200 counts as success; any other code shows the server's message under the
            // form.
            if (httpResponseObject.getResponseCode() == 200) {
                if (mListener != null) {
                    mListener.onVerificationSuccess(mGid);
                }

            } else {
                // The exact server text is compared. For example, a non-200 reply with message
                // "Mobile number already verified." reveals Next, so the user can continue without
                // a new code.
                if (httpResponseObject.getMessage().equals("Mobile number already verified.")) {
                    mButtonNextView.setVisibility(View.VISIBLE);
                }
                mErrorMessageView.setText(httpResponseObject.getMessage());
            }
        }

        @Override
        protected void onCancelled() {
            // A cancelled request clears the guard and spinner the same way a finished one does,
            // so a retry is possible.
            userPhoneVerificationTask = null;
            showProgress(false);
        }
    }

    /* UserResendVerificationCodeTask - ASYNC TASK */
    public class UserResendVerificationCodeTask extends HttpAsyncTask {
        private final String mGlobalID;
        private final String mPhoneNumber;

        UserResendVerificationCodeTask(String globalID, String phoneNumber) {
            mGlobalID = globalID;
            mPhoneNumber = phoneNumber;
        }

        @Override
        protected HttpResponseObject doInBackground(String... params) {
            APIManager apiManager = new APIManager();
            HttpResponseObject httpResponseObject = apiManager.sendVerificationPin(mGlobalID, mPhoneNumber);

            return httpResponseObject;
        }

        @Override
        protected void onPostExecute(final HttpResponseObject httpResponseObject) {
            // The guard is cleared before the message is shown, so the resend button works again
            // right after the response.
            userResendVerificationCodeTask = null;
            showProgress(false);

            if (httpResponseObject.getResponseCode() == 200) {
                mErrorMessageView.setText(httpResponseObject.getMessage());
            } else {
                mErrorMessageView.setText(httpResponseObject.getMessage());
            }
        }

        @Override
        protected void onCancelled() {
            userResendVerificationCodeTask = null;
            showProgress(false);
        }
    }

    /**
     * The host activity must implement this, as onAttach enforces.
     */
    public interface OnVerificationFragmentInteractionListener {
        void onVerificationSuccess(String gid);
        void OnEmailSignInSuccess();
    }
}
