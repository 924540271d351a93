/*
 * Reports a preference action's outcome as a toast, one fixed message each for success and
 * failure; finish does nothing.
 */
package com.renvofen.app.yz.ui.widget.preference

import android.content.Context

import com.renvofen.app.yz.R

import m.mifan.acase.core.preferences.ResultFeedback
import m.mifan.ui.widget.toast

class TipsResultFeedback(private val context: Context) : ResultFeedback {
    override fun success() {
        toast(context, R.string.tips_success)
    }

    override fun failed() {
        toast(context, R.string.tips_failure)
    }

    override fun finish() {
    }
}
