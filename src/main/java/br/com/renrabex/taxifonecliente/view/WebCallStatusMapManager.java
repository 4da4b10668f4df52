/*
 * Forwards ride-status map calls for the passenger, taxi and destination to a
 * WebCallStatusMapFragment, which it creates once inside the call status fragment's map container.
 * onCreateView must run first because each forwarding method dereferences that fragment.
 * goToLocation, clearMap and onStart do nothing in this version, since the page handles the camera
 * and loads its own map.
 */
package br.com.renrabex.taxifonecliente.view;

import android.support.v4.app.FragmentTransaction;

import br.com.renrabex.taxifonecliente.R;

import com.google.android.gms.maps.model.LatLng;

public class WebCallStatusMapManager extends CallStatusMapManager {

    private WebCallStatusMapFragment webMapFragment;
    private String webMapType;

    public WebCallStatusMapManager(CallStatusFragment callStatusFragment, String webMapType) {
        super(callStatusFragment);
        this.webMapType = webMapType;
    }

    @Override
    public void onCreateView() {
        // The null check prevents a second web map fragment from being added when the view is
        // recreated.
        if(webMapFragment == null) {
            webMapFragment = WebCallStatusMapFragment.newInstance(webMapType);
            FragmentTransaction fragmentTransaction = callStatusFragment.getChildFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.map_conteiner, webMapFragment);
            fragmentTransaction.commit();
        }
    }

    @Override
    public void onStart() {

    }

    @Override
    public void goToLocation(LatLng location, int zoom) {

    }

    @Override
    public void clearMap() {

    }

    @Override
    public void showPassenger(LatLng latLng) {
        // The fragment queues passenger and taxi positions until its page is loaded.
        webMapFragment.showPassenger(latLng);
    }

    @Override
    public void hidePassenger() {
        webMapFragment.hidePassenger();
    }

    @Override
    public void showTaxi(LatLng latLng, String rideStatus) {
        webMapFragment.showTaxi(latLng, rideStatus);
    }

    @Override
    public void hideTaxi() {
        webMapFragment.hideTaxi();
    }

    @Override
    public void showDestination(LatLng latLng) {
        webMapFragment.showDestination(latLng);
    }

}
