/*
 * Asks the user to confirm a preference action, with the preference title as the heading and tips
 * as the message.
 */
package com.renvofen.app.yz.ui.widget.preference

import android.content.Context

import androidx.appcompat.app.AlertDialog

import com.renvofen.app.yz.R

import m.mifan.acase.core.preferences.Preference

class ActionDialog(private val context: Context, private val preference: Preference, private val tips:String) {

    fun show(){
        // Cancel only closes the dialog, while OK calls notifyChange with a TipsResultFeedback so
        // that the outcome shows as a toast.
        AlertDialog.Builder(
            context,
            R.style.PreferenceDialogStyle
        ).setTitle(preference.title).setMessage(tips).setNegativeButton(
            android.R.string.cancel, null
        ).setPositiveButton(
            android.R.string.ok
        ) { dialog, which -> preference.notifyChange(resultFeedback = TipsResultFeedback(context)) }.show()
    }
}
