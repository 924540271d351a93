package m.mifan.acase.core

import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import java.io.File
import m.mifan.acase.core.preferences.Preference
import m.mifan.acase.core.upload.Callback

/**
 * <pre>
 *     desc  : camera core case, control the camera work mode, parameter, and the event when camera status changed.
 * </pre>
 */
abstract class Case {

    interface Event {
        fun onResolutionChange(res: String, mode: Int)
        fun onShutterResult(result: ShutterResult)
    }

    /**
     * toString leaves out freeNumber, value and msg, so logs do not show them.
     */
    class ShutterResult(val action: Int, val success: Boolean, val caseMode: Int, val errorCode: Int = -1) {
        var freeNumber = 0
        var value = 0
        var msg = ""
        override fun toString() = "ShutterResult[action=$action,success=$success,caseMode=$caseMode]"
    }

    private var caseEvent: Event? = null

    abstract val chip: Chip

    /**
     * Get case current work mode.
     */
    var currentWorkMode = WorkMode(CASE_MODE_NONE, "")
        protected set

    /**
     * -1 is returned unless a subclass overrides this.
     */
    open val maxLoopRecordTime: Int
        get() = -1

    // ------------ common api ---------------------------------

    abstract suspend fun getDeviceWorkState(): WorkState?

    abstract suspend fun capture(mode: Int, work: Boolean): Boolean

    /**
     * start or stop record.
     */
    abstract suspend fun record(mode: Int, work: Boolean): Boolean

    /**
     * Get camera battery level.
     *
     * @return battery level
     */
    abstract suspend fun getBatteryInfo(): Int?

    /**
     * Camera synchronize time.
     */
    abstract suspend fun syncTime()

    /**
     * Format camera local storage.
     */
    abstract suspend fun formatSDCard(): Result

    /**
     * Reset camera to factory state.
     */
    abstract suspend fun reset(): Result

    abstract suspend fun setWifiInfo(name: String, password: String): Result

    /**
     * Release case all using resources.
     */
    abstract fun release()

    /**
     * Cases without playback support report false.
     */
    open suspend fun playback(on: Boolean): Boolean = false

    // ------------ camera file api ----------------------------

    abstract suspend fun getMediaFiles(type: Int, page: Int, rearDir: Boolean = false): List<Media>?

    abstract suspend fun deleteMediaFile(path: String): Boolean

    /**
     * Delete batch media files.
     *
     * @param paths
     * @return key is file path, value is delete operation status
     */
    abstract suspend fun deleteMediaFiles(paths: List<String>): Map<String, Boolean>

    // ------------ camera parameter api --------------------------

    /**
     * Set parameter.
     */
    abstract suspend fun setParameterValue(mode: Int, name: String, value: String): Result

    abstract suspend fun setParameterValue(name: String, value: String): Result

    /**
     * Get parameter values of the given mode.
     */
    abstract suspend fun getParameterValues(mode: Int): Map<String, String>?

    /**
     * Get some parameter values by key.
     */
    open suspend fun getParameterValues(keys: List<String>): Map<String, String> = emptyMap()

    abstract suspend fun setWorkMode(mode: WorkMode): Result
    abstract suspend fun setWorkMode(mode: Int): Result

    abstract suspend fun getParameterList(mode: Int, context: Context): List<Preference>?

    abstract fun checkSdcard(): Boolean
    abstract suspend fun connectTo(): DeviceInfo?

    abstract fun getLiveStreamPlayer(): LiveStreamPlayer?
    abstract fun getLiveStreamUrl(): String

    abstract suspend fun getResolution(mode: Int): String
    abstract fun getWorkModeList(): Array<WorkMode>
    abstract fun isResolutionParameter(name: String): Boolean

    open fun caseModeToWorkMode(mode: Int): String = ""
    open fun workModeToCaseMode(mode: String): Int = CASE_MODE_NONE

    open suspend fun switchCamera(id: Int): Boolean = false

    open suspend fun isRecording(): Boolean = false

    /**
     * Covers the photo codes 5 to 8; CASE_MODE_NONE and the video modes give false.
     */
    fun isPhotoMode(mode: Int) =
        mode == CASE_MODE_PHOTO || mode == CASE_MODE_PHOTO_AUTO ||
                mode == CASE_MODE_PHOTO_BLURT || mode == CASE_MODE_PHOTO_TIMER

    /**
     * The default result is Pair(1, "") with no upload attempted.
     */
    open suspend fun updateFirmware(file: File, progressCallback: Callback?): Pair<Int, String> = Pair(1, "")

    open fun needExitPlayback() = false

    // ------------ event api --------------------------------

    open suspend fun startCameraEvent() {}

    open fun stopCameraEvent() {}

    open fun setApiHostIp(ip: String) {}

    /**
     * Bind case event into given lifecycleOwner.
     *
     * @param lifecycleOwner The LifecycleOwner which controls the event's lifecycle.
     * @param event Given event.
     *
     * @return If event form other caller has not been unbind, return false.
     */
    open fun bindEvent(lifecycleOwner: LifecycleOwner, event: Event): Boolean {
        // Only one listener may be bound at a time. A second caller gets false until unBindEvent
        // runs or the first owner reaches ON_DESTROY.
        if (caseEvent != null) {
            return false
        }
        caseEvent = event
        val bound = event
        // The observer removes itself on ON_DESTROY and clears the field only while its own event
        // is still bound, so a later owner's event stays.
        lifecycleOwner.lifecycle.addObserver(object : LifecycleEventObserver {
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                if (event == Lifecycle.Event.ON_DESTROY) {
                    lifecycleOwner.lifecycle.removeObserver(this)
                    if (caseEvent === bound) caseEvent = null
                }
            }
        })
        return true
    }

    /**
     * This leaves the lifecycle observer registered; it stays until its owner is destroyed.
     */
    open fun unBindEvent() {
        caseEvent = null
    }

    /**
     * Sync current work mode to Case.
     */
    protected fun syncCurrentWorkMode(modeValue: String) {
        // The first work mode whose device string matches wins. If none match, currentWorkMode is
        // left unchanged.
        getWorkModeList().find { it.device == modeValue }?.let {
            currentWorkMode = it
        }
    }

    protected fun syncCurrentWorkMode(mode: WorkMode) {
        currentWorkMode = mode
    }

    /**
     * This is silently dropped when no event is bound.
     */
    protected fun syncResolutionChange(res: String, mode: Int) {
        caseEvent?.onResolutionChange(res, mode)
    }

    /**
     * The error code defaults to -1, not SHUTTER_ERROR_CODE_NONE (0). The result is dropped when
     * no event is bound.
     */
    open fun setShutterResult(caseMode: Int, work: Boolean, success: Boolean, errorCode: Int = -1, freeNumber: Int = 0) {
        val action = getShutterAction(caseMode, work)
        println("====setShutterResult:caseMode=$caseMode , action=$action ,work=$work")
        val result = ShutterResult(action, success, caseMode, errorCode)
        result.freeNumber = freeNumber
        setShutterResult(result)
    }

    fun setShutterResult(result: ShutterResult) {
        caseEvent?.onShutterResult(result)
    }

    /**
     * One-shot photo modes ignore work. Any mode not listed, including CASE_MODE_NONE, maps to
     * ActionStop. For example, CASE_MODE_PHOTO_AUTO with work=false gives ActionAutoCaptureStop
     * (6).
     */
    fun getShutterAction(caseMode: Int, work: Boolean): Int = when (caseMode) {
        CASE_MODE_VIDEO,
        CASE_MODE_VIDEO_SLOW,
        CASE_MODE_VIDEO_LOOP,
        CASE_MODE_VIDEO_TIMELAPSE -> if (work) ActionStart else ActionStop

        CASE_MODE_PHOTO -> ActionOneShot
        CASE_MODE_PHOTO_AUTO -> if (work) ActionAutoCaptureStart else ActionAutoCaptureStop
        CASE_MODE_PHOTO_TIMER -> ActionOneShotTimer
        CASE_MODE_PHOTO_BLURT -> ActionOneShot
        else -> ActionStop
    }

}
