/*
 * Sizes itself so that width divided by height equals a fixed ratio, which is 16:9 unless a
 * subclass overrides it. When the parent fixes the width, the height is derived from it.
 * Otherwise, when the parent fixes the height, the width is derived. If neither is fixed, normal
 * FrameLayout measuring applies. In the derived cases, children are measured to exactly the area
 * inside the padding.
 */
package com.renvofen.gps.core

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import kotlin.math.roundToInt

/**
 * 长宽为固定比例的布局，默认为16：9
 */
open class DimensionRatioFrameLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Width over height, read on every measure pass; subclasses override it to change the shape.
     */
    protected open val dimensionRatio = 16.0f / 9.0f

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        // Width takes priority: if both specs are exact, the parent's height is ignored and
        // replaced by the derived one.
        if (widthMode == MeasureSpec.EXACTLY) {
            //宽度确定，按照比例计算高度
            val w = MeasureSpec.getSize(widthMeasureSpec)
            // For example, w = 1600 gives 1600 / 1.777… = 900 after rounding.
            val h = (w / dimensionRatio).roundToInt()
            // Children get the content box inside the padding, forced to an exact size, so they
            // fill the ratio area rather than choosing their own size.
            val widthSpec: Int = MeasureSpec.makeMeasureSpec(
                w - paddingLeft - paddingRight,
                MeasureSpec.EXACTLY
            )
            val heightSpec: Int = MeasureSpec.makeMeasureSpec(
                h - paddingTop - paddingBottom,
                MeasureSpec.EXACTLY
            )
            setMeasuredDimension(w, h);
            measureChildren(widthSpec, heightSpec)
        } else if (heightMode == MeasureSpec.EXACTLY) {
            //高度确定，按照比例计算宽度
            val h = MeasureSpec.getSize(heightMeasureSpec);
            // For example, h = 900 gives 900 × 16/9 = 1600 after rounding.
            val w = (h * dimensionRatio).roundToInt()
            val widthSpec: Int = MeasureSpec.makeMeasureSpec(
                w - paddingLeft - paddingRight,
                MeasureSpec.EXACTLY
            )
            val heightSpec: Int = MeasureSpec.makeMeasureSpec(
                h - paddingTop - paddingBottom,
                MeasureSpec.EXACTLY
            )
            setMeasuredDimension(w, h);
            measureChildren(widthSpec, heightSpec)
        } else {
            //宽高都不确定，标准measure
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }

}
