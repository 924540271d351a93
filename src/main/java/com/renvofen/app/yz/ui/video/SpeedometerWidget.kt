/*
 * Shows a speedometer whose pointer rotation and km/h label follow the speed property, which is
 * clamped to 0..240. Init inflates the layout and finds both views. Each layout pass centres the
 * pivot only horizontally, so pivotY stays at 0 from init.
 */
package com.renvofen.app.yz.ui.video

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.renvofen.app.yz.R

/**
 * 車速表
 */
class SpeedometerWidget @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val baseSpeed = 59f
    private val viewPointer: View
    private val viewTextSpeed: TextView

    var speed: Int = 0
        set(value) {
            // For 300 the stored speed is 240, the rotation is 299 and the label reads "240 km/h".
            // For -5 the stored speed is 0 and the rotation is 59.
            field = 0.coerceAtLeast(value.coerceAtMost(240))
            viewPointer.rotation = baseSpeed + field
            viewTextSpeed.text = "$field km/h"
        }

    init {
        LayoutInflater.from(context).inflate(R.layout.widget_speedometer, this, true)
        viewPointer = findViewById(R.id.viewPointer)
        viewTextSpeed = findViewById(R.id.viewTextSpeed)
        viewPointer.pivotX = 0f
        viewPointer.pivotY = 0f
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        viewPointer.pivotX = viewPointer.width / 2f
    }
}
