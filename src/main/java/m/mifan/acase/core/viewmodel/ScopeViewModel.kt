/*
 * Gives each view model a main-thread coroutine scope whose uncaught failures go to onError and
 * which release cancels; the supervisor job keeps one failed child from cancelling its siblings.
 */
package m.mifan.acase.core.viewmodel

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob

open class ScopeViewModel(lifecycleOwner: LifecycleOwner, context: Context) :
    LifecycleViewModel(lifecycleOwner, context) {
  private val job = SupervisorJob()
  private val errorHandler: CoroutineExceptionHandler =
    CoroutineExceptionHandler { _, throwable -> onError(throwable) }
  val scope: CoroutineScope = CoroutineScope(Dispatchers.Main + job + errorHandler)

  protected open fun onError(throwable: Throwable) {
    throwable.printStackTrace()
  }

  override fun release() {
    super.release()
    // After this, coroutines launched in scope are cancelled at once.
    job.cancel()
  }

  fun Job.onError(block: (Throwable) -> Unit) {
    // Only report completions that carry a cause
    invokeOnCompletion { if (it != null) block(it) }
  }

  fun Job.onCompletion(block: () -> Unit) {
    // Runs on success, failure and cancellation alike, since the cause is ignored.
    invokeOnCompletion { block() }
  }

}
