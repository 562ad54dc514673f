/*
 * Stand-in for Google Maps v2's model.MarkerOptions: it keeps the position, anchor and icon.
 */
package com.google.android.gms.maps.model;

public class MarkerOptions {

    private LatLng position;
    /**
     * Starts at 0, 0; Google Maps defaults the anchor to 0.5, 1.
     */
    private float anchorU;
    private float anchorV;
    private BitmapDescriptor icon;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        anchorU = u;
        anchorV = v;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }

    public float getAnchorU() {
        return anchorU;
    }

    public float getAnchorV() {
        return anchorV;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }
}
