// Stands in for Google Maps (com.google.android.gms.maps, not served; a renderer and an online service): marker images.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
