package sg.com.torlenix.fragments;

import android.os.Bundle;
import android.view.MenuItem;

/**
 * Base fragment for detail pages: shows the up button in the action bar
 * and handles it like a back press.
 */
public abstract class NavDetailsFragment extends NavFragment {

    public NavDetailsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // getActivity() is null unless the fragment is added, so the action bar is only touched
        // then.
        if (isAdded()) {
            getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // The up item is consumed even when detached, so it never reaches the superclass.
            case android.R.id.home: {
                // Go to previous page (act like the back button was pressed)
                if (isAdded()) {
                    getActivity().onBackPressed();
                }
                handled = true;
                break;
            }
            default: {
                handled = super.onOptionsItemSelected(item);
                break;
            }
        }
        return handled;
    }

}
