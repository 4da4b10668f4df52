/*
 * Builds and drives a signup screen that registers a new passenger account or updates an existing
 * one, then optionally confirms it with a PIN. onCreateView inflates the layout, loads the stored
 * "config" through setUpLayout and wires every button; the register button runs validateForm, then
 * doRegistry, which sends a LoginRequest from createLoginRequest to the remote login service.
 * Results go into shared preferences under "account", "account_status", "account_type" and "pin".
 * restoreState and validatePin later read those keys back. A non-empty PIN in the reply swaps the
 * form for the PIN panel, whose validate button calls validatePin and whose resend link calls
 * resendPin. When enabled, a Facebook login button hands its result to the hosting
 * LoginTabsActivity.
 */
package br.com.renrabex.taxifonecliente.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import br.com.zenrodex.commons.utils.AppUtils;
import br.com.zenrodex.commons.utils.PreferencesUtils;
import br.com.renrabex.taxifonecliente.ConfigTracker;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.TaxifoneClientApplication;
import br.com.renrabex.taxifonecliente.activity.LoginTabsActivity;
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

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

/**
 * Must be hosted by a LoginTabsActivity, because the "already have an account" link and the
 * Facebook success callback cast getActivity() to that type.
 */
public class SignupFragment extends Fragment {

    public static final String EXTRA_IN_USER_NAME = "EXTRA_IN_USER_NAME";
    public static final String EXTRA_IN_USER_EMAIL = "EXTRA_IN_USER_EMAIL";
    public static final String EXTRA_IN_FACEBOOK_USER_ID = "EXTRA_IN_FACEBOOK_USER_ID";
    public static final String EXTRA_IN_IS_NEW_USER_REGISTRATION = "EXTRA_IN_IS_NEW_USER_REGISTRATION";

    private static final String TAG = SignupFragment.class.getSimpleName();

    /**
     * Only the start and stop tracking hooks relate to this field; neither of them reads or writes
     * it.
     */
    private ConfigTracker ongoingRequestTracker;

    /**
     * Loaded from preferences in setUpLayout. It decides whether gender and CPF are shown and
     * required and whether Facebook login is offered.
     */
    private ConfigResponse config;

    private LinearLayout signupLayout;
    private EditText textMobilePrefix;
    private EditText textMobilePosfix;
    private EditText textName;
    private LinearLayout genderLayout;
    private RadioButton maleRadioButton;
    private RadioButton femaleRadioButton;
    private EditText textCpf;
    private EditText textEmail;
    private LinearLayout companyLayout;
    private EditText textCompany;
    private EditText companyEditText;
    private EditText textRe;
    private EditText reEditText;
    private EditText passwordEditText;
    private EditText passwordConfirmationEditText;
    private Switch passwordSwitch;
    private Button buttonRegistry;
    private LinearLayout pinLayout;
    private EditText textPin;
    private Button buttonValidatePin;
    private Button buttonValidatePinCancel;
    private TextView textResendPin;

    /**
     * True means a new registration (ACTION_REGISTRY, map screen on completion); false means an
     * account update (ACTION_UPDATE, the stored password sent as the current one, button labelled
     * save).
     */
    private Boolean isNewUserRegistration;
    private LoginButton facebookLoginButton;
    /**
     * Created only in setupFacebookLogin, so it stays null when Facebook login is disabled by the
     * config.
     */
    private CallbackManager facebookCallbackManager;
    /**
     * When non-null it makes the password optional in validateForm, is sent with a registration,
     * and replaces the stored password with "fb-" plus this id after a successful signup.
     */
    private String facebookUserId;

    public static SignupFragment newInstance() {
        return new SignupFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.signup_fragment, container, false);

        // Set before setUpLayout and the branch below, because the branch, the lifecycle hooks,
        // validateForm, createLoginRequest and the success handlers all read it.
        isNewUserRegistration = true;

        // Must run before the Facebook check below, since setUpLayout is what fills config, which
        // isFacebookEnabled receives.
        setUpLayout(view);

        // Pre-fills the email from a previously saved account, so a user returning to this tab
        // sees the address used before.
        LoginRequest account = PreferencesUtils.getObject("account", LoginRequest.class);

        if (account != null) {
            textEmail.setText(account.getEmail());
        }

        if (isNewUserRegistration) {
            // Company fields apply only to existing corporate accounts, so a new registration
            // hides them.
            View companyFieldsLayout = view.findViewById(R.id.companyFieldsLayout);
            companyFieldsLayout.setVisibility(View.GONE);

            facebookLoginButton = view.findViewById(R.id.facebookLoginButton);
            // Binding the button to this fragment makes the Facebook SDK deliver its result to
            // this fragment's onActivityResult, which forwards it to the callback manager.
            facebookLoginButton.setFragment(this);

            AuthenticationService auth = new AuthenticationService();
            if (auth.isFacebookEnabled(config))
                setupFacebookLogin();
            else
                facebookLoginButton.setVisibility(View.GONE);
        } else {
            restoreState();
            // Saving starts disabled and the shared watcher below enables it after any edit to
            // name, email, password or confirmation, so an unchanged profile cannot be
            // resubmitted.
            buttonRegistry.setEnabled(false);

            TextWatcher textWatcher = new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    buttonRegistry.setEnabled(true);
                }
            };

            textName.addTextChangedListener(textWatcher);
            textEmail.addTextChangedListener(textWatcher);

            int accountType = PreferencesUtils.getInt("account_type");

            // Account type 1 is the corporate kind, as doRegistry derives it. Its phone, name and
            // email are locked and its company fields stay visible; any other type hides the
            // company fields.
            if (accountType == 1) {
                textMobilePrefix.setEnabled(false);
                textMobilePosfix.setEnabled(false);
                textName.setEnabled(false);
                textEmail.setEnabled(false);
            } else {
                View companyFieldsLayout = view.findViewById(R.id.companyFieldsLayout);
                companyFieldsLayout.setVisibility(View.GONE);
            }

            passwordEditText.addTextChangedListener(textWatcher);
            passwordConfirmationEditText.addTextChangedListener(textWatcher);

            buttonRegistry.setText(R.string.save);
        }



        // Installed in both modes, after setUpLayout has bound the three fields it watches.
        setTextwatchOnPhone();


        return view;
    }


    /**
     * A null transformation shows the text in plain form. Only the password field is toggled; the
     * confirmation field keeps whatever transformation the layout gives it.
     */
    private void togglePass(boolean isChecked, EditText passwordEditText) {
        if (isChecked) {
            passwordEditText.setTransformationMethod(null);
        } else {
            passwordEditText.setTransformationMethod(new PasswordTransformationMethod());
        }
    }


    /**
     * Chains focus forward when a field reaches its expected length: 2 digits in the area prefix
     * jumps to the number, 9 digits in the number jumps to the name, 11 digits in the CPF jumps to
     * the email. The checks test for exact equality, so a paste that overshoots (for example 10
     * digits in the number) does not move focus.
     */
    private void setTextwatchOnPhone() {

        textMobilePrefix.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if (textMobilePrefix.getText().length() == 2) {
                    textMobilePosfix.requestFocus();
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });

        textMobilePosfix.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if (textMobilePosfix.getText().length() == 9) {
                    textName.requestFocus();
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });

        textCpf.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if (textCpf.getText().length() == 11) {
                    textEmail.requestFocus();
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });
    }

    /**
     * Same focus chain as the no-argument version, but it watches the views passed in. The targets
     * after the number and CPF are still this fragment's own name and email fields, so those must
     * already be bound.
     */
    private void setTextwatchOnPhone(final TextView textMobilePrefix, final TextView textMobilePosfix, final TextView textCpf) {

        textMobilePrefix.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if (textMobilePrefix.getText().length() == 2) {
                    textMobilePosfix.requestFocus();
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });

        textMobilePosfix.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if (textMobilePosfix.getText().length() == 9) {
                    textName.requestFocus();
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });

        textCpf.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if (textCpf.getText().length() == 11) {
                    textEmail.requestFocus();
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tracking is tied to the update flow only, and onPause mirrors this condition so each
        // start is paired with a stop.
        if (!isNewUserRegistration)
            startTrackingOngoingRequest();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (!isNewUserRegistration)
            stopTrackingOngoingRequest();
    }

    public void startTrackingOngoingRequest() {
    }

    public void stopTrackingOngoingRequest() {
    }

    private void setUpLayout(View view) {
        // Read first because the gender and CPF visibility below, and later validation and request
        // building, depend on it.
        config = PreferencesUtils.getObject("config", ConfigResponse.class);

        signupLayout = view.findViewById(R.id.signupLayout);

        textMobilePrefix = view.findViewById(R.id.text_mobile_prefix);
        textMobilePosfix = view.findViewById(R.id.text_mobile_posfix);
        textName = view.findViewById(R.id.text_name);
        genderLayout = view.findViewById(R.id.genderLayout);
        maleRadioButton = view.findViewById(R.id.maleRadioButton);
        femaleRadioButton = view.findViewById(R.id.femaleRadioButton);

        // Hiding the gender row here pairs with validateForm and createLoginRequest, which also
        // skip gender when isAskGender is false.
        if (!config.isAskGender()) {
            genderLayout.setVisibility(View.GONE);
        }

        textCpf = view.findViewById(R.id.text_cpf);

        if (config.showCpf()) {
            textCpf.setVisibility(View.VISIBLE);
        } else {
            textCpf.setVisibility(View.GONE);
        }

        textEmail = view.findViewById(R.id.text_email);

        companyLayout = view.findViewById(R.id.layout_company);
        textCompany = view.findViewById(R.id.text_company);
        companyEditText = view.findViewById(R.id.companyEditText);

        textRe = view.findViewById(R.id.text_re);
        reEditText = view.findViewById(R.id.reEditText);

        passwordEditText = view.findViewById(R.id.passwordEditText);
        passwordConfirmationEditText = view.findViewById(R.id.passwordConfirmationEditText);

        passwordSwitch = view.findViewById(R.id.passwordSwitch);
        passwordSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                togglePass(isChecked, passwordEditText);
            }
        });


        buttonRegistry = view.findViewById(R.id.btnRegistry);
        buttonRegistry.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The keyboard is hidden before validation so any error dialog is not covered by
                // it.
                UiUtils.hideKeyboard(getActivity());
                if (validateForm()) {
                    doRegistry();
                }
            }
        });

        View.OnClickListener userHasAccountListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((LoginTabsActivity) getActivity()).showTab(LoginTabsActivity.TAB_LOGIN);
            }
        };
        view.findViewById(R.id.userHasAccountButton).setOnClickListener(userHasAccountListener);

        View.OnClickListener termsListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Picks the terms page base by whether the app build is debuggable, then appends
                // the company code string resource as the companyId query value.
                String terms = TaxifoneClientApplication.isDebuggable() ? "https://192.168.0.2:8443/portal/termos/exibir?companyId=" : "https://service-host.example/portal/termos/exibir?companyId=";
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(terms+getResources().getString(R.string.company_code)));
                startActivity(i);
            }
        };
        view.findViewById(R.id.termsTextView).setOnClickListener(termsListener);

        pinLayout = view.findViewById(R.id.pinLayout);
        // The PIN panel starts hidden; showPinLayout reveals it once the server returns a PIN or a
        // saved account is still awaiting confirmation.
        pinLayout.setVisibility(View.GONE);

        textPin = view.findViewById(R.id.text_pin_code);
        buttonValidatePin = view.findViewById(R.id.btnValidatePin);
        buttonValidatePin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ocultar teclado
                UiUtils.hideKeyboard(getActivity());

                // Trimmed so input made only of spaces counts as empty and gets the "enter PIN"
                // dialog instead of a server round trip.
                String textPinDigited = textPin.getText().toString().trim();

                if (!textPinDigited.equals("")) {
                    validatePin();
                } else {
                    AppUtils.showSimpleDialog(getActivity(), getResources().getString(R.string.attention), getResources().getString(R.string.pin_enter),"OK");
                }
            }
        });

        buttonValidatePinCancel = view.findViewById(R.id.btnValidatePinCancel);
        buttonValidatePinCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling only swaps the panels back; the saved account and its status of 1
                // stay in preferences.
                showSignupLayout();
            }
        });

        textResendPin = view.findViewById(R.id.link_to_resend_pin);
        textResendPin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resendPin();
            }
        });
    }

    /**
     * Refills the form from the account saved by doRegistry, then picks the panel from
     * "account_status": 2 calls showLoginForm, 1 reopens the PIN panel, and any other value leaves
     * the form as it is.
     */
    private void restoreState() {

        LoginRequest account = PreferencesUtils.getObject("account", LoginRequest.class);
        int accountStatus = PreferencesUtils.getInt("account_status");

        if (account != null) {
            textCompany.setText(account.getCompanyid());
            textRe.setText(account.getRe());
            textCpf.setText(account.getCpf());
            textName.setText(account.getName());
            textEmail.setText(account.getEmail());

            int accountType = PreferencesUtils.getInt("account_type");

            // For corporate accounts the editable company and RE fields are filled as well as the
            // read-only ones, so the user can change them.
            if (accountType == 1) {
                // pode alterar empresa e RE
                companyEditText.setText(account.getCompanyid());
                reEditText.setText(account.getRe());
            }

            String mobile = account.getMobile();

            // The stored mobile is prefix plus number joined. For example "11987654321" splits
            // into "11" and "987654321". A 2-character value fills only the prefix, and a shorter
            // one fills nothing.
            if (mobile != null) {
                if (mobile.length() >= 2) {
                    textMobilePrefix.setText(mobile.subSequence(0, 2));
                }

                if (mobile.length() >= 3) {
                    textMobilePosfix.setText(account.getMobile().subSequence(2, account.getMobile().length()));
                }
            }

            if (accountStatus == 2) {
                showLoginForm();
            } else if (accountStatus == 1) {
                showPinLayout();
            }
        }
    }

    /**
     * Checks fields in screen order and stops at the first problem, showing one dialog and
     * returning false: mobile prefix, mobile number, name, gender (only when the config asks for
     * it), then email, which must be non-empty and match the platform email pattern.
     */
    private boolean validateForm() {

        // validate mobile prefix
        String mobilePrefix = textMobilePrefix.getText().toString().trim();

        if (mobilePrefix.equals("")) {
            AppUtils.showSimpleDialog(getActivity(), getResources().getString(R.string.attention), getResources().getString(R.string.mobile_field_required),"OK");
            return false;
        }

        // validate mobile posfix
        String mobilePosfix = textMobilePosfix.getText().toString().trim();

        if (mobilePosfix.equals("")) {
            AppUtils.showSimpleDialog(getActivity(), getResources().getString(R.string.attention), getResources().getString(R.string.mobile_field_required),"OK");
            return false;
        }

        // validate name
        String name = textName.getText().toString().trim();

        if (name.equals("")) {
            AppUtils.showSimpleDialog(getActivity(), getResources().getString(R.string.attention), getResources().getString(R.string.name_field_required),"OK");
            return false;
        }

        if (config.isAskGender()) {
            boolean selectedGender = maleRadioButton.isChecked() || femaleRadioButton.isChecked();

            if (!selectedGender) {
                AppUtils.showSimpleDialog(getActivity(), getResources().getString(R.string.attention), getResources().getString(R.string.gender_field_required), "OK");
                return false;
            }
        }

        // validate email
        String email = textEmail.getText().toString().trim();

        if (email.equals("")) {
            AppUtils.showSimpleDialog(getActivity(), getResources().getString(R.string.attention), getResources().getString(R.string.email_field_required),"OK");
            return false;
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.attention)
                    .setMessage(R.string.email_invalid)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            return false;
        }

        // An update, or a signup backed by Facebook, may leave the password blank to skip the
        // password checks entirely, including the confirmation match.
        if (!isNewUserRegistration || facebookUserId != null) {
            if (passwordEditText.getText().toString().isEmpty()) {
                return true;
            }
        }

        // Not trimmed, unlike the other fields, so leading or trailing spaces are part of the
        // password and must also appear in the confirmation.
        String password = passwordEditText.getText().toString();

        if (password.isEmpty()) {
            AppUtils.showSimpleDialog(getActivity(), getResources().getString(R.string.attention), getResources().getString(R.string.password_required), "OK");
            return false;
        }

        if (!passwordConfirmationEditText.getText().toString().equals(password)) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.attention)
                    .setMessage(R.string.password_confirmation_incorrect)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            return false;
        }

        return true;
    }

    /**
     * Collects the form into one request for both registering and updating. The mobile is prefix
     * plus number, for example "11" and "987654321" give "11987654321". Company and RE come from
     * the read-only text views, not the editable fields.
     */
    private LoginRequest createLoginRequest() {
        LoginRequest loginRequest = new LoginRequest();

        String mobilePrefix = textMobilePrefix.getText().toString();
        String mobilePosfix = textMobilePosfix.getText().toString();
        String mobile = mobilePrefix + mobilePosfix;

        loginRequest.setCompanyid(textCompany.getText().toString());
        loginRequest.setRe(textRe.getText().toString());
        loginRequest.setCpf(textCpf.getText().toString());
        loginRequest.setMobile(mobile);
        loginRequest.setName(textName.getText().toString());

        // Gender is left unset when it is not asked for, or when neither button is checked;
        // validateForm normally prevents the second case.
        if (config.isAskGender()) {
            if (maleRadioButton.isChecked())
                loginRequest.setGender(LoginRequest.GENDER_MALE);
            else if (femaleRadioButton.isChecked())
                loginRequest.setGender(LoginRequest.GENDER_FEMALE);
        }

        loginRequest.setEmail(textEmail.getText().toString());

        String password = passwordEditText.getText().toString();
        String passwordHash = null;

        // A blank password leaves the hash null. A hash longer than 20 characters is cut to
        // characters 0 to 19 and upper-cased, so a 40-character hash becomes 20 upper-case
        // characters. A hash of 20 or fewer is kept unchanged, with its case untouched.
        if (!password.isEmpty()) {
            passwordHash = StringUtils.toSha1Hash(password);
            if (passwordHash.length() > 20)
                passwordHash = passwordHash.substring(0, 20).toUpperCase();
        }

        // Registration sends the hash as the password together with any Facebook id. An update
        // sends the hash as the new password (null when left blank) and the previously saved
        // password as the current one, which requires a saved "account".
        if (isNewUserRegistration) {
            loginRequest.setAction(LoginRequest.ACTION_REGISTRY);
            loginRequest.setPassword(passwordHash);
            loginRequest.setFacebookUserId(facebookUserId);
        } else {
            loginRequest.setAction(LoginRequest.ACTION_UPDATE);
            loginRequest.setNewPassword(passwordHash);
            LoginRequest existingLoginRequest = PreferencesUtils.getObject("account", LoginRequest.class);
            loginRequest.setPassword(existingLoginRequest.getPassword());
        }

        return loginRequest;
    }

    /**
     * Shows a non-cancelable spinner and sends the request. On a status of "1" it saves the
     * account and session, works out the account type, and either opens the PIN panel or finishes.
     * Both handlers dismiss the spinner first.
     */
    private void doRegistry() {
        final ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage(getResources().getString(R.string.signup_wait));
        dialog.setCancelable(false);
        dialog.show();

        // Captured before the request so the callbacks work from the activity that started it.
        final Activity activity = getActivity();

        final LoginRequest loginRequest = createLoginRequest();

        TaxifoneServiceClientFactory.create().login(loginRequest, new OriginalServiceResultHandler() {
            @Override
            public void onSucess(Object response) {

                dialog.dismiss();

                LoginResponse loginResponse = (LoginResponse) response;

                if (loginResponse.getStatus().equals("1")) {
                    // Status 1 marks the account as saved but not yet confirmed; restoreState
                    // reopens the PIN panel for it until something sets status 2.
                    PreferencesUtils.setInt("account_status", 1);

                    // The saved copy must hold the password that now works, so a new password
                    // replaces the old one. A Facebook id, checked after, overrides both with
                    // "fb-" plus the id.
                    if (!StringUtils.isNullOrEmpty(loginRequest.getNewPassword()))
                        loginRequest.setPassword(loginRequest.getNewPassword());

                    if (!StringUtils.isNullOrEmpty(facebookUserId))
                        loginRequest.setPassword("fb-" + facebookUserId);

                    // This saved account is what validatePin sends back for confirmation and what
                    // restoreState and the update flow read.
                    PreferencesUtils.setObject("account", loginRequest);

                    Preferences.user.setLoginResponse(loginResponse);
                    TaxifoneClientApplication.setLoginDoneInCurrentSession(true);
                    Preferences.user.setLoginDoneOnce(true);

                    // Corporate accounts are type 1. A non-corporate reply is also treated as type
                    // 1 when it carries a company id other than empty or "0"; for example a
                    // company id of "0" leaves the type at 2.
                    int accountType = loginResponse.isAccountTypeCorporate() ? 1 : 2;

                    if (accountType == 2) {
                        if (!StringUtils.isNullOrEmpty(loginResponse.getCompanyid()) && !loginResponse.getCompanyid().equals("0"))
                            accountType = 1;
                    }

                    PreferencesUtils.setInt("account_type", accountType);

                    PreferencesUtils.setString("pin", loginResponse.getPin());

                    String pin = loginResponse.getPin();

                    // Empty, "0" and "0000" count as no PIN, so the account is marked confirmed
                    // (status 2) at once. Any other PIN shows the PIN panel instead.
                    if (pin != null && !pin.equals("") && !pin.equals("0") && !pin.equals("0000")) {
                        showPinLayout();
                    } else {
                        PreferencesUtils.setInt("account_status", 2);

                        // Only a new registration broadcasts completion and opens the map; an
                        // update just stays on this screen.
                        if (isNewUserRegistration) {
                            activity.sendBroadcast(new Intent(LoginTabsActivity.AUTHENTICATION_COMPLETED_ACTION));
                            new ApplicationNavigator(activity).showMapScreen();
                        }
                    }
                } else {
                    // Any status other than "1" shows the server's error text placed into the
                    // signup error string.
                    AppUtils.showSimpleDialog(activity, getResources().getString(R.string.attention), String.format(getResources().getString(R.string.signup_error), loginResponse.getError()), "OK");
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                dialog.dismiss();
                AppUtils.showSimpleDialog(activity, getResources().getString(R.string.attention), getString(R.string.msg_service_unavailable), "OK");
            }
        });
    }

    /**
     * Compares the trimmed entry with the PIN saved by doRegistry, ignoring letter case, so "ab12"
     * matches "AB12". A match tells the server in the background, using the saved account's email
     * and password. A mismatch only shows an error dialog and changes nothing.
     */
    private void validatePin() {
        String userPin = PreferencesUtils.getString("pin");
        String pin = textPin.getText().toString().trim();

        boolean valid = userPin.equalsIgnoreCase(pin);
        if (valid) {
            final ProgressDialogAsyncTask<GenericResponse> task = new ProgressDialogAsyncTask<GenericResponse>(getActivity(), "Carregando...") {

                @Override
                protected GenericResponse doInBackground() {
                    GenericResponse genericResponse = null;
                    try {
                        LoginRequest account = PreferencesUtils.getObject("account", LoginRequest.class);
                        // Any exception is logged and turns into a null result, which onSuccess
                        // reports as a failed validation toast.
                        genericResponse = TaxifoneServiceClientFactory.create().pinValidated(account.getEmail(), account.getPassword());
                    } catch (Exception e) {
                        Log.e(TAG, "erro inesperado", e);
                    }
                    return genericResponse;
                }

                @Override
                protected void onSuccess(GenericResponse result) {
                    if (result == null) {
                        Toast.makeText(getContext(), "Não foi possível validar PIN.", Toast.LENGTH_SHORT).show();
                    } else {
                        AppUtils.showToastLong(getActivity(), getResources().getString(R.string.pin_success));

                        // Status 2 marks the account as confirmed, so restoreState no longer
                        // reopens the PIN panel.
                        PreferencesUtils.setInt("account_status", 2);

                        if (isNewUserRegistration) {
                            getActivity().sendBroadcast(new Intent(LoginTabsActivity.AUTHENTICATION_COMPLETED_ACTION));
                            new ApplicationNavigator(getActivity()).showMapScreen();
                        }
                    }
                }
            };

            task.execute();
        } else {
            AppUtils.showSimpleDialog(getActivity(), getResources().getString(R.string.attention), getResources().getString(R.string.pin_error),"OK");
        }
    }

    private void resendPin() {
        // Resending sends another login request built from the current field values rather than
        // the saved account, so edits made since the first signup are sent too. Neither handler
        // changes preferences or the visible panel.
        TaxifoneServiceClientFactory.create().login(createLoginRequest(), new OriginalServiceResultHandler() {
            @Override
            public void onSucess(Object response) {
                AppUtils.showToastLong(getActivity(), getResources().getString(R.string.pin_new_success));
            }

            @Override
            public void onFailure(String errorMessage) {
                AppUtils.showToastLong(getActivity(), getResources().getString(R.string.msg_service_unavailable));
            }
        });
    }

    /**
     * Hides the whole signup form and focuses the PIN field so the user can type the code at once.
     */
    private void showPinLayout() {
        signupLayout.setVisibility(View.GONE);
        pinLayout.setVisibility(View.VISIBLE);
        textPin.requestFocus();
    }

    private void showSignupLayout() {
        signupLayout.setVisibility(View.VISIBLE);
        pinLayout.setVisibility(View.GONE);
    }

    /**
     * Used for status 2 accounts; it hides the PIN panel and shows the register button but leaves
     * the signup form's own visibility unchanged.
     */
    private void showLoginForm() {
        pinLayout.setVisibility(View.GONE);
        buttonRegistry.setVisibility(View.VISIBLE);
    }


    private void setupFacebookLogin() {
        facebookCallbackManager = CallbackManager.Factory.create();

        // Only the email permission is requested. Success is handed to LoginTabsActivity, which
        // decides how to continue; a cancel is ignored and an error is only logged.
        facebookLoginButton.setReadPermissions("email");
        facebookLoginButton.registerCallback(facebookCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                LoginTabsActivity activity = (LoginTabsActivity) getActivity();
                activity.checkFacebookLoginResultAndContinue(loginResult);
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException e) {
                Log.e(TAG, "erro inesperado", e);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The Facebook login button returns through the activity result, so forwarding it here is
        // what lets the registered callback fire.
        facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
