/*
 * Loads a GPS track from a file and replays it in step with media playback. load parses the file
 * on the IO dispatcher, stores the list, notifies the listener and optionally calls start. start
 * first sends the points already passed, or a reset when there are none. It then launches a loop
 * that every second maps the listener's position/duration fraction to a point index and reports
 * that point's speed and coordinates. stop cancels the loop, and start does nothing until a load
 * has produced points.
 */
package com.renvofen.gps.core

import com.solnevo.camera.gpsparser.GPSParser
import com.solnevo.camera.gpsparser.GpsInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 解析Gps信息
 */
class GpsInfoParser(private val scope: CoroutineScope, val event: Event) {
    /**
     * Replaced as a whole after each parse; both the start snapshot and the per-second loop read
     * it.
     */
    var gpsModels = listOf<GpsInfo>()
        private set

    fun load(file: String, auto: Boolean = false) {
        scope.launch {
            gpsModels = withContext(Dispatchers.IO) {
                GPSParser.parse(file)
            }
            event.onGpsInfoParseComplete(this@GpsInfoParser, gpsModels)
            if (auto) {
                start()
            }
        }
    }

    private var lastExecuteJob: Job? = null
    private var processGpsInfoReady = false

    fun start() {
        if (gpsModels.isEmpty()) {
            return
        }
        val historyGps = getHistoryGps()

        processGpsInfoReady = historyGps.isNotEmpty()
        if (!processGpsInfoReady) {
            event.onCoordinatePathReset(emptyList())
        } else {
            val gpsInfo = historyGps.last()
            // A point with zero longitude or latitude counts as having no fix, so it is not sent.
            if (gpsInfo.longitude != 0.0 && gpsInfo.latitude != 0.0) {
                event.onCoordinatePathChange(gpsInfo, historyGps)
            }
        }

        // Cancelling first ensures that repeated start calls leave only one ticking loop.
        lastExecuteJob?.cancel()
        lastExecuteJob = scope.launch {
            while (true) {
                processGpsInfo()
                delay(1000)
            }
        }
    }

    fun stop() {
        lastExecuteJob?.cancel()
    }

    private fun getHistoryGps(): List<GpsInfo> {
        val list = ArrayList<GpsInfo>()
        // The index is proportional to playback progress. For example, position 30000 of duration
        // 60000 with 200 points gives 100, so points 0 to 99 are gathered, skipping empty ones.
        val p: Int = (event.position * 1.0f / event.duration * gpsModels.size).toInt()
        for (i in 0 until p) {
            val model = gpsModels[i]
            if (!model.isEmpty) {
                list.add(model)
            }
        }
        return list
    }

    private fun processGpsInfo() {
        if (gpsModels.isEmpty()) return
        val p: Int = (event.position * 1.0f / event.duration * gpsModels.size).toInt()
        // getOrNull yields null once p reaches the list size, that is, when position is at or past
        // duration, so nothing is reported then.
        val gpsInfo = gpsModels.getOrNull(p)
        if (gpsInfo != null) {
            //更新速度
            event.onSpeedChange(gpsInfo.speed.toInt())
            println("===info:$gpsInfo")
            if (gpsInfo.longitude != 0.0 && gpsInfo.latitude != 0.0) {
                event.onCoordinatePathChange(gpsInfo, emptyList())
            }
        }
    }

    interface Event {
        val duration: Long
        val position: Long

        fun onGpsInfoParseComplete(sender: GpsInfoParser, gpsInfoList: List<GpsInfo>)
        fun onCoordinatePathReset(fullCoordinateList: List<GpsInfo>)
        fun onCoordinatePathChange(current: GpsInfo, appendCoordinateList: List<GpsInfo>)
        fun onSpeedChange(speed: Int)
    }
}
