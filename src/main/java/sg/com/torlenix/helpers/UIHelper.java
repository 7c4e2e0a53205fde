package sg.com.torlenix.helpers;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * A loading spinner that stands in place of a view while its data loads.
 */
public class UIHelper {

    private static final Map<View, ProgressBar> spinners = new WeakHashMap<View, ProgressBar>();

    /**
     * Puts a hidden spinner beside the view, in the view's parent, with the view's layout.
     */
    public static void initLoadingProgressSpinner(View view, Activity activity) {
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent == null || spinners.containsKey(view)) {
            return;
        }
        ProgressBar spinner = new ProgressBar(activity);
        spinner.setIndeterminate(true);
        spinner.setVisibility(View.GONE);
        parent.addView(spinner, parent.indexOfChild(view) + 1, view.getLayoutParams());
        spinners.put(view, spinner);
    }

    /**
     * true shows the spinner in place of the view; false shows the view again.
     */
    public static void showProgress(boolean show, View view) {
        view.setVisibility(show ? View.GONE : View.VISIBLE);
        ProgressBar spinner = spinners.get(view);
        if (spinner != null) {
            spinner.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }
}
