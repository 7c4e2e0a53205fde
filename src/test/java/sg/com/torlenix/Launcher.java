/*
 * Stub servers are started only when no torlenix.server property is set, and both server
 * properties are then pointed at the stub's base URL before the app starts. The launcher activity
 * is found through the package manager's launch intent and built with its full lifecycle. The main
 * looper then runs for two seconds. After that the class name, any visible action bar title and
 * every visible non-empty text are printed, in depth-first view order. The stubs are stopped only
 * when this method started them.
 */
package sg.com.torlenix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServers;

/**
 * The app's start: Robolectric, the host, launches the manifest's launcher activity with
 * MyApplication, against the server replacement of stubs/ (or the servers that -Dtorlenix.server
 * and -Dmobihelp.server name), and prints the texts its first screen shows.
 * Run: mvn -B -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        StubServers stubs = null;
        if (System.getProperty("torlenix.server") == null) {
            stubs = new StubServers(0);
            System.setProperty("torlenix.server", stubs.baseUrl());
            System.setProperty("mobihelp.server", stubs.baseUrl());
        }
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class name comes from the launch intent's component, so the launcher declared in the
        // manifest is started without being named here.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Advancing the looper by two seconds lets delayed work posted during startup run before
        // the screen is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        System.out.println("== " + launcher.getSimpleName() + " ==");
        if (activity.getActionBar() != null && activity.getActionBar().isShowing()) {
            System.out.println("[" + activity.getActionBar().getTitle() + "]");
        }
        printTexts(activity.getWindow().getDecorView());
        if (stubs != null) {
            stubs.stop();
        }
    }

    private static void printTexts(View view) {
        // Views that are not shown or have no visible area are skipped along with all their
        // children, so hidden screens print nothing.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        // Buttons and edit fields are TextView subclasses, so their texts print too; empty texts
        // are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
