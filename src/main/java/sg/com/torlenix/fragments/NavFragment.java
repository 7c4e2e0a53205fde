/*
 * Base for screens that each supply a title through getFragmentTitle.
 */
package sg.com.torlenix.fragments;

import android.app.Fragment;

public abstract class NavFragment extends Fragment {

    public abstract String getFragmentTitle();
}
