/*
 * Builds the settings screen for the camera by turning each JSON settings entry into a preference
 * object, with values read under a normalized "Camera.Menu." key. getValue rewrites the command
 * before passing it to PreferenceBuilder. toPreferences chooses the preference type from the
 * entry's ui string. For list entries that carry no items, it takes the options from the camera's
 * menu definitions passed to the constructor.
 */
package m.mifan.acase.mstart

import android.content.Context

import org.json.JSONObject

import m.mifan.acase.core.preferences.DialogPreference
import m.mifan.acase.core.preferences.Entry
import m.mifan.acase.core.preferences.HeaderPreference
import m.mifan.acase.core.preferences.InputPreferences
import m.mifan.acase.core.preferences.ListPreference
import m.mifan.acase.core.preferences.Preference
import m.mifan.acase.core.preferences.PreferenceBuilder
import m.mifan.acase.core.preferences.ResetPreference
import m.mifan.acase.core.preferences.SDCardPreference
import m.mifan.acase.core.preferences.SwitchPreference

class MsPreferenceBuilder(
    private val version: String,
    context: Context,
    mapValues: Map<String, String>,
    private val mapMenuItems: Map<String, MsMenu>
) : PreferenceBuilder(context, mapValues) {

    /**
     * Short command names get the "Camera.Menu." prefix, and two of them are also re-cased. For
     * example, "Imageres" becomes "Camera.Menu.ImageRes" and "SD0" becomes "Camera.Menu.SD0". A
     * key that already has the prefix is returned unchanged. MsProtocol.formatMenuKey follows the
     * same rule.
     */
    private fun formatMenuKey(key: String): String {
        return if (!key.startsWith("Camera.Menu.")) {
            "Camera.Menu." + when (key) {
                "Imageres" -> "ImageRes"
                "Videores" -> "VideoRes"
                else -> key
            }
        } else key
    }

    override fun getValue(cmd: String): String {
        // Stored values are keyed by full menu names, so short commands from the JSON must be
        // normalized before the lookup.
        return super.getValue(formatMenuKey(cmd))
    }

    override fun toPreferences(
        ui: String,
        cmd: String,
        title: String,
        value: String,
        jsonItem: JSONObject
    ): Preference {
        return when (ui) {
            "UIList" -> {
                //没有items属性时，使用菜单定义中的选项
                var list = parseItems(jsonItem)
                val menu = mapMenuItems[cmd]
                if (list.isEmpty() && menu != null) {
                    // Each menu item becomes one entry, with its title resolved through getText
                    // and its id used as the stored value.
                    list = Array(menu.items.size) {
                        val data = menu.items[it]
                        Entry(getText(data.title), data.id)
                    }
                }
                ListPreference(title, list, value)
            }
            "UISwitch" -> {
                val data = parseSwitch(jsonItem)
                // The switch is on only when the current value equals the first string of the
                // parsed pair.
                SwitchPreference(data.first, data.second, value == data.first)
            }
            "UIInput" -> {
                InputPreferences(title, value).also {
                    config(it, jsonItem)
                }
            }
            "UIHeader" -> {
                HeaderPreference(title)
            }
            "UIAction" -> {
                DialogPreference(title, getTips(jsonItem), "")
            }
            "UIReset" -> {
                ResetPreference(title, getTips(jsonItem), "")
            }
            "UISDFormat" -> {
                SDCardPreference(title, getTips(jsonItem), "")
            }
            "UIText" -> {
                Preference().also {
                    // The firmware entry shows the version given to the constructor instead of the
                    // stored value.
                    it.summary = if (cmd == "fw_version") version else value
                }
            }
            else -> {
                // An unknown ui type yields a bare Preference with no title or summary.
                Preference()
            }
        }
    }
}
