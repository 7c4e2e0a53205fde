/*
 * Runs the sign-in and sign-up flow across two fragment containers: an upper one holding the
 * getting-started screen or the email nav bar, and a lower one holding the sign-in, sign-up,
 * verification or signature screen. Fragment callbacks move the user between these screens through
 * fragment transactions. Some of those transactions are back-stacked and some are not, and
 * onBackPressed tidies up the ones that are not. On launch with a stored session, UserLoginTask
 * logs in again in the background, and its response code picks the main screen, the resumed
 * verification path or the getting-started screen. Success stores the new-user flag in
 * SessionManager and hands over to BaseNavMenuActivity.
 */
package sg.com.torlenix.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import sg.com.torlenix.R;
import sg.com.torlenix.fragments.GettingStartedFragment;
import sg.com.torlenix.fragments.login.EmailNavFragment;
import sg.com.torlenix.fragments.login.EmailSignInFragment;
import sg.com.torlenix.fragments.login.EmailSignUpFragment;
import sg.com.torlenix.fragments.login.LoginMainFragment;
import sg.com.torlenix.fragments.login.SignatureFragment;
import sg.com.torlenix.fragments.login.VerificationFragment;
import sg.com.torlenix.helpers.SessionManager;
import sg.com.torlenix.models.Customer;
import sg.com.torlenix.sync.APIManager;
import sg.com.torlenix.sync.HttpAsyncTask;
import sg.com.torlenix.sync.HttpResponseObject;

/**
 * Each listener interface here is answered by one or more of the on... methods below, which are
 * how the hosted fragments' events reach this activity.
 */
public class LoginActivity extends Activity implements GettingStartedFragment.OnFragmentInteractionListener, LoginMainFragment.OnLoginMainFragmentInteractionListener, EmailSignInFragment.OnSignInFragmentInteractionListener, EmailNavFragment.OnEmailNavFragmentInteractionListener, EmailSignUpFragment.OnEmailSignUpFragmentInteractionListener, VerificationFragment.OnVerificationFragmentInteractionListener, SignatureFragment.OnSignatureFragmentInteractionListener{

	/**
	 * The lower-container tags let the toggle methods find an existing sign-in or sign-up instance
	 * and show it again instead of building a new one.
	 */
	private static final String EMAIL_BOTTOM_SIGN_IN_FRAGMENT_TAG = "fragment_sign_in_tag";
	private static final String EMAIL_BOTTOM_SIGN_UP_FRAGMENT_TAG = "fragment_sign_up_tag";
	/**
	 * hideTopFragment and showTopFragment find the upper nav fragment by this tag.
	 */
	private static final String EMAIL_TOP_FRAGMENT_TAG = "fragment_top_email_login_tag";

	/**
	 * Non-null while a login task runs; onPostExecute and onCancelled reset it, and attemptLogin
	 * checks it so only one task starts at a time.
	 */
	private UserLoginTask mAuthTask = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The launch screens show no action bar; showToggleFragment shows it again.
		getActionBar().hide();

		// The splash layout stays up during an automatic login until displayLoginMainFragment or a
		// transition to the main screen replaces it.
		setContentView(R.layout.splash_page);

		Fragment f = getFragmentManager().findFragmentById(R.id.login_fragment_container);

		// A fragment already present means the screens were restored from saved state, so login is
		// not restarted.
		if(f==null){
			if(SessionManager.getInstance().hasActiveSession()){
				attemptLogin();
			} else {
				displayLoginMainFragment();
			}
		}
	}

	@Override
	public void onBackPressed() {

		// The lower container is read before the pop, because the pop changes what it holds.
		Fragment f = getFragmentManager().findFragmentById(R.id.email_login_fragment_container);
		// The signature screen was pushed on top of verification, so super.onBackPressed() goes
		// back to verification.
		if(f instanceof VerificationFragment){
			// Leaving verification: the nav bar hidden by showVerificationPage is shown again and
			// the sign-in form is put in place before the pop runs.
			showTopFragment();
			onSignInToggleClick();
		}

		super.onBackPressed();

		// Runs the pop at once so the lookup below sees the state after it, not before it.
		getFragmentManager().executePendingTransactions();

		Fragment fragment = getFragmentManager().findFragmentById(R.id.login_fragment_container);
		// Back has reached the root screen, so the action bar state from onCreate is restored. The
		// toggle methods never back-stack the lower fragment, so the pop leaves it behind and it
		// is removed here.
		if(fragment instanceof GettingStartedFragment){
			getActionBar().setDisplayHomeAsUpEnabled(false);
			getActionBar().hide();

			FragmentManager fragmentManager = getFragmentManager();

			Fragment bottomFrag = fragmentManager.findFragmentById(R.id.email_login_fragment_container);
			if(bottomFrag!=null){	

				FragmentTransaction transaction = fragmentManager.beginTransaction();
				transaction.setCustomAnimations(R.animator.enter_from_right , R.animator.exit_to_left);
				transaction.remove(bottomFrag);
				transaction.commit();
			}

		}
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue;

		int itemId = item.getItemId();

		switch (itemId) {
		// On the root screen the up arrow is disabled and gets default handling; elsewhere it acts
		// exactly like back.
		case android.R.id.home:
			Fragment f = getFragmentManager().findFragmentById(R.id.login_fragment_container);
			if(f instanceof GettingStartedFragment){
				returnValue = super.onOptionsItemSelected(item);
				break;
			}
			onBackPressed();
			returnValue = true;
			break;
		default:
			returnValue = super.onOptionsItemSelected(item);
			break;
		}

		return returnValue;
	}

	@Override
	protected void onStart() {
		// Runs transactions committed in onCreate now, so their fragments are attached before the
		// activity starts.
		getFragmentManager().executePendingTransactions();
		super.onStart();
	}

	/**
	 * Attempts to sign in with the credentials stored in the current session.
	 */
	public void attemptLogin() {
		// A running task turns repeat calls into no-ops.
		if (mAuthTask != null) {
			return;
		} 

		boolean cancel = false;

		if (cancel) {
			displayLoginMainFragment();
		} else if(SessionManager.getInstance().hasActiveInternetConnection()) {
			// Kick off a background task to perform the user login attempt.
			mAuthTask = new UserLoginTask(SessionManager.getInstance().getUsername(), SessionManager.getInstance().getPassword());
			// The result arrives in onPostExecute on the main thread.
			mAuthTask.execute();
		} else {
			// With no connection no task starts, and the splash layout set in onCreate stays in
			// place.
			Toast.makeText(this, "No Internet Connection", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onFacebookLoginClick() {
		Toast.makeText(this, "FBLogin clicked", Toast.LENGTH_LONG).show();
	}

	@Override
	public void onEmailLoginClick() {
		// The state string goes to EmailNavFragment.newInstance; the nav entry is back-stacked so
		// back returns to getting-started.
		showToggleFragment("signIn");
	}

	@Override
	public void onSignUpClick(){
		showToggleFragment("signUp");
	}

	@Override
	public void onSignInToggleClick() {
		FragmentManager fragmentManager = getFragmentManager();

		Fragment bottomFrag = fragmentManager.findFragmentByTag(EMAIL_BOTTOM_SIGN_IN_FRAGMENT_TAG);
		// A hidden sign-in instance is shown again. Otherwise a new one replaces whatever the
		// lower container holds. Neither path uses the back stack.
		if(bottomFrag!=null && bottomFrag.isHidden()){
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.setCustomAnimations(R.animator.enter_from_right , R.animator.exit_to_left);
			transaction.show(bottomFrag);
			transaction.commit();
		} else {

			Fragment fragment = new EmailSignInFragment();

			if (fragment != null) {
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				transaction.setCustomAnimations(R.animator.enter_from_right , R.animator.exit_to_left);
				transaction.replace(R.id.email_login_fragment_container, fragment, EMAIL_BOTTOM_SIGN_IN_FRAGMENT_TAG);
				transaction.commit();
			}
		}
	}

	@Override
	public void onSignUpToggleClick() {
		FragmentManager fragmentManager = getFragmentManager();

		Fragment bottomFrag = fragmentManager.findFragmentByTag(EMAIL_BOTTOM_SIGN_UP_FRAGMENT_TAG);

		if(bottomFrag!=null && bottomFrag.isHidden()){
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			// Sign-up slides in from the left, the opposite of sign-in, so toggling between the
			// two reads as a sideways move.
			transaction.setCustomAnimations(R.animator.enter_from_left , R.animator.exit_to_right);
			transaction.show(bottomFrag);
			transaction.commit();
		} else {

			Fragment fragment = new EmailSignUpFragment();

			if (fragment != null) {
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				transaction.setCustomAnimations(R.animator.enter_from_left , R.animator.exit_to_right);
				transaction.replace(R.id.email_login_fragment_container, fragment, EMAIL_BOTTOM_SIGN_UP_FRAGMENT_TAG);
				transaction.commit();
			}
		}
	}

	@Override
	public void OnEmailSignInSuccess() {

		// Leftover sign-up details are cleared before continuing as a returning user.
		SessionManager.getInstance().clearSignUpDetails();
		transitToMainActivity(false);
	}

	@Override
	public void onEmailSignUpSuccess(String gIdToVerify, String phoneToVerify) {
		showVerificationPage(gIdToVerify, phoneToVerify);
	}

	@Override
	public void onEmailSignUpFailed(String message) {

		// setCanceledOnTouchOutside(false) means only OK or back dismisses the dialog; the OK
		// handler does nothing beyond the dialog's own dismissal.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Sign Up").setMessage(message)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {
				// Do nothing
			}
		});
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();	
	}

	@Override
	public void onVerificationSuccess(String gid) {
		showSignatureFragment(gid);
	}

	@Override
	public void onEmailSignUpLastStepSuccess() {
		SessionManager.getInstance().clearSignUpDetails();
		// Only the end of sign-up marks the user as new.
		transitToMainActivity(true);
	}

	@Override
	public void onFragmentInteraction(Uri uri) {
	}

	/**
	 * Represents an asynchronous login task used to authenticate the user.
	 */
	public class UserLoginTask extends HttpAsyncTask {
		/**
		 * Set from the credentials SessionManager held when attemptLogin created the task.
		 */
		private final String mEmail;
		private final String mPassword;

		UserLoginTask(String email, String password) {
			mEmail = email;
			mPassword = password;
		}

		@Override
		protected HttpResponseObject doInBackground(String... params) {

			// Connect to server
			APIManager apiManager = new APIManager();

			HttpResponseObject httpResponseObject = apiManager.login(mEmail, mPassword);

			return httpResponseObject;
		}

		@Override
		protected void onPostExecute(HttpResponseObject httpResponseObject) {
			// Cleared first, whatever the outcome, so a later attemptLogin can start a new task.
			mAuthTask = null;

			if (httpResponseObject.getResponseCode() == 200) {
				
				// On 200 the session is started again with the same credentials before handover.
				SessionManager.getInstance().startNewSession(this.mEmail, this.mPassword);
				// The toast below uses the application context, so it still shows after
				// transitToMainActivity has finished this activity.
				transitToMainActivity(false);
				
				Customer customer = (Customer) httpResponseObject.getObj();

				if (customer != null) {
					Toast.makeText(getApplicationContext(), "Welcome back, " + customer.getName() + "!", Toast.LENGTH_SHORT).show();
				}

			} else if (httpResponseObject.getResponseCode() == 409) {
				
				// On 409 the main screen opens without restarting the session.
				transitToMainActivity(false);
				
				Customer customer = (Customer) httpResponseObject.getObj();
				
				if (customer != null) {
					Toast.makeText(getApplicationContext(), "Welcome back, " + customer.getName() + "!", Toast.LENGTH_SHORT).show();
				}
			
			} else if (httpResponseObject.getResponseCode() == 403) {

				// The 403 messages are matched by exact text; any other wording falls through to
				// the generic toast and the getting-started screen.
				if(httpResponseObject.getMessage().equals("Phone number not verified.")){
					// Bad Phone Number, sent to sign up process
					onPhoneNotVerified();
				} else if(httpResponseObject.getMessage().equals("Registration incomplete. Please sign-up again.")) {

					onRegistrationIncomplete();
				} else {
					Toast.makeText(getApplicationContext(), httpResponseObject.getMessage(), Toast.LENGTH_SHORT).show();
					displayLoginMainFragment();
				}

			} else {

				Toast.makeText(getApplicationContext(), httpResponseObject.getMessage(), Toast.LENGTH_SHORT).show();
				displayLoginMainFragment();
			}
		}

		@Override
		protected void onCancelled() {
			// Clearing here also allows a later login after cancellation.
			mAuthTask = null;
		}
	}

	private void transitToMainActivity(boolean isNewUser) {

		Intent loginSuccessIntent = new Intent(this, BaseNavMenuActivity.class);
		
		// The new-user flag is passed through SessionManager rather than as an Intent extra.
		if (isNewUser) {
			
			SessionManager.getInstance().setNewUserStatus(true);
			
		} else {
			
			SessionManager.getInstance().setNewUserStatus(false);
		}
		
		startActivity(loginSuccessIntent);
		// finish() removes this activity from the task, so back from the main screen does not
		// return here.
		finish();
	}

	private void onPhoneNotVerified(){

		String gid = SessionManager.getInstance().getSignUpGid();
		String phone = SessionManager.getInstance().getSignUpPhone();

		initBackstackForIncompleteRegistration();

		// If either stored value is empty, the user is left on the screens built by
		// initBackstackForIncompleteRegistration, without the verification page.
		if(!gid.equals("") && !phone.equals("")){
			showVerificationPage(gid, phone);
		}
	}

	private void onRegistrationIncomplete(){

		displayLoginMainFragment();
		// Runs the replace at once so the following steps start from the getting-started screen.
		getFragmentManager().executePendingTransactions();

		String gid = SessionManager.getInstance().getSignUpGid();
		String phone = SessionManager.getInstance().getSignUpPhone();

		initBackstackForIncompleteRegistration();

		if(!gid.equals("") && !phone.equals("")){
			showVerificationPage(gid, phone);
		}
	}

	/**
	 * Builds the getting-started screen and the nav entry first, so back from verification walks
	 * through them. Each executePendingTransactions() is needed because hideTopFragment() looks
	 * the nav fragment up by tag and would find nothing before the replace has run.
	 */
	private void initBackstackForIncompleteRegistration(){
		displayLoginMainFragment();
		showToggleFragment("none");
		getFragmentManager().executePendingTransactions();
		hideTopFragment();
		getFragmentManager().executePendingTransactions();
	}

	private void showVerificationPage(String gIdToVerify, String phoneToVerify){
		FragmentManager fragmentManager = getFragmentManager();
		Fragment fragment = VerificationFragment.newInstance(gIdToVerify, phoneToVerify);
		if (fragment != null) {
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			// Back-stacked so back pops it; the hideTopFragment commit below is not, which is why
			// onBackPressed shows the nav bar again itself.
			transaction.replace(R.id.email_login_fragment_container, fragment);
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			transaction.addToBackStack(null);
			transaction.commit();
			hideTopFragment();
		}

	}

	private void showSignatureFragment(String gid){
		FragmentManager fragmentManager = getFragmentManager();
		Fragment fragment = SignatureFragment.newInstance(gid);
		if (fragment != null) {
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			// Back-stacked on top of verification.
			transaction.replace(R.id.email_login_fragment_container, fragment);
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			transaction.addToBackStack(null);
			transaction.commit();
		}
	}

	private void showToggleFragment(String toggleState){
		Log.i("toggle", toggleState);
		FragmentManager fragmentManager = getFragmentManager();
		Fragment fragment = EmailNavFragment.newInstance(toggleState);
		if (fragment != null) {
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			// The tag lets hideTopFragment and showTopFragment find this fragment. Popping its
			// back-stack entry restores getting-started, which onBackPressed then detects.
			transaction.replace(R.id.login_fragment_container, fragment, EMAIL_TOP_FRAGMENT_TAG);
			transaction.addToBackStack(null);
			transaction.commit();
			// The nav screens get an up arrow; onBackPressed hides the bar again on return to the
			// root.
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().show();
		}
	}

	private void displayLoginMainFragment() {
		// Swaps the splash for the layout that holds both containers; each path to the
		// getting-started screen resets the content view this way.
		setContentView(R.layout.activity_login);

		FragmentManager fragmentManager = getFragmentManager();
		Fragment fragment = new GettingStartedFragment();

		if (fragment != null) {
			// The instance is kept across configuration changes instead of being rebuilt.
			fragment.setRetainInstance(true);
			// The first screen is the root, so it goes on no back stack.
			fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).replace(R.id.login_fragment_container, fragment).commit();
		}

	}

	public boolean isSignUpProcessActive(){
		// True only while the lower container holds the verification or signature screen.
		Fragment f = getFragmentManager().findFragmentById(R.id.email_login_fragment_container);
		if(f instanceof VerificationFragment || f instanceof SignatureFragment){
			return true;
		}
		return false;
	}

	private void hideTopFragment(){
		FragmentManager fragmentManager = getFragmentManager();

		Fragment fragment = fragmentManager.findFragmentByTag(EMAIL_TOP_FRAGMENT_TAG);
		// Does nothing if the nav fragment has not been added yet. Hide and show commits are never
		// back-stacked.
		if(fragment!=null){	

			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.hide(fragment);
			transaction.commit();
		}
	}

	private void showTopFragment(){
		FragmentManager fragmentManager = getFragmentManager();

		Fragment fragment = fragmentManager.findFragmentByTag(EMAIL_TOP_FRAGMENT_TAG);
		if(fragment!=null){	

			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.show(fragment);
			transaction.commit();
		}
	}
}
