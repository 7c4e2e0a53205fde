package sg.com.torlenix.views;

import android.content.Context;
import android.widget.HorizontalScrollView;

/**
 * Only the type of an unused field in GettingStartedFragment.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    public SlidingTabLayout(Context context) {
        super(context);
    }
}
