/*
 * Delivery is synchronous on the broadcasting thread, in registration order. Observers are matched
 * by function reference, so one function added twice is called twice, and each destroy removes one
 * copy.
 */
package m.mifan.album

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Album file changes for every screen that observes, stopped ones included; an observer leaves at
 * ON_DESTROY.
 */
object AlbumEventManager {
    abstract class AlbumEvent {
        class FileAdd(val pathList: List<String>) : AlbumEvent()
        class FileRemove(val pathList: List<String>, val remote: Boolean) : AlbumEvent()
        class StudioFileAdd(val path: String) : AlbumEvent()
    }

    private val observers = arrayListOf<(AlbumEvent) -> Unit>()

    fun broadcast(event: AlbumEvent) {
        // Iterates a copy, so an observer may join or leave during delivery.
        observers.toList().forEach { it.invoke(event) }
    }

    fun observe(lifecycle: Lifecycle, observer: (AlbumEvent) -> Unit) {
        lifecycle.addObserver(object : LifecycleEventObserver {
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                if (event == Lifecycle.Event.ON_DESTROY) {
                    observers.remove(observer)
                    // Also removes this lifecycle hook, so it fires once.
                    source.lifecycle.removeObserver(this)
                }
            }
        })
        observers.add(observer)
    }
}
