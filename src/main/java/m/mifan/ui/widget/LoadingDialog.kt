/*
 * Shows and hides a non-cancelable, transparent dialog that holds only a progress spinner. The
 * dialog is created on the first show and reused afterwards, and invoke(true) or invoke(false) is
 * shorthand for show or hide.
 */
package m.mifan.ui.widget

import android.content.Context
import android.graphics.Color
import android.widget.ProgressBar

class LoadingDialog(private val themeContext: Context) {
    private lateinit var dialog: FullDialog

    operator fun invoke(work: Boolean) {
        if (work) {
            show()
        } else {
            hide()
        }
    }

    fun show() {
        if (!::dialog.isInitialized) {
            dialog = FullDialog(themeContext)
            dialog.window?.decorView?.setBackgroundColor(Color.TRANSPARENT)
            dialog.setContentView(ProgressBar(themeContext))
            dialog.setCancelable(false)
        }

        dialog.show()
    }

    fun setFullScreen(full: Boolean, systemUIVisibility: Int) {
        // Before the first show there is no dialog, so this call does nothing and its settings are
        // not kept for later.
        if(!::dialog.isInitialized) return
        dialog.setFullScreen(full)
        dialog.setSystemUIVisibility(systemUIVisibility)
    }

    fun hide() {
        if (::dialog.isInitialized) {
            dialog.cancel()
        }
    }
}
