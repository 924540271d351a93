/*
 * Reports the position, the duration and a 0..100 progress to Event while the controls are shown.
 * updateAction reads the player's position, passes it through update and reposts itself every 500
 * ms. restart first removes any pending post, so at most one loop is queued, and then posts again
 * only while shown is true and seeking is false. onShow, onHide, play, onSeekStart and onSeekStop
 * each change that state and call restart. Completion and release only cancel the loop, and during
 * a drag onSeek reports the target position directly.
 */
package m.mifan.player

import android.os.Handler
import android.os.Looper
import tv.danmaku.ijk.media.player.IjkMediaPlayer

/**
 * Drives PlayerView's controls: while shown it pushes the position, duration and seek progress
 * (0..100) every 500 ms; a seek gesture pauses the updates.
 */
class IjkPlayerController(private val player: IjkMediaPlayer, private val event: Event) {
    interface Event {
        fun onUpdateTimeText(position: String, duration: String, progress: Int)
    }

    private val handler = Handler(Looper.getMainLooper())
    private var shown = false
    private var seeking = false
    private val updateAction = object : Runnable {
        override fun run() {
            update(player.currentPosition)
            handler.postDelayed(this, 500)
        }
    }

    private fun update(position: Long) {
        val duration = player.duration
        // For example, 30000 ms of 120000 gives 25; a duration of 0 or less gives 0 instead of
        // dividing by zero.
        val progress = if (duration > 0) (position * 100 / duration).toInt() else 0
        event.onUpdateTimeText(format(position), format(duration), progress)
    }

    private fun format(ms: Long): String {
        val s = ms / 1000
        // For example, 3725000 ms is 3725 s and shows as "1:02:05", while 65000 ms shows as
        // "01:05"; the hour field is not padded.
        return if (s >= 3600) String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
        else String.format("%02d:%02d", s / 60, s % 60)
    }

    private fun restart() {
        handler.removeCallbacks(updateAction)
        if (shown && !seeking) handler.post(updateAction)
    }

    fun onShow() {
        shown = true
        restart()
    }

    fun onHide() {
        shown = false
        restart()
    }

    fun play() {
        player.start()
        restart()
    }

    fun pause() {
        player.pause()
    }

    fun Completion() {
        handler.removeCallbacks(updateAction)
    }

    fun onSeek(progress: Int) {
        // Multiplying before dividing keeps precision: progress 40 of 90000 ms seeks to 36000.
        val position = player.duration * progress / 100
        player.seekTo(position)
        update(position)
    }

    fun onSeekStart() {
        seeking = true
        restart()
    }

    fun onSeekStop() {
        seeking = false
        restart()
    }

    fun release() {
        handler.removeCallbacks(updateAction)
    }
}
