/*
 * Drives the sign-in screen: email and password login, optional Facebook login, and links to
 * signup, password recovery and corporate login. At startup it fills in the email from the saved
 * "account" LoginRequest and hides the signup and corporate buttons according to the saved
 * "config". Both login paths end in authenticate(email, password, facebookUserId). That method
 * runs the login call and then a config refresh in a background task, saves the account data, and
 * opens either the map screen or the registration-confirmation screen. A broadcast receiver
 * registered in onCreate closes this screen and opens HomeActivity when the
 * authentication-completed action arrives. onReceive, finish and onDestroy each try to unregister
 * it, and they swallow the error once it is already gone.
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
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import br.com.zenrodex.commons.utils.PreferencesUtils;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.TaxifoneClientApplication;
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
import br.com.renrabex.taxifonecliente.util.UiUtils;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    /**
     * Intent action the receiver listens for; on receipt this screen closes itself and starts
     * HomeActivity.
     */
    public static final String AUTHENTICATION_COMPLETED_ACTION = "authenticationCompletedAction";
    private static final String TAG = LoginActivity.class.getSimpleName();

    private EditText emailEditText;
    private Switch passwordSwitch;
    private EditText passwordEditText;
    private LoginButton facebookLoginButton;
    /**
     * Created only in setupFacebookLogin. onActivityResult forwards results to it so the
     * LoginButton callback can fire.
     */
    private CallbackManager facebookCallbackManager;

    /**
     * Registered in onCreate. The first of onReceive, finish and onDestroy to run unregisters it,
     * and later attempts throw exceptions that are caught.
     */
    private BroadcastReceiver authenticationCompletedReceiver;
    private Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);


        toolbar = findViewById(R.id.actionbar_toolbar);
        setSupportActionBar(toolbar);

        emailEditText = findViewById(R.id.emailEditText);
        // This is the object that a successful login stores at the "account" key. It is null
        // before any login, and then the email field stays empty.
        LoginRequest existingLoginRequest = PreferencesUtils.getObject("account", LoginRequest.class);
        if (existingLoginRequest != null) {
            emailEditText.setText(existingLoginRequest.getEmail());
        }
        passwordEditText = findViewById(R.id.passwordEditText);

        passwordSwitch = findViewById(R.id.passwordSwitch);
        passwordSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                togglePass(isChecked, passwordEditText);
            }
        });

        //parse config
        ConfigResponse config = PreferencesUtils.getObject("config", ConfigResponse.class);
        // showParticular controls the private signup button and showEmpresa the corporate button;
        // each is hidden with GONE when its flag is false.
        if (!config.showParticular()) {
            findViewById(R.id.createAccountButton).setVisibility(View.GONE);
        }
        if (!config.showEmpresa()) {
            findViewById(R.id.corporateRegistryButton).setVisibility(View.GONE);
        }

        findViewById(R.id.authenticateButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                authenticate();
            }
        });

        findViewById(R.id.forgotPasswordButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent passwordRecoveryIntent = new Intent(LoginActivity.this, ForgotPasswordActivity.class);
                startActivity(passwordRecoveryIntent);
            }
        });

        findViewById(R.id.createAccountButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the email typed so far into the signup screen.
                new ApplicationNavigator(LoginActivity.this).showSignupScreen(true, emailEditText.getText().toString());
            }
        });

        facebookLoginButton = findViewById(R.id.facebookLoginButton);
        // Facebook login is wired up only when the app id resource is non-empty. Otherwise the
        // button gets no callback and facebookCallbackManager stays null.
        if (!StringUtils.isNullOrEmpty(getResources().getString(R.string.facebook_app_id))) {
            setupFacebookLogin();
        }

        findViewById(R.id.corporateRegistryButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent corporateLoginIntent = new Intent(LoginActivity.this, CorporateLoginActivity.class);
                startActivity(corporateLoginIntent);
            }
        });

        authenticationCompletedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Unregisters first, so the receiver cannot fire a second time. The finish call
                // that follows then tries again, and its exception is swallowed.
                unregisterReceiver(authenticationCompletedReceiver);
                finish();
                Intent goToHomeActivityIntent = new Intent(LoginActivity.this, HomeActivity.class);
                startActivity(goToHomeActivityIntent);
            }
        };
        IntentFilter authenticationCompletedActionFilter = new IntentFilter(AUTHENTICATION_COMPLETED_ACTION);
        // Registered for the activity's whole lifetime rather than only while it is in front, so
        // the broadcast is still caught while another screen such as signup is showing.
        registerReceiver(authenticationCompletedReceiver, authenticationCompletedActionFilter);
    }

    /**
     * Checked removes the transformation so the password shows as plain text; unchecked restores
     * PasswordTransformationMethod, which masks it again.
     */
    private void togglePass(boolean isChecked, EditText passwordEditText) {
        if (isChecked)
            passwordEditText.setTransformationMethod(null);
        else passwordEditText.setTransformationMethod(new PasswordTransformationMethod());
    }

    @Override
    protected void onStart() {
        super.onStart();
        AuthenticationService authenticationService = new AuthenticationService();
        // Runs on every start. Whenever the service reports no saved user and password,
        // logoutFromFacebook is called.
        if (!authenticationService.thereAreUserAndPasswordSaved()) {
            authenticationService.logoutFromFacebook(LoginActivity.this);
        }
    }

    /**
     * Checks run in this order: empty email, badly formed email, empty password. Each failure
     * shows a dialog and returns, so only the first problem is reported.
     */
    private void authenticate() {
        UiUtils.hideKeyboard(LoginActivity.this);

        String email = emailEditText.getText().toString();
        if (email.isEmpty()) {
            new AlertDialog.Builder(LoginActivity.this)
                    .setTitle(R.string.attention)
                    .setMessage(R.string.email_required)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            return;
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            new AlertDialog.Builder(LoginActivity.this)
                    .setTitle(R.string.attention)
                    .setMessage(R.string.email_invalid)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            return;
        }
        String password = passwordEditText.getText().toString();
        if (password.isEmpty()) {
            new AlertDialog.Builder(LoginActivity.this)
                    .setTitle(R.string.attention)
                    .setMessage(R.string.password_required)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            return;
        }

        // The typed password is never sent; its SHA-1 hash string is sent instead. If that string
        // is longer than 20 characters, only its first 20 are kept and uppercased. A string of 20
        // or fewer characters is passed on unchanged and not uppercased.
        String encryptedPassword = StringUtils.toSha1Hash(password);
        if (encryptedPassword.length() > 20) {
            encryptedPassword = encryptedPassword.substring(0, 20).toUpperCase();
        }
        // A null facebookUserId marks this as an email and password login.
        authenticate(email, encryptedPassword, null);
    }

    /**
     * Shared by both paths. The email path passes the trimmed hash and a null id; the Facebook
     * path passes "fb-" plus the Facebook id and the id itself.
     */
    private void authenticate(String email, String encryptedPassword, String facebookUserId) {
        // Declared final so the task can add profile fields from the response and then save the
        // whole object.
        final LoginRequest loginRequest = new LoginRequest();
        loginRequest.setAction(LoginRequest.ACTION_LOGIN);
        loginRequest.setEmail(email);
        loginRequest.setPassword(encryptedPassword);
        loginRequest.setFacebookUserId(facebookUserId);

        final Activity activity = this;

        new AsyncTask<Void, Void, LoginResponse>() {
            private ProgressDialog progressDialog;
            // Set in doInBackground and read in onPostExecute. AsyncTask makes values written in
            // the background visible to the UI-thread callback.
            private boolean isError;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Because the dialog cannot be cancelled, the user cannot interact with the screen
                // until onPostExecute or onCancelled dismisses it.
                progressDialog = new ProgressDialog(activity, 0);
                progressDialog.setCancelable(false);
                progressDialog.setTitle(R.string.wait);
                progressDialog.setMessage(activity.getResources().getString(R.string.loading));
                progressDialog.show();
            }

            @Override
            protected LoginResponse doInBackground(Void... params) {
                LoginResponse response = null;
                try {
                    response = TaxifoneServiceClientFactory.create().loginSync(loginRequest);
                    // Config is fetched only after a successful login, and the request is built
                    // from that login response. An exception from either call marks the attempt as
                    // an error and drops the login response, even when the login itself succeeded.
                    if (response.isStatusSuccess()) {
                        ConfigService configService = new ConfigService();
                        ConfigRequest configRequest = configService.createConfigRequest(response);
                        ConfigResponse updatedConfigResponse = TaxifoneServiceClientFactory.create().configSync(configRequest);
                        configService.saveConfig(updatedConfigResponse);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "erro ao chamar serviço", e);
                    isError = true;
                    response = null;
                }
                return response;
            }

            @Override
            protected void onCancelled() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            @Override
            protected void onPostExecute(LoginResponse response) {
                if (isCancelled()) {
                    return;
                }

                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // When isError is false, response is non-null. A null from loginSync would throw
                // at isStatusSuccess, and that exception is caught and counted as an error.
                if (isError) {
                    Toast.makeText(activity, R.string.login_error, Toast.LENGTH_SHORT).show();
                    return;
                }

                // The server rejected the login: its error text is shown, or the generic
                // login_error string when that text is null or empty.
                if (!response.isStatusSuccess()) {
                    String message = response.getError();
                    if (StringUtils.isNullOrEmpty(message)) {
                        message = getResources().getString(R.string.login_error);
                    }

                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                    return;
                }

                // Profile fields from the response are copied onto the request, so the saved
                // "account" holds both the credentials that were sent and the profile. Company id,
                // RE and the company list are added only for corporate accounts.
                loginRequest.setMobile(response.getMobile());
                loginRequest.setName(response.getName());
                loginRequest.setGender(response.getGender());
                loginRequest.setCpf(response.getCpf());
                if (response.isAccountTypeCorporate()) {
                    loginRequest.setCompanyid(response.getCompanyid());
                    loginRequest.setRe(response.getRe());
                    loginRequest.setEmpresasSerializadas(response.getEmpresas());
                }
                // The saved object includes the password value that was sent: the trimmed hash, or
                // "fb-" plus the id for Facebook logins.
                PreferencesUtils.setObject("account", loginRequest);

                // 1 = corporate account, 2 = private account
                int accountType = response.isAccountTypeCorporate() ? 1 : 2;
                PreferencesUtils.setInt("account_type", accountType);
                PreferencesUtils.setInt("account_status", 2);
                Preferences.user.setLoginResponse(response);

                //indica que houve login durante o ciclo de vida da aplicacao
                TaxifoneClientApplication.setLoginDoneInCurrentSession(true);

                // Reads back the object saved just above, so this test is really on
                // response.getMobile(). With a mobile number the user goes to the map; without
                // one, to the confirmation screen to complete the registration data.
                LoginRequest existingLoginRequest = PreferencesUtils.getObject("account", LoginRequest.class);
                if (existingLoginRequest != null && !StringUtils.isNullOrEmpty(existingLoginRequest.getMobile())) {
                    new ApplicationNavigator(activity).showMapScreen();
                } else {
                    // The same value goes both into the data object and into its own
                    // EXTRA_IN_PASSWORD extra.
                    String password = loginRequest.getPassword();
                    CheckCorporateRegistryResponse data = new CheckCorporateRegistryResponse();
                    data.setName(response.getName());
                    data.setEmail(response.getEmail());
                    data.setPassword(password);
                    data.setMobile(response.getMobile());

                    Intent confirmCorporateRegistryDataIntent = new Intent(activity, ConfirmCorporateRegistryDataActivity.class);
                    confirmCorporateRegistryDataIntent.putExtra(ConfirmCorporateRegistryDataActivity.EXTRA_IN_CHECK_CORPORATE_REGISTRY_RESPONSE, data);
                    confirmCorporateRegistryDataIntent.putExtra(ConfirmCorporateRegistryDataActivity.EXTRA_IN_ACCOUNT_TYPE, accountType);
                    // Company id and RE are sent only when accountType is 1 (corporate), matching
                    // the fields copied onto the request above.
                    if (accountType == 1) {
                        confirmCorporateRegistryDataIntent.putExtra(ConfirmCorporateRegistryDataActivity.EXTRA_IN_COMPANY_ID, response.getCompanyid());
                        confirmCorporateRegistryDataIntent.putExtra(ConfirmCorporateRegistryDataActivity.EXTRA_IN_RE, response.getRe());
                    }
                    confirmCorporateRegistryDataIntent.putExtra(ConfirmCorporateRegistryDataActivity.EXTRA_IN_PASSWORD, password);

                    startActivity(confirmCorporateRegistryDataIntent);
                }
                // Reached on both success branches, so the login screen leaves the back stack. The
                // error branches return earlier and keep the screen open for another try.
                finish();
            }

        }.execute((Void[]) null);
    }

    private void setupFacebookLogin() {
        // The SDK is initialised before the callback manager is created and the button is
        // registered.
        FacebookSdk.sdkInitialize(getApplicationContext());

        facebookCallbackManager = CallbackManager.Factory.create();
        // Asks for the email permission because the Graph request later reads the "email" field.
        facebookLoginButton.setReadPermissions("email");
        facebookLoginButton.registerCallback(facebookCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                checkFacebookLoginResultAndContinue(loginResult);
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
                // Errors are only logged; the user sees no message.
                Log.e(TAG, "erro inesperado", error);
            }
        });
    }

    /**
     * First asks the Graph API for the user's id, name and email, then asks the backend about that
     * Facebook id. On a success status it logs in through authenticate; otherwise it opens signup
     * with the Facebook data filled in.
     */
    private void checkFacebookLoginResultAndContinue(final LoginResult loginResult) {
        final Activity activity = this;

        new AsyncTask<Void, Void, LoginResponse>() {
            private String facebookUserId;
            private ProgressDialog progressDialog;
            private boolean isError;
            private GenericResponse getFacebookUserResponse;
            private String facebookUserName;
            private String facebookUserEmail;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = new ProgressDialog(activity, 0);
                progressDialog.setCancelable(false);
                progressDialog.setTitle(R.string.wait);
                progressDialog.setMessage(activity.getResources().getString(R.string.loading));
                progressDialog.show();
            }

            @Override
            protected LoginResponse doInBackground(Void... params) {
                try {
                    // executeAndWait blocks this background thread until the Graph response
                    // arrives. The id used in the next call comes from that request's callback.
                    fetchFacebookUserDataAndContinue(loginResult);

                    getFacebookUserResponse = TaxifoneServiceClientFactory.create().getFacebookUser(facebookUserId);
                } catch (Exception ex) {
                    Log.e(TAG, "erro inesperado", ex);
                    isError = true;
                }

                return null;
            }

            private void fetchFacebookUserDataAndContinue(LoginResult loginResult) {
                GraphRequest request = GraphRequest.newMeRequest(
                        loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                try {
                                    // The fields are read in the order id, name, email. If a later
                                    // field is missing, getString throws, and the fields already
                                    // read keep their values while the rest stay null.
                                    facebookUserId = object.getString("id");
                                    facebookUserName = object.getString("name");
                                    facebookUserEmail = object.getString("email");
                                } catch (Exception ex) {
                                    Log.e(TAG, "erro inesperado");
                                }
                            }
                        });

                Bundle parameters = new Bundle();
                parameters.putString("fields", "name,email");
                request.setParameters(parameters);

                request.executeAndWait();
            }

            @Override
            protected void onCancelled() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            @Override
            protected void onPostExecute(LoginResponse response) {
                if (isCancelled()) {
                    return;
                }

                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // A thrown exception and a missing backend response both end in the same generic
                // login_error toast.
                if (isError || getFacebookUserResponse == null) {
                    Toast.makeText(activity, R.string.login_error, Toast.LENGTH_SHORT).show();
                    return;
                }

                if (getFacebookUserResponse.isStatusSuccess()) {
                    // Reuses the normal login flow with "fb-" plus the id in place of a hashed
                    // password; for example, id 123 is sent as "fb-123".
                    authenticate(facebookUserEmail, "fb-" + facebookUserId, facebookUserId);
                } else {
                    // A non-success status from the backend leads to signup, prefilled with the
                    // Facebook id, name and email.
                    new ApplicationNavigator(LoginActivity.this).showSignupScreen(true, facebookUserId, facebookUserName, facebookUserEmail);
                }
            }

        }.execute((Void[]) null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // the callback manager only exists when a Facebook app id is configured
        if (facebookCallbackManager != null) {
            // Forwarding the result lets the LoginButton callback run; without it, onSuccess would
            // never be called.
            facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void finish() {
        try {
            // Unregistering here also covers the case where finish comes from onReceive, which has
            // already unregistered; that second attempt throws and is ignored.
            unregisterReceiver(authenticationCompletedReceiver);
        } catch (Exception ex) {
            //noop, only unregister if registered
        }

        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Covers the case where the activity is destroyed without finish having been called,
            // so the receiver does not stay registered after the activity is gone.
            unregisterReceiver(authenticationCompletedReceiver);
        } catch (Exception ex) {
            //noop, only unregister if registered
        }
    }
}
