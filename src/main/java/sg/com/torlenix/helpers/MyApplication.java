package sg.com.torlenix.helpers;

import android.app.Application;
import android.content.Context;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

/**
 * Holds the application context for code without one, and keeps the server's session cookie
 * between API calls.
 */
public class MyApplication extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        // HttpURLConnection stores and sends cookies through the process-wide handler.
        CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
    }

    public static Context getAppContext() {
        return context;
    }
}
