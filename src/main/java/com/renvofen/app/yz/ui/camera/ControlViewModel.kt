/*
 * Runs the camera control screen for a connected device reached through the inherited case object,
 * and reports everything back to the screen through the nested Event callbacks. init binds this
 * class as the case's event listener, then queries the device work state. A successful query sets
 * a flag that gates battery polling and live-stream playback, and both also restart on every
 * resume. Device shutter and resolution events arrive through onShutterResult and
 * onResolutionChange, which drive the recording timer, restart the stream and update the UI.
 */
package com.renvofen.app.yz.ui.camera

import android.content.Context
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.renvofen.app.yz.R
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import m.mifan.acase.core.ActionOneShot
import m.mifan.acase.core.ActionStart
import m.mifan.acase.core.ActionStop
import m.mifan.acase.core.BATTERY_UNAVAILABLE
import m.mifan.acase.core.CAMERA_ID_FRONT
import m.mifan.acase.core.CAMERA_ID_REAR
import m.mifan.acase.core.CASE_MODE_PHOTO
import m.mifan.acase.core.CASE_MODE_VIDEO
import m.mifan.acase.core.Case
import m.mifan.acase.core.LiveStreamPlayer
import m.mifan.acase.core.LiveStreamPlayerEvent
import m.mifan.acase.core.SHUTTER_ERROR_CODE_NOCARD
import m.mifan.acase.core.SHUTTER_ERROR_CODE_STORAGE_FULL
import m.mifan.acase.core.Timer
import m.mifan.acase.core.WifiStateObserver
import m.mifan.acase.core.WorkMode
import m.mifan.acase.core.WorkState
import m.mifan.acase.core.formatTime
import m.mifan.acase.core.viewmodel.CaseViewModel

class ControlViewModel(lifecycleOwner: LifecycleOwner, context: Context) :
    CaseViewModel(lifecycleOwner, context), Case.Event {
    /**
     * init must run before any other method that reads this, or the lateinit access throws.
     */
    private lateinit var event: Event

    private var timer: Timer? = null
    /**
     * Holds the mode the screen expects, taken from the case at construction and changed only by a
     * successful changeMode; liveViewPlay pushes it back to the device if the device has drifted.
     */
    private var workMode: WorkMode = case.currentWorkMode

    /**
     * The event is stored first because the Wi-Fi observer and syncCameraWorkState call it, and
     * binding this as the listener routes shutter and resolution results here.
     */
    fun init(event: Event) {
        this.event = event

        WifiStateObserver(context, lifecycleOwner) {
            this.event.onWifiSignalLevelChange(it)
        }
        case.bindEvent(lifecycleOwner, this)

        scope.launch {
            case.startCameraEvent()
        }
        syncCameraWorkState()
    }

    // Polls the battery level every 5 seconds while the screen is visible
    private fun syncBatteryLevel() {
        // Polling only starts after a successful state sync. The loop ends on its next check once
        // ON_PAUSE clears activityVisible, and ON_RESUME starts it again.
        if (!syncCameraStateSuccess) return
        scope.launch {
            while (isActive && activityVisible) {
                // A null battery reading is reported as BATTERY_UNAVAILABLE so the UI always
                // receives an Int.
                event.onBatteryLevelChange(case.getBatteryInfo() ?: BATTERY_UNAVAILABLE)
                delay(5 * 1000L)
            }
        }
    }

    override fun release() {
        super.release()
        stopTimer()
        case.unBindEvent()
        case.stopCameraEvent()
        liveStreamPlayer?.release()
    }

    /**
     * True only when getDeviceWorkState returned a non-null state; gates battery polling and live
     * playback.
     */
    private var syncCameraStateSuccess = false
    private var liveStreamPlayer: LiveStreamPlayer? = null
    /**
     * Records whether the latest shutter result succeeded.
     */
    private var albumDataSourceChange = false

    private var activityVisible = false
    override fun onLifecycleChange(event: Lifecycle.Event) {
        super.onLifecycleChange(event)
        when (event) {
            // activityVisible is set before liveViewPlay and syncBatteryLevel because both return
            // early while it is false.
            Lifecycle.Event.ON_RESUME -> {
                activityVisible = true
                liveViewPlay()
                syncBatteryLevel()

                checkAndSyncDeviceState()
            }
            Lifecycle.Event.ON_PAUSE -> {
                activityVisible = false
                liveStreamPlayer?.stop()
            }
            else -> {}
        }
    }

    /**
     * Only the first call that gets a player attaches it; later calls do nothing, while a null
     * player from the case leaves the field empty so a later call can retry.
     */
    fun setUpLiveViewPlayer(
        viewGroup: ViewGroup,
        mute: Boolean,
        event: LiveStreamPlayerEvent?
    ) {
        if (liveStreamPlayer != null) {
            return
        }
        case.getLiveStreamPlayer()?.also {
            it.attach(viewGroup, mute, event)
            liveStreamPlayer = it
        }
    }

    private fun liveViewPlay() {
        if (!syncCameraStateSuccess || !activityVisible) return

        // Only the case field of the two modes is compared. On a mismatch the device is switched
        // back before play, so the stream URL matches the expected mode.
        if (case.currentWorkMode.case != workMode.case) {
            scope.launch {
                case.setWorkMode(workMode)

                liveStreamPlayer?.play(case.getLiveStreamUrl())
            }
        } else {
            liveStreamPlayer?.play(case.getLiveStreamUrl())
        }
    }

    /**
     * Set once the first state sync finishes; until then checkAndSyncDeviceState does nothing, so
     * a resume cannot overlap initialisation.
     */
    private var initFinish = false


    private fun syncCameraWorkState() {
        // Action views stay disabled for the whole query and are re-enabled at the end whether or
        // not a state came back.
        event.onAllActionViewEnable(false)
        scope.launch {
            val workState = case.getDeviceWorkState()
            syncCameraStateSuccess = workState != null
            event.onInitFinish(workState)
            if (syncCameraStateSuccess) {
                syncBatteryLevel()
                liveViewPlay()
            }

            workState?.also {
                event.onWorkModeChange(it.mode.case)
                // If the device is already recording, a synthetic ActionStart result is fed
                // through onShutterResult. Its value carries recTime, so the timer resumes from
                // the elapsed time rather than from zero.
                if (it.recording) {
                    onShutterResult(
                        Case.ShutterResult(
                            ActionStart,
                            true,
                            case.currentWorkMode.case
                        ).apply {
                            value = it.recTime
                            freeNumber = it.freeNumber
                        }
                    )
                }
                // Forwarded to the UI only if the state's mode matches workMode.
                onResolutionChange(it.res, it.mode.case)
            }
            event.onAllActionViewEnable(true)
            initFinish = true
        }
    }


    private fun checkAndSyncDeviceState() {
        if (!initFinish) return

        event.onAllActionViewEnable(false)
        scope.launch {
            // On each resume after init, a device that is still recording gets a synthetic start
            // result, which restarts the timer and the stream.
            if (case.isRecording()) {
                onShutterResult(
                    Case.ShutterResult(
                        ActionStart,
                        true,
                        case.currentWorkMode.case
                    )
                )
            }
            event.onAllActionViewEnable(true)
        }
    }

    fun changeMode(isCapture: Boolean) {
        event.onShowLoading(true)
        val mode = if (isCapture) CASE_MODE_PHOTO else CASE_MODE_VIDEO
        scope.launch {
            val state = case.setWorkMode(mode)
            // workMode changes only on success, but the resolution and stream are refreshed either
            // way, and loading stays visible for a further 500 ms.
            if (state.success) {
                workMode = case.currentWorkMode
                event.onWorkModeChange(mode)
            }
            val resolution = case.getResolution(mode)
            event.onResolutionChange(resolution)
            liveStreamPlayer?.play(case.getLiveStreamUrl())
            delay(500)
            event.onShowLoading(false)
        }
    }

    fun switchCamera(rear: Boolean) {
        event.onShowLoading(true)
        val newCameraId = if (rear) CAMERA_ID_REAR
        else CAMERA_ID_FRONT

        scope.launch {
            val ok = case.switchCamera(newCameraId)
            delay(500L)
            // The stream is restarted only when the switch succeeded; loading is hidden in both
            // cases after the 500 ms wait.
            if (ok) {
                liveStreamPlayer?.stop()
                liveStreamPlayer?.play(case.getLiveStreamUrl())
            }
            event.onShowLoading(false)
        }
    }

    fun capture() {
        // Only checks for a card and shows a message; nothing is captured here.
        if (!case.checkSdcard()) {
            event.onShowMessage(R.string.no_sdcard)
        }
    }

    fun shutter(work: Boolean, isCapture: Boolean) {
        // Loading is hidden later by onShutterResult, when the case reports the outcome through
        // the bound event.
        event.onShowLoading(true)
        scope.launch {
            if (isCapture) {
                case.capture(CASE_MODE_PHOTO, work)
            } else {
                case.record(CASE_MODE_VIDEO, work)
            }
        }
    }

    private fun onTimerValueChange(value: Int) {
        event.onRecordTimeChange(formatTime(value))
    }

    private fun startTimer(value: Int = -1, maxRecordTime: Int = -1) {
        // Stopping first guarantees that at most one timer is running at a time.
        stopTimer()
        timer = Timer(scope, value, maxRecordTime, ::onTimerValueChange).also { it.start() }
    }

    private fun stopTimer() {
        timer?.stop()
        timer = null
    }

    override fun onShutterResult(result: Case.ShutterResult) {
        event.onShowLoading(false)
        albumDataSourceChange = result.success

        // A successful start begins the timer at result.value, capped by the loop record time. Any
        // stop result cancels the timer, and a failed start leaves it untouched.
        if (result.success && result.action == ActionStart) {
            startTimer(result.value, case.maxLoopRecordTime)
        } else if (result.action == ActionStop) {
            stopTimer()
        }


        // Every action except ActionOneShot restarts the live stream.
        if (result.action != ActionOneShot) {
            liveStreamPlayer?.stop()
            liveStreamPlayer?.play(case.getLiveStreamUrl())
        }

        event.onShutterResult(result)
        event.onShowLoading(false)

        if (!result.success) {
            event.onShowMessage(
                when (result.errorCode) {
                    SHUTTER_ERROR_CODE_NOCARD -> R.string.no_sdcard
                    SHUTTER_ERROR_CODE_STORAGE_FULL -> R.string.tips_card_full
                    else -> R.string.no_sdcard
                }
            )
        }
    }

    override fun onResolutionChange(res: String, workMode: Int) {
        println("===========onResolutionChange $res ,$workMode")
        // The parameter shadows the field, so this.workMode is the screen's expected mode;
        // resolutions for any other mode are dropped.
        if (this.workMode.case == workMode) {
            event.onResolutionChange(res)
        }
    }

    /**
     * Extends the base Event with callbacks that the screen implements, and all of them are called
     * from this class.
     */
    interface Event : CaseViewModel.Event {
        fun onShutterResult(result: Case.ShutterResult)
        fun onBatteryLevelChange(level: Int)
        fun onInitFinish(state: WorkState?)
        fun onRecordTimeChange(time: String)
        fun onWorkModeChange(workMode: Int)
        fun onResolutionChange(resolution: String)
        fun onAllActionViewEnable(enable: Boolean)
        fun onWifiSignalLevelChange(level: Int)

    }
}
