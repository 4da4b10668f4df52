/*
 * Sets up a PayPal billing agreement through the NVP API and a WebView, then returns its ID and
 * the payer's CPF to the caller. onCreate loads the stored config with the API credentials and
 * starts SetupPaymentAuthorizationAsyncTask. That task calls SetExpressCheckout, keeps the token
 * in setExpressCheckoutToken and loads the authorization page in the WebView. When the WebView
 * heads for the success return URL, CreateTheBillingAgreementAsyncTask runs CreateBillingAgreement
 * and then GetExpressCheckoutDetails with the saved token to read TAXID. It saves both values in
 * Preferences and finishes with RESULT_OK. Both tasks use PaypalNVPRequest for the form-encoded
 * POST and the response parsing.
 */
package br.com.renrabex.taxifonecliente.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import br.com.zenrodex.commons.utils.PreferencesUtils;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.remote.util.LogUtil;
import br.com.renrabex.taxifonecliente.util.Preferences;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class PaypalSetupActivity extends ConfigTrackingActivity {

    public static final String EXTRA_OUT_PAYPAL_BILLING_AGREEMENT_ID = "EXTRA_OUT_PAYPAL_BILLING_AGREEMENT_ID";

    public static final String EXTRA_OUT_PAYPAL_USER_CPF = "EXTRA_OUT_PAYPAL_USER_CPF";

    private Toolbar toolbar;

    private WebView paypalWebView;

    /**
     * Supplies the API user, password and signature that every request map in both tasks starts
     * with.
     */
    ConfigResponse config;

    /**
     * Written by the first task and read by the second task's CPF lookup, so the second task
     * depends on the first having succeeded.
     */
    private String setExpressCheckoutToken;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.paypal_setup_activity);

        toolbar = findViewById(R.id.actionbar_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        config = PreferencesUtils.getObject("config", ConfigResponse.class);

        paypalWebView = findViewById(R.id.webView);
        // JavaScript is enabled so the authorization pages can run inside the WebView.
        paypalWebView.getSettings().setJavaScriptEnabled(true);
        paypalWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only the success return URL is intercepted. Any other URL goes to the default
                // handling and loads normally in the WebView.
                if (url.startsWith(SetupPaymentAuthorizationAsyncTask.PAYPAL_RETURN_URL_SUCCESS)) {
                    // The token is everything after the success URL plus "?token=". For a URL
                    // ending in "?token=ABC", it is "ABC".
                    String token = url.substring((SetupPaymentAuthorizationAsyncTask.PAYPAL_RETURN_URL_SUCCESS + "?token=").length());
                    new CreateTheBillingAgreementAsyncTask(PaypalSetupActivity.this).execute(token);
                } else {
                    return super.shouldOverrideUrlLoading(view, url);
                }
                // Returning true stops the WebView from trying to load the return URL itself.
                return true;
            }
        });

        // Started last, after the WebView and config are ready, because its onPostExecute loads a
        // page into paypalWebView and its background work reads config.
        new SetupPaymentAuthorizationAsyncTask(this).execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue;
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                returnValue = true;
                break;

            default:
                returnValue = super.onOptionsItemSelected(item);
                break;
        }

        return returnValue;
    }




    private static final String PAYPAL_API_SIGNATURE_ENDPOINT = "https://api-3t.paypal.com/nvp";
    // Constantes do Paypal
    private static final String PAYPAL_AUTHORIZATION_URL = "https://www.paypal.com/cgi-bin/webscr?cmd=_express-checkout&token=";

    private static final String MENSAGEM_DE_ERRO_GENERICA = "Erro ao contactar Paypal.";



    /**
     * Sends one NVP call: execute must run before the getters, which otherwise see a null text and
     * a zero code.
     */
    class PaypalNVPRequest {

        private Map<String, String> params;

        private String responseText;
        private int responseCode;

        private Map<String, String> responseValues;

        public PaypalNVPRequest(Map<String, String> params) {
            this.params = params;
        }

        /**
         * Form-encodes the params in the map's iteration order, POSTs them with an explicit
         * Content-Length and reads the whole body before reading the status code. Any I/O error is
         * thrown to the caller.
         */
        public int execute() throws Exception {
            URL url = new URL(PAYPAL_API_SIGNATURE_ENDPOINT);

            StringBuilder postData = new StringBuilder();
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (postData.length() != 0) postData.append('&');
                postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                postData.append('=');
                postData.append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
            // The length is measured on the UTF-8 bytes actually written, not on the character
            // count.
            byte[] postDataBytes = postData.toString().getBytes("UTF-8");

            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
            conn.setDoOutput(true);
            OutputStream out = conn.getOutputStream();
            out.write(postDataBytes);
            out.close();

            // tratar a resposta
            StringBuilder responseTextBuilder = new StringBuilder();
            // For status 400 and above, HttpURLConnection throws from getInputStream, so those
            // failures reach the caller as exceptions rather than as a response code.
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            String line;
            while ((line= bufferedReader.readLine())!=null) {
                // readLine drops line breaks, so a multi-line body is joined with no separator.
                responseTextBuilder.append(line);
            }
            bufferedReader.close();
            responseText = responseTextBuilder.toString();

            responseCode = conn.getResponseCode();

            return responseCode;
        }

        public String getResponseText() {
            return responseText;
        }

        /**
         * Parses once and caches the result. Pairs are split on "&" and "=", and values stay
         * URL-encoded as received. Empty text gives an empty map.
         */
        public Map<String, String> getResponseValues() {
            if (responseValues == null) {
                responseValues = new HashMap<>();

                if (responseText == null || responseText.isEmpty()) return responseValues;

                String[] ss = responseText.split("&");
                for (String s : ss) {
                    String[] keyVal = s.split("=");
                    responseValues.put(keyVal[0], keyVal[1]);
                }
            }
            return responseValues;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public boolean isSuccess() {
            // A non-200 status is failure without parsing. Otherwise ACK is compared to "success"
            // ignoring case, so "Success" passes but "SuccessWithWarning" does not.
            return responseCode != 200 ? false : getResponseValues().get("ACK").equalsIgnoreCase("success");
        }

    }




    /**
     * Runs SetExpressCheckout off the UI thread under a modal progress dialog, then loads the
     * authorization page or reports an error and closes the screen.
     */
    class SetupPaymentAuthorizationAsyncTask extends AsyncTask<Void, Void, Map<String, String>> {

        public static final String PAYPAL_RETURN_URL = "http://www.returnhost.example";
        public static final String PAYPAL_RETURN_URL_CANCEL = PAYPAL_RETURN_URL+"/cancelar";
        public static final String PAYPAL_RETURN_URL_SUCCESS = PAYPAL_RETURN_URL+"/sucesso";

        /**
         * Starts true and is cleared only when doInBackground falls through, together with setting
         * the message. onPostExecute reads both on the UI thread.
         */
        private boolean isSucesso = true;

        private Activity activity;
        private ProgressDialog carregandoProgressDialog;
        private String mensagemDeErro;

        public SetupPaymentAuthorizationAsyncTask(Activity activity) {
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            carregandoProgressDialog = new ProgressDialog(activity, 0);
            carregandoProgressDialog.setCancelable(false);
            carregandoProgressDialog.setTitle(activity.getResources().getString(R.string.wait));
            carregandoProgressDialog.setMessage("Contactando Paypal...");
            carregandoProgressDialog.show();
        }

        @Override
        protected Map<String, String> doInBackground(Void... params) {

            try {

                // LinkedHashMap keeps insertion order, so the credentials are posted first and the
                // fields follow in the order written.
                Map<String, String> requestParams = new LinkedHashMap<>();
                requestParams.put("USER", config.getPaypalUser());
                requestParams.put("PWD", config.getPaypalPwd());
                requestParams.put("SIGNATURE", config.getPaypalSignature());
                requestParams.put("METHOD", "SetExpressCheckout");
                requestParams.put("VERSION", "86");
                requestParams.put("PAYMENTREQUEST_0_PAYMENTACTION", "AUTHORIZATION");
                // Asks for an authorization of zero in BRL, with merchant-initiated billing.
                requestParams.put("PAYMENTREQUEST_0_AMT", "0");
                requestParams.put("PAYMENTREQUEST_0_CURRENCYCODE", "BRL");
                requestParams.put("L_BILLINGTYPE0", "MerchantInitiatedBilling");
                requestParams.put("L_BILLINGAGREEMENTDESCRIPTION0", "ClubUsage");
                requestParams.put("cancelUrl", PAYPAL_RETURN_URL_CANCEL);
                requestParams.put("returnUrl", PAYPAL_RETURN_URL_SUCCESS);

                PaypalNVPRequest request = new PaypalNVPRequest(requestParams);
                request.execute();
                if (request.isSuccess()) {
                    // The raw, still URL-encoded token is kept for the later
                    // GetExpressCheckoutDetails call.
                    setExpressCheckoutToken = request.getResponseValues().get("TOKEN");
                    return request.getResponseValues();
                }


            } catch (Exception e) {
                Log.e(LogUtil.PREFIX, "erro ao configurar Paypal", e);
            }

            // Reached both on exception and on a non-success ACK; each gives the same generic
            // message.
            mensagemDeErro = MENSAGEM_DE_ERRO_GENERICA;
            isSucesso = false;
            return null;
        }

        @Override
        protected void onCancelled() {
            // The null check is there because cancellation can happen before onPreExecute has
            // created the dialog.
            if (carregandoProgressDialog != null && carregandoProgressDialog.isShowing()) {
                carregandoProgressDialog.dismiss();
            }
        }

        @Override
        protected void onPostExecute(final Map<String, String> result) {
            if (!isCancelled()) {
                if (carregandoProgressDialog.isShowing()) {
                    carregandoProgressDialog.dismiss();
                }
                if (isSucesso) {
                    // result is non-null here, because a null return always sets isSucesso to
                    // false.
                    redirectTheCustomerToPaypalForAuthorization(result.get("TOKEN"));
                } else {
                    Toast.makeText(activity, mensagemDeErro, Toast.LENGTH_SHORT).show();
                    PaypalSetupActivity.this.finish();
                }
            }
        }

        private void redirectTheCustomerToPaypalForAuthorization(String token) {
            // The token is appended as-is from the parsed response, which is still URL-encoded.
            String url = PAYPAL_AUTHORIZATION_URL + token;
            paypalWebView.loadUrl(url);
        }

    }



    /**
     * Runs CreateBillingAgreement with the token from the return URL, then looks up the payer's
     * CPF, and returns both to the caller.
     */
    class CreateTheBillingAgreementAsyncTask extends AsyncTask<String, Void, Map<String, String>> {

        private boolean isSucesso = true;
        private Activity activity;
        private ProgressDialog carregandoProgressDialog;
        private String mensagemDeErro;


        public CreateTheBillingAgreementAsyncTask(Activity activity) {
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            carregandoProgressDialog = new ProgressDialog(activity, 0);
            carregandoProgressDialog.setCancelable(false);
            carregandoProgressDialog.setTitle(activity.getResources().getString(R.string.wait));
            carregandoProgressDialog.setMessage("Contactando Paypal...");
            carregandoProgressDialog.show();
        }

        @Override
        protected Map<String, String> doInBackground(String... params) {
            // The token taken from the success return URL by shouldOverrideUrlLoading.
            String token = params[0];

            try {

                Map<String, String> requestParams = new LinkedHashMap<>();
                requestParams.put("USER", config.getPaypalUser());
                requestParams.put("PWD", config.getPaypalPwd());
                requestParams.put("SIGNATURE", config.getPaypalSignature());
                requestParams.put("METHOD", "CreateBillingAgreement");
                requestParams.put("VERSION", "86");
                requestParams.put("TOKEN", token);

                PaypalNVPRequest request = new PaypalNVPRequest(requestParams);
                request.execute();
                if (request.isSuccess()) {
                    // An exception here discards the created agreement's response and goes to the
                    // generic error path.
                    String cpf = getUserCPF(setExpressCheckoutToken);
                    Map<String,String> responseValues = request.getResponseValues();
                    // On success the CPF key is always added, with a null value when TAXID was
                    // missing.
                    responseValues.put("CPF", cpf);
                    return responseValues;
                }

            } catch (Exception e) {
                Log.e(LogUtil.PREFIX, "erro ao configurar Paypal", e);
            }

            mensagemDeErro = MENSAGEM_DE_ERRO_GENERICA;
            isSucesso = false;
            return null;
        }

        /**
         * Queries checkout details with the first task's token. Returns TAXID, or null when the
         * call fails or the field is absent. Transport errors are thrown.
         */
        private String getUserCPF(String token) throws Exception {
            Map<String, String> requestParams = new LinkedHashMap<>();
            requestParams.put("USER", config.getPaypalUser());
            requestParams.put("PWD", config.getPaypalPwd());
            requestParams.put("SIGNATURE", config.getPaypalSignature());
            requestParams.put("METHOD", "GetExpressCheckoutDetails");
            requestParams.put("VERSION", "86");
            // The stored value is still URL-encoded. Decoding it first stops execute from encoding
            // it twice: a raw %2D would otherwise be sent as %252D.
            requestParams.put("TOKEN", URLDecoder.decode(token, "UTF-8"));

            PaypalNVPRequest request = new PaypalNVPRequest(requestParams);
            request.execute();
            if (request.isSuccess()) {
                Map<String,String> responseValues = request.getResponseValues();
                if (responseValues.containsKey("TAXID")) return responseValues.get("TAXID");
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            if (carregandoProgressDialog != null && carregandoProgressDialog.isShowing()) {
                carregandoProgressDialog.dismiss();
            }
        }

        @Override
        protected void onPostExecute(final Map<String, String> result) {
            if (!isCancelled()) {
                if (carregandoProgressDialog.isShowing()) {
                    carregandoProgressDialog.dismiss();
                }
                if (isSucesso) {
                    Intent intent = new Intent();

                    String billingAgreementId = result.get("BILLINGAGREEMENTID");
                    // The agreement ID is saved in Preferences and also returned as an extra, so
                    // the caller can use either.
                    Preferences.paypal.setPaypalBillingAgreementId(billingAgreementId);
                    intent.putExtra(EXTRA_OUT_PAYPAL_BILLING_AGREEMENT_ID, billingAgreementId);

                    // Always true on the success path, so a null CPF can be stored and put in the
                    // extras.
                    if (result.containsKey("CPF")) {
                        String userCpf = result.get("CPF");
                        Preferences.paypal.setPaypalUserCpf(userCpf);
                        intent.putExtra(EXTRA_OUT_PAYPAL_USER_CPF, userCpf);
                    }

                    setResult(Activity.RESULT_OK, intent);
                    finish();
                } else {
                    // Errors close the screen without setting a result.
                    Toast.makeText(activity, mensagemDeErro, Toast.LENGTH_SHORT).show();
                    PaypalSetupActivity.this.finish();
                }
            }
        }

    }


}
