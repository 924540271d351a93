// Stands in for Google Maps (com.google.android.gms.maps, not served; a renderer and an online service):
// keeps the markers, polylines and camera position it is given, so a run can read them.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public final List<Marker> markers = new ArrayList<>();
    public final List<Polyline> polylines = new ArrayList<>();
    public CameraPosition cameraPosition;

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.position;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline line = new Polyline(options, polylines);
        polylines.add(line);
        return line;
    }
}
