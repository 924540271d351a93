/*
 * Shows a GroupList of media items and group headers in a RecyclerView and switches between
 * preview mode and pick mode. Every row shares one click listener, which reads the row position
 * from the view tag set during binding. In pick mode a click flips isSelected and reports it to
 * the callback; otherwise it opens a preview. Partial updates use the payload strings "select",
 * "picker" and "download". When a loadCallback is given, binding near the end asks PageLoader for
 * the next page, and submitList tells it whether more data came.
 */
package m.mifan.album.page

import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import m.mifan.album.GroupAdapter
import m.mifan.album.model.BaseMediaItem
import m.mifan.album.model.GroupList

class MediaListScreenAdapter<T : BaseMediaItem>(
    private val itemViewBuilder: MediaItemBuilder,
    groupIdBuilder: GroupList.GroupIdBuilder<T>,
    private val callback: AlbumPageScreenCallback<T>,
    private val loadCallback: ((Int) -> Unit)? = null
) : RecyclerView.Adapter<MediaItemViewHolder<T>>(), GroupAdapter {
    private var isShowMediaPicker = false
    private val itemClickHandler = View.OnClickListener {
        // The tag holds the position written at bind time, so it indexes list directly.
        val pos = it.tag as Int
        val item = list[pos]
        if (list.isGroup(pos)) {
            // A header picks or unpicks the items of its group; it is not picked itself.
            if (isShowMediaPicker) selectGroup(item, pos)
        } else if (isShowMediaPicker) {
            select(item, pos)
            callback.onMediaPickChange(item, item.isSelected)
        } else {
            callback.onMediaPreview(list.normalList, list.getNormalIndex(pos))
        }
    }

    private fun select(item: T, pos: Int) {
        // Flips the state and redraws only the check mark through the "select" payload.
        item.isSelected = !item.isSelected
        notifyItemChanged(pos, "select")
    }

    private fun selectGroup(header: T, pos: Int) {
        select(header, pos)
        // The group is every row after the header up to the next header or the end of the list;
        // with headers at 0 and 4, the header at 0 covers rows 1 to 3.
        val group = (pos + 1 until list.size).takeWhile { !list.isGroup(it) }
        // Members copy the header's new state instead of toggling, so a partly picked group
        // becomes all picked or all unpicked.
        group.forEach { list[it].isSelected = header.isSelected }
        notifyItemRangeChanged(pos + 1, group.size, "select")
        callback.onMediaPickChange(group.map { list[it] }, header.isSelected)
    }

    private val list = GroupList(groupIdBuilder)
    /**
     * Created only when loadCallback exists, and every use sits behind the same null check.
     */
    private lateinit var pageLoader: PageLoader

    init {
        if (loadCallback != null) {
            pageLoader = PageLoader()
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): MediaItemViewHolder<T> {
        // view type 1 is a group header, anything else a media item
        val view = when (viewType) {
            1 -> itemViewBuilder.getMediaGroupItemView(parent.context)
            else -> itemViewBuilder.getMediaItemView(parent.context)
        }
        return MediaItemViewHolder(view)
    }

    override fun getItemViewType(pos: Int): Int {
        // 1 marks a header, matching the view choice in onCreateViewHolder.
        return if (list.isGroup(pos)) 1 else 0
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: MediaItemViewHolder<T>, position: Int) {
        val item = list[position]
        holder.getMediaItemView().bindMediaItem(item)
        holder.getMediaItemView().showMediaPicker(isShowMediaPicker)
        holder.itemView.tag = position
        holder.itemView.setOnClickListener(itemClickHandler)
        if (loadCallback != null) {
            // Passing the count and the bound position lets PageLoader fire once a bound row is
            // within its margin of the end.
            if (pageLoader.loadNextPage(itemCount, position)) {
                loadCallback(pageLoader.page)
            }
        }
    }

    override fun onBindViewHolder(
        holder: MediaItemViewHolder<T>,
        position: Int,
        payloads: MutableList<Any>
    ) {
        // Empty payloads mean a full rebind, which the base class routes to the two-argument
        // onBindViewHolder.
        if (payloads.isNotEmpty()) {
            val item = list[position]
            payloads.forEach {
                // Several payloads merged into one call are each applied in turn; unknown ones are
                // ignored.
                when (it.toString()) {
                    "select" -> {
                        holder.getMediaItemView().select(item.isSelected)
                    }

                    "picker" -> {
                        holder.getMediaItemView().showMediaPicker(isShowMediaPicker)
                    }

                    "download" -> {
                        holder.getMediaItemView().setDownloaded(item.isDownloaded)
                    }

                    else -> {}
                }
            }
        } else {
            super.onBindViewHolder(holder, position, payloads)
        }
    }

    fun showMediaPicker(show: Boolean) {
        isShowMediaPicker = show
        // Leaving pick mode clears every selection without telling the callback, so reopening
        // starts with nothing picked.
        if (!show) {
            list.forEach {
                it.isSelected = false
            }
        }
        if (itemCount > 0) {
            notifyItemRangeChanged(0, itemCount, "picker")
        }
    }

    fun submitDownloadStateChange(pathList: List<String>) {
        pathList.forEach {
            // Each path marks at most the first item with that path.
            for (item in list) {
                if (it == item.path) {
                    item.isDownloaded = true
                    break
                }
            }
        }
        notifyItemRangeChanged(0, itemCount, "download")
    }

    fun submitRemoveChange(pathList: List<String>) {
        pathList.forEach {
            println("====remove 2 $it")
            // The labeled run stops at the first match, so each path removes at most one item; a
            // full refresh follows because positions shift.
            run exit@{
                list.forEachIndexed { index, item ->
                    if (it == item.path) {
                        list.removeAt(index)
                        return@exit
                    }
                }
            }
        }
        notifyDataSetChanged()
    }

    fun clear() {
        // Does not notify; the next submitList's notifyDataSetChanged redraws.
        list.clear()
    }

    fun submitList(dataList: List<T>) {
        // Appends rather than replaces, so pages accumulate until clear is called.
        list.addAll(dataList)
        notifyDataSetChanged()
        if (loadCallback != null) {
            // An empty page stops further loading triggers, and any non-empty page lets loading
            // start again.
            if (dataList.isEmpty()) {
                pageLoader.noMore()
            } else {
                pageLoader.idle()
            }
        }
    }

    override fun isGroupItem(position: Int): Boolean {
        return list.isGroup(position)
    }
}
