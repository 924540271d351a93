/*
 * No-op Case that CaseManager holds as its default and falls back to when no supported chip is
 * found; CaseManager sets isEmpty by comparing the active case to this instance by identity. Each
 * operation returns a neutral value (false, null, an empty string or collection, a new Result, or
 * BATTERY_UNAVAILABLE) and talks to no device.
 */
package m.mifan.acase.core

import android.content.Context
import m.mifan.acase.core.preferences.Preference

class EmptyCase : Case() {

    /**
     * Because this matches the chip used on disconnect, setCaseInstance(Chip.None) returns early
     * and keeps this case.
     */
    override val chip = Chip.None

    override suspend fun getMediaFiles(type: Int, page: Int, rearDir: Boolean) = emptyList<Media>()

    override suspend fun deleteMediaFile(path: String): Boolean = false

    override suspend fun deleteMediaFiles(paths: List<String>): Map<String, Boolean> = emptyMap()

    override suspend fun setParameterValue(mode: Int, name: String, value: String): Result = Result()

    override suspend fun setParameterValue(name: String, value: String): Result = Result()

    override suspend fun getParameterValues(mode: Int): Map<String, String> = emptyMap()

    override suspend fun capture(mode: Int, work: Boolean): Boolean = false

    override suspend fun record(mode: Int, work: Boolean): Boolean = false

    /**
     * Returns BATTERY_UNAVAILABLE (-1) instead of null.
     */
    override suspend fun getBatteryInfo(): Int = BATTERY_UNAVAILABLE

    override suspend fun syncTime() {
    }

    override suspend fun formatSDCard(): Result = Result()

    override suspend fun reset(): Result = Result()

    override suspend fun setWifiInfo(name: String, password: String): Result = Result()

    /**
     * Only logs. CaseManager calls this when it swaps in another case.
     */
    override fun release() {
        println("==============EmptyCase release")
    }

    override suspend fun setWorkMode(mode: WorkMode): Result = Result()

    override suspend fun setWorkMode(mode: Int): Result = Result()

    override suspend fun getParameterList(mode: Int, context: Context): List<Preference> = emptyList()

    override fun checkSdcard(): Boolean = false

    override suspend fun connectTo(): DeviceInfo? = null

    override suspend fun getDeviceWorkState(): WorkState? = null

    override fun getLiveStreamPlayer(): LiveStreamPlayer? = null

    override fun getLiveStreamUrl(): String = ""

    override suspend fun getResolution(mode: Int): String = ""

    /**
     * With an empty list, syncCurrentWorkMode(String) never finds a match, so currentWorkMode
     * stays at CASE_MODE_NONE.
     */
    override fun getWorkModeList() = emptyArray<WorkMode>()

    override fun isResolutionParameter(name: String) = false
}
