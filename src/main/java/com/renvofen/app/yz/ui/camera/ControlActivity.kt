/*
 * Runs the remote camera control screen. It shows the live stream in a container, sends button
 * taps to a ControlViewModel, and updates the views when that model calls back through its Event
 * methods. The fullscreen button and the back key only change the requested orientation.
 * onConfigurationChanged then swaps the constraint layout, the paddings and the system bar flags
 * for landscape or portrait. The portrait constraint set and the first system UI visibility are
 * captured once and reused for every switch back to portrait. The last applied visibility is
 * reapplied in onStart.
 */
package com.renvofen.app.yz.ui.camera

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.view.isVisible
import androidx.lifecycle.LifecycleOwner
import com.renvofen.app.yz.R
import com.renvofen.app.yz.ui.camera.album.CameraAlbumActivity
import com.renvofen.app.yz.ui.camera.preferences.PreferencesActivity
import m.mifan.acase.core.ActionOneShot
import m.mifan.acase.core.ActionStart
import m.mifan.acase.core.CASE_MODE_PHOTO
import m.mifan.acase.core.Case
import m.mifan.acase.core.LiveStreamPlayerEvent
import m.mifan.acase.core.WorkState
import m.mifan.ui.widget.PressImageView
import m.mifan.ui.widget.ShutterActionButton
import m.mifan.ui.widget.SimpleToolbar
import m.mifan.ui.widget.cloneConstraintSet
import m.mifan.ui.widget.dp
import m.mifan.ui.widget.updateLayoutParams

class ControlActivity : CameraActivity(), ControlViewModel.Event {
    private lateinit var viewModel: ControlViewModel
    /**
     * The loading spinner appears when playback prepares. It is hidden on the first rendered frame
     * or when playback completes, whether or not it ended with an error.
     */
    private val liveStreamPlayerEvent = object : LiveStreamPlayerEvent() {
        override fun onFirstFrameRender() {
            findViewById<ProgressBar>(R.id.viewLiveStreamLoading).visibility = View.GONE
        }

        override fun onPlayPrepare() {
            findViewById<ProgressBar>(R.id.viewLiveStreamLoading).visibility = View.VISIBLE
        }

        override fun onPlayComplete(error: Boolean) {
            findViewById<ProgressBar>(R.id.viewLiveStreamLoading).visibility = View.GONE
        }
    }
    /**
     * -1 means the value has not been captured yet. The original value is recorded once, before
     * the first layout switch, so that portrait can restore it later.
     */
    private var originalSystemUIVisibility = -1
    /**
     * Holds the visibility most recently applied by setViewFullscreen, so onStart can put it back
     * if it was reset while another screen was in front.
     */
    private var lastSystemUIVisibility = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_control)

        bindView()
        // The model is built through its constructor taking a LifecycleOwner and a Context, and
        // this activity is passed as both. The live view player is attached to the container
        // before init runs.
        viewModel = ControlViewModel::class.java.getConstructor(
                LifecycleOwner::class.java,
                Context::class.java
        ).newInstance(this, this)
        viewModel.setUpLiveViewPlayer(findViewById<FrameLayout>(R.id.viewPlayerContainer), false, liveStreamPlayerEvent)
        viewModel.init(this)
    }

    private fun bindView() {
        findViewById<SimpleToolbar>(R.id.viewToolbar).setNavigationOnClickListener {
            onBackPressed()
        }
        // Each tap flips the action's selected state and passes the new value, so the first tap
        // sends true and the next sends false.
        findViewById<SimpleToolbar>(R.id.viewToolbar).setAction1OnClickListener {
            it.isSelected = !it.isSelected
            viewModel.switchCamera(it.isSelected)
        }
        findViewById<PressImageView>(R.id.viewActionSettings).setOnClickListener {
            startActivity(Intent(this, PreferencesActivity::class.java))
        }
        // The first argument is the inverse of the button's working state. For example, while
        // recording isWorking is true, so the model receives shutter(false, isCapture). When idle
        // it receives true.
        findViewById<ShutterActionButton>(R.id.viewActionShutter).setOnClickListener {
            viewModel.shutter(
                    !findViewById<ShutterActionButton>(R.id.viewActionShutter).isWorking,
                    findViewById<ShutterActionButton>(R.id.viewActionShutter).isCapture
            )
        }
        // The separate capture button always asks for a start in capture mode, whatever the main
        // shutter's state.
        findViewById<PressImageView>(R.id.viewActionShutterCapture).setOnClickListener {
            viewModel.shutter(true, true)
        }
        findViewById<PressImageView>(R.id.viewEnterFullscreen).setOnClickListener {
            setFullscreen(true)
        }
        findViewById<PressImageView>(R.id.viewActionAlbum).setOnClickListener {
            startActivity(Intent(this, CameraAlbumActivity::class.java))
        }
    }

    private fun syncCameraStateSuccess(state: WorkState) {
        // With a card present, the SD card icon switches to drawable level 1. Without one, a
        // dismissable warning is shown and the icon is left as it was.
        if (state.hasSdcard) {
            findViewById<ImageView>(R.id.viewIconSdcard).setImageLevel(1)
        } else {
            AlertDialog.Builder(this)
                    .setMessage(R.string.no_sdcard)
                    .setNegativeButton(android.R.string.cancel, null)
                    .show()
        }
    }

    /**
     * A null state means the sync failed. The dialog cannot be cancelled, and its only button
     * closes the activity.
     */
    override fun onInitFinish(state: WorkState?) {
        if (state == null) {
            AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setMessage(R.string.tips_sync_camera_state_failed)
                    .setNegativeButton(android.R.string.ok) { _, _ -> finish() }
                    .show()
        } else {
            syncCameraStateSuccess(state)
        }
    }

    override fun onAllActionViewEnable(enable: Boolean) {
        allActionViewEnable(enable)
    }

    /**
     * Shows or hides the album and settings buttons without touching their enabled state.
     * onShutterResult uses it to hide both while recording.
     */
    private fun actionViewEnable(enable: Boolean) {
        findViewById<PressImageView>(R.id.viewActionAlbum).visibility = if (enable) View.VISIBLE else View.GONE
        findViewById<PressImageView>(R.id.viewActionSettings).visibility = if (!enable) View.GONE else View.VISIBLE
    }

    /**
     * Disables the toolbar actions and every control button, and draws them at half opacity so the
     * disabled state is visible.
     */
    private fun allActionViewEnable(enable: Boolean) {
        findViewById<SimpleToolbar>(R.id.viewToolbar).setActionViewEnable(enable)
        findViewById<PressImageView>(R.id.viewActionAlbum).run {
            isEnabled = enable
            alpha = if (enable) 1f else 0.5f
        }
        findViewById<PressImageView>(R.id.viewEnterFullscreen).run {
            isEnabled = enable
            alpha = if (enable) 1f else 0.5f
        }
        findViewById<PressImageView>(R.id.viewActionSettings).run {
            isEnabled = enable
            alpha = if (enable) 1f else 0.5f
        }
        findViewById<ShutterActionButton>(R.id.viewActionShutter).run {
            isEnabled = enable
            alpha = if (enable) 1f else 0.5f
        }
        findViewById<PressImageView>(R.id.viewActionShutterCapture).run {
            isEnabled = enable
            alpha = if (enable) 1f else 0.5f
        }
    }

    /**
     * Holds the portrait constraints, cloned from the container on the first switch to landscape
     * and reapplied each time the screen returns to portrait.
     */
    private var originalConstraintSet: ConstraintSet? = null

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Orientation alone decides the layout. Landscape means fullscreen, whether it came from
        // the fullscreen button or from a rotation.
        setViewFullscreen(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
    }

    private fun setViewFullscreen(full: Boolean) {
        // The recording time text and the album button are passed to updateLayoutParams together
        // with the target constraints.
        val ids = arrayOf(
                findViewById<TextView>(R.id.viewTextRecTime),
                findViewById<PressImageView>(R.id.viewActionAlbum)
        )
        if (full) {
            // The clone is taken only once, so later landscape switches do not overwrite the
            // portrait constraints with landscape ones.
            if (originalConstraintSet == null) {
                originalConstraintSet = findViewById<ConstraintLayout>(R.id.viewContainer).cloneConstraintSet()
            }
            findViewById<ConstraintLayout>(R.id.viewContainer).updateLayoutParams(R.layout.activity_control_full, *ids)
            // In fullscreen the resolution text gets 20dp of left padding and the recording time
            // gets 15dp on both sides. Portrait sets only the resolution's left padding back to
            // zero.
            findViewById<TextView>(R.id.viewTextRes).apply {
                setPadding(
                        dp(20),
                        paddingTop,
                        paddingRight,
                        paddingBottom
                )
            }
            findViewById<TextView>(R.id.viewTextRecTime).apply {
                setPadding(
                        dp(15),
                        paddingTop,
                        dp(15),
                        paddingBottom
                )
            }
        } else {
            findViewById<ConstraintLayout>(R.id.viewContainer).updateLayoutParams(originalConstraintSet, *ids)
            findViewById<TextView>(R.id.viewTextRes).apply {
                setPadding(
                        0,
                        paddingTop,
                        paddingRight,
                        paddingBottom
                )
            }
        }
        findViewById<PressImageView>(R.id.viewEnterFullscreen).visibility = if (full) View.GONE else View.VISIBLE
        findViewById<SimpleToolbar>(R.id.viewToolbar).setActionViewVisible(!full)
        if (originalSystemUIVisibility == -1) {
            originalSystemUIVisibility = window.decorView.systemUiVisibility
        }
        val systemUIVisibility: Int
        if (full) {
            findViewById<TextView>(R.id.viewTextRecTime).setBackgroundResource(R.drawable.shape_control_corner_bg)
            findViewById<PressImageView>(R.id.viewActionSettings).setImageResource(R.drawable.ic_camera_settings_full)
            // In fullscreen the settings button is shown only while the recording time is hidden,
            // so both never show at once.
            findViewById<PressImageView>(R.id.viewActionSettings).visibility = if (
                    full && !findViewById<TextView>(R.id.viewTextRecTime).isVisible
            ) View.VISIBLE else View.GONE
            window.setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
            // The sticky immersive flags hide the status and navigation bars, and layout extends
            // under them.
            systemUIVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        } else {
            findViewById<TextView>(R.id.viewTextRecTime).background = null
            findViewById<PressImageView>(R.id.viewActionSettings).setImageResource(R.drawable.ic_camera_settings)
            // In portrait the settings button is likewise hidden while the recording time is
            // visible.
            findViewById<PressImageView>(R.id.viewActionSettings).visibility = if (
                    findViewById<TextView>(R.id.viewTextRecTime).visibility == View.VISIBLE
            ) View.GONE else View.VISIBLE
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            // Returning to portrait restores the visibility captured before the first fullscreen
            // switch rather than clearing the flags.
            systemUIVisibility = originalSystemUIVisibility
        }
        window.decorView.systemUiVisibility = systemUIVisibility
        lastSystemUIVisibility = systemUIVisibility
        // The loading dialog receives the same mode and flags, so it does not bring the system
        // bars back while it is shown.
        loadingDialog.setFullScreen(full, systemUIVisibility)
    }

    private fun setFullscreen(full: Boolean) {
        // The sensor variants let the screen follow either landscape or either portrait direction.
        // The resulting configuration change then drives setViewFullscreen.
        requestedOrientation = if (full) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
    }

    override fun onBackPressed() {
        // A hidden fullscreen button means the screen is in landscape fullscreen. In that case
        // back returns to portrait instead of leaving the activity.
        if (this.findViewById<PressImageView>(R.id.viewEnterFullscreen).visibility != View.VISIBLE) {
            setFullscreen(false)
        } else {
            super.onBackPressed()
        }
    }

    override fun onBatteryLevelChange(level: Int) {

    }

    override fun onRecordTimeChange(time: String) {
        findViewById<TextView>(R.id.viewTextRecTime).text = time
    }

    override fun onWifiSignalLevelChange(level: Int) {
    }

    /**
     * isCapture is also the second argument the shutter click listener passes to the model.
     */
    override fun onWorkModeChange(mode: Int) {
        // work mode 5 puts the shutter button into capture mode
        findViewById<ShutterActionButton>(R.id.viewActionShutter).isCapture = mode == CASE_MODE_PHOTO
    }

    override fun onResolutionChange(resolution: String) {
        // An empty resolution string shows a placeholder instead of blank text.
        findViewById<TextView>(R.id.viewTextRes).text = resolution.ifEmpty { "---" }
    }

    override fun onShutterResult(result: Case.ShutterResult) {
        // Failed shutter results leave the whole UI unchanged.
        if (!result.success) {
            return
        }
        // A one-shot result does not change the recording state. ActionStart sets isWorking to
        // true and any other action sets it to false. The recording time text then follows
        // isWorking, and album and settings are hidden while it shows.
        if (result.action != ActionOneShot) {
            findViewById<ShutterActionButton>(R.id.viewActionShutter).isWorking = result.action == ActionStart
            findViewById<TextView>(R.id.viewTextRecTime).visibility = if (findViewById<ShutterActionButton>(R.id.viewActionShutter).isWorking) View.VISIBLE else View.GONE
            actionViewEnable((!findViewById<TextView>(R.id.viewTextRecTime).isVisible))
        }
    }

    override fun onStart() {
        super.onStart()
        // The stored visibility is written back only if it was captured and differs from the
        // current value. This covers returning from the album or preferences screens.
        if (lastSystemUIVisibility != -1 && lastSystemUIVisibility != window.decorView.systemUiVisibility) {
            window.decorView.systemUiVisibility = lastSystemUIVisibility
        }
    }
}
