// Stand-in for Google Play services maps (not served here): a map model that draws nothing but keeps its camera, markers and listeners; camera moves take effect at once and the camera-change listener is called on the next main-loop turn.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    /** Zoom range of the map: a newLatLngZoom outside it is clamped, as on a real map. */
    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<Marker>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private OnCameraChangeListener onCameraChangeListener;

    GoogleMap() {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        this.onCameraChangeListener = listener;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    /**
     * Moves the camera to the update's centre and (clamped) zoom straight away; the camera-change
     * listener then hears of the new position on the next main-loop turn, as after a finished animation.
     * An animation not yet finished is cut short by the next one, so only its final position is heard.
     */
    public void animateCamera(CameraUpdate update) {
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, update.zoom));
        cameraPosition = new CameraPosition(update.target, zoom);
        mainHandler.removeCallbacks(reportCameraChange);
        mainHandler.post(reportCameraChange);
    }

    private final Runnable reportCameraChange = new Runnable() {
        @Override
        public void run() {
            OnCameraChangeListener listener = onCameraChangeListener;
            if (listener != null) {
                listener.onCameraChange(cameraPosition);
            }
        }
    };

    public Projection getProjection() {
        return new Projection(cameraPosition);
    }

    /** Removes every marker from the map. */
    public void clear() {
        markers.clear();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }
}
