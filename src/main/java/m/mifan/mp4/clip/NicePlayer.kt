/*
 * Creates an ExoPlayer the first time with() receives a PlayerView, sets it to play when ready,
 * and binds it to that view. Later with() calls only rebind the same player. URL strings or Files
 * are prepared as progressive media through a file data source. The class listens to its own
 * player and forwards READY as the play-when-ready flag, and ENDED as false, to playEvent. The
 * playback and loading methods need with() to have run first, since they use the lateinit player.
 */
package m.mifan.mp4.clip

import android.content.Context
import android.net.Uri
import android.util.Pair
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.FileDataSourceFactory
import java.io.File

/**
 * 目标为一个PlayerView
 * */
open class NicePlayer : Player.EventListener{

    private lateinit var player: ExoPlayer

    /** 播放事件 */
    var playEvent: PlayerEvent? = null

    interface PlayerEvent {
        /** 播放状态的回调 */
        fun onPlayEvent(play: Boolean)
    }

    fun isAttachToView(): Boolean {
        // This relies on the lateinit check, so it is true only after the first with() call.
        return ::player.isInitialized
    }

    private fun makePlayer(context: Context) {
        player = SimpleExoPlayer.Builder(context).build()
        player.addListener(this)
        // Play-when-ready is set before any source is loaded, so a source prepared later starts
        // playing as soon as it is ready.
        start()
    }

    fun releasePlayer() {
        if(::player.isInitialized) {
            player.removeListener(this)
            player.release()
        }
    }

    fun with(playerView: PlayerView) {
        if(!::player.isInitialized) {
            makePlayer(playerView.context)
            // The error provider is installed only when the player is created, and it shows each
            // error as its string form with code 1.
            playerView.setErrorMessageProvider { e ->
                Pair.create(
                    1,
                    "$e"
                )
            }
        }
        playerView.player = player
    }

    fun getPosition() = player.currentPosition
    fun getDuration() = player.duration
    fun start(){
        player.playWhenReady = true
    }
    fun pause(){
       player.playWhenReady = false
    }
    fun seek(positionMs: Long){
        player.seekTo(positionMs)
    }

    private val dataSourceFactory: FileDataSourceFactory by lazy(LazyThreadSafetyMode.NONE) { FileDataSourceFactory() }

    fun loadSource(url: String){
        val uri = Uri.parse(url)
        val source = ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(uri)
        player.prepare(source)
    }
    fun loadSource(file: File){
        val uri = Uri.fromFile(file)
        val source = ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(uri)
        println("===============uri:$uri")
        player.prepare(source)
    }

    protected open fun onRelease() {
        releasePlayer()
    }

    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        if(playbackState == Player.STATE_READY){
            playEvent?.onPlayEvent(playWhenReady)
        }
        if(playbackState == Player.STATE_ENDED){
            playEvent?.onPlayEvent(false)
        }
    }
}
