// Stands in for Google Maps (com.google.android.gms.maps, not served; a renderer and an online service): the ready callback.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
