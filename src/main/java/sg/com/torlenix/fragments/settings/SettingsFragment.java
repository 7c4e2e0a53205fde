/*
 * Shows the signed-in customer's settings as rows in a vertical RecyclerView and lets the user
 * change name, email or password through pop-up dialogs. Loading starts once the view exists:
 * GetCustomerTask fetches the customer, and onRefreshComplete builds or refreshes the list
 * adapter. A row click opens the matching dialog via showDialog, and the dialog's callback starts
 * one of the change tasks through its attempt method. Each task field is non-null only while its
 * request runs, which blocks duplicate requests. On HTTP 200 a task hands the returned Customer to
 * onRefreshComplete, which also stores it in mCustomerData for a later password change.
 */
package sg.com.torlenix.fragments.settings;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import sg.com.torlenix.R;
import sg.com.torlenix.adapters.SettingsViewAdapter;
import sg.com.torlenix.fragments.NavFragment;
import sg.com.torlenix.helpers.MyApplication;
import sg.com.torlenix.helpers.SessionManager;
import sg.com.torlenix.helpers.UIHelper;
import sg.com.torlenix.models.Customer;
import sg.com.torlenix.sync.APIManager;
import sg.com.torlenix.sync.HttpAsyncTask;
import sg.com.torlenix.sync.HttpResponseObject;

/**
 * Listens both for row clicks from the list adapter and for the confirm callbacks of the three
 * change dialogs, so every edit goes row click, then dialog, then network task.
 */
public class SettingsFragment 
	extends NavFragment 
	implements SettingsViewAdapter.OnSettingsInteractionListener,
	AlertDialogChangeNameFragment.OnFragmentInteractionListener,
	AlertDialogChangeEmailFragment.OnFragmentInteractionListener,
	AlertDialogChangePasswordFragment.OnFragmentInteractionListener {

	/**
	 * Host activity, cast in onAttach and set back to null in onDetach.
	 */
	private OnFragmentInteractionListener mListener;
	
	/**
	 * Each task field is non-null while its request runs. The attempt methods do nothing while it
	 * is set, and onPostExecute or onCancelled clears it again.
	 */
	private GetCustomerTask mGetCustomerTask = null;
	private ChangeNameTask mChangeNameTask = null;
	private ChangeEmailTask mChangeEmailTask = null;
	private ChangePasswordTask mChangePasswordTask = null;
	
	/**
	 * Customer from the latest onRefreshComplete; null until a load or change has returned HTTP
	 * 200.
	 */
	private Customer mCustomerData;
	
	View mSettingsView;
	RecyclerView mRecyclerViewList;
	
	public static final String DIALOG_FRAGMENT_TAG = "dialog";
	/**
	 * Codes passed to showDialog to choose which dialog class is created.
	 */
	public static final int NAME_DIALOG_FRAGMENT = 1;
	public static final int EMAIL_DIALOG_FRAGMENT = 2;
	public static final int PASSWORD_DIALOG_FRAGMENT = 3;
	
	/**
	 * Counts dialogs opened; saved under "level" in onSaveInstanceState and read back in onCreate,
	 * so the count survives recreation.
	 */
	int mStackLevel = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		
		if (savedInstanceState != null) {
		    mStackLevel = savedInstanceState.getInt("level");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View inflatedView = inflater.inflate(R.layout.fragment_settings, container, false);

		mRecyclerViewList = (RecyclerView) inflatedView.findViewById(R.id.settingsList);
		mRecyclerViewList.setHasFixedSize(true);
		LinearLayoutManager llm = new LinearLayoutManager(getActivity());
		llm.setOrientation(LinearLayoutManager.VERTICAL);
		mRecyclerViewList.setLayoutManager(llm);

		mSettingsView = inflatedView.findViewById(R.id.settings_container);
		// Sets up the loading spinner inside settings_container; showProgress later shows and
		// hides it on this same view.
		UIHelper.initLoadingProgressSpinner(mSettingsView, getActivity());
		return inflatedView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The first load starts only here, after onCreateView, because the task callbacks use
		// mSettingsView and mRecyclerViewList.
		initiateRefresh();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host that does not implement the interface fails at attach with a message naming
			// the activity.
			mListener = (OnFragmentInteractionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
		}
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}
	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
    }
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    outState.putInt("level", mStackLevel);
	}
	
	@Override
	public String getFragmentTitle() {
		return "Settings";
	}
	
	@Override
	public void onNameClick(Customer item, final TextView txtValue) {
		// The row's current text is passed to the dialog as the old value.
		showDialog(NAME_DIALOG_FRAGMENT, txtValue.getText().toString());
	}

	@Override
	public void onChangeNameClick(String newName) {
		attemptChangeName(newName);
	}

	@Override
	public void onEmailClick(Customer item, final TextView txtValue) {
		showDialog(EMAIL_DIALOG_FRAGMENT, txtValue.getText().toString());
	}

	@Override
	public void onChangeEmailClick(String newEmail) {
		attemptChangeEmail(newEmail);
	}

	@Override
	public void onPasswordClick(Customer item, final TextView txtValue) {
		showDialog(PASSWORD_DIALOG_FRAGMENT, txtValue.getText().toString());
	}

	@Override
	public void onChangePasswordClick(String newPassword, String newPasswordRetype) {
		// Only matching entries send a request; for example "abc" and "abd" give the mismatch
		// toast, and no task starts.
		if (newPassword.equals(newPasswordRetype)) {
			attemptChangePassword(newPassword);
		}
		else {
			Toast.makeText(MyApplication.getAppContext(), "Passwords do not match", Toast.LENGTH_LONG).show();
		}
	}
	
	private void showDialog(int type, String oldValue) {
	    mStackLevel++;
	    
	    // Any dialog already shown under DIALOG_FRAGMENT_TAG is removed first, so only one is
	    // open. Adding to the back stack lets Back close the dialog.
	    FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
	    Fragment prev = getActivity().getFragmentManager().findFragmentByTag(DIALOG_FRAGMENT_TAG);
	    if (prev != null) {
	        ft.remove(prev);
	    }
	    ft.addToBackStack(null);

	    // Create and show the dialog.
	    DialogFragment dialogFrag = null;
	    
	    // An unknown type creates no dialog, so nothing is shown, though mStackLevel was still
	    // increased.
	    switch (type) {
	    case NAME_DIALOG_FRAGMENT:
	    	dialogFrag = AlertDialogChangeNameFragment.newInstance(oldValue);
	        break;
	    case EMAIL_DIALOG_FRAGMENT:
	    	dialogFrag = AlertDialogChangeEmailFragment.newInstance(oldValue);
	        break;
	    case PASSWORD_DIALOG_FRAGMENT:
	    	dialogFrag = AlertDialogChangePasswordFragment.newInstance(oldValue);
	        break;
	    default:
	        break;
	    }
	    
	    if (dialogFrag != null) {
	    	// Records this fragment as the dialog's target with request code 1 before showing it
	    	// under the shared tag.
	    	dialogFrag.setTargetFragment(this, 1);
	    	dialogFrag.show(ft, DIALOG_FRAGMENT_TAG);
	    }
	}
	
	//// APIS ////////
	private void initiateRefresh() {
		// A refresh requested while one is running is ignored.
		if (mGetCustomerTask == null) {
			boolean cancel = false;
			if (!cancel) {
				// Without a connection only a toast appears; no task is made and the spinner stays
				// hidden.
				if (SessionManager.getInstance().hasActiveInternetConnection()) {
					showProgress(true);
					mGetCustomerTask = new GetCustomerTask();
					mGetCustomerTask.execute();
				}
				else {
					Toast.makeText(MyApplication.getAppContext(), "No Internet Connection", Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	
	private void attemptChangeName (String name) {
		if (mChangeNameTask == null) {
			boolean cancel = false;
			if (!cancel) {
				if (SessionManager.getInstance().hasActiveInternetConnection()) {
					showProgress(true);
					mChangeNameTask = new ChangeNameTask(name);
					mChangeNameTask.execute();
				}
				else {
					Toast.makeText(MyApplication.getAppContext(), "No Internet Connection", Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	
	private void attemptChangeEmail(String email) {
		if (mChangeEmailTask == null) {
			boolean cancel = false;
			if (!cancel) {
				if (SessionManager.getInstance().hasActiveInternetConnection()) {
					showProgress(true);
					mChangeEmailTask = new ChangeEmailTask(email);
					mChangeEmailTask.execute();
				}
				else {
					Toast.makeText(MyApplication.getAppContext(), "No Internet Connection", Toast.LENGTH_LONG).show();
				}
			}
		}	
	}
	
	private void attemptChangePassword(String password) {
		if (mChangePasswordTask == null) {
			boolean cancel = false;
			if (!cancel) {
				if (SessionManager.getInstance().hasActiveInternetConnection()) {
					showProgress(true);
					mChangePasswordTask = new ChangePasswordTask(password);
					mChangePasswordTask.execute();
				}
				else {
					Toast.makeText(MyApplication.getAppContext(), "No Internet Connection", Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	
	
	//// API ASYNC TASKS ///////
	
	public class GetCustomerTask extends HttpAsyncTask {

		GetCustomerTask() {}

		@Override
		protected HttpResponseObject doInBackground(String... params) {
			// Runs on the background thread and builds a new APIManager for each request.
			APIManager apiManager = new APIManager();
			HttpResponseObject httpResponseObject = apiManager.getCustomerInfo();
			return httpResponseObject;
		}

		@Override
		protected void onPostExecute (HttpResponseObject httpResponseObject) {
			mGetCustomerTask = null;
			showProgress(false);
			
			// Only 200 updates the list; any other code just hides the spinner, with no message.
			if (httpResponseObject.getResponseCode() == 200) {
				Customer result = (Customer) httpResponseObject.getObj();
				onRefreshComplete(result);
			}
			else {
	        	showProgress(false);
	        }
		}
	    
		@Override
		protected void onCancelled() {
			mGetCustomerTask = null;
			showProgress(false);
		}
		
	}
	
	public class ChangeNameTask extends HttpAsyncTask {
		String mName;
		
		ChangeNameTask(String name) {
			mName = name;
		}
		
		@Override
		protected HttpResponseObject doInBackground(String... params) {
			APIManager apiManager = new APIManager();
			HttpResponseObject httpResponseObject = apiManager.changeName(mName);
			return httpResponseObject;
		}

		@Override
		protected void onPostExecute (HttpResponseObject httpResponseObject) {
			mChangeNameTask = null;
			showProgress(false);
			
			// The server's message is shown whatever the response code, so success and failure are
			// both reported this way.
			Toast.makeText(MyApplication.getAppContext(), httpResponseObject.getMessage(), Toast.LENGTH_SHORT).show();
			
			if (httpResponseObject.getResponseCode() == 200) {
				Customer result = (Customer) httpResponseObject.getObj();
				onRefreshComplete(result);
			}
			else {
	        	showProgress(false);
	        }
		}
	    
		@Override
		protected void onCancelled() {
			mChangeNameTask = null;
			showProgress(false);
		}
		
	}
	
	public class ChangeEmailTask extends HttpAsyncTask {
		String mEmail;
		
		ChangeEmailTask(String email) {
			mEmail = email;
		}
		
		@Override
		protected HttpResponseObject doInBackground(String... params) {
			APIManager apiManager = new APIManager();
			HttpResponseObject httpResponseObject = apiManager.changeEmail(mEmail);
			return httpResponseObject;
		}

		@Override
		protected void onPostExecute (HttpResponseObject httpResponseObject) {
			mChangeEmailTask = null;
			showProgress(false);
			
			// On success the new email becomes the session username, so the stored login matches
			// the changed account.
			if (httpResponseObject.getResponseCode() == 200) {
				Toast.makeText(MyApplication.getAppContext(), "Email Changed", Toast.LENGTH_LONG).show();
				SessionManager.getInstance().setUsername(mEmail);
				Customer result = (Customer) httpResponseObject.getObj();
				onRefreshComplete(result);
			}
			else {
				showProgress(false);
	        	// On failure the server's message explains why the email was not changed.
	        	Toast.makeText(MyApplication.getAppContext(), httpResponseObject.getMessage(), Toast.LENGTH_LONG).show();
	        }
		}
	    
		@Override
		protected void onCancelled() {
			mChangeEmailTask = null;
			showProgress(false);
		}
		
	}
	
	public class ChangePasswordTask extends HttpAsyncTask {
		String mPassword;
		
		ChangePasswordTask(String password) {
			mPassword = password;
		}
		
		@Override
		protected HttpResponseObject doInBackground(String... params) {
			APIManager apiManager = new APIManager();
			// Sends the name from mCustomerData, the customer of the latest onRefreshComplete. A
			// password change therefore expects an earlier load to have finished.
			HttpResponseObject httpResponseObject = apiManager.changePassword(mPassword, mCustomerData.getName());
			return httpResponseObject;
		}

		@Override
		protected void onPostExecute (HttpResponseObject httpResponseObject) {
			mChangePasswordTask = null;
			showProgress(false);
			
			if (httpResponseObject.getResponseCode() == 200) {
				Toast.makeText(MyApplication.getAppContext(), "Password Changed", Toast.LENGTH_LONG).show();
				// The stored session password is replaced only after the server accepts the
				// change.
				SessionManager.getInstance().setPassword(mPassword);
				Customer result = (Customer) httpResponseObject.getObj();
				onRefreshComplete(result);
			}
			else {
				// On failure the server's message is shown and the stored password is kept.
				Toast.makeText(MyApplication.getAppContext(), httpResponseObject.getMessage(), Toast.LENGTH_LONG).show();
	        	showProgress(false);
	        }
		}
	    
		@Override
		protected void onCancelled() {
			mChangePasswordTask = null;
			showProgress(false);
		}
		
	}
	
	/// METHODS ////////////////////
	
	private void onRefreshComplete (Customer result) {
		// Each result is recorded in mCustomerData. Only the first creates the adapter; later
		// results go through refreshList.
		mCustomerData = result;
		// The first result creates the adapter with this fragment as its click listener.
		if (mRecyclerViewList.getAdapter() == null) {
			SettingsViewAdapter settingsViewAdapter = new SettingsViewAdapter(result, this);
	    	mRecyclerViewList.setAdapter(settingsViewAdapter);
		}
		else {
			SettingsViewAdapter settingsViewAdapter = (SettingsViewAdapter) mRecyclerViewList.getAdapter();
			settingsViewAdapter.refreshList(result);
		}
	}
	
	
	private void showProgress(boolean show) {
		// Toggles the spinner set up in onCreateView on the same container view.
		UIHelper.showProgress(show, mSettingsView);
	}
	
	
	/**
	 * Contract the host activity must implement; onAttach enforces it with a cast.
	 */
	public interface OnFragmentInteractionListener {
		public void onFragmentInteraction(Uri uri);
	}
}
