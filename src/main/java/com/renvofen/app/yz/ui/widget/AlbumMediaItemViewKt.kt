/*
 * Glide helpers that load an image path into an ImageView without a crossfade. One variant
 * centre-crops and can show a fallback drawable. The other caches everything on disk and reports
 * success or failure through a callback. It returns the RequestManager it used, so callers can
 * manage the request.
 */
@file:JvmName("AlbumMediaItemViewKt")

package com.renvofen.app.yz.ui.widget

import android.graphics.drawable.Drawable
import android.widget.ImageView

import androidx.annotation.DrawableRes

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager

/**
 * Loads the path centre-cropped with no crossfade, using default disk caching. A failed load
 * shows [empty] when one is given.
 */
fun ImageView.albumItemLoadImage(path: String, @DrawableRes empty: Int = -1) {
    Glide.with(this)
        .load(path)
        .dontAnimate()
        .centerCrop()
        .error(empty)
        .into(this)
}

fun ImageView.albumItemLoadImage(path: String, block: (error: Boolean) -> Unit): RequestManager {
    // Kept in a local so the same manager can be returned after the load starts.
    val requests = Glide.with(this)
    requests.load(path)
        .diskCacheStrategy(DiskCacheStrategy.ALL)
        .dontAnimate()
        .addListener(object : RequestListener<Drawable> {
            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                block.invoke(true)
                // Returning false in both callbacks lets Glide go on to set the error or loaded
                // drawable on the view, so the callback only observes the outcome.
                return false
            }

            override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                block.invoke(false)
                return false
            }
        })
        .into(this)
    return requests
}
