package br.com.renrabex.taxifonecliente.view;

import android.annotation.SuppressLint;
import android.location.Address;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import br.com.zenrodex.commons.utils.PreferencesUtils;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.TaxifoneClientApplication;
import br.com.renrabex.taxifonecliente.asyncTask.ReverseGeocodeAndShowAddressTask;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.util.Callback;
import br.com.renrabex.taxifonecliente.util.StringUtils;
import br.com.renrabex.taxifonecliente.util.ToastUtil;

import com.google.android.gms.maps.model.LatLng;

/**
 * Fragment que sera usado dentro da MapFragment para exibicao do mapa usando a WebView
 */
public class WebAddressSelectionMapFragment extends Fragment {
    public static String WEB_VIEW_TAG = "webAddressSelectionMapWebView";

    private static final String ARG_WEB_MAP_TYPE = "ARG_WEB_MAP_TYPE";

    private MapFragment mapFragment;
    private WebView webView;
    private LatLng currentPosition;
    private JsInterface jsInterface;
    private Address address;
    private boolean shouldSkipNextLocationChange;
    private Callback<Void, Void> mapOnLoadCallback;
    private boolean isMapLoaded;

    /**
     * Cria a instancia usando novo do Fragment.
     * @param webMapType Se sera usado o "google" ou "bing" para utilizar o mapa
     * @return Fragment criado
     */
    public static WebAddressSelectionMapFragment newInstance(String webMapType) {
        WebAddressSelectionMapFragment fragment = new WebAddressSelectionMapFragment();
        Bundle args = new Bundle();
        args.putString(ARG_WEB_MAP_TYPE, webMapType);
        fragment.setArguments(args);
        return fragment;
    }

    public WebAddressSelectionMapFragment() {
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.map_web_view, container, false);

        mapFragment = (MapFragment) getParentFragment();

        webView = view.findViewById(R.id.mapWebView);
        webView.getSettings().setJavaScriptEnabled(true);
        if(TaxifoneClientApplication.isDebuggable() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        isMapLoaded = false;
        
        if(currentPosition == null) {
            mapOnLoadCallback = new Callback<Void, Void>() {
                @Override
                public Void execute(Void in) {
                    showOrigin(mapFragment.getLocation());
                    return null;
                }
            };
        } else {
            mapOnLoadCallback = new Callback<Void, Void>() {
                @Override
                public Void execute(Void in) {
                    showOrigin(currentPosition);
                    return null;
                }
            };
        }

        ConfigResponse config = PreferencesUtils.getObject("config", ConfigResponse.class);

        final String key = config.getMapKey();
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Coloca a chave que posteriormente sera usada na chamada do "loadMap"
                if(!StringUtils.isNullOrEmpty(key)) {
                    view.loadUrl("javascript:setChaveDoMapa('" + key + "')");
                }
                view.loadUrl("javascript:loadMap('android')");
            }
        });
        jsInterface = new JsInterface();
        webView.addJavascriptInterface(jsInterface, "jsInterface");

        String webMapType = getArguments().getString(ARG_WEB_MAP_TYPE);
        if (webMapType != null ) {
            if ("google".equals(webMapType)) {
                webView.loadUrl("file:///android_asset/selecionar_endereco_google.html");
            } else {
                webView.loadUrl("file:///android_asset/selecionar_endereco_bing.html");
            }
        }

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public LatLng parseLatLng(String latLngString) {
        String[] latLngArray = latLngString.substring(1, latLngString.length() - 1).split(",");
        Double lat = Double.valueOf(latLngArray[0]);
        Double lng = Double.valueOf(latLngArray[1]);
        return new LatLng(lat, lng);
    }

    public void showOrigin(final LatLng coordinates) {
        if (coordinates != null) {
            // SE O MAPA JA ESTIVER SENDO EXIBIDO
            if(isMapLoaded) {
                ConfigResponse config = PreferencesUtils.getObject("config", ConfigResponse.class);
                
                Integer zoomDefault = config.getZoomDefault();
                if (zoomDefault == null) {
                    zoomDefault = 17;
                }
                String url = "javascript:showOrigin(" + coordinates.latitude + ", " + coordinates.longitude + ", false, " + zoomDefault +  ")";
                webView.loadUrl(url);
            } else {
                mapOnLoadCallback = new Callback<Void, Void>() {
                    @Override
                    public Void execute(Void in) {
                        showOrigin(coordinates);
                        return null;
                    }
                };  
            }
        }
    }

    /**
     * Mostra o mapa com a origem em uma determinada localizacao
     *
     * @param coordinates LatLng com a latitude e longitude
     * @param skipGeocode true evita buscar o endereco na proxima mudanca de posicao do mapa
     */
    public void showOrigin(final LatLng coordinates, boolean skipGeocode) {
        shouldSkipNextLocationChange = skipGeocode;
        showOrigin(coordinates);
    }

    /**
     * Mostra o mapa com a origem em uma determinada localizacao, usando o endereco informado
     *
     * @param coordinates LatLng com a latitude e longitude
     * @param address endereco que deve ser exibido
     */
    public void showOrigin(final LatLng coordinates, Address address) {
        this.address = address;
        showOrigin(coordinates);
    }

    /**
     * Utiliza o AsyncTask {@link ReverseGeocodeAndShowAddressTask} para encontrar o endereco normalizado para posicao atual do mapa
     * e exibir ele no campo de origem
     */
    public void showCurrentPosition() {
        ReverseGeocodeAndShowAddressTask reverseGeocodeAndShowAddressAsyncTask =
                new ReverseGeocodeAndShowAddressTask(getActivity(), mapFragment, address);
        reverseGeocodeAndShowAddressAsyncTask.execute(currentPosition);
        address = null;
    }

    public void zoomIn() {
        webView.loadUrl("javascript:zoomIn()");
    }

    public void zoomOut() {
        webView.loadUrl("javascript:zoomOut()");
    }

    /**
     * The page reports zoom and radius each time the map comes to rest, so these return the
     * current values; the script calls run later and only report them again.
     */
    public int getZoom() {
        webView.loadUrl("javascript:getCurrentZoom()");
        return jsInterface.currentZoom;
    }

    public int getCurrentRadius() {
        webView.loadUrl("javascript:getCurrentRadius()");
        return (int) jsInterface.currentRadius;
    }

    public void getDataForRadarAndExecute() {
        webView.loadUrl("javascript:getDataForRadarAndExecute()");
    }

    public void showTaxis(String taxis) {
        String url = "javascript:showTaxis(" + taxis + ")";
        webView.loadUrl(url);
    }

    /**
     * Mostra o mapa com a origem e destino em suas determinadas localizacoes
     *
     * @param latLng LatLng com a latitude e longitude de origem
     * @param destinationLatLng LatLng com a latitude e longitude de destino
     */
    public void showOriginAndDestination(LatLng latLng, LatLng destinationLatLng) {
        String originLatitude = latLng == null ? "null" : String.valueOf(latLng.latitude);
        String originLongitude = latLng == null ? "null" : String.valueOf(latLng.longitude);
        String destinationLatitude = destinationLatLng == null ? "null" : String.valueOf(destinationLatLng.latitude);
        String destinationLongitude = destinationLatLng == null ? "null" : String.valueOf(destinationLatLng.longitude);

        String url = "javascript:showOriginAndDestination("
                + originLatitude + ", "
                + originLongitude + ", "
                + destinationLatitude + ", "
                + destinationLongitude + ")";
        webView.loadUrl(url);
    }

    public LatLng getCurrentPosition() {
        return currentPosition;
    }

    public boolean isMapLoaded() {
        return isMapLoaded;
    }

    /**
     * Classe de interface entre o HTML e o app Android definindo metodos que podem ser
     * chamados pelo javascript atraves do objeto "jsInterface".
     */
    class JsInterface {
        String returnValue;
        int currentZoom;
        double currentRadius;

        @JavascriptInterface
        public void setCurrentPosition(final String latLngString) {
            currentPosition = parseLatLng(latLngString);
            if (shouldSkipNextLocationChange) {
                shouldSkipNextLocationChange = false;
            } else {
                showCurrentPosition();
                mapFragment.startUpdatingRadar();
            }
        }

        @JavascriptInterface
        public void externalLog() {

        }

        @JavascriptInterface
        public void mapOnLoad() {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    isMapLoaded = true;
                    if(mapOnLoadCallback != null) {
                        mapOnLoadCallback.execute(null);
                        mapOnLoadCallback = null;
                    }
                }
            });
        }

        @JavascriptInterface
        public void updateRadar(int currentZoom, double latitude, double longitude, double currentRadius) {
            mapFragment.updateRadarAndScheduleNewExecution(currentZoom, latitude, longitude, currentRadius);
        }

        @JavascriptInterface
        public void setReturnValue(String returnValue) {
            this.returnValue = returnValue;
        }

        @JavascriptInterface
        public void setCurrentZoom(int currentZoom) {
            this.currentZoom = currentZoom;
        }

        @JavascriptInterface
        public void setCurrentRadius(double currentRadius) {
            this.currentRadius = currentRadius;
        }

        @JavascriptInterface
        public void notifyDragDisabled() {
            ToastUtil.showWithMainThread("Remova o destino para mover o mapa.", getActivity());
        }
    }
}
