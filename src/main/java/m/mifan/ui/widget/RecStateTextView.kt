package m.mifan.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

class RecStateTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {
    private val paint = Paint().apply {
        color = Color.RED
        isAntiAlias = true
    }
    private val size = dp(8f)

    init {
        // Left padding grows by four times size so the text clears the red dot drawn in onDraw.
        setPadding(paddingLeft + (size * 4).toInt(), paddingTop, paddingRight, paddingBottom)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The dot has radius size, centred in the space the padding reserves left of the text and
        // vertically on the view's height.
        canvas.drawCircle(paddingLeft - size * 2, height / 2f, size, paint)
    }
}
