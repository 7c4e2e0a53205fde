package sg.com.torlenix;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import sg.com.torlenix.helpers.SessionManager;
import stubs.StubServers;

/**
 * Runs each test against a fresh server replacement from stubs/, which the settings point at.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    static final String EMAIL = "alice@example.com";
    static final String PASSWORD = "secret1";

    protected StubServers stubs;

    @Before
    public void startServer() throws Exception {
        stubs = new StubServers(0);
        System.setProperty("torlenix.server", stubs.baseUrl());
        System.setProperty("mobihelp.server", stubs.baseUrl());
    }

    @After
    public void stopServer() {
        stubs.stop();
        System.clearProperty("torlenix.server");
        System.clearProperty("mobihelp.server");
    }

    static void saveLogin() {
        SessionManager.getInstance().startNewSession(EMAIL, PASSWORD);
    }

    /** The device has no network from now on. */
    static void dropConnection() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
    }

    /** Runs the main looper until the condition holds, while the app's tasks run in the background. */
    static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            // Advancing the clock also runs the frames that lay the views out.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("Timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Lays the whole list out, taller than the screen, and gives the row at the position. */
    static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static void clickRow(RecyclerView list, int position) {
        row(list, position).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
