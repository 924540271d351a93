/*
 * A bar over a light grey track, filled to progress out of 100.
 */
package m.mifan.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * A flat bar filled to progress out of 100; setProgress may be called from any thread.
 */
class SimpleHorizontalProgress @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
    private val paint = Paint().apply { isAntiAlias = true }

    /**
     * Volatile, so a value written off the main thread is seen by onDraw; postInvalidate queues
     * the redraw from any thread.
     */
    @Volatile
    private var progress = 0

    fun setProgress(progress: Int) {
        this.progress = progress
        postInvalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        paint.color = Color.LTGRAY
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
        paint.color = color(R.color.colorAccent)
        // Out-of-range values are clamped: with width 300, progress 40 fills 120 px, 150 fills the
        // whole bar and -5 fills nothing.
        canvas.drawRect(0f, 0f, width * progress.coerceIn(0, 100) / 100f, height.toFloat(), paint)
    }
}
