/*
 * Shows one album page as a grid of media items in a RecyclerView, with a centered spinner while
 * the first page loads and an icon placeholder when page 0 comes back empty. Loading runs as a
 * coroutine in the given lifecycle scope: loadMedia cancels the previous job, fetches a page from
 * the data source for this page's id and extra value, and then appends it to the adapter, clearing
 * the adapter first on reload. When the data source enables page loading, the adapter asks for
 * more pages through a lambda that calls loadMedia. Nothing loads until onScreenCreate attaches
 * the adapter and layout manager and requests page 0.
 */
package m.mifan.album.page

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import m.mifan.album.AlbumGridlayoutManager
import m.mifan.album.model.BaseMediaItem
import m.mifan.album.model.GroupList
import m.mifan.album.model.MediaDataSource
import m.mifan.album.page.screen.AlbumPageScreen
import m.mifan.album.page.screen.PageScreen
import m.mifan.ui.widget.dp

internal class AlbumPageScreenLayout<T : BaseMediaItem>(context: Context,
                                                        private val scope: LifecycleCoroutineScope,
                                                        private val param: PageParam,
                                                        private val itemBuilder: MediaItemBuilder,
                                                        private val dataSource : MediaDataSource<T>,
                                                        private val groupIdBuilder: GroupList.GroupIdBuilder<T>,
                                                        private val callback: AlbumPageScreenCallback<T>): FrameLayout(context), PageScreen, AlbumPageScreen {

    private val recyclerView = RecyclerView(context).also {
        addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }
    private lateinit var adapter : MediaListScreenAdapter<T>

    /**
     * Only the latest load is kept: starting a new one cancels this one, so a slow earlier page
     * cannot arrive after a reload.
     */
    private var lastJob : Job? = null

    private var loadingView : View? = null

    init {
        adapter = if(dataSource.isEnablePageLoad()) {
            MediaListScreenAdapter(itemBuilder, groupIdBuilder, callback) { page ->
                loadMedia(page)
            }
        } else {
            MediaListScreenAdapter(itemBuilder, groupIdBuilder, callback)
        }
        adapter.showMediaPicker(param.picker)
    }

    /**
     * Hiding does nothing when no spinner exists, and showing adds a new ProgressBar centered over
     * the grid.
     */
    private fun setLoadingView(loading: Boolean) {
        if (!loading && loadingView != null) {
            removeView(loadingView)
            loadingView = null
        } else if (loading) {
            loadingView = ProgressBar(context).also {
                addView(it, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                    gravity = Gravity.CENTER
                })
            }
        }
    }

    /**
     * The page index goes straight to the data source, and reload empties the adapter before
     * submitting, so a fresh page 0 replaces the list instead of extending it.
     */
    private fun loadMedia(page : Int, reload: Boolean = false){
        lastJob?.cancel()
        lastJob = scope.launch{
            val list = dataSource.load(param.id, page, param.extra)
            // The placeholder is only added or removed for page 0, so an empty later page leaves
            // the loaded items in place and adds no placeholder.
            if(page == 0 && list.isEmpty()) setPlaceholder(param.emptyPlaceholderIcon)
            if(page == 0 && list.isNotEmpty()) removePlaceholderView()
            println("==添加：${list.joinToString()}")
            if(reload) adapter.clear()
            adapter.submitList(list)
            setLoadingView(false)
        }
    }

    override fun onScreenCreate() {
        recyclerView.adapter = adapter
        recyclerView.layoutManager = AlbumGridlayoutManager(context, param.spanCount, adapter)
        recyclerView.addItemDecoration(AlbumMediaItemDecoration(dp(5)))

        setLoadingView(true)
        loadMedia(0)
    }

    override fun onScreenVisible(visible: Boolean) {

    }

    override fun onScreenDestroy() {
        lastJob?.cancel()
    }

    override fun onShowMediaPicker(show: Boolean) {
        if (this::adapter.isInitialized) adapter.showMediaPicker(show)
    }

    override fun onDownloadStateChange(pathList: List<String>) {
        if (this::adapter.isInitialized) adapter.submitDownloadStateChange(pathList)
    }

    override fun onRemoveStateChange(pathList: List<String>) {
        if (this::adapter.isInitialized) adapter.submitRemoveChange(pathList)
    }

    override fun onCancelLoadAlbumMediaJob() {
        lastJob?.cancel()
    }

    override fun onReload() {
        // A page not created yet loads in onScreenCreate; loading it here too would list each item twice.
        if (recyclerView.adapter != null) loadMedia(0, true)
    }
    //空白占位
    private var placeholderView: android.widget.ImageView? = null

    protected fun setPlaceholder(icon: Int) {
        // An icon id of 0 or less means no placeholder, and a call made while one is already shown
        // does nothing.
        if (placeholderView == null && icon > 0) {
            placeholderView = android.widget.ImageView(context).apply {
                setImageResource(icon)
                // An 80 dp square, centered horizontally and placed 120 dp below the top of the
                // page.
                addView(this, LayoutParams(dp(80), dp(80)).apply {
                    topMargin = dp(120)
                    gravity = Gravity.CENTER_HORIZONTAL
                })
            }
        }
    }

    protected fun removePlaceholderView() {
        placeholderView?.also {
            removeView(it)
            placeholderView = null
        }
    }
}
