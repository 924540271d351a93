package m.mifan.ui.widget

import android.content.Context
import android.graphics.Outline
import android.util.AttributeSet
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import kotlin.math.roundToInt

open class CardDimensionRatioFrameLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    /**
     * Width divided by height. For example, 2f with an exact width of 1000 gives a height of 500.
     */
    protected open val dimensionRatio = 1f
    protected open val cornerSize = 10f

    init {
        // Children are clipped to the rounded outline.
        clipToOutline = true
        // Read once during base construction. A subclass override backed by a field is still unset
        // at this point (0f), so overrides must be getter-only to take effect.
        val radius = dp(cornerSize)
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                // Queried with the current size each time, so the outline follows resizes while
                // the radius stays fixed.
                outline.setRoundRect(0, 0, view.width, view.height, radius)
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {

        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)

        // Width wins when both sides are EXACTLY. Height is then derived and the given height spec
        // is ignored.
        if (widthMode == MeasureSpec.EXACTLY) {
            val widthSize = MeasureSpec.getSize(widthMeasureSpec)
            val heightSize = (widthSize / dimensionRatio).roundToInt()

            // Calculate the children's sizes, taking into account the padding.
            val newWidthMeasureSp = widthSize - paddingLeft - paddingRight
            val newHeightMeasureSp = heightSize - paddingTop - paddingBottom

            // The derived side is not clamped to the parent's limit.
            setMeasuredDimension(widthSize, heightSize)

            // Measure any children, if they exist, with the sizes above
            measureChildren(
                MeasureSpec.makeMeasureSpec(newWidthMeasureSp, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(newHeightMeasureSp, MeasureSpec.EXACTLY)
            )

        } else if (heightMode == MeasureSpec.EXACTLY) {
            val heightSize = MeasureSpec.getSize(heightMeasureSpec)
            val widthSize = (heightSize * dimensionRatio).roundToInt()

            // Calculate the children's sizes, taking into account the padding.
            val newWidthMeasureSp = widthSize - paddingLeft - paddingRight
            val newHeightMeasureSp = heightSize - paddingTop - paddingBottom

            setMeasuredDimension(widthSize, heightSize)

            // Measure any children, if they exist, with the sizes above
            measureChildren(
                MeasureSpec.makeMeasureSpec(newWidthMeasureSp, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(newHeightMeasureSp, MeasureSpec.EXACTLY)
            )
        } else {
            // Neither of sides is specifically set to exact size (1dp, 240dp and so on),
            // just use standard implementation.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }
}
