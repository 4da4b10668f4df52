/*
 * Runs one background job behind a modal progress dialog and hands the outcome back on the UI
 * thread. onPreExecute shows a non-cancelable dialog with the given message,
 * doInBackground(Void...) calls the subclass's no-argument doInBackground(), and onPostExecute
 * closes the dialog and calls either onError or onSuccess. The errorMessage field is the shared
 * signal between these steps: a thrown exception sets it to the default text, and a subclass may
 * set it itself through setErrorMessage. Whenever it is non-null at the end, onError runs instead
 * of onSuccess.
 */
package br.com.renrabex.taxifonecliente.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import br.com.renrabex.taxifonecliente.R;

/**
 * Classe para simplicar o uso de {@link AsyncTask} exibindo um {@link ProgressDialog}
 */
public abstract class ProgressDialogAsyncTask<Result> extends AsyncTask<Void, Void, Result> {
	private static final String TAG = ProgressDialogAsyncTask.class.getSimpleName();
	
	protected Activity activity;
	private String message;
	protected ProgressDialog progressDialog;
	protected String errorMessage;

	public ProgressDialogAsyncTask(Activity activity, String message) {
		super();
		this.activity = activity;
		this.message = message;
	}
	
	public ProgressDialogAsyncTask(Activity activity) {
		// Falls back to the R.string.loading text, so the activity must be non-null here.
		this(activity, activity.getResources().getString(R.string.loading));
	}
	
	protected void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
	
	/**
	 * Resolves the string resource right away through the activity.
	 */
	protected void setErrorMessage(int resourceId) {
		this.errorMessage = activity.getString(resourceId);
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		// Not cancelable, so the user cannot close the dialog while the job is still running.
		progressDialog = new ProgressDialog(activity, 0);
		progressDialog.setCancelable(false);
		progressDialog.setTitle(R.string.wait);
		progressDialog.setMessage(message);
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
			// Any exception replaces an errorMessage the subclass may already have set with the
			// default text, and the result stays null.
			errorMessage = getDefaultErrorMessage();
			Log.e(TAG, errorMessage, e);
		}
		
		return result;
	}
	
	protected abstract Result doInBackground() throws Exception;
	
	private void dismissProgressDialog() {
		try {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				// Clearing the field makes a second call a no-op, because both onCancelled and
				// onPostExecute call this method.
				progressDialog = null;
			}
		} catch (Exception e) {
			// A failure while dismissing is only logged and does not stop the onError or onSuccess
			// dispatch that follows.
			Log.e(TAG, "erro ao fechar ProgressDialog", e);
		}
	}
	
	@Override
	protected void onCancelled() {
		dismissProgressDialog();
	}
	
	@Override
	protected void onPostExecute(Result result) {
		if (!isCancelled()) {
			dismissProgressDialog();
			// The outcome depends on errorMessage and not on the result, so a job that returns
			// null without setting an error still reaches onSuccess with null.
			if (errorMessage != null) {
				onError();
			} else {
				onSuccess(result);
			}
		}
	}
	
	/**
	 * The default shows the message as a short toast; subclasses override this to react in another
	 * way.
	 */
	protected void onError() {
		Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Empty by default; subclasses override it to use the result.
	 */
	protected void onSuccess(Result result) {}
}
