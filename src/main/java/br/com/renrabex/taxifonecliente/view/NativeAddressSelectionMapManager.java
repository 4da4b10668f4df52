/*
 * Drives a Google Maps SupportMapFragment nested inside the app's MapFragment for choosing an
 * address. The map centre is the selected point, and each camera move reverse-geocodes it and
 * restarts the taxi radar. onCreateView adds the child map fragment the first time, and onStart
 * then requests the map asynchronously. Once the map is ready, the camera listener is installed
 * and the camera moves to the user's location. Radar results arrive as JSON and are drawn as taxi
 * markers keyed by driver number, with an icon size that follows the zoom level.
 */
package br.com.renrabex.taxifonecliente.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Location;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import br.com.zenrodex.commons.utils.PreferencesUtils;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.asyncTask.ReverseGeocodeAndShowAddressTask;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class NativeAddressSelectionMapManager extends AddressSelectionMapManager {

    private static final String TAG = NativeAddressSelectionMapManager.class.getSimpleName();

    /**
     * Null until getMapAsync delivers it; most methods here do nothing while it is null.
     */
    private GoogleMap map;
    private SupportMapFragment supportMapFragment;
    /**
     * Zoom at which marker icons were last sized; starting at 0 means the first camera change at
     * any other zoom resizes them.
     */
    private float lastZoomLevel = 0;
    private HashMap<String, Marker> taxiMarkers = new HashMap<String, Marker>();
    /**
     * Passed to the next reverse-geocode task and cleared right after, so it applies to one lookup
     * only.
     */
    private Address address;

    /**
     * Set by showOrigin(LatLng, boolean) and consumed by the next camera change, which then skips
     * one address lookup and radar restart.
     */
    private boolean shouldSkipNextLocationChange;
    private boolean isMapLoaded;

    public NativeAddressSelectionMapManager(MapFragment mapFragment) {
        super(mapFragment);
    }

    @Override
    public void onCreateView() {
        // On a recreated view the child map fragment already exists, so only the shown address is
        // refreshed.
        if (supportMapFragment == null) {
            supportMapFragment = SupportMapFragment.newInstance();

            FragmentTransaction fragmentTransaction = mapFragment.getChildFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.map_conteiner, supportMapFragment);
            fragmentTransaction.commit();
        }
        else {
            showCurrentPosition();
        }
    }

    private void showCurrentPosition() {
        // Without the map yet, the address is looked up once it arrives.
        if (map == null) {
            supportMapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    map = googleMap;
                    showCurrentPosition();
                }
            });
            return;
        }

        final ReverseGeocodeAndShowAddressTask task = new ReverseGeocodeAndShowAddressTask(activity, mapFragment, address);
        // The lookup uses the camera target, which is the point under the centre pin.
        task.execute(map.getCameraPosition().target);
        address = null;
    }

    @Override
    public void onStart() {
        // The map is requested only while none has been delivered.
        if (map == null) {
            initializeMap();
        }
    }

    private void initializeMap() {
        // Relies on onCreateView having already created supportMapFragment.
        supportMapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
                map.getUiSettings().setZoomControlsEnabled(false);

                map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                    @Override
                    public void onCameraChange(CameraPosition cameraPosition) {
                        if (shouldSkipNextLocationChange) {
                            shouldSkipNextLocationChange = false;
                        }
                        else {
                            showCurrentPosition();
                            mapFragment.startUpdatingRadar();
                        }

                        // Marker icons are rebuilt only when the zoom actually changes, not on
                        // every pan.
                        if (lastZoomLevel != map.getCameraPosition().zoom) {
                            lastZoomLevel = map.getCameraPosition().zoom;

                            try {
                                Bitmap bitmap = createTaxiBitmap();

                                for (Marker marker : taxiMarkers.values()) {
                                    marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
                                }
                            }
                            catch (Exception e) {
                                Log.e(TAG, "erro inesperado", e);
                            }
                        }
                    }
                });

                // The flag is set only after the listener is installed, and then the camera moves
                // to the fragment's current location.
                isMapLoaded = true;
                showOrigin(mapFragment.getLocation());
            }
        });
    }

    @Override
    public void showOrigin(LatLng latLng) {
        ConfigResponse config = PreferencesUtils.getObject("config", ConfigResponse.class);

        Integer zoomDefault = config.getZoomDefault();
        if (zoomDefault == null) {
            // Falls back to zoom 16 when the stored config has no default; a config value of 14
            // would centre the map at level 14 instead.
            zoomDefault = 16;
        }

        if (latLng != null && map != null) {
            final CameraUpdate update = CameraUpdateFactory.newLatLngZoom(latLng, zoomDefault);
            map.animateCamera(update);
        }
    }

    @Override
    public void showOrigin(LatLng latLng, boolean skipAddressUpdate) {
        // Set before animating so the camera change this move causes can see it.
        shouldSkipNextLocationChange = skipAddressUpdate;
        // Without an address update the user's zoom is kept, so the update after a camera move does not reset it.
        if (skipAddressUpdate && latLng != null && map != null) {
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, map.getCameraPosition().zoom));
        } else {
            showOrigin(latLng);
        }
    }

    public void showOriginAndDestination(LatLng currentLatLng, boolean animate) {

    }

    @Override
    public void showOriginAndDestination(LatLng originLatLng, LatLng destinationLatLng) {
        // The centre pin marks the origin.
        showOrigin(originLatLng, true);
    }

    @Override
    public boolean isMapLoaded() {
        return isMapLoaded;
    }

    @Override
    public void zoomIn() {
        if (map != null) {
            float zoom = map.getCameraPosition().zoom + 1;
            // Steps one zoom level at a time, capped at 21; from 20.5 the step to 21.5 is refused
            // and the camera stays put.
            if (zoom <= 21) {
                CameraUpdate update = CameraUpdateFactory.newLatLngZoom(map.getCameraPosition().target, zoom);
                map.animateCamera(update);
            }
        }
    }

    @Override
    public void zoomOut() {
        if (map != null) {
            float zoom = map.getCameraPosition().zoom - 1;
            // Floor of 5; from 5.5 the step to 4.5 is refused.
            if (zoom >= 5) {
                CameraUpdate update = CameraUpdateFactory.newLatLngZoom(map.getCameraPosition().target, zoom);
                map.animateCamera(update);
            }
        }
    }

    @Override
    public int getZoom() {
        // Truncates the float zoom, so 15.8 gives 15; 0 means there is no map yet.
        return map == null ? 0 : (int) map.getCameraPosition().zoom;
    }

    @Override
    public void getDataForRadarAndExecute() {
        if (map != null) {
            int zoom = (int) map.getCameraPosition().zoom;
            final LatLng center = map.getCameraPosition().target;
            final LatLng upperRightLatLng = map.getProjection().getVisibleRegion().latLngBounds.northeast;

            // Obtém distância em metros da área de exibição (raio do centro até um dos cantos)
            float[] results = new float[1];
            Location.distanceBetween(center.latitude, center.longitude, upperRightLatLng.latitude, upperRightLatLng.longitude, results);
            float distance = results[0];

            // Passes the centre, the truncated zoom and the centre-to-corner radius in metres.
            mapFragment.updateRadarAndScheduleNewExecution(zoom, center.latitude, center.longitude, distance);
        }
    }

    @Override
    public void showTaxis(String jsonArray) {
        if (map != null) {
            try {
                // clear() removes every marker from the map before the new set is drawn;
                // taxiMarkers is emptied with it.
                map.clear();
                taxiMarkers.clear();

                // One scaled bitmap is shared by every marker in this batch.
                final Bitmap bitmap = createTaxiBitmap();

                final JSONArray radarArray = new JSONArray(jsonArray);

                // A malformed entry or a missing key throws into the catch, which ends the loop
                // and leaves the markers already added on the map.
                for (int i = 0; i < radarArray.length(); i++) {
                    JSONObject radar = radarArray.getJSONObject(i);

                    // Each entry must carry taxi_lat, taxi_lng and driver_number.
                    LatLng position = new LatLng(radar.getDouble("taxi_lat"), radar.getDouble("taxi_lng"));

                    MarkerOptions options = new MarkerOptions();
                    options.position(position);
                    options.icon(BitmapDescriptorFactory.fromBitmap(bitmap));

                    Marker marker = map.addMarker(options);

                    String driverNumber = radar.getString("driver_number");
                    if (!taxiMarkers.containsKey(driverNumber)) {
                        taxiMarkers.remove(driverNumber);
                    }

                    // A repeated driver number keeps only its last marker in taxiMarkers, while
                    // the earlier marker stays drawn on the map.
                    taxiMarkers.put(driverNumber, marker);
                }
            }
            catch (Exception e) {
                Log.e(TAG, "erro inesperado", e);
            }
        }
    }

    private Bitmap createTaxiBitmap() throws Exception {
        // Returns null when there is no map yet.
        if (map == null) {
            return null;
        }

        int size = 50;

        float zoom = map.getCameraPosition().zoom;

        // From a base of 50 px, zoom below 12 gives 25, zoom from 12 up to but not including 14
        // gives round(37.5)=38, and zoom 14 or more keeps 50.
        if (zoom < 12) {
            size = Math.round(size * 0.5f);
        } else if (zoom >= 12 && zoom < 14) {
            size = Math.round(size * 0.75f);
        }

        // The asset is decoded again on every call, and scaling with filter false skips smoothing.
        InputStream is = mapFragment.getActivity().getAssets().open("ic_taxi.png");
        final Bitmap source = BitmapFactory.decodeStream(is);

        return Bitmap.createScaledBitmap(source, size, size, false);
    }
}
