package br.com.renrabex.taxifonecliente.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import br.com.renrabex.taxifonecliente.R;

/**
 *	Classe para simplificar tarefas em background, com exibição de janela de espera,
 *	e mensagem de erro em caso de erro durante a execução.
 *
 *	Para criar uma instancia desta classe é preciso implementar os métodos 
 *	doInBackground e onSuccess. 
 */
public abstract class NotifyingAsyncTask<Result> extends AsyncTask<Void, Void, Result> {

	private static final String TAG = NotifyingAsyncTask.class.getSimpleName();
	
	private Context context;
	private ProgressDialog progressDialog;
	private String errorMessage;
	
	public NotifyingAsyncTask(Context context) {
		this.context = context;
	}
	
	protected void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
	
	protected void setErrorMessage(int resourceId) {
		// Resolves the text right away through context, so the task must hold a valid context.
		this.errorMessage = context.getString(resourceId);
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		// Created on the UI thread and not cancelable, so the user waits until the task ends or is
		// cancelled in code.
		progressDialog = new ProgressDialog(context, 0);
		progressDialog.setCancelable(false);
		progressDialog.setTitle(R.string.wait);
		progressDialog.setMessage(context.getResources().getString(R.string.loading));
		progressDialog.show();
	}
	
	protected String getDefaultErrorMessage() {
		return "Erro inesperado";
	}

	@Override
	protected Result doInBackground(Void... params) {
		Result result = null;
		try {
			result = doInBackground();
		} catch (Exception e) {
			// Any exception becomes the default message, replacing one set earlier, and the result
			// stays null.
			errorMessage = getDefaultErrorMessage();
			Log.e(TAG, errorMessage, e);
		}
		return result;
	}
	
	@Override
	protected void onCancelled() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	@Override
	protected void onPostExecute(Result result) {
		// After cancellation, onCancelled has already closed the dialog, and neither onError nor
		// onSuccess runs.
		if (!isCancelled()) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			
			// A non-null message routes to onError instead of onSuccess. The message can come from
			// a caught exception or from setErrorMessage called without throwing.
			if (errorMessage != null) {
				onError();
			} else {
				onSuccess(result);
			}			
		}
	}
	
	protected void onError() {
		Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();	
	}
	
	/**
	 * Método que deve ser chamado após a execução em background com sucesso.
	 */
	protected abstract void onSuccess(Result object);
	
	/**
	 * Método com ação a ser executada em background.
	 */
	protected abstract Result doInBackground();
	
}
