/*
 * Inflates the email and password login form, fills the email from the saved account preference
 * and wires each button. Sign-in validates the input and passes the email and a hashed password to
 * the hosting LoginTabsActivity. Forgot-password starts ForgotPasswordActivity, and create-account
 * switches the host to its sign-up tab. The Facebook button appears only when
 * AuthenticationService reports Facebook enabled for the stored config, and its results reach the
 * callback manager through onActivityResult. Several handlers cast getActivity() to
 * LoginTabsActivity, so the fragment must be hosted by that activity.
 */
package br.com.renrabex.taxifonecliente.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;

import br.com.zenrodex.commons.utils.PreferencesUtils;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.activity.ForgotPasswordActivity;
import br.com.renrabex.taxifonecliente.activity.LoginTabsActivity;
import br.com.renrabex.taxifonecliente.local.Constants;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;
import br.com.renrabex.taxifonecliente.service.AuthenticationService;
import br.com.renrabex.taxifonecliente.util.StringUtils;
import br.com.renrabex.taxifonecliente.util.UiUtils;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

public class LoginFragment extends Fragment {
    private EditText emailEditText;
    private EditText passwordEditText;
    private Switch passwordSwitch;
    private LoginButton facebookLoginButton;
    /**
     * Created only in setupFacebookLogin, so it stays null when the Facebook button is hidden.
     */
    private CallbackManager facebookCallbackManager;

    public static final String AUTHENTICATION_COMPLETED_ACTION = "authenticationCompletedAction";
    private static final String TAG = LoginFragment.class.getSimpleName();

    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    public LoginFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;

        view = inflater.inflate(R.layout.login_fragment, container, false);

        this.emailEditText = view.findViewById(R.id.emailEditText);
        // The saved account is read back as a LoginRequest, and only its email is reused; this
        // code does not fill the password field.
        final LoginRequest existingLoginRequest = PreferencesUtils.getObject(Constants.PREF_ACCOUNT, LoginRequest.class);
        if (existingLoginRequest != null) {
            this.emailEditText.setText(existingLoginRequest.getEmail());
        }

        this.passwordEditText = view.findViewById(R.id.passwordEditText);

        this.passwordSwitch = view.findViewById(R.id.passwordSwitch);


        // Checked shows the password as plain text and unchecked masks it again, through
        // togglePass.
        passwordSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                togglePass(isChecked, passwordEditText);
            }
        });


        final ConfigResponse config = PreferencesUtils.getObject(Constants.PREF_CONFIG, ConfigResponse.class);
        // When the stored config's showParticular() is false the create-account button is removed
        // from the layout; its click listener below is still attached but cannot be reached.
        if (!config.showParticular()) {
            view.findViewById(R.id.createAccountButton).setVisibility(View.GONE);
        }

        // Captured once here, so the forgot-password click uses this reference instead of calling
        // getActivity() at click time.
        final Activity activity = getActivity();

        view.findViewById(R.id.authenticateButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                authenticate();
            }
        });


        view.findViewById(R.id.forgotPasswordButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, ForgotPasswordActivity.class);
                activity.startActivity(intent);
            }
        });

        view.findViewById(R.id.createAccountButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((LoginTabsActivity) getActivity()).showTab(LoginTabsActivity.TAB_SIGNUP);
            }
        });

        facebookLoginButton = view.findViewById(R.id.facebookLoginButton);
        // Binding the button to this fragment sends the Facebook login result to this fragment's
        // onActivityResult instead of the activity's.
        facebookLoginButton.setFragment(this);

        AuthenticationService authenticationService = new AuthenticationService();
        if (authenticationService.isFacebookEnabled(config)) {
            setupFacebookLogin();
        } else {
            facebookLoginButton.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * A null transformation shows the raw characters, and a PasswordTransformationMethod masks
     * each character again.
     */
    private void togglePass(boolean isChecked, EditText passwordEditText){
        if (isChecked){
            passwordEditText.setTransformationMethod(null);
        }else {
            passwordEditText.setTransformationMethod(new PasswordTransformationMethod());
        }
    }
    @Override
    public void onStart() {
        super.onStart();
        AuthenticationService authenticationService = new AuthenticationService();

        // A Facebook session is logged out on every start unless an email and password are saved,
        // so Facebook login is not kept without saved credentials.
        if (!authenticationService.thereAreUserAndPasswordSaved()) {
            authenticationService.logoutFromFacebook(getActivity());
        }
    }

    private void authenticate() {
        // The keyboard is hidden before validation, so it is dismissed whether or not the input
        // passes.
        UiUtils.hideKeyboard(getActivity());


        String email = emailEditText.getText().toString();
        if (email.isEmpty()) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.attention)
                    .setMessage(R.string.email_required)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            return;
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.attention)
                    .setMessage(R.string.email_invalid)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            return;
        }

        String password = passwordEditText.getText().toString();
        if (password.isEmpty()) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.attention)
                    .setMessage(R.string.password_required)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            return;
        }
        // Only the hash goes to the host, never the plain password. If the hash string has more
        // than 20 characters, its first 20 are upper-cased and sent; a string of 20 or fewer
        // characters is sent unchanged, case included.
        String encryptedPassword=StringUtils.toSha1Hash(password);
        if(encryptedPassword.length()>20){
            encryptedPassword=encryptedPassword.substring(0,20).toUpperCase();
        }
        ((LoginTabsActivity) getActivity()).authenticate(email, encryptedPassword, null);
    }

    private void setupFacebookLogin() {
        facebookCallbackManager = CallbackManager.Factory.create();
        // Only the email read permission is requested from Facebook.
        facebookLoginButton.setReadPermissions("email");
        facebookLoginButton.registerCallback(facebookCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                ((LoginTabsActivity) getActivity()).checkFacebookLoginResultAndContinue(loginResult);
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
        // Every activity result is handed to the callback manager, which completes the Facebook
        // login started by the button.
        facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
