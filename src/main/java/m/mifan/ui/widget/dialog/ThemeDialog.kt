package m.mifan.ui.widget.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import androidx.annotation.StyleRes

/**
 * A dialog drawn by its own layout over the whole window: the decor is transparent and the window is sized in
 * onStart, after the subclass has set up its views.
 */
open class ThemeDialog(context: Context, @StyleRes theme: Int) : Dialog(context, theme) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window?.decorView?.setBackgroundColor(Color.TRANSPARENT)
    }

    override fun onStart() {
        super.onStart()
        fullLayout()
    }

    protected open fun getDialogGravity(): Int = Gravity.CENTER

    protected open fun fullLayout() {
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        window?.setGravity(getDialogGravity())
    }
}
