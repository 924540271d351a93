/*
 * Header row for a group in the album media list: it inflates a title and a checkbox, shows the
 * item's id as the title and swaps the checkbox image to match the item's selection. Click
 * handling is routed through the view itself, so outside listeners always receive this header as
 * the clicked view.
 */
package com.renvofen.app.yz.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.renvofen.app.yz.R
import com.renvofen.app.yz.ui.album.model.MediaItem

import m.mifan.album.page.MediaGroupItemView

class AlbumMediaGroupItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), MediaGroupItemView<MediaItem>, View.OnClickListener {
    private val viewTextTitle: TextView
    private val viewActionSelect: ImageView
    private var clickListener: OnClickListener? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.view_album_header_item, this, true)
        viewTextTitle = findViewById(m.mifan.album.R.id.viewTextTitle)
        viewActionSelect = findViewById(R.id.viewActionSelect)
        // Registers with the superclass directly, because the overridden setOnClickListener only
        // stores a listener; outside callers can replace the stored one without ever unhooking
        // this view.
        super.setOnClickListener(this)
    }

    override fun setOnClickListener(l: OnClickListener?) {
        clickListener = l
    }

    override fun onClick(v: View) {
        clickListener?.onClick(this)
    }

    override fun bindMediaItem(item: MediaItem) {
        viewTextTitle.text = item.id
        select(item.isSelected)
    }

    override fun select(selected: Boolean) {
        viewActionSelect.setImageResource(if (selected) R.drawable.ic_checkbox_on else R.drawable.ic_checkbox_off)
    }

    override fun setDownloaded(downloaded: Boolean) {
    }

    override fun showMediaPicker(show: Boolean) {
    }
}
