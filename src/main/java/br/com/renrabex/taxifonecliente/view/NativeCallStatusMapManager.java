/*
 * Shows the passenger, taxi and destination of a ride on a native Google Maps SupportMapFragment
 * placed inside the call status fragment. onCreateView must run before onStart, because onStart
 * asks that fragment for its map asynchronously, and only once onMapReady stores the GoogleMap do
 * the show methods draw anything; until then their calls are dropped. Each kind of marker is kept
 * in a field so that later calls can replace it (passenger, destination) or animate it to a new
 * spot (taxi).
 */
package br.com.renrabex.taxifonecliente.view;

import android.animation.ValueAnimator;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.animation.DecelerateInterpolator;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.util.DoubleArrayEvaluator;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Gerencia a exibicao do mapa usando o google maps Android API v2
 *
 */
public class NativeCallStatusMapManager extends CallStatusMapManager {
    private static final String TAG = NativeCallStatusMapManager.class.getSimpleName();
    
    /**
     * Created once by onCreateView; initializeMap reads it, so it must be set before onStart.
     */
    private SupportMapFragment supportMapFragment;
    
    //O Objecto que contem a referencia ao mapa. E usado para acessar varias funcionalidades na API e fazer alteracoes no mapa
    private GoogleMap map; 
    
    /**
     * Null until the first drawn passenger position; that first draw also moves the camera.
     */
    private Marker passengerMarker;
    /**
     * Null until the first taxi position arrives after the map is ready; after that, new positions
     * animate this marker.
     */
    private Marker taxiMarker;
    private Marker destinationMarker;
    
    //Controla quando nao deve mostrar mais o passageiro
    private boolean isShowPassenger = true;
    
    /**
     * Cria o objeto para gerenciar a exibicao do mapa utilizando a API v2
     * @param callStatusFragment
     */
    public NativeCallStatusMapManager(CallStatusFragment callStatusFragment) {
        super(callStatusFragment);
    }

    @Override
    public void onCreateView() {
        // The null check keeps a recreated view from adding a second map fragment to the same
        // container.
        if(supportMapFragment == null) {
            // Cria o SupportMapFragment e o adiciona ao container do mapa
            supportMapFragment = SupportMapFragment.newInstance();
            // The child fragment manager ties the map fragment's lifecycle to callStatusFragment;
            // commit only schedules the add, so the map is not ready when this returns.
            FragmentTransaction fragmentTransaction = callStatusFragment.getChildFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.map_conteiner, supportMapFragment);
            fragmentTransaction.commit();
        }
    }
    
    @Override
    public void onStart() {
        // Check if we were successful in obtaining the map.
        if (map == null) {
            // Runs again on later starts only while onMapReady has not yet stored a map.
            initializeMap();
        }
    }
    
    /**
     * Cria o mapa
     */
    private void initializeMap() {
        try {
            // getMapAsync delivers the map later through the callback, so map stays null when this
            // method returns.
            supportMapFragment.getMapAsync(new OnMapReadyCallback() {

                @Override
                public void onMapReady(GoogleMap googleMap) {
                    // Storing the map here is what lets showPassenger, showTaxi, showDestination
                    // and goToLocation start working.
                    map = googleMap;
                    map.getUiSettings().setZoomControlsEnabled(false);
                }
            });
            
        } catch (Exception e) {
            Log.e(TAG, "erro inesperado", e);
        } 
    }
    
    /**
     * Traz o mapa para uma localizacao especifica com um certo zoom
     * @param location Localizacao
     * @param zoom Zoom
     */
    @Override
    public void goToLocation(LatLng location, int zoom) {
        // A null location or a map not yet ready makes the call a no-op. For example,
        // showPassenger passes zoom 15.
        if(location != null && map != null) {
            CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(location, zoom);
            map.animateCamera(cu);
        }
    }

    @Override
    public void clearMap() {
    }
    
    @Override
    public void showPassenger(LatLng latLng) {
        // Once hidePassenger has cleared isShowPassenger, later positions are ignored, and nothing
        // in this class sets it back.
        if(map != null && isShowPassenger) {
            // Only the first passenger position (no marker yet) centers the camera at zoom 15;
            // later positions just redraw the marker, so the user's panning is kept.
            if(passengerMarker != null) {
                passengerMarker.remove();
            } else {
                goToLocation(latLng, 15);
            }
            passengerMarker = map.addMarker(new MarkerOptions().position(latLng)
                    .icon(BitmapDescriptorFactory.fromResource(
                            R.drawable.ic_map_marker)));
        }
    }

    @Override
    public void hidePassenger() {
        isShowPassenger = false;
        if(passengerMarker != null) {
            passengerMarker.remove();
        }
    }

    @Override
    public void showTaxi(LatLng latLng, final String rideStatus) {
        // The first taxi position only creates the marker, without animation or camera movement;
        // if the map is not ready yet and no marker exists, the position is dropped.
        if(map != null && taxiMarker == null) {
            taxiMarker = map.addMarker(new MarkerOptions().position(latLng)
                    .icon(BitmapDescriptorFactory.fromResource(
                            R.drawable.ic_map_taxi)));
        } else if(taxiMarker != null) {
            // The animation starts from the marker's current position, so a new update that
            // arrives mid-animation starts from wherever the marker is at that moment.
            double[] start = { taxiMarker.getPosition().latitude, taxiMarker.getPosition().longitude };
            double[] end = { latLng.latitude, latLng.longitude };
            
            ValueAnimator latLngAnimator = ValueAnimator.ofObject(new DoubleArrayEvaluator(), start, end);
            // Over 600 ms the decelerating interpolator makes the taxi slow down as it reaches the
            // new point.
            latLngAnimator.setDuration(600);
            latLngAnimator.setInterpolator(new DecelerateInterpolator());
            latLngAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Each frame's animated value is read as a two-element array, index 0 latitude
                    // and index 1 longitude, matching how start and end are built above.
                    double[] currentLatLng = (double[]) animation.getAnimatedValue();
                    taxiMarker.setPosition(new LatLng(currentLatLng[0], currentLatLng[1]));
                }
            });
            latLngAnimator.start();
        }
    }

    @Override
    public void hideTaxi() {
        if(taxiMarker != null) {
            taxiMarker.remove();
        }
    }

    @Override
    public void showDestination(LatLng latLng) {
        if(map != null) {
            // Only one destination marker exists at a time; a new destination removes the previous
            // one first.
            if(destinationMarker != null) {
                destinationMarker.remove();
            }
            destinationMarker = map.addMarker(new MarkerOptions().position(latLng)
                    .icon(BitmapDescriptorFactory.fromResource(
                            R.drawable.ic_map_marker)));
        }
    }

}
