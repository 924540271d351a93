/*
 * Shows one media item's cover as a full-page image, with a loading view and an empty placeholder
 * for when loading fails. The PageScreen callbacks drive it: onScreenCreate starts the Glide load,
 * and onScreenDestroy clears it. The RequestManager kept between those two calls is the only state
 * they share. onScreenVisible does nothing.
 */
package com.renvofen.app.yz.ui.album.preview

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.renvofen.app.yz.R
import com.renvofen.app.yz.ui.album.model.MediaItem

import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import m.mifan.album.page.screen.PageScreen

class ImagePreviewScreen(context: Context, private val item: MediaItem) : FrameLayout(context),
    PageScreen {

    private val viewPhotoView: ImageView
    private val viewPlaceholder: ImageView
    private val viewLoading: View
    /**
     * Null until onScreenCreate runs, so a destroy that comes before any create does nothing.
     */
    private var glideRequests: RequestManager? = null

    init {
        LayoutInflater.from(context)
            .inflate(R.layout.screen_image_preview, this, true)
        viewPhotoView = findViewById(R.id.viewPhotoView)
        viewPlaceholder = findViewById(R.id.viewPlaceholderEmpty)
        viewLoading = findViewById(R.id.viewLoading)
    }

    /**
     * Loads item.cover into the photo view without a fade and caches both the source and the
     * decoded data on disk. It keeps the RequestManager so that onScreenDestroy can cancel the
     * request.
     */
    override fun onScreenCreate() {
        val gr = Glide.with(viewPhotoView)
        gr.load(item.cover)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .dontAnimate()
            .addListener(object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>?,
                    isFirstResource: Boolean,
                ): Boolean {
                    // On failure the spinner is hidden and the empty placeholder is shown instead.
                    viewLoading.visibility = GONE
                    viewPlaceholder.visibility = VISIBLE
                    viewPlaceholder.setImageResource(R.drawable.ic_album_placeholder_empty)
                    // Returning false leaves Glide's own failure handling on the target in place.
                    return false
                }

                override fun onResourceReady(
                    resource: Drawable?,
                    model: Any?,
                    target: Target<Drawable>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean,
                ): Boolean {
                    // Only the spinner is hidden here. Returning false lets Glide set the drawable
                    // into the photo view itself.
                    viewLoading.visibility = GONE
                    return false
                }

            })
            .into(viewPhotoView)
        glideRequests = gr;
    }

    override fun onScreenDestroy() {
        // Cancels any pending load and frees the image held by the view.
        glideRequests?.clear(viewPhotoView)
    }

    override fun onScreenVisible(visible: Boolean) {

    }
}
