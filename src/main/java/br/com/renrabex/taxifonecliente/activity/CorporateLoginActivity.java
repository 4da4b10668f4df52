/*
 * Takes a company ID and an RE value, checks them with the remote service, and opens
 * ConfirmCorporateRegistryDataActivity when the check passes. Clicking the validate button checks
 * that both fields are filled in and builds a CheckCorporateRegistryRequest. An AsyncTask shows a
 * spinner and calls checkCorporateRegistrySync on a worker thread. Back on the UI thread it shows
 * an error toast, asks for a password, or goes straight to confirmation.
 * showConfirmCorporateRegistryDataActivity is the one exit: it starts the next screen and finishes
 * this one.
 */
package br.com.renrabex.taxifonecliente.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.remote.model.CheckCorporateRegistryRequest;
import br.com.renrabex.taxifonecliente.remote.model.CheckCorporateRegistryResponse;
import br.com.renrabex.taxifonecliente.remote.service.TaxifoneServiceClient;
import br.com.renrabex.taxifonecliente.remote.util.LogUtil;
import br.com.renrabex.taxifonecliente.service.TaxifoneServiceClientFactory;
import br.com.renrabex.taxifonecliente.util.StringUtils;

/**
 * The screen keeps no state between clicks apart from the two input views, so every click runs a
 * new, independent check.
 */
public class CorporateLoginActivity extends AppCompatActivity {

    private Toolbar toolbar;
    /**
     * Filled in onCreate and read on each click, so it must not be used before setContentView has
     * run.
     */
    private EditText companyIdEditText;
    private EditText reEditText;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.corporate_login_activity);

        toolbar = findViewById(R.id.actionbar_toolbar);
        setSupportActionBar(toolbar);

        this.companyIdEditText = findViewById(R.id.companyIdEditText);
        this.reEditText = findViewById(R.id.reEditText);

        // The anonymous listener, task and dialog classes below need the activity as a Context,
        // but inside them plain "this" means the anonymous object, so the outer instance is held
        // here.
        final CorporateLoginActivity activity = this;

        final View validateButton = findViewById(R.id.validateButton);
        validateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {

                // valida campos
                final String companyId = companyIdEditText.getText().toString();
                // Only a zero-length string is rejected, so input made only of spaces still
                // reaches the service.
                if (companyId.isEmpty()) {
                    new AlertDialog
                            .Builder(activity)
                            .setTitle(R.string.attention)
                            .setMessage(R.string.company_id_required)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                    return;
                }

                final String re = reEditText.getText().toString();
                // Checked after the company ID, so when both fields are empty only the company ID
                // alert is shown.
                if (re.isEmpty()) {
                    new AlertDialog
                            .Builder(activity)
                            .setTitle(R.string.attention)
                            .setMessage(R.string.re_required)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                    return;
                }

                // cria a request
                final CheckCorporateRegistryRequest request = new CheckCorporateRegistryRequest();
                // The request is final so the background thread can read it. It is built before
                // execute(), so later edits to the fields do not change what is sent.
                request.setCompanyId(companyId);
                request.setRe(re);

                // executa verificação
                new AsyncTask<Void, Void, CheckCorporateRegistryResponse>() {

                    // Created in onPreExecute and dismissed in onPostExecute or onCancelled. It
                    // belongs to this task instance alone.
                    private ProgressDialog progressDialog;
                    // Set on the worker thread and read in onPostExecute. When it is true the
                    // response is null, and the check order in onPostExecute depends on that.
                    private boolean isError;

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        progressDialog = new ProgressDialog(activity, ProgressDialog.STYLE_SPINNER);
                        // The spinner cannot be dismissed by the user, so input is blocked until
                        // the service call returns.
                        progressDialog.setCancelable(false);
                        progressDialog.setTitle(R.string.wait);
                        progressDialog.setMessage(activity.getResources().getString(R.string.loading));
                        progressDialog.show();
                    }

                    @Override
                    protected CheckCorporateRegistryResponse doInBackground(Void... params) {
                        // Every exception is caught here, so a network or parsing failure reaches
                        // onPostExecute as a null result with isError set, and does not crash the
                        // worker thread.
                        try {
                            // chama o servico de validação
                            return TaxifoneServiceClientFactory
                                    .create()
                                    .checkCorporateRegistrySync(request);
                        }
                        catch (Exception e) {
                            Log.e(LogUtil.getTag(TaxifoneServiceClient.class), "erro ao chamar serviço", e);
                            this.isError = true;
                        }

                        // Reached only after an exception. A successful call returns from inside
                        // the try.
                        return null;
                    }

                    @Override
                    protected void onCancelled() {
                        // Guards against the dialog never having been created or already being
                        // gone, so dismiss is only called on a visible dialog.
                        if ((progressDialog != null) && (progressDialog.isShowing())) {
                            progressDialog.dismiss();
                        }
                    }

                    @Override
                    protected void onPostExecute(final CheckCorporateRegistryResponse response) {

                        // After a cancel, onCancelled has already closed the spinner, so this
                        // method shows nothing more.
                        if (isCancelled()) {
                            return;
                        }

                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        // isError is tested first, so on failure the null response is never
                        // dereferenced. A response whose status is not success is treated the same
                        // as a failed call.
                        if (isError || !response.isStatusSuccess()) {

                            Toast.makeText(activity, R.string.corporate_register_error, Toast.LENGTH_SHORT).show();

                        }
                        else {

                            // tela para inserir a senha
                            if (response.getPassword() != null) {

                                // When the response carries a password, the user must enter a
                                // matching one before going on.
                                LayoutInflater li = LayoutInflater.from(activity);
                                View passwordPromptView = li.inflate(R.layout.password_prompt, null);
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                                alertDialogBuilder.setView(passwordPromptView);

                                // Looked up on the inflated prompt view and not on the activity,
                                // because the field belongs to the dialog's layout.
                                final EditText passwordEditText = passwordPromptView.findViewById(R.id.passwordEditText);

                                // set dialog message
                                alertDialogBuilder
                                        .setCancelable(false)
                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                                            public void onClick(DialogInterface dialog, int id) {

                                                String password = passwordEditText.getText().toString();
                                                // An empty entry shows an alert, and the prompt
                                                // closes because the button was pressed, so the user
                                                // must tap validate again to retry.
                                                if (password.isEmpty()) {

                                                    new AlertDialog
                                                            .Builder(activity)
                                                            .setTitle(R.string.attention)
                                                            .setMessage(R.string.password_required)
                                                            .setPositiveButton(android.R.string.ok, null)
                                                            .show();

                                                    return;

                                                } else {

                                                    // A typed value equal to the stored one is accepted
                                                    // as it is. Otherwise the typed value is hashed and
                                                    // compared again below.
                                                    if (password.equals(response.getPassword())) {

                                                        // exibe activity de confirmação de cadastro
                                                        showConfirmCorporateRegistryDataActivity(
                                                                companyId,
                                                                re,
                                                                response.getPassword(),
                                                                response);

                                                    }
                                                    else {

                                                        // The typed password is hashed with SHA-1 by
                                                        // StringUtils and then reduced to the same form as
                                                        // the stored value.
                                                        String passwordHash = StringUtils.toSha1Hash(password);

                                                        // Only the first 20 characters of the hash are kept.
                                                        // A hash of 40 characters is cut to 20, and a
                                                        // shorter one is left as it is.
                                                        if (passwordHash.length() > 20) {
                                                            passwordHash = passwordHash.substring(0, 20);
                                                        }

                                                        // Both sides are upper-cased, so a stored value like
                                                        // "a1b2…" matches a computed "A1B2…". Either way,
                                                        // the value forwarded is the one from the response,
                                                        // not the typed text.
                                                        if (passwordHash.toUpperCase().equals(response.getPassword().toUpperCase())) {

                                                            // exibe activity de confirmação de cadastro
                                                            showConfirmCorporateRegistryDataActivity(
                                                                    companyId,
                                                                    re,
                                                                    response.getPassword(),
                                                                    response);
                                                        }
                                                        else {

                                                            // The user stays on this screen and can press
                                                            // validate again, which calls the service again.
                                                            Toast.makeText(activity, R.string.incorrect_password, Toast.LENGTH_LONG).show();
                                                        }
                                                    }
                                                }
                                            }
                                        })
                                        .setNegativeButton(android.R.string.cancel,
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        // Only closes the prompt. No further step runs, and
                                                        // the fields keep their values.
                                                        dialog.cancel();
                                                    }
                                                }
                                        );

                                // The dialog is built and shown from onPostExecute, which runs on
                                // the UI thread.
                                AlertDialog alertDialog = alertDialogBuilder.create();
                                alertDialog.show();

                            }
                            else {

                                // exibe activity de confirmação de cadastro
                                showConfirmCorporateRegistryDataActivity(
                                        companyId,
                                        re,
                                        null,
                                        response);

                            }
                        }
                    }

                }.execute();
            }
        });
    }

    /**
     * Called from three places: after a plain password match, after a hash match, and when the
     * response has no password. In the last case password is null.
     */
    private void showConfirmCorporateRegistryDataActivity(
            final String companyId,
            final String re,
            final String password,
            final CheckCorporateRegistryResponse response) {

        // The response is put into the Intent whole, so CheckCorporateRegistryResponse must be a
        // type that Intent extras accept.
        Intent intent = new Intent(this, ConfirmCorporateRegistryDataActivity.class);
        intent.putExtra(
                ConfirmCorporateRegistryDataActivity.EXTRA_IN_CHECK_CORPORATE_REGISTRY_RESPONSE,
                response);

        // informa que é conta corporativa
        intent.putExtra(ConfirmCorporateRegistryDataActivity.EXTRA_IN_ACCOUNT_TYPE, 1);
        // The raw company ID and RE entered are passed on unchanged, next to the response built
        // from them.
        intent.putExtra(ConfirmCorporateRegistryDataActivity.EXTRA_IN_COMPANY_ID, companyId);
        intent.putExtra(ConfirmCorporateRegistryDataActivity.EXTRA_IN_RE, re);

        // When password is null the extra is left out, so the next screen can tell that no
        // password was required.
        if (password != null) {
            intent.putExtra(ConfirmCorporateRegistryDataActivity.EXTRA_IN_PASSWORD, password);
        }

        startActivity(intent);
        // This screen is finished after the next one starts, so pressing back does not return to
        // this form.
        finish();
    }
}
