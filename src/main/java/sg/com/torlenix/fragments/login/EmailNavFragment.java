/*
 * Runs the two-button switch between sign-up and sign-in on the email login screen and reports
 * which one is active to the host activity. The starting choice comes from the arguments and falls
 * back to sign-in when there are none. setupView sets the checked states before
 * setupOnClickListeners attaches the listeners, so that first setChecked fires no callback, and
 * onCreateView then makes one callback itself unless the state is "none". After that, each
 * toggle's listener unchecks the other one and disables itself, so one button stays checked.
 */
package sg.com.torlenix.fragments.login;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import sg.com.torlenix.R;

/**
 * Email login and sign up Nav Bar.
 */
public class EmailNavFragment extends Fragment {
    /**
     * Bundle key that newInstance writes and onCreateView reads the starting state from.
     */
    public static final String TOGGLE_STATE_KEY = "toggleStateKey";
    public static final String TOGGLE_SIGN_UP = "signUp";
    public static final String TOGGLE_SIGN_IN = "signIn";
    /**
     * With this state, setupView still checks sign-in (its else branch), but onCreateView makes no
     * first callback to the host.
     */
    public static final String TOGGLE_NONE = "none";

    // UI references.
    ToggleButton mToggle_signup;
    ToggleButton mToggle_signin;
    /**
     * Any value other than TOGGLE_SIGN_UP leaves sign-in checked in setupView.
     */
    String mToggleState;
    /**
     * Set in onAttach and cleared in onDetach; both press methods skip the call while it is null.
     */
    private OnEmailNavFragmentInteractionListener mListener;

    /**
     * The framework rebuilds fragments through this constructor, so the state has to travel in the
     * arguments rather than in constructor parameters.
     */
    public EmailNavFragment() {
    }

    /**
     * Creates a new instance of this fragment
     *
     * @param toggleState
     * @return
     */
    public static EmailNavFragment newInstance(String toggleState) {
        // Arguments set here are kept by the framework when it recreates the fragment, so the
        // chosen state survives recreation.
        EmailNavFragment myFragment = new EmailNavFragment();

        Bundle args = new Bundle();
        args.putString(TOGGLE_STATE_KEY, toggleState);
        myFragment.setArguments(args);

        return myFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflatedView = inflater.inflate(R.layout.fragment_email_nav, container, false);

        Bundle bundle = getArguments();

        // get toggle state
        if (bundle != null) {
            // For example, newInstance(TOGGLE_SIGN_UP) leaves "signUp" here.
            mToggleState = getArguments().getString(TOGGLE_STATE_KEY);
        } else {
            // Reached when the fragment was built with the plain constructor instead of
            // newInstance.
            mToggleState = TOGGLE_SIGN_IN;
        }

        // find references
        setupView(inflatedView);

        // initialise onClickListeners
        setupOnClickListeners(inflatedView);

        // load fragment according to toggle state
        if(!mToggleState.equals(TOGGLE_NONE)) {
            // The checked button decides which callback runs, not the string. For example,
            // "signUp" checked the sign-up toggle in setupView, so onSignUpToggleClick fires.
            if(mToggle_signup.isChecked()) onSignUpTogglePressed();
            else onSignInTogglePressed();
        }

        return inflatedView;
    }

    public void onSignUpTogglePressed() {
        if (mListener != null) {
            mListener.onSignUpToggleClick();
        }
    }
    public void onSignInTogglePressed() {
        if (mListener != null) {
            mListener.onSignInToggleClick();
        }
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnEmailNavFragmentInteractionListener) activity;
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

    private void setupView(View inflatedView) {
        // Must run before setupOnClickListeners, which uses both fields.
        mToggle_signup = (ToggleButton) inflatedView.findViewById(R.id.toggle_signup);
        mToggle_signin = (ToggleButton) inflatedView.findViewById(R.id.toggle_signin);

        // set toggle states
        if(mToggleState.equals(TOGGLE_SIGN_UP)) {
            // No listeners are attached yet, so these calls don't notify the host.
            mToggle_signup.setChecked(true);
            mToggle_signin.setChecked(false);
        } else {
            mToggle_signup.setChecked(false);
            mToggle_signin.setChecked(true);
        }
    }

    private void setupOnClickListeners(View inflatedView) {
        // Toggle sign up button
        mToggle_signup.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Example: sign-in is checked and the user taps sign-up. Unchecking sign-in runs
                // its listener, which re-enables sign-in. Then sign-up is disabled so a second tap
                // cannot uncheck it, and the host is told.
                if (isChecked) {
                    mToggle_signin.setChecked(false);
                    mToggle_signup.setEnabled(false);
                    onSignUpTogglePressed();
                } else {
                    mToggle_signup.setEnabled(true);
                }
            }
        });

        // Toggle sign in button
        mToggle_signin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mToggle_signup.setChecked(false);
                    mToggle_signin.setEnabled(false);
                    onSignInTogglePressed();
                } else {
                    mToggle_signin.setEnabled(true);
                }
            }
        });
    }

    /**
     * The host activity must implement this, or onAttach throws. Each method runs when its toggle
     * becomes checked.
     */
    public interface OnEmailNavFragmentInteractionListener {
        void onSignUpToggleClick();
        void onSignInToggleClick();
    }


}
