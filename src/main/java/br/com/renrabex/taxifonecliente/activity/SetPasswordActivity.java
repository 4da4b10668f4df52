/*
 * Lets the user set an email and password for the stored account and sends them to the service.
 * The email field may be pre-filled from an intent extra. Input is validated before anything is
 * sent. The password is hashed and shortened, then sent together with the stored company id, re
 * and mobile. The call runs in an AsyncTask behind a blocking progress dialog. Only when the
 * service reports success is the updated account saved locally, after which the screen closes and
 * the map screen opens.
 */
package br.com.renrabex.taxifonecliente.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import br.com.renrabex.taxifonecliente.remote.model.GenericResponse;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;
import br.com.renrabex.taxifonecliente.remote.model.SetPasswordRequest;
import br.com.renrabex.taxifonecliente.remote.service.TaxifoneServiceClient;
import br.com.renrabex.taxifonecliente.remote.util.LogUtil;
import br.com.renrabex.taxifonecliente.service.TaxifoneServiceClientFactory;
import br.com.renrabex.taxifonecliente.util.ApplicationNavigator;
import br.com.renrabex.taxifonecliente.util.StringUtils;

public class SetPasswordActivity extends AppCompatActivity {

    /**
     * Intent extra key. When its value is present and non-null, it pre-fills the email field.
     */
    public static final String EXTRA_IN_EMAIL = "email";
    private Toolbar toolbar;
    private EditText emailEditText;
    private EditText passwordEditText;
    private EditText passwordConfirmationEditText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.set_password_activity);

        toolbar = findViewById(R.id.actionbar_toolbar);
        setSupportActionBar(toolbar);

        this.emailEditText = findViewById(R.id.emailEditText);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String email = extras.getString(EXTRA_IN_EMAIL);
            if (email != null) {
                this.emailEditText.setText(email);
            }
        }
        this.passwordEditText = findViewById(R.id.passwordEditText);
        this.passwordConfirmationEditText = findViewById(R.id.passwordConfirmationEditText);
        final Activity activity = this;
        findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checks run in a fixed order and stop at the first failure, each with its own
                // dialog: empty email, malformed email, empty password, then mismatched
                // confirmation.
                String email = emailEditText.getText().toString();
                if (email.isEmpty()) {
                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.attention)
                            .setMessage(R.string.email_required)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                    return;
                }
                if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.attention)
                            .setMessage(R.string.email_invalid)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                    return;
                }
                String password = passwordEditText.getText().toString();
                String passwordConfirmation = passwordConfirmationEditText.getText().toString();
                if (password.isEmpty()) {
                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.attention)
                            .setMessage(R.string.password_required)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                    return;
                }
                // The confirmation is compared exactly, without trimming, so a trailing space in
                // only one field makes them differ.
                if (!passwordConfirmation.equals(password)) {
                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.attention)
                            .setMessage(R.string.password_confirmation_incorrect)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                    return;
                }

                // The stored account supplies the company id, re and mobile for the request. The
                // user object is changed here but saved only after the server reports success.
                LoginRequest user = PreferencesUtils.getObject("account", LoginRequest.class);

                // The service expects the SHA-1 hash cut to 20 upper-case characters
                password = StringUtils.toSha1Hash(password);
                // Truncation and upper-casing happen together only when the hash is longer than 20
                // characters. For example, a 40-character hash becomes its first 20 characters in
                // upper case, while a hash of 20 or fewer characters passes through unchanged.
                if(password.length()>20){ password = password.substring(0, 20).toUpperCase(); }

                user.setPassword(password);
                user.setEmail(email);

                // The request carries the same hashed password that is later stored locally, so
                // the two values match.
                final SetPasswordRequest req = new SetPasswordRequest();
                req.setCompanyId(user.getCompanyid());
                req.setRe(user.getRe());
                req.setMobile(user.getMobile());
                req.setEmail(email);
                req.setPassword(password);

                // progressDialog and isError are fields of this task so that onPreExecute,
                // doInBackground and onPostExecute can share them across the background call.
                new AsyncTask<Void, Void, GenericResponse>() {

                    private boolean isError;
                    private ProgressDialog progressDialog;

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        progressDialog = new ProgressDialog(activity, 0);
                        // The dialog is not cancelable, so the user cannot dismiss it and use the
                        // form while the request is in flight.
                        progressDialog.setCancelable(false);
                        progressDialog.setTitle(R.string.wait);
                        progressDialog.setMessage(activity.getResources().getString(R.string.loading));
                        progressDialog.show();
                    }

                    @Override
                    protected GenericResponse doInBackground(Void... params) {
                        GenericResponse resp = null;
                        try {
                            TaxifoneServiceClient client = TaxifoneServiceClientFactory.create();
                            resp = client.setPasswordSync(req);
                        } catch (Exception e) {
                            Log.e(LogUtil.getTag(TaxifoneServiceClient.class), "erro ao chamar serviço", e);
                            // isError marks the exception path, on which resp is still null.
                            this.isError = true;
                        }
                        return resp;
                    }

                    @Override
                    protected void onCancelled() {
                        if(progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }

                    @Override
                    protected void onPostExecute(GenericResponse response) {
                        // A cancelled task must not save the account. Dismissing the dialog in
                        // that case is left to onCancelled.
                        if ( isCancelled() ) return;

                        if(progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        // isError is tested first, so the short-circuit keeps isStatusSuccess from
                        // being called on the null response of the exception path.
                        if (isError || !response.isStatusSuccess()) {
                            Toast.makeText(activity, R.string.set_password_error, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // This is reached only on success, so a failed request leaves the stored
                        // account with its previous password and email.
                        PreferencesUtils.setObject("account",user);

                        Toast.makeText(activity, R.string.set_password_success, Toast.LENGTH_SHORT).show();
                        // finish() does not end this method, so the map screen is still opened
                        // using this activity as context.
                        activity.finish();
                        new ApplicationNavigator(activity).showMapScreen();

                    }
                }.execute();
            }
        });
    }

}
