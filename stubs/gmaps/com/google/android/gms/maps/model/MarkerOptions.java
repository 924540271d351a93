// Stands in for Google Maps (com.google.android.gms.maps, not served; a renderer and an online service): marker settings.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng position;
    float rotation;
    BitmapDescriptor icon;

    public MarkerOptions position(LatLng latLng) {
        position = latLng;
        return this;
    }

    public MarkerOptions rotation(float degrees) {
        rotation = degrees;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor descriptor) {
        icon = descriptor;
        return this;
    }
}
