/*
 * Holds one album entry: id, path and cover go to BaseMediaItem, and this adds a name, a duration
 * text, video and isEmr flags, and a Uri that defaults to Uri.EMPTY.
 */
package com.renvofen.app.yz.ui.album.model

import android.net.Uri

import m.mifan.album.model.BaseMediaItem

class MediaItem(
    id: String,
    path: String,
    val name: String,
    cover: String,
    val duration: String,
    val isVideo: Boolean,
    val isEmr: Boolean,
    val uri: Uri = Uri.EMPTY,
) : BaseMediaItem(id, path, cover) {
    /**
     * Prints only the inherited path in brackets, e.g. [/a.jpg].
     */
    override fun toString() = "[$path]"
}
