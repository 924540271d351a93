package m.mifan.acase.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Counts seconds in [scope] from [start] (negative gives 0), calling [onTick] with each value; the
 * count wraps to 0 at [max] when it is above 0 (loop recording).
 */
class Timer(private val scope: CoroutineScope, private val start: Int, private val max: Int, private val onTick: (Int) -> Unit) {
    private var job: Job? = null

    fun start() {
        job = scope.launch {
            var value = start.coerceAtLeast(0)
            while (isActive) {
                onTick(value)
                delay(1000)
                value++
                if (max in 1..value) value = 0
            }
        }
    }

    fun stop() {
        job?.cancel()
    }
}
