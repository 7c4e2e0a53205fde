/*
 * Runs the last step of email sign-up. The user draws a signature on the pad, and the complete
 * button stays disabled until the pad reports a signature. A press then starts a background task
 * that sends a random six-digit collection code for the gid, logs in again with the stored
 * credentials and uploads the transparent signature bitmap. The three responses are merged into
 * one, and a 200 tells the host the step is done. The task field works as a guard against a second
 * submission and is cleared when the task finishes or is cancelled.
 */
package sg.com.torlenix.fragments.login;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.security.SecureRandom;

import sg.com.torlenix.R;
import sg.com.torlenix.helpers.MyApplication;
import sg.com.torlenix.helpers.SessionManager;
import sg.com.torlenix.helpers.UIHelper;
import sg.com.torlenix.sync.APIManager;
import sg.com.torlenix.sync.HttpAsyncTask;
import sg.com.torlenix.sync.HttpResponseObject;
import sg.com.torlenix.views.SignaturePad;

/**
 * Signature form that completes the email sign up
 */
public class SignatureFragment extends Fragment {

    // UI references.
    Button mCompleteSignUpButton;
    /**
     * Shows the server message on both success and failure.
     */
    private TextView mErrorMessageView;
    private View mProgressView;
    private SignaturePad mSignaturePad;
    private View mSignatureFormView;
    /**
     * Taken when the pad reports a signature and passed to the upload task.
     */
    private Bitmap mTransparentBGSignature;

    // Other components
    private String mGid;
    /**
     * Non-null while a request is running; attemptSaveSignatureAndPin returns early until it is
     * cleared.
     */
    private SignatureAndPinTask signatureAndPinTask = null;

    // interface
    private OnSignatureFragmentInteractionListener mListener;

    /**
     * Needed for framework recreation; the gid travels in the arguments.
     */
    public SignatureFragment() {
    }

    /**
     * Creates a new instance of this fragment
     * @param gid
     * @return
     */
    public static SignatureFragment newInstance(String gid) {
        SignatureFragment myFragment = new SignatureFragment();

        Bundle args = new Bundle();
        // Stored under "gid", which onCreateView reads back.
        args.putString("gid", gid);
        myFragment.setArguments(args);

        return myFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        if(bundle != null) {
            // Without arguments, mGid stays null and is passed to the API calls as it is.
            mGid = getArguments().getString("gid");
        }

        View inflatedView = inflater.inflate(R.layout.fragment_signature, container, false);

        // Must come before setupOnClickListeners, which uses the button and pad fields set here.
        setupSignatureForm(inflatedView);

        // set button onclick
        setupOnClickListeners(inflatedView);
        return inflatedView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnSignatureFragmentInteractionListener) activity;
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

    public void onCompleteSignUpPress() {
        // generate collection code and save signature
        attemptSaveSignatureAndPin();
    }

    public void onSignatureSigned() {
        // The bitmap is taken at signing time, so later strokes replace it through another
        // onSigned call.
        mCompleteSignUpButton.setEnabled(true);
        mTransparentBGSignature = mSignaturePad.getTransparentSignatureBitmap();
    }

    public void onSignatureClear() {
        mSignaturePad.clear();
        // Disabled here directly, so the button is off after a clear whatever the pad's own
        // callbacks do.
        mCompleteSignUpButton.setEnabled(false);
    }

    public void attemptSaveSignatureAndPin() {
        // Ignores repeated presses while the upload is running.
        if(signatureAndPinTask != null) {
            return;
        }

        boolean cancel = false;
        View focusView = null;

        if (cancel) {
            // There was an error; focus the form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to save the signature and collection code.
            showProgress(true);

            // check if network is available before executing web service call
            if(SessionManager.getInstance().hasActiveInternetConnection()) {
                // prepare collection code
                signatureAndPinTask = new SignatureAndPinTask(String.valueOf(randInt(100000, 999999)),
                                                                mTransparentBGSignature);
                // The task's onPostExecute or onCancelled clears the guard field so another
                // attempt can start.
                signatureAndPinTask.execute();
            } else {
                // The spinner was just shown, and no task will hide it on this path.
                showProgress(false);
                Toast.makeText(MyApplication.getAppContext(), "No Internet Connection", Toast.LENGTH_LONG).show();
            }
        }
    }

    private void setupOnClickListeners(View inflatedView) {
        // complete sign up button
        mCompleteSignUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCompleteSignUpPress();
            }
        });
        // Starts disabled; onSignatureSigned enables it.
        mCompleteSignUpButton.setEnabled(false);

        // signature pad listener
        mSignaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {
            @Override
            public void onSigned() {
                onSignatureSigned();
            }

            @Override
            public void onClear() {
                // The stored bitmap stays as it was; only the button is disabled until the next
                // signature.
                mCompleteSignUpButton.setEnabled(false);
            }
        });

        // clear signature pad button
        Button clearButton = (Button) inflatedView.findViewById(R.id.button_clear_signature);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSignatureClear();
            }
        });
    }
    private void setupSignatureForm(View inflatedView) {
        // initialise compoenents
        mCompleteSignUpButton = (Button) inflatedView.findViewById(R.id.button_complete_email_sign_up);
        mErrorMessageView = (TextView) inflatedView.findViewById(R.id.signature_error_message);
        mSignaturePad = (SignaturePad) inflatedView.findViewById(R.id.signature_pad);

        // setup progress spinner
        mSignatureFormView = inflatedView.findViewById(R.id.signature_form);
        // The spinner is tied to the form view, and showProgress toggles the same view.
        UIHelper.initLoadingProgressSpinner(mSignatureFormView, getActivity());

    }

    /**
     * Returns a value in the inclusive range min to max. nextInt excludes its bound, so 1 is
     * added. Example: randInt(100000, 999999) calls nextInt(900000) for 0 to 899999, then adds
     * 100000, giving 100000 to 999999, so the code always has six digits.
     */
    public static int randInt(int min, int max) {
        SecureRandom rand = new SecureRandom();
        int randomNum = rand.nextInt((max - min) + 1) + min;
        return randomNum;
    }

    /**
     * Shows or hides the progress UI over the signature form.
     */
    private void showProgress(final boolean show) {
        UIHelper.showProgress(show, mSignatureFormView);
    }

    /**
     * Represents an asynchronous task that saves the collection code
     * and uploads the user's signature.
     */
    public class SignatureAndPinTask extends HttpAsyncTask {

        private final String mCollectionCode;
        private Bitmap mSignature;

        SignatureAndPinTask(String collectionCode, Bitmap signature) {
            mCollectionCode = collectionCode;
            mSignature = signature;
        }

        @Override
        protected HttpResponseObject doInBackground(String... params) {
            APIManager apiManager = new APIManager();

            // The three calls run one after another whatever the earlier ones return.
            HttpResponseObject collectionCodeResponse = apiManager.setCollectionCode(mGid, mCollectionCode);
            // log in again to refresh the session before uploading
            HttpResponseObject loginResponse = apiManager.login(SessionManager.getInstance().getUsername(),
                    SessionManager.getInstance().getPassword());

            HttpResponseObject uploadsSignatureResponse = apiManager.uploadsSignature(mGid, mSignature);

            // if collection code and signature responses share a code, combine their messages;
            // otherwise return the first failed response, or the signature response
            HttpResponseObject response = (collectionCodeResponse.getResponseCode() ==
                    uploadsSignatureResponse.getResponseCode()) ?
                    new HttpResponseObject(collectionCodeResponse.getResponseCode(),
                            collectionCodeResponse.getMessage()+uploadsSignatureResponse.getMessage(),
                            null) :
                    collectionCodeResponse.getResponseCode() != 200 ? collectionCodeResponse :
                            loginResponse.getResponseCode() != 200 ? loginResponse :
                                    uploadsSignatureResponse;

            // Example: collection code 200, login 401 and upload 200 give a combined 200 with both
            // messages, because the equal-code branch is checked first. Collection code 200, login
            // 200 and upload 500 return the upload response.
            return response;
        }

        @Override
        protected void onPostExecute(final HttpResponseObject httpResponseObject) {
            // The guard is cleared first so that a failed attempt can be retried.
            signatureAndPinTask = null;
            showProgress(false);

            // Only 200 counts as success; any other code just shows the message.
            if (httpResponseObject.getResponseCode() == 200) {
                // success
                mErrorMessageView.setText(httpResponseObject.getMessage());

                // notify parent
                if (mListener != null) {
                    // The host is told only while attached; when detached, the message is still
                    // shown.
                    mListener.onEmailSignUpLastStepSuccess();
                }
            } else {
                mErrorMessageView.setText(httpResponseObject.getMessage());
            }
        }

        @Override
        protected void onCancelled() {
            // A cancelled task also releases the guard and hides the spinner, so the form is
            // usable again.
            signatureAndPinTask = null;
            showProgress(false);
        }
    }

    /**
     * An activity that implements this interface will be called back when
     * this fragment completes
     */
    public interface OnSignatureFragmentInteractionListener {
        /**
         * Called after the merged response is a 200.
         */
        void onEmailSignUpLastStepSuccess();
    }
}
