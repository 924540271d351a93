// Stands in for Google Maps (com.google.android.gms.maps, not served; a renderer and an online service): a line on the map (a copy of its options).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    public final List<LatLng> points;
    public final boolean geodesic;
    public final float width;
    public final int color;
    private final List<Polyline> owner;

    public Polyline(PolylineOptions options, List<Polyline> owner) {
        points = new ArrayList<>(options.points);
        geodesic = options.geodesic;
        width = options.width;
        color = options.color;
        this.owner = owner;
    }

    public void remove() {
        owner.remove(this);
    }
}
