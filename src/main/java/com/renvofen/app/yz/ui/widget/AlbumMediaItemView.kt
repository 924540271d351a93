/*
 * Grid cell for one album media item, reporting a dimension ratio of 1: binding loads the cover
 * through albumItemLoadImage, shows the duration text and applies the selection, and for non-local
 * albums also the downloaded badge. Selection is drawn as a visible mask plus a check icon, and
 * both are cleared together on deselect. Hiding the media picker clears only the selection
 * visuals; the item's own flag is left untouched.
 */
package com.renvofen.app.yz.ui.widget

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.renvofen.app.yz.R
import com.renvofen.app.yz.ui.album.model.MediaItem

import m.mifan.album.page.MediaItemView
import m.mifan.ui.widget.CardDimensionRatioFrameLayout

/**
 * 相册项目视图
 */
class AlbumMediaItemView(
    context: Context,
    private val isLocalAlbum: Boolean
) : CardDimensionRatioFrameLayout(context), MediaItemView<MediaItem> {

    private val viewImageCover: ImageView
    private val viewIconDownloaded: ImageView
    private val viewSelected: ImageView
    private val viewMaskSelected: View
    private val viewTextDuration: TextView

    init {
        LayoutInflater.from(context).inflate(R.layout.view_camera_album_item, this, true)

        viewImageCover = findViewById(R.id.viewImageCover)
        viewIconDownloaded = findViewById(R.id.viewIconDownloaded)
        viewSelected = findViewById(R.id.viewSelected)
        viewMaskSelected = findViewById(R.id.viewMaskSelected)
        viewTextDuration = findViewById(R.id.viewTextDuration)
    }

    override fun bindMediaItem(item: MediaItem) {
        select(item.isSelected)
        viewImageCover.albumItemLoadImage(item.cover)
        viewTextDuration.text = item.duration
        // Local albums never touch the downloaded icon, so it stays as the layout leaves it.
        if (!isLocalAlbum) {
            setDownloaded(item.isDownloaded)
        }
    }

    override fun select(selected: Boolean) {
        viewMaskSelected.visibility = if (selected) VISIBLE else GONE
        if (selected) {
            viewSelected.setImageResource(R.drawable.ic_album_item_selected)
        } else {
            viewSelected.setImageDrawable(null)
        }
    }

    override fun setDownloaded(downloaded: Boolean) {
        if (downloaded) {
            viewIconDownloaded.setImageResource(R.drawable.ic_download)
        } else {
            viewIconDownloaded.setImageDrawable(null)
        }
    }

    override fun showMediaPicker(show: Boolean) {
        // Only hiding clears the visuals; showing the picker again does not restore the selection
        // until the item is bound again.
        if (!show) {
            select(false)
        }
    }

    override val dimensionRatio: Float get() {
        return 1f
    }
}
