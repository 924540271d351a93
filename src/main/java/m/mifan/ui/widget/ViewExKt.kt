@file:JvmName("ViewExKt")

package m.mifan.ui.widget

import android.content.Context
import android.view.MotionEvent
import android.view.View
import androidx.annotation.LayoutRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import kotlin.math.roundToInt

fun Context.dp(value: Int): Int = (value * resources.displayMetrics.density).roundToInt()

fun View.dp(value: Int): Int = context.dp(value)

fun View.dp(value: Float): Float = value * resources.displayMetrics.density

/**
 * The same press feedback as PressImageView: half alpha while pressed.
 */
fun View.setPressEffect() {
    isClickable = true
    setOnTouchListener { v, event ->
        when (event.action) {
            MotionEvent.ACTION_DOWN -> v.alpha = 0.5F
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> v.alpha = 1.0F
        }
        false
    }
}

fun ConstraintLayout.cloneConstraintSet(): ConstraintSet = ConstraintSet().apply { clone(this@cloneConstraintSet) }

/**
 * Gives only [views] the constraints they have in [layout]; every child of both layouts needs an id.
 */
fun ConstraintLayout.updateLayoutParams(@LayoutRes layout: Int, vararg views: View) =
    updateLayoutParams(ConstraintSet().apply { clone(context, layout) }, *views)

/**
 * Gives only [views] the constraints they have in [set], keeping their visibility and alpha; the other children keep
 * theirs. A null set changes nothing.
 */
fun ConstraintLayout.updateLayoutParams(set: ConstraintSet?, vararg views: View) {
    set ?: return
    val ids = views.map { it.id }
    ConstraintSet().apply {
        clone(set)
        (0 until childCount).map { getChildAt(it).id }.filter { it !in ids }.forEach { clear(it) }
        views.forEach { setVisibility(it.id, it.visibility); setAlpha(it.id, it.alpha) }
    }.applyTo(this)
}
