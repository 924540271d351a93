/*
 * PreferenceAdapter renders a list of preferences with views from a PreferenceViewBuilder, header
 * rows using view type 1. submitList wires each preference to the change event and to this
 * adapter, which lets Preference.restore rebind its own row; setupPreferences installs a new
 * adapter with a vertical LinearLayoutManager.
 */
package m.mifan.acase.core.preferences

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

interface PreferenceView {
    fun getView(): View
    fun updatePreference(preference: Preference)
    fun showDialog()
}

interface PreferenceViewBuilder {
    fun getHeaderView(context: Context): PreferenceView
    fun getItemView(context: Context): PreferenceView
}

class PreferenceAdapter(
    private val viewBuilder: PreferenceViewBuilder,
    private val event: Preference.PreferenceChangeEvent
) : RecyclerView.Adapter<PreferenceAdapter.Holder>() {
    private var list: List<Preference> = emptyList()

    class Holder(val preferenceView: PreferenceView) : RecyclerView.ViewHolder(preferenceView.getView())

    fun submitList(list: List<Preference>) {
        list.forEach {
            it.changeEvent = event
            it.adapter = this
        }
        this.list = list
        // The whole list is rebound; preferences of a replaced list keep their old wiring.
        notifyDataSetChanged()
    }

    internal fun refresh(preference: Preference) {
        // Preference does not override equals, so this finds the row by identity; a row not in the
        // current list is ignored.
        val index = list.indexOf(preference)
        if (index >= 0) notifyItemChanged(index)
    }

    override fun getItemViewType(position: Int) = if (list[position] is HeaderPreference) 1 else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = if (viewType == 1) viewBuilder.getHeaderView(parent.context) else viewBuilder.getItemView(parent.context)
        // Gives each row full width and its content height, whatever params the builder's view
        // had.
        view.getView().layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return Holder(view)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) = holder.preferenceView.updatePreference(list[position])

    override fun getItemCount() = list.size
}

fun RecyclerView.setupPreferences(viewBuilder: PreferenceViewBuilder, event: Preference.PreferenceChangeEvent): PreferenceAdapter {
    layoutManager = LinearLayoutManager(context)
    return PreferenceAdapter(viewBuilder, event).also { adapter = it }
}
