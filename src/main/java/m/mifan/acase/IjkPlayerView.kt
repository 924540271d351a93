/*
 * A SurfaceView that owns one IjkMediaPlayer, sets it up for low-latency streaming, and reports
 * its lifecycle through an optional LiveStreamPlayerEvent. Once the surface exists it is handed to
 * the player. play() resets the player when needed, applies the options again, sets the URL and
 * prepares asynchronously, and start-on-prepared then starts playback. An error with code -10000
 * schedules retryPlay on the view's message queue, which rebuilds the player on the same source.
 * Detaching the view cancels any pending retry and releases the player.
 */
package m.mifan.acase

import android.annotation.SuppressLint
import android.content.Context
import android.view.SurfaceHolder
import android.view.SurfaceView
import m.mifan.acase.core.LiveStreamPlayerEvent
import tv.danmaku.ijk.media.player.IjkMediaPlayer

@SuppressLint("ViewConstructor")
internal class IjkPlayerView(
    context: Context,
    private val tcpMode: Boolean = false,
    private val mute: Boolean = false,
    private val event: LiveStreamPlayerEvent?
) : SurfaceView(context) {
    private val ijkMediaPlayer = IjkMediaPlayer()
    /**
     * True while a retry is scheduled. The completion listener skips onPlayComplete(false) during
     * that time.
     */
    private var retry = false
    /**
     * Set by stop() and cleared at the end of play(), so the next play resets the player even when
     * no data source is stored.
     */
    private var isStop = false
    /**
     * Counts retries since the last play(). retryPlay increments it and play() resets it to 0.
     */
    private var retryCount = 0
    /**
     * A single shared instance, so removeCallbacks can cancel a queued retry before a new one is
     * posted and on detach.
     */
    private val retryRunnable = Runnable { retryPlay() }
    init {
        holder.addCallback(object : SurfaceHolder.Callback {

            override fun surfaceCreated(holder: SurfaceHolder) {
                // The player renders only once it has this surface. Size changes and destruction
                // are ignored.
                ijkMediaPlayer.setSurface(holder.surface)
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

            override fun surfaceDestroyed(holder: SurfaceHolder) {}
        })

        // play() and retryPlay apply these options again after every reset().
        lowDelayConf()
        ijkMediaPlayer.setOnCompletionListener {
            println("==========ijkMediaPlayer Completion")
            if (!retry) {
                event?.onPlayComplete(false)
            }
        }
        ijkMediaPlayer.setOnErrorListener { mp, what, extra ->
            println("==========ijkMediaPlayer Error $what")
            // Error -10000 is retried after a delay, at most five times
            if (what == -10000 && retryCount < 5) {
                // The flag is set before posting, so a completion that arrives while the retry
                // waits is not reported as a normal end.
                retry = true
                removeCallbacks(retryRunnable)
                postDelayed(retryRunnable, 1500)
                return@setOnErrorListener false
            }
            // Any other code, or a -10000 arriving when retryCount is already 5, ends playback
            // with an error report. After play(): the first error leads to retry 1, and the sixth
            // error fails for good.
            retry = false
            event?.onPlayComplete(true)
            false
        }
        ijkMediaPlayer.setOnPreparedListener {
            println("==========ijkMediaPlayer Prepared")
            event?.onFirstFrameRender()
        }
    }

    private fun lowDelayConf() {
        ijkMediaPlayer.setOption(
            IjkMediaPlayer.OPT_CATEGORY_FORMAT,
            "fflags",
            "nobuffer"
        )
        ijkMediaPlayer.setOption(
            IjkMediaPlayer.OPT_CATEGORY_FORMAT,
            "analyzemaxduration",
            0
        )
        ijkMediaPlayer.setOption(
            IjkMediaPlayer.OPT_CATEGORY_FORMAT,
            "flush_packets",
            1
        )
        ijkMediaPlayer.setOption(
            IjkMediaPlayer.OPT_CATEGORY_FORMAT,
            "probesize",
            200
        )
        ijkMediaPlayer.setOption(
            IjkMediaPlayer.OPT_CATEGORY_PLAYER,
            "start-on-prepared",
            1
        ) // Set start-on-prepared to 1 so the player plays as soon as it gets prepared
        ijkMediaPlayer.setOption(
            IjkMediaPlayer.OPT_CATEGORY_PLAYER,
            "packet-buffering",
            0
        ) // Set buffering mode to None
        ijkMediaPlayer.setOption(
            IjkMediaPlayer.OPT_CATEGORY_PLAYER,
            "infbuf",
            1
        ) // Start reading the input as quickly as possible, regardless of how fast the consumer is reading it
        ijkMediaPlayer.setOption(
            IjkMediaPlayer.OPT_CATEGORY_PLAYER,
            "framedrop",
            1
        ) // Don't waste time on displaying old frames
        ijkMediaPlayer.setOption(
            IjkMediaPlayer.OPT_CATEGORY_PLAYER,
            "no_delay",
            0
        )
        ijkMediaPlayer.setOption(
            IjkMediaPlayer.OPT_CATEGORY_CODEC,
            "flags",
            "low_delay"
        )
        ijkMediaPlayer.setOption(
            IjkMediaPlayer.OPT_CATEGORY_FORMAT,
            "dns_cache_clear",
            1
        )
        if (mute) {
            ijkMediaPlayer.setOption(
                IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                "an",
                1
            ) // disable audio
        }
        if (tcpMode) {
            // Makes RTSP carry its media over TCP instead of UDP.
            ijkMediaPlayer.setOption(
                IjkMediaPlayer.OPT_CATEGORY_FORMAT,
                "rtsp_transport",
                "tcp"
            )
        }
    }

    private fun retryPlay() {
        println("==@play retry ${++retryCount}")
        // The retry is no longer pending, so a later end of the stream is reported again.
        retry = false
        // If the player is already playing again, for example after a new play(), the retry does
        // nothing.
        if (ijkMediaPlayer.isPlaying) {
            return
        }
        println("==@play retry a")
        // The source to repeat is read back from the player itself. If none is stored, the retry
        // ends without reporting anything.
        val source = ijkMediaPlayer.dataSource ?: return
        if (source.isEmpty()) {
            return
        }
        println("==@play retry b")
        try {
            // Same sequence as play(): reset to idle, reattach the surface, apply the options
            // again, then prepare.
            ijkMediaPlayer.reset()
            ijkMediaPlayer.setSurface(holder.surface)
            lowDelayConf()
            ijkMediaPlayer.dataSource = source
            ijkMediaPlayer.prepareAsync()
        } catch (e: Exception) {
            e.printStackTrace()
            // A failure while rebuilding is reported as an error end, and no further retry
            // follows.
            event?.onPlayComplete(true)
        }

    }


    fun play(url: String) {
        retryCount = 0
        retry = false
        println("==@play 1")
        // A play call while the player is already playing is ignored, even for a different url.
        if (ijkMediaPlayer.isPlaying) {
            return
        }
        println("==play $url")
        println("==@play 2 $isStop")
        // This fires before the try, so a failed attempt produces onPlayPrepare followed by
        // onPlayComplete(true).
        event?.onPlayPrepare()
        try {
            // After stop(), completion, an error or a play still preparing, the player must go back
            // to idle before a new source. A first play on a fresh player skips the reset.
            if (isStop || ijkMediaPlayer.dataSource != null) {
                ijkMediaPlayer.reset()
                ijkMediaPlayer.setSurface(holder.surface)
                lowDelayConf()
            }
            ijkMediaPlayer.dataSource = url
            ijkMediaPlayer.prepareAsync()
        } catch (e: Exception) {
            e.printStackTrace()
            println("==@play 2 $e")
            event?.onPlayComplete(true)
        }
        // Reached after a failure too, so any play() call clears the stop flag.
        isStop = false
    }

    fun stop() {
        isStop = true
        println("==stop")
        // The player keeps its source while stopped. isStop makes the next play() reset it first.
        ijkMediaPlayer.stop()
    }

    fun isPlaying(): Boolean {
        return this.ijkMediaPlayer.isPlaying
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // The queued retry is removed before release, so retryPlay cannot run from this queue on a
        // released player.
        removeCallbacks(retryRunnable)
        ijkMediaPlayer.release()
    }
}
