/*
 * Contract for a player that shows a URL's live stream in a ViewGroup.
 */
package m.mifan.acase.core

import android.view.ViewGroup

interface LiveStreamPlayer {
    fun attach(viewGroup: ViewGroup, mute: Boolean, event: LiveStreamPlayerEvent?)
    fun play(url: String)
    fun stop()
    fun isPlaying(): Boolean
    fun release()
}
