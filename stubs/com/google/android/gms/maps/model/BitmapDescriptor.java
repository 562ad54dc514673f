/*
 * Stand-in for Google Maps v2's model.BitmapDescriptor: the drawable resource of an icon.
 */
package com.google.android.gms.maps.model;

public class BitmapDescriptor {

    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    public int getResourceId() {
        return resourceId;
    }
}
