/*
 * Adapts the ExoPlayer DefaultTimeBar to the player's own TimeBar interface. It widens Int
 * positions to Long on the way in, and turns scrub events back into Int positions with this bar as
 * the source.
 */
package com.renvofen.app.yz.ui.widget

import android.content.Context
import android.util.AttributeSet

import com.google.android.exoplayer2.ui.DefaultTimeBar

import m.mifan.player.TimeBar

class IjkPlayerTimeBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : DefaultTimeBar(context, attrs), TimeBar {

    init {
        // Positions and buffered positions are measured against this fixed duration of 100.
        setDuration(100L)
    }

    override fun setTimeBarPosition(position: Int) {
        setPosition(position.toLong())
    }

    override fun setTimeBarBufferedPosition(position: Int) {
        setBufferedPosition(position.toLong())
    }

    override fun setListener(listener: TimeBar.OnScrubListener) {
        addListener(object : com.google.android.exoplayer2.ui.TimeBar.OnScrubListener {
            override fun onScrubStart(timeBar: com.google.android.exoplayer2.ui.TimeBar, position: Long) {
                listener.onScrubStart(this@IjkPlayerTimeBar, position.toInt())
                // A scrub start is also forwarded as a move, so the listener sees the starting
                // position through onScrubMove as well.
                listener.onScrubMove(this@IjkPlayerTimeBar, position.toInt())
            }

            override fun onScrubMove(timeBar: com.google.android.exoplayer2.ui.TimeBar, position: Long) {
                listener.onScrubMove(this@IjkPlayerTimeBar, position.toInt())
            }

            override fun onScrubStop(timeBar: com.google.android.exoplayer2.ui.TimeBar, position: Long, canceled: Boolean) {
                listener.onScrubStop(this@IjkPlayerTimeBar, position.toInt(), canceled)
            }
        })
    }

    override fun removeListener(listener: TimeBar.OnScrubListener) {
    }
}
