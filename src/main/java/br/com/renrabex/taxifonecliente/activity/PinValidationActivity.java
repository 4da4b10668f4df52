/*
 * Confirms the account's PIN in two stages: the trimmed entry is first compared with the locally
 * stored "pin" preference, and only on a match is the server told that the PIN was validated,
 * using the stored account's email and password. A server reply marks the stored account status
 * and closes the screen with RESULT_OK. The cancel button closes it with RESULT_CANCELED. A link
 * asks for a new PIN by repeating the login call with the stored account.
 */
package br.com.renrabex.taxifonecliente.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import br.com.zenrodex.commons.utils.AppUtils;
import br.com.zenrodex.commons.utils.PreferencesUtils;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.remote.model.GenericResponse;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;
import br.com.renrabex.taxifonecliente.remote.service.OriginalServiceResultHandler;
import br.com.renrabex.taxifonecliente.remote.service.TaxifoneServiceClient;
import br.com.renrabex.taxifonecliente.service.TaxifoneServiceClientFactory;
import br.com.renrabex.taxifonecliente.util.ProgressDialogAsyncTask;
import br.com.renrabex.taxifonecliente.util.UiUtils;

public class PinValidationActivity extends AppCompatActivity {

    private static final String TAG = PinValidationActivity.class.getSimpleName();
    private Toolbar toolbar;
    private EditText textPin;
    private Button buttonValidatePin;
    private Button buttonValidatePinCancel;
    private TextView textResendPin;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pin_validation_activity);

        toolbar = findViewById(R.id.actionbar_toolbar);
        setSupportActionBar(toolbar);

        textPin = findViewById(R.id.text_pin_code);

        buttonValidatePin = findViewById(R.id.btnValidatePin);
        buttonValidatePin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                UiUtils.hideKeyboard(PinValidationActivity.this);

                // Trimming means a whitespace-only entry counts as empty and shows the pin_enter
                // dialog instead of starting any check.
                String enteredPin = PinValidationActivity.this.textPin.getText().toString().trim();

                if (!enteredPin.equals("")) {
                    validatePin();
                } else {
                    AppUtils.showSimpleDialog(PinValidationActivity.this, PinValidationActivity.this.getResources().getString(R.string.attention), PinValidationActivity.this.getResources().getString(R.string.pin_enter), "OK");
                }
            }
        });

        buttonValidatePinCancel = findViewById(R.id.btnValidatePinCancel);
        buttonValidatePinCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // RESULT_CANCELED tells the launching screen the PIN was not confirmed, while
                // validatePin returns RESULT_OK after a server reply.
                setResult(RESULT_CANCELED);
                PinValidationActivity.this.finish();
            }
        });

        textResendPin = findViewById(R.id.link_to_resend_pin);

        // Resending needs no entered PIN and works only from the stored account.
        textResendPin.setOnClickListener(view -> resendPin());
    }

    private void validatePin() {

        final String pin = PreferencesUtils.getString("pin");
        // The comparison is case-insensitive and uses the trimmed entry, so "ab12 " matches a
        // stored "AB12". On a mismatch the server is never called and the pin_error dialog is
        // shown.
        if (pin.equalsIgnoreCase(this.textPin.getText().toString().trim())) {
            new ProgressDialogAsyncTask<GenericResponse>(PinValidationActivity.this, "Carregando...") {
                @Override
                protected GenericResponse doInBackground() {
                    GenericResponse resp = null;
                    try {
                        // Credentials for pinValidated come from the stored account object, not
                        // from anything typed on this screen.
                        LoginRequest user = PreferencesUtils.getObject("account",LoginRequest.class);
                        TaxifoneServiceClient client = TaxifoneServiceClientFactory.create();
                        resp = client.pinValidated(user.getEmail(), user.getPassword());

                    } catch (Exception e) {
                        Log.e(TAG, "erro inesperado", e);
                    }
                    // resp is still null whenever an exception was thrown above, and onSuccess
                    // treats that null as failure.
                    return resp;
                }

                @Override
                protected void onSuccess(GenericResponse response) {
                    // Any non-null response is accepted, because its status is not inspected here.
                    if(response == null){
                        Toast.makeText(PinValidationActivity.this,"Não foi possível validar PIN.", Toast.LENGTH_SHORT).show();
                    }else {
                        // account_status is written as 2 before RESULT_OK is set and the screen
                        // finishes, so the preference is already updated when the caller regains
                        // control.
                        PreferencesUtils.setInt("account_status", 2);
                        AppUtils.showToastLong(PinValidationActivity.this, PinValidationActivity.this.getResources().getString(R.string.pin_success));
                        setResult(RESULT_OK);
                        PinValidationActivity.this.finish();
                    }
                }

            }.execute();
        } else {
            AppUtils.showSimpleDialog(this, getResources().getString(R.string.attention), getResources().getString(R.string.pin_error), "OK");
        }
    }

    private void resendPin(){
        // The stored account is sent unchanged to login. The outcome arrives only through the two
        // callbacks, and each of them just shows a toast and leaves the screen open.
        LoginRequest user = PreferencesUtils.getObject("account",LoginRequest.class);

        TaxifoneServiceClient client = TaxifoneServiceClientFactory.create();
        client.login(user, new OriginalServiceResultHandler() {
            @Override
            public void onSucess(Object object) {
                AppUtils.showToastLong(PinValidationActivity.this, PinValidationActivity.this.getResources().getString(R.string.pin_new_success));
            }

            @Override
            public void onFailure(String msg) {
                AppUtils.showToastLong(PinValidationActivity.this, PinValidationActivity.this.getResources().getString(R.string.msg_service_unavailable));
            }
        });
    }
}
