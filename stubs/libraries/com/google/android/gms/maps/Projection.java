// Stand-in for Google Play services maps (not served here): the visible region around the camera, computed in Web Mercator from the zoom and a nominal 360x640 dp view.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    /** Nominal map view size in dp (a phone in portrait); the map draws nothing, so its real size is not known. */
    static final double VIEW_WIDTH_DP = 360;
    static final double VIEW_HEIGHT_DP = 640;
    /** At zoom 0 the whole world is 256 dp wide. */
    private static final double TILE_DP = 256;

    private final CameraPosition camera;

    Projection(CameraPosition camera) {
        this.camera = camera;
    }

    public VisibleRegion getVisibleRegion() {
        double worldSize = TILE_DP * Math.pow(2, camera.zoom);
        double centerX = (camera.target.longitude + 180.0) / 360.0 * worldSize;
        double centerY = latitudeToY(camera.target.latitude, worldSize);

        double north = yToLatitude(Math.max(0, centerY - VIEW_HEIGHT_DP / 2), worldSize);
        double south = yToLatitude(Math.min(worldSize, centerY + VIEW_HEIGHT_DP / 2), worldSize);
        double west;
        double east;
        if (VIEW_WIDTH_DP >= worldSize) {
            west = -180.0;
            east = 179.999999;
        } else {
            west = (centerX - VIEW_WIDTH_DP / 2) / worldSize * 360.0 - 180.0;
            east = (centerX + VIEW_WIDTH_DP / 2) / worldSize * 360.0 - 180.0;
        }
        return new VisibleRegion(new LatLngBounds(new LatLng(south, west), new LatLng(north, east)));
    }

    private static double latitudeToY(double latitude, double worldSize) {
        double lat = Math.max(-85.05112878, Math.min(85.05112878, latitude));
        double sin = Math.sin(Math.toRadians(lat));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
    }

    private static double yToLatitude(double y, double worldSize) {
        double n = Math.PI * (1 - 2 * y / worldSize);
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }
}
