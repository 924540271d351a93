/*
 * Shows a GPS track on a Google Map held in its own MapFragment. initialize asks the fragment for
 * the map asynchronously through InitializeMapCallback. Each updateLocation rebuilds or extends
 * latLngList, recentres the camera on the new fix, swaps the single heading marker and redraws the
 * whole track as one polyline. reset clears the list and replays the first history entry.
 */
package cn.renvofen.gpsmap.delegate

import android.app.Fragment
import android.content.Context
import android.graphics.Color

import com.solnevo.camera.gpsparser.GpsInfo
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapFragment
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.gms.maps.model.RoundCap
import com.renvofen.gps.core.MapDelegate

class AchieveMapDelegate(
    pathColor: Int = Color.RED,
    pathWidth: Float = 15F,
    mapZoom: Float = 15F
) : MapDelegate(pathColor, pathWidth, mapZoom) {
    private val _mapFragment: MapFragment = MapFragment()

    internal lateinit var googleMap: GoogleMap
    /**
     * One options object serves every marker; position and rotation are overwritten on each update
     * before the marker is added.
     */
    internal val markerOption = MarkerOptions()

    private var lastPolyLine: Polyline? = null
    private var lastMark: Marker? = null
    private val latLngList = mutableListOf<LatLng>()

    override val mapFragment: Fragment get() = _mapFragment

    override fun initialize(context: Context, icon: Int) {
        _mapFragment.getMapAsync(InitializeMapCallback(this, context, icon))
    }

    override fun reset(history: List<GpsInfo>) {
        latLngList.clear()
        lastPolyLine?.remove()
        // With no history, GpsInfo("") has zero coordinates, so the camera and marker go to (0, 0)
        // and no track is drawn.
        if (history.isNotEmpty()) updateLocation(history.first(), history)
        else updateLocation(GpsInfo(""), emptyList())
    }

    override fun updateLocation(info: GpsInfo, list: List<GpsInfo>) {
        // Until googleMap has been assigned, updates are dropped, not queued, so nothing is drawn
        // for them later.
        if (!::googleMap.isInitialized) return
        // A non-empty list replaces the stored points, keeping only samples with coordinates; an
        // empty list lets the new point be appended to the points already stored.
        if (list.isNotEmpty()) {
            latLngList.clear()
            latLngList.addAll(list.filter { !it.isEmpty }.map { LatLng(it.latitude, it.longitude) })
        }
        // An empty fix still moves the camera and marker to its coordinates, but it is not added
        // to the track.
        val latLng = LatLng(info.latitude, info.longitude)
        if (!info.isEmpty) latLngList.add(latLng)

        //更新视图
        val camera = CameraPosition(latLng, mapZoom, 0F, 0F)
        googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(camera))

        //更新标志
        markerOption.position(latLng)
        lastMark?.remove()
        markerOption.rotation(info.angle)
        lastMark = googleMap.addMarker(markerOption)

        // The old line is removed before the empty check, so an empty fix leaves no track visible.
        lastPolyLine?.remove()
        if (info.isEmpty) return
        // 画出轨迹
        lastPolyLine = googleMap.addPolyline(
            PolylineOptions()
                .addAll(latLngList)
                .geodesic(true)
                .endCap(RoundCap())
                .startCap(RoundCap())
                .width(pathWidth)
                .color(pathColor)
        )
    }
}
