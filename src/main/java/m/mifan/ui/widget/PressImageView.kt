/*
 * Image view that dims to half opacity while pressed and returns to full opacity on release or
 * cancel, giving press feedback.
 */
package m.mifan.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.ImageView

open class PressImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ImageView(context, attrs, defStyleAttr) {


    init {
        isClickable = true
        setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    v.alpha = 0.5F
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    v.alpha = 1.0F
                }
            }
            // Returning false leaves the event unconsumed, so the view's own touch handling and
            // click listeners still run.
            false
        }
    }

}
