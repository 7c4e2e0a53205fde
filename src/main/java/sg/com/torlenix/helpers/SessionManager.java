/*
 * Stores the login, the sign-up details carried between sign-up steps and a new-user flag in one
 * private SharedPreferences file, reached through a single shared instance. Each call fetches the
 * preferences through MyApplication's context, so MyApplication.onCreate must have run first.
 * Writes use apply, which updates the in-memory values at once and saves to disk in the
 * background, so a read right after a write sees the new value. A missing string key reads back as
 * an empty string.
 */
package sg.com.torlenix.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The saved login, the sign-up details kept between the sign-up steps, and the new-user status,
 * all in SharedPreferences.
 */
public class SessionManager {
    private static final String PREFERENCES_NAME = "torlenix_session";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_SIGN_UP_PHONE = "signUpPhone";
    private static final String KEY_SIGN_UP_NAME = "signUpName";
    private static final String KEY_SIGN_UP_GID = "signUpGid";
    private static final String KEY_NEW_USER = "newUser";

    private static final SessionManager instance = new SessionManager();

    private SessionManager() {
    }

    public static SessionManager getInstance() {
        return instance;
    }

    private SharedPreferences preferences() {
        return MyApplication.getAppContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public void startNewSession(String username, String password) {
        preferences().edit().putString(KEY_USERNAME, username).putString(KEY_PASSWORD, password).apply();
    }

    /**
     * Forgets the saved login, as on logout.
     */
    public void endSession() {
        // Sign-up details and the new-user flag are left in place.
        preferences().edit().remove(KEY_USERNAME).remove(KEY_PASSWORD).apply();
    }

    /**
     * False if either the username or the password is missing or was saved as an empty string.
     */
    public boolean hasActiveSession() {
        return !getUsername().equals("") && !getPassword().equals("");
    }

    public String getUsername() {
        return preferences().getString(KEY_USERNAME, "");
    }

    public void setUsername(String username) {
        preferences().edit().putString(KEY_USERNAME, username).apply();
    }

    public String getPassword() {
        return preferences().getString(KEY_PASSWORD, "");
    }

    public void setPassword(String password) {
        preferences().edit().putString(KEY_PASSWORD, password).apply();
    }

    public void saveSignUpDetails(String phone, String name, String gid) {
        preferences().edit().putString(KEY_SIGN_UP_PHONE, phone).putString(KEY_SIGN_UP_NAME, name)
                .putString(KEY_SIGN_UP_GID, gid).apply();
    }

    /**
     * Checks whether the key is present, not its value, so a gid saved as an empty string still
     * counts as saved.
     */
    public boolean isSignUpDetailsSaved() {
        return preferences().contains(KEY_SIGN_UP_GID);
    }

    public void clearSignUpDetails() {
        preferences().edit().remove(KEY_SIGN_UP_PHONE).remove(KEY_SIGN_UP_NAME).remove(KEY_SIGN_UP_GID).apply();
    }

    public String getSignUpPhone() {
        return preferences().getString(KEY_SIGN_UP_PHONE, "");
    }

    public String getSignUpName() {
        return preferences().getString(KEY_SIGN_UP_NAME, "");
    }

    public String getSignUpGid() {
        return preferences().getString(KEY_SIGN_UP_GID, "");
    }

    public void setNewUserStatus(boolean isNewUser) {
        preferences().edit().putBoolean(KEY_NEW_USER, isNewUser).apply();
    }

    /**
     * Defaults to false when the flag was never set.
     */
    public boolean isNewUser() {
        return preferences().getBoolean(KEY_NEW_USER, false);
    }

    /**
     * getActiveNetworkInfo returns null when there is no default network, so that case reads as
     * offline.
     */
    public boolean hasActiveInternetConnection() {
        ConnectivityManager connectivityManager = (ConnectivityManager) MyApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
