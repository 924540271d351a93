/*
 * Shows a compass pointer that rotates by the angle property plus a constant offset. Init inflates
 * the layout into this frame and finds the pointer. Each layout pass then moves the pointer's
 * pivot to its centre, so rotation turns it about its middle.
 */
package com.renvofen.app.yz.ui.video

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import com.renvofen.app.yz.R

/**
 * 指南針
 */
class CompassWidget @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val viewPointer: View
    private val baseSpeed = 62f

    /**
     * Setting 0 gives a rotation of 62 and setting 10 gives 72, while the stored angle keeps the
     * value without the offset.
     */
    var angle: Float = 0f
        set(value) {
            field = value
            viewPointer.rotation = baseSpeed + field
        }

    init {
        LayoutInflater.from(context).inflate(R.layout.widget_compass, this, true)
        viewPointer = findViewById(R.id.viewPointer)
        viewPointer.pivotX = 0f
        viewPointer.pivotY = 0f
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        viewPointer.pivotX = viewPointer.width / 2f
        viewPointer.pivotY = viewPointer.height / 2f
    }
}
