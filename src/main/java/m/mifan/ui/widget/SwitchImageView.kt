/*
 * An image view whose drawable state includes state_checked while checked is true.
 */
package m.mifan.ui.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/**
 * An icon that shows an on/off state through `android:state_checked` in its drawable.
 */
class SwitchImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {
    private var checked = false

    fun setChecked(checked: Boolean) {
        this.checked = checked
        // refreshDrawableState makes the view rebuild its state through onCreateDrawableState, so
        // the drawable switches now.
        refreshDrawableState()
    }

    override fun onCreateDrawableState(extraSpace: Int): IntArray {
        // The one extra slot holds state_checked; mergeDrawableStates writes it into the array
        // that super returns.
        val state = super.onCreateDrawableState(extraSpace + 1)
        return if (checked) mergeDrawableStates(state, intArrayOf(android.R.attr.state_checked)) else state
    }
}
