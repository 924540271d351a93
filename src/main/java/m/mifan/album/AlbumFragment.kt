/*
 * Base screen for a tabbed album. onViewInit builds AlbumPagerScreenAdapter from the subclass's
 * tab names, data source and placeholder icon, then binds it to the view pager and tab layout.
 * Picks reported by the adapter build up in a set that is created on the first pick and dropped
 * when the picker is hidden, and each change reports the new count through onMediaPickSizeChange.
 * adapter exists only after onViewInit: removeChange and downloadChange check for it, while
 * reload, cancelAlbumMediaLoadJob and showMediaPicker assume it is there.
 */
package m.mifan.album

import androidx.lifecycle.lifecycleScope

import com.google.android.material.tabs.TabLayout

import m.mifan.album.model.BaseMediaItem
import m.mifan.album.model.GroupList
import m.mifan.album.model.MediaDataSource
import m.mifan.album.page.AlbumPageScreenCallback
import m.mifan.album.page.AlbumPagerScreenAdapter
import m.mifan.album.page.MediaItemBuilder
import m.mifan.ui.widget.ViewPagerX
import m.mifan.ui.widget.frgament.OnBackPressedFragment

abstract class AlbumFragment<T : BaseMediaItem> : OnBackPressedFragment(), AlbumPageScreenCallback<T>,
    MediaItemBuilder, GroupList.GroupIdBuilder<T> {

    private lateinit var viewPager: ViewPagerX
    internal lateinit var adapter: AlbumPagerScreenAdapter<T>
    /**
     * null means no pick session is active. Using a set means a repeated pick of the same item is
     * counted once.
     */
    private var pickItems: MutableSet<T>? = null

    open val extraLoadParam: Any = ""
    open val emptyPlaceholderIcon: Int = -1

    override fun layout(): Int {
        return R.layout.frg_default_album
    }

    abstract fun getDataSource(): MediaDataSource<T>

    abstract val names: IntArray

    override fun onViewInit() {
        super.onViewInit()
        viewPager = findViewById(R.id.viewAlbumViewPager)
        val tabLayout = findViewById<TabLayout>(R.id.viewAlbumTabLayout)

        adapter = AlbumPagerScreenAdapter(
            requireContext(),
            viewLifecycleOwner.lifecycleScope,
            names,
            emptyPlaceholderIcon,
            3,
            extraLoadParam,
            this,
            this,
            getDataSource(),
            this
        )
        viewPager.adapter = adapter
        // The tabs take their titles and count from the adapter set just before this line.
        tabLayout.setupWithViewPager(viewPager)
    }

    fun cancelAlbumMediaLoadJob() {
        adapter.cancelLoadAlbumMediaJob()
    }

    fun reload() {
        adapter.reload()
    }

    protected open fun onMediaPickSizeChange(size: Int) {

    }

    /**
     * Returns a snapshot list copy, or an empty list when nothing is picked.
     */
    val selectedMediaItems: List<T> get() {
        return pickItems?.toList() ?: emptyList()
    }

    fun removeChange(pathList: List<String>) {
        // Changes that arrive before the view is built, or with an empty list, are ignored.
        if (pathList.isNotEmpty() && this::adapter.isInitialized) {
            adapter.submitRemoveStateChange(pathList)
        }
    }

    fun downloadChange(pathList: List<String>) {
        if (pathList.isNotEmpty() && this::adapter.isInitialized) {
            adapter.submitDownloadStateChange(pathList)
        }
    }

    open fun showMediaPicker(show: Boolean) {
        adapter.showMediaPicker(show)
        // Hiding the picker discards the selection, so the next pick starts a new set.
        if (!show) {
            pickItems?.clear()
            pickItems = null
        }
    }

    override fun onMediaPickChange(media: T, pick: Boolean) {
        println("onMediaPickChange[$media] ,pick=${pick}")
        if (pickItems == null) {
            pickItems = mutableSetOf()
        }
        pickItems?.let {
            if (pick) {
                it.add(media)
            } else {
                it.remove(media)
            }
            onMediaPickSizeChange(it.size)
        }
    }

    override fun onMediaPickChange(mediaList: List<T>, pick: Boolean) {
        // Removing items that are not in the set has no effect. The size reported is the size
        // after the change.
        val items = pickItems ?: mutableSetOf<T>().also { pickItems = it }
        if (pick) items.addAll(mediaList) else items.removeAll(mediaList)
        onMediaPickSizeChange(items.size)
    }

    override fun onMediaPreview(mediaList: List<T>, index: Int) {

    }
}
