package m.mifan.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import kotlin.math.roundToInt

open class DimensionRatioFrameLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    /**
     * Width divided by height. For example, 2f with an exact height of 300 gives a width of 600.
     */
    protected open val dimensionRatio = 1f

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {

        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)

        // Width takes precedence when both sides are EXACTLY, and the incoming height spec is
        // discarded.
        if (widthMode == MeasureSpec.EXACTLY) {
            val widthSize = MeasureSpec.getSize(widthMeasureSpec)
            val heightSize = (widthSize / dimensionRatio).roundToInt()

            // Calculate the children's sizes, taking into account the padding.
            val newWidthMeasureSp = widthSize - paddingLeft - paddingRight
            // Children get exact specs of the size minus padding. For example, 600 wide with 16
            // padding on each side gives 568.
            val newHeightMeasureSp = heightSize - paddingTop - paddingBottom

            setMeasuredDimension(widthSize, heightSize)

            // Measure any children, if they exist, with the sizes above
            measureChildren(
                MeasureSpec.makeMeasureSpec(newWidthMeasureSp, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(newHeightMeasureSp, MeasureSpec.EXACTLY)
            )

        } else if (heightMode == MeasureSpec.EXACTLY) {
            val heightSize = MeasureSpec.getSize(heightMeasureSpec)
            // The derived width is not limited by the parent's width spec.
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
