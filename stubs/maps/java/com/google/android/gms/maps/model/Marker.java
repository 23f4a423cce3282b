// Stand-in for Google Maps' Marker (Google Play services can't run here): see README.
package com.google.android.gms.maps.model;

public final class Marker {
    /**
     * Keeps only the title; the library's marker also has a position, snippet and icon.
     */
    private final String title;

    public Marker(MarkerOptions options) {
        title = options.title;
    }

    public String getTitle() {
        return title;
    }
}
