/*
 * Opens full-screen single-choice lists for a ListPreference. It builds the rows from the entry
 * names, checks the row whose value matches the current entryValue, and writes back the value of
 * the tapped row. The PreferenceView it was given is refreshed before listeners hear of the
 * change, and then the dialog closes.
 */
package com.renvofen.app.yz.ui.widget.preference

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView

import androidx.fragment.app.DialogFragment

import com.renvofen.app.yz.R

import m.mifan.acase.core.preferences.ListPreference
import m.mifan.acase.core.preferences.PreferenceView
import m.mifan.ui.widget.SimpleToolbar

/**
 * Lets the user pick one entry of a ListPreference. Entries are shown by name and stored by value.
 * The no-argument constructor is the one the fragment manager uses to restore it: a restored
 * dialog has no preference and closes.
 */
class ListDialog() : DialogFragment() {
    private lateinit var listPreference: ListPreference
    private lateinit var preferenceView: PreferenceView

    constructor(listPreference: ListPreference, preferenceView: PreferenceView) : this() {
        this.listPreference = listPreference
        this.preferenceView = preferenceView
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // This only creates a styled dialog window; the content comes from onCreateView.
        return Dialog(requireContext(), R.style.PrefListDialogStyle)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.dialog_pref_list, container, false);
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (!::listPreference.isInitialized) return dismiss()

        // Names are added in entries order, so a list position is also an index into entries,
        // which the click handler relies on.
        val list: MutableList<String> = ArrayList()
        for (entry in listPreference.entries) {
            list.add(entry.name)
        }
        val adapter = ArrayAdapter<String>(
            requireContext(),
            R.layout.item_preference_list_item, m.mifan.album.R.id.viewTextTitle, list.toTypedArray()
        )

        // The toolbar's back button closes the dialog without changing the value.
        requireView().findViewById<SimpleToolbar>(R.id.viewToolbar)
            .setNavigationOnClickListener { dismiss() }
        requireView().findViewById<SimpleToolbar>(R.id.viewToolbar)
            .setTitle(listPreference.title)

        // If the stored value matches no entry, the index is negative and no row starts checked.
        val index = listPreference.findIndexOfValue(listPreference.entryValue)
        requireView().findViewById<ListView>(R.id.viewListView).divider = null
        requireView().findViewById<ListView>(R.id.viewListView).adapter = adapter
        requireView().findViewById<ListView>(R.id.viewListView).choiceMode =
            ListView.CHOICE_MODE_SINGLE
        if (index >= 0) requireView().findViewById<ListView>(R.id.viewListView)
            .setItemChecked(index, true)
        // The order matters here: the new value is stored, the row redraws from it, listeners are
        // notified, and only then does the dialog close.
        requireView().findViewById<ListView>(R.id.viewListView).onItemClickListener =
            AdapterView.OnItemClickListener { parent, view, position, id ->
                listPreference.entryValue = listPreference.entries[position].value
                preferenceView.updatePreference(listPreference)
                listPreference.notifyChange()
                dismiss()
            }
    }

}
