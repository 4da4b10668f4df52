/*
 * Asks for an email address, checks it locally, then sends a password-recovery request to the
 * portal on a background AsyncTask. A non-cancelable progress dialog covers the request. Any
 * failure shows a not-found toast; success shows a dialog that closes the screen when confirmed.
 * Debug builds target a different server and relax certificate and host checks for that request.
 */
package br.com.renrabex.taxifonecliente.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.TaxifoneClientApplication;
import br.com.renrabex.taxifonecliente.remote.util.LogUtil;
import br.com.renrabex.taxifonecliente.util.StringUtils;

import com.github.kevinsawicki.http.HttpRequest;

import org.json.JSONObject;

public class ForgotPasswordActivity extends AppCompatActivity {
	
	private Toolbar toolbar;
	private EditText emailEditText;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forgot_password_activity);

		toolbar = findViewById(R.id.actionbar_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		emailEditText = findViewById(R.id.emailEditText);
		
		// Final reference used by the listener and the AsyncTask callbacks, which run inside
		// anonymous classes.
		final Activity activity = this;
		findViewById(R.id.sendButton).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				final String email = emailEditText.getText().toString();
				// An empty field and a malformed address each get their own dialog, and no request
				// is sent in either case.
				if (StringUtils.isNullOrEmpty(email)) {
					new AlertDialog.Builder(activity)
						.setTitle(R.string.attention)
			            .setMessage(R.string.email_required)
			            .setPositiveButton(android.R.string.ok, null)
			            .show();
				} else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
					new AlertDialog.Builder(activity)
						.setTitle(R.string.attention)
			            .setMessage(R.string.email_invalid)
			            .setPositiveButton(android.R.string.ok, null)
			            .show();
				} else {
					String companyCode = activity.getResources().getString(R.string.company_code);
					String server = "https://" + (TaxifoneClientApplication.isDebuggable() ? "192.168.0.2:8443" : "taxi-portal.example");
					// Only the email is encoded, so characters such as "+" or "&" in it cannot
					// split the query string.
					final String url = server + "/portal/usuarioDeTaxi/recuperarSenha?codigoDeEmpresa=" + companyCode + "&email=" + Uri.encode(email);
					new AsyncTask<Void, Void, JSONObject>() {
                    	
                    	private ProgressDialog progressDialog;
                    	// Set in doInBackground on any exception and read in onPostExecute.
                    	// AsyncTask makes fields written in the background visible to the
                    	// UI-thread callbacks.
                    	private boolean isError;
                    	
                    	@Override
                    	protected void onPreExecute() {
                    		super.onPreExecute();
                    		// Not cancelable, so the user cannot dismiss it while the request is
                    		// still running.
                    		progressDialog = new ProgressDialog(activity, 0);
                    		progressDialog.setCancelable(false);
                    		progressDialog.setTitle(R.string.wait);
                    		progressDialog.setMessage(activity.getResources().getString(R.string.loading));
                    		progressDialog.show();
                    	}
                    	
                    	protected JSONObject doInBackground(Void... args) {
                    		JSONObject json = null;
                    		try {
                    			Log.i(LogUtil.getTag(ForgotPasswordActivity.class), "chamando url: " + url);
                        		HttpRequest req = HttpRequest.get(url);
                        		// the debug server is reached by IP with its own certificate
                        		if (TaxifoneClientApplication.isDebuggable()) {
                        			req.trustAllCerts();
                        			req.trustAllHosts();
                        		}
    			                // A body that is not valid JSON throws, which is logged, leaves
    			                // json null and marks the error.
    			                json = new JSONObject(req.body());
			                } catch (Exception e) {
			                	Log.e(LogUtil.getTag(ForgotPasswordActivity.class), "erro ao chamar serviço: " + url, e);
			                	isError = true;
			                }
                    		return json;
                    	};
                    	
                    	protected void onCancelled() {
                    		if (progressDialog != null && progressDialog.isShowing()) {
                    			progressDialog.dismiss();
                    		}
                    	};
                    	
                    	protected void onPostExecute(JSONObject json) {
                    		// A cancelled task already closed the dialog in onCancelled, so
                    		// nothing more is shown.
                    		if (isCancelled()) return;
                    		if (progressDialog.isShowing()) {
                    			progressDialog.dismiss();
                    		}
                    		boolean sucesso = false;
                    		try {
				                // A null json or a missing "sucesso" key throws here, and sucesso
				                // stays false.
				                sucesso = json.getBoolean("sucesso");
			                } catch (Exception e) {
			                	Log.e(LogUtil.getTag(ForgotPasswordActivity.class), "erro ao ler json", e);
			                }
                    		// A network failure and a server answer of false both give the same
                    		// not-found toast, and the screen stays open for another try.
                    		if (isError || !sucesso) {
                    			Toast.makeText(ForgotPasswordActivity.this, "Usuário não encontrado.", Toast.LENGTH_SHORT).show();
                    		} else {
                    			new AlertDialog.Builder(activity)
                    				.setTitle(R.string.attention)
                    				.setMessage("E-mail com instruções para redefinição de senha enviado com sucesso.")
                    				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// The screen closes only after the user confirms the
											// success dialog.
											finish();
										}
									})
                    				.show();
                    		}
                    	}
					}.execute();
				}
			}
		});
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = false;

		// Only the up button is handled here. Every other item goes to the superclass.
		switch (item.getItemId()) {
		    case android.R.id.home:
		        finish();
		        processed = true;
		        break;
			default:
				processed = super.onOptionsItemSelected(item);
		}
		
		return processed;
    }
}
