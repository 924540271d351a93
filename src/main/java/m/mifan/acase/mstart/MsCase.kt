/*
 * Adapts a camera reached through MsProtocol to the Case contract. Each Case call becomes one or
 * more protocol requests, and their success flags are wrapped into Result or Boolean values.
 * connectTo has to run first: it reads the menu values once and caches the version string and
 * SD-card flag, which later calls such as checkSdcard and getDeviceWorkState return. It also fixes
 * the current work mode to video. The protocol's host comes from setApiHostIp, and release hands
 * teardown to the protocol.
 */
package m.mifan.acase.mstart

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import m.mifan.acase.GeneralLiveStreamPlayer
import m.mifan.acase.R
import m.mifan.acase.core.BATTERY_UNAVAILABLE
import m.mifan.acase.core.CAMERA_ID_FRONT
import m.mifan.acase.core.CAMERA_ID_REAR
import m.mifan.acase.core.CASE_MODE_NONE
import m.mifan.acase.core.CASE_MODE_PHOTO
import m.mifan.acase.core.CASE_MODE_VIDEO
import m.mifan.acase.core.Case
import m.mifan.acase.core.Chip
import m.mifan.acase.core.DeviceInfo
import m.mifan.acase.core.LiveStreamPlayer
import m.mifan.acase.core.MEDIA_TYPE_VIDEO
import m.mifan.acase.core.MEDIA_TYPE_VIDEO_EMR
import m.mifan.acase.core.Media
import m.mifan.acase.core.PAGE_SIZE
import m.mifan.acase.core.Result
import m.mifan.acase.core.WorkMode
import m.mifan.acase.core.WorkState
import m.mifan.acase.core.preferences.Preference

class MsCase : Case() {
    override val maxLoopRecordTime: Int
        get() = -1

    override fun checkSdcard(): Boolean {
        // hasSdcard is only assigned in connectTo, so this reports false until a connection
        // succeeds.
        return hasSdcard
    }

    private val protocol = MsProtocol()

    override fun setApiHostIp(ip: String) {
        super.setApiHostIp(ip)
        println("========setApiHostIp $ip")
        // Passing the IP on is what points livePreviewUrl and every later protocol request at the
        // new host.
        protocol.setHostIp(ip)
    }

    override fun getLiveStreamUrl(): String {
        return protocol.livePreviewUrl
    }

    override fun getLiveStreamPlayer(): LiveStreamPlayer {
        return GeneralLiveStreamPlayer(false)
    }

    override fun release() {
        protocol.release()
    }

    override val chip: Chip
        get() = Chip.MStart

    override fun isResolutionParameter(name: String): Boolean {
        return name == "Camera.Menu.VideoRes" || name == "Camera.Menu.ImageRes"
    }

    private var version = ""
    private var hasSdcard = false
    /**
     * If there are no menu values, or no version can be read from them, this returns null and
     * leaves the cached fields unchanged. On success the same version string fills two DeviceInfo
     * arguments.
     */
    override suspend fun connectTo(): DeviceInfo? {
        val menuValues = protocol.getMenuValues()
        if (menuValues.isEmpty()) return null
        val version = protocol.getVersion(menuValues)
        if (version.isEmpty()) return null
        this.version = version
        this.hasSdcard = protocol.hasSdcard(menuValues)
        // The device's actual mode is never queried; video is assumed on every connect.
        syncCurrentWorkMode("ms_mode_video")
        return DeviceInfo(
            version,
            "ms_mode_video",
            version,
            chip
        )
    }


    override suspend fun getBatteryInfo(): Int {
        return BATTERY_UNAVAILABLE
    }

    override suspend fun syncTime() {
        protocol.setDate()
    }

    override suspend fun formatSDCard(): Result {
        return Result(protocol.format())
    }

    override suspend fun reset(): Result {
        return Result(protocol.reset())
    }

    override suspend fun setWifiInfo(name: String, password: String): Result {
        TODO("Not yet implemented")
    }

    override suspend fun getDeviceWorkState(): WorkState {
        // Each state query also turns playback off and pushes the date to the device. The reported
        // mode is always video, whatever the device is doing.
        val isRecording = protocol.isRecording()
        protocol.playback(false)
        protocol.setDate()
        val resolutionValue = getResolution(CASE_MODE_VIDEO)
        return WorkState(
            WorkMode(CASE_MODE_VIDEO, "ms_mode_video"),
            isRecording,
            0,
            hasSdcard,
            resolutionValue,
            version
        )
    }

    override suspend fun isRecording(): Boolean {
        return protocol.isRecording()
    }

    override suspend fun capture(mode: Int, work: Boolean): Boolean {
        val response = protocol.capture()
        // Waits 500 ms before handing the outcome to setShutterResult, then returns the protocol's
        // success flag unchanged.
        delay(500)
        setShutterResult(mode, work, response.success, -1)
        return response.success
    }

    override suspend fun record(mode: Int, work: Boolean): Boolean {
        // setParameterValue calls this same protocol.record to stop an active recording, so the
        // call toggles rather than only starting.
        val response = protocol.record()
        delay(500)
        setShutterResult(mode, work, response.success, -1)
        return response.success
    }

    /**
     * This must stay the inverse of caseModeToWorkMode. Unknown names map to -1, while unknown
     * numbers map to "0".
     */
    override fun workModeToCaseMode(mode: String): Int {
        return when (mode) {
            "ms_mode_video" -> CASE_MODE_VIDEO
            "ms_mode_photo" -> CASE_MODE_PHOTO
            else -> CASE_MODE_NONE
        }
    }

    override fun caseModeToWorkMode(mode: Int): String {
        return when (mode) {
            CASE_MODE_VIDEO -> "ms_mode_video"
            CASE_MODE_PHOTO -> "ms_mode_photo"
            else -> "0"
        }
    }

    /**
     * Holds exactly the two modes that the two mapping functions recognise.
     */
    private val supportWorkModeList =
        arrayOf(WorkMode(CASE_MODE_VIDEO, "ms_mode_video"), WorkMode(CASE_MODE_PHOTO, "ms_mode_photo"))

    override fun getWorkModeList(): Array<WorkMode> {
        return supportWorkModeList
    }

    override suspend fun getMediaFiles(type: Int, page: Int, rearDir: Boolean): List<Media> {
        // Playback is entered only when page 0 is asked for, and later pages rely on it still
        // being on. If entering fails, the result is empty. Page 2 requests offset 2 * PAGE_SIZE.
        // The filter drops any name ending in "ts" regardless of case, for example "a.TS".
        if (page == 0) {
            if (!protocol.playback(true).success) return emptyList()
        }
        return protocol.getMediaFiles(type == MEDIA_TYPE_VIDEO, page * PAGE_SIZE, PAGE_SIZE, rearDir, type == MEDIA_TYPE_VIDEO_EMR).filter { !it.name.endsWith("ts", true) }
    }

    override suspend fun deleteMediaFile(path: String): Boolean {
        return protocol.deleteFile(path).success
    }

    override suspend fun deleteMediaFiles(paths: List<String>): Map<String, Boolean> {
        // Runs on the IO dispatcher with the blocking delete. A failed path maps to false and the
        // loop carries on. Duplicate paths share one key that holds the last outcome.
        return withContext(Dispatchers.IO) {
            val result = mutableMapOf<String, Boolean>()
            paths.forEach {
                result[it] = protocol.deleteFileSync(it).success
            }
            result
        }
    }

    override suspend fun setParameterValue(mode: Int, name: String, value: String): Result {
        return setParameterValue(name, value)
    }

    override suspend fun setParameterValue(name: String, value: String): Result {
        // Toggle recording off before changing a setting
        if (protocol.isRecording()) {
            protocol.record()
        }
        // Only the success flag survives toResult. On success, syncResolutionChange updates the
        // cached resolution for the matching mode.
        val response = protocol.setParameterValue(name, value)
        val result = toResult(response)
        if (result.success) {
            if (name == "Videores") {
                syncResolutionChange(value, CASE_MODE_VIDEO)
            }
            if (name == "Imageres") {
                syncResolutionChange(value, CASE_MODE_PHOTO)
            }
        }
        return result
    }

    override suspend fun getParameterValues(keys: List<String>): Map<String, String> {
        return emptyMap()
    }

    override suspend fun setWorkMode(mode: WorkMode): Result {
        // The device name of the mode is sent, and local mode state changes only if the device
        // accepts it.
        val response = protocol.setWorkMode(mode.device)
        if (response.success) {
            syncCurrentWorkMode(mode)
        }
        return toResult(response)
    }

    override suspend fun setWorkMode(mode: Int): Result {
        // Never contacts the device and always reports success.
        return Result(true)
    }

    override suspend fun getParameterList(mode: Int, context: Context): List<Preference> {
        // An empty menu list returns no preferences. Otherwise the values are fetched again and
        // the version is re-read from them before the raw preference resource is built.
        val attrList = protocol.getMenuList()
        if (attrList.isEmpty()) return emptyList()
        val attrs = protocol.getMenuValues()
        return MsPreferenceBuilder(
            protocol.getVersion(attrs),
            context,
            attrs,
            attrList
        ).loadForRaw(R.raw.ms_preferences)
    }

    override suspend fun getParameterValues(mode: Int): Map<String, String> {
        return emptyMap()
    }

    override suspend fun getResolution(mode: Int): String {
        // Any mode other than video, photo or unknown, reads the image resolution key. The same
        // key then picks the value out of the response.
        val key = if (mode == CASE_MODE_VIDEO) "Camera.Menu.VideoRes" else "Camera.Menu.ImageRes"
        return protocol.getParameterValue(key).attr(key)
    }

    override suspend fun switchCamera(id: Int): Boolean {
        // Only the front and rear ids are accepted; any other id throws IllegalArgumentException.
        val camera = if (id == CAMERA_ID_FRONT) "front" else if (id == CAMERA_ID_REAR) "rear" else throw IllegalArgumentException(
            "id未支持 $id"
        )
        return protocol.switchCamera(camera).success
    }

    override fun needExitPlayback(): Boolean {
        return true
    }

    override suspend fun playback(on: Boolean): Boolean {
        return protocol.playback(on).success
    }


    /**
     * Everything in the response except its success flag is dropped.
     */
    private fun toResult(response: MsProtocol.Response): Result {
        return Result(response.success)
    }

}
