// Stand-in for Google Maps' UiSettings (Google Play services can't run here): see README.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean mapToolbarEnabled = true;

    /**
     * Only stored and never read, where the library shows or hides the toolbar.
     */
    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }
}
