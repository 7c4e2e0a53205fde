/*
 * Shows the contact screen with two buttons and passes each tap to the hosting activity, which
 * must implement OnFragmentInteractionListener. onAttach stores the activity as that listener, and
 * onCreateView wires the buttons to handlers that call it. onDetach clears it again, so taps
 * arriving after detach are dropped.
 */
package sg.com.torlenix.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import sg.com.torlenix.R;

/**
 * A simple {@link NavFragment} subclass.
 * Activities that create an instance of this fragment must implement
 * the {@link ContactUsFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 */
public class ContactUsFragment extends NavFragment {

    private OnFragmentInteractionListener mListener;


    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View inflatedView = inflater.inflate(R.layout.fragment_contact_us, container, false);

        setupView(inflatedView);
        setupOnClickListeners(inflatedView);

        return inflatedView;
    }

    // Container Activity must implement this interface
    public interface OnFragmentInteractionListener {
        void onTalkToUsClick();
        void onTicketConversationsClick();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails here at attach time, with a
            // message naming the activity, rather than on the first tap.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to a departed activity; both press handlers
        // check for null before calling it.
        mListener = null;
    }

    @Override
    public String getFragmentTitle() {
        // The title this screen supplies to the NavFragment contract.
        return "Contact Us";
    }

    private void setupView(View inflatedView) {
    }


    /**
     * Both buttons must exist in the inflated layout; each listener only forwards to a press
     * handler below.
     */
    private void setupOnClickListeners(View inflatedView) {
        Button talkToUsButton = (Button)inflatedView.findViewById(R.id.button_talk_to_us);
        talkToUsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onTalkToUsButtonPressed();
            }
        });

        Button conversationsButton = (Button)inflatedView.findViewById(R.id.button_conversations);
        conversationsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onConversationsButtonPressed();
            }
        });
    }

    private void onTalkToUsButtonPressed() {
        if (mListener != null) {
            mListener.onTalkToUsClick();
        }
    }

    private void onConversationsButtonPressed() {
        if (mListener != null) {
            mListener.onTicketConversationsClick();
        }
    }
}
