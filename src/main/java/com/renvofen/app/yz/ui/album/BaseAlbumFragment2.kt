/*
 * Gives the shared album fragment this app's item and header views and its grouping rules: items
 * group by id, and a header is a MediaItem built from that id whose path is the marker "group".
 */
package com.renvofen.app.yz.ui.album

import android.content.Context
import android.view.View
import com.renvofen.app.yz.R
import com.renvofen.app.yz.ui.album.model.MediaItem
import com.renvofen.app.yz.ui.widget.AlbumMediaGroupItemView
import com.renvofen.app.yz.ui.widget.AlbumMediaItemView
import m.mifan.album.AlbumFragment

abstract class BaseAlbumFragment2 : AlbumFragment<MediaItem>() {
    private val isLocalAlbum = true

    /**
     * Subclasses can override this to change the flag passed to AlbumMediaItemView; here it always
     * returns true.
     */
    open fun isLocalAlbum() = isLocalAlbum

    override fun getMediaItemView(context: Context): View {
        return AlbumMediaItemView(context, isLocalAlbum())
    }

    override fun getMediaGroupItemView(context: Context): View {
        return AlbumMediaGroupItemView(context)
    }

    override fun getGroupId(element: MediaItem): Any {
        return element.id
    }

    override fun buildGroup(element: MediaItem): MediaItem {
        return MediaItem(element.id, "group", "", "", "", false, false)
    }

    override fun isGroup(element: MediaItem): Boolean {
        return element.path == "group"
    }

    override val emptyPlaceholderIcon: Int get() {
        return R.drawable.ic_album_placeholder_empty
    }
}
