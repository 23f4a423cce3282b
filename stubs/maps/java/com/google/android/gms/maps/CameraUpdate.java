// Stand-in for Google Maps' CameraUpdate (Google Play services can't run here): see README.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

/** Where the camera is asked to go: the bounds to show in a width x height area, padded. */
public final class CameraUpdate {
    final LatLngBounds bounds;
    final int width;
    final int height;
    final int padding;

    CameraUpdate(LatLngBounds bounds, int width, int height, int padding) {
        this.bounds = bounds;
        this.width = width;
        this.height = height;
        this.padding = padding;
    }
}
