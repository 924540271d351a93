// Stands in for Google Maps (com.google.android.gms.maps, not served; a renderer and an online service): a line end.
package com.google.android.gms.maps.model;

public class Cap {
}
