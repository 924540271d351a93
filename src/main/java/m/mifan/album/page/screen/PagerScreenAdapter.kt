/*
 * Connects ViewPager page events to PageScreen callbacks. instantiateItem adds the subclass's view
 * at full size and marks it hidden. setPrimaryItem fires onScreenCreate once per container, then
 * moves visibility from the previous primary screen to the new one. destroyItem fires
 * onScreenDestroy, removes the view and passes it to onRemoveScreen. The last primary screen is
 * remembered so dispatchScreenVisibleEvent can re-send visibility to that page alone.
 */
package m.mifan.album.page.screen

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter

abstract class PagerScreenAdapter : PagerAdapter() {

    private var lastScreen: PageScreen? = null

    internal fun dispatchScreenVisibleEvent(visible: Boolean) {
        lastScreen?.onScreenVisible(visible)
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        // instantiateItem returns the view itself as the page key, so comparing the two is enough.
        return obj == view
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val screen = getPageScreen(container.context, position)
        container.addView(screen, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        (screen as PageScreen).onScreenVisible(false)
        return screen
    }

    override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) {
        super.setPrimaryItem(container, position, obj)

        val curScreen = obj as PageScreen
        if (lastScreen != curScreen) {
            // The tag marks a screen that has already received onScreenCreate for this container
            if ((obj as View).tag != container) {
                (obj as View).tag = container
                curScreen.onScreenCreate()
            }
            lastScreen?.onScreenVisible(false)
            curScreen.onScreenVisible(true)
            lastScreen = curScreen
        }
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        val screen = obj as PageScreen
        screen.onScreenDestroy()
        container.removeView(obj as View)

        onRemoveScreen(screen, position)
    }

    protected open fun onRemoveScreen(screen: PageScreen, position: Int) {

    }

    abstract fun getPageScreen(context: Context, position: Int): View?
}
