/*
 * Previews a list of media images in a full-screen pager, with a title that shows the current
 * item's name and arrow buttons that step between pages. open() stores a copy of the list and the
 * start index in companion fields rather than in the Intent, and onCreate reads them back, so open
 * must run before the activity starts. If the list is missing, the bottom bar is hidden and the
 * pager gets no adapter. onDestroy drops the list unless the activity is being recreated.
 */
package com.renvofen.app.yz.ui.album.preview

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager

import com.renvofen.app.yz.R
import com.renvofen.app.yz.ui.album.model.MediaItem

import m.mifan.ui.widget.PressImageView
import m.mifan.ui.widget.ViewPagerX

class MediaPreviewActivity : AppCompatActivity() {
    companion object {
        /**
         * Shared by every instance. It is null when no list has been handed over or after
         * onDestroy has dropped it.
         */
        private var items: List<MediaItem>? = null
        /**
         * -1 means there is no start page. Only open() sets it, and nothing resets it afterwards.
         */
        private var itemIndex = -1
        fun open(context: Context, list: List<MediaItem>, index: Int) {
            itemIndex = index
            // Copies the list so that later changes by the caller do not alter the pages shown.
            items = ArrayList(list)
            context.startActivity(Intent(context, MediaPreviewActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = Color.BLACK
        setContentView(R.layout.activity_media_preview)
        val items = MediaPreviewActivity.items
        if (null != items) {
            // Sets the title for the first page before the adapter and listener are attached.
            updateTitle(0)
            findViewById<ViewPagerX>(R.id.viewAlbumViewPager).adapter =
                ImagePreviewPagerAdapter(items)
            findViewById<ViewPagerX>(R.id.viewAlbumViewPager).addOnPageChangeListener(object :
                ViewPager.OnPageChangeListener {
                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int,
                ) {

                }

                override fun onPageSelected(position: Int) {
                    updateTitle(position)
                }

                override fun onPageScrollStateChanged(state: Int) {

                }
            })
            // After jumping to the start page, the title is updated directly. For example, index 3
            // shows page 3 with item 3's name.
            if (itemIndex != -1) {
                findViewById<ViewPagerX>(R.id.viewAlbumViewPager).currentItem = itemIndex
                updateTitle(itemIndex)
            }
        } else {
            findViewById<LinearLayout>(R.id.viewBottomBar).visibility = View.GONE
        }
        findViewById<ImageView>(R.id.viewActionReturn).setOnClickListener {
            onBackPressed()
        }
        findViewById<PressImageView>(R.id.viewActionLeftButton).setOnClickListener {
            // Steps one page back. The title then follows through onPageSelected.
            findViewById<ViewPagerX>(R.id.viewAlbumViewPager).currentItem--
        }
        findViewById<PressImageView>(R.id.viewActionRightButton).setOnClickListener {
            findViewById<ViewPagerX>(R.id.viewAlbumViewPager).currentItem++
        }
    }

    /**
     * Reads the shared list rather than the adapter, and changes the title only while that list is
     * set.
     */
    private fun updateTitle(position: Int) {
        val textView = findViewById<TextView>(R.id.viewTextTitle)
        val items = MediaPreviewActivity.items
        if (null != items) {
            val item = items[position]
            if (null != item) {
                val name = item.name
                if (null != name) {
                    textView.text = name
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the shared list when the screen closes, not when it is recreated; the next open()
        // sets it again.
        if (!isChangingConfigurations) items = null
    }
}
