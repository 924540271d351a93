/*
 * Shows one preference as a tappable row with its title, then either its summary or a switch icon,
 * and a "more" arrow for list, SD-card and reset preferences. The owner calls updatePreference,
 * which stores the preference and redraws the row from it. A tap passes this view to
 * preference.onClick, and showDialog opens a dialog that matches the preference type. Because
 * preference is lateinit, a tap or a showDialog call before the first updatePreference throws.
 */
package com.renvofen.app.yz.ui.widget

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity

import com.renvofen.app.yz.R
import com.renvofen.app.yz.ui.widget.preference.ActionDialog
import com.renvofen.app.yz.ui.widget.preference.ListDialog

import m.mifan.acase.core.preferences.ListPreference
import m.mifan.acase.core.preferences.Preference
import m.mifan.acase.core.preferences.PreferenceView
import m.mifan.acase.core.preferences.ResetPreference
import m.mifan.acase.core.preferences.SDCardPreference
import m.mifan.acase.core.preferences.SwitchPreference
import m.mifan.ui.widget.SwitchImageView

class NormalPreferenceView(context: Context, private val _activity: FragmentActivity) : ConstraintLayout(context),
        PreferenceView {
    private lateinit var preference: Preference

    init {
        LayoutInflater.from(context)
                .inflate(R.layout.view_normal_preference_view, this, true)
        // The theme's selectableItemBackground gives the row touch feedback; the typed array is
        // recycled once the drawable has been read.
        val typedArray = context.theme.obtainStyledAttributes(intArrayOf(R.attr.selectableItemBackground))
        background = typedArray.getDrawable(0)
        typedArray.recycle()

        setOnClickListener {
            preference.onClick(this)
        }
    }

    override fun updatePreference(preference: Preference) {
        this.preference = preference
        changeUI()
    }

    override fun getView(): View {
        return this
    }

    override fun showDialog() {
        // The explicit casts are needed because Kotlin won't smart-cast a mutable property; a type
        // with no branch here opens no dialog.
        when (preference) {
            is ListPreference -> {
                // The preference title doubles as the fragment tag.
                ListDialog(preference as ListPreference, this).show(_activity.supportFragmentManager,
                        (preference.title))
            }
            is SDCardPreference -> {
                ActionDialog(context, preference, (preference as SDCardPreference).msg).show()
            }
            is ResetPreference -> {
                ActionDialog(context, preference, (preference as ResetPreference).msg).show()
            }
        }
    }

    private fun changeUI() {
        this.findViewById<TextView>(R.id.viewTextTitle).text = preference.title
        // Only the three dialog-backed types show the arrow; everything else, switches included,
        // hides it.
        var showMore = false
        when (preference) {
            is ListPreference -> {
                showMore = true
            }
            is SDCardPreference -> {
                showMore = true
            }
            is ResetPreference -> {
                showMore = true
            }
        }
        findViewById<ImageView>(R.id.viewIconMore).visibility =
                if (showMore) View.VISIBLE else View.GONE

        val isSwitch = preference is SwitchPreference
        findViewById<SwitchImageView>(R.id.viewIconSwitch).visibility =
                if (isSwitch) View.VISIBLE else View.GONE
        // A switch row clears the summary and mirrors isChecked on the icon, so a reused row keeps
        // no stale text.
        if (isSwitch) {
            this.findViewById<TextView>(R.id.viewTextSummary).text = ""
            findViewById<SwitchImageView>(R.id.viewIconSwitch).setChecked((preference as SwitchPreference).isChecked)
        } else {
            this.findViewById<TextView>(R.id.viewTextSummary).text = preference.summary
        }
    }
}
