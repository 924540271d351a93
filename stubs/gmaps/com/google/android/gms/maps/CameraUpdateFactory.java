// Stands in for Google Maps (com.google.android.gms.maps, not served; a renderer and an online service): camera moves.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdateFactory {
    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate(position);
    }
}
