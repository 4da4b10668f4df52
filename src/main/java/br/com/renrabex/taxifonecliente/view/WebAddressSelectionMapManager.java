/*
 * Forwards address-selection map calls to a WebView-based WebAddressSelectionMapFragment, which it
 * creates once and adds as a child of the map fragment. Every forwarding method dereferences
 * webMapFragment, so onCreateView must have run before any of them. The web map type is passed on
 * to the fragment, where it chooses the page that draws the map.
 */
package br.com.renrabex.taxifonecliente.view;

import android.support.v4.app.FragmentTransaction;

import br.com.renrabex.taxifonecliente.R;

import com.google.android.gms.maps.model.LatLng;

public class WebAddressSelectionMapManager extends AddressSelectionMapManager {

    /**
     * Set only by onCreateView; null before it, so forwarding calls made earlier would fail.
     */
    private WebAddressSelectionMapFragment webMapFragment;
    private String webMapType;

    public WebAddressSelectionMapManager(MapFragment mapFragment, String webMapType) {
        super(mapFragment);
        this.webMapType = webMapType;
    }

    @Override
    public void onCreateView() {
        if(webMapFragment == null) {
            // The map type travels in the fragment's arguments, so it is still known when the
            // framework recreates the fragment.
            webMapFragment = WebAddressSelectionMapFragment.newInstance(webMapType);
            FragmentTransaction fragmentTransaction = mapFragment.getChildFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.map_conteiner, webMapFragment);
            fragmentTransaction.commit();
        }
    }

    /**
     * The web fragment loads its map itself when its view is created, so nothing is needed here.
     */
    @Override
    public void onStart() {

    }

    @Override
    public void showOrigin(LatLng location) {
        webMapFragment.showOrigin(location);
    }

    @Override
    public void showOrigin(final LatLng coordinates, boolean skipGeocode) {
        webMapFragment.showOrigin(coordinates, skipGeocode);
    }

    @Override
    public void showOriginAndDestination(LatLng latLng, LatLng destinationLatLng) {
        webMapFragment.showOriginAndDestination(latLng, destinationLatLng);
    }

    @Override
    public void zoomIn() {
        webMapFragment.zoomIn();
    }

    @Override
    public void zoomOut() {
        webMapFragment.zoomOut();
    }

    @Override
    public int getZoom() {
        // Returns the zoom value the page last reported to the fragment, not one read at this
        // moment.
        return webMapFragment.getZoom();
    }

    @Override
    public boolean isMapLoaded() {
        return webMapFragment.isMapLoaded();
    }

    @Override
    public void getDataForRadarAndExecute() {
        webMapFragment.getDataForRadarAndExecute();
    }

    @Override
    public void showTaxis(String taxis) {
        webMapFragment.showTaxis(taxis);
    }

}
