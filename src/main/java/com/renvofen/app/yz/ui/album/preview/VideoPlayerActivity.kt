/*
 * Plays one video file with ExoSimplePlayer on the player view; the file's path arrives as the
 * "file" extra that open() puts in the Intent. The fullscreen button only requests landscape or
 * portrait orientation and flips isFullscreen. The layout change itself happens in
 * onConfigurationChanged, which hides the bottom bar, swaps the icon, changes the resize mode and
 * sets the system UI flags. Back while in fullscreen goes through the same button. The player is
 * paused in onStop and released in onDestroy.
 */
package com.renvofen.app.yz.ui.album.preview

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity

import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerView
import com.renvofen.app.yz.R

import m.mifan.exoplayer.ExoSimplePlayer

class VideoPlayerActivity : AppCompatActivity() {
    private lateinit var exoSimplePlayer: ExoSimplePlayer
    private var videoFilePath = ""
    /**
     * -1 means the decor view's flags have not been saved yet. They are captured once, at the
     * first setFullScreenUI call, and restored whenever fullscreen is left.
     */
    private var originalSystemUIVisibility = -1
    /**
     * Tracks the orientation last requested through the button, separately from the orientation
     * reported to onConfigurationChanged.
     */
    private var isFullscreen = false
    private lateinit var viewFullscreenButton: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = Color.BLACK
        setContentView(R.layout.activity_video_player)
        viewFullscreenButton = findViewById(R.id.exo_fullscreen)
        // A missing extra falls back to an empty path, which is still passed to setSource.
        videoFilePath = intent?.getStringExtra("file") ?: ""
        findViewById<AspectRatioFrameLayout>(R.id.exo_content_frame)?.let {
            // Starts the content frame at a 16:9 ratio; for example, a frame 1080 px wide is 607.5
            // px tall.
            it.setAspectRatio(16f / 9f)
        }
        exoSimplePlayer = ExoSimplePlayer(findViewById(R.id.viewPlayer), playerEvent)
        exoSimplePlayer.setSource(videoFilePath)
        findViewById<ImageView>(R.id.viewActionReturn).setOnClickListener { onBackPressed() }
        viewFullscreenButton.setOnClickListener {
            // Flips the requested orientation. The UI switch follows from the resulting
            // configuration change, not from this handler.
            requestedOrientation = if (isFullscreen)
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT else
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            isFullscreen = !isFullscreen
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        exoSimplePlayer.release()
    }

    override fun onStop() {
        super.onStop()
        exoSimplePlayer.pause()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Fullscreen is derived from the new orientation, so any landscape configuration gets the
        // fullscreen UI.
        setFullScreenUI(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
    }

    private fun setFullScreenUI(isFullscreen: Boolean) {
        findViewById<LinearLayout>(R.id.viewBottomBar).visibility =
            if (isFullscreen) View.GONE else View.VISIBLE
        viewFullscreenButton.setImageResource(if (isFullscreen) R.drawable.exo_controls_fullscreen_exit else R.drawable.ic_video_maximize)
        // FILL stretches the video over the whole view. FIXED_WIDTH keeps the width and sets the
        // height from the aspect ratio.
        findViewById<PlayerView>(R.id.viewPlayer).resizeMode =
            if (isFullscreen) AspectRatioFrameLayout.RESIZE_MODE_FILL
            else AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH
        if (originalSystemUIVisibility == -1) {
            originalSystemUIVisibility = window.decorView.systemUiVisibility
        }
        // In fullscreen the status and navigation bars are hidden in sticky immersive mode.
        // Otherwise the saved flags are restored.
        window.decorView.systemUiVisibility = if (isFullscreen)
            (View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        else originalSystemUIVisibility
    }

    override fun onBackPressed() {
        if (isFullscreen) {
            // Leaves fullscreen through the button instead of finishing, so the requested
            // orientation and isFullscreen stay in step.
            viewFullscreenButton.performClick()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Initialized when the activity is constructed, so it is ready when onCreate passes it to the
     * player. All of its callbacks are ignored.
     */
    private val playerEvent = object : ExoSimplePlayer.Event {
        override fun onPrepare() {

        }

        override fun onPrepareComplete(error: Boolean) {

        }

        override fun onPlayStatus(play: Boolean, end: Boolean) {

        }
    }

    companion object {
        /**
         * Passes the path as the "file" extra, which onCreate reads back.
         */
        fun open(context: Context, file: String) {
            val intent = Intent(context, VideoPlayerActivity::class.java)
            intent.putExtra("file", file)
            context.startActivity(intent)
        }
    }
}
