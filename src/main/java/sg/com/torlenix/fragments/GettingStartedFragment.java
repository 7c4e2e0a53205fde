package sg.com.torlenix.fragments;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import sg.com.torlenix.R;
import sg.com.torlenix.views.CirclePageIndicator;
import sg.com.torlenix.views.SlidingTabLayout;

/**
 * A simple {@link NavFragment} subclass.
 * Activities that create an instance of this fragment must implement
 * the {@link GettingStartedFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 */
public class GettingStartedFragment extends NavFragment {

    private SlidingTabLayout mSlidingTabLayout;
    private ViewPager mViewPager;
    private OnFragmentInteractionListener mListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View inflatedView = inflater.inflate(R.layout.fragment_getting_started, container, false);

        // Set button actions for login and sign up
        ImageView buttonEmail = (ImageView)inflatedView.findViewById(R.id.login);
        buttonEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onEmailLoginPressed();
            }
        });
        Button buttonSignUp = (Button)inflatedView.findViewById(R.id.sign_up);
        buttonSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSignUpPressed();
            }
        });


        return inflatedView;
    }

    /**
     * Public, so callers can take the same path as a tap; does nothing while detached.
     */
    public void onEmailLoginPressed() {
        if (mListener != null) {
            mListener.onEmailLoginClick();
        }
    }

    public void onSignUpPressed() {
        if (mListener != null) {
            mListener.onSignUpClick();
        }
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mViewPager = (ViewPager)view.findViewById(R.id.viewpager);
        // The pager gets its pages before the indicator is attached to it.
        mViewPager.setAdapter(new SamplePagerAdapter());

        CirclePageIndicator titleIndicator = (CirclePageIndicator)view.findViewById(R.id.titles);
        titleIndicator.setViewPager(mViewPager);
    }

    // Container Activity must implement this interface
    public interface OnFragmentInteractionListener {
        public void onEmailLoginClick();
        public void onSignUpClick();
        public void onFragmentInteraction(Uri uri);
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails at attach time with the activity named in the message, rather than at the
            // first tap.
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
    public String getFragmentTitle() {
        return "Getting Started";
    }

    /**
     * The {@link android.support.v4.view.PagerAdapter} used to instantiate the view for each page.
     */
    class SamplePagerAdapter extends PagerAdapter {


        /**
         * @return the number of pages to display
         */
        @Override
        public int getCount() {
            // Must match the cases in instantiateItem, positions 0 to 4; a higher count would show
            // pages with the layout's default image and texts.
            return 5;
        }

        /**
         * @return true if the value returned from {@link #instantiateItem(ViewGroup, int)} is the
         * same object as the {@link View} added to the {@link ViewPager}.
         */
        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the page view itself as its key, so identity comparison is
            // enough.
            return o == view;
        }

        /**
         * Return the title of the item at {@code position}.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            // Zero-based position, one-based label: position 0 gives "Step 1".
            return "Step " + (position + 1);
        }

        /**
         * Instantiate the {@link android.view.View} which should be displayed at {@code position}. Here we
         * inflate a layout from the apps resources and fill in the image and texts for that step.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflate a new layout from our resources
            View view = getActivity().getLayoutInflater().inflate(R.layout.page_getting_started,
                    container, false);
            // Add the newly created View to the ViewPager
            container.addView(view);

            // Retrieve the image and text views, and fill them for the current step
            ImageView image = (ImageView) view.findViewById(R.id.getting_started_image);
            TextView title = (TextView) view.findViewById(R.id.getting_started_item_title);
            TextView details = (TextView) view.findViewById(R.id.getting_started_item_details);
            // One case per step; keep in step with getCount().
            switch (position) {
                case 0:
                    image.setImageResource(R.drawable.getting_started_1);
                    title.setText("SHOP ONLINE");
                    details.setText("Shop anywhere online and use the \nTORLENIX address & your name");
                    break;
                case 1:
                    image.setImageResource(R.drawable.getting_started_2);
                    title.setText("DELIVER IT TO US");
                    details.setText("Have your package sent to us & \nget notified when its arrived!");
                    break;
                case 2:
                    image.setImageResource(R.drawable.getting_started_3);
                    title.setText("CHOOSE A STATION");
                    details.setText("Pay through Torlenix App &\nthe nearest station to collect");
                    break;
                case 3:
                    image.setImageResource(R.drawable.getting_started_4);
                    title.setText("GET NOTIFIED");
                    details.setText("Recieve an SMS & Torlenix App Alert\nwhen your parcel arrives for collection");
                    break;
                case 4:
                    image.setImageResource(R.drawable.getting_started_5);
                    title.setText("GET YOUR STUFF");
                    details.setText("Retrieve your parcel using the \nQR code within the app anytime!");
                    break;
            }

            // Return the View
            return view;
        }

        /**
         * Destroy the item from the {@link ViewPager}. In our case this is simply removing the
         * {@link View}.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the same view instantiateItem added, since that view is the key object.
            container.removeView((View) object);
        }

    }

}
