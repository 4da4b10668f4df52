// Stand-in for Google Play services maps (not served here): receives the GoogleMap once a map fragment has it ready.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
