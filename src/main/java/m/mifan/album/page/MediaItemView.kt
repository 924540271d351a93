/*
 * Binds a media item to a cell and sets its selected, downloaded and picker states.
 */
package m.mifan.album.page

import m.mifan.album.model.BaseMediaItem

interface MediaItemView<T : BaseMediaItem> {
    fun bindMediaItem(item: T)

    fun select(selected: Boolean)

    fun setDownloaded(downloaded: Boolean)

    fun showMediaPicker(show: Boolean)
}
