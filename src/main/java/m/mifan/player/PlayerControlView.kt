/*
 * Builds a playback overlay from a layout and wires its play and pause buttons and its TimeBar to
 * an IjkMediaPlayer, keeping the position and duration text current. Showing the overlay refreshes
 * the buttons and starts a progress update that re-posts itself every 800 ms; hiding it or
 * detaching from the window cancels that and any pending auto-hide. Auto-hide is kept as an uptime
 * deadline in hideAtMs, so a detach does not lose it: on reattach it is re-posted or applied at
 * once. Player state and buffering arrive through the Dispatcher overrides and are cached for the
 * next refresh.
 */
package m.mifan.player

import android.content.Context
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.view.isVisible
import java.util.Formatter
import java.util.Locale
import kotlin.math.roundToInt
import m.mifan.ijklibrary.R
import tv.danmaku.ijk.media.player.IjkMediaPlayer

internal class PlayerControlView(context: Context, layoutId: Int) : FrameLayout(context), Dispatcher {

    /**
     * stringForTime clears this builder before each format, so each returned string holds only
     * that call's text.
     */
    private val formatBuilder = StringBuilder()
    private val formatter = Formatter(formatBuilder, Locale.getDefault())
    private val hideAction: Runnable = Runnable { hide() }
    /**
     * Runs updateDuration, which posts this same action again unless the player state is 2 or 3.
     */
    private val updateProgressAction = Runnable { updateDuration() }

    private var showTimeoutMs: Long = 5000L
    /**
     * Uptime deadline for auto-hide, or -1 when none. It starts at 0, not -1, so the first attach
     * takes the deadline branch: the delay is negative and hide() runs, which hides a visible
     * overlay.
     */
    private var hideAtMs: Long = 0
    /**
     * Records whether playback was running at scrub start, so scrub stop resumes only in that
     * case.
     */
    private var lastSeekPlayReady: Boolean = false
    private var bufferingPercent = 0
    /**
     * -1 until the first onPlayerStateChange.
     */
    private var playerStatus = -1

    private var textPositionView: TextView? = null
    private var textDurationView: TextView? = null
    private var buttonPlayView: View? = null
    private var buttonPauseView: View? = null
    private var timeBar: TimeBar? = null

    private var _isAttachedToWindow = false

    var controlViewVisibilityListener: ((Int) -> Unit)? = null
    var playStateChangeEvent: ((Int) -> Unit)? = null

    /**
     * With this null, player calls and progress updates are skipped, but the buttons still toggle
     * and report through playStateChangeEvent.
     */
    var ijkPlayer: IjkMediaPlayer? = null

    init {
        LayoutInflater.from(context).inflate(layoutId, this, true)
        textPositionView = findViewById(R.id.control_text_position)
        textDurationView = findViewById(R.id.control_text_duration)
        buttonPlayView = findViewById(R.id.control_button_play)
        buttonPauseView = findViewById(R.id.control_button_pause)
        // A safe cast: if the view is not a TimeBar, timeBar stays null and scrubbing is never
        // wired.
        timeBar = findViewById<View>(R.id.control_bar_progress) as? TimeBar
        buttonPlayView?.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View) {
                playbackControl(true)
            }
        })
        buttonPauseView?.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View) {
                playbackControl(false)
            }
        })
        timeBar?.setListener(object : TimeBar.OnScrubListener {

            override fun onScrubStart(timeBar: TimeBar, position: Int) {
                // Auto-hide is cancelled while scrubbing; show() in onScrubStop starts a new
                // countdown.
                removeCallbacks(hideAction)
                lastSeekPlayReady = ijkPlayer?.isPlaying ?: false
                playbackControl(false)
            }

            override fun onScrubMove(timeBar: TimeBar, position: Int) {
                val ijk = ijkPlayer ?: return

                // Position is a percentage: 25 on a 200000 ms duration seeks to 50000 ms. Each
                // move issues its own seek.
                val percentage = position / 100f
                val seekTimeMs = (percentage * ijk.duration).toLong()

                ijk.seekTo(seekTimeMs)
                // The target is passed explicitly so the text shows where the seek goes, not the
                // player's current position.
                updateDuration(seekTimeMs)
            }

            override fun onScrubStop(timeBar: TimeBar, position: Int, canceled: Boolean) {
                if (lastSeekPlayReady) {
                    lastSeekPlayReady = false
                    playbackControl(true)
                }
                show()
            }

        })
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        controlViewVisibilityListener?.invoke(visibility)
    }

    private fun updateView() {
        ijkPlayer?.let {
            buttonPlayView?.isVisible = !it.isPlaying
            buttonPauseView?.isVisible = it.isPlaying
            timeBar?.setTimeBarBufferedPosition(bufferingPercent)
            updateDuration()
        }
    }

    /**
     * The view is refreshed only when it was hidden; a call while visible only restarts the
     * auto-hide countdown.
     */
    fun show(autoHide: Boolean = true) {
        if (!isVisible()) {
            setVisible(true)
            updateView()
        }
        if (autoHide) {
            hideAfterTimeout()
        }
    }

    fun hide() {
        if (isVisible()) {
            setVisible(false)
            removeCallbacks(updateProgressAction)
            removeCallbacks(hideAction)
            hideAtMs = -1L
        }
    }

    fun isVisible() = visibility == View.VISIBLE

    fun setVisible(value: Boolean) {
        visibility = if (value) View.VISIBLE else View.GONE
    }

    private fun hideAfterTimeout() {
        removeCallbacks(hideAction)
        // A timeout of zero or less turns auto-hide off.
        if (showTimeoutMs > 0) {
            hideAtMs = SystemClock.uptimeMillis() + showTimeoutMs
            // The deadline is kept even when detached; onAttachedToWindow posts it then.
            if (_isAttachedToWindow) {
                postDelayed(hideAction, showTimeoutMs)
            }
        } else {
            hideAtMs = -1L
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        _isAttachedToWindow = true
        if (hideAtMs != -1L) {
            val delayMs = hideAtMs - SystemClock.uptimeMillis()
            // A deadline that passed while detached hides at once.
            if (delayMs <= 0) {
                hide()
            } else {
                postDelayed(hideAction, delayMs)
            }
        } else if (isVisible()) {
            hideAfterTimeout()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        _isAttachedToWindow = false
        removeCallbacks(updateProgressAction)
        removeCallbacks(hideAction)
    }

    /**
     * Buttons are switched here directly rather than from player state, so they change even if
     * start or pause is skipped.
     */
    private fun playbackControl(playing: Boolean) {
        if (playing) {
            ijkPlayer?.start()
            playStateChangeEvent?.invoke(8)
        } else {
            ijkPlayer?.pause()
            playStateChangeEvent?.invoke(9)
        }
        buttonPlayView?.visibility = if (playing) View.GONE else View.VISIBLE
        buttonPauseView?.visibility = if (playing) View.VISIBLE else View.GONE
    }

    private fun updateDuration(position: Long = -1) {
        val ijk = ijkPlayer ?: return
        var playPosition: Long = position
        // In state 2 the position is pinned to the duration; otherwise -1 means read the player's
        // current position.
        if (playerStatus == 2) {
            playPosition = ijk.duration
        } else if (playPosition == -1L) {
            playPosition = ijk.currentPosition
        }
        val duration = ijk.duration
        textPositionView?.text = stringForTime(playPosition)
        textDurationView?.text = stringForTime(duration)

        // The range check skips a zero or out-of-range position and leaves it empty when duration
        // is 0, so no division by zero; 30000 of 120000 ms sets the bar to 25.
        if (playPosition in 1..duration) {
            timeBar?.setTimeBarPosition((playPosition * 1f / duration * 100).roundToInt())
        }
        removeCallbacks(updateProgressAction)
        // Polling stops in state 2 or 3 and continues in every other state, including -1.
        if (playerStatus != 2 && playerStatus != 3) {
            postDelayed(updateProgressAction, 800)
        }
    }

    /**
     * 3725000 ms gives 1:02:05; 65000 ms gives 01:05, since hours show only when above zero.
     */
    private fun stringForTime(timeMs: Long): String {
        val totalSeconds = timeMs / 1000
        val seconds = totalSeconds % 60
        val minutes = totalSeconds / 60 % 60
        val hours = totalSeconds / 3600
        formatBuilder.setLength(0)
        return if (hours > 0) formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
        else formatter.format("%02d:%02d", minutes, seconds).toString()
    }

    override fun onPlayerStateChange(state: Int) {
        playerStatus = state
        updateView()
    }

    override fun onBufferingUpdate(percent: Int) {
        // 97% or more is shown as fully buffered
        bufferingPercent = if (percent < 97) percent else 100
        // When hidden, the value is only cached; updateView applies it on the next show.
        if (isVisible()) {
            timeBar?.setTimeBarBufferedPosition(bufferingPercent)
        }
    }


}
