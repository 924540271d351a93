/*
 * Adapts IjkPlayer listener callbacks into one lambda taking an integer event code and a
 * percentage. Prepared, completion and error send 1, 2 and 3. Three specific info codes send 4 to
 * 6, and buffering updates send 7 with the buffer percentage. Every other event passes 0 as the
 * percentage.
 */
package m.mifan.player

import tv.danmaku.ijk.media.player.IMediaPlayer

class IjkComponentListener(private val event: (event: Int, percent: Int) -> Unit) :
    IMediaPlayer.OnInfoListener,
    IMediaPlayer.OnCompletionListener,
    IMediaPlayer.OnPreparedListener,
    IMediaPlayer.OnErrorListener, IMediaPlayer.OnBufferingUpdateListener {
    override fun onPrepared(mp: IMediaPlayer?) {
        event(1, 0)
    }

    override fun onCompletion(mp: IMediaPlayer?) {
        event(2, 0)
    }

    override fun onError(mp: IMediaPlayer?, what: Int, extra: Int): Boolean {
        event(3, 0)
        // Returning true reports the error as handled by this listener.
        return true
    }

    override fun onInfo(mp: IMediaPlayer?, what: Int, extra: Int): Boolean {

        // Map ijk info codes to player states; -1 means no state change
        val state = when (what) {
            3 -> 4
            701 -> 5
            702 -> 6
            else -> -1
        }


        if (state != -1) {
            event(state, 0)
        }
        println("==========onInfo:${what}")

        return true
    }

    override fun onBufferingUpdate(mp: IMediaPlayer?, percent: Int) {
        println("===============onBufferingUpdate:${percent}")
        event(7, percent)
    }
}
