/*
 * Routes Back to onBackPressed only while hookBackPressed(true) is in effect, since the callback
 * starts disabled. Registering it with the fragment as owner keeps it active only while the
 * fragment is started and removes it when the fragment is destroyed.
 */
package m.mifan.ui.widget.frgament

import android.os.Bundle
import androidx.activity.OnBackPressedCallback

/**
 * While hooked, Back goes to [onBackPressed] instead of the activity.
 */
abstract class OnBackPressedFragment : BaseFragment() {
    private val backPressedCallback = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() = onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requireActivity().onBackPressedDispatcher.addCallback(this, backPressedCallback)
    }

    fun hookBackPressed(hook: Boolean) {
        backPressedCallback.isEnabled = hook
    }

    open fun onBackPressed() {
    }
}
