/*
 * Sends requests to the Taxifone web service and turns its XML replies into response model objects
 * with the Simple XML Persister. Most public methods stamp the request with the stored version and
 * language or build a GenericRequest, then go through callServiceSync, which adds the company code
 * and gets the raw text from the shared TaxifoneServiceRequest helper. callServiceAsync runs that
 * same path on an AsyncTask and reports to an OriginalServiceResultHandler. The create factory
 * fills the fields every request reads. driverPicture and valorBandeirada skip the helper and
 * issue HTTP GETs themselves through HttpRequest.
 */
package br.com.renrabex.taxifonecliente.remote.service;

import android.content.Context;
import android.location.Address;
import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.util.Log;

import br.com.renrabex.taxifonecliente.remote.model.AgendaItem;
import br.com.renrabex.taxifonecliente.remote.model.AndroidRequest;
import br.com.renrabex.taxifonecliente.remote.model.CallTaxiRequest;
import br.com.renrabex.taxifonecliente.remote.model.ChangeDestinationResponse;
import br.com.renrabex.taxifonecliente.remote.model.CheckAuthRequest;
import br.com.renrabex.taxifonecliente.remote.model.CheckAuthResponse;
import br.com.renrabex.taxifonecliente.remote.model.CheckCorporateRegistryRequest;
import br.com.renrabex.taxifonecliente.remote.model.CheckCorporateRegistryResponse;
import br.com.renrabex.taxifonecliente.remote.model.ConfigRequest;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.remote.model.CurrentStatusRequest;
import br.com.renrabex.taxifonecliente.remote.model.CurrentStatusResponse;
import br.com.renrabex.taxifonecliente.remote.model.DriverPictureResponse;
import br.com.renrabex.taxifonecliente.remote.model.GenericRequest;
import br.com.renrabex.taxifonecliente.remote.model.GenericResponse;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;
import br.com.renrabex.taxifonecliente.remote.model.LoginResponse;
import br.com.renrabex.taxifonecliente.remote.model.OriginNonStandardResponse;
import br.com.renrabex.taxifonecliente.remote.model.PaypalPlusTokenResponse;
import br.com.renrabex.taxifonecliente.remote.model.RadarResponse;
import br.com.renrabex.taxifonecliente.remote.model.RatingRequest;
import br.com.renrabex.taxifonecliente.remote.model.RatingResponse;
import br.com.renrabex.taxifonecliente.remote.model.SetPasswordRequest;
import br.com.renrabex.taxifonecliente.remote.model.TaxiAgendaRequest;
import br.com.renrabex.taxifonecliente.remote.model.TaxiAgendaResponse;
import br.com.renrabex.taxifonecliente.remote.model.TaxiCallResponse;
import br.com.renrabex.taxifonecliente.remote.model.TaxiCancelRequest;
import br.com.renrabex.taxifonecliente.remote.model.TaxiCancelResponse;
import br.com.renrabex.taxifonecliente.remote.model.TaxiStatusRequest;
import br.com.renrabex.taxifonecliente.remote.model.TaxiStatusResponse;
import br.com.renrabex.taxifonecliente.remote.model.ValorBandeiradaResponse;
import br.com.renrabex.taxifonecliente.remote.util.LogUtil;

import com.github.kevinsawicki.http.HttpRequest;

import java.net.URLEncoder;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * Faz as requisições ao servidor web do Taxifone.
 */
public class TaxifoneServiceClient {
    /**
     * Method names passed to the helper's requestUrl; the rating, config and similar wrappers pick
     * one each, and status() sends METHOD_CALL_STATUS while rideStatus() sends METHOD_STATUS, so
     * the two constants are not interchangeable.
     */
    public static final String METHOD_CALL = "call";
    public static final String METHOD_AGENDA = "agenda";
    public static final String METHOD_CANCEL = "cancel";
    public static final String METHOD_STATUS = "status";
    public static final String METHOD_HISTORY = "history";
    public static final String METHOD_CALL_STATUS = "callStatus";
    public static final String METHOD_CONFIG = "config";
    public static final String METHOD_CURRENT_STATUS = "currentStatus";
    public static final String METHOD_LOGIN = "login";
    public static final String METHOD_RATING = "rating";
    public static final String METHOD_CHECK_AUTH = "checkAuth";
    public static final String METHOD_SET_PASSWORD = "setPassword";
    public static final String METHOD_CHECK_CORPORATE_REGISTRY = "checkCorporateRegistry";
    public static final String METHOD_DRIVER_PICTURE = "driverpicture";
    public static final String METHOD_CHANGE_DESTINATION = "changeDestination";
    public static final String METHOD_ORIGIN_NON_STANDARD = "originNonStandard";
    public static final String METHOD_SERVICE_ERROR = "serviceError";
    public static final String METHOD_PAYPAL_PLUS_TOKEN = "getpaypalplustoken";
    public static final String METHOD_PAYPAL_PLUS_EXECUTE_PAYMENT = "executePaypalPayment";
    public static final String METHOD_RADAR = "radar";
    public static final String METHOD_GET_FACEBOOK_USER = "getfcbkuser";
    public static final String METHOD_PIN_VALIDATED = "pinValidated";

    /**
     * One helper instance serves every method of this client. It is either the fake or the real
     * implementation, chosen in create, and also supplies the host and port that driverPicture
     * uses.
     */
    private TaxifoneServiceRequest taxifoneServiceRequest;

    /**
     * Sent as cod_cli on every callServiceSync request and in the driverPicture URL.
     */
    private String companyCode;

    /**
     * Holds the server's language word after the mapping in create, not the raw locale string.
     */
    private String language;

    private String versionCode;

    /**
     * Public and not final, so any class can read it or reassign the log tag used by most log
     * calls here.
     */
    public static String TAG = "ORIGINAL_SERVICE";

    public static TaxifoneServiceClient create(
            String companyCode, int timeout, String language, String versionCode, Context context, boolean isFake) {
        // Maps a locale prefix to the word the server expects: "pt-BR" becomes "portugues",
        // "en_US" becomes "ingles", and anything else, such as "es", is stored unchanged. A null
        // language throws NullPointerException here.
        if (language.startsWith("pt")) {
            language = "portugues";
        } else if (language.startsWith("en")) {
            language = "ingles";
        }

        TaxifoneServiceClient client = new TaxifoneServiceClient();

        client.companyCode = companyCode;
        client.language = language;
        client.versionCode = versionCode;
        // Both implementations receive the same constructor arguments, so the rest of the client
        // behaves the same apart from what requestUrl returns.
        if (isFake) {
            client.taxifoneServiceRequest = new FakeTaxifoneServiceRequest(companyCode, timeout, context, versionCode);
        } else {
            client.taxifoneServiceRequest = new TaxifoneServiceRequest(companyCode, timeout, context, versionCode);
        }

        return client;
    }

    private Object callServiceSync(String method, AndroidRequest obj,
                                   Class responseClass) throws Exception {
        Map<String, Object> params = obj.getParams();

        // Written after the caller has filled the map, so this value replaces any cod_cli key
        // already in it.
        params.put("cod_cli", companyCode);

        String result = null;

        try {
            // Runs before every requestUrl call on the single shared helper instance.
            taxifoneServiceRequest.resetState();

            result = taxifoneServiceRequest.requestUrl(method, params);
        } catch (Exception e) {
            Log.e(TAG, "erro ao requisitar serviço", e);

            throw e;
        }

        Object response = null;

        // A null reply skips parsing rather than failing, and the method returns null.
        if (result != null) {
            try {
                // A new Persister is created for each reply. If read fails, the raw reply is
                // logged next to the exception so the bad XML can be seen.
                Serializer serializer = new Persister();

                response = serializer.read(responseClass, result);
            } catch (Exception e) {
                Log.e(TAG, "erro ao ler resposta do serviço; resposta: " + result, e);

                throw e;
            }
        }

        return response;
    }

    /**
     * Faz requisição assíncrona ao serviço.
     *
     * @param method Nome serviço a ser requisitar.
     * @param obj Dados da requisição.
     * @param handler Executado quando serviço é respondido.
     * @param responseClass Classe da resposta de acordo com o método da requisição.
     */
    private void callServiceAsync(final String method, final AndroidRequest obj,
                                  final OriginalServiceResultHandler handler, final Class responseClass) {
        // The network call runs in doInBackground, off the main thread. onPostExecute then calls
        // the handler on the main thread. isError belongs to this one task instance, so concurrent
        // calls do not share it.
        new AsyncTask<Void, Void, Object>() {
            boolean isError;

            @Override
            protected Object doInBackground(Void... voids) {
                Object response = null;

                try {
                    response = callServiceSync(method, obj, responseClass);
                } catch (Exception e) {
                    // The exception is only logged here. The handler gets the fixed message below,
                    // not the cause.
                    Log.e(LogUtil.getTag(TaxifoneServiceClient.class), "erro ao chamar serviço", e);

                    isError = true;
                }

                return response;
            }

            @Override
            protected void onPostExecute(Object response) {
                // A null response, meaning the helper returned nothing, is not an error and
                // reaches onSucess as null.
                if (isError) {
                    handler.onFailure("Erro ao requisitar serviço.");
                } else {
                    handler.onSucess(response);
                }
            }
        }.execute((Void[])null);
    }

    /**
     * Asynchronous form; configSync below sends the same request on the calling thread.
     */
    public void config(ConfigRequest obj, OriginalServiceResultHandler handler) {
        obj.setVersion(versionCode);
        obj.setLanguage(language);

        callServiceAsync(METHOD_CONFIG, obj, handler, ConfigResponse.class);
    }

    @Nullable
    public ConfigResponse configSync(ConfigRequest obj) throws Exception {
        obj.setVersion(versionCode);
        obj.setLanguage(language);

        return (ConfigResponse) callServiceSync(METHOD_CONFIG, obj, ConfigResponse.class);
    }

    /**
     * Synchronous despite the name: it blocks and throws, so it must not run on the main thread.
     */
    public CurrentStatusResponse currentStatus(CurrentStatusRequest obj) throws Exception {
        obj.setVersion(versionCode);
        obj.setLanguage(language);

        return (CurrentStatusResponse)callServiceSync(METHOD_CURRENT_STATUS, obj, CurrentStatusResponse.class);
    }

    /**
     * Faz uma chamada de um táxi ao servidor web do Taxifone.
     *
     * @param obj Dados da requisição.
     * @param handler Executado quando serviço é respondido.
     */
    public void call(CallTaxiRequest obj, final OriginalServiceResultHandler handler) {
        obj.setVersion(versionCode);
        obj.setLanguage(language);

        callServiceAsync(METHOD_CALL, obj, handler, TaxiCallResponse.class);
    }

    /**
     * Faz um agendamento ao servidor web do Taxifone.
     *
     * @param obj Dados da requisição.
     * @param handler Executado quando serviço é respondido.
     */
    public void agenda(TaxiAgendaRequest obj, final OriginalServiceResultHandler handler) {
        obj.setVersion(versionCode);
        obj.setLanguage(language);

        callServiceAsync(METHOD_AGENDA, obj, handler, TaxiAgendaResponse.class);
    }

    /**
     * Cancela uma solicitação de táxi no servidor web do Taxifone.
     *
     * @param obj Dados da requisição.
     * @param handler Executado quando serviço é respondido.
     */
    public void cancel(TaxiCancelRequest obj, final OriginalServiceResultHandler handler) {
        obj.setVersion(versionCode);
        obj.setLanguage(language);

        callServiceAsync(METHOD_CANCEL, obj, handler, TaxiCancelResponse.class);
    }

    /**
     * Obtém o status de uma solicitação de táxi no servidor web do Taxifone.
     *
     * @param obj Dados da requisição.
     * @param handler Executado quando serviço é respondido.
     */
    public void status(TaxiStatusRequest obj, final OriginalServiceResultHandler handler) {
        obj.setVersion(versionCode);
        obj.setLanguage(language);

        // Uses the "callStatus" method, not "status".
        callServiceAsync(METHOD_CALL_STATUS, obj, handler, TaxiStatusResponse.class);
    }

    /**
     * Obtém as últimas corridas de um usuário.
     *
     * @param obj Dados da requisição.
     * @param handler Executado quando serviço é respondido.
     */
    public void history(TaxiAgendaRequest obj, final OriginalServiceResultHandler handler) {
        obj.setVersion(versionCode);
        obj.setLanguage(language);

        // Reuses the agenda request and response types under the "history" method name.
        callServiceAsync(METHOD_HISTORY, obj, handler, TaxiAgendaResponse.class);
    }

    /**
     * Faz o login no servidor web do Taxifone.
     *
     * @param obj Dados da requisição.
     * @param handler Executado quando serviço é respondido.
     */
    public void login(LoginRequest obj, final OriginalServiceResultHandler handler) {
        obj.setVersion(versionCode);
        obj.setLanguage(language);

        callServiceAsync(METHOD_LOGIN, obj, handler, LoginResponse.class);
    }

    /**
     * Faz o login de forma síncrona no servidor web do Taxifone.
     *
     * @param obj Dados da requisição.
     * @return Resposta do serviço.
     * @throws Exception Se houver erro de comunicação com o serviço.
     */
    public LoginResponse loginSync(LoginRequest obj) throws Exception {
        obj.setVersion(versionCode);
        obj.setLanguage(language);

        return (LoginResponse)callServiceSync(METHOD_LOGIN, obj, LoginResponse.class);
    }

    /**
     * Faz uma avaliação ao servidor web do Taxifone.
     *
     * @param obj Dados da requisição.
     * @param handler Executado quando serviço é respondido.
     */
    public void rating(RatingRequest obj, final OriginalServiceResultHandler handler) {
        obj.setVersion(versionCode);
        obj.setLanguage(language);

        callServiceAsync(METHOD_RATING, obj, handler, RatingResponse.class);
    }

    /**
     * These synchronous wrappers set no version or language. Only cod_cli is added to what the
     * caller already put in the request.
     */
    public CheckAuthResponse checkAuthSync(CheckAuthRequest obj) throws Exception {
        return (CheckAuthResponse)callServiceSync(METHOD_CHECK_AUTH, obj, CheckAuthResponse.class);
    }

    public GenericResponse setPasswordSync(SetPasswordRequest obj) throws Exception {
        return (GenericResponse)callServiceSync(METHOD_SET_PASSWORD, obj, GenericResponse.class);
    }

    public CheckCorporateRegistryResponse checkCorporateRegistrySync(CheckCorporateRegistryRequest obj) throws Exception {
        return (CheckCorporateRegistryResponse)callServiceSync(
                METHOD_CHECK_CORPORATE_REGISTRY, obj, CheckCorporateRegistryResponse.class);
    }

    /**
     * Parses the "status" reply directly as a single AgendaItem.
     */
    public AgendaItem rideStatus(GenericRequest obj) throws Exception {
        return (AgendaItem) callServiceSync(METHOD_STATUS, obj, AgendaItem.class);
    }

    /**
     * Builds its own plain-HTTP URL from the helper's current host and port, with device, version,
     * cod_cli, prefixo and cod_qru as query parameters. Any exception ends in the catch below,
     * which returns an empty DriverPictureResponse instead of throwing.
     */
    public DriverPictureResponse driverPicture(String prefix, String qru) throws Exception {
        String result = null;

        try {
            Map<String, Object> params = new HashMap<>();

            params.put("device", "Android");
            params.put("version", versionCode);
            params.put("cod_cli", companyCode);
            params.put("prefixo", prefix);
            params.put("cod_qru", qru);

            String host = taxifoneServiceRequest.getCurrentServiceHost() +
                    ":" + taxifoneServiceRequest.getServiceHostPort();

            String url = "http://" + host + '/' + METHOD_DRIVER_PICTURE + "?" +
                    TaxifoneServiceRequest.toQueryString(params);

            final int RETRY_COUNT = 5;

            // Tries at most five times and stops at the first 200 reply. Non-200 bodies are only
            // logged. If no attempt returns 200, result stays null and the read below runs with
            // null.
            for (int i = 0; i < RETRY_COUNT; i++) {
                Log.d(TAG, "realizando geocodificação; tentativas: " + (i + 1) + "; url: " + url);

                HttpRequest request = HttpRequest.get(url);

                // code() is what opens the connection and sends the GET, so each loop pass makes a
                // new request.
                if (request.code() == 200) {
                    result = request.body();

                    break;
                } else {
                    Log.d(TAG, "resposta: " + request.body());
                }
            }

            Serializer serializer = new Persister();

            return serializer.read(DriverPictureResponse.class, result);
        } catch (Exception e) {
            Log.e(TAG, "erro inesperado", e);

            if (result != null) {
                Log.d(TAG, "resposta: " + result);
            }

            return new DriverPictureResponse();
        }
    }

    /**
     * Looks up a fare for a city and state on a fixed external host. Returns null for an empty
     * body or for any exception, which is only logged at debug level.
     */
    public ValorBandeiradaResponse valorBandeirada(String cidade, String estado) {
        ValorBandeiradaResponse returnModel = null;

        try {
            // LinkedHashMap keeps cidade before estado in the query string. The values are
            // URL-encoded as UTF-8 before append, so a name such as "São Paulo" goes out
            // percent-encoded.
            Map<String, String> params = new LinkedHashMap<>();

            params.put("cidade", URLEncoder.encode(cidade, "utf-8"));
            params.put("estado", URLEncoder.encode(estado, "utf-8"));

            String url = "http://fare-lookup.example:8699/consultar";

            url = HttpRequest.append(url, params);

            Log.i("app", "realizando requisição: " + url);

            HttpRequest request = HttpRequest.get(url);

            // The 10-second connect and read timeouts must be set before body(), which opens the
            // connection.
            request.getConnection().setConnectTimeout(10000);
            request.getConnection().setReadTimeout(10000);

            String responseText = request.body();

            if (responseText != null && !responseText.isEmpty()) {
                Serializer serializer = new Persister();

                returnModel = serializer.read(ValorBandeiradaResponse.class, responseText);
            }
        } catch (Exception e) {
            Log.d(TAG, "erro inesperado", e);
        }

        return returnModel;
    }

    // Installs the platform's default trust managers as the default SSL socket factory.
    private static void installDefaultTrustManagers() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trust store.
            factory.init((KeyStore) null);
            TrustManager[] trustManagers = factory.getTrustManagers();

            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustManagers, new java.security.SecureRandom());
            // The default socket factory applies process-wide to every HttpsURLConnection created
            // after this call.
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            // Failures are only printed, and the previous default factory stays in place.
            e.printStackTrace();
        }
    }

    /**
     * Sends an empty request, so cod_cli is the only parameter.
     */
    public PaypalPlusTokenResponse getPaypalPlusAccessToken() throws Exception {
        return (PaypalPlusTokenResponse)callServiceSync(
                METHOD_PAYPAL_PLUS_TOKEN, new GenericRequest(), PaypalPlusTokenResponse.class);
    }

    /**
     * Each argument goes into the request under a lowercase key. No version or language is added.
     */
    public GenericResponse executePaypalPayment(
            String email, String password, String paymentId, String payerId, String value, String remCard, String mode) throws Exception {
        GenericRequest obj = new GenericRequest();

        obj.put("email", email);
        obj.put("password", password);
        obj.put("paymentid", paymentId);
        obj.put("payerid", payerId);
        obj.put("remcard", remCard);
        obj.put("mode", mode);
        obj.put("value", value);

        return (GenericResponse)callServiceSync(METHOD_PAYPAL_PLUS_EXECUTE_PAYMENT, obj, GenericResponse.class);
    }

    public GenericResponse getFacebookUser(String id) throws Exception {
        GenericRequest obj = new GenericRequest();

        obj.put("id", id);

        return (GenericResponse)callServiceSync(METHOD_GET_FACEBOOK_USER, obj, GenericResponse.class);
    }

    public RadarResponse radar(Double latitude, Double longitude, Integer radius, Integer numberOfCabs) throws Exception {
        GenericRequest obj = new GenericRequest();

        obj.put("version", versionCode);
        // Locale.US forces a dot decimal separator at six places: -23.5505199 becomes
        // "-23.550520", whereas a Portuguese default locale would give "-23,550520".
        obj.put("customer_lat", String.format(Locale.US, "%.6f", latitude));
        obj.put("customer_lng", String.format(Locale.US, "%.6f", longitude));
        obj.put("radius", radius);
        obj.put("numberOfCabs", numberOfCabs);

        return (RadarResponse)callServiceSync(METHOD_RADAR, obj, RadarResponse.class);
    }

    public GenericResponse pinValidated(String email, String password) throws Exception {
        GenericRequest obj = new GenericRequest();

        obj.put("email", email);
        obj.put("password", password);

        return (GenericResponse)callServiceSync(METHOD_PIN_VALIDATED, obj, GenericResponse.class);
    }

    /**
     * The cod_cli set here is written again with the same value by callServiceSync.
     */
    private void setCommonParams(GenericRequest obj) {
        obj.put("device", "Android");
        obj.put("version", versionCode);
        obj.put("cod_cli", companyCode);
    }

    /**
     * A null login object adds no user fields, and the request goes out without mobile, companyid
     * or re.
     */
    private void setUserParams(GenericRequest obj, LoginRequest loginObj) {
        if (loginObj != null) {
            obj.put("mobile", loginObj.getMobile());
            obj.put("companyid", loginObj.getCompanyid());
            obj.put("re", loginObj.getRe());
        }
    }

    /**
     * Synchronous; optional address parts are sent only when the Address has them.
     */
    public ChangeDestinationResponse changeDestination(String qru, Address destination, LoginRequest loginObj) throws Exception {
        GenericRequest obj = new GenericRequest();

        setCommonParams(obj);
        setUserParams(obj, loginObj);

        obj.put("qru", qru);

        if (destination.getThoroughfare() != null) {
            obj.put("destination", destination.getThoroughfare());
        }

        if (destination.getSubLocality() != null) {
            obj.put("locality", destination.getSubLocality());
        }

        if (destination.getSubAdminArea() != null) {
            obj.put("city", destination.getSubAdminArea());
        }

        // The coordinate pair is sent only when both values are nonzero: latitude 0.0 with
        // longitude -46.6 sends nothing. String concatenation of doubles is not locale-dependent,
        // so the result reads like "-23.55,-46.63".
        if (destination.getLatitude() != 0.0 && destination.getLongitude() != 0.0) {
            obj.put("destination_latlng", destination.getLatitude() + "," + destination.getLongitude());
        }

        return (ChangeDestinationResponse)callServiceSync(METHOD_CHANGE_DESTINATION, obj, ChangeDestinationResponse.class);
    }

    public OriginNonStandardResponse originNonStandard(Address origin, LoginRequest loginObj) throws Exception {
        GenericRequest obj = new GenericRequest();

        setCommonParams(obj);
        setUserParams(obj, loginObj);

        if (origin.getSubAdminArea() != null) {
            obj.put("city", origin.getSubAdminArea());
        }

        if (origin.getAdminArea() != null) {
            obj.put("state", origin.getAdminArea());
        }

        // Unlike changeDestination, latlng is always sent here, even when a coordinate is 0.0.
        obj.put("latlng", origin.getLatitude() + "," + origin.getLongitude());

        return (OriginNonStandardResponse)callServiceSync(METHOD_ORIGIN_NON_STANDARD, obj, OriginNonStandardResponse.class);
    }

    /**
     * Lists the (service, error) pairs that are not reported. ("google_geocode", "ZERO_RESULTS")
     * returns true, while ("google_place_autocomplete", "OVER_QUERY_LIMIT") returns false and is
     * reported. A null service throws NullPointerException.
     */
    public static boolean serviceErrorShouldIgnore(String service, String error) {
        return (service.equals("google_place_autocomplete") &&
                    (error.equals("INVALID_REQUEST") || error.equals("ZERO_RESULTS"))) ||
                (service.equals("google_geocode") &&
                    (error.equals("OVER_QUERY_LIMIT") || error.equals("ZERO_RESULTS"))) ||
                (service.equals("google_directions") &&
                    (error.equals("OVER_QUERY_LIMIT") || error.equals("ZERO_RESULTS"))) ||
                (service.equals("foursquare_venues_search") &&
                    (error.equals("param_error")));
    }

    public GenericResponse serviceError(String service, String key, String error, String details) throws Exception {
        // Ignored pairs return an empty GenericResponse without any network call.
        if (serviceErrorShouldIgnore(service, error)) {
            return new GenericResponse();
        }

        GenericRequest obj = new GenericRequest();

        setCommonParams(obj);

        obj.put("service", service);

        // The key is sent only for autocomplete quota or denial errors. All other reports omit it.
        if (service.equals("google_place_autocomplete") &&
                (error.equals("OVER_QUERY_LIMIT") || (error.equals("REQUEST_DENIED")))) {
            obj.put("key", key);
        }

        obj.put("error", error);

        // Details are optional. A null value leaves the parameter out instead of sending it empty.
        if (details != null) {
            obj.put("details", details);
        }

        return (GenericResponse)callServiceSync(METHOD_SERVICE_ERROR, obj, GenericResponse.class);
    }
}
