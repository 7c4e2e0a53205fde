/*
 * Inflates the first login screen and passes the email button press on to the host activity
 * through a listener interface. The host must implement that interface, or onAttach throws. The
 * listener is held only while the fragment is attached, and both press methods do nothing when it
 * is absent.
 */
package sg.com.torlenix.fragments.login;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import sg.com.torlenix.R;

/**
 * User login screen
 */
public class LoginMainFragment extends Fragment {

    /**
     * Non-null only between onAttach and onDetach.
     */
    private OnLoginMainFragmentInteractionListener mListener;

    public LoginMainFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflatedView = inflater.inflate(R.layout.fragment_login_main, container, false);

        // button email
        Button buttonEmail = (Button) inflatedView.findViewById(R.id.button_login_email);
        // The email button is the only view this method gives a click listener.
        buttonEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onEmailLoginPressed();
            }
        });

        return inflatedView;
    }

    /**
     * Public so other code can start the Facebook path; it does nothing when detached.
     */
    public void onFacebookLoginPressed() {
        if (mListener != null) {
            mListener.onFacebookLoginClick();
        }
    }

    public void onEmailLoginPressed() {
        if (mListener != null) {
            mListener.onEmailLoginClick();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A failed cast is thrown again with a message naming the activity.
        try {
            mListener = (OnLoginMainFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so the fragment holds no reference to the activity after detaching.
        mListener = null;
    }

    /**
     * An activity that implements this interface will be called back
     * when this fragment launches either facebook or email login
     */
    public interface OnLoginMainFragmentInteractionListener {
        void onFacebookLoginClick();

        void onEmailLoginClick();
    }
}
