/*
 * Feeds a pager with a new ImagePreviewScreen for each requested position, and reports the page
 * count as the size of the list.
 */
package com.renvofen.app.yz.ui.album.preview

import android.content.Context
import android.view.View

import com.renvofen.app.yz.ui.album.model.MediaItem

import m.mifan.album.page.screen.PagerScreenAdapter

class ImagePreviewPagerAdapter(
    private val items: List<MediaItem>,
) : PagerScreenAdapter() {

    override fun getPageScreen(context: Context, position: Int): View {
        // position must lie in 0 until items.size, or indexing throws.
        return ImagePreviewScreen(context, items[position])
    }

    override fun getCount() = items.size

}
