/*
 * Runs the passenger sign-up screen, which either registers a new account or, when opened from the
 * menu, edits the stored account, and then may ask for a PIN to confirm it. onCreate reads the
 * intent extras and the stored preferences ("config", "account", "account_type", "account_status")
 * to decide which fields show and which are filled in. The main button runs validateForm, then
 * doRegistry, which builds a LoginRequest in createLoginRequest and sends it to the login service.
 * On success, the account, its type and its PIN are saved in preferences. A PIN that is present
 * opens the PIN panel, where validatePin checks the typed PIN against the stored one before it
 * calls pinValidated. account_status is set to 1 after a successful login, and to 2 once no PIN is
 * needed or the PIN is accepted.
 */
package br.com.renrabex.taxifonecliente.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import br.com.zenrodex.commons.utils.AppUtils;
import br.com.zenrodex.commons.utils.PreferencesUtils;
import br.com.renrabex.taxifonecliente.ConfigTracker;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.TaxifoneClientApplication;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.remote.model.GenericResponse;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;
import br.com.renrabex.taxifonecliente.remote.model.LoginResponse;
import br.com.renrabex.taxifonecliente.remote.service.OriginalServiceResultHandler;
import br.com.renrabex.taxifonecliente.service.AuthenticationService;
import br.com.renrabex.taxifonecliente.service.TaxifoneServiceClientFactory;
import br.com.renrabex.taxifonecliente.util.ApplicationNavigator;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.util.ProgressDialogAsyncTask;
import br.com.renrabex.taxifonecliente.util.StringUtils;
import br.com.renrabex.taxifonecliente.util.UiUtils;

/**
 * Keeps the whole form's state in view fields that setupLayout assigns, so any method that touches
 * a view must run after setupLayout.
 */
public class SignupActivity extends AppCompatActivity {

    /**
     * Name and email only prefill their fields. A Facebook user id hides the password fields and
     * is later saved as the password "fb-" plus the id. The new-user flag chooses between registry
     * mode and update mode.
     */
    public static final String EXTRA_IN_USER_NAME = "EXTRA_IN_USER_NAME";
    public static final String EXTRA_IN_USER_EMAIL = "EXTRA_IN_USER_EMAIL";
    public static final String EXTRA_IN_FACEBOOK_USER_ID = "EXTRA_IN_FACEBOOK_USER_ID";
    public static final String EXTRA_IN_IS_NEW_USER_REGISTRATION = "EXTRA_IN_IS_NEW_USER_REGISTRATION";

    private Button buttonRegistry;
    /**
     * restoreState fills both textCompany/textRe and companyEditText/reEditText.
     * createLoginRequest reads only companyEditText and reEditText. showPinForm disables only
     * textCompany and textRe.
     */
    private EditText textCompany, textRe, textName, textEmail, textMobilePrefix, textMobilePosfix, textCpf;
    private EditText companyEditText, reEditText, passwordEditText, passwordConfirmationEditText;
    private EditText textPin;
    private TextView textResendPin;
    private String facebookUserId;
    private Button buttonValidatePin;
    private Button buttonValidatePinCancel;
    private Switch passwordSwitch;
    private LinearLayout layoutCompany, layoutPin, genderLayout;
    private RadioButton maleRadioButton, femaleRadioButton;

    private Toolbar toolbar;
    private ConfigTracker ongoingRequestTracker;
    /**
     * Set once in onCreate from the intent, with false as the default. It chooses the request
     * action, whether the tracking hooks run, and whether a finished sign-up opens the map.
     */
    private Boolean isNewUserRegistration;
    /**
     * Loaded in setupLayout from the "config" preference and used with no null check, so a
     * configuration must already be stored before this screen opens.
     */
    private ConfigResponse configuration;

    /**
     * A null transformation shows the text as typed, and a PasswordTransformationMethod masks it.
     * The confirmation field always follows the same switch, so both fields are shown or masked
     * together.
     */
    private void togglePass(boolean isChecked, EditText passwordEditText) {
        if (isChecked) {
            passwordEditText.setTransformationMethod(null);
            passwordConfirmationEditText.setTransformationMethod(null);
        } else {
            passwordEditText.setTransformationMethod(new PasswordTransformationMethod());
            passwordConfirmationEditText.setTransformationMethod(new PasswordTransformationMethod());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signup_activity);

        toolbar = findViewById(R.id.actionbar_toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar returns the toolbar that was installed just above, so it is not null
        // here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        isNewUserRegistration = getIntent().getBooleanExtra(EXTRA_IN_IS_NEW_USER_REGISTRATION, false);

        // Must run before the prefills below, because it assigns every view field they use.
        setupLayout();

        String userName = getIntent().getStringExtra(EXTRA_IN_USER_NAME);
        if (!StringUtils.isNullOrEmpty(userName)) {
            textName.setText(userName);
        }

        String userEmail = getIntent().getStringExtra(EXTRA_IN_USER_EMAIL);
        if (!StringUtils.isNullOrEmpty(userEmail)) {
            textEmail.setText(userEmail);
        }

        facebookUserId = getIntent().getStringExtra(EXTRA_IN_FACEBOOK_USER_ID);
        // With a Facebook id from the intent, or an existing Facebook login, the password, its
        // confirmation and the show-password switch are all hidden.
        if (!StringUtils.isNullOrEmpty(facebookUserId) || new AuthenticationService().isLoggedWithFacebook()) {

            passwordEditText.setVisibility(View.GONE);
            passwordConfirmationEditText.setVisibility(View.GONE);
            passwordSwitch.setVisibility(View.GONE);
        }

        // Registry mode hides the company block entirely and keeps the registry button label and
        // its enabled state.
        if (isNewUserRegistration) {
            getSupportActionBar().setTitle(R.string.registry_screen_title);
            findViewById(R.id.companyFieldsLayout).setVisibility(View.GONE);
        }
        // tela chamada do menu
        else {
            // Fields are restored before any watcher is attached, so the restored text does not
            // enable the save button or move focus.
            restoreState();

            getSupportActionBar().setTitle(R.string.my_data_screen_title);

            // default
            buttonRegistry.setEnabled(false);

            // Any edit to a watched field enables saving, and nothing in this screen disables it
            // again.
            TextWatcher textWatcher = new TextWatcher() {
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {
                }

                public void afterTextChanged(Editable s) {
                    buttonRegistry.setEnabled(true);
                }
            };

            textMobilePrefix.addTextChangedListener(textWatcher);
            textMobilePosfix.addTextChangedListener(textWatcher);
            textName.addTextChangedListener(textWatcher);
            textEmail.addTextChangedListener(textWatcher);

            // 1 = conta corporativa
            int accountType = PreferencesUtils.getInt("account_type");
            if (accountType == 1) {

                textMobilePrefix.setEnabled(false);
                textMobilePosfix.setEnabled(false);
                textName.setEnabled(false);
                textEmail.setEnabled(false);

            } else {
                findViewById(R.id.companyFieldsLayout).setVisibility(View.GONE);
            }

            // The password watchers are attached for both account types, so a password change can
            // always be saved.
            passwordEditText.addTextChangedListener(textWatcher);
            passwordConfirmationEditText.addTextChangedListener(textWatcher);

            buttonRegistry.setText(R.string.save);

        }

        // The focus-advance watchers are attached in both modes, after any restored text has been
        // set.
        setTextwatchOnPhone();

    }

    /**
     * Moves focus forward once a field reaches its full length: prefix at 2 characters to the
     * number, number at 9 to the name, and CPF at 11 to email. The check runs after every edit, so
     * deleting text back to that length also moves focus.
     */
    private void setTextwatchOnPhone() {
        textMobilePrefix.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (textMobilePrefix.getText().length() == 2) {
                    textMobilePosfix.requestFocus();
                }
            }
        });

        textMobilePosfix.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (textMobilePosfix.getText().length() == 9) {
                    textName.requestFocus();
                }
            }
        });

        textCpf.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (textCpf.getText().length() == 11) {
                    textEmail.requestFocus();
                }
                Log.i("Ler edit", editable.toString() + ", length: " + editable.toString().length());
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The tracking hooks run only in menu (edit) mode, and the pause hook mirrors the resume
        // hook.
        if (!isNewUserRegistration) {
            this.startTrackingOngoingRequest();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!isNewUserRegistration) {
            this.stopTrackingOngoingRequest();
        }
    }

    public void startTrackingOngoingRequest() {
    }

    public void stopTrackingOngoingRequest() {
    }

    private void setupLayout() {

        // Loaded before the other views, because gender and CPF visibility depend on it.
        configuration = PreferencesUtils.getObject("config", ConfigResponse.class);

        textMobilePrefix = findViewById(R.id.text_mobile_prefix);
        textMobilePosfix = findViewById(R.id.text_mobile_posfix);

        textName = findViewById(R.id.text_name);
        genderLayout = findViewById(R.id.genderLayout);
        maleRadioButton = findViewById(R.id.maleRadioButton);
        femaleRadioButton = findViewById(R.id.femaleRadioButton);
        // Hidden gender choices are not required: validateForm and createLoginRequest also check
        // isAskGender.
        if (!configuration.isAskGender()) {
            genderLayout.setVisibility(View.GONE);
        }
        // Radio buttons do not fire the text watchers, so each click enables saving here instead.
        maleRadioButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                buttonRegistry.setEnabled(true);

            }
        });

        femaleRadioButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                buttonRegistry.setEnabled(true);

            }
        });

        textCpf = findViewById(R.id.text_cpf);

        // CPF is shown only when the configuration asks for it. A hidden CPF is still read in
        // createLoginRequest as whatever text it holds.
        if (this.configuration.showCpf()) {
            textCpf.setVisibility(View.VISIBLE);
        } else textCpf.setVisibility(View.GONE);

        textEmail = findViewById(R.id.text_email);
        layoutCompany = findViewById(R.id.layout_company);
        textCompany = findViewById(R.id.text_company);
        companyEditText = findViewById(R.id.companyEditText);
        textRe = findViewById(R.id.text_re);
        reEditText = findViewById(R.id.reEditText);


        passwordEditText = findViewById(R.id.passwordEditText);
        passwordConfirmationEditText = findViewById(R.id.passwordConfirmationEditText);

        passwordSwitch = findViewById(R.id.passwordSwitch);
        passwordSwitch
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        togglePass(isChecked, passwordEditText);

                    }
                });

        buttonRegistry = findViewById(R.id.btnRegistry);
        // Hides the keyboard first, so any validation dialog is not covered. The request is sent
        // only if every check passes.
        buttonRegistry.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                UiUtils.hideKeyboard(SignupActivity.this);

                if (validateForm()) {
                    doRegistry();
                }
            }
        });

        layoutPin = findViewById(R.id.pinLayout);
        // Starts hidden. showPinForm reveals it after a login that returns a PIN, or when
        // restoreState finds account_status 1.
        layoutPin.setVisibility(View.GONE);
        textPin = findViewById(R.id.text_pin_code);
        buttonValidatePin = findViewById(R.id.btnValidatePin);
        buttonValidatePin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                UiUtils.hideKeyboard(SignupActivity.this);

                // A blank or whitespace-only PIN shows a dialog and is never compared.
                if (!textPin.getText().toString().trim().equals("")) {
                    validatePin();
                } else {
                    AppUtils.showSimpleDialog(SignupActivity.this, getResources().getString(R.string.attention), getResources().getString(R.string.pin_enter), "OK");
                }
            }
        });

        buttonValidatePinCancel = findViewById(R.id.btnValidatePinCancel);
        buttonValidatePinCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Leaves account_status unchanged. After a login that set it to 1, reopening the
                // screen in menu mode shows the PIN panel again.
                finish();
            }
        });

        textResendPin = findViewById(R.id.link_to_resend_pin);
        textResendPin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Sends the login request again from the current field values.
                resendPin();
            }
        });
    }

    /**
     * Asks first. On yes, it logs out and starts LoginTabsActivity with NEW_TASK and CLEAR_TASK,
     * so this screen and the rest of the back stack are dropped. No simply dismisses the dialog.
     */
    private void changeAccount() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.attention)
                .setMessage("Deseja trocar a conta usada no app? Será necessário inserir usuário e senha novamente.")
                .setPositiveButton(R.string.yes, (dialogInterface, i) -> {
                    AuthenticationService authenticationService = new AuthenticationService();
                    authenticationService.logout(this);
                    Intent intent = new Intent(this, LoginTabsActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    /**
     * With no saved "account", nothing is restored and the form stays empty, apart from any intent
     * prefill.
     */
    private void restoreState() {
        LoginRequest loginRequest = PreferencesUtils.getObject("account", LoginRequest.class);

        int accountStatus = PreferencesUtils.getInt("account_status");
        //starts persisted state
        if (loginRequest != null) {
            this.textCompany.setText(loginRequest.getCompanyid());
            this.textRe.setText(loginRequest.getRe());
            this.textCpf.setText(loginRequest.getCpf());

            this.textName.setText(loginRequest.getName());
            // The stored gender checks a radio only when it equals one of the two gender
            // constants. Any other value leaves both unchecked.
            if (configuration.isAskGender()) {

                if (LoginRequest.GENDER_MALE.equals(loginRequest.getGender())) {
                    maleRadioButton.setChecked(true);
                } else if (LoginRequest.GENDER_FEMALE.equals(loginRequest.getGender())) {
                    femaleRadioButton.setChecked(true);
                }
            }
            this.textEmail.setText(loginRequest.getEmail());

            int accountType = PreferencesUtils.getInt("account_type");
            if (accountType == 1) {
                this.companyEditText.setText(loginRequest.getCompanyid());
                this.reEditText.setText(loginRequest.getRe());
            }

            // The first two characters go to the prefix and the rest to the number, so
            // "11987654321" becomes "11" and "987654321". A two-character mobile fills only the
            // prefix, and a shorter one fills nothing.
            String mobile = loginRequest.getMobile();
            if (mobile != null) {
                if (mobile.length() >= 2) {
                    this.textMobilePrefix.setText(mobile.subSequence(0, 2));
                }

                if (mobile.length() >= 3) {
                    this.textMobilePosfix.setText(loginRequest.getMobile().subSequence(2, loginRequest.getMobile().length()));
                }
            }

            // Status 2 keeps the registry button and hides the PIN panel. Status 1 reopens the PIN
            // step. Other values leave the default layout.
            if (accountStatus == 2) {
                showLoginForm();
            } else if (accountStatus == 1) {
                showPinForm();
            }
        }//end persisted state
    }


    /**
     * Checks the fields in the order below and stops at the first failure, showing only that
     * dialog. It returns true only when every check passes.
     */
    private boolean validateForm() {
        if (textMobilePrefix.getText().toString().trim().equals("")) {
            AppUtils.showSimpleDialog(SignupActivity.this,
                    getResources().getString(R.string.attention),
                    getResources().getString(R.string.mobile_field_required),
                    "OK");
            return false;
        } else if (textMobilePosfix.getText().toString().trim().equals("")) {
            AppUtils.showSimpleDialog(SignupActivity.this,
                    getResources().getString(R.string.attention),
                    getResources().getString(R.string.mobile_field_required),
                    "OK");
            return false;

        } else if (textName.getText().toString().trim().equals("")) {
            AppUtils.showSimpleDialog(SignupActivity.this,
                    getResources().getString(R.string.attention),
                    getResources().getString(R.string.name_field_required),
                    "OK");
            return false;

        } else if (this.configuration.isAskGender() && (!maleRadioButton.isChecked() && !femaleRadioButton.isChecked() )) {
            AppUtils.showSimpleDialog(SignupActivity.this,
                    getResources().getString(R.string.attention),
                    getResources().getString(R.string.gender_field_required),
                    "OK");
            return false;

        } else {
            String email = textEmail.getText().toString().trim();
            if (email.equals("")) {
                AppUtils.showSimpleDialog(SignupActivity.this,
                        getResources().getString(R.string.attention),
                        getResources().getString(R.string.email_field_required),
                        "OK");
                return false;
            }
            // The trimmed email must match Android's Patterns.EMAIL_ADDRESS.
            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.attention)
                        .setMessage(R.string.email_invalid)
                        .setPositiveButton(android.R.string.ok, null);
                builder.show();
                return false;
            }
            // The password is required for a new registration without a Facebook id. Otherwise it
            // is checked only when something was typed, so an empty field in edit mode keeps the
            // current password.
            if ((isNewUserRegistration && facebookUserId == null) || !passwordEditText.getText().toString().isEmpty()) {
                String password = passwordEditText.getText().toString();
                if (password.isEmpty()) {
                    AppUtils.showSimpleDialog(SignupActivity.this,
                            getResources().getString(R.string.attention),
                            getResources().getString(R.string.password_required),
                            "OK");
                    return false;
                }
                String passwordConfirmation = passwordConfirmationEditText.getText().toString();
                // The confirmation must equal the password exactly. Neither value is trimmed, so a
                // trailing space counts as a mismatch.
                if (!passwordConfirmation.equals(password)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this)
                            .setTitle(R.string.attention)
                            .setMessage(R.string.password_confirmation_incorrect)
                            .setPositiveButton(android.R.string.ok, null);
                    builder.show();
                    return false;
                }

            }
            return true;
        }
    }

    /**
     * Copies the form into a request. The mobile is the prefix joined to the number, for example
     * "11" + "987654321" = "11987654321".
     */
    private LoginRequest createLoginRequest() {
        LoginRequest loginRequest = new LoginRequest();

        String mobile = textMobilePrefix.getText().toString() + textMobilePosfix.getText().toString();
        loginRequest.setCompanyid(companyEditText.getText().toString());
        loginRequest.setRe(reEditText.getText().toString());
        loginRequest.setCpf(textCpf.getText().toString());
        loginRequest.setMobile(mobile);
        loginRequest.setName(textName.getText().toString());
        if (configuration.isAskGender()) {
            if (this.maleRadioButton.isChecked()) {
                loginRequest.setGender(LoginRequest.GENDER_MALE);
            } else if (this.femaleRadioButton.isChecked()) {
                loginRequest.setGender(LoginRequest.GENDER_FEMALE);
            }
        }
        loginRequest.setEmail(textEmail.getText().toString());

        String password = passwordEditText.getText().toString();
        String shaPassword = null;

        // An empty password gives null. Otherwise the SHA-1 helper's output is used: if it is
        // longer than 20 characters, it is cut to the first 20 and upper-cased. Output of 20
        // characters or fewer is kept as returned.
        if (!password.isEmpty()) {
            shaPassword = StringUtils.toSha1Hash(password);
            if (shaPassword.length() > 20) {
                shaPassword = shaPassword.substring(0, 20).toUpperCase();
            }
        }

        // Registry sends the hash as the password, plus the Facebook id. Update sends the hash as
        // newPassword (null when unchanged) and the saved password as the current one, so update
        // mode needs a saved "account".
        if (isNewUserRegistration) {
            loginRequest.setAction(LoginRequest.ACTION_REGISTRY);
            loginRequest.setPassword(shaPassword);
            loginRequest.setFacebookUserId(facebookUserId);
        } else {
            loginRequest.setAction(LoginRequest.ACTION_UPDATE);
            loginRequest.setNewPassword(shaPassword);


            LoginRequest existingLoginRequest = PreferencesUtils.getObject("account", LoginRequest.class);
            loginRequest.setPassword(existingLoginRequest.getPassword());
        }

        return loginRequest;
    }

    private void doRegistry() {

        // A spinner that cannot be cancelled blocks the form until one of the callbacks below
        // dismisses it.
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage(getResources().getString(R.string.signup_wait));
        dialog.setCancelable(false);
        dialog.show();

        final LoginRequest loginRequest = createLoginRequest();

        final Activity activity = this;

        TaxifoneServiceClientFactory.create().login(loginRequest, new OriginalServiceResultHandler() {

            @Override
            public void onSucess(Object response) {

                dialog.dismiss();

                LoginResponse loginResponse = (LoginResponse) response;

                // Only status "1" counts as success. Anything else shows the server's error text
                // inside the signup_error message, and nothing is saved.
                if (loginResponse.getStatus().equals("1")) {

                    PreferencesUtils.setInt("account_status", 1);

                    // The password saved with the account is the one sent later by update requests
                    // and by validatePin. A changed password replaces the old one, and a Facebook
                    // id overrides both with "fb-" plus the id.
                    if (!StringUtils.isNullOrEmpty(loginRequest.getNewPassword())) {
                        loginRequest.setPassword(loginRequest.getNewPassword());
                    }

                    if (!StringUtils.isNullOrEmpty(facebookUserId)) {
                        loginRequest.setPassword("fb-" + facebookUserId);
                    }

                    PreferencesUtils.setObject("account", loginRequest);
                    Preferences.user.setLoginResponse(loginResponse);
                    TaxifoneClientApplication.setLoginDoneInCurrentSession(true);
                    Preferences.user.setLoginDoneOnce(true);
                    // 1 = conta corporativa, 2 = conta pessoal
                    int accountType = loginResponse.isAccountTypeCorporate() ? 1 : 2;

                    if (accountType == 2) {
                        if (!StringUtils.isNullOrEmpty(loginResponse.getCompanyid()) && !loginResponse.getCompanyid().equals("0")) {
                            accountType = 1;
                        }
                    }

                    PreferencesUtils.setInt("account_type", accountType);

                    // The PIN is stored locally, because validatePin compares against this value
                    // rather than asking the server.
                    PreferencesUtils.setString("pin", loginResponse.getPin());

                    // A PIN that is null, "", "0" or "0000" means no PIN step: status becomes 2
                    // and the screen closes. A new user also triggers the authentication-completed
                    // broadcast and opens the map.
                    if (loginResponse.getPin() != null && (!loginResponse.getPin().equals("")) && (!loginResponse.getPin().equals("0")) && (!loginResponse.getPin().equals("0000"))) {
                        showPinForm();
                    } else {
                        PreferencesUtils.setInt("account_status", 2);
                        finish();

                        if (isNewUserRegistration) {
                            activity.sendBroadcast(new Intent(LoginTabsActivity.AUTHENTICATION_COMPLETED_ACTION));
                            new ApplicationNavigator(activity).showMapScreen();
                        }
                    }
                } else {
                    AppUtils.showSimpleDialog(SignupActivity.this, getResources().getString(R.string.attention), String.format(getResources().getString(R.string.signup_error), loginResponse.getError()), "OK");
                }

            }

            @Override
            public void onFailure(String errorMessage) {
                dialog.dismiss();
                AppUtils.showSimpleDialog(SignupActivity.this, getResources().getString(R.string.attention), getString(R.string.msg_service_unavailable), "OK");
            }
        });
    }

    /**
     * Compares the stored PIN with the trimmed entry, ignoring case. Only on a match does it
     * report the validation in the background, using the saved email and password. On success it
     * marks status 2 and closes the screen, and a new user is also taken to the map.
     */
    private void validatePin() {
        String pin = PreferencesUtils.getString("pin");
        if (pin.equalsIgnoreCase(textPin.getText().toString().trim())) {
            new ProgressDialogAsyncTask<GenericResponse>(SignupActivity.this, "Carregando...") {
                @Override
                protected GenericResponse doInBackground() throws Exception {
                    LoginRequest account = PreferencesUtils.getObject("account", LoginRequest.class);
                    return TaxifoneServiceClientFactory.create().pinValidated(account.getEmail(), account.getPassword());
                }

                @Override
                protected void onSuccess(GenericResponse response) {
                    AppUtils.showToastLong(SignupActivity.this, getResources().getString(R.string.pin_success));
                    PreferencesUtils.setInt("account_status", 2);
                    finish();

                    if (isNewUserRegistration) {
                        sendBroadcast(new Intent(LoginTabsActivity.AUTHENTICATION_COMPLETED_ACTION));
                        new ApplicationNavigator(SignupActivity.this).showMapScreen();
                    }
                }
            }.execute();

        } else {
            AppUtils.showSimpleDialog(SignupActivity.this, getResources().getString(R.string.attention), getResources().getString(R.string.pin_error), "OK");
        }
    }

    /**
     * Sends a fresh request built from the current fields. The response is not inspected, so any
     * successful call shows the new-PIN toast, and the stored "pin" is left as it was.
     */
    private void resendPin() {
        LoginRequest loginRequest = createLoginRequest();
        TaxifoneServiceClientFactory.create().login(loginRequest, new OriginalServiceResultHandler() {

            @Override
            public void onSucess(Object response) {
                AppUtils.showToastLong(SignupActivity.this, getResources().getString(R.string.pin_new_success));
            }

            @Override
            public void onFailure(String errorMessage) {
                AppUtils.showToastLong(SignupActivity.this, getResources().getString(R.string.msg_service_unavailable));
            }
        });
    }

    /**
     * Locks the identity fields and swaps the registry button for the PIN panel, so the data the
     * PIN was issued for cannot be edited during this step.
     */
    private void showPinForm() {
        textMobilePrefix.setEnabled(false);
        textMobilePosfix.setEnabled(false);
        textCpf.setEnabled(false);
        textName.setEnabled(false);
        textEmail.setEnabled(false);
        textCompany.setEnabled(false);
        textRe.setEnabled(false);

        buttonRegistry.setVisibility(View.GONE);
        layoutPin.setVisibility(View.VISIBLE);
        textPin.requestFocus();
    }

    /**
     * Restores the normal layout: the PIN panel is hidden and the registry button is shown.
     */
    private void showLoginForm() {
        layoutPin.setVisibility(View.GONE);
        buttonRegistry.setVisibility(View.VISIBLE);
    }

    // relacionado ao menu


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater menuInflater = getMenuInflater();
        // The menu carries the change-account item handled in onOptionsItemSelected.
        menuInflater.inflate(R.menu.signup_activity_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed;

        // The up arrow just closes this screen. Change account opens the confirmation dialog. Any
        // other item is passed to the superclass.
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            consumed = true;
        } else if (item.getItemId() == R.id.changeAccountItem) {
            changeAccount();
            consumed = true;
        } else {
            // allows the handling to be passed along
            consumed = super.onOptionsItemSelected(item);
        }

        return consumed;
    }
}
