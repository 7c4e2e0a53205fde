/*
 * Drives LoginActivity through the getting-started pager, the email sign-in and sign-up forms,
 * phone verification, signature capture, and the start-up checks on a saved session, all against
 * the stub customer API. The activity has two fragment containers, read through top and bottom,
 * and most steps assert which fragment each one holds. Steps that reach the server finish in the
 * background, so they wait on a visible result such as error text, a toast or the next activity.
 * Local navigation only idles the main looper. Success means the activity finished after starting
 * BaseNavMenuActivity, checked against the stub's stored customer and the SessionManager flags.
 */
package sg.com.torlenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import sg.com.torlenix.activities.BaseNavMenuActivity;
import sg.com.torlenix.activities.LoginActivity;
import sg.com.torlenix.fragments.GettingStartedFragment;
import sg.com.torlenix.fragments.login.EmailNavFragment;
import sg.com.torlenix.fragments.login.EmailSignInFragment;
import sg.com.torlenix.fragments.login.EmailSignUpFragment;
import sg.com.torlenix.fragments.login.SignatureFragment;
import sg.com.torlenix.fragments.login.VerificationFragment;
import sg.com.torlenix.helpers.SessionManager;
import sg.com.torlenix.sync.APIManager;
import sg.com.torlenix.views.CirclePageIndicator;
import sg.com.torlenix.views.SignaturePad;
import stubs.CustomerApiServer;

public class LoginActivityTest extends ServerTest {

    private LoginActivity start() {
        // setup takes the activity through create, start and resume; idling then runs the fragment
        // transactions and work posted during startup.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Fragment top(LoginActivity activity) {
        // The upper container: getting started, or the email navigation once a form is open.
        // Returns null while it is empty.
        return activity.getFragmentManager().findFragmentById(R.id.login_fragment_container);
    }

    private static Fragment bottom(LoginActivity activity) {
        // The lower container, which holds the sign-in, sign-up, verification or signature form,
        // and is null when none is shown.
        return activity.getFragmentManager().findFragmentById(R.id.email_login_fragment_container);
    }

    private static void type(LoginActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static boolean opened(LoginActivity activity, Class<?> next) {
        // isFinishing is checked first, so the started intent is read only once the activity is
        // leaving.
        return activity.isFinishing() && shadowOf(activity).getNextStartedActivity().getComponent().getClassName().equals(next.getName());
    }

    @Test
    public void gettingStartedShowsFiveStepsAndLeadsToTheEmailForms() {
        LoginActivity activity = start();
        assertTrue(top(activity) instanceof GettingStartedFragment);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
        assertEquals(5, pager.getAdapter().getCount());
        // Moving the pager to page 3 must move the page indicator to the same index.
        pager.setCurrentItem(3);
        assertEquals(3, ((CirclePageIndicator) activity.findViewById(R.id.titles)).getCurrentPage());

        activity.findViewById(R.id.login).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(top(activity) instanceof EmailNavFragment);
        assertTrue(bottom(activity) instanceof EmailSignInFragment);

        // The toggle swaps only the lower form, from sign-in to sign-up, and leaves the upper
        // navigation fragment in place.
        activity.findViewById(R.id.toggle_signup).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(bottom(activity) instanceof EmailSignUpFragment);
    }

    @Test
    public void backAndUpReturnToGettingStarted() {
        LoginActivity activity = start();
        activity.findViewById(R.id.sign_up).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(bottom(activity) instanceof EmailSignUpFragment);
        assertTrue(activity.getActionBar().isShowing());

        // Back from the sign-up form pops to getting started, empties the lower container and
        // hides the action bar again.
        activity.onBackPressed();
        // Advancing the clock by a second lets delayed work from the pop run before the containers
        // are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(top(activity) instanceof GettingStartedFragment);
        assertNull(bottom(activity));
        assertFalse(activity.getActionBar().isShowing());
        // A second back press on getting started leaves it on screen.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(top(activity) instanceof GettingStartedFragment);

        activity.findViewById(R.id.login).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Pressing Up through the home item is handled (returns true) and gives the same result as
        // back.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(top(activity) instanceof GettingStartedFragment);
        assertNull(bottom(activity));
    }

    @Test
    public void signInWithEmailOpensTheMainScreen() {
        LoginActivity activity = start();
        activity.findViewById(R.id.login).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        type(activity, R.id.signin_email, EMAIL);
        type(activity, R.id.signin_password, "wrong-password");
        activity.findViewById(R.id.email_sign_in_button).performClick();
        TextView error = (TextView) activity.findViewById(R.id.signin_error_message);
        // The wrong password reaches the server; the reply shows as this error text and the
        // activity stays.
        waitFor(() -> error.getText().toString().equals("Invalid email or password."));

        type(activity, R.id.signin_password, PASSWORD);
        activity.findViewById(R.id.email_sign_in_button).performClick();
        waitFor(() -> opened(activity, BaseNavMenuActivity.class));
        assertEquals(EMAIL, SessionManager.getInstance().getUsername());
        // A plain sign-in is not treated as a new user.
        assertFalse(SessionManager.getInstance().isNewUser());
    }

    @Test
    public void signInChecksTheFieldsBeforeSending() {
        LoginActivity activity = start();
        activity.findViewById(R.id.login).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // "alice.example.com" has no @ and "short" has five characters; both are refused locally
        // before any request.
        type(activity, R.id.signin_email, "alice.example.com");
        type(activity, R.id.signin_password, "short");
        activity.findViewById(R.id.email_sign_in_button).performClick();
        assertEquals(activity.getString(R.string.error_invalid_email), error(activity, R.id.signin_email));
        assertEquals(activity.getString(R.string.error_invalid_password), error(activity, R.id.signin_password));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.signin_form).getVisibility());
        // The form stays visible and no session starts, which shows nothing was sent.
        assertFalse(SessionManager.getInstance().hasActiveSession());
    }

    private static String error(LoginActivity activity, int id) {
        CharSequence error = ((EditText) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    /** Fills in the whole sign-up form and sends it. */
    private static void signUp(LoginActivity activity, String name, String email, String mobile, String password, String retype) {
        type(activity, R.id.signup_name, name);
        type(activity, R.id.signup_email, email);
        type(activity, R.id.signup_mobile, mobile);
        type(activity, R.id.signup_password, password);
        type(activity, R.id.signup_password_retype, retype);
        activity.findViewById(R.id.email_sign_up_button).performClick();
    }

    @Test
    public void signUpChecksEachFieldBeforeSending() {
        LoginActivity activity = start();
        activity.findViewById(R.id.sign_up).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The email has no @, the +65 prefix is refused, and "five5" (five characters) is too
        // short. The retype mismatch is not reported, because the length error is set on the
        // password field instead.
        signUp(activity, "Bob Lim", "bob.example.com", "+6581234567", "five5", "other");
        assertEquals(activity.getString(R.string.error_invalid_email), error(activity, R.id.signup_email));
        assertEquals(activity.getString(R.string.error_invalid_phone), error(activity, R.id.signup_mobile));
        assertEquals(activity.getString(R.string.error_invalid_password), error(activity, R.id.signup_password));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.signup_form).getVisibility());

        // "bob@" passes the email check and "sixsix" (six characters) passes the length check.
        // With every field valid the request goes out, shown by the stub sending a PIN to the
        // number.
        signUp(activity, "Bob Lim", "bob@", "81234567", "sixsix", "sixsix");
        assertNull(error(activity, R.id.signup_email));
        assertNull(error(activity, R.id.signup_password));
        waitFor(() -> stubs.customerApi.pinSentTo("81234567") != null);
    }

    @Test
    public void signUpVerifiesThePhoneAndTakesTheSignature() {
        LoginActivity activity = start();
        activity.findViewById(R.id.sign_up).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        signUp(activity, "Bob Lim", "bob@example.com", "81234567", "bobpass1", "bobpass2");
        // With valid fields but different passwords, the mismatch error appears on the password
        // field.
        assertEquals(activity.getString(R.string.error_password_not_match), error(activity, R.id.signup_password));

        type(activity, R.id.signup_password_retype, "bobpass1");
        activity.findViewById(R.id.email_sign_up_button).performClick();
        // A successful sign-up moves the lower container to verification and makes the stub send a
        // PIN.
        waitFor(() -> bottom(activity) instanceof VerificationFragment && stubs.customerApi.pinSentTo("81234567") != null);
        TextView error = (TextView) activity.findViewById(R.id.verification_error_message);
        waitFor(() -> error.getText().toString().startsWith("A verification PIN has been sent"));

        // Typing six digits submits on its own, with no button; the stub refuses this PIN.
        type(activity, R.id.verification_pin, "000000");
        waitFor(() -> error.getText().toString().equals("Wrong verification PIN."));
        activity.findViewById(R.id.button_resend_verification).performClick();
        waitFor(() -> error.getText().toString().startsWith("A verification PIN has been sent"));
        // The PIN read after the resend is the one the stub accepts, and it moves the flow to the
        // signature step.
        type(activity, R.id.verification_pin, stubs.customerApi.pinSentTo("81234567"));
        waitFor(() -> bottom(activity) instanceof SignatureFragment);

        View complete = activity.findViewById(R.id.button_complete_email_sign_up);
        // The complete button starts disabled and is enabled only once the pad holds a stroke.
        assertFalse(complete.isEnabled());
        SignaturePad pad = (SignaturePad) activity.findViewById(R.id.signature_pad);
        long time = SystemClock.uptimeMillis();
        // obtain takes down time, event time, action, x, y and meta state; this stroke goes
        // (10,10), then (60,40), then (90,20).
        pad.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, 90, 20, 0));
        assertTrue(complete.isEnabled());
        // Clearing the pad directly, or through the clear button below, disables the complete
        // button again.
        pad.clear();
        assertFalse(complete.isEnabled());
        pad.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, 90, 20, 0));
        activity.findViewById(R.id.button_clear_signature).performClick();
        assertFalse(complete.isEnabled());
        pad.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, 90, 20, 0));
        // One fresh stroke is drawn before completing, so a signature is sent.
        complete.performClick();

        waitFor(() -> opened(activity, BaseNavMenuActivity.class));
        CustomerApiServer.Customer bob = stubs.customerApi.customerByEmail("bob@example.com");
        assertTrue(bob.phoneVerified);
        // The stub gives the new customer a verified phone, a six-digit collection code and the
        // stored signature bytes.
        assertTrue(bob.collectionCode.matches("\\d{6}"));
        assertTrue(bob.signature.length > 0);
        assertTrue(SessionManager.getInstance().isNewUser());
        // The session is marked as a new user, and the saved sign-up details are gone once sign-up
        // finishes.
        assertFalse(SessionManager.getInstance().isSignUpDetailsSaved());
    }

    @Test
    public void refusedSignUpShowsTheSignUpDialog() {
        LoginActivity activity = start();
        activity.findViewById(R.id.sign_up).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // EMAIL is already registered, so the stub refuses the request and its message is shown in
        // a "Sign Up" dialog.
        signUp(activity, "Alice Again", EMAIL, "91234567", "another1", "another1");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sign Up", shadowOf(dialog).getTitle().toString());
        assertEquals("Email already registered.", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void savedSessionLogsInAgainOnStart() {
        saveLogin();
        LoginActivity activity = start();
        waitFor(() -> opened(activity, BaseNavMenuActivity.class));
        // With stored credentials but no open session, start logs in again and greets the customer
        // by name.
        assertEquals("Welcome back, Alice Tan!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sessionStillOpenOnStartAlsoOpensTheMainScreen() {
        saveLogin();
        // Logging in first leaves a session open. Start then goes straight to the main screen
        // without the welcome toast, unlike the test above.
        new APIManager().login(EMAIL, PASSWORD);
        LoginActivity activity = start();
        waitFor(() -> opened(activity, BaseNavMenuActivity.class));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unverifiedPhoneOnStartReturnsToVerification() {
        // register returns the new customer's gid as its object, which is then saved with the
        // sign-up details.
        String gid = (String) new APIManager().register("Carol", "carol@example.com", "carolpw").getObj();
        SessionManager.getInstance().startNewSession("carol@example.com", "carolpw");
        // Saved sign-up details whose phone is still unverified must bring start back to
        // verification, which sends a PIN to the saved number.
        SessionManager.getInstance().saveSignUpDetails("87654321", "Carol", gid);

        LoginActivity activity = start();
        waitFor(() -> bottom(activity) instanceof VerificationFragment);
        waitFor(() -> stubs.customerApi.pinSentTo("87654321") != null);
        // Two back stack entries, with getting started hidden rather than removed, so back can
        // still return through the flow.
        assertEquals(2, activity.getFragmentManager().getBackStackEntryCount());
        assertTrue(top(activity).isHidden());

        TextView error = (TextView) activity.findViewById(R.id.verification_error_message);
        waitFor(() -> error.getText().toString().startsWith("A verification PIN has been sent"));
        // With the connection dropped, resending and typing a PIN each give the toast and stay on
        // verification.
        dropConnection();
        activity.findViewById(R.id.button_resend_verification).performClick();
        assertEquals("No Internet Connection", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.verification_pin).isShown());
        // Resetting the toasts makes the next assertion prove that PIN entry raised its own toast.
        ShadowToast.reset();
        type(activity, R.id.verification_pin, "123456");
        assertEquals("No Internet Connection", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.verification_pin).isShown());
    }

    @Test
    public void incompleteRegistrationOnStartShowsNextOnceVerified() {
        APIManager api = new APIManager();
        String gid = (String) api.register("Dan", "dan@example.com", "danpass").getObj();
        api.sendVerificationPin(gid, "86868686");
        // Verifying the phone before the activity starts gives the case where sign-up stopped
        // after verification.
        api.verifyPhone(gid, "86868686", stubs.customerApi.pinSentTo("86868686"));
        SessionManager.getInstance().startNewSession("dan@example.com", "danpass");
        SessionManager.getInstance().saveSignUpDetails("86868686", "Dan", gid);

        LoginActivity activity = start();
        waitFor(() -> bottom(activity) instanceof VerificationFragment);
        TextView error = (TextView) activity.findViewById(R.id.verification_error_message);
        // The stub answers the PIN request with this message, and any six-digit entry then reveals
        // the Next button.
        waitFor(() -> error.getText().toString().equals("Mobile number already verified."));
        type(activity, R.id.verification_pin, "123456");
        waitFor(() -> activity.findViewById(R.id.button_verification_next).getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.button_verification_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(bottom(activity) instanceof SignatureFragment);
        // Back from the signature step returns to verification.
        activity.onBackPressed();
        assertTrue(bottom(activity) instanceof VerificationFragment);
    }

    @Test
    public void refusedSavedLoginShowsTheMessageAndGettingStarted() {
        // The stored password no longer matches, so the saved login is refused.
        SessionManager.getInstance().startNewSession(EMAIL, "changed-elsewhere");
        LoginActivity activity = start();
        waitFor(() -> top(activity) instanceof GettingStartedFragment);
        // The refusal shows as a toast, getting started is displayed, and the activity stays open.
        assertEquals("Invalid email or password.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void withoutConnectionNothingIsSent() {
        saveLogin();
        dropConnection();
        LoginActivity activity = start();
        assertEquals("No Internet Connection", ShadowToast.getTextOfLatestToast());
        // Without a connection only the toast appears; the upper container stays empty and the
        // activity does not finish.
        assertNull(top(activity));
        assertFalse(activity.isFinishing());
    }
}
