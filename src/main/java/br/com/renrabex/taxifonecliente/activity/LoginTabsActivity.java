/*
 * Shows the login, signup and corporate-signup tabs that the stored config allows, and runs the
 * sign-in flow that ends this screen. onCreate builds the ordered loginTabs list; the pager
 * adapter reads that list for fragments and titles, and showTab looks up page indices in it. For
 * Facebook login, checkFacebookLoginResultAndContinue fetches the Graph profile and asks the
 * server whether the Facebook id is known. It then calls authenticate or opens the signup screen.
 * authenticate logs in and refreshes config, then stores the account and moves on to the PIN, map
 * or data-confirmation screen. A broadcast of AUTHENTICATION_COMPLETED_ACTION also closes this
 * activity.
 */
package br.com.renrabex.taxifonecliente.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.widget.Toast;

import br.com.zenrodex.commons.utils.PreferencesUtils;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.TaxifoneClientApplication;
import br.com.renrabex.taxifonecliente.fragment.CorporateSignupFragment;
import br.com.renrabex.taxifonecliente.fragment.LoginFragment;
import br.com.renrabex.taxifonecliente.fragment.SignupFragment;
import br.com.renrabex.taxifonecliente.remote.model.CheckCorporateRegistryResponse;
import br.com.renrabex.taxifonecliente.remote.model.ConfigRequest;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.remote.model.GenericResponse;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;
import br.com.renrabex.taxifonecliente.remote.model.LoginResponse;
import br.com.renrabex.taxifonecliente.service.AuthenticationService;
import br.com.renrabex.taxifonecliente.service.ConfigService;
import br.com.renrabex.taxifonecliente.service.TaxifoneServiceClientFactory;
import br.com.renrabex.taxifonecliente.util.ApplicationNavigator;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.util.StringUtils;

import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class LoginTabsActivity extends AppCompatActivity {

	private static final String TAG = LoginTabsActivity.class
			.getSimpleName();

	public static final String TAB_LOGIN = "login";

	public static final String TAB_SIGNUP = "signup";

	public static final String TAB_CORPORATE = "corporate";

	/**
	 * Broadcast action this activity listens for; receiving it unregisters the receiver and
	 * finishes the screen.
	 */
	public static final String AUTHENTICATION_COMPLETED_ACTION = "authenticationCompletedAction";

	/**
	 * Optional intent extra; when present, its text is shown in an alert dialog at the end of
	 * onCreate.
	 */
	public static String EXTRA_IN_MESSAGE = "EXTRA_IN_MESSAGE";
	
	private Toolbar toolbar;

	private ViewPager viewPager;

	private SectionsPagerAdapter sectionsPagerAdapter;

	/**
	 * Ordered tab keys; a key's position here is its pager page index, so the adapter and showTab
	 * must both read this same list.
	 */
	private List<String> loginTabs;

	private TabLayout tabs;

	/**
	 * Registered in onCreate and unregistered in onReceive; onDestroy tries again and swallows the
	 * resulting error.
	 */
	private BroadcastReceiver authenticationCompletedReceiver;

	/**
	 * Request code for the PIN screen, matched in onActivityResult.
	 */
	private static final int REQUEST_CODE_VALIDATE_PIN = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_tabs_activity);
		toolbar = findViewById(R.id.actionbar_toolbar);
		setSupportActionBar(toolbar);
		ConfigResponse config = Preferences.getConfigResponse();
		String firstTab = config.getLoginTab();
		// The configured first tab falls back to login when it is null or names a tab the config
		// hides, e.g. loginTab "corporate" with showEmpresa false gives login first.
		if (firstTab == null || (firstTab.equals(TAB_SIGNUP) && !config.showParticular())
				|| (firstTab.equals(TAB_CORPORATE) && !config.showEmpresa())) {
			firstTab = TAB_LOGIN;
		}
		// The first tab goes in front, then the others in fixed order, with contains checks
		// preventing duplicates: first tab "signup" with both flags on gives [signup, login,
		// corporate].
		loginTabs = new ArrayList<>();
		loginTabs.add(firstTab);
		if (!loginTabs.contains(TAB_LOGIN)) {
			loginTabs.add(TAB_LOGIN);
		}
		if (config.showParticular()) {
			if (!loginTabs.contains(TAB_SIGNUP)) {
				loginTabs.add(TAB_SIGNUP);
			}
		}

		if (config.showEmpresa()) {
			if (!loginTabs.contains(TAB_CORPORATE)) {
				loginTabs.add(TAB_CORPORATE);
			}
		}

		sectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
		viewPager = findViewById(R.id.viewPager);
		viewPager.setAdapter(sectionsPagerAdapter);
		tabs = findViewById(R.id.tabStrip);
		tabs.setupWithViewPager(viewPager);

		// The Facebook SDK is initialised only when the config enables Facebook login.
		if (new AuthenticationService().isFacebookEnabled(config)) {
			FacebookSdk.sdkInitialize(this);
		}
		
		// Users who have logged in before open on the login tab instead of the configured first
		// tab.
		if(Preferences.user.getLoginDoneOnce()) {
			showTab(TAB_LOGIN);
		}

		authenticationCompletedReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Unregistering here means the later unregister in onDestroy throws, which is why
				// that call is wrapped in a try.
				unregisterReceiver(authenticationCompletedReceiver);
				finish();
			}
		};

		registerReceiver(authenticationCompletedReceiver,
				new IntentFilter(AUTHENTICATION_COMPLETED_ACTION));
		
		if (getIntent().hasExtra(EXTRA_IN_MESSAGE)) {
			String message = getIntent().getStringExtra(EXTRA_IN_MESSAGE);
			new AlertDialog.Builder(this)
		    .setTitle(R.string.message)
		    .setMessage(message)
		    .setPositiveButton(android.R.string.ok, null)
		    .show();
		}
	}

	/**
	 * Maps a tab key, ignoring case, to a new fragment instance; an empty or unrecognised key
	 * yields null.
	 */
	private Fragment createFragment(String tab) {
		Fragment fragment = null;
		if (!StringUtils.isNullOrEmpty(tab)) {
			if (tab.equalsIgnoreCase(TAB_LOGIN)) {
				fragment = LoginFragment.newInstance();
			} else if (tab.equalsIgnoreCase(TAB_SIGNUP)) {
				fragment = SignupFragment.newInstance();
			} else if (tab.equalsIgnoreCase(TAB_CORPORATE)) {
				fragment = CorporateSignupFragment.newInstance();
			}
		}
		return fragment;
	}
	
	/**
	 * Uses the same key matching as createFragment, returning a fixed title or null.
	 */
	private String getTabTitle(String tab) {
		String title = null;
		if (!StringUtils.isNullOrEmpty(tab)) {
			if (tab.equalsIgnoreCase(TAB_LOGIN)) {
				title = "Login";
			} else if (tab.equalsIgnoreCase(TAB_SIGNUP)) {
				title = "Cadastro";
			} else if (tab.equalsIgnoreCase(TAB_CORPORATE)) {
				title = "Corporativo";
			}
		}
		return title;
	}

	/**
	 * Does nothing when the tab is not in loginTabs, for example a tab hidden by config.
	 */
	public void showTab(String tab) {
		int page = loginTabs.indexOf(tab);
		if (page != -1) {
			viewPager.setCurrentItem(page);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// Throws IllegalArgumentException if onReceive already unregistered the receiver; the
			// exception is deliberately ignored.
			unregisterReceiver(authenticationCompletedReceiver);
		} catch (Exception e) {
			// do nothing
		}
	}

	/**
	 * Turns a Facebook login into an app login off the main thread. If the background step fails
	 * or gets no server response, a toast is shown. If the server knows the id, authenticate runs
	 * with the Facebook email, password "fb-" plus the id (id 123 gives "fb-123") and the id.
	 * Otherwise the signup screen opens prefilled with the Facebook id, name and email.
	 */
	public void checkFacebookLoginResultAndContinue(final LoginResult loginResult) {
		final LoginTabsActivity activity = this;
		new AsyncTask<Void, Void, LoginResponse>() {

			private ProgressDialog progressDialog;

			private boolean isError;

			private String facebookUserId;
			
			private String facebookUserName;

			private String facebookUserEmail;

			// Server answer to whether the Facebook id is already registered; stays null if the
			// background step throws.
			private GenericResponse getFacebookUserResponse;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				progressDialog = new ProgressDialog(activity, 0);
				progressDialog.setCancelable(false);
				progressDialog.setTitle(R.string.wait);
				progressDialog.setMessage(activity.getResources().getString(
						R.string.loading));
				progressDialog.show();
			}

			@Override
			protected LoginResponse doInBackground(Void... params) {
				try {
					// The Graph call blocks via executeAndWait, so the profile fields are filled
					// in before getFacebookUser reads facebookUserId.
					fetchFacebookUserDataAndContinue(loginResult);
					getFacebookUserResponse = TaxifoneServiceClientFactory.create()
							.getFacebookUser(facebookUserId);
				} catch (Exception e) {
					Log.e(TAG, "erro inesperado", e);
					isError = true;
				}
				return null;
			}

			private void fetchFacebookUserDataAndContinue(LoginResult loginResult) {
				GraphRequest request = GraphRequest.newMeRequest(
				        loginResult.getAccessToken(),
				        new GraphRequest.GraphJSONObjectCallback() {
				            @Override
				            public void onCompleted(JSONObject jsonObject, GraphResponse response) {
				            	try {
									facebookUserId = jsonObject.getString("id");
									facebookUserName = jsonObject.getString("name");
									facebookUserEmail = jsonObject.getString("email");
								} catch (Exception e) {
									// Fields are read in order, so a missing one leaves it and the
									// later ones null; no "email" keeps id and name but leaves the
									// email null.
									Log.e(TAG, "erro inesperado");
								}
				            }
				        });
				Bundle parameters = new Bundle();
				parameters.putString("fields", "name,email");
				request.setParameters(parameters);
				// This makes the request synchronously on the background thread.
				request.executeAndWait();

			}

			@Override
			protected void onCancelled() {
				if (progressDialog != null) {
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}
			}

			@Override
			protected void onPostExecute(LoginResponse loginResponse) {
				if (!isCancelled()) {
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					// Reached on an exception or when no server answer was obtained.
					if (isError || getFacebookUserResponse == null) {
						Toast.makeText(activity, R.string.login_error,
								Toast.LENGTH_SHORT).show();
					} else {
						if (getFacebookUserResponse.isStatusSuccess()) {
							authenticate(facebookUserEmail, "fb-" + facebookUserId, facebookUserId);
						} else {
							new ApplicationNavigator(activity).showSignupScreen(
									true, facebookUserId, facebookUserName, facebookUserEmail);
						}
					}
				}
			}

		}.execute();
	}

	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return createFragment(loginTabs.get(position));
		}

		@Override
		public int getCount() {
			return loginTabs.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return getTabTitle(loginTabs.get(position));
		}

	}

	/**
	 * Builds a login request and calls loginSync in the background; on a successful login it also
	 * fetches and saves config before returning. onPostExecute then chooses: a toast on error, PIN
	 * validation, the server's error message, or storing the account and leaving this screen.
	 */
	public void authenticate(final String user, final String password, final String facebookUserId) {
		final LoginRequest loginRequest = new LoginRequest();
		loginRequest.setAction(LoginRequest.ACTION_LOGIN);
		loginRequest.setEmail(user);
		loginRequest.setPassword(password);
		loginRequest.setFacebookUserId(facebookUserId);

		final LoginTabsActivity activity = this;
		new AsyncTask<Void, Void, LoginResponse>() {

			private ProgressDialog progressDialog;

			private boolean isError;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				progressDialog = new ProgressDialog(activity, 0);
				progressDialog.setCancelable(false);
				progressDialog.setTitle(R.string.wait);
				progressDialog.setMessage(activity.getResources().getString(
						R.string.loading));
				progressDialog.show();
			}

			@Override
			protected LoginResponse doInBackground(Void... params) {
				LoginResponse loginResponse = null;
				try {
					// A null response or a failure in the config calls lands in the catch, so the
					// user sees the generic login error even if login itself succeeded.
					loginResponse = TaxifoneServiceClientFactory.create().loginSync(loginRequest);
					if (loginResponse.isStatusSuccess()) {
						ConfigService configService = new ConfigService();
						ConfigRequest configRequest = configService
								.createConfigRequest(loginResponse);
						ConfigResponse configResponse = TaxifoneServiceClientFactory.create()
								.configSync(configRequest);
						// The config is saved on the background thread, before onPostExecute acts
						// on the successful login.
						configService.saveConfig(configResponse);
					}
				} catch (Exception e) {
					Log.e(TAG, "erro ao chamar serviço", e);
					isError = true;
					loginResponse = null;
				}
				return loginResponse;
			}

			@Override
			protected void onCancelled() {
				if (progressDialog != null) {
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}
			}

			@Override
			protected void onPostExecute(LoginResponse loginResponse) {
				if (!isCancelled()) {
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					if (isError) {
						Toast.makeText(activity, R.string.login_error,
								Toast.LENGTH_SHORT).show();
					} else {
						// The request and the server-issued pin are stored under "account" and
						// "pin" before the PIN screen starts; onActivityResult continues to the
						// map on RESULT_OK.
						if (loginResponse.isStatusPinNotValidated()) {
							PreferencesUtils.setObject("account", loginRequest);
							PreferencesUtils.setString("pin", loginResponse.getPin());
							validatePin();
						} else if (!loginResponse.isStatusSuccess()) {
							String errorMessage = loginResponse.getError();
							if (StringUtils.isNullOrEmpty(errorMessage)) {
								// Falls back to the generic login error text when the server sends
								// none.
								errorMessage = LoginTabsActivity.this
								.getResources().getString(R.string.login_error);
							}
							Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show();
						} else {

							// Copies profile data from the response into the request so the stored
							// "account" object holds it; corporate accounts also get company id,
							// re and the company list.
							loginRequest.setMobile(loginResponse.getMobile());
							loginRequest.setName(loginResponse.getName());
							loginRequest.setGender(loginResponse.getGender());
							loginRequest.setCpf(loginResponse.getCpf());
							if (loginResponse.isAccountTypeCorporate()) {
								loginRequest.setCompanyid(loginResponse.getCompanyid());
								loginRequest.setRe(loginResponse.getRe());
								loginRequest.setEmpresasSerializadas(loginResponse.getEmpresas());
							}

							PreferencesUtils.setObject("account", loginRequest);
							// Account type 1 marks corporate accounts and 2 all others;
							// account_status is set to 2.
							int accountType = loginResponse.isAccountTypeCorporate() ? 1 : 2;
							PreferencesUtils.setInt("account_type", accountType);
							PreferencesUtils.setInt("account_status", 2);
							Preferences.user.setLoginResponse(loginResponse);
							Preferences.user.setLoginDoneOnce(true);
							TaxifoneClientApplication.setLoginDoneInCurrentSession(true);
							
							// Reads back the object just stored: a non-empty mobile opens the map.
							// Otherwise the confirmation screen receives name, email, password and
							// mobile, plus company id and re for corporate accounts.
							LoginRequest existingLoginRequest = PreferencesUtils.getObject("account", LoginRequest.class);
							if (existingLoginRequest != null && !StringUtils.isNullOrEmpty(existingLoginRequest.getMobile())) {
								new ApplicationNavigator(activity).showMapScreen();
							} else {
								String password = loginRequest.getPassword();
								CheckCorporateRegistryResponse checkCorporateRegistryResponse = new CheckCorporateRegistryResponse();
								checkCorporateRegistryResponse.setName(loginResponse.getName());
								checkCorporateRegistryResponse.setEmail(loginResponse.getEmail());
								checkCorporateRegistryResponse.setPassword(password);
								checkCorporateRegistryResponse.setMobile(loginResponse.getMobile());
								
								Intent intent = new Intent(activity, ConfirmCorporateRegistryDataActivity.class);
								intent.putExtra(ConfirmCorporateRegistryDataActivity.EXTRA_IN_CHECK_CORPORATE_REGISTRY_RESPONSE, checkCorporateRegistryResponse);
								intent.putExtra(ConfirmCorporateRegistryDataActivity.EXTRA_IN_ACCOUNT_TYPE, accountType);
								if (accountType == 1) {
									intent.putExtra(ConfirmCorporateRegistryDataActivity.EXTRA_IN_COMPANY_ID, loginResponse.getCompanyid());
									intent.putExtra(ConfirmCorporateRegistryDataActivity.EXTRA_IN_RE, loginResponse.getRe());
								}
								intent.putExtra(ConfirmCorporateRegistryDataActivity.EXTRA_IN_PASSWORD, password);
								activity.startActivity(intent);
							}
							// This screen is finished in both branches, so the back button does
							// not return to login.
							activity.finish();
						}
					}
				}
			}

		}.execute();
	}

	public void validatePin() {
		Intent intent = new Intent(this, PinValidationActivity.class);
		startActivityForResult(intent, REQUEST_CODE_VALIDATE_PIN);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other result, such as a cancelled PIN screen, leaves the login tabs open.
		if (requestCode == REQUEST_CODE_VALIDATE_PIN && resultCode == RESULT_OK) {
			new ApplicationNavigator(LoginTabsActivity.this).showMapScreen();
			finish();
		}
	}
}
