package m.mifan.ui.widget

import android.app.Dialog
import android.content.Context
import android.view.WindowManager

/**
 * A dialog whose window can follow the full-screen state and system UI flags of its activity.
 */
open class FullDialog(context: Context) : Dialog(context) {

    fun setFullScreen(full: Boolean) {
        if (full) {
            window?.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        } else {
            window?.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
    }

    fun setSystemUIVisibility(flags: Int) {
        window?.decorView?.systemUiVisibility = flags
    }
}
