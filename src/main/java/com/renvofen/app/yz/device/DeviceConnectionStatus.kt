/*
 * Broadcasts the device connection state to listeners tied to a lifecycle owner; connected and
 * disconnect call every listener, in registration order, with true or false.
 */
package com.renvofen.app.yz.device

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

object DeviceConnectionStatus {
    private val callbacks = arrayListOf<(Boolean) -> Unit>()

    fun connected() {
        callbacks.forEach { it.invoke(true) }
    }

    fun disconnect() {
        callbacks.forEach { it.invoke(false) }
    }

    fun observed(lifecycleOwner: LifecycleOwner, callback: ((connected: Boolean) -> Unit)) {
        if (callbacks.contains(callback)) {
            return
        }

        // The listener is removed on ON_DESTROY, and a callback instance already in the list is
        // not added a second time.
        lifecycleOwner.lifecycle.addObserver(object : LifecycleEventObserver {
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                if (event == Lifecycle.Event.ON_DESTROY) {
                    println("====remove callback:${callbacks.remove(callback)} ,$callback")
                    source.lifecycle.removeObserver(this)
                }
            }
        })
        callbacks.add(callback)
    }
}
