/*
 * Runs a video trimming screen. It reads an input path and a derived output path from the launch
 * intent, plays the input in an IjkPlayerView, and lets the user pick a section with a trim view.
 * A SectionPlayer reads position and duration from the player, can pause and seek it, and takes
 * its begin and end bounds from the trim callbacks; its position updates drive the trim view's
 * progress. When the player reports state 1, the view model parses GPS data from the file. If any
 * points exist, the speedometer, compass and coordinate overlays are shown and the parser runs
 * only while the video plays. Saving hands the points, section bounds and paths to the view model,
 * whose Event callbacks drive a progress dialog.
 */
package com.renvofen.app.yz.ui.video

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.solnevo.camera.gpsparser.GpsInfo
import com.renvofen.app.yz.R
import com.renvofen.app.yz.ui.BaseActivity
import com.renvofen.gps.core.GpsInfoParser
import java.io.File
import java.text.SimpleDateFormat
import m.mifan.exoplayer.ExoSimplePlayer
import m.mifan.mp4.clip.SectionPlayer
import m.mifan.mp4.clip.widget.VideoHorizontalProgressView
import m.mifan.mp4.clip.widget.VideoTrimRectView
import m.mifan.mp4.clip.widget.VideoTrimView
import m.mifan.player.IjkPlayerView
import m.mifan.ui.widget.PressImageView
import m.mifan.ui.widget.SimpleToolbar
import m.mifan.ui.widget.toast

class VideoEditActivity : BaseActivity(), VideoEditViewModel.Event {
    /**
     * Assigned only when parsing finishes with at least one point and null otherwise, so the start
     * and stop calls do nothing and saving sends an empty list.
     */
    private var gpsInfoParser: GpsInfoParser? = null
    /**
     * Both paths are empty strings when the matching intent extra is missing.
     */
    private var inFilePath: String = ""
    private var outFilePath: String = ""
    private lateinit var viewModel: VideoEditViewModel
    private var saveProcessDialog: SaveProcessDialog? = null
    /**
     * Assigned in initPlayer; it holds the trim bounds that onSave reads and is released in
     * onDestroy.
     */
    private lateinit var sectionPlayer: SectionPlayer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = Color.BLACK
        setContentView(R.layout.activity_video_edit)
        // A null result comes only when there is no intent; missing extras still give a pair of
        // empty strings, and setup goes on with them.
        val params = parseIntent()
        if (params == null) {
            onBackPressed()
            return
        }
        // Created before initPlayer because player state events call viewModel.prepareGpsInfo.
        viewModel = VideoEditViewModel(lifecycleScope, this)
        inFilePath = params.first
        outFilePath = params.second
        initPlayer(params)
        initPlayerView(params)
        bindView()
        // The GPS overlays, toggles and bottom bar start hidden until onGpsInfoParseComplete
        // reports points.
        gpsFeatureEnable(false)
    }

    /**
     * The toggle buttons only notify the view model; the resulting visibility comes back through
     * onFeaturesEnableChange.
     */
    private fun bindView() {
        findViewById<PressImageView>(R.id.viewActionSpeedometer)
            .setOnClickListener { viewModel.toggleEnableSpeedometer() }
        findViewById<PressImageView>(R.id.viewActionLatAndLon)
            .setOnClickListener { viewModel.toggleEnableLatitudeAndLongitude() }
        findViewById<PressImageView>(R.id.viewActionCompass)
            .setOnClickListener {
                viewModel.toggleEnableCompass()
            }
        findViewById<SimpleToolbar>(R.id.viewToolbar).setAction1OnClickListener {
            onSave()
        }
        findViewById<PressImageView>(R.id.viewActionPlayPauseButton)
            .setOnClickListener {
                println("====viewActionPlayPauseButton ${findViewById<IjkPlayerView>(R.id.viewPlayerContainer).isPlaying()}")
                // Chooses pause or play by asking the player for its current state on each click
                // rather than keeping a flag.
                if (findViewById<IjkPlayerView>(R.id.viewPlayerContainer).isPlaying()) {
                    findViewById<IjkPlayerView>(R.id.viewPlayerContainer).pause()
                } else {
                    findViewById<IjkPlayerView>(R.id.viewPlayerContainer).play()
                }
            }
    }

    private fun parseIntent(): Pair<String, String>? {
        return intent?.let {
            val filePath = it.getStringExtra("file") ?: ""
            val outFile = it.getStringExtra("outFile") ?: ""
            filePath to outFile
        } ?: kotlin.run {
            null
        }
    }

    private fun initPlayer(url: Pair<String, String>) {
        // SectionPlayer reaches the player only through this adapter, which looks the view up by
        // id on each call; its position callback forwards progress to the trim view.
        sectionPlayer = SectionPlayer(object : SectionPlayer.SourcePlayer {
            override fun getPosition(): Long {
                return findViewById<IjkPlayerView>(R.id.viewPlayerContainer).getPosition()
            }

            override fun getDuration(): Long {
                return findViewById<IjkPlayerView>(R.id.viewPlayerContainer).getDuration()
            }

            override fun pause() {
                findViewById<IjkPlayerView>(R.id.viewPlayerContainer).pause()
            }

            override fun seek(positionMs: Long) {
                findViewById<IjkPlayerView>(R.id.viewPlayerContainer).seek(positionMs)
            }
        }, object : SectionPlayer.PlayPositionChange {
            override fun onPlayPositionChange(position: Long, duration: Long) {
                findViewById<VideoTrimView>(R.id.viewVideoTrim).updateProgress(position, duration)
            }
        })
        // Unlisted state codes are ignored. Code 1 starts GPS parsing of the input file, and codes
        // 2, 8 and 9 call stateChange with (play, end) set to (false, true), (true, false) and
        // (false, false).
        findViewById<IjkPlayerView>(R.id.viewPlayerContainer).setPlayerEvent { state ->
            println("============playerEvent:$state")
            when (state) {
                1 -> {
                    viewModel.prepareGpsInfo(inFilePath, gpsInfoParseEvent)
                }
                2 -> {
                    stateChange(false, true)
                }
                8 -> {
                    stateChange(true, false)
                }
                9 -> {
                    stateChange(false, false)
                }
            }
        }
        // The source is set last, so the event listener above is already registered before loading
        // the file.
        findViewById<IjkPlayerView>(R.id.viewPlayerContainer)
            .setDataSource(url.first, true)
    }

    /**
     * Keeps SectionPlayer, the button icon and the GPS parser in step with playback; before any
     * GPS data exists, the parser calls do nothing.
     */
    private fun stateChange(play: Boolean, end: Boolean) {
        sectionPlayer.playStateChange(play, end)
        println("=============onPlayStatus ${play}")
        updatePlayPauseButton(play)
        if (play) {
            gpsInfoParser?.start()
        } else {
            gpsInfoParser?.stop()
        }
    }

    /**
     * Built as a property initializer, so it exists before onCreate runs. Its position and
     * duration getters let the parser follow the player's clock.
     */
    private val gpsInfoParseEvent = object : GpsInfoParser.Event {
        override fun onGpsInfoParseComplete(parser: GpsInfoParser, gpsInfoModels: List<GpsInfo>) {
            // An empty list leaves the overlays hidden and gpsInfoParser null.
            if (gpsInfoModels.isNotEmpty()) {
                gpsInfoParser = parser
                gpsFeatureEnable(true)
            }
        }

        override fun onSpeedChange(speed: Int) {
            findViewById<SpeedometerWidget>(R.id.viewIconSpeedometerSample).speed = speed
        }

        override fun onCoordinatePathChange(gpsInfo: GpsInfo, history: List<GpsInfo>) {
            findViewById<CompassWidget>(R.id.viewIconCompassSample).angle = gpsInfo.angle
            // For longitude 116.4 and latitude 39.9 this shows "E 116.4 N 39.9 ".
            findViewById<TextView>(R.id.viewTextLonLat)
                .text = "E ${gpsInfo.longitude} N ${gpsInfo.latitude} "
        }

        override fun onCoordinatePathReset(history: List<GpsInfo>) {
        }

        override val position: Long get() = findViewById<IjkPlayerView>(R.id.viewPlayerContainer).getPosition()

        override val duration: Long get() = findViewById<IjkPlayerView>(R.id.viewPlayerContainer).getDuration()
    }

    private val playerEvent = object : ExoSimplePlayer.Event {
        override fun onPrepare() {
        }

        override fun onPrepareComplete(error: Boolean) {
            if (!error) {
                viewModel.prepareGpsInfo(inFilePath, gpsInfoParseEvent)
            }
        }

        override fun onPlayStatus(play: Boolean, end: Boolean) {
            sectionPlayer.playStateChange(play, end)
            println("=============onPlayStatus ${play}")
            updatePlayPauseButton(play)
            if (play) {
                gpsInfoParser?.start()
            } else {
                gpsInfoParser?.stop()
            }
        }
    }

    private fun initPlayerView(url: Pair<String, String>) {
        // The progress view polls the player through playDuration, and the trim view receives the
        // input path and reports handle moves through trimSeekEvent.
        findViewById<VideoHorizontalProgressView>(R.id.viewVideoProgress).playDuration = playDuration
        findViewById<VideoHorizontalProgressView>(R.id.viewVideoProgress).start()
        findViewById<VideoTrimView>(R.id.viewVideoTrim).setSeekChangeEvent(trimSeekEvent)
        findViewById<VideoTrimView>(R.id.viewVideoTrim).setVideo(url.first)
    }

    private val playDuration = object : VideoHorizontalProgressView.PlayDuration {
        override fun getPosition(): Long {
            return findViewById<IjkPlayerView>(R.id.viewPlayerContainer).getPosition()
        }

        override fun getDuration(): Long {
            return findViewById<IjkPlayerView>(R.id.viewPlayerContainer).getDuration()
        }
    }

    private val trimSeekEvent = object : VideoTrimRectView.SeekChangeEvent {
        override fun onSeek() {
            // Any seek resets the progress bar to zero and pauses playback.
            findViewById<VideoHorizontalProgressView>(R.id.viewVideoProgress).progress = 0f
            findViewById<IjkPlayerView>(R.id.viewPlayerContainer).pause()
        }

        override fun onStartSeek(value: Float) {
            // The value is a fraction of the full duration. With a 60000 ms video and a value of
            // 0.25, the begin position is 15000 ms, and the player seeks there so the frame
            // matches the left handle.
            val position = (findViewById<IjkPlayerView>(R.id.viewPlayerContainer).getDuration() * value).toLong()
            println("=========onStartSeek 1:${position}")
            sectionPlayer.beginPosition = position
            findViewById<IjkPlayerView>(R.id.viewPlayerContainer).seek(position)
            println("=========onStartSeek 2:${findViewById<IjkPlayerView>(R.id.viewPlayerContainer).getPosition()}")
        }

        override fun onEndSeek(value: Float) {
            val position = (findViewById<IjkPlayerView>(R.id.viewPlayerContainer).getDuration() * value).toLong()
            println("=========onStartSeek2:${position}")
            // Moving the end handle only stores the bound and does not seek.
            sectionPlayer.endPosition = position
        }

        override fun onEndSeekFinish() {
            // The progress view's side spaces are set to the trim rectangle's edges, so its drawn
            // range lines up with the selection.
            findViewById<VideoHorizontalProgressView>(R.id.viewVideoProgress).leftSpace = findViewById<VideoTrimView>(R.id.viewVideoTrim).getRectX()
            findViewById<VideoHorizontalProgressView>(R.id.viewVideoProgress).rightSpace = findViewById<VideoTrimView>(R.id.viewVideoTrim).getRectR()
            println("===onEndSeekFinish")
        }
    }

    /**
     * Playback is paused before the work starts. Begin and end come from the trim handles, and the
     * duration is the player's full duration.
     */
    private fun onSave() {
        findViewById<IjkPlayerView>(R.id.viewPlayerContainer).pause()
        viewModel.save(
            this,
            gpsInfoParser?.gpsModels ?: listOf(),
            sectionPlayer.beginPosition,
            sectionPlayer.endPosition,
            playDuration.getDuration(),
            inFilePath,
            outFilePath
        )
    }

    /**
     * Touches only the three overlay widgets, while the toggles and bottom bar keep the visibility
     * that gpsFeatureEnable gave them.
     */
    override fun onFeaturesEnableChange(speedometer: Boolean, compass: Boolean, latLon: Boolean) {
        findViewById<SpeedometerWidget>(R.id.viewIconSpeedometerSample).visibility =
            if (speedometer) View.VISIBLE else View.GONE
        findViewById<CompassWidget>(R.id.viewIconCompassSample).visibility =
            if (compass) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.viewTextLonLat).visibility =
            if (latLon) View.VISIBLE else View.GONE

    }

    /**
     * The dialog's cancel action asks the view model to stop the save.
     */
    override fun onStartHandlerVideo() {
        saveProcessDialog = SaveProcessDialog(this) {
            viewModel.cancelSaveProcess()
        }
        saveProcessDialog?.show()
    }

    override fun onInvalidOperation() {
        toast(R.string.tips_operation_failed)
        onBackPressed()
    }

    /**
     * The dialog is dismissed and cleared in both outcomes. On error the screen stays open so the
     * user can try again; on success it closes.
     */
    override fun onHandlerVideoComplete(error: Boolean) {
        saveProcessDialog?.dismiss()
        saveProcessDialog = null
        println("================onHandlerVideoComplete error=$error")
        if (error) {
            toast(R.string.tips_operation_failed, Gravity.CENTER)
        } else {
            onBackPressed()
        }
    }

    /**
     * Does nothing when no dialog is showing.
     */
    override fun onVideoHandlerProgress(value: Int) {
        saveProcessDialog?.setProgress(value)
    }

    private fun updatePlayPauseButton(play: Boolean) {
        findViewById<PressImageView>(R.id.viewActionPlayPauseButton)
            .setImageResource(if (play) R.drawable.ic_video_pause else R.drawable.ic_video_play)
    }

    override fun onDestroy() {
        super.onDestroy()
        sectionPlayer.release()
    }

    /**
     * Shows or hides seven views together: the three overlays, the three toggle buttons and the
     * bottom bar.
     */
    private fun gpsFeatureEnable(enable: Boolean) {
        findViewById<SpeedometerWidget>(R.id.viewIconSpeedometerSample)
            .visibility =
            if (enable) View.VISIBLE else View.GONE
        findViewById<CompassWidget>(R.id.viewIconCompassSample)
            .visibility =
            if (enable) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.viewTextLonLat)
            .visibility =
            if (enable) View.VISIBLE else View.GONE
        findViewById<PressImageView>(R.id.viewActionSpeedometer)
            .visibility =
            if (enable) View.VISIBLE else View.GONE
        findViewById<PressImageView>(R.id.viewActionLatAndLon)
            .visibility =
            if (enable) View.VISIBLE else View.GONE
        findViewById<PressImageView>(R.id.viewActionCompass)
            .visibility =
            if (enable) View.VISIBLE else View.GONE
        findViewById<View>(R.id.viewBottomBar)
            .visibility = if (enable) View.VISIBLE else View.GONE
    }

    companion object {
        /**
         * The output path is derived here at launch, so its timestamp is the time the screen was
         * opened, not the time of saving.
         */
        fun open(context: Context, file: String) {
            val intent = Intent(context, VideoEditActivity::class.java)
            intent.putExtra("file", file)
            intent.putExtra("outFile", wrapperVideoPath(file))
            context.startActivity(intent)
        }

        /**
         * Builds "edit_<yyyyMMdd_HHmmss><ext>" in the input's parent directory, keeping the text
         * from the last dot as the extension. For example, "/dir/v.mp4" becomes
         * "/dir/edit_<stamp>.mp4". A path with no dot is returned unchanged.
         */
        private fun wrapperVideoPath(path: String): String {
            val index = path.lastIndexOf(".")
            if (index == -1) {
                return path
            }
            val format = path.substring(index)
            val file = File(path)
            // Formatted with the device's default locale and time zone, to the second, so two
            // launches within the same second give the same name.
            val dateStr = SimpleDateFormat("yyyyMMdd_HHmmss").format(System.currentTimeMillis())
            return "${file.parent}/edit_${dateStr}${format}"
        }
    }
}
