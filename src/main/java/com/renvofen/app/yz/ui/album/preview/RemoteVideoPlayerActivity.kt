/*
 * Plays one video, either a local file path or an http(s) URL, and offers share or download, edit
 * and delete actions plus a landscape fullscreen mode. open() passes the path and a Uri as extras,
 * and onCreate reads them, binds the player and buttons, then builds GpsPlayerViewModel and wires
 * it to gpsParseEvent. Playback state from playerEvent starts and stops GPS parsing on the view
 * model, and prepare completion fills in the duration. The fullscreen button only requests an
 * orientation, and setFullScreenUI then reshapes the layout from onConfigurationChanged. Back
 * presses leave fullscreen before they close the screen.
 */
package com.renvofen.app.yz.ui.album.preview

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.LifecycleOwner
import com.solnevo.camera.gpsparser.GpsInfo
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.ui.PlayerView
import com.renvofen.app.yz.R
import com.renvofen.app.yz.ui.album.MediaIntentHelper
import com.renvofen.app.yz.ui.gpsplayer.GpsPlayerViewModel
import com.renvofen.app.yz.ui.video.VideoEditActivity
import com.renvofen.app.yz.ui.widget.getThemeLoadingDialog
import java.io.File
import kotlin.LazyThreadSafetyMode
import kotlin.math.roundToInt
import m.mifan.acase.core.CaseManager
import m.mifan.acase.core.formatTime2
import m.mifan.acase.core.downloader.DownloaderDialog
import m.mifan.album.AlbumEventManager
import m.mifan.album.MediaStorage
import m.mifan.exoplayer.ExoSimplePlayer
import m.mifan.ui.widget.LoadingDialog
import m.mifan.ui.widget.PressImageView
import m.mifan.ui.widget.toast

class RemoteVideoPlayerActivity : AppCompatActivity() {
    companion object {
        /**
         * The "file" and "uri" extras set here are the ones onCreate reads; a file value starting
         * with "http" makes the screen treat the video as remote.
         */
        fun open(context: Context, file: String, uri: Uri) {
            Intent(context, RemoteVideoPlayerActivity::class.java).apply {
                putExtra("file", file)
                putExtra("uri", uri)
            }.run { context.startActivity(this) }
        }
    }

    private lateinit var viewModel: GpsPlayerViewModel
    private lateinit var exoSimplePlayer: ExoSimplePlayer
    private var downloaderDialog: DownloaderDialog? = null
    private lateinit var viewFullscreenButton: ImageView
    private var videoFilePath: String = ""
    private val loadingDialog: LoadingDialog by lazy(LazyThreadSafetyMode.NONE) { getThemeLoadingDialog(this) }
    /**
     * -1 means the decor view's flags have not been captured yet; they are saved once, before the
     * first change, and restored when fullscreen ends.
     */
    private var originalSystemUIVisibility = -1
    /**
     * Only the fullscreen button flips this flag, so it records what the button last requested
     * rather than the current orientation.
     */
    private var isFullscreen: Boolean = false
    private var isRemote: Boolean = false
    private var videoFileUri: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = Color.BLACK
        setContentView(R.layout.activity_remote_video_player)
        viewFullscreenButton = findViewById(R.id.exo_fullscreen)
        // run yields null only when intent is null, and the elvis then closes the screen; a
        // non-null intent falls through with Unit.
        intent?.run {
            videoFilePath = getStringExtra("file") ?: ""
            videoFileUri = getParcelableExtra("uri")
        } ?: return onBackPressed()
        if (videoFilePath.isEmpty()) return onBackPressed()
        findViewById<TextView>(R.id.viewTextTitle).text = File(videoFilePath).name
        // playerEvent is a property initializer, so it already exists when the player is built
        // here.
        exoSimplePlayer = ExoSimplePlayer(findViewById(R.id.viewPlayerContainer), playerEvent)
        exoSimplePlayer.setSource(videoFilePath)
        findViewById<PlayerView>(R.id.viewPlayerContainer)
            .setControllerVisibilityListener(object : PlayerControlView.VisibilityListener {
                // The controller's show/hide is mirrored onto the title bar; titleBarVisible
                // ignores it unless fullscreen.
                override fun onVisibilityChange(visibility: Int) = titleBarVisible(visibility)
            })
        viewFullscreenButton.setOnClickListener {
            // The layout itself changes later, in onConfigurationChanged, once the new orientation
            // is delivered.
            requestedOrientation =
                if (isFullscreen) ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                else ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            // Leaving fullscreen shows the title bar again, which the controller may have hidden.
            if (isFullscreen) titleBarVisible(View.VISIBLE)
            isFullscreen = !isFullscreen
        }
        findViewById<PressImageView>(R.id.viewActionVideoEdit).setOnClickListener {
            VideoEditActivity.open(it.context, videoFilePath)
            onBackPressed()
        }
        findViewById<PressImageView>(R.id.viewActionShare).setOnClickListener {
            // Remote videos are downloaded; local ones are shared only while CaseManager.isEmpty
            // is true, otherwise a toast asks to disconnect the device Wi-Fi.
            if (isRemote) doDownload(videoFilePath)
            else if (CaseManager.isEmpty) {
                MediaIntentHelper.share(this, listOf(videoFilePath), true)
            } else {
                toast(R.string.tips_disconnect_the_device_wifi)
            }
        }
        findViewById<PressImageView>(R.id.viewActionDelete).setOnClickListener {
            doFileDelete()
        }
        findViewById<ImageView>(R.id.viewActionReturn).setOnClickListener {
            onBackPressed()
        }
        isRemote = videoFilePath.startsWith("http", true)
        if (isRemote) {
            findViewById<PressImageView>(R.id.viewActionShare)
                .setImageResource(R.drawable.ic_download)
            findViewById<PressImageView>(R.id.viewActionVideoEdit).visibility = View.GONE
            findViewById<PressImageView>(R.id.viewActionShare).apply {
                // The download is disabled when MediaStorage already holds a file with this name,
                // and the half alpha marks it as disabled.
                isEnabled = !MediaStorage.contains(File(videoFilePath).name)
                alpha = if (isEnabled) 1.0f else 0.5f
            }
        }

        // The view model is created reflectively through its (LifecycleOwner, Context)
        // constructor, with this activity passed as both arguments.
        viewModel = GpsPlayerViewModel::class.java.getConstructor(
            LifecycleOwner::class.java, Context::class.java
        ).newInstance(this, this)
        viewModel.initialize(gpsParseEvent)
    }

    /**
     * Any earlier dialog is released first, so only one downloader is alive; the file keeps the
     * name taken from the URL.
     */
    private fun doDownload(path: String) {
        downloaderDialog?.release()
        val savePath = MediaStorage.getFullPath("")
        downloaderDialog = DownloaderDialog(
            this, File(savePath), R.style.DownloadDialogStyle
        )
        downloaderDialog!!.show(listOf(
            DownloaderDialog.DownloadInfo(path, File(videoFilePath).name)
        ), object : DownloaderDialog.Event {
            override fun onDownloadSuccess(paths: List<String>) {
                // After a successful download the button is disabled as in onCreate, and other
                // album screens learn of the new files through FileAdd.
                findViewById<PressImageView>(R.id.viewActionShare).apply {
                    isEnabled = false
                    alpha = 0.5f
                }
                AlbumEventManager.broadcast(AlbumEventManager.AlbumEvent.FileAdd(paths))
            }

            override fun onComplete() {
                downloaderDialog?.dismiss()
            }
        })
    }

    private fun doFileDelete() {
        // A local file with a Uri on Android 11 or later is removed through remove2, which closes
        // the screen only when its callback reports true; every other case asks for confirmation
        // first.
        if (!isRemote && videoFileUri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            viewModel.remove2(this, videoFileUri!!) {
                if (it) onBackPressed()
            }
        } else {
            AlertDialog.Builder(this).setMessage(R.string.tips_remove_media_file)
                .setPositiveButton(R.string.text_delete) { _, _ ->
                    if (isRemote) viewModel.remove(videoFilePath)
                    else MediaStorage.remove(videoFilePath)
                    onBackPressed()
                }.setNegativeButton(android.R.string.cancel, null)
                .show()
        }
    }

    private fun titleBarVisible(visible: Int) {
        // Outside fullscreen the title bar always stays as it is; visible is a View visibility
        // constant.
        if (!isFullscreen) return
        findViewById<ImageView>(R.id.viewActionReturn).visibility = visible
        findViewById<View>(R.id.viewTopBarSpace).visibility = visible
        findViewById<TextView>(R.id.viewTextTitle).visibility = visible
        findViewById<TextView>(R.id.viewTextDuration).visibility = visible
    }

    private fun updateTitle() {
        if (findViewById<TextView>(R.id.viewTextDuration).visibility != View.VISIBLE) {
            findViewById<TextView>(R.id.viewTextDuration).visibility = View.VISIBLE
        }
        // Milliseconds become whole seconds, rounded: 65500 ms gives 65.5 and roundToInt makes it
        // 66.
        findViewById<TextView>(R.id.viewTextDuration).text =
            (exoSimplePlayer.getDuration() / 1000.0).roundToInt().formatTime2()
    }

    private fun bottomActionBar(visible: Boolean) {
        // Remote videos cannot be edited, so their edit button stays hidden
        if (!isRemote) {
            findViewById<PressImageView>(R.id.viewActionVideoEdit).visibility =
                if (visible) View.VISIBLE else View.GONE
        }
        findViewById<PressImageView>(R.id.viewActionShare).visibility =
            if (visible) View.VISIBLE else View.GONE
        findViewById<PressImageView>(R.id.viewActionDelete).visibility =
            if (visible) View.VISIBLE else View.GONE
        findViewById<View>(R.id.viewBottomBar).visibility =
            if (visible) View.VISIBLE else View.GONE
    }

    override fun onDestroy() {
        // Releases the downloader before the activity is torn down.
        downloaderDialog?.release()
        super.onDestroy()
    }

    override fun onStop() {
        super.onStop()
        // Pauses playback whenever the activity is no longer visible.
        exoSimplePlayer.pause()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Landscape switches to the fullscreen layout; any other orientation restores the normal
        // one.
        setFullScreenUI(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
    }

    /**
     * @param isFullscreen full screen
     */
    private fun setFullScreenUI(isFullscreen: Boolean) {
        // The map is hidden, along with the bottom actions and the fullscreen button, while
        // fullscreen.
        findViewById<FrameLayout>(R.id.viewMapContainer).visibility =
            if (isFullscreen) View.GONE else View.VISIBLE
        bottomActionBar(!isFullscreen)
        viewFullscreenButton.visibility =
            if (isFullscreen) View.GONE else View.VISIBLE
        // The cast assumes the player sits in a ConstraintLayout. In fullscreen it anchors to the
        // parent top with no ratio; otherwise it sits below viewTopBarSpace with "H,16:9", so a
        // 1080 px wide view gets about 607 px of height.
        findViewById<PlayerView>(R.id.viewPlayerContainer).layoutParams = findViewById<PlayerView>(R.id.viewPlayerContainer).layoutParams.run {
            (this as ConstraintLayout.LayoutParams).apply {
                if (isFullscreen) {
                    topToBottom = ConstraintLayout.LayoutParams.UNSET
                    topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                    dimensionRatio = ""
                } else {
                    topToBottom = R.id.viewTopBarSpace
                    topToTop = ConstraintLayout.LayoutParams.UNSET
                    dimensionRatio = "H,16:9"
                }
            }
        }
        // MATCH_CONSTRAINT lets the 16:9 ratio set the height, while MATCH_PARENT fills the screen
        // in fullscreen.
        findViewById<PlayerView>(R.id.viewPlayerContainer).run {
            layoutParams = layoutParams.apply {
                if (isFullscreen) height = ConstraintLayout.LayoutParams.MATCH_PARENT
                else height = ConstraintLayout.LayoutParams.MATCH_CONSTRAINT
            }
        }
        viewFullscreenButton.setImageResource(
            if (isFullscreen) {
                R.drawable.exo_controls_fullscreen_exit
            } else {
                R.drawable.ic_video_maximize
            }
        )
        // FILL stretches the video to the whole view; FIXED_WIDTH keeps the width and sizes the
        // height to the video's aspect.
        findViewById<PlayerView>(R.id.viewPlayerContainer).resizeMode =
            if (isFullscreen) AspectRatioFrameLayout.RESIZE_MODE_FILL else AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH
        if (originalSystemUIVisibility == -1) {
            originalSystemUIVisibility = window.decorView.systemUiVisibility
        }
        // Immersive sticky flags hide the status and navigation bars until the user swipes;
        // leaving fullscreen restores the captured flags.
        window.decorView.systemUiVisibility = if (isFullscreen) {
            (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_FULLSCREEN)
        } else {
            originalSystemUIVisibility
        }
    }

    override fun onBackPressed() {
        if (isFullscreen) {
            // In fullscreen, back acts like the fullscreen button: it requests portrait and clears
            // the flag instead of closing.
            viewFullscreenButton.performClick()
        } else {
            super.onBackPressed()
        }
    }

    private val playerEvent: ExoSimplePlayer.Event = object : ExoSimplePlayer.Event {
        override fun onPrepare() {}
        // Runs whether or not preparation failed: it shows the duration, hides the spinner and
        // turns on the controller.
        override fun onPrepareComplete(error: Boolean) {
            updateTitle()
            findViewById<ProgressBar>(R.id.viewLoading).visibility = View.GONE
            findViewById<PlayerView>(R.id.viewPlayerContainer).setUseController(true)
        }

        override fun onPlayStatus(play: Boolean, end: Boolean) {
            // GPS parsing follows playback: it starts on play and stops on pause or end.
            if (play) {
                viewModel.startGpsInfoParse()
            } else {
                viewModel.stopGpsInfoParse()
            }
        }
    }

    private val gpsParseEvent = object : GpsPlayerViewModel.Event {
        override fun onShowLoading(work: Boolean) {
            // The loading dialog is invoked with work to show or hide it.
            loadingDialog(work)
        }

        override fun onShowMessage(msg: Int) {}
        override fun onCoordinatePathReset(history: List<GpsInfo>) {}
        override fun onCoordinatePathChange(info: GpsInfo, list: List<GpsInfo>) {}
        override fun onMediaRemoveComplete(path: String) {
            // Tells album screens that the remote file was removed; the true flag goes to
            // FileRemove as given.
            AlbumEventManager.broadcast(
                AlbumEventManager.AlbumEvent.FileRemove(
                    listOf(path), true
                )
            )
        }

        // Both values are read live from the player on every access.
        override val position: Long get() = exoSimplePlayer.getPosition()
        override val duration: Long get() = exoSimplePlayer.getDuration()
        override fun onSpeedChange(speed: Int) {}
        override fun onGpsEnable() {}
    }
}
