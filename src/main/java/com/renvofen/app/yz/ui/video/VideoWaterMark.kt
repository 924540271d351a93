/*
 * Transcodes inputFile into outFile through VideoTrans and overlays a watermark image driven by
 * GPS samples. VideoTrans first reports the video info, which creates the WaterMarkBuilder. It
 * then asks for a watermark per frame, and a fresh one is built only when pts is 0 or has advanced
 * at least 1000 since the last refresh. The GPS sample is chosen by scaling pts plus basePosition
 * across duration onto gpsInfoList. Progress and the final result are posted to event on the main
 * dispatcher. release sets the cancel flag before destroying the transcoder, so a later onStop
 * deletes the output.
 */
package com.renvofen.app.yz.ui.video

import android.content.Context
import android.graphics.Bitmap
import androidx.lifecycle.LifecycleCoroutineScope
import com.solnevo.camera.gpsparser.GpsInfo
import com.velromex.videotrans.VideoTrans
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import m.mifan.album.MediaStorage

class VideoWaterMark(
    private val scope: LifecycleCoroutineScope,
    private val context: Context,
    private val enableCompass: Boolean,
    private val enableSpeedometer: Boolean,
    private val enableLatitudeAndLongitude: Boolean,
    private val basePosition: Long,
    private val duration: Long,
    private val gpsInfoList: List<GpsInfo>,
    private val outFile: String,
    private val inputFile: String,
    private val event: VideoWaterMark.Event
) {
    private val videoTrans = VideoTrans()
    private lateinit var builder: WaterMarkBuilder
    /**
     * Volatile so the write in release is visible to onStop on whichever thread VideoTrans calls
     * it from.
     */
    private @Volatile var isCancel = false

    interface Event {
        // value: progress in percent
        fun onProgress(value: Int)

        fun onComplete(error: Boolean, msg: String)
    }

    init {
        videoTrans.create()
    }

    /**
     * The flag is set first so any onStop that follows counts the run as cancelled; the builder is
     * released only if onVideoInfo ever created it.
     */
    fun release() {
        isCancel = true
        if (::builder.isInitialized) builder.release()
        videoTrans.destroy()
    }

    /**
     * Maps a position proportionally onto the list and truncates: with duration 60000 and 120
     * samples, position 30500 gives 30500/60000×120 = 61.0, so index 61. A position at or past
     * duration yields an index at or past size, so getOrNull returns null; zero duration or an
     * empty list also return null.
     */
    private fun getGpsInfo(position: Long): GpsInfo? {
        return if (duration == 0L || gpsInfoList.isEmpty()) null
        else {
            val index = (position * 1F / duration * gpsInfoList.size).toInt()
            return gpsInfoList.getOrNull(index)
        }
    }

    /**
     * Every call redraws the shared builder and returns the path of the same cache file,
     * overwritten each time.
     */
    private fun updateWatermark(info: GpsInfo): String {
        builder.latitude = info.latitude.toString()
        builder.longitude = info.longitude.toString()
        builder.angle = info.angle
        builder.speed = info.speed.toInt()
        return builder.updateAndSave()
    }

    /**
     * Starts at -1, so a first frame with nonzero pts refreshes only if pts is at least 999.
     */
    private var lastPts: Long = -1

    fun work() {
        isCancel = false
        videoTrans.transcodeVideo(inputFile, outFile, true, object : VideoTrans.Callback {

            override fun onVideoInfo(
                codecName: String?,
                width: Int,
                height: Int,
                frameRate: Float
            ) {
                // The builder uses a fixed 1920×500 canvas whatever the video size. onGetWaterMark
                // relies on this callback having run first, since builder is lateinit; release
                // checks it.
                builder = WaterMarkBuilder(context, 1920, 500, enableCompass, enableSpeedometer, enableLatitudeAndLongitude)
            }

            override fun onGetWaterMark(
                pts: Long,
                wmPath: StringBuffer,
                wmPosExpr: StringBuffer
            ): Boolean {
                // With lastPts 0, pts 999 is skipped and pts 1000 refreshes and sets lastPts to
                // 1000. lastPts advances even when no GPS sample is found, so that position is not
                // retried until the next interval; true is returned only when a path was appended.
                if (pts == 0L || (pts - lastPts) >= 1000) {
                    println("=================pts $pts")
                    val info = getGpsInfo(pts + basePosition)
                    if (info != null) {
                        wmPath.append(updateWatermark(info))
                        // Overlay position expression: centred horizontally, with the overlay's
                        // bottom edge 100 pixels above the frame's bottom.
                        wmPosExpr.append("(main_w - overlay_w) / 2:main_h-overlay_h - 100")
                    }
                    lastPts = pts
                    return info != null
                }
                return false
            }

            override fun onProgress(pos: Int, duration: Int, bitmap: Bitmap?) {
                // The floor keeps the reported value at least 1: pos 0 reports 1, while pos 500 of
                // 2000 reports 25.
                var percent = (pos * 100F / duration).coerceAtLeast(1F).toInt()
                scope.launch(Dispatchers.Main) {
                    event.onProgress(percent)
                }
            }

            // Only a start failure is reported here; a successful start waits for onStop to report
            // completion.
            override fun onStart(err: Int, desc: String?) {
                if (err != 0) {
                    scope.launch(Dispatchers.Main) {
                        event.onComplete(true, desc ?: "")
                    }
                }
            }

            override fun onStop(err: Int, desc: String?) {
                // Cancelled or failed output is deleted; finished output goes to MediaStorage.
                if (isCancel || err != 0) {
                    // 是否保存了，删除未队完成的视频
                    File(outFile).delete()
                } else {
                    MediaStorage.add(outFile)
                }
                scope.launch(Dispatchers.Main) {
                    // The error flag uses the same condition that chose deletion, so a cancelled
                    // run is reported as an error.
                    event.onComplete(isCancel || err != 0, desc ?: "")
                }
            }
        })
    }
}
