/*
 * Runs the corporate sign-up check. It validates the company id and RE fields in that order, sends
 * them to the remote service on a background task, and then leads to a confirmation activity. A
 * modal progress dialog blocks input while the request runs. When the response carries a password,
 * the user must first enter a matching one in a prompt. When it has none, the flow goes straight
 * to confirmation with a null password. Failures from the call, or a response without success
 * status, end with a toast.
 */
package br.com.renrabex.taxifonecliente.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.activity.ConfirmCorporateRegistryDataActivity;
import br.com.renrabex.taxifonecliente.remote.model.CheckCorporateRegistryRequest;
import br.com.renrabex.taxifonecliente.remote.model.CheckCorporateRegistryResponse;
import br.com.renrabex.taxifonecliente.remote.service.TaxifoneServiceClient;
import br.com.renrabex.taxifonecliente.remote.util.LogUtil;
import br.com.renrabex.taxifonecliente.service.TaxifoneServiceClientFactory;
import br.com.renrabex.taxifonecliente.util.StringUtils;

/**
 * Cadastro de usuário corporativo.
 * 
 */
public class CorporateSignupFragment extends Fragment {

	private static final String TAG = CorporateSignupFragment.class.getSimpleName();
	
	private EditText companyIdEditText; 
	private EditText reEditText;
	
	public static CorporateSignupFragment newInstance() {
		return new CorporateSignupFragment();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.corporate_login_fragment, container, false); 
		
		companyIdEditText = view.findViewById(R.id.companyIdEditText);
		reEditText = view.findViewById(R.id.reEditText);
		
		// The activity is captured once when the view is created. All dialogs and toasts in the
		// click handler and the task callbacks use it as their context.
		final Activity activity = getActivity();
		view.findViewById(R.id.validateButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final String companyId = companyIdEditText.getText().toString();
				// The company id is checked before the RE. Only the first empty field gets an
				// alert, and no request is sent until both are filled.
				if (companyId.isEmpty()) {
					(new AlertDialog.Builder(activity))
						.setTitle(R.string.attention)
						.setMessage(R.string.company_id_required)
						.setPositiveButton(android.R.string.ok, null)
						.show();
				} else {
					final String re = reEditText.getText().toString();
					if (re.isEmpty()) {
						(new AlertDialog.Builder(activity))
							.setTitle(R.string.attention)
							.setMessage(R.string.re_required)
							.setPositiveButton(android.R.string.ok, null)
							.show();
					} else {
						final CheckCorporateRegistryRequest request = new CheckCorporateRegistryRequest();
						request.setCompanyId(companyId);
						request.setRe(re);
						
						(new AsyncTask<Void, Void, CheckCorporateRegistryResponse>() {
							
							// Set on the worker thread when the service call throws, and read in
							// onPostExecute. AsyncTask makes doInBackground's writes visible to
							// its UI-thread callbacks.
							private boolean isError;
							private ProgressDialog progressDialog;

							@Override
							protected void onPreExecute() {
								super.onPreExecute();

								progressDialog = new ProgressDialog(activity, ProgressDialog.STYLE_SPINNER);
								// The dialog cannot be cancelled, so the user cannot start a
								// second check or leave the dialog while the request is running.
								progressDialog.setCancelable(false);
								progressDialog.setTitle(R.string.wait);
								progressDialog.setMessage(activity.getResources().getString(R.string.loading));
								progressDialog.show();
							}
							
							protected CheckCorporateRegistryResponse doInBackground(Void... params) {
								CheckCorporateRegistryResponse response = null;
								try {
									response = TaxifoneServiceClientFactory.create()
											.checkCorporateRegistrySync(request);
								} catch (Exception exception) {
									Log.e(LogUtil.getTag(TaxifoneServiceClient.class), "erro ao chamar serviço", exception);
									isError = true;
								}
								return response;
							}

							// When the task is cancelled, AsyncTask calls this instead of
							// onPostExecute, so the progress dialog must be dismissed here.
							@Override
							protected void onCancelled() {
								if (progressDialog != null && progressDialog.isShowing()) {
									progressDialog.dismiss();
								}
							}
							
							@Override
							protected void onPostExecute(CheckCorporateRegistryResponse response) {
								if (!isCancelled()) {
									if (progressDialog.isShowing()) {
										progressDialog.dismiss();
									}
									
									// isError is checked first, so response is not read when the
									// call threw.
									if (isError || !response.isStatusSuccess()) {
										
										Toast.makeText(activity, R.string.corporate_register_error, Toast.LENGTH_SHORT).show();
										
									} else {
										// A password in the response means the record is
										// protected. The user must enter it before going on.
										// Without one, the confirmation screen opens right away.
										if (response.getPassword() != null) {
											LayoutInflater li = LayoutInflater.from(activity);
											View passwordPromptView = li.inflate(R.layout.password_prompt, null);
							 
											AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
							 
											alertDialogBuilder.setView(passwordPromptView);
							 
											final EditText passwordEditText = passwordPromptView.findViewById(R.id.passwordEditText);
											final Switch passwordSwitch = passwordPromptView.findViewById(R.id.passwordSwitch);
											passwordSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
												@Override
												public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
													togglePass(isChecked, passwordEditText);
												}
											});
											// The prompt cannot be dismissed by back or outside
											// taps. It closes only through OK or Cancel.
											alertDialogBuilder
												.setCancelable(false)
												.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int id) {
														final String password = passwordEditText.getText().toString();
														if (password.isEmpty()) {
															(new AlertDialog.Builder(activity))
																.setTitle(R.string.attention)
																.setMessage(R.string.password_required)
																.setPositiveButton(android.R.string.ok, null)
																.show();
														} else {
															// The entry is accepted if it equals the stored
															// password exactly. Otherwise it is hashed with
															// toSha1Hash, cut to its first 20 characters, and
															// compared with the stored value ignoring case. An
															// empty entry gets an alert and is never compared.
															String passwordHash = password;
															boolean passwordCorrect = false;
															if (passwordHash.equals(response.getPassword())) {
																passwordCorrect = true;
															} else {
																passwordHash = StringUtils.toSha1Hash(password);
																if (passwordHash.length() > 20) {
																	passwordHash = passwordHash.substring(0, 20);
																}
																if (passwordHash.toUpperCase().equals(response.getPassword().toUpperCase())) {
																	passwordCorrect = true;
																}
															}
															
															if (passwordCorrect) {
																// The stored password from the response is
																// forwarded, not the text the user typed.
																showConfirmCorporateRegistryDataActivity(companyId, re, response.getPassword(), response);
															} else {
																Toast.makeText(activity, R.string.incorrect_password, Toast.LENGTH_LONG).show();
															}
														}
													}
												})
												.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int id) {
														// Cancel only closes the prompt. The user stays on
														// the sign-up form and can validate again.
														dialog.cancel();
													}
												});
							 
											// create alert dialog
											AlertDialog alertDialog = alertDialogBuilder.create();
							 
											// show it
											alertDialog.show();
										} else {
											showConfirmCorporateRegistryDataActivity(companyId, re, null, response);
										}
									} 
								} 
							};
							
						}).execute((Void[])null);
					}
				}
			}
		});
		
		return view;
	}

	/**
	 * A checked switch shows the password as plain text. An unchecked switch masks it again.
	 */
	private void togglePass(boolean isChecked, EditText passwordEditText){
        if(!isChecked){
        	passwordEditText.setTransformationMethod(new PasswordTransformationMethod());
        }else{
        	passwordEditText.setTransformationMethod(null);
        }
    }
	
	/**
	 * Opens the confirmation screen with the response, the typed company id and RE, and account
	 * type 1. The password extra is added only when it is non-null, and this screen is not
	 * finished.
	 */
	private void showConfirmCorporateRegistryDataActivity(final String companyId, final String re, final String password, final CheckCorporateRegistryResponse response) {
		final Intent intent = new Intent(getActivity(), ConfirmCorporateRegistryDataActivity.class);
		intent.putExtra(ConfirmCorporateRegistryDataActivity.EXTRA_IN_CHECK_CORPORATE_REGISTRY_RESPONSE, response);
		intent.putExtra(ConfirmCorporateRegistryDataActivity.EXTRA_IN_ACCOUNT_TYPE, 1);
		intent.putExtra(ConfirmCorporateRegistryDataActivity.EXTRA_IN_COMPANY_ID, companyId);
		intent.putExtra(ConfirmCorporateRegistryDataActivity.EXTRA_IN_RE, re);
		if (password != null) {
			intent.putExtra(ConfirmCorporateRegistryDataActivity.EXTRA_IN_PASSWORD, password);
		}
		
		startActivity(intent);
	}
}
