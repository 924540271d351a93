/*
 * Exposes a single IjkPlayerView through the LiveStreamPlayer interface, holding it only through a
 * weak reference. attach builds the view on its first call and adds it to the given ViewGroup,
 * while any later call adds a white placeholder TextView instead. play, stop and isPlaying pass
 * through to that view. They do nothing, and isPlaying returns false, once release() has cleared
 * the reference or the view has been garbage-collected.
 */
package m.mifan.acase

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.lang.ref.WeakReference
import m.mifan.acase.core.LiveStreamPlayer
import m.mifan.acase.core.LiveStreamPlayerEvent

class GeneralLiveStreamPlayer @JvmOverloads constructor(private val tcpMode: Boolean = true) :
    LiveStreamPlayer {
    private var playerView: WeakReference<IjkPlayerView>? = null
    override fun attach(viewGroup: ViewGroup, mute: Boolean, event: LiveStreamPlayerEvent?) {
        var view: View? = getView(viewGroup.context, mute, event)
        if (view == null) {
            view = TextView(viewGroup.context)
            view.text = "player view = null"
            view.setTextColor(Color.WHITE)
        }
        viewGroup.addView(view)
    }

    override fun play(url: String) {
        println("===========liveStreamPlay")
        playerView?.get()?.play(url)
    }

    override fun stop() {
        println("===========liveStreamStop")
        this.playerView?.get()?.stop()
    }



    override fun isPlaying(): Boolean {
        return this.playerView?.get()?.isPlaying() ?: false
    }

    override fun release() {
        // This drops only the reference. The view releases its own native player when it is
        // detached from its window.
        this.playerView = null
    }

    private fun getView(
        context: Context,
        mute: Boolean,
        event: LiveStreamPlayerEvent?
    ): View? {
        var view: View? = null
        if (this.playerView == null) {
            view = IjkPlayerView(context, tcpMode, mute, event)
            this.playerView = WeakReference(view)
        }
        return view
    }
}
