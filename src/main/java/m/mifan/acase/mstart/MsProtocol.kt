/*
 * Drives the camera through HTTP GET requests to a CGI endpoint. Every call becomes
 * "action=...&property=...&value=...", and MsCgiResponseConverter parses the reply into a Response
 * holding a code and a key/value map. Higher-level calls for work mode, recording, SD card, files,
 * date and power are thin wrappers over asyncExecuteCommand. The map-based overloads read keys
 * from a map fetched earlier, such as the one from getMenuValues. Failures are caught and turned
 * into an empty Response (code -1), an empty list or an empty map, so callers check success or
 * empty values instead of catching exceptions.
 */
package m.mifan.acase.mstart

import java.text.SimpleDateFormat
import java.util.Date
import m.mifan.acase.core.BaseProtocol
import m.mifan.acase.core.HttpProtocol
import m.mifan.acase.core.Media
import m.mifan.acase.core.PAGE_SIZE

const val API_HOST_IP_MS = "203.0.113.1"
const val MS_LIVE_PREVIEW_URL = "rtsp://$API_HOST_IP_MS/liveRTSP/av1"

const val MS_CAMERA_ID_FRONT = "front"
const val MS_CAMERA_ID_REAR = "rear"

const val MS_KEY_PHOTO_RESOLUTION = "Camera.Menu.ImageRes"
const val MS_KEY_VIDEO_RESOLUTION = "Camera.Menu.VideoRes"
const val MS_CMD_WORK_STATE = "Camera.Preview.*"
const val MS_CMD_MENU = "Camera.Menu.*"

const val MS_SET_CMD_PHOTO_RES = "Imageres"
const val MS_SET_CMD_VIDEO_RES = "Videores"

const val MS_WORK_MODE_PHOTO = "ms_mode_photo"
const val MS_WORK_MODE_VIDEO = "ms_mode_video"

const val MS_ATTR_MODE = "Camera.Preview.MJPEG.status.mode"
const val MS_ATTR_RECORDING = "Camera.Preview.MJPEG.status.record"
const val MS_ATTR_RES_IMAGE = MS_KEY_PHOTO_RESOLUTION
const val MS_ATTR_RES_VIDEO = MS_KEY_VIDEO_RESOLUTION
const val MS_ATTR_SDCARD_STATE = "Camera.Menu.SD0"
const val MS_ATTR_VALUE_NO_CARD = "NO_CARD"
const val MS_ATTR_VERSION = "Camera.Menu.FWversion"
const val MS_ATTR_VALUE_RECORDING = "Recording"

/**
 * The host comes from the "camera.host" system property when it is set, otherwise from
 * API_HOST_IP_MS.
 */
class MsProtocol(private val ip: String = System.getProperty("camera.host") ?: API_HOST_IP_MS) : BaseProtocol() {

    private val httpProtocol: HttpProtocol = HttpProtocol(true)
    private var host: String = "http://$ip"
    private var baseUrl: String = "$host/cgi-bin/Config.cgi?"
    private val converter = MsCgiResponseConverter()

    var liveStreamId = "1"

    val livePreviewUrl: String
        get() = "rtsp://$ip/liveRTSP/av$liveStreamId"

    /**
     * Only host and baseUrl change here. livePreviewUrl and getMenuList keep using the constructor
     * ip.
     */
    fun setHostIp(ip: String) {
        host = "http://$ip"
        baseUrl = "$host/cgi-bin/Config.cgi?"
    }


    /**
     * A default-built Response has code -1 and an empty map, which is the failure value returned
     * by every catch block.
     */
    class Response(
        val code: Int = -1,
        val map: Map<String, String> = emptyMap(),
        val source: String? = null
    ) {
        val success: Boolean
            get() = code == 0

        /**
         * A missing key gives "", so callers can compare strings without null checks.
         */
        fun attr(name: String): String {
            return map[name] ?: ""
        }
    }

    fun getWorkMode(map: Map<String, String>): String {
        return map["Camera.Preview.MJPEG.status.mode"] ?: ""
    }

    /**
     * 判断是否存在SD卡
     */
    fun hasSdcard(map: Map<String, String>): Boolean {
        // A missing key counts as no card, and any value other than "NO_CARD" counts as a card.
        // The suspend hasSdcard is stricter and accepts only "READY".
        return map["Camera.Menu.SD0"]?.let { it != "NO_CARD" } ?: false
    }

    /**
     * 判断是否正在录制
     */
    fun isRecording(map: Map<String, String>): Boolean =
        map["Camera.Preview.MJPEG.status.record"] == "Recording"

    fun getVersion(map: Map<String, String>) = map["Camera.Menu.FWversion"] ?: ""

    suspend fun hasSdcard(): Boolean {
        return asyncExecuteActionGet("Camera.Menu.SD0").attr("Camera.Menu.SD0") == "READY"
    }

    /**
     * 判断是否存在SD卡
     */
    suspend fun hasSdcard2(): Boolean {
        return hasSdcard(getMenuValues())
    }

    suspend fun getVersion(): String {
        val response = getParameterValue("Camera.Menu.*")
        return if (response.success) response.attr("Camera.Menu.FWversion") else ""
    }

    override fun release() {
        httpProtocol.release()
    }

    internal suspend fun asyncExecuteCommand(
        action: String,
        query: Array<out String>,
        timeout: Int = -1
    ): Response {
        return try {
            // For example, action "set" with ["property=Video", "value=record"] becomes
            // "action=set&property=Video&value=record". Items are joined as given, with no
            // encoding.
            val query2 =
                if (query.isEmpty()) "action=$action" else "action=$action&${query.joinToString("&")}"
            // A timeout of -1 selects the plain getAsync call. Any other value is passed to
            // getAsyncWithTimeout.
            if (timeout != -1) httpProtocol.getAsyncWithTimeout(
                baseUrl,
                query2,
                timeout,
                converter
            ).await() else httpProtocol.getAsync(
                baseUrl,
                query2,
                converter
            ).await()
        } catch (e: Exception) {
            e.printStackTrace()
            Response()
        }
    }

    /**
     * This blocking version builds the query the same way, for callers that are not in a
     * coroutine.
     */
    private fun executeCommand(action: String, vararg query: String): Response {
        val query2 =
            if (query.isEmpty()) "action=$action" else "action=$action&${query.joinToString("&")}"
        return try {
            httpProtocol.get(baseUrl, query2, converter)
        } catch (e: Exception) {
            e.printStackTrace()
            Response()
        }
    }

    internal suspend fun asyncExecuteActionGet(property: String): Response =
        asyncExecuteCommand("get", arrayOf("property=$property"))

    /**
     * name接受Camera.Menu.*
     */
    suspend fun getParameterValue(name: String): Response =
        asyncExecuteCommand("get", arrayOf("property=$name"))

    /**
     * name接受Camera.Menu.*
     */
    suspend fun setParameterValue(name: String, value: String): Response =
        asyncExecuteCommand("set", arrayOf("property=$name", "value=$value"))


    /**
     * 修正Camera.Menu
     */
    fun formatMenuKey(key: String): String {
        // Same normalization as in MsPreferenceBuilder: "Videores" becomes "Camera.Menu.VideoRes",
        // and keys that already have the prefix are kept.
        var menuKey = key
        if (!menuKey.startsWith("Camera.Menu.")) {
            menuKey = when (key) {
                "Videores" -> "VideoRes"
                "Imageres" -> "ImageRes"
                else -> menuKey
            }
            menuKey = "Camera.Menu.$menuKey"
        }
        return menuKey
    }

    /**
     * 获取全部信息
     */
    suspend fun getMenuValues(): Map<String, String> =
        getParameterValue("Camera.Menu.*").map

    suspend fun getStreamType(): String {
        val response = asyncExecuteActionGet("Camera.Preview.RTSP.av")
        return if (response.success) response.attr("Camera.Preview.RTSP.av") else ""
    }

    suspend fun getCameraCount(): Int {
        val response = asyncExecuteActionGet("Camera.Preview.*")
        // A missing or non-numeric source count gives 0.
        return response.attr("Camera.Preview.Source.Totals").toIntOrNull() ?: 0
    }

    suspend fun playback(on: Boolean): Response =
        setParameterValue("Playback", if (on) "enter" else "exit")

    /**
     * stopRecording sends this same command to end a recording.
     */
    suspend fun record(): Response = setParameterValue("Video", "record")

    suspend fun capture(): Response = setParameterValue("Video", "capture")

    /**
     * 获取工作模式
     */
    suspend fun getWorkMode(): String {
        val response = getParameterValue("Camera.Menu.UIMode")
        return if (response.success) response.attr("Camera.Menu.UIMode") else ""
    }

    /**
     * 设置工作模式
     */
    suspend fun setWorkMode(mode: String) =
        setParameterValue("Camera.Menu.UIMode", mode)


    /**
     * 是否正在录制
     */
    suspend fun isRecording(): Boolean {
        val response = getParameterValue("Camera.Preview.MJPEG.status.record")
        // A failed request is reported as not recording.
        return if (response.success) isRecording(response.map) else false
    }

    /**
     * 停止录制
     */
    suspend fun stopRecording(): Boolean {
        // This returns false both when nothing is recording and when the stop command fails.
        if (!isRecording()) return false
        return record().success
    }

    suspend fun setDate(date: java.util.Date? = null): Response {
        // The date is written with '$' between year, month, day, hour, minute and second, using
        // the device's default time zone. A null date means the current time.
        val sdf = SimpleDateFormat("yyyy\$MM\$dd\$HH\$mm\$ss")
        return setParameterValue("TimeSettings", sdf.format(date ?: Date()))
    }

    suspend fun resetNetwork(): Response =
        setParameterValue("Net", "reset")

    //关机
    suspend fun shutdown(): Response =
        setParameterValue("Camera.System.Power", "Off")

    /**
     * 删除指定文件
     * path: http://<ip>/DCIM/Movie/xxx.TS
     *     或者 /DCIM/Movie/xxx.TS
     */
    suspend fun deleteFile(path: String): Response {
        return asyncExecuteCommand("del", arrayOf("property=${formatDelPath(path)}"))
    }

    private fun formatDelPath(path: String) =
        if (path.startsWith("http")) path.replace(host, "").replace("/", "\$") else
            path.replace("/", "&")


    /**
     * 删除指定文件
     * path: http://<ip>/DCIM/Movie/xxx.TS
     *     或者 /DCIM/Movie/xxx.TS
     */
    fun deleteFileSync(path: String): Response {
        return executeCommand("del", "property=${formatDelPath(path)}")
    }

    /**
     * 格式化SD0
     */
    suspend fun format(): Boolean {
        return setParameterValue("SD0", "format").success
    }

    /**
     * 恢复出厂设置
     */
    suspend fun reset(): Boolean {
        return setParameterValue("FactoryReset", "FactoryReset").success
    }

    //EMR Sos
    suspend fun getMediaFiles(
        video: Boolean,
        from: Int = 0,
        count: Int = PAGE_SIZE,
        rear: Boolean = false,
        emr: Boolean = false,
    ): List<Media> {
        // emr takes precedence over video: "Sos" is used first, then "DCIM" for video, otherwise
        // "Photo". rear switches the action from "dir" to "reardir".
        val property = if (emr) "Sos" else if (video) "DCIM" else "Photo"
        val action = if (rear) "reardir" else "dir"
        // For example, video with from 0 gives
        // "action=dir&property=DCIM&format=all&from=0&count=<PAGE_SIZE>&backward=", with backward
        // sent empty.
        val query = "action=$action&property=${property}&format=all&from=$from&count=$count&backward="
        return try {
            httpProtocol.getAsync(
                baseUrl,
                query,
                mediaConverter
            ).await()
        } catch (e: Exception) {
            e.printStackTrace()
            emptyList()
        }
    }

    /**
     * The converter is created once, with the host value at its first use. It uses no locking, so
     * that first access must not race across threads.
     */
    private val mediaConverter by lazy(LazyThreadSafetyMode.NONE) { MsMediaFilesConverter(host) }

    suspend fun getMenuList(): Map<String, MsMenu> {
        return try {
            val menus = httpProtocol.getAsync(
                "http://$ip/cdv/cammenu.xml",
                null,
                MsMenuConverter()
            ).await()
            // The LinkedHashMap keeps the menu order from the XML. If an id appears twice, the
            // later menu replaces the earlier one.
            val map = LinkedHashMap<String, MsMenu>()
            menus.forEach { map[it.id] = it }
            map
        } catch (e: Exception) {
            e.printStackTrace()
            emptyMap()
        }
    }

    /**
     * 切换摄像头
     */
    suspend fun switchCamera(id: String): Response =
        asyncExecuteCommand("setcamid", arrayOf("property=Camera.Preview.Source.1.Camid&value=$id"))

    suspend fun getPreviewParamStatus(): Response {
        return getParameterValue("Camera.Preview.*")
    }

    suspend fun getLiveStreamId(): String {
        return getPreviewParamStatus().attr("Camera.Preview.RTSP.av")
    }


    /**
     * 判断是否有后置文件夹
     */
    suspend fun hasRearDirectory(): Boolean {
        // Without a card in the "READY" state, no directory request is sent.
        if (!hasSdcard()) {
            return false
        }
        // The request asks for a single item with a timeout of 3 and checks the raw reply text for
        // a "<DCIM>" tag. A failed request has a null source and gives false.
        val result = asyncExecuteCommand(
            "reardir",
            arrayOf("property=DCIM&format=all&from=0&count=1"),
            3
        ).source
        return result?.contains("<DCIM>") ?: false
    }

}
