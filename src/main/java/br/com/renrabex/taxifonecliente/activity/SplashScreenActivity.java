/*
 * Splash screen that waits briefly, fetches the remote configuration and then sends the user to
 * the right screen: login, set-password, PIN validation, corporate data confirmation or the map.
 * onStart posts the flow on the shared handler and onStop removes anything still pending on it, so
 * the flow restarts each time the activity becomes visible. On config success a sponsor image may
 * be shown from a cached file or downloaded for later use, and routing is delayed while it is on
 * screen. The saved account under the "account" preference decides whether an automatic login is
 * tried, and its password decides which login check runs.
 */
package br.com.renrabex.taxifonecliente.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import br.com.zenrodex.commons.utils.PreferencesUtils;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.TaxifoneClientApplication;
import br.com.renrabex.taxifonecliente.androidservice.InstanceService;
import br.com.renrabex.taxifonecliente.androidservice.RegistrationIntentService;
import br.com.renrabex.taxifonecliente.remote.model.CheckAuthRequest;
import br.com.renrabex.taxifonecliente.remote.model.CheckAuthResponse;
import br.com.renrabex.taxifonecliente.remote.model.CheckCorporateRegistryResponse;
import br.com.renrabex.taxifonecliente.remote.model.ConfigRequest;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;
import br.com.renrabex.taxifonecliente.remote.model.LoginResponse;
import br.com.renrabex.taxifonecliente.remote.service.OriginalServiceResultHandler;
import br.com.renrabex.taxifonecliente.remote.service.TaxifoneServiceClient;
import br.com.renrabex.taxifonecliente.remote.util.LogUtil;
import br.com.renrabex.taxifonecliente.service.ConfigService;
import br.com.renrabex.taxifonecliente.service.TaxifoneServiceClientFactory;
import br.com.renrabex.taxifonecliente.util.ApplicationNavigator;
import br.com.renrabex.taxifonecliente.util.GooglePlayServicesUtils;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.util.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Calendar;

/**
 * Entry activity that decides where the user goes; it finishes itself once it has handed off to
 * another screen.
 */
public class SplashScreenActivity extends AppCompatActivity {
    /**
     * Request code used by startActivityForResult for PIN validation and matched in
     * onActivityResult.
     */
    private static final int REQUEST_CODE_VALIDATE_PIN = 0;
    /**
     * Optional message in the launching intent; it is forwarded to the login tabs or to the map
     * screen, whichever is opened.
     */
    public static String EXTRA_IN_MESSAGE = "EXTRA_IN_MESSAGE";
    /**
     * Delay in milliseconds before the config request is sent.
     */
    private static final int SPLASH_DURATION = 500;
    /**
     * Preference key for the full URL of the last sponsor image downloaded without error; it is
     * compared with the server's current address to decide whether the cached file can be reused.
     */
    private static final String SPONSOR_IMAGE_PREFS_KEY = "SPONSOR_IMAGE";
    /**
     * File name of the cached sponsor image inside the app's private files directory.
     */
    private static final String SPONSOR_IMAGE_FILE = "sponsor_image";

    private LinearLayout mainLayout;
    private TextView textCopyrights;
    /**
     * Created while the activity is constructed on the main thread, so its runnables run there;
     * both the splash delay and the sponsor delay are posted here, which lets onStop cancel them
     * together.
     */
    private final Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen_activity);

        mainLayout = findViewById(R.id.main_layout);
        textCopyrights = findViewById(R.id.text_copyrights);
        try {
            // Built from the device's current calendar year; a failure only logs and leaves the
            // layout's default text.
            textCopyrights.setText("Acme Labs \u00a9" + Calendar.getInstance().get(Calendar.YEAR));
        } catch (Exception e) {
            Log.e("Error to get YEAR", e.toString());
        }

        // Started on every creation of the activity, independently of the config and login flow.
        startService(InstanceService.createIntent(this));
    }

    @Override
    public void onStart() {
        super.onStart();

        // Sent empty when there is no saved account; otherwise filled inside the delayed runnable.
        final ConfigRequest configRequest = new ConfigRequest();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // The delayed runnable can fire after the user has left; nothing is requested once
                // the activity is finishing.
                if (isFinishing()) {
                    return;
                }
                // Null on a fresh install or after the account was cleared; the same object is
                // later passed to login and showSponsorImage.
                final LoginRequest loginRequest = PreferencesUtils.getObject("account", LoginRequest.class);
                if (loginRequest != null) {
                    configRequest.setCompanyId(loginRequest.getCompanyid());
                    configRequest.setRe(loginRequest.getRe());
                    configRequest.setMobile(loginRequest.getMobile());
                }

                // Asynchronous call; the next step is chosen in onSucess or onFailure.
                TaxifoneServiceClientFactory.create().config(configRequest, new OriginalServiceResultHandler() {

                    @Override
                    public void onSucess(Object resultObject) {
                        // The handler delivers an untyped result, so it is cast to the config
                        // model expected from this call.
                        ConfigResponse response = (ConfigResponse) resultObject;

                        ConfigService configService = new ConfigService();
                        // Config is persisted before any routing so the next screens can read it.
                        configService.saveConfig(response);

                        showSponsorImage(loginRequest, response);
                    }

                    @Override
                    public void onFailure(String msg) {

                        // Without a server answer, the default ConfigResponse instance is stored
                        // under "config" so later reads still find a value.
                        PreferencesUtils.setObject("config", ConfigResponse.getInstance());

                        // Without a saved password the login screen is shown directly. The success
                        // path instead goes through showSponsorImage, which calls login even with
                        // an empty password and so reaches the check_auth branch.
                        if (loginRequest == null || StringUtils.isNullOrEmpty(loginRequest.getPassword())) {
                            showLoginScreen();
                            finish();
                        } else {
                            login(loginRequest);
                        }
                    }
                });
            }
        }, SPLASH_DURATION);

        // Push registration is only started when Play Services is reported available.
        if (GooglePlayServicesUtils.checkPlayServices(this)) {
            // Start the registration service.
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }

        // Global flag so other parts of the app can tell the splash has run in this process.
        TaxifoneClientApplication.splashScreenActivityShown = true;
    }

    /**
     * Removes every pending runnable, including the sponsor-image delay; running AsyncTasks and
     * the config request are not cancelled.
     */
    @Override
    public void onStop() {
        super.onStop();
        // onStart posts the flow again
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Opens signup and removes the splash from the back stack.
     */
    private void showSignupScreen() {
        Intent myIntent = new Intent(SplashScreenActivity.this, SignupActivity.class);
        SplashScreenActivity.this.startActivity(myIntent);

        finish();
    }

    /**
     * The saved password picks the check. When it is empty, the server is asked whether the
     * company, RE, mobile and Facebook id still match an account. Otherwise a normal email and
     * password login runs. Both calls use the synchronous client inside an AsyncTask.
     */
    private void login(final LoginRequest loginRequest) {
        if (StringUtils.isNullOrEmpty(loginRequest.getPassword())) {
            //check_auth
            new AsyncTask<Void, Void, CheckAuthResponse>() {
                // Set in doInBackground and read in onPostExecute; AsyncTask runs them in that
                // order, so the value written in the background is seen on the main thread.
                private boolean isError;

                @Override
                protected CheckAuthResponse doInBackground(Void... params) {
                    CheckAuthResponse result = null;
                    try {
                        CheckAuthRequest checkAuthRequest = new CheckAuthRequest(loginRequest.getCompanyid(),
                                loginRequest.getRe(), loginRequest.getMobile(), loginRequest.getFacebookUserId());

                        TaxifoneServiceClient ts = TaxifoneServiceClientFactory.create();
                        // Blocking call, acceptable because this runs on the AsyncTask worker
                        // thread.
                        result = ts.checkAuthSync(checkAuthRequest);

                    } catch (Exception e) {
                        Log.e(LogUtil.getTag(TaxifoneServiceClient.class), "erro ao chamar servi\u00e7o", e);
                        isError = true;
                    }

                    return result;
                }

                @Override
                protected void onPostExecute(CheckAuthResponse result) {
                    // A cancelled task must not start new screens.
                    if (!this.isCancelled()) {
                        if (isError) {
                            showLoginScreen();
                            Toast.makeText(SplashScreenActivity.this, R.string.check_auth_error,
                                    Toast.LENGTH_SHORT).show();
                        } else if (result != null && result.isAuthDataOk()) {
                            // When auth data matches, the user goes on to choose a password, with
                            // the server's email prefilled if one was returned.
                            showSetPasswordScreen(result.getEmail());
                            finish();
                        } else {
                            showLoginScreen();
                            finish();
                        }
                    }
                }
            }.execute();

        } else {

            new AsyncTask<Void, Void, LoginResponse>() {
                // Same error-flag pattern as the check_auth task.
                private boolean isError;

                @Override
                protected LoginResponse doInBackground(Void... params) {
                    LoginResponse result = null;
                    try {
                        // A fresh request carries only the action, email and password; the other
                        // saved account fields are not sent.
                        LoginRequest loginInformation = new LoginRequest();
                        loginInformation.setAction(LoginRequest.ACTION_LOGIN);
                        loginInformation.setEmail(loginRequest.getEmail());
                        loginInformation.setPassword(loginRequest.getPassword());

                        TaxifoneServiceClient ts = TaxifoneServiceClientFactory.create();
                        result = ts.loginSync(loginInformation);

                    } catch (Exception e) {
                        Log.e(LogUtil.getTag(TaxifoneServiceClient.class), "erro ao chamar servi\u00e7o", e);
                        isError = true;
                    }

                    return result;
                }

                @Override
                protected void onPostExecute(LoginResponse result) {
                    if (!this.isCancelled()) {
                        if (isError) {
                            // When the activity is already finishing, only a toast is shown and
                            // the login screen opens at once. Otherwise a dialog waits for OK
                            // before opening it.
                            if (isFinishing()) {
                                Toast.makeText(SplashScreenActivity.this,
                                        R.string.msg_service_unavailable, Toast.LENGTH_SHORT).show();
                                showLoginScreen();
                            } else {
                                new AlertDialog.Builder(SplashScreenActivity.this)
                                        .setTitle(R.string.attention)
                                        .setMessage(R.string.msg_service_unavailable)
                                        .setPositiveButton(android.R.string.ok,
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        showLoginScreen();
                                                    }
                                                })
                                        .show();
                            }
                        } else if (result.isStatusSuccess()) {
                            // Login realizado com sucesso.

                            // Salvar o login na persistência

                            loginRequest.setMobile(result.getMobile());
                            // Profile data from the server overwrites the saved account. Email and
                            // password are kept, and the result is stored under "account" so the
                            // next launch can log in again automatically.
                            loginRequest.setName(result.getName());
                            loginRequest.setGender(result.getGender());
                            loginRequest.setCpf(result.getCpf());
                            loginRequest.setCompanyid(result.getCompanyid());
                            loginRequest.setRe(result.getRe());
                            loginRequest.setEmpresasSerializadas(result.getEmpresas());
                            PreferencesUtils.setObject("account", loginRequest);

                            int accountType;
                            if (result.isAccountTypeCorporate()) {
                                // Corporate accounts are stored as 1 and others as 2. The same
                                // number goes into the confirmation intent and is tested again
                                // below.
                                accountType = 1;
                            } else {
                                accountType = 2;
                            }
                            PreferencesUtils.setInt("account_type", accountType);

                            // In-memory session state, separate from the persisted preferences.
                            Preferences.user.setLoginResponse(result);
                            TaxifoneClientApplication.setLoginDoneInCurrentSession(true);

                            String mobileNumber = loginRequest.getMobile();
                            // An empty mobile number sends the user to confirm corporate registry
                            // data, prefilled with name, email and password instead of the map.
                            if (StringUtils.isNullOrEmpty(mobileNumber)) {
                                String password = loginRequest.getPassword();
                                CheckCorporateRegistryResponse checkCorporateRegistryResponse = new CheckCorporateRegistryResponse();
                                checkCorporateRegistryResponse.setName(result.getName());
                                checkCorporateRegistryResponse.setEmail(result.getEmail());
                                checkCorporateRegistryResponse.setPassword(password);
                                checkCorporateRegistryResponse.setName(result.getName());

                                Intent intent = new Intent(
                                        SplashScreenActivity.this,
                                        ConfirmCorporateRegistryDataActivity.class);

                                intent.putExtra(
                                        ConfirmCorporateRegistryDataActivity.EXTRA_IN_CHECK_CORPORATE_REGISTRY_RESPONSE,
                                        checkCorporateRegistryResponse);

                                intent.putExtra(ConfirmCorporateRegistryDataActivity.EXTRA_IN_ACCOUNT_TYPE, accountType);

                                // Company id and RE are only attached for corporate accounts (type
                                // 1).
                                if (accountType == 1) {
                                    intent.putExtra(ConfirmCorporateRegistryDataActivity.EXTRA_IN_COMPANY_ID,
                                            result.getCompanyid());
                                    intent.putExtra(ConfirmCorporateRegistryDataActivity.EXTRA_IN_RE,
                                            result.getRe());
                                }
                                intent.putExtra(ConfirmCorporateRegistryDataActivity.EXTRA_IN_PASSWORD, password);

                                startActivity(intent);
                                finish();
                            } else {
                                // A complete profile goes straight to the map.
                                showMapScreen();
                            }

                            finish();

                        } else if (result.isStatusPinNotValidated()) {
                            // The PIN returned by the server is saved under "pin" before
                            // validation starts; the outcome arrives in onActivityResult.
                            PreferencesUtils.setString("pin", result.getPin());
                            Intent intent = new Intent(SplashScreenActivity.this, PinValidationActivity.class);
                            startActivityForResult(intent, REQUEST_CODE_VALIDATE_PIN);

                        } else {
                            // Login falhou. Mostrar a tela de login
                            showLoginScreen();
                            finish();
                        }
                    }
                }
            }.execute();

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK opens the map. The splash finishes for any result of this request, so a
        // cancelled validation simply closes it.
        if (requestCode == REQUEST_CODE_VALIDATE_PIN) {
            if (resultCode == Activity.RESULT_OK) {
                showMapScreen();
            }
            finish();
        }
    }

    /**
     * Forwards the launching message, if any, to the login tabs; it does not finish the splash
     * itself.
     */
    public void showLoginScreen() {
        Intent intent = new Intent(this, LoginTabsActivity.class);
        if (getIntent().hasExtra(EXTRA_IN_MESSAGE)) {
            String message = getIntent().getStringExtra(EXTRA_IN_MESSAGE);
            intent.putExtra(LoginTabsActivity.EXTRA_IN_MESSAGE, message);
        }
        startActivity(intent);
    }

    /**
     * Chooses the navigator overload depending on whether a launching message exists.
     */
    public void showMapScreen() {
        if (getIntent().hasExtra(EXTRA_IN_MESSAGE)) {
            String message = getIntent().getStringExtra(EXTRA_IN_MESSAGE);
            ApplicationNavigator navigator = new ApplicationNavigator(this);
            navigator.showMapScreen(message);
        } else {
            ApplicationNavigator navigator = new ApplicationNavigator(this);
            navigator.showMapScreen();
        }
    }

    public void showSetPasswordScreen(String email) {
        Intent intent = new Intent(this, SetPasswordActivity.class);
        // A null email adds no extra, so the set-password screen gets none.
        if (email != null) {
            intent.putExtra(SetPasswordActivity.EXTRA_IN_EMAIL, email);
        }
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void showSponsorImage(final LoginRequest loginRequest, final ConfigResponse response) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                // Milliseconds the sponsor image stays before routing continues; set to 0 when the
                // server sends no image.
                long sponsorImageDelay = 4000L;

                String imageAddress = response.getImageSplash();
                if (imageAddress == null) {
                    // Se o servidor não possui uma imagem de patrocínio,
                    // segue imediatamente.
                    sponsorImageDelay = 0L;
                } else {
                    imageAddress = "http://" + imageAddress;
                    String previousImageAddress = PreferencesUtils
                            .getString(SPONSOR_IMAGE_PREFS_KEY);
                    // The cached file is reused only when the URL matches the last download and
                    // the file is still there; in every other case a new download starts.
                    if (previousImageAddress != null && previousImageAddress.equals(imageAddress)) {
                        // O cliente está solicitando a mesma imagem que já fez
                        // download anteriormente.
                        // Aqui a imagem ficará na tela por 4 segundos.
                        File imageFile = new File(getFilesDir(), SPONSOR_IMAGE_FILE);
                        if (imageFile.exists()) {

                            //texto de copyright desaparecerá
                            textCopyrights.setVisibility(View.GONE);
                            // The decoded file replaces the main layout background, so the sponsor
                            // image fills the splash.
                            Bitmap sponsorBitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                            Drawable sponsorDrawable = new BitmapDrawable(sponsorBitmap);
                            mainLayout.setBackgroundDrawable(sponsorDrawable);
                        } else {
                            // The download only writes the file and the preference; nothing here
                            // displays it, so a new image first appears on a later launch. The
                            // 4000 ms wait still applies meanwhile.
                            new DownloadImageAsyncTask(imageAddress).execute();
                        }
                    } else {
                        new DownloadImageAsyncTask(imageAddress).execute();
                    }
                }

                // With no saved account, routing goes to the login screen after the delay;
                // otherwise login runs, taking the check_auth branch when the password is empty.
                if (loginRequest == null) {
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            showLoginScreen();
                            finish();
                        }
                    }, sponsorImageDelay);

                } else {
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            login(loginRequest);
                        }
                    }, sponsorImageDelay);

                }
            }
        });
    }

    /**
     * Downloads the sponsor image into the fixed private file, replacing any earlier copy.
     */
    private class DownloadImageAsyncTask extends AsyncTask<Void, Void, Void> {
        private String imageAddress;

        public DownloadImageAsyncTask(String imageAddress) {
            this.imageAddress = imageAddress;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Delegates to the no-argument overload, which holds the actual work.
            doInBackground();
            return null;
        }

        protected void doInBackground() {
            InputStream input = null;
            OutputStream output = null;
            try {
                URL url = new URL(imageAddress);
                input = url.openStream();
                File imageFile = new File(getFilesDir(), SPONSOR_IMAGE_FILE);
                output = new FileOutputStream(imageFile);

                byte data[] = new byte[1024];
                int count;
                // read returns -1 at the end of the stream, which ends the loop. Each pass writes
                // only the bytes just read; for example, a 2500-byte image is written as 1024,
                // 1024 and 452 bytes.
                while ((count = input.read(data, 0, data.length)) >= 0) {
                    output.write(data, 0, count);
                }
                // The URL is recorded only after the whole copy finishes without an exception; any
                // failure skips this line and only logs.
                PreferencesUtils.setString(SPONSOR_IMAGE_PREFS_KEY, imageAddress);
            } catch (Exception e) {
                Log.e("Splash", e.getMessage());
            } finally {
                // Each stream is closed in its own try, so an error closing the output still lets
                // the input be closed.
                if (output != null) {
                    try {
                        output.close();
                    } catch (Exception e) {
                        Log.e("Splash", e.getMessage());
                    }
                }
                if (input != null) {
                    try {
                        input.close();
                    } catch (Exception e) {
                        Log.e("Splash", e.getMessage());
                    }
                }

            }
        }
    }

}
