// Stands in for Google Maps (com.google.android.gms.maps, not served; a renderer and an online service): a marker on the map (a copy of its options).
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    public final LatLng position;
    public final float rotation;
    public final BitmapDescriptor icon;
    private final List<Marker> owner;

    public Marker(MarkerOptions options, List<Marker> owner) {
        position = options.position;
        rotation = options.rotation;
        icon = options.icon;
        this.owner = owner;
    }

    public void remove() {
        owner.remove(this);
    }
}
