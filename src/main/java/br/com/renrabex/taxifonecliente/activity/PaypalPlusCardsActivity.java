/*
 * Runs a card-validation flow for PayPal Plus inside a WebView, as a chain of three background
 * tasks. First it gets an access token from the app's own service. Then it creates a 5.00 BRL sale
 * through PayPal's REST API and keeps the payment id and approval URL. Next it loads a local HTML
 * page and, on the first finished page load, calls the page's JavaScript with that URL and the
 * user's data. When the page posts a "checkout" message through the JavaScript bridge, the payer
 * data is stored and the app service executes the payment. The fields updatedToken, paymentId and
 * approvalUrl carry state between steps, and each step starts only from the previous step's
 * success branch.
 */
package br.com.renrabex.taxifonecliente.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.TaxifoneClientApplication;
import br.com.renrabex.taxifonecliente.model.PaypalPlusUserData;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.remote.model.GenericResponse;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;
import br.com.renrabex.taxifonecliente.remote.model.LoginResponse;
import br.com.renrabex.taxifonecliente.remote.model.PaypalPlusTokenResponse;
import br.com.renrabex.taxifonecliente.service.TaxifoneServiceClientFactory;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.util.StringUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen that validates a card by running a small PayPal Plus payment; it finishes with RESULT_OK
 * only after that payment is executed successfully.
 */
public class PaypalPlusCardsActivity extends ConfigTrackingActivity {

    public static final boolean PAYPAL_FORCE_SANDBOX = false;
    public static final boolean PAYPAL_FORCE_LOCAL_EXECUTE_PAYMENT = false;
    public static final String PAYPAL_MODE_SANDBOX = "sandbox";
    public static final String PAYPAL_MODE_LIVE = "live";
    /**
     * Amount sent as a string, used both as the transaction total and the single item price in the
     * creation body, and passed again to the service when the payment is executed.
     */
    private static final String VALIDATION_PAYMENT_VALUE = "5.00";
    /**
     * Intent extra holding a serialized PaypalPlusUserData; the render step and the success path
     * read its fields directly, so the extra must be present.
     */
    public static final String EXTRA_IN_PAYPAL_PLUS_USER_DATA = "EXTRA_IN_PAYPAL_PLUS_USER_DATA";
    private static final String TAG = PaypalPlusCardsActivity.class.getSimpleName();

    private Toolbar toolbar;
    private WebView webView;
    /**
     * Written by the token task's worker thread; read in that task's onPostExecute and then by the
     * payment-creation task.
     */
    private String updatedToken;
    private JsInterface jsInterface;
    /**
     * Ensures renderPaymentSelectionIFrame runs for the first finished page only, so later page
     * loads in the WebView do not render the iframe again.
     */
    private boolean isPaymentSelectionIFrameRendered = false;
    /**
     * Set by the creation task when PayPal answers with state "created"; sent to the app service
     * when the payment is executed.
     */
    private String paymentId;
    /**
     * The href of the "approval_url" link from the creation response; a null or empty value stops
     * the flow with an error dialog.
     */
    private String approvalUrl;
    private Button continueButton;

    /**
     * Returns live mode unconditionally; this value picks the REST base URL and is also passed to
     * the page script and the app service.
     */
    public static String getPaypalPlusMode() {
        return PAYPAL_MODE_LIVE;
    }

    private String getPaypalPlusAccessToken() {
        return updatedToken;
    }

    /**
     * Experience profile id from the stored config, inserted as experience_profile_id in the
     * payment-creation body.
     */
    private String getPaypalPlusProfile(ConfigResponse config) {
        return config.getPaypalPlusProfile();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.paypal_plus_cards_activity);

        toolbar = findViewById(R.id.actionbar_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        webView = findViewById(R.id.webView);
        // JavaScript must be on because the screen drives the page through javascript: URLs and
        // the page reports back through the bridge.
        webView.getSettings().setJavaScriptEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // No URL is loaded before the payment is created, so the first page to finish is
                // the local page, and approvalUrl is already set when the render call is made.
                if (!isPaymentSelectionIFrameRendered) {
                    renderPaymentSelectionIFrame();
                    isPaymentSelectionIFrameRendered = true;
                }
            }
        });

        jsInterface = new JsInterface();
        // Exposes the bridge to the page as the global "jsInterface"; the page can call only the
        // methods annotated with @JavascriptInterface.
        webView.addJavascriptInterface(jsInterface, "jsInterface");

        final Button cancelButton = findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PaypalPlusCardsActivity.this.finish();
            }
        });

        continueButton = findViewById(R.id.continueButton);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Continue is handled by the page's own paypalPlusDoContinue function; its outcome
                // comes back asynchronously through onPostMessage.
                webView.loadUrl("javascript:paypalPlusDoContinue()");
            }
        });

        // Starts the chain: token, then payment creation, then page load and iframe render.
        updateAccessTokenAndContinue();
    }

    /**
     * Fetches a fresh access token from the app service off the UI thread, then either shows a
     * blocking error that closes the screen or moves on to payment creation.
     */
    private void updateAccessTokenAndContinue() {
        final Activity activity = this;

        new AsyncTask<Void, Void, Void>() {

            private ProgressDialog progressDialog;
            private String errorMessage;
            private boolean isError;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // A non-cancellable progress dialog keeps the user from acting while the request
                // runs; it is dismissed in onPostExecute or onCancelled.
                progressDialog = new ProgressDialog(activity, 0);
                progressDialog.setCancelable(false);
                progressDialog.setTitle(R.string.wait);
                progressDialog.setMessage(activity.getResources().getString(R.string.loading));
                progressDialog.show();
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    PaypalPlusTokenResponse response = TaxifoneServiceClientFactory.create().getPaypalPlusAccessToken();
                    // AsyncTask runs onPostExecute after doInBackground returns, so the UI-thread
                    // check below sees this value.
                    updatedToken = response.getToken();
                } catch (Exception e) {
                    // Any failure, including a null response, only raises the flag here; the user
                    // sees the message in onPostExecute.
                    Log.e(TAG, "erro inesperado", e);
                    isError = true;
                }

                return null;
            }

            @Override
            protected void onCancelled() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            @Override
            protected void onPostExecute(final Void result) {
                if (!isCancelled()) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    // A missing or empty token also counts as failure, even when no exception was
                    // thrown.
                    if (isError || StringUtils.isNullOrEmpty(updatedToken)) {
                        // Falls back to the generic token message whenever no specific message was
                        // set.
                        if (errorMessage == null) {
                            errorMessage = "Não foi possível obter token.";
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                                .setMessage(errorMessage)
                                .setCancelable(false)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        PaypalPlusCardsActivity.this.finish();
                                    }
                                });
                        builder.show();
                    } else {
                        // Payment creation begins only on this success branch, so the token is
                        // always set before it is used.
                        createValidationPaymentAndContinue();
                    }
                }
            }
        }.execute((Void[]) null);
    }

    /**
     * Bridge methods are invoked by the WebView on a background thread, so anything that touches
     * views or starts a task is posted with runOnUiThread.
     */
    class JsInterface {
        @JavascriptInterface
        public void enableContinue() {
        }

        @JavascriptInterface
        public void disableContinue() {
        }

        /**
         * Expects a JSON string. A message without an "action" key, or one that is not valid JSON,
         * throws and ends in the failure dialog that closes the screen.
         */
        @JavascriptInterface
        public void onPostMessage(String eventData) {
            Log.d(TAG, "onPostMessage");
            try {
                final JSONObject eventDataJson = new JSONObject(eventData);
                // Only "checkout" starts payment execution; the JSONObject is handed to the UI
                // thread because the task has to be started there.
                if (eventDataJson.getString("action").equals("checkout")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            executeValidationPayment(eventDataJson);
                        }
                    });
                }
                // Checked independently of the action: any message whose "result" is the string
                // "error" scrolls the page back to the top.
                if (eventDataJson.has("result") && eventDataJson.getString("result").equals("error")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl("javascript:window.scrollTo(0,0)");
                        }
                    });
                }
            } catch (Exception e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(PaypalPlusCardsActivity.this)
                                .setMessage("Não foi possível realizar pagamento.")
                                .setCancelable(false)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        PaypalPlusCardsActivity.this.finish();
                                    }
                                })
                                .show();
                    }
                });
            }
        }
    }

    /**
     * Creates the validation payment through the REST API, pulls out the payment id and approval
     * URL, then shows hints and loads the local page that renders card selection.
     */
    private void createValidationPaymentAndContinue() {
        final Activity activity = this;

        new AsyncTask<Void, Void, Void>() {

            private ProgressDialog progressDialog;
            private String errorMessage;
            private boolean isError;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                progressDialog = new ProgressDialog(activity, 0);
                progressDialog.setCancelable(false);
                progressDialog.setTitle(R.string.wait);
                progressDialog.setMessage(activity.getResources().getString(R.string.loading));
                progressDialog.show();
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    ConfigResponse config = Preferences.getConfigResponse();
                    // Uses the token obtained in the previous step and the profile from the cached
                    // config; a missing config makes this throw and sets the error flag.
                    PaypalRestRequest validationPaymentRequest = createValidationPaymentRequest(getPaypalPlusAccessToken(), getPaypalPlusProfile(config));
                    validationPaymentRequest.execute();
                    // Any status below 400 is read as success; for 4xx/5xx nothing is stored,
                    // approvalUrl stays null and the error dialog follows.
                    if (validationPaymentRequest.getStatusCode() < 400) {
                        JSONObject response = validationPaymentRequest.getJsonContent();
                        if (response != null) {
                            // Only a "created" payment is accepted; any other state leaves
                            // paymentId and approvalUrl unset.
                            if (response.getString("state").equals("created")) {
                                paymentId = response.getString("id");

                                JSONArray responseLinks = response.getJSONArray("links");
                                if (responseLinks != null) {
                                    // Takes the first link whose rel is "approval_url"; e.g. links
                                    // [self, approval_url, execute] yields the second entry's
                                    // href.
                                    for (int i = 0; i < responseLinks.length(); i++) {
                                        JSONObject obj = responseLinks.getJSONObject(i);
                                        if (obj.getString("rel").equals("approval_url")) {
                                            approvalUrl = obj.getString("href");
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "erro ao realizar pagamento de validação paypal plus", e);
                    isError = true;
                }

                return null;
            }

            @Override
            protected void onCancelled() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            @Override
            protected void onPostExecute(final Void result) {
                if (!isCancelled()) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    // Failure covers both exceptions and a response that gave no approval URL.
                    if (isError || StringUtils.isNullOrEmpty(approvalUrl)) {
                        if (errorMessage == null) {
                            errorMessage = "Não foi possível configurar cartão de crédito.";
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                                .setMessage(errorMessage)
                                .setCancelable(false)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        PaypalPlusCardsActivity.this.finish();
                                    }
                                });
                        builder.show();
                    } else {
                        // This dialog does not block the code, so the local page starts loading
                        // right away while the hint is on screen.
                        new AlertDialog.Builder(PaypalPlusCardsActivity.this)
                                .setTitle(R.string.attention)
                                .setMessage("Selecione opção \"Salve o número do meu cartão de crédito para a próxima compra\" para que você possa usar o cartão no táxi.")
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // A second hint appears only when cards are already
                                        // remembered for the stored login.
                                        if (!StringUtils.isNullOrEmpty(Preferences.user.getLoginResponse().getPaypalPlusRememberedCards())) {
                                            new AlertDialog.Builder(PaypalPlusCardsActivity.this)
                                                    .setTitle(R.string.attention)
                                                    .setMessage("Somente toque no botão \"Confirmar\" se você adicionar um novo cartão.")
                                                    .setPositiveButton(android.R.string.ok, null)
                                                    .show();
                                        }
                                    }
                                })
                                .show();

                        // Loading this page triggers onPageFinished, which renders the
                        // payment-selection iframe.
                        loadLocalPaypalPlusPage();
                    }
                }
            }
        }.execute((Void[]) null);
    }

    /**
     * Builds the JSON body for a 5.00 BRL "sale" by string concatenation, with the profile id and
     * amount spliced in, and sends it with a Bearer token to payments/payment.
     */
    private PaypalRestRequest createValidationPaymentRequest(String accessToken, String experienceProfile) throws Exception {
        String postBody = "{\t\"intent\":\"sale\",\t\"payer\":{\t\t\"payment_method\":\"paypal\"\t},\t\"experience_profile_id\":\"" + experienceProfile + "\",\t\"transactions\":[\t\t{\t\t\t\"amount\":{\t\t\t\t\"currency\":\"BRL\",\t\t\t\t\"total\":\"" + VALIDATION_PAYMENT_VALUE + "\"\t\t\t},\t\t\t\"description\":\"Validação de cartão.\",\t\t\t\"payment_options\":{\t\t\t\t\"allowed_payment_method\":\"IMMEDIATE_PAY\"\t\t\t},\t\t\t\"item_list\":{\t\t\t\t\"items\":[\t\t\t\t\t{\t\t\t\t\t\t\"name\":\"Validação de cartão.\",\t\t\t\t\t\t\"description\":\"Validação de cartão para uso no app.\",\t\t\t\t\t\t\"quantity\":\"1\",\t\t\t\t\t\t\"price\":\"" + VALIDATION_PAYMENT_VALUE + "\",\t\t\t\t\t\t\"currency\":\"BRL\"\t\t\t\t\t}\t\t\t\t]\t\t\t}\t\t}\t],\t\"redirect_urls\":{\t\t\"return_url\":\"http://www.paypal.com\",\t\t\"cancel_url\":\"http://www.paypal.com\"\t}}";
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + accessToken);

        return new PaypalRestRequest(PaypalRestRequest.METHOD_PAYMENTS_PAYMENT, headers, postBody, getPaypalPlusMode());
    }

    private void loadLocalPaypalPlusPage() {
        webView.loadUrl("file:///android_asset/paypal_plus.html");
    }

    /**
     * Calls the page function renderPaymentSelectionIFrame with eight string arguments in this
     * order: approval URL, mode, first name, last name, email, phone, cpf and remembered cards,
     * each escaped as a JavaScript string literal.
     */
    private void renderPaymentSelectionIFrame() {
        PaypalPlusUserData userData = (PaypalPlusUserData) getIntent().getSerializableExtra(EXTRA_IN_PAYPAL_PLUS_USER_DATA);

        String rememberedCards = Preferences.user.getLoginResponse().getPaypalPlusRememberedCards();

        String command = "javascript:renderPaymentSelectionIFrame("
                + jsStringLiteral(approvalUrl)
                + "," + jsStringLiteral(getPaypalPlusMode())
                + "," + jsStringLiteral(userData.firstName)
                + "," + jsStringLiteral(userData.lastName)
                + "," + jsStringLiteral(userData.email)
                + "," + jsStringLiteral(userData.phone)
                + "," + jsStringLiteral(userData.cpf)
                + "," + jsStringLiteral(StringUtils.isNullOrEmpty(rememberedCards) ? "" : rememberedCards)
                + ")";
        webView.loadUrl(command);
    }

    private static String jsStringLiteral(String value) {
        // String.valueOf turns a null argument into the text "null", so a missing field reaches
        // the page as the string null.
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length() + 2);
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            } else {
                // Works on UTF-16 chars, so a character outside the BMP is written as two escaped
                // surrogates, which JavaScript joins back together.
                sb.append(String.format(Locale.US, "\\u%04x", (int) c));
            }
        }
        sb.append('"');
        return sb.toString();
    }

    private PaypalRestRequest createExecutePaymentRequest(String accessToken, String paymentId, String payerId) {
        String urlFragment = "payments/payment/" + paymentId + "/execute";
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + accessToken);
        String postBody = "{ \"payer_id\" : \"" + payerId + "\" }";

        return new PaypalRestRequest(urlFragment, headers, postBody, getPaypalPlusMode());
    }

    /**
     * Stores the data returned by the page's checkout, then asks the app service to execute the
     * PayPal payment created earlier; on success it shows the CPF hint and returns RESULT_OK.
     */
    private void executeValidationPayment(final JSONObject cardSelectionResult) {
        final Activity activity = this;

        new AsyncTask<Void, Void, Void>() {

            private ProgressDialog progressDialog;
            private boolean isError;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                progressDialog = new ProgressDialog(activity, 0);
                progressDialog.setCancelable(false);
                progressDialog.setTitle(R.string.wait);
                progressDialog.setMessage(activity.getResources().getString(R.string.loading));
                progressDialog.show();
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // The message must contain result.payer.payer_info.payer_id and
                    // result.rememberedCards; if any of them is missing, the code throws and sets
                    // isError.
                    JSONObject result = cardSelectionResult.getJSONObject("result");
                    String payerId = result.getJSONObject("payer").getJSONObject("payer_info").getString("payer_id");
                    String rememberedCards = result.getString("rememberedCards");

                    LoginResponse loginResponse = Preferences.user.getLoginResponse();
                    // The remembered cards are saved to the stored login response before the
                    // service call, so they stay stored even if execution fails.
                    loginResponse.setPaypalPlusRememberedCards(rememberedCards);
                    Log.d(TAG, "paypal plus remcard atualizado");
                    Preferences.user.setLoginResponse(loginResponse);

                    PaypalPlusUserData userData = (PaypalPlusUserData) getIntent().getSerializableExtra(EXTRA_IN_PAYPAL_PLUS_USER_DATA);
                    // User data from the intent is saved for later use by the paypal preferences.
                    Preferences.paypal.setPaypalPlusUserData(userData);

                    if (TaxifoneClientApplication.isDebuggable()) {}

                    // chamada serviço
                    LoginRequest loginRequest = Preferences.user.getLoginRequest();
                    // Uses the stored login credentials, the paymentId from the creation step and
                    // the payer id from the page.
                    GenericResponse response = TaxifoneServiceClientFactory.create().executePaypalPayment(loginRequest.getEmail(), loginRequest.getPassword(), paymentId, payerId, VALIDATION_PAYMENT_VALUE, rememberedCards, getPaypalPlusMode());
                    // Service-level failure is taken from the response status, not only from
                    // exceptions.
                    isError = !response.isStatusSuccess();
                } catch (Exception e) {
                    Log.e(TAG, "erro ao realizar pagamento de validação paypal plus", e);
                    isError = true;
                }

                return null;
            }

            @Override
            protected void onCancelled() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            @Override
            protected void onPostExecute(final Void result) {
                if (!isCancelled()) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    // On error the dialog only closes, and the activity stays open, so the user
                    // can press Continue again.
                    if (isError) {
                        new AlertDialog.Builder(PaypalPlusCardsActivity.this)
                                .setMessage("Não foi possível realizar pagamento.")
                                .setCancelable(false)
                                .setPositiveButton(android.R.string.ok, null)
                                .show();
                    } else {
                        PaypalPlusUserData userData = (PaypalPlusUserData) getIntent().getSerializableExtra(EXTRA_IN_PAYPAL_PLUS_USER_DATA);
                        String userCpf = "";
                        if (!StringUtils.isNullOrEmpty(userData.cpf)) {
                            userCpf = userData.cpf;
                            // Keeps at most the first three CPF characters for the hint:
                            // "98765432100" gives "(987) ", and "12" gives "(12) ".
                            userCpf = userCpf.substring(0, userCpf.length() < 3 ? userCpf.length() : 3);
                            userCpf = "(" + userCpf + ") ";
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(PaypalPlusCardsActivity.this)
                                .setTitle(R.string.attention)
                                .setMessage("Pagamento realizado com sucesso. Você deverá inserir os 3 primeiros dígitos do seu CPF " + userCpf + "no aparelho do motorista para realizar o pagamento do pedido.")
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // This is the only path that sets RESULT_OK; cancel, back
                                        // and error dialogs finish without setting it.
                                        activity.setResult(RESULT_OK);
                                        activity.finish();
                                    }
                                });
                        builder.create().show();
                    }
                }
            }
        }.execute((Void[]) null);
    }

    /**
     * The toolbar's up arrow closes the screen like Cancel; other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isConsumed;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                isConsumed = true;
                break;
            default:
                isConsumed = super.onOptionsItemSelected(item);
                break;
        }

        return isConsumed;
    }

    /**
     * One HTTPS POST to the PayPal REST API made up of a path fragment, extra headers and a JSON
     * body; execute stores the status code and body text for later reads.
     */
    class PaypalRestRequest {

        public static final String METHOD_PAYMENTS_PAYMENT = "payments/payment";

        private static final String PAYPAL_SANDBOX_BASE_URL = "https://api.sandbox.paypal.com/v1/";
        private static final String PAYPAL_LIVE_BASE_URL = "https://api.paypal.com/v1/";

        private String urlFragment;
        private Map<String, String> headers;
        private String postBody;
        private String responseText;
        private String mode;
        private int statusCode;

        public PaypalRestRequest(String urlFragment, Map<String, String> headers, String postBody, String mode) {
            this.urlFragment = urlFragment;
            this.headers = headers;
            this.postBody = postBody;
            this.mode = mode;
        }

        /**
         * Any mode other than exactly "live" goes to the sandbox host.
         */
        public String getBaseUrl() {
            return PAYPAL_MODE_LIVE.equals(mode) ? PAYPAL_LIVE_BASE_URL : PAYPAL_SANDBOX_BASE_URL;
        }

        public int execute() throws Exception {
            URL url = new URL(getBaseUrl() + urlFragment);
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");

            // Caller headers are set after Content-Type, so a caller entry with the same name
            // replaces it.
            for (Map.Entry<String, String> headerEntry : headers.entrySet()) {
                conn.setRequestProperty(headerEntry.getKey(), headerEntry.getValue());
            }
            conn.setDoOutput(true);

            OutputStream out = conn.getOutputStream();
            out.write(postBody.getBytes("UTF-8"));
            out.close();

            // Reading the status code sends the request and waits for the response headers.
            statusCode = conn.getResponseCode();
            InputStream in;
            // For error statuses getInputStream throws, so the body is read from the error stream
            // and PayPal's error JSON is still captured.
            try {
                in = conn.getInputStream();
            } catch (Exception e) {
                in = conn.getErrorStream();
            }

            StringBuilder responseTextBuilder = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String line;
            // readLine drops line breaks, so lines are joined without separators; that is harmless
            // for JSON.
            while ((line = reader.readLine()) != null) {
                responseTextBuilder.append(line);
            }
            reader.close();
            responseText = responseTextBuilder.toString();

            return conn.getResponseCode();
        }

        public int getStatusCode() {
            return statusCode;
        }

        /**
         * Must be called after execute; a body that is not a JSON object makes this throw.
         */
        public JSONObject getJsonContent() throws Exception {
            return new JSONObject(responseText);
        }
    }
}
