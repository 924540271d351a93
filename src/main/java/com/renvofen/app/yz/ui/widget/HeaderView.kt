/*
 * Preference row that only inflates a group decoration layout and returns itself as its view; the
 * preference and dialog callbacks do nothing.
 */
package com.renvofen.app.yz.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout

import com.renvofen.app.yz.R

import m.mifan.acase.core.preferences.Preference
import m.mifan.acase.core.preferences.PreferenceView

/**
 * 首选项标题栏。
 */
class HeaderView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), PreferenceView {

    init {
        LayoutInflater.from(context).inflate(R.layout.view_preference_groud_decoration, this, true)
    }

    /**
     * Returns this layout as the view for the PreferenceView contract.
     */
    override fun getView(): View = this

    override fun updatePreference(preference: Preference) {
    }

    override fun showDialog() {
    }
}
