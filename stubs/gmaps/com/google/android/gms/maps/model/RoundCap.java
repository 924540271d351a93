// Stands in for Google Maps (com.google.android.gms.maps, not served; a renderer and an online service): a round line end.
package com.google.android.gms.maps.model;

public final class RoundCap extends Cap {
}
