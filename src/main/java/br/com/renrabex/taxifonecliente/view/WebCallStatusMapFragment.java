/*
 * Draws a ride's passenger, taxi and destination inside a WebView page, choosing a Google or Bing
 * HTML asset by the map type argument. Each drawing call becomes a JavaScript call run through a
 * javascript: URL. Because the page is not ready at first, passenger and taxi positions that
 * arrive before the page calls jsInterface.mapOnLoad are stored and replayed once by a single
 * pending callback. Hide and destination calls made before then are dropped. The show and hide
 * methods are synchronized on the fragment.
 */
package br.com.renrabex.taxifonecliente.view;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import br.com.zenrodex.commons.utils.PreferencesUtils;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.util.Callback;
import br.com.renrabex.taxifonecliente.util.StringUtils;

import com.google.android.gms.maps.model.LatLng;

/**
 * Fragment que sera usado dentro da CallStatusFragment para exibicao do mapa usando a WebView
 */
public class WebCallStatusMapFragment extends Fragment {
    
    /**
     * Log tag used by webViewExecuteJS to log every script it runs.
     */
    public static String TAG = WebCallStatusMapFragment.class.getSimpleName();
    public static String WEB_VIEW_TAG = "webAddressSelectionMapWebView";

    /**
     * Bundle key for the map type passed to newInstance.
     */
    private static final String ARG_WEB_MAP_TYPE = "ARG_WEB_MAP_TYPE";

    private WebView webView;
    private JsInterface jsInterface;
    /**
     * At most one pending action; mapOnLoad runs it once and then clears it.
     */
    private Callback<Void, Void> mapOnLoadCallback;
    /**
     * The latest passenger position received before the page loaded; replayed and cleared by
     * showPassengerAndTaxi.
     */
    private LatLng currentPassengerLatLng;
    private LatLng currentTaxiLatLng;
    private String currentTaxiRideStatus;
    /**
     * Reset to false on each onCreateView because a new WebView and page are created; becomes true
     * only in the page's mapOnLoad callback.
     */
    private boolean isMapLoaded;

    /**
     * Cria a instancia usando novo do Fragment.
     * @param webMapType Se sera usado o "google" ou "bing" para utilizar o mapa
     * @return Fragment criado
     */
    public static WebCallStatusMapFragment newInstance(String webMapType) {
        WebCallStatusMapFragment fragment = new WebCallStatusMapFragment();
        Bundle args = new Bundle();
        args.putString(ARG_WEB_MAP_TYPE, webMapType);
        fragment.setArguments(args);
        return fragment;
    }

    public WebCallStatusMapFragment() {
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.map_web_view, container, false);
        
        webView = view.findViewById(R.id.mapWebView);
        webView.getSettings().setJavaScriptEnabled(true);

        // Cleared here so that calls made before the page reloads are queued rather than sent to a
        // page that is not ready yet.
        isMapLoaded = false;
        ConfigResponse config = PreferencesUtils.getObject("config", ConfigResponse.class);

        String key = null;
        // A non-empty status map type selects the status key; otherwise the general map key is
        // used.
        if (!StringUtils.isNullOrEmpty(config.getMapTypeStatus())) {
            key = config.getMapKeyStatus();
        } else {
            key = config.getMapKey();
        }
        // A null or empty key is passed as the JavaScript literal null; otherwise it is wrapped in
        // single quotes, so key k produces loadMap('k', 'android').
        String keyArgument = StringUtils.isNullOrEmpty(key) ? "null" : "'" + key +"'";
        // The map is loaded only after the page finishes, since loadMap is defined by that page.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Carrega o mapa passando a chave
                webViewExecuteJS("loadMap(" + keyArgument + ", 'android')");
            }
        });
        jsInterface = new JsInterface();
        webView.addJavascriptInterface(jsInterface, "jsInterface");

        String webMapType = getArguments().getString(ARG_WEB_MAP_TYPE);
        // "google" loads the Google page, any other non-null type loads the Bing page, and a null
        // type loads no page, so mapOnLoad never arrives.
        if (webMapType != null) {
            if ("google".equals(webMapType)) {
                webView.loadUrl("file:///android_asset/acompanhar_pedido_google.html");
            } else {
                webView.loadUrl("file:///android_asset/acompanhar_pedido_bing.html");
            }
        }

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Drops the first and last characters and splits on the comma, so "[1.5,2.5]" gives latitude
     * 1.5 and longitude 2.5; the input must have exactly this shape.
     */
    public LatLng parseLatLng(String json) {
        String[] latLngArray = json.substring(1, json.length() - 1).split(",");
        Double lat = Double.valueOf(latLngArray[0]);
        Double lng = Double.valueOf(latLngArray[1]);
        return new LatLng(lat, lng);
    }

    public synchronized void showPassenger(LatLng latLng) {
        if (isMapLoaded) {
            // The coordinates are concatenated into the script, so a position of 1.5, 2.5 runs
            // exibirPassageiro(1.5, 2.5).
            webViewExecuteJS("exibirPassageiro(" + latLng.latitude + ", " + latLng.longitude + ")");
        } else {
            currentPassengerLatLng = latLng;
            // showPassenger and showTaxi store the same replay callback, so whichever ran last,
            // both pending positions are redrawn when the map loads.
            mapOnLoadCallback = new Callback<Void, Void>() {
                @Override
                public Void execute(Void in) {
                    showPassengerAndTaxi();
                    return null;
                }
            };
        }
    }

    public synchronized void hidePassenger() {
        // Nothing is queued before the map loads, so a hide issued then has no effect on the later
        // page.
        if (isMapLoaded) {
            webViewExecuteJS("esconderPassageiro()");
        }
    }

    public synchronized void hideTaxi() {
        if (isMapLoaded) {
            webViewExecuteJS("esconderTaxi()");
        }
    }

    public synchronized void showTaxi(LatLng latLng, String rideStatus) {
        if (isMapLoaded) {
            // The ride status goes in double quotes as a JavaScript string, for example
            // exibirTaxi(1.5, 2.5, "S").
            webViewExecuteJS("exibirTaxi(" + latLng.latitude + ", " + latLng.longitude + ", \"" + rideStatus  +"\")");
        } else {
            currentTaxiLatLng = latLng;
            currentTaxiRideStatus = rideStatus;
            mapOnLoadCallback = new Callback<Void, Void>() {
                @Override
                public Void execute(Void in) {
                    showPassengerAndTaxi();
                    return null;
                }
            };
        }
    }

    public synchronized void showDestination(LatLng latLng) {
        // Destinations sent before the page loads are not stored for replay.
        if (isMapLoaded) {
            webViewExecuteJS("exibirDestino(" + latLng.latitude + ", " + latLng.longitude + ")");
        }
    } 
    
    private void webViewExecuteJS(String js) {
        Log.d(TAG, "executando js: " + js);
        // A javascript: URL runs the script in the currently loaded page instead of navigating
        // away.
        webView.loadUrl("javascript:" + js);
    }

    /**
     * Called from mapOnLoad after isMapLoaded is true, so the show calls here go straight to the
     * page; each stored position is cleared after it is sent.
     */
    private void showPassengerAndTaxi() {
        if (currentPassengerLatLng != null) {
            showPassenger(currentPassengerLatLng);
            currentPassengerLatLng = null;
        }
        
        if (currentTaxiLatLng != null) {
            showTaxi(currentTaxiLatLng, currentTaxiRideStatus);
            currentTaxiLatLng = null;
        }
    }

    /**
     * Classe de interface entre o HTML e o app Android definindo metodos que podem ser
     * chamados pelo javascript atraves do objeto "jsInterface".
     */
    class JsInterface {
        String returnValue;

        public void setReturnValue(String returnValue) {
            this.returnValue = returnValue;
        }

        @JavascriptInterface
        public void mapOnLoad() {
            // Runs on the UI thread, because the WebView and the fragment's state are handled
            // there.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    isMapLoaded = true;
                    if(mapOnLoadCallback != null) {
                        mapOnLoadCallback.execute(null);
                        // Cleared after one run, so a later page load does not repeat old
                        // positions.
                        mapOnLoadCallback = null;
                    }
                }
            });
        }
    }

}
