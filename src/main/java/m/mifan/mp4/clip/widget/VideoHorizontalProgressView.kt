/*
 * Draws a playback thumb, a rounded rectangle thumbSize wide spanning the view's full height, that
 * slides horizontally as progress moves from 0 to maxLength. Progress can be set directly, or
 * computed from a position and duration by updateProgress. It can also be driven by a loop:
 * start() polls the attached PlayDuration once a second until stop() is called. onDraw recomputes
 * the track width on every frame and publishes it through maxWidth, so that value is only current
 * after a draw.
 */
package m.mifan.mp4.clip.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

import m.mifan.mp4.clip.R

@SuppressLint("CustomViewStyleable")
class VideoHorizontalProgressView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    interface PlayDuration {//播放进度
        fun getPosition(): Long

        fun getDuration(): Long
    }

    private var thumbSize = 5F
    private var thumbColor = Color.WHITE

    private var maxLength = 100F
    private val paint = Paint()
    private var cornerRadius = 0F

    var leftSpace = 0F
    var rightSpace = 0F
    var maxWidth = 0F

    var playDuration: PlayDuration? = null

    var progress: Float = 0f
        set(value) {
            // Only the upper end is clamped, so negative values pass through unchanged.
            field = value.coerceAtMost(maxLength)
            invalidate()
        }


    init {
        paint.isAntiAlias = true
        paint.color = Color.WHITE

        // Attributes missing from XML keep the field defaults, and the typed array is recycled
        // once reading is done.
        val array = context.obtainStyledAttributes(
            attrs,
            R.styleable.VideoHorizontalProgressView,
            defStyleAttr,
            0
        )
        thumbSize = array.getDimension(R.styleable.VideoHorizontalProgressView_thumbSize, thumbSize)
        cornerRadius =
            array.getDimension(R.styleable.VideoHorizontalProgressView_cornerRadius, cornerRadius)

        thumbColor = array.getColor(R.styleable.VideoHorizontalProgressView_thumbColor, thumbColor)

        array.recycle()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val right = if (rightSpace > 0) {
            width - rightSpace
        } else {
            0F
        }


        // Example: with width 500, rightSpace 0 and thumbSize 5, right is 0 and maxWidth is 495,
        // so progress 50 puts the thumb's left edge at leftSpace + 247.5.
        val maxWidth = width - right - thumbSize

        this.maxWidth = maxWidth


        var left = leftSpace + (progress / maxLength * maxWidth)

        // Keeps the thumb's left edge at or before the end of the track, leftSpace + maxWidth.
        left = left.coerceAtMost(leftSpace + maxWidth)

        canvas.drawRoundRect(
            left,
            0F,
            left + thumbSize,
            height.toFloat(),
            cornerRadius,
            cornerRadius,
            paint
        )
    }


    /**
     * Does nothing while playDuration is null.
     */
    private fun updateProgress() {
        playDuration?.let {
            updateProgress(it.getPosition(), it.getDuration())
        }

    }

    private val loopRunnable = object : Runnable {
        override fun run() {
            updateProgress()
            postDelayed(this, 1000)//一秒回调一次
        }
    }

    fun updateProgress(position: Long, duration: Long) {
        // Example: position 30_000 of duration 120_000 gives 25; no duration yet gives 0.
        val progress = if (duration > 0) (position / duration.toFloat()) * 100f else 0f
        this.progress = progress
        invalidate()
    }

    fun start() {
        //开启定时任务
        removeCallbacks(loopRunnable)
        post(loopRunnable)
    }

    fun stop() {
        removeCallbacks(loopRunnable)

    }


}
