package sg.com.torlenix.helpers;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * A loading spinner that stands in place of a view while its data loads.
 */
public class UIHelper {

    private static final Map<View, ProgressBar> spinners = new WeakHashMap<View, ProgressBar>();

    /**
     * Wraps the view, where it stands in its parent, in a frame that also holds a hidden spinner
     * over it.
     */
    public static void initLoadingProgressSpinner(View view, Activity activity) {
        ViewGroup parent = (ViewGroup) view.getParent();
        int index = parent.indexOfChild(view);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        parent.removeView(view);

        FrameLayout frame = new FrameLayout(activity);
        frame.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        ProgressBar spinner = new ProgressBar(activity);
        spinner.setIndeterminate(true);
        spinner.setVisibility(View.GONE);
        frame.addView(spinner, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        parent.addView(frame, index, params);
        spinners.put(view, spinner);
    }

    /**
     * true shows the spinner in place of the view, which keeps its layout; false shows the view
     * again.
     */
    public static void showProgress(boolean show, View view) {
        view.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
        spinners.get(view).setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
