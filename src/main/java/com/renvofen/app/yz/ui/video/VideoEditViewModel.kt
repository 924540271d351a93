package com.renvofen.app.yz.ui.video

import android.content.Context
import androidx.lifecycle.LifecycleCoroutineScope
import com.solnevo.camera.gpsparser.GpsInfo
import com.renvofen.gps.core.GpsInfoParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import m.mifan.album.AlbumEventManager
import m.mifan.album.MediaStorage
import m.mifan.mp4.clip.MP4Clip
import java.io.File

/**
 * Keeps three watermark feature flags and turns a save request into an optional trim followed by
 * an optional GPS watermark pass, reporting start, progress and completion to the Event listener;
 * it also acts as the VideoWaterMark.Event sink for the watermark task it starts.
 */
class VideoEditViewModel(private val scope: LifecycleCoroutineScope, private val event: Event) :
    VideoWaterMark.Event {

    /**
     * Set each time a watermark task is built, so cancelSaveProcess can release the most recent
     * one; stays null until the first watermark run.
     */
    private var lastVideoWaterMarkTask: VideoWaterMark? = null

    /**
     * All three flags start true; save clears every one of them when it gets no GPS data, and only
     * the toggle methods set them back.
     */
    private var enableSpeedometer = true

    private var enableCompass = true

    private var enableLatitudeAndLongitude = true

    /**
     * Within a save the listener gets onStartHandlerVideo, then progress values (1, 95, or those
     * forwarded from the watermark task), then onHandlerVideoComplete.
     */
    interface Event {

        fun onFeaturesEnableChange(
            speedometer: Boolean,
            compass: Boolean,
            latLon: Boolean
        )

        fun onStartHandlerVideo()

        fun onVideoHandlerProgress(value: Int)

        fun onHandlerVideoComplete(error: Boolean)

        fun onInvalidOperation()

    }

    /**
     * Each toggle flips one flag but reports all three, so the listener always receives the full
     * current state.
     */
    fun toggleEnableSpeedometer() {
        enableSpeedometer = !enableSpeedometer
        event.onFeaturesEnableChange(
            speedometer = enableSpeedometer,
            compass = enableCompass,
            latLon = enableLatitudeAndLongitude
        )
    }

    fun toggleEnableCompass() {
        enableCompass = !enableCompass
        event.onFeaturesEnableChange(
            speedometer = enableSpeedometer,
            compass = enableCompass,
            latLon = enableLatitudeAndLongitude
        )
    }

    fun toggleEnableLatitudeAndLongitude() {
        enableLatitudeAndLongitude = !enableLatitudeAndLongitude
        event.onFeaturesEnableChange(
            speedometer = enableSpeedometer,
            compass = enableCompass,
            latLon = enableLatitudeAndLongitude
        )
    }

    /**
     * Returns true only when GPS data exists and at least one flag is on, meaning a watermark task
     * was started; its result arrives later through onComplete, not through this return value.
     */
    private fun processLayer(
        context: Context,
        gpsData: List<GpsInfo>,
        startTime: Long,
        duration: Long,
        inputFileTmp: String,
        outputFile: String
    ): Boolean {
        if (gpsData.isEmpty()) {
            return false
        }

        var isWaterMark = false
        if (enableCompass || enableSpeedometer || enableLatitudeAndLongitude) {
            isWaterMark = true
            processVideoWaterMark(
                context = context,
                gpsData = gpsData,
                startTime = startTime,
                duration = duration,
                inputFileTmp = inputFileTmp,
                outputFile = outputFile
            )
        }
        return isWaterMark
    }

    // A trim range has a nonzero start, or an end that is set and differs from the duration.
    private fun isTrimRange(startTime: Long, endTime: Long, duration: Long) =
        startTime != 0L || (endTime != 0L && endTime != duration)

    /**
     * Returns true only when a trim range was requested and MP4Clip.clip returned 0; with no trim
     * range nothing is written and the caller falls back to the input file.
     */
    private suspend fun processTrim(
        startTime: Long,
        endTime: Long,
        duration: Long,
        inputFile: String,
        outputFileTmp: String
    ): Boolean {
        var isTrim = false
        // Trimming runs only for a trim range. Otherwise this returns false, and the watermark then
        // reads the input file itself.
        if (isTrimRange(startTime, endTime, duration)) {
            // A zero start stays 0 and a zero end means the whole duration; values are divided by
            // 1000 with truncation before being passed as ints.
            val startTrim = if (startTime > 0L) startTime / 1000 else 0L
            var endTrim = if (endTime > 0L) endTime / 1000 else duration / 1000
            // Keeps the clip at least one unit long: start 2500 and end 2900 both truncate to 2,
            // so the end becomes 3.
            if (endTrim <= startTrim) {
                endTrim = startTrim + 1
            }
            //剪切
            isTrim = withContext(Dispatchers.IO) {
                // Clears any leftover file at the target first, and after a nonzero clip result
                // removes the partial output so it cannot pass as a result.
                File(outputFileTmp).delete()
                val clip =
                    MP4Clip.clip(inputFile, outputFileTmp, startTrim.toInt(), endTrim.toInt())
                if (clip != 0) {
                    File(outputFileTmp).delete()
                    false
                } else {
                    true
                }
            }
        }
        return isTrim
    }

    /**
     * Records the output path, then either trims or copies straight to outputFile when no feature
     * is on, or trims into a cache temp file and watermarks from it (or from the input when
     * trimming did not happen).
     */
    fun save(
        context: Context, gpsData: List<GpsInfo>, startTime: Long, endTime: Long, duration: Long,
        inputFile: String, outputFile: String
    ) {
        // Set before any work starts, because callProcessComplete reads it to register the
        // finished file.
        saveFilePath = outputFile
        // Without GPS data no watermark can be drawn, so the flags are cleared and the save takes
        // the trim-or-copy branch.
        if (gpsData.isEmpty()) {
            enableCompass = false
            enableSpeedometer = false
            enableLatitudeAndLongitude = false
        }
        event.onStartHandlerVideo()
        event.onVideoHandlerProgress(1)

        if (!enableCompass && !enableSpeedometer && !enableLatitudeAndLongitude) {
            //不处理水印,直接裁减
            scope.launch {
                event.onVideoHandlerProgress(95)
                // Without a trim range the video is saved as it is.
                var isTrim = if (isTrimRange(startTime, endTime, duration))
                    processTrim(startTime, endTime, duration, inputFile, outputFile)
                else withContext(Dispatchers.IO) { File(inputFile).copyTo(File(outputFile), true).exists() }
                callProcessComplete(error = !isTrim)
            }
        } else {
            //裁剪与添加水印都需要处理时，需要添加一个中间过程文件
            println("=========save a")
            // The temp name keeps the output's suffix: output "clip.mp4" gives
            // "video_temp_file.mp4" in the external cache directory.
            val tempOutputFile = createTempVideoPath(context, outputFile)
            scope.launch {
                val isProcess = processTrim(
                    startTime, endTime, duration,
                    inputFile, tempOutputFile
                )
                //此过程不需要显示进度，只做快速处理
                if (isProcess) {
                    // The watermark still gets the original startTime as its base position and the
                    // full duration, even when it reads the trimmed file.
                    processLayer(context, gpsData, startTime, duration, tempOutputFile, outputFile)
                } else {
                    processLayer(context, gpsData, startTime, duration, inputFile, outputFile)
                }
            }
        }
    }

    private var saveFilePath = ""
    /**
     * On success the saved path is added to MediaStorage and broadcast as a studio file;
     * completion reaches the listener 500 ms later either way.
     */
    private fun callProcessComplete(error: Boolean) {
        if (!error and (saveFilePath.isNotEmpty())) {
            //添加到相册记录
            MediaStorage.add(saveFilePath)
            AlbumEventManager.broadcast(AlbumEventManager.AlbumEvent.StudioFileAdd(saveFilePath))
        }

        // The callback runs in the lifecycle scope, so it is dropped if that scope is cancelled
        // during the delay.
        scope.launch {
            delay(500)
            event.onHandlerVideoComplete(error)
        }
    }

    private fun createTempVideoPath(context: Context, outputFile: String): String {
        return File(
            context.externalCacheDir,
            "video_temp_file" + getFileSuffix(outputFile)
        ).absolutePath
    }

    /**
     * Returns everything from the last dot onward, dot included: "a/b.mp4" gives ".mp4", and a
     * name with no dot gives "".
     */
    private fun getFileSuffix(file: String): String {
        val i = file.lastIndexOf(".")
        return if (i == -1) {
            ""
        } else {
            file.substring(i)
        }
    }

    private fun processVideoWaterMark(
        context: Context,
        gpsData: List<GpsInfo>,
        startTime: Long,
        duration: Long,
        inputFileTmp: String,
        outputFile: String,
    ) {
        VideoWaterMark(
            scope = scope,
            context = context,
            enableCompass = enableCompass,
            enableSpeedometer = enableSpeedometer,
            enableLatitudeAndLongitude = enableLatitudeAndLongitude,
            basePosition = startTime,
            duration = duration,
            gpsInfoList = gpsData,
            outFile = outputFile,
            inputFile = inputFileTmp,
            event = this
        ).apply { work() }
            .also { lastVideoWaterMarkTask = it }
    }

    /**
     * The message is ignored; only the error flag is passed on.
     */
    override fun onComplete(error: Boolean, msg: String) {
        callProcessComplete(error)
    }

    override fun onProgress(value: Int) {
        event.onVideoHandlerProgress(value)
    }

    /**
     * Releases only the latest watermark task; a trim or copy already running is not stopped.
     */
    fun cancelSaveProcess() {
        lastVideoWaterMarkTask?.release()
    }

    /**
     * Paths starting with "http", in any letter case, are skipped; other paths get a new parser
     * that reports to the given event, not to this view model's listener.
     */
    fun prepareGpsInfo(file: String, event: GpsInfoParser.Event) {
        println("======prepareGpsInfo $file")
        if (file.startsWith("http", true)) {
            return
        }
        val gpsInfoParser = GpsInfoParser(scope, event)
        gpsInfoParser.load(file)
    }
}
