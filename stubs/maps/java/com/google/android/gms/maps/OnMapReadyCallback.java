// Stand-in for Google Maps' OnMapReadyCallback (Google Play services can't run here): see README.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
