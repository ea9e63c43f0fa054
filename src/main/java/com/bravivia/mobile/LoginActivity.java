/*
 * Shows a login form, pre-fills it from saved credentials, and authenticates on a background task.
 * Sign-in from the button or the keyboard's done action first goes through requestAppPermissions.
 * That method either asks for camera, storage and location access, whose result callback then
 * calls attemptLogin, or calls attemptLogin directly. attemptLogin validates the fields, hides the
 * form and starts UserLoginTask, whose onPostExecute turns the returned status code into a dialog,
 * a retry or, on success, RESULT_OK and finish. The myAuthTask field blocks overlapping attempts
 * and is cleared when the task completes or is cancelled.
 */
package com.bravivia.mobile;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.bravivia.mobile.data.Binding;
import com.bravivia.mobile.data.Connection;
import com.bravivia.mobile.data.ConnectionUtils;
import com.bravivia.mobile.data.Logger;
import com.bravivia.mobile.data.OpenAuth;
import com.bravivia.mobile.data.ResponseTypeStatic;
import com.bravivia.mobile.data.Utils;

import java.net.HttpURLConnection;

/**
 * Activity which displays a login screen to the user.
 */
public class LoginActivity extends Activity {

	// UI references.
	private EditText myUsernameView;
	private EditText myPasswordView;
	private View myLoginFormView;
	private TextView myLoginStatusMessageView;
	/**
	 * Finishes this activity when a LOGOUT broadcast arrives; it is registered in onCreate and
	 * unregistered in onDestroy.
	 */
	private BroadcastReceiver myLogoutReceiver;
	/**
	 * Copies of the entered credentials: attemptLogin writes them on the UI thread and
	 * UserLoginTask.doInBackground reads them on its worker thread.
	 */
	private String myUsername;
	private String myPassword;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {		
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.login, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem the_item) {
		// Settings is the only item handled here; any other item falls through to the default
		// handling.
		int id = the_item.getItemId();
		
		if (id == R.id.action_settings) {
			Intent settings = new Intent(this, SettingsActivity.class);
			LoginActivity.this.startActivity(settings);
			return true;
		}
		
		return super.onOptionsItemSelected(the_item);
	}

	/**
	 * Non-null while a login attempt runs, so attemptLogin returns early when it is set;
	 * onPostExecute and onCancelled reset it so a later attempt, such as a retry, can start.
	 */
	private UserLoginTask myAuthTask = null;

	public void attemptLogin() {
		if (myAuthTask != null) {
			return;
		}

		// Reset errors.
		myUsernameView.setError(null);
		myPasswordView.setError(null);

		// Store values at the time of the login attempt.
		myUsername = myUsernameView.getText().toString();
		myPassword = myPasswordView.getText().toString();
		
		OpenAuth myOpenAuth = new OpenAuth(this.getBaseContext());

		boolean cancel = false;
		View focusView = null;

		// Check for a valid password.
		if (TextUtils.isEmpty(myPassword) && myOpenAuth.getToken() == null) {
			myPasswordView.setError(getString(R.string.error_field_required));
			focusView = myPasswordView;
			cancel = true;
		} 

		// Check for a valid username.
		if (TextUtils.isEmpty(myUsername) && myOpenAuth.getToken() == null) {
			myUsernameView.setError(getString(R.string.error_field_required));
			focusView = myUsernameView;
			cancel = true;
		}

		if (cancel) {
			// There was an error; don't attempt login and focus the
			// form field with an error.
			focusView.requestFocus();
		} else {
			// Show a progress spinner, and kick off a background task to
			// perform the user login attempt.
			myLoginStatusMessageView.setText(R.string.login_progress_signing_in);
			// Hides the form while the task runs; onPostExecute or onCancelled make it visible
			// again.
			showProgress(true);
			myAuthTask = new UserLoginTask();
			myAuthTask.execute((Void) null);
		}
	}
	
	@Override
	public void onBackPressed(){
		// Back always reports RESULT_CANCELED with the same result extra that the success path
		// sets, so the caller can only tell the two apart by result code.
		Intent i = new Intent();
	    i.putExtra("result", true);
	    setResult(Activity.RESULT_CANCELED, i);
	    finish();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Called after the permission dialog from requestAppPermissions; login goes ahead whatever
		// the user granted or denied.
		attemptLogin();
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before anything else, so connection helpers used later in this method and by the
		// login task already have a context.
		ConnectionUtils.setContext(this);
		setContentView(R.layout.activity_login);

		// Set up the login form.
		SharedPreferences prefs = getApplicationContext().getSharedPreferences("loginSaved", MODE_PRIVATE);
		// Saved credentials from the loginSaved preferences; either may be null, and the matching
		// field then starts empty.
		final String username = prefs.getString("username", null);
		String password = prefs.getString("password", null);

		myUsername = username;
		myPassword = password;

		myUsernameView = (EditText) findViewById(R.id.username);

		myUsernameView.setText(myUsername);

		// The hint begins with a glyph from the icon font, so the field's typeface must be that
		// font for the glyph to render.
		myUsernameView.setTypeface(USQApplication.getFont("applicationIcon.ttf"));

		myUsernameView.setHint(getResources().getString(IconDictionary.getApplicationIcon("fonticon-user")) + "   " +"USERNAME");

		myPasswordView = (EditText) findViewById(R.id.password);

		myPasswordView.setTypeface(USQApplication.getFont("applicationIcon.ttf"));
		myPasswordView.setHint(getResources().getString(IconDictionary.getApplicationIcon("fonticon-key")) + "   " + "PASSWORD");

		// removes the Home button
		//set padding to position label correctly
		if (getActionBar() != null) {
			getActionBar().setDisplayShowHomeEnabled(false);
			setTitle("      " + getTitle());
		}
			
		if (ActivityManager.isUserAMonkey()){		// disable input when driven by a test monkey
			myUsernameView.setEnabled(false);
			myPasswordView.setEnabled(false);
		}
		
		myPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int id,
					KeyEvent keyEvent) {
				// The keyboard is hidden for every editor action, but only a done action or Enter
				// (IME_NULL) starts the permission check and login; returning false leaves other
				// actions to their default handling.
				InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				if(imm != null){
					imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
				}

				if (id == EditorInfo.IME_NULL || id == EditorInfo.IME_ACTION_DONE) {
					requestAppPermissions();
					return true;
				}
				return false;
			}
		});

		myPasswordView.setText(password);
		myLoginFormView = findViewById(R.id.login_form);
		myLoginStatusMessageView = (TextView) findViewById(R.id.login_status_message);
		
		findViewById(R.id.sign_in_button).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
						if(imm != null){
							imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
						}
						requestAppPermissions();
					}
				});
		
		OpenAuth myOpenAuth = new OpenAuth(this.getBaseContext());		
		// Logs in automatically when both saved credentials exist or a stored token has not
		// expired; this path calls attemptLogin directly and skips the permission request.
		if ((username != null && password != null) || (myOpenAuth.getToken() != null && !myOpenAuth.tokenExpired())) {
			attemptLogin();
		}
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("LOGOUT");
		
		myLogoutReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				LoginActivity.this.finish();
			}
		};
		
		registerReceiver(myLogoutReceiver, filter);
		Utils.applyCustomisations(this);
	}
	
	private void requestAppPermissions() {
		// If any of the three permissions is missing, all three are requested together and login
		// continues in onRequestPermissionsResult; otherwise login starts at once.
		if (!Utils.permissionGranted(Manifest.permission.CAMERA, LoginActivity.this.getBaseContext()) ||
				!Utils.permissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE, LoginActivity.this.getBaseContext()) ||
				!Utils.permissionGranted(Manifest.permission.ACCESS_FINE_LOCATION, LoginActivity.this.getBaseContext())) {
			Utils.requestPermission(LoginActivity.this, LoginActivity.this, new String[] {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION}, R.string.error_permission_camera_storage_location);
		} else {
			attemptLogin();
		}		
	}

	/**
	 * Shows the progress UI and hides the login form.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void showProgress(final boolean show) {
		// Simply show and hide the relevant UI components.
		myLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(myLogoutReceiver);
	}

	/**
	 * Represents an asynchronous login task used to authenticate
	 * the user.
	 */
	class UserLoginTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(Void... params) {
			// The returned status is either an HTTP code from HttpURLConnection or one of the
			// ResponseTypeStatic values, and onPostExecute tells them apart.
			return USQApplication.getUserAuthProvider().attemptLogon(Connection.getRoot(), myUsername, myPassword);
		}

		@Override
		protected void onPostExecute(final Integer success) {
				try{
					// Cleared first so that a retry started from one of the dialogs below can
					// launch a new task.
					myAuthTask = null;
					
					// Switching on the boxed result unboxes it, so a null result would throw and
					// end up in the catch below.
					switch (success){
						// Transient failures share a retry dialog whose subscription calls
						// attemptLogin again when it reports true.
						case ResponseTypeStatic.TIMEOUT:
							Utils.showRetryDialog(R.string.alert_error, R.string.alert_timeout,
									android.R.drawable.ic_dialog_alert,
									LoginActivity.this, getRetryResultSubscription());
							break;
						case ResponseTypeStatic.UNKNOWN_ERROR:
							Utils.showRetryDialog(R.string.alert_error, R.string.unknown_error,
									android.R.drawable.ic_dialog_alert,
									LoginActivity.this, getRetryResultSubscription());
							break;
						case ResponseTypeStatic.NO_RESPONSE:
							Utils.showRetryDialog(R.string.alert_error, R.string.alert_no_response,
									android.R.drawable.ic_dialog_alert,
									LoginActivity.this, getRetryResultSubscription());
							break;
						case ResponseTypeStatic.NOT_CONNECTED:
							Utils.showRetryDialog(R.string.not_connected_title, R.string.not_connected_login_message,
									android.R.drawable.ic_dialog_alert,
									LoginActivity.this, getRetryResultSubscription());
							break;
						case ResponseTypeStatic.INVALID_API_VERSION:
							AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);	
							
							// If GetRequiredClientAPIVersion returns 3 and
							// GetRequiredServerAPIVersion returns 4, the update-required message
							// is shown; 4 against 4, or 5 against 4, shows server incompatible
							// instead.
							int clientAPIIteration = Connection.GetRequiredClientAPIVersion();
							int serverAPIIteration = Connection.GetRequiredServerAPIVersion();
	
							if (clientAPIIteration < serverAPIIteration) {
								builder.setTitle(R.string.update_required);
								builder.setMessage(getText(R.string.update_required_msg));
							} else {
								builder.setTitle(R.string.server_incompatible);
								builder.setMessage(getText(R.string.server_incompatible_msg));
							}
							
							builder.setIcon(android.R.drawable.ic_dialog_alert);
							
							builder.setPositiveButton(R.string.ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog, int which) {
										}
									});
							AlertDialog alert = builder.create();
							alert.show();
							break;
						// A live success and a cached one both end the activity with RESULT_OK.
						case HttpURLConnection.HTTP_OK:
						case ResponseTypeStatic.FROM_CACHE:
							Intent proceedIntent = new Intent();
							proceedIntent.putExtra("result", true);
							setResult(Activity.RESULT_OK, proceedIntent);						
							finish();
							break;
						case ResponseTypeStatic.DISABLED:
							
							Utils.showDialog(R.string.alert_error, R.string.device_disabled, android.R.drawable.ic_dialog_alert, LoginActivity.this, null);
							break;
						case ResponseTypeStatic.UPGRADE_IN_PROGRESS:
							Utils.showDialog(R.string.alert_warning, R.string.upgrade_in_progress, android.R.drawable.ic_dialog_alert, LoginActivity.this, null);
							break;
						case ResponseTypeStatic.CERTIFICATION_ERROR:
							Utils.showDialog(R.string.alert_warning, R.string.certificate_error, android.R.drawable.ic_dialog_alert, LoginActivity.this, null);
							break;
						case ResponseTypeStatic.PING_FAILED:
						case ResponseTypeStatic.UNKNOWN_HOST:
						case HttpURLConnection.HTTP_MOVED_TEMP:
						case HttpURLConnection.HTTP_MOVED_PERM:
							
							// Ping failures, unknown hosts and redirects are all reported as an
							// unavailable site, with the ping.ashx address under the connection
							// root passed as the url argument.
							final Connection.SiteUnavailableDialog siteReceiverDialog = new Connection.SiteUnavailableDialog();
							Bundle bundle = new Bundle();
							bundle.putString("url", Connection.getRoot() + "/mobile/ping.ashx");
							siteReceiverDialog.setArguments(bundle);
							
							// The dialog is shown only while the activity is not finishing.
							LoginActivity.this.runOnUiThread(new Runnable() {
								public void run(){
									if (!LoginActivity.this.isFinishing()) {
										siteReceiverDialog.show(LoginActivity.this.getFragmentManager(), "siteunavailable");
									}
								}
							});
							break;
						case HttpURLConnection.HTTP_UNAUTHORIZED:						
							Utils.showDialog(R.string.alert_error, R.string.error_incorrect_credentials, android.R.drawable.ic_dialog_alert, LoginActivity.this, null);
							break;
						default:	// unhandled response code
							AlertDialog.Builder builder2 = new AlertDialog.Builder(LoginActivity.this);	
							builder2.setTitle(R.string.alert_error);
							// The raw code is appended to the message, so a 503 shows the
							// server-responded text followed by 503.
							builder2.setMessage(getString(R.string.server_responeded) + success);
							builder2.setIcon(android.R.drawable.ic_dialog_alert);
							builder2.setPositiveButton(R.string.ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog, int which) {
										}
									});
							AlertDialog alert2 = builder2.create();
							alert2.show();
							break;
					}
										  
					// Runs after every outcome, success included, so the keyboard is requested for
					// the password field and the form is made visible again even after finish was
					// just called.
					InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					if(imm != null){
						imm.showSoftInput(myPasswordView, 0);
					}
						
					showProgress(false);
				} catch(Exception e) {
					// An exception anywhere above skips the remaining steps, including restoring
					// the form, and is only logged.
					Logger.LogError(e);
				}
		}
		
		/**
		 * Each retry dialog gets a new subscription; only a true result triggers another login
		 * attempt.
		 */
		private Binding.Subscription<Boolean> getRetryResultSubscription(){
			return new Binding.Subscription<Boolean>(){
				@Override
				public void onDataChanged(Boolean result) {
					if(result){
						attemptLogin();
					}	
				}
			};
		}

		@Override
		protected void onCancelled() {
			// Does the same cleanup as onPostExecute, so a cancelled task does not block future
			// attempts.
			myAuthTask = null;
			showProgress(false);
		}
	}
}
