/*
 * Gives the pager one AlbumPageScreenLayout for each entry of names, where each entry is a string
 * resource id used both as the page title and as the page id for loading. Each created screen is
 * recorded with its id in pageScreenList and dropped again in onRemoveScreen, so the broadcast
 * methods reach only screens that currently exist. Those methods forward to every recorded screen
 * when id is -1; otherwise they forward only to the first screen whose id matches and then stop.
 * The picker flag is also stored, so pages created later start in the same picker state.
 */
package m.mifan.album.page

import android.content.Context
import android.view.View
import androidx.lifecycle.LifecycleCoroutineScope
import m.mifan.album.model.BaseMediaItem
import m.mifan.album.model.GroupList
import m.mifan.album.model.MediaDataSource
import m.mifan.album.page.screen.AlbumPageScreen
import m.mifan.album.page.screen.PageScreen
import m.mifan.album.page.screen.PagerScreenAdapter

class AlbumPagerScreenAdapter<T : BaseMediaItem>(private val context: Context,
                                                 private val scope: LifecycleCoroutineScope,
                                                 private val names : IntArray,
                                                 private val emptyPlaceholderIcon: Int,
                                                 private val spanCount : Int = 3,
                                                 private val extraParam : Any,
                                                 private val itemBuilder: MediaItemBuilder,
                                                 private val groupIdBuilder: GroupList.GroupIdBuilder<T>,
                                                 private val dataSource : MediaDataSource<T>,
                                                 private val callback: AlbumPageScreenCallback<T>):
    PagerScreenAdapter() {

    /**
     * Each pair holds a page id and its screen; the capacity matches the page count, but the list
     * holds only screens the pager has created.
     */
    private val pageScreenList = ArrayList<Pair<Int, AlbumPageScreen>>(names.size)

    private var isShowMediaPicker = false

    /**
     * For example, showMediaPicker(true, names[1]) updates only that page, but the stored flag
     * still becomes true for every page created afterwards.
     */
    fun showMediaPicker(show: Boolean, id: Int = -1) {
        isShowMediaPicker = show

        for(v in pageScreenList){
            if(id != -1 && v.first == id) {
                v.second.onShowMediaPicker(show)
                return
            }
            if (id == -1) v.second.onShowMediaPicker(show)
        }
    }

    fun cancelLoadAlbumMediaJob(){
        for(v in pageScreenList){
            v.second.onCancelLoadAlbumMediaJob()
        }
    }

    fun reload(id: Int = -1) {
        for (v in pageScreenList) {
            if (id != -1 && v.first == id) {
                v.second.onReload()
                return
            }
            if (id == -1) v.second.onReload()
        }
    }

    fun isShowMediaPicker() = isShowMediaPicker

    fun submitDownloadStateChange(pathList: List<String>, id : Int = -1){
        for(v in pageScreenList){
            if(id != -1 && v.first == id) {
                v.second.onDownloadStateChange(pathList)
                return
            }
            if (id == -1) v.second.onDownloadStateChange(pathList)
        }
    }

    fun submitRemoveStateChange(pathList: List<String>, id : Int = -1){
        for(v in pageScreenList){
            if(id != -1 && v.first == id) {
                v.second.onRemoveStateChange(pathList)
                return
            }
            if (id == -1) v.second.onRemoveStateChange(pathList)
        }
    }

    override fun getPageScreen(context: Context, position: Int): View {
        // The position indexes names, so it must be below getCount().
        val id = names[position]
        val page = AlbumPageScreenLayout(context, scope, PageParam(id, isShowMediaPicker, emptyPlaceholderIcon, spanCount, extraParam), itemBuilder,
            dataSource, groupIdBuilder, callback)
        pageScreenList.add(Pair(id, page))
        return page
    }

    override fun getCount() = names.size

    override fun getPageTitle(position: Int): CharSequence {
        return context.resources.getString(names[position])
    }

    /**
     * Matches by equality on the screen object and removes only the first matching pair.
     */
    override fun onRemoveScreen(screen: PageScreen, position: Int) {
        super.onRemoveScreen(screen, position)

        val iter = pageScreenList.iterator()
        while(iter.hasNext()){
            val v = iter.next()
            if(v.second == screen) {
                iter.remove()
                break
            }
        }
    }

}
