// Stands in for Google Maps (com.google.android.gms.maps, not served; a renderer and an online service): a camera move.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }
}
