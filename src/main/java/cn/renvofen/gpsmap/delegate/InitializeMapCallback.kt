package cn.renvofen.gpsmap.delegate

import android.content.Context
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory

/**
 * Hands the ready map to the delegate and gives its marker the car icon; updates before this are dropped.
 */
class InitializeMapCallback(
    private val delegate: AchieveMapDelegate,
    context: Context,
    private val icon: Int
) : OnMapReadyCallback {
    override fun onMapReady(map: GoogleMap) {
        delegate.markerOption.icon(BitmapDescriptorFactory.fromResource(icon))
        delegate.googleMap = map
    }
}
