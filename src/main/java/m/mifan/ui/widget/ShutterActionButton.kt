/*
 * Draws the shutter from two flags: isCapture picks the dot colour and isWorking switches the dot
 * to a rounded square. Each setter calls invalidate, so the next frame shows the change.
 */
package m.mifan.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * The shutter: a white ring around a white dot for capture, a red dot for video, a red square while working.
 */
class ShutterActionButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
    private val paint = Paint().apply { isAntiAlias = true }

    var isWorking = false
        set(value) {
            field = value
            invalidate()
        }

    var isCapture = false
        set(value) {
            field = value
            invalidate()
        }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cx = width / 2f
        val cy = height / 2f
        // The shorter half-side keeps the button round in a view that is not square.
        val radius = minOf(cx, cy)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = radius / 8
        paint.color = Color.WHITE
        // For an 80 px view, radius 40 gives a stroke of 5, and a circle of 37.5 puts the ring's
        // outer edge on the bounds.
        canvas.drawCircle(cx, cy, radius - paint.strokeWidth / 2, paint)
        paint.style = Paint.Style.FILL
        // Only the fill colour depends on isCapture; the ring is always white.
        paint.color = if (isCapture) Color.WHITE else Color.RED
        if (isWorking) {
            val half = radius / 2.5f
            // For radius 40 the square's half-side is 16, giving a 32 px square with corner radius
            // 4.
            canvas.drawRoundRect(cx - half, cy - half, cx + half, cy + half, half / 4, half / 4, paint)
        } else {
            // With radius 40 the dot has radius 28, which leaves a gap inside the 5 px ring.
            canvas.drawCircle(cx, cy, radius * 0.7f, paint)
        }
    }
}
