/*
 * Adds a typed event listener set by initialize; reading event before initialize throws, since the
 * property is lateinit.
 */
package m.mifan.acase.core.viewmodel

import android.content.Context
import androidx.lifecycle.LifecycleOwner

@Suppress("MemberVisibilityCanBePrivate")
open class EventCaseViewModel<E : CaseViewModel.Event>(lifecycleOwner: LifecycleOwner, context: Context) : CaseViewModel(lifecycleOwner, context) {
    lateinit var event: E
        protected set

    open fun initialize(event: E) {
        this.event = event
    }

}
