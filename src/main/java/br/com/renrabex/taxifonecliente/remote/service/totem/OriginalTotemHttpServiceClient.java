/*
 * Sends GET requests for five totem operations (config, call, call status, history, cancel) to a
 * base URL fixed at construction, each adding its own path suffix and the query parameters its
 * request object builds. Every operation shares one AsyncHttpClient, so the timeout set in the
 * constructor applies to all of them. The reply body is read as XML with a Simple XML Persister
 * into the matching response class. The parsed object is handed to the caller's handler through
 * onSucess, or a short message through onFailure, from the client's asynchronous callback rather
 * than from the calling method.
 */
package br.com.renrabex.taxifonecliente.remote.service.totem;

import android.util.Log;

import br.com.renrabex.taxifonecliente.remote.model.totem.TotemCallRequest;
import br.com.renrabex.taxifonecliente.remote.model.totem.TotemCallResponse;
import br.com.renrabex.taxifonecliente.remote.model.totem.TotemCallStatusRequest;
import br.com.renrabex.taxifonecliente.remote.model.totem.TotemCallStatusResponse;
import br.com.renrabex.taxifonecliente.remote.model.totem.TotemCancelRequest;
import br.com.renrabex.taxifonecliente.remote.model.totem.TotemCancelResponse;
import br.com.renrabex.taxifonecliente.remote.model.totem.TotemConfigRequest;
import br.com.renrabex.taxifonecliente.remote.model.totem.TotemConfigResponse;
import br.com.renrabex.taxifonecliente.remote.model.totem.TotemHistoryRequest;
import br.com.renrabex.taxifonecliente.remote.model.totem.TotemHistoryResponse;
import br.com.renrabex.taxifonecliente.remote.service.OriginalServiceResultHandler;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class OriginalTotemHttpServiceClient {

    public static String TAG = "ORIGINAL_TOTEM_SERVICE";

    public static String METHOD_CONFIG = "/config";
    public static String METHOD_CALL = "/call";
    public static String METHOD_STATUS = "/callStatus";
    public static String METHOD_HISTORY = "/history";
    public static String METHOD_CANCEL = "/cancel";

    /**
     * Base address that every request prefixes; it is never changed after construction.
     */
    private String url;
    private AsyncHttpClient client;

    /**
     * The timeout is passed unchanged to AsyncHttpClient.setTimeout, which is given no separate
     * connect and read values.
     */
    public OriginalTotemHttpServiceClient(String url, int timeout) {
        this.url = url;
        client = new AsyncHttpClient();
        client.setTimeout(timeout);
    }

    /**
     * Starts the request and returns at once; the outcome reaches handler later through one of the
     * two callbacks below.
     */
    public void call(TotemCallRequest request, final OriginalServiceResultHandler handler) {
        // Only logs the full address; the parameters actually sent come from getRequestParams, so
        // the log matches the request only if the request object's two methods agree.
        Log.i(TAG, this.url + METHOD_CALL + "?" + request.requestParamsToString());
        client.get(this.url + METHOD_CALL, request.getRequestParams(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Serializer serializer = new Persister();
                try {
                    // The body is decoded with the platform default charset. A null body makes new
                    // String throw, and that lands in the catch below as an XML error.
                    TotemCallResponse totemCallResponse = serializer.read(TotemCallResponse.class, new String(responseBody));
                    // This call sits inside the try, so an exception thrown by the handler's own
                    // onSucess is also caught and reported to the same handler as onFailure("xml
                    // parser error").
                    handler.onSucess(totemCallResponse);
                } catch (Exception e) {
                    // The cause's message is joined with no separator, and the text "null" appears
                    // when a message is missing.
                    Log.e(TAG, "XML parse error. " + e.getMessage() + (e.getCause() != null ? e.getCause().getMessage() : ""));
                    handler.onFailure("xml parser error");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
                Log.e(TAG, "Http error. " + e.getMessage() + (e.getCause() != null ? e.getCause().getMessage() : ""));
                // When the server sent no body the message becomes the literal "Http error: null",
                // because string concatenation turns a null into "null".
                handler.onFailure("Http error: " + (responseBody != null ? new String(responseBody) : null));
            }
        });
    }

    /**
     * Same flow as call, with the /callStatus path and a TotemCallStatusResponse result.
     */
    public void status(TotemCallStatusRequest request, final OriginalServiceResultHandler handler) {
        Log.i(TAG, this.url + METHOD_STATUS + "?" + request.requestParamsToString());
        client.get(this.url + METHOD_STATUS, request.getRequestParams(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Serializer serializer = new Persister();
                try {
                    TotemCallStatusResponse totemCallStatusResponse = serializer.read(TotemCallStatusResponse.class, new String(responseBody));
                    handler.onSucess(totemCallStatusResponse);
                } catch (Exception e) {
                    Log.e(TAG, "XML parse error. " + e.getMessage() + (e.getCause() != null ? e.getCause().getMessage() : ""));
                    handler.onFailure("xml parser error");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
                Log.e(TAG, "Http error. " + e.getMessage() + (e.getCause() != null ? e.getCause().getMessage() : ""));
                handler.onFailure("Http error: " + (responseBody != null ? new String(responseBody) : null));
            }
        });
    }

    /**
     * Same flow as call, with the /config path and a TotemConfigResponse result.
     */
    public void config(TotemConfigRequest request, final OriginalServiceResultHandler handler) {
        Log.i(TAG, this.url + METHOD_CONFIG + "?" + request.requestParamsToString());
        client.get(this.url + METHOD_CONFIG, request.getRequestParams(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Serializer serializer = new Persister();
                try {
                    TotemConfigResponse totemConfigResponse = serializer.read(TotemConfigResponse.class, new String(responseBody));
                    handler.onSucess(totemConfigResponse);
                } catch (Exception e) {
                    Log.e(TAG, "XML parse error. " + e.getMessage() + (e.getCause() != null ? e.getCause().getMessage() : ""));
                    handler.onFailure("xml parser error");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
                Log.e(TAG, "Http error. " + e.getMessage() + (e.getCause() != null ? e.getCause().getMessage() : ""));
                handler.onFailure("Http error: " + (responseBody != null ? new String(responseBody) : null));
            }
        });
    }

    /**
     * Same flow as call, with the /history path and a TotemHistoryResponse result.
     */
    public void history(TotemHistoryRequest request, final OriginalServiceResultHandler handler) {
        Log.i(TAG, this.url + METHOD_HISTORY + "?" + request.requestParamsToString());
        client.get(this.url + METHOD_HISTORY, request.getRequestParams(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Serializer serializer = new Persister();
                try {
                    TotemHistoryResponse totemHistoryResponse = serializer.read(TotemHistoryResponse.class, new String(responseBody));
                    handler.onSucess(totemHistoryResponse);
                } catch (Exception e) {
                    Log.e(TAG, "XML parse error. " + e.getMessage() + (e.getCause() != null ? e.getCause().getMessage() : ""));
                    handler.onFailure("xml parser error");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
                Log.e(TAG, "Http error. " + e.getMessage() + (e.getCause() != null ? e.getCause().getMessage() : ""));
                handler.onFailure("Http error: " + (responseBody != null ? new String(responseBody) : null));
            }
        });
    }

    /**
     * Same flow as call, with the /cancel path and a TotemCancelResponse result.
     */
    public void cancel(TotemCancelRequest request, final OriginalServiceResultHandler handler) {
        Log.i(TAG, this.url + METHOD_CANCEL + "?" + request.requestParamsToString());
        client.get(this.url + METHOD_CANCEL, request.getRequestParams(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Serializer serializer = new Persister();
                try {
                    TotemCancelResponse totemCancelResponse = serializer.read(TotemCancelResponse.class, new String(responseBody));
                    handler.onSucess(totemCancelResponse);
                } catch (Exception e) {
                    Log.e(TAG, "XML parse error. " + e.getMessage() + (e.getCause() != null ? e.getCause().getMessage() : ""));
                    handler.onFailure("xml parser error");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
                Log.e(TAG, "Http error. " + e.getMessage() + (e.getCause() != null ? e.getCause().getMessage() : ""));
                handler.onFailure("Http error: " + (responseBody != null ? new String(responseBody) : null));
            }
        });
    }
}
