/*
 * Rewrites the identifying fields of the locally stored account from three text inputs, then
 * closes. The inputs start with fixed values that the user can edit. On send, the saved "account"
 * object is loaded, or a new one is created if none exists. Its company id, re and mobile are
 * replaced, its password is cleared, and it is written back under the same key. No server call is
 * made.
 */
package br.com.renrabex.taxifonecliente.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import br.com.zenrodex.commons.utils.PreferencesUtils;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;

public class RestoreUserActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private EditText companyEditText;
    private EditText reEditText;
    private EditText mobileEditText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.restore_user_activity);

        toolbar = findViewById(R.id.actionbar_toolbar);
        setSupportActionBar(toolbar);

        companyEditText = findViewById(R.id.companyEditText);
        companyEditText.setText("3");

        reEditText = findViewById(R.id.reEditText);
        reEditText.setText("1");

        mobileEditText = findViewById(R.id.mobileEditText);
        mobileEditText.setText("11900000000");

        findViewById(R.id.sendButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LoginRequest user = PreferencesUtils.getObject("account", LoginRequest.class);

                // A fresh LoginRequest lets this screen work when nothing was saved yet.
                // Otherwise, fields not set below, such as the email, keep their stored values.
                if ( user == null ) user = new LoginRequest();

                user.setCompanyid(companyEditText.getText().toString());
                user.setRe(reEditText.getText().toString());
                user.setMobile(mobileEditText.getText().toString());
                // Clearing the password leaves the restored account without a stored credential
                // until a new one is written, as SetPasswordActivity does.
                user.setPassword(null);

                PreferencesUtils.setObject("account",user);

                Toast.makeText(RestoreUserActivity.this, "Usuário restaurado com sucesso.", Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

}
