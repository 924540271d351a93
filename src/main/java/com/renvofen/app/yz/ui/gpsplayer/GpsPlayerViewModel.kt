/*
 * Parses GPS records from a local video off the main thread, then keeps a map path in step with
 * playback by scaling the Event's position-to-duration ratio onto the point list.
 * startGpsInfoParse first sends the history up to the current position, then one job reports the
 * current point once or every second. Each start cancels the previous job, and stopGpsInfoParse
 * cancels it too. The class also deletes media and reports the outcome through the same Event.
 */
package com.renvofen.app.yz.ui.gpsplayer

import android.content.Context
import android.net.Uri

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner

import com.solnevo.camera.gpsparser.GPSParser
import com.solnevo.camera.gpsparser.GpsInfo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import m.mifan.album.MediaStorage
import m.mifan.acase.core.viewmodel.CaseViewModel
import m.mifan.acase.core.viewmodel.EventCaseViewModel

class GpsPlayerViewModel(
    lifecycleOwner: LifecycleOwner, context: Context
) : EventCaseViewModel<GpsPlayerViewModel.Event>(lifecycleOwner, context) {

    // Only local files are parsed for GPS data
    fun loadVideo2(videoPath: String){
        // The prefix check ignores case, so both http and https addresses are skipped.
        if(videoPath.startsWith("http",true))return
        scope.launch {
            // The parsed list replaces any earlier one before tracking starts.
            gpsModels = withContext(Dispatchers.IO){
                GPSParser.parse(videoPath)
            }
            // With no points, no enable event is sent and no loop starts.
            if(gpsModels.isNotEmpty()) {
                event.onGpsEnable()
                startGpsInfoParse()
            }
        }
    }

    /**
     * Kept so a new start or a stop can cancel the running loop; otherwise two loops would emit
     * points together.
     */
    private var lastExecuteJob: Job? = null
    private var processGpsInfoReady = false

    var gpsModels: List<GpsInfo> = emptyList()

    // Draws the path up to the current playback position, then updates it once, or every second
    fun startGpsInfoParse(onShot: Boolean = false) {
        if (gpsModels.isEmpty()) return
        val list = getHistoryGps()
        processGpsInfoReady = list.isNotEmpty()
        if (!processGpsInfoReady) event.onCoordinatePathReset(emptyList())
        else {
            val item = list.last()
            // A last point with a zero latitude or longitude is not drawn.
            if (item.longitude != 0.0 && item.latitude != 0.0)
                event.onCoordinatePathChange(item, list)
        }
        lastExecuteJob?.cancel()
        lastExecuteJob = scope.launch {
            if (onShot) processGpsInfo()
            else
                while (true) {
                    processGpsInfo()
                    // delay is where cancellation takes effect, so the endless loop stops once its
                    // job is cancelled.
                    delay(1000)
                }
        }
    }

    fun stopGpsInfoParse() {
        lastExecuteJob?.cancel()
    }

    // Non-empty GPS points before the one matching the playback progress
    private fun getHistoryGps(): List<GpsInfo> {
        // For example, position 30000 of duration 60000 with 120 points gives index 60, so points
        // 0 to 59 are scanned. A position past the duration scans the whole list.
        val index = (1f * event.position / event.duration * gpsModels.size).toInt()
        val list = ArrayList<GpsInfo>()
        repeat(minOf(index, gpsModels.size)) {
            gpsModels[it].takeIf { item -> item.isEmpty.not() }?.let(list::add)
        }
        return list
    }

    // Maps the playback progress onto the GPS list and reports the matching point
    private fun processGpsInfo() {
        if (gpsModels.isEmpty()) return
        // Position 59500 of 60000 with 120 points gives index 119; a position at or past the
        // duration gives 120, getOrNull returns null and nothing is reported.
        val index = (1f * event.position / event.duration * gpsModels.size).toInt()
        val item = gpsModels.getOrNull(
            index
        )
        item?.let {
            // Index 0 means playback is at the start, so the path is cleared first.
            if (index == 0)
                event.onCoordinatePathReset(emptyList())
            if (it.longitude != 0.0 && it.latitude != 0.0)
                event.onCoordinatePathChange(
                    it, emptyList()
                )
        }
    }

    fun remove(path: String) {
        event.onShowLoading(true)
        scope.launch {
            val state = case.deleteMediaFile(path)
            // Loading is hidden whatever the result; completion is reported only on success.
            event.onShowLoading(false)
            if (state)
                event.onMediaRemoveComplete(path)
        }
    }

    fun remove2(activity: FragmentActivity, uri: Uri, block: (Boolean) -> Unit) {
        scope.launch {
            val result = MediaStorage.remove2(activity, listOf(uri))
            block(result)
        }
    }

    interface Event : CaseViewModel.Event {

        fun onMediaRemoveComplete(path: String)
        fun onGpsEnable()

        val duration: Long
        val position: Long

        fun onCoordinatePathChange(info: GpsInfo, list: List<GpsInfo>)
        fun onCoordinatePathReset(history: List<GpsInfo>)
        fun onSpeedChange(speed: Int)
    }
}
