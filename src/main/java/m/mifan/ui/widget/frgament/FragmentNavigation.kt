package m.mifan.ui.widget.frgament

import android.os.Bundle
import androidx.annotation.IdRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomnavigation.BottomNavigationView

/**
 * Shows one fragment per id in [containerId], made by [factory] the first time and tagged by its id, so that
 * after recreation the restored fragments are found again instead of being made twice. The others are hidden.
 */
class FragmentNavigation(
    private val fm: FragmentManager,
    @IdRes private val containerId: Int,
    private val factory: (Int) -> Fragment
) {
    private var currentId = 0

    val currentFragment: Fragment?
        get() = fm.findFragmentByTag(tag(currentId))

    val fragments: List<Fragment>
        get() = fm.fragments.filter { it.id == containerId }

    /**
     * Selecting an item navigates to its id; the id saved by [save], else [defaultId], is selected first.
     */
    fun attach(nav: BottomNavigationView, savedInstanceState: Bundle?, defaultId: Int): FragmentNavigation {
        nav.setOnNavigationItemSelectedListener {
            navigate(it.itemId)
            true
        }
        nav.selectedItemId = savedInstanceState?.getInt(KEY_ID, defaultId) ?: defaultId
        return this
    }

    fun navigate(id: Int) {
        val transaction = fm.beginTransaction()
        val target = fm.findFragmentByTag(tag(id)) ?: factory(id).also { transaction.add(containerId, it, tag(id)) }
        fragments.filter { it !== target }.forEach { transaction.hide(it) }
        transaction.show(target).commitNow()
        currentId = id
    }

    fun save(outState: Bundle) {
        outState.putInt(KEY_ID, currentId)
    }

    private fun tag(id: Int) = "FragmentNavigation:$id"

    companion object {
        const val KEY_ID = "FragmentNavigation:id"
    }
}
