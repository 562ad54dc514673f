/*
 * Stand-in for Google Maps v2's UiSettings: it keeps the flags it is given.
 */
package com.google.android.gms.maps;

public class UiSettings {

    /**
     * All start false; Google Maps starts the compass, zoom controls and gestures enabled.
     */
    private boolean compassEnabled;
    private boolean zoomControlsEnabled;
    private boolean allGesturesEnabled;

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public boolean isCompassEnabled() {
        return compassEnabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public boolean isZoomControlsEnabled() {
        return zoomControlsEnabled;
    }

    public void setAllGesturesEnabled(boolean enabled) {
        allGesturesEnabled = enabled;
    }

    public boolean isAllGesturesEnabled() {
        return allGesturesEnabled;
    }
}
