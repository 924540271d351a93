/*
 * PreferenceAdapter.submitList gives each row its change event and adapter; until then
 * notifyChange does nothing and restore refreshes nothing. Each subclass decides what a click does
 * and what setValue sends; restore undoes one change and asks the adapter to rebind that row.
 */
package m.mifan.acase.core.preferences

/**
 * One settings row. key is the device property, setValue the value to send for it.
 */
open class Preference(var title: String = "") {
    var key: String = ""
    var summary: String = ""
    open val setValue: String
        get() = ""

    internal var changeEvent: PreferenceChangeEvent? = null
    internal var adapter: PreferenceAdapter? = null

    open fun onClick(view: PreferenceView) {
    }

    fun notifyChange(restore: Boolean = false, resultFeedback: ResultFeedback? = null) {
        changeEvent?.onPreferenceChange(this, restore, resultFeedback)
    }

    /**
     * Goes back to the value before the last change and refreshes the row.
     */
    open fun restore() {
        adapter?.refresh(this)
    }

    interface PreferenceChangeEvent {
        fun onPreferenceChange(preference: Preference, restore: Boolean, resultFeedback: ResultFeedback?)
    }
}

class Entry(val name: String, val value: String)

class ListPreference(title: String, val entries: Array<Entry>, value: String) : Preference(title) {
    private var lastValue = value
    /**
     * The setter keeps the previous value: going from a to b leaves lastValue a; restore sets a
     * back, which leaves lastValue b, so a second restore returns to b.
     */
    var entryValue: String = value
        set(value) {
            lastValue = field
            field = value
            summary = nameOf(value)
        }
    override val setValue: String
        get() = entryValue

    init {
        summary = nameOf(value)
    }

    fun findIndexOfValue(value: String): Int = entries.indexOfFirst { it.value == value }

    /**
     * An index of -1 makes getOrNull give null, so an unknown value is shown as itself.
     */
    private fun nameOf(value: String) = entries.getOrNull(findIndexOfValue(value))?.name ?: value

    /**
     * Only opens the view's dialog; the value is not changed here.
     */
    override fun onClick(view: PreferenceView) = view.showDialog()

    override fun restore() {
        entryValue = lastValue
        super.restore()
    }
}

class SwitchPreference(private val onValue: String, private val offValue: String, checked: Boolean) : Preference() {
    var isChecked = checked
    override val setValue: String
        get() = if (isChecked) onValue else offValue

    /**
     * Toggles first, redraws, then notifies; restore toggles again, so it undoes exactly one
     * click.
     */
    override fun onClick(view: PreferenceView) {
        isChecked = !isChecked
        view.updatePreference(this)
        notifyChange()
    }

    override fun restore() {
        isChecked = !isChecked
        super.restore()
    }
}

class InputPreferences(title: String, value: String) : Preference(title) {
    /**
     * Fixed at construction; a hint later put into summary does not change what is sent.
     */
    override val setValue = value

    init {
        summary = value
    }
}

class HeaderPreference(title: String) : Preference(title)

open class DialogPreference(title: String, val msg: String, private val value: String) : Preference(title) {
    override val setValue: String
        get() = value

    override fun onClick(view: PreferenceView) = view.showDialog()
}

/**
 * Identical to DialogPreference except for its type, as is SDCardPreference.
 */
class ResetPreference(title: String, msg: String, value: String) : DialogPreference(title, msg, value)

class SDCardPreference(title: String, msg: String, value: String) : DialogPreference(title, msg, value)

interface ResultFeedback {
    fun success()
    fun failed()
    fun finish()
}
