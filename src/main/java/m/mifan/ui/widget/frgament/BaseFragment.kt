package m.mifan.ui.widget.frgament

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment

/**
 * Inflates [layout] and calls [onViewInit] once the view exists; [onFragmentResume] runs whenever the fragment
 * comes into sight: on resume while not hidden, and when shown again.
 */
abstract class BaseFragment : Fragment() {

    @LayoutRes
    abstract fun layout(): Int

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(layout(), container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        onViewInit()
    }

    open fun onViewInit() {
    }

    fun <T : View> findViewById(@IdRes id: Int): T = requireView().findViewById(id)

    fun isFragmentVisible(): Boolean = isResumed && !isHidden

    open fun onFragmentResume() {
    }

    override fun onResume() {
        super.onResume()
        if (!isHidden) onFragmentResume()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden && isResumed) onFragmentResume()
    }
}
