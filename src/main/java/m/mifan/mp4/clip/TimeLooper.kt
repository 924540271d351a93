package m.mifan.mp4.clip

import android.os.Handler
import android.os.Looper

/**
 * Loops playback over the selection: while started it polls the player and, once the position
 * reaches the end (when one is set), seeks back to the start.
 */
class TimeLooper(private val player: NicePlayer) {
    private var start = 0L
    private var end = 0L
    private val handler = Handler(Looper.getMainLooper())
    private val loop = object : Runnable {
        override fun run() {
            if (end > 0L && player.getPosition() >= end) player.seek(start)
            handler.postDelayed(this, 200L)
        }
    }

    fun setStart(ms: Long) {
        start = ms
    }

    fun setEnd(ms: Long) {
        end = ms
    }

    fun start() {
        handler.removeCallbacks(loop)
        handler.post(loop)
    }

    fun stop() {
        handler.removeCallbacks(loop)
    }
}
