/*
 * Shows the profile returned by a corporate registry check so the user can confirm or complete it,
 * then submits it as a login update and signs the user in. The name is always locked, the e-mail
 * is locked when the check supplied one, and the password fields appear only when the check
 * returned no password. On save, the fields are validated in order, a LoginRequest is built from
 * them and from the intent extras, and an AsyncTask performs the login and configuration download
 * off the main thread. On success the account is cached in preferences, the map screen opens, an
 * authentication broadcast is sent and this activity finishes; otherwise a toast reports the
 * error.
 */
package br.com.renrabex.taxifonecliente.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import br.com.zenrodex.commons.utils.PreferencesUtils;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.TaxifoneClientApplication;
import br.com.renrabex.taxifonecliente.remote.model.CheckCorporateRegistryResponse;
import br.com.renrabex.taxifonecliente.remote.model.ConfigRequest;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;
import br.com.renrabex.taxifonecliente.remote.model.LoginResponse;
import br.com.renrabex.taxifonecliente.remote.service.TaxifoneServiceClient;
import br.com.renrabex.taxifonecliente.remote.util.LogUtil;
import br.com.renrabex.taxifonecliente.service.ConfigService;
import br.com.renrabex.taxifonecliente.service.TaxifoneServiceClientFactory;
import br.com.renrabex.taxifonecliente.util.ApplicationNavigator;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.util.StringUtils;

public class ConfirmCorporateRegistryDataActivity extends AppCompatActivity {

    /**
     * The check response extra is required. Company id and RE are read only for account type 1,
     * and the stored password only when the check returned one.
     */
    public static final String EXTRA_IN_CHECK_CORPORATE_REGISTRY_RESPONSE = ConfirmCorporateRegistryDataActivity.class.getName() + ".EXTRA_IN_CHECK_CORPORATE_REGISTRY_RESPONSE";
    public static final String EXTRA_IN_COMPANY_ID = ConfirmCorporateRegistryDataActivity.class.getName() + ".EXTRA_IN_COMPANY_ID";
    public static final String EXTRA_IN_RE = ConfirmCorporateRegistryDataActivity.class.getName() + ".EXTRA_IN_RE";
    public static final String EXTRA_IN_PASSWORD = ConfirmCorporateRegistryDataActivity.class.getName() + ".EXTRA_IN_PASSWORD";
    /**
     * Callers must put the account type under this exact constant; a missing value reads as 0
     * through Bundle.getInt.
     */
    public static final String EXTRA_IN_ACCOUNT_TYPE = ".EXTRA_IN_ACCOUNT_TYPE";

    private Toolbar toolbar;

    private EditText nameEditText;
    private EditText emailEditText;
    private EditText mobileAreaCodeEditText;
    private EditText mobileEditText;
    private EditText passwordEditText;
    private EditText passwordConfirmationEditText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.confirm_corporate_registry_data_activity);

        toolbar = findViewById(R.id.actionbar_toolbar);
        setSupportActionBar(toolbar);

        final ConfirmCorporateRegistryDataActivity activity = this;
        final Bundle extras = getIntent().getExtras();

        // Its name, e-mail, mobile and password presence seed the form below.
        CheckCorporateRegistryResponse response = (CheckCorporateRegistryResponse) extras.getSerializable(EXTRA_IN_CHECK_CORPORATE_REGISTRY_RESPONSE);

        nameEditText = findViewById(R.id.nameEditText);
        nameEditText.setText(response.getName());
        nameEditText.setEnabled(false);
        emailEditText = findViewById(R.id.emailEditText);
        emailEditText.setText(response.getEmail());
        if (!StringUtils.isNullOrEmpty(response.getEmail())) {
            emailEditText.setEnabled(false);
        }

        // The stored mobile is split into a two-character area code and the rest, so "11987654321"
        // becomes "11" and "987654321". A value shorter than three characters is not trimmed and
        // therefore appears in both fields.
        String mobile = response.getMobile();
        if (mobile == null) {
            mobile = "";
        }
        String mobileAreaCode = mobile.length() >= 2 ? mobile.substring(0, 2) : mobile;
        if (mobile.length() >= 3) {
            mobile = mobile.substring(2, mobile.length());
        }
        mobileAreaCodeEditText = findViewById(R.id.mobileAreaCodeEditText);
        mobileAreaCodeEditText.setText(mobileAreaCode);
        mobileEditText = findViewById(R.id.mobileEditText);
        mobileEditText.setText(mobile);

        passwordEditText = findViewById(R.id.passwordEditText);
        passwordConfirmationEditText = findViewById(R.id.passwordConfirmationEditText);

        // Decides both the form layout and, later, whether the password comes from the intent
        // extra or from the typed fields.
        final boolean userHasPassword = !StringUtils.isNullOrEmpty(response.getPassword());
        if (userHasPassword) {
            // esconder campos relacionados à senha, pois o usuario já tem senha configurada
            passwordEditText.setVisibility(View.GONE);
            passwordConfirmationEditText.setVisibility(View.GONE);
        }

        findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Validation runs top to bottom and stops at the first failure with an alert, so
                // each tap reports only one problem.
                String name = nameEditText.getText().toString().trim();
                if (name.isEmpty()) {
                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.attention)
                            .setMessage(R.string.name_field_required)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                    return;
                }

                String email = emailEditText.getText().toString().trim();
                if (email.isEmpty()) {
                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.attention)
                            .setMessage(R.string.email_field_required)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                    return;
                } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.attention)
                            .setMessage(R.string.email_invalid)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                    return;
                }

                String areaCode = mobileAreaCodeEditText.getText().toString().trim();
                if (areaCode.isEmpty()) {
                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.attention)
                            .setMessage(R.string.area_code_required)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                    return;
                }

                String mobile = mobileEditText.getText().toString().trim();
                if (mobile.isEmpty()) {
                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.attention)
                            .setMessage(R.string.mobile_field_required)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                    return;
                }

                // Stays null when the user already has a password, since the password fields are
                // hidden in that case.
                String password = null;
                if (!userHasPassword) {
                    password = passwordEditText.getText().toString().trim();
                    if (password.isEmpty()) {
                        new AlertDialog.Builder(activity)
                                .setTitle(R.string.attention)
                                .setMessage(R.string.password_required)
                                .setPositiveButton(android.R.string.ok, null)
                                .show();
                        return;
                    }

                    String passwordConfirmation = passwordConfirmationEditText.getText().toString().trim();
                    // Both values are trimmed before they are compared, so surrounding spaces do
                    // not count as a mismatch.
                    if (!passwordConfirmation.equals(password)) {
                        new AlertDialog.Builder(activity)
                                .setTitle(R.string.attention)
                                .setMessage(R.string.password_confirmation_incorrect)
                                .setPositiveButton(android.R.string.ok, null)
                                .show();
                        return;
                    }
                }

                final LoginRequest loginRequest = new LoginRequest();
                loginRequest.setAction(LoginRequest.ACTION_UPDATE);

                // Only account type 1 sends company id and RE; other types send just the personal
                // fields.
                int accountType = extras.getInt(EXTRA_IN_ACCOUNT_TYPE);
                // conta corporativa
                if (accountType == 1) {
                    loginRequest.setCompanyid(extras.getString(EXTRA_IN_COMPANY_ID));
                    loginRequest.setRe(extras.getString(EXTRA_IN_RE));
                }
                // Area code and number are joined without a separator, the reverse of the split
                // done when the form was filled.
                loginRequest.setMobile(areaCode + mobile);
                loginRequest.setName(name);
                loginRequest.setEmail(email);

                if (userHasPassword) {
                    // An existing password is passed through unchanged from the intent extra.
                    loginRequest.setPassword(extras.getString(EXTRA_IN_PASSWORD));
                } else {
                    // A new password is sent as the result of StringUtils.toSha1Hash. When that
                    // result is longer than 20 characters, only the first 20 are kept and
                    // upper-cased; a result of 20 or fewer characters keeps its original case.
                    String formattedPassword = StringUtils.toSha1Hash(password);
                    if (formattedPassword.length() > 20) {
                        formattedPassword = formattedPassword.substring(0, 20).toUpperCase();
                    }
                    loginRequest.setPassword(formattedPassword);
                }

                new AsyncTask<Void, Void, LoginResponse>() {

                    // These fields are shared between the task's background step and its
                    // main-thread callbacks.
                    private ProgressDialog progressDialog;
                    private boolean isError;

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();

                        // This non-cancelable dialog blocks the screen until onPostExecute or
                        // onCancelled dismisses it.
                        progressDialog = new ProgressDialog(activity, 0);
                        progressDialog.setCancelable(false);
                        progressDialog.setTitle(R.string.wait);
                        progressDialog.setMessage(activity.getResources().getString(R.string.loading));
                        progressDialog.show();
                    }

                    @Override
                    protected LoginResponse doInBackground(Void... voids) {
                        LoginResponse loginResponse;
                        try {
                            // Both network calls run synchronously on the background thread, and
                            // the configuration is fetched and saved only after a successful
                            // login. An exception in either call sets isError and discards the
                            // login response, so a successful login is still reported as service
                            // unavailable if the configuration step throws.
                            loginResponse = TaxifoneServiceClientFactory.create().loginSync(loginRequest);
                            if (loginResponse.isStatusSuccess()) { // só salvamos as configurações se deu sucesso no login
                                ConfigService configService = new ConfigService();
                                ConfigRequest configRequest = configService.createConfigRequest(loginResponse);
                                ConfigResponse configResponse = TaxifoneServiceClientFactory.create().configSync(configRequest);
                                configService.saveConfig(configResponse);
                            }
                        } catch (Exception e) {
                            Log.e(LogUtil.getTag(TaxifoneServiceClient.class), "erro ao chamar servi\u00e7o", e);
                            this.isError = true;
                            loginResponse = null;
                        }
                        return loginResponse;
                    }

                    @Override
                    protected void onCancelled() {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }

                    @Override
                    protected void onPostExecute(LoginResponse loginResponse) {
                        // The result of a cancelled task is ignored.
                        if (!isCancelled()) {
                            // interromper o progress dialog
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }

                            // isError is checked first, so a null response from a failed call
                            // never reaches isStatusSuccess and instead falls through to the
                            // service-unavailable toast.
                            if (!isError && loginResponse.isStatusSuccess()) {
                                // The companies returned by the login are stored on the request
                                // before that request is cached as the account.
                                loginRequest.setEmpresasSerializadas(loginResponse.getEmpresas());

                                // salvar conta no cache
                                PreferencesUtils.setInt("account_status", 2);
                                PreferencesUtils.setObject("account", loginRequest);
                                PreferencesUtils.setInt("account_type", accountType);
                                Preferences.user.setLoginDoneOnce(true);
                                Preferences.user.setLoginResponse(loginResponse);
                                TaxifoneClientApplication.setLoginDoneInCurrentSession(true);

                                // ir para a tela principal do app
                                new ApplicationNavigator(activity).showMapScreen();
                                // enviar notificação da autenticação
                                activity.sendBroadcast(new Intent(LoginTabsActivity.AUTHENTICATION_COMPLETED_ACTION));

                                // finalizar atividade
                                activity.finish();

                                Toast.makeText(activity, R.string.confirm_corporate_registry_success, Toast.LENGTH_SHORT).show();
                            } else if (loginResponse != null) {
                                // A response that arrived but was not successful shows the
                                // server's error text.
                                Toast.makeText(activity, loginResponse.getError(), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(activity, R.string.msg_service_unavailable, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }.execute();
            }
        });

    }

}
