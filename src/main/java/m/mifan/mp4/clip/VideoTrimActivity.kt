/*
 * Lets the user choose a start and end point in a video, previews the choice in a player, and
 * writes the chosen span to a new MP4 file. The trim bar's seek callbacks turn handle fractions
 * into millisecond positions, pass them to the TimeLooper and seek the NicePlayer; the player's
 * play event starts or stops the looper and sets the end to the full duration on the first play.
 * The done button converts the range to whole seconds and runs MP4Clip.clip on a worker thread. On
 * success it rescans the output, broadcasts ACTION_SUCCESS and sets RESULT_CODE before closing.
 */
package m.mifan.mp4.clip

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.MediaScannerConnection
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ui.PlayerView
import java.io.File
import kotlin.concurrent.thread
import m.mifan.ui.widget.PressImageView
import m.mifan.mp4.clip.widget.VideoTrimRectView
import m.mifan.mp4.clip.widget.VideoTrimView

class VideoTrimActivity : Activity(), VideoTrimRectView.SeekChangeEvent {

    companion object {
        const val REQUEST_CODE = 101
        const val RESULT_CODE = 102

        private const val ACTION_SUCCESS = "m.mifan.mp4.clip.trim.success"

        /**
         * Reset to false in each onCreate; nothing in this class sets it to true.
         */
        var handlerResult = false

        /**
         * Matches the broadcast sent after a successful trim, so other components can register a
         * receiver with it.
         */
        @JvmStatic
        val callIntent = IntentFilter(ACTION_SUCCESS)

        @JvmStatic
        fun open(context: Context, path: String) {
            val intent = Intent(context, VideoTrimActivity::class.java)
            intent.putExtra("path", path)
            context.startActivity(intent)
        }

        /**
         * The fragment gets RESULT_CODE back for REQUEST_CODE only when a trim succeeds.
         */
        @JvmStatic
        fun openForResult(context: Fragment, path: String) {
            val intent = Intent(context.requireContext(), VideoTrimActivity::class.java)
            intent.putExtra("path", path)
            context.startActivityForResult(intent, REQUEST_CODE)
        }

    }

    private lateinit var player: NicePlayer

    /**
     * Both positions are in milliseconds; while both are still 0, no range has been chosen yet.
     */
    private var startPos = 0L

    private var endPos = 0L

    private lateinit var timeLooper: TimeLooper

    override fun onEndSeek(value: Float) {
        // The handle value is a fraction of the duration, so 0.25 on a 60000 ms video gives 15000
        // ms.
        endPos = (value * player.getDuration()).toLong()
        timeLooper.setEnd(endPos)
        updateDurationText()
        player.seek(endPos)
        println("===============endPos onEndSeek:${endPos}")
    }

    override fun onStartSeek(value: Float) {
        startPos = (value * player.getDuration()).toLong()
        timeLooper.setStart(startPos)
        updateDurationText()
        player.seek(startPos)
    }

    /**
     * After the end handle is released, playback jumps back to the start of the range so the
     * preview begins there.
     */
    override fun onEndSeekFinish() {
        player.seek(startPos)
    }

    override fun onSeek() {
        println("===onSeek")
        player.pause()
    }

    private fun updateDurationText() {
        var duration = endPos - startPos
        println("===============endPos updateDurationText:${endPos}")
        println("==============vv:${duration}")
        // Clamped to one second because forTime rounds to whole seconds: 400 ms would show 00:00
        // but is shown as 00:01.
        if (duration < 1000) duration = 1000
        findViewById<TextView>(R.id.viewTextDuration).text = forTime(duration)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_trim)
        handlerResult = false
        // A missing extra becomes an empty path, which shows the failure toast and closes.
        val path = intent?.getStringExtra("path") ?: ""
        if (path.isEmpty()) {
            Toast.makeText(this, R.string.video_trim_op_failed, Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        val player = NicePlayer()
        this.player = player
        player.with(findViewById<PlayerView>(R.id.viewPlayer))
        timeLooper = TimeLooper(player)
        player.playEvent = object : NicePlayer.PlayerEvent {
            override fun onPlayEvent(play: Boolean) {
                if (play) {
                    // Only on the first play, before either handle has moved, does the end become
                    // the full duration.
                    if (endPos == 0L && startPos == 0L) {
                        endPos = player.getDuration()
                        findViewById<TextView>(R.id.viewTextDuration).text =
                            forTime(player.getDuration())
                    }
                    timeLooper.start()
                    println("===============endPos onPlayEvent:${endPos}")
                } else {
                    timeLooper.stop()
                }
            }

        }
        player.loadSource(File(path))
        findViewById<VideoTrimView>(R.id.viewVideoTrim).setVideo(path)
        findViewById<VideoTrimView>(R.id.viewVideoTrim).setSeekChangeEvent(this)
        println("===============path:${path}")
        findViewById<PressImageView>(R.id.viewActionDone).setOnClickListener {
            println("===============endPos:${endPos}")
            println("===============player.duration:${player.getDuration()}")
            // If the range is the whole video, no file is written and the screen just closes.
            if (startPos != 0L || endPos != player.getDuration()) {
                // Integer division truncates, so 2500 to 9800 ms trims seconds 2 to 9; an end of 0
                // s falls back to start plus one.
                var st = startPos / 1000
                var ed = endPos / 1000
                if (ed <= 0) ed = st + 1
                trim(path, st.toInt(), ed.toInt())
                return@setOnClickListener
            }
            finish()
        }
        findViewById<PressImageView>(R.id.viewActionClose).setOnClickListener {
            finish()
        }
    }

    private fun trim(path: String, startSec: Int, endSec: Int) {
        findViewById<FrameLayout>(R.id.viewLoading).visibility = View.VISIBLE
        val newPath = makeOutMP4FilePath(path)
        // The clip runs off the main thread, and every view and result change goes through
        // runOnUiThread.
        thread {
            val code = MP4Clip.clip(path, newPath, startSec, endSec)
            // A non-zero code means the clip failed, so any partial output file is removed.
            if (code != 0) {
                File(newPath).delete()
            }
            runOnUiThread {
                findViewById<FrameLayout>(R.id.viewLoading).visibility = View.GONE
                Toast.makeText(
                    this,
                    if (code == 0) R.string.video_trim_op_successful else R.string.video_trim_op_failed,
                    Toast.LENGTH_SHORT
                ).show()

                if (code == 0) {
                    // Makes the new file visible to media apps without waiting for a full rescan.
                    MediaScannerConnection.scanFile(applicationContext, arrayOf(newPath), null, null)

                    sendBroadcast(Intent(ACTION_SUCCESS))

                    setResult(RESULT_CODE)
                }

                finish()
            }
        }
    }

    /**
     * The new name is the base name plus "_trim" and a count plus the old suffix, e.g. /a/clip.mp4
     * becomes /a/clip_trim1.mp4.
     */
    private fun makeOutMP4FilePath(inPath: String): String {
        var path = inPath
        val suffixIndex = inPath.lastIndexOf(".")
        if (suffixIndex != -1) {
            var suffix = inPath.substring(suffixIndex)
            path = inPath.substring(0, suffixIndex) + "_trim" + getPathFileSizeByName(
                inPath
            ) + suffix
        }
        return path
    }

    // Counts the files in the same folder whose names contain this file's base name
    private fun getPathFileSizeByName(path: String): Int {
        try {
            val name = path.split("/").last()
            val parent = File(path).getParentFile()
            val endIndex = name.lastIndexOf(".")
            // A null parent or a folder that cannot be listed skips straight to 0; an error while
            // counting returns the tally so far.
            parent?.listFiles()?.let { files ->
                var index = 0
                try {
                    files.forEach {
                        // The source file and earlier trims match too, so the number grows: a
                        // folder with clip.mp4 and clip_trim1.mp4 gives 2.
                        if (it.name.contains(name.substring(0, endIndex))) {
                            index++
                        }
                    }
                    return index
                } catch (e: Exception) {
                    e.printStackTrace()
                    return index
                } catch (t: Throwable) {
                    return index
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } catch (ignored: Throwable) {
        }
        return 0
    }

    override fun onDestroy() {
        super.onDestroy()
        player.releasePlayer()
        timeLooper.stop()
    }

    // Formats milliseconds as mm:ss, or h:mm:ss when at least an hour
    fun forTime(time: Long): String {
        // Rounds to the nearest second and treats C.TIME_UNSET as 0; for example 3725400 ms
        // becomes 3725 s, shown as "1:02:05".
        val totalSeconds = ((if (time == C.TIME_UNSET) 0 else time) + 500) / 1000
        val seconds = totalSeconds % 60
        val minutes = totalSeconds / 60 % 60
        val hours = totalSeconds / 3600
        return if (hours > 0) {
            String.format("%d:%02d:%02d", hours, minutes, seconds)
        } else {
            String.format("%02d:%02d", minutes, seconds)
        }
    }
}
