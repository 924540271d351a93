/*
 * loadForRaw reads the whole raw array and, for each row, resolves the title, looks the current
 * value up by cmd through the overridable getValue, and has the subclass build the row with
 * toPreferences; the helpers parse a row's items, switch values, hint and tips for that subclass.
 */
package m.mifan.acase.core.preferences

import android.content.Context
import androidx.annotation.RawRes
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds the settings list from a raw JSON array of rows {"ui", "cmd", "title", ...}; titles and
 * texts name string resources or are shown as they are.
 */
abstract class PreferenceBuilder(protected val context: Context, private val mapValues: Map<String, String>) {

    open fun getValue(cmd: String): String = mapValues[cmd] ?: ""

    abstract fun toPreferences(ui: String, cmd: String, title: String, value: String, jsonItem: JSONObject): Preference

    fun parseItems(jsonItem: JSONObject): Array<Entry> {
        // No items array gives an empty array; an item without name or value throws JSONException.
        val items = jsonItem.optJSONArray("items") ?: return emptyArray()
        return Array(items.length()) {
            val item = items.getJSONObject(it)
            Entry(getText(item.getString("name")), item.getString("value"))
        }
    }

    fun getText(text: String): String {
        val id = context.resources.getIdentifier(text, "string", context.packageName)
        // getIdentifier gives 0 when no string resource has that name, so the text is shown
        // literally.
        return if (id != 0) context.getString(id) else text
    }

    fun parseSwitch(jsonItem: JSONObject): Pair<String, String> =
        Pair(jsonItem.getString("on"), jsonItem.getString("off"))

    /**
     * An empty input row shows its hint.
     */
    fun config(pref: InputPreferences, jsonItem: JSONObject) {
        if (pref.summary.isEmpty()) pref.summary = getText(jsonItem.optString("hint"))
    }

    fun getTips(jsonItem: JSONObject): String = getText(jsonItem.optString("tips"))

    fun loadForRaw(@RawRes rawId: Int): List<Preference> {
        val items = JSONArray(context.resources.openRawResource(rawId).bufferedReader().use { it.readText() })
        return List(items.length()) {
            val item = items.getJSONObject(it)
            val cmd = item.optString("cmd")
            val title = getText(item.optString("title"))
            // ui is required; key and title are set after the subclass builds the row, overriding
            // whatever it set.
            toPreferences(item.getString("ui"), cmd, title, getValue(cmd), item).also { pref ->
                pref.key = cmd
                pref.title = title
            }
        }
    }
}
