// Stands in for Google Maps (com.google.android.gms.maps, not served; a renderer and an online service): a marker image.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    public final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
