/*
 * Hosts a SurfaceView, a loading indicator, an error view and simple controls over its own
 * IjkMediaPlayer, passing button and seek-bar actions on to IjkPlayerController. setDataSource
 * resets the player and prepares it asynchronously, and the prepared listener starts playback.
 * Tapping the view toggles the controls, and isPlaying with controlViewShown decide whether the
 * play or the pause button shows. When the surface is destroyed playback pauses and a flag records
 * whether to resume, which surfaceCreated does by clicking the play button. release frees both the
 * player and the controller.
 */
package m.mifan.player

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import java.io.IOException
import m.mifan.ijklibrary.R
import tv.danmaku.ijk.media.player.IjkMediaPlayer

class PlayerView : ConstraintLayout {

    /**
     * Assigned in initView during construction, so it is set before any listener can fire.
     */
    private lateinit var playerController: IjkPlayerController

    interface Event {
        fun onPlayStatus(play: Boolean)
    }

    /**
     * Created with the view and freed only by release(); the view cannot play after that.
     */
    private val player = IjkMediaPlayer()
    private var isPlaying = false
    /**
     * Set in surfaceDestroyed and consumed once in surfaceCreated.
     */
    private var needAutoResumePlay = false

    var playEvent: Event? = null

    private var controlViewShown = false

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int)  : super(context, attrs, defStyleAttr) {
        // Inflation must come first because initView looks up the inflated child views.
        LayoutInflater.from(context).inflate(R.layout.view_ijk_lib_player, this, true)
        initView()
    }

    private fun initView() {
        findViewById<SurfaceView>(R.id.surfaceView).holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                if (needAutoResumePlay) {
                    needAutoResumePlay = false
                    // Clicking runs the same path as a user tap: state update, controller play,
                    // and hiding the controls.
                    findViewById<ImageView>(R.id.playButton).performClick()
                }
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
                // Set on every change, which also covers the first change after creation.
                player.setSurface(holder.surface)
            }

            override fun surfaceDestroyed(holder: SurfaceHolder) {
                try {
                    player.pause()
                    // The flag is set only if pause returned without throwing, and only while
                    // playing, so a user's pause stays paused.
                    needAutoResumePlay = isPlaying
                }catch (e: Exception) {
                    println("=========================================")
                    e.printStackTrace()
                }
            }
        })
        player.setOnPreparedListener {
            it.start()
            findViewById<ProgressBar>(R.id.loadingView).visibility = View.GONE
            // Marks the view as playing and informs playEvent; the loading indicator is hidden
            // first.
            playOrPause(true)
        }
        // On error the view is marked stopped and the error view is shown.
        player.setOnErrorListener { _, _, _ ->
            playOrPause(false, true)
            false
        }
        playerController = IjkPlayerController(player, object : IjkPlayerController.Event {
            // The controller supplies ready-formatted text and a progress value for the seek bar.
            override fun onUpdateTimeText(position: String, duration: String, progress: Int) {
                findViewById<TextView>(R.id.positionTextView).text = position
                findViewById<TextView>(R.id.durationTextView).text = duration
                findViewById<SeekBar>(R.id.seekBar).progress = progress
            }
        })
        // A tap on the view itself flips the controls and tells the controller which way they
        // went.
        setOnClickListener {
            setControlViewDisplay(!controlViewShown)
            if (controlViewShown) {
                playerController.onShow()
            } else {
                playerController.onHide()
            }
        }
        findViewById<ImageView>(R.id.playButton).setOnClickListener{
            playOrPause(true)
            playerController.play()
            // Starting playback hides the controls.
            setControlViewDisplay(false)
        }
        findViewById<ImageView>(R.id.pauseButton).setOnClickListener{
            playOrPause(false)
            playerController.pause()
        }
        player.setOnCompletionListener {
            // playOrPause(false) runs before the controls are shown, so setControlViewDisplay
            // picks the play button rather than pause.
            playOrPause(false)
            setControlViewDisplay(true)
            findViewById<SeekBar>(R.id.seekBar).progress = 0
            playerController.Completion()
        }
        findViewById<SeekBar>(R.id.seekBar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, human: Boolean) {
                // Only user drags seek, so progress set from onUpdateTimeText or on completion
                // does not seek back.
                if (human) {
                    playerController.onSeek(progress)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                playerController.onSeekStart()
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                playerController.onSeekStop()
            }
        })
    }

    @Throws(IOException::class)
    fun setDataSource(path: String) {
        // Resetting first lets the same view load another path, without the last one's error and
        // with the loading indicator. prepareAsync returns at once, and playback starts in the
        // prepared listener.
        findViewById<FrameLayout>(R.id.viewError).visibility = View.GONE
        findViewById<ProgressBar>(R.id.loadingView).visibility = View.VISIBLE
        player.reset()
        player.setDataSource(path)
        player.prepareAsync()
    }

    /**
     * Both are read straight from the player on each access.
     */
    val position: Long
        get() = player.currentPosition
    val duration: Long
        get() = player.duration

    private fun playOrPause(play: Boolean, error: Boolean = false) {
        isPlaying = play
        // Buttons change here only while controls show; otherwise setControlViewDisplay picks the
        // right one when they next appear.
        if (controlViewShown) {
            findViewById<ImageView>(R.id.playButton).visibility = if (play) View.GONE else View.VISIBLE
            findViewById<ImageView>(R.id.pauseButton).visibility = if (!play) View.GONE else View.VISIBLE
        }
        playEvent?.onPlayStatus(play)
        // The error view stays until the next setDataSource hides it.
        if (error) {
            findViewById<FrameLayout>(R.id.viewError).visibility = View.VISIBLE
        }
    }

    private fun setControlViewDisplay(display: Boolean) {
        findViewById<TextView>(R.id.positionTextView).visibility = if (display) VISIBLE else GONE
        findViewById<TextView>(R.id.durationTextView).visibility = if (display) VISIBLE else GONE
        findViewById<SeekBar>(R.id.seekBar).visibility = if (display) VISIBLE else GONE
        // Only the button matching isPlaying is changed; the other keeps whatever visibility it
        // had.
        if (isPlaying) {
            findViewById<ImageView>(R.id.pauseButton).visibility = if (display) VISIBLE else GONE
        } else {
            findViewById<ImageView>(R.id.playButton).visibility = if (display) VISIBLE else GONE
        }
        controlViewShown = display
    }

    fun release() {
        // The player is released first, then the controller.
        player.release()
        playerController.release()
    }


}
