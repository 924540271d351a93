/*
 * Wraps an ExoPlayer bound to a given PlayerView and reports preparation and play state through
 * Event. setSource sets a pending-prepare flag, calls onPrepare and prepares a progressive source.
 * The listener clears that flag on the first READY, calling onPrepareComplete(false), or on an
 * error, calling onPrepareComplete(true). After that, each READY state reports the play-when-ready
 * flag, and ENDED reports a stopped, finished state. release frees the player, so it must be the
 * last call.
 */
package m.mifan.exoplayer

import android.net.Uri
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import java.io.File

class ExoSimplePlayer(playerView: PlayerView, private val event:Event) {
    private val player = SimpleExoPlayer.Builder(playerView.context).build()
    private val dataSourceFactory = DefaultDataSourceFactory(playerView.context , "ExoSimplePlayer")
    private var isPlayEnd = false
    /**
     * This is true from setSource until the first READY or error, so onPrepareComplete fires once
     * per source.
     */
    private var isPrepare = false

    private val playerEvent = object : Player.EventListener{
        override fun onPlayerError(error: ExoPlaybackException) {
            super.onPlayerError(error)
            if(isPrepare) {
                isPrepare = false
                event.onPrepareComplete(true)
            }
        }

        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            super.onPlayerStateChanged(playWhenReady, playbackState)
            isPlayEnd = playbackState == Player.STATE_ENDED
            if(isPrepare && playbackState == Player.STATE_READY){
                isPrepare = false
                event.onPrepareComplete(false)
            }
            if(playbackState == Player.STATE_READY) {
                event.onPlayStatus(playWhenReady, false)
            }else if(playbackState == Player.STATE_ENDED){
                event.onPlayStatus(false, true)
            }

            println("========onPlayerStateChanged:$playWhenReady , $playbackState")
        }
    }

    init {
        player.addListener(playerEvent)
        playerView.player = player
    }

    fun setSource(path:String){
        isPrepare = true
        // Any path that does not start with http, in any letter case, is treated as a local file
        // path; https also matches the http test.
        val uri = if (!path.startsWith("http", true)) {
            Uri.fromFile(File(path))
        } else {
            Uri.parse(path)
        }
        val source = ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(uri)
        event.onPrepare()
        player.prepare(source)
    }

    fun play(){
        println("=== player.playWhenReady ${player.playWhenReady}")
        // When the last playback has ended, this moves back to the default position before play
        // resumes.
        if(player.playbackState == Player.STATE_ENDED){
            player.seekToDefaultPosition()
        }
        player.playWhenReady = true
    }
    fun pause(){
        player.playWhenReady = false
    }

    fun seek(positionMs:Long){
        player.seekTo(positionMs)
    }

    fun stop(){
        player.stop()
    }

    fun release(){
        player.removeListener(playerEvent)
        player.release()
    }

    fun isPlaying() : Boolean{
        println("====player.playbackState ${player.playbackState}")
        // This counts as playing whenever play was requested and playback has not ended, even
        // while buffering or idle.
        return player.playbackState != Player.STATE_ENDED && player.playWhenReady
    }

    fun getPosition():Long{
        return player.currentPosition
    }
    fun getDuration():Long{
        return player.duration
    }

    interface Event{
        fun onPlayStatus(play:Boolean, end:Boolean)
        fun onPrepare()
        fun onPrepareComplete(error:Boolean)
    }
}
