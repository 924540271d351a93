package m.mifan.acase.core.viewmodel

import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Hands its owner's lifecycle events to [onLifecycleChange] and releases itself when the owner is
 * destroyed.
 */
open class LifecycleViewModel(protected val lifecycleOwner: LifecycleOwner, protected val context: Context) {
    private val observer = LifecycleEventObserver { _, event ->
        onLifecycleChange(event)
        if (event == Lifecycle.Event.ON_DESTROY) release()
    }

    init {
        lifecycleOwner.lifecycle.addObserver(observer)
    }

    protected open fun onLifecycleChange(event: Lifecycle.Event) {}

    open fun release() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
