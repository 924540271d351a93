/*
 * Loads local photos or videos from media storage and deletes media on request. load runs the
 * repository query on Dispatchers.IO, picks images or videos by the caller's id, and turns each
 * result into a MediaItem with a year/month/day date and a formatted size. Deletion goes straight
 * to MediaStorage, either directly by path or by URI inside a coroutine that reports back through
 * a callback.
 */
package com.renvofen.app.yz.ui.home.album

import android.content.Context
import android.net.Uri
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import com.renvofen.app.yz.R
import com.renvofen.app.yz.ui.album.MediaItemConverter
import com.renvofen.app.yz.ui.album.model.MediaItem
import java.text.SimpleDateFormat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import m.mifan.acase.core.viewmodel.CaseViewModel
import m.mifan.acase.core.viewmodel.EventCaseViewModel
import m.mifan.album.MediaRepository
import m.mifan.album.MediaStorage
import m.mifan.album.model.MediaDataSource

class LocalAlbumViewModel(lifecycleOwner: LifecycleOwner, context: Context) :
        EventCaseViewModel<LocalAlbumViewModel.Event>(lifecycleOwner, context), MediaDataSource<MediaItem> {

    interface Event : CaseViewModel.Event

    override fun isEnablePageLoad(): Boolean = false

    override fun initialize(event: Event) {
        super.initialize(event)
    }

    fun remove(paths: List<String>) {
        MediaStorage.remove(*paths.toTypedArray())
    }

    /**
     * The callback gets the Boolean from MediaStorage.remove2 only after the launched coroutine
     * runs, so this method returns before the result is known.
     */
    fun remove2(activity: FragmentActivity, uris: List<Uri>, callback: (Boolean) -> Unit) {
        scope.launch {
            callback(MediaStorage.remove2(activity, uris))
        }
    }

    /**
     * The page and extraParam arguments are ignored, so every matching item comes back in one
     * list.
     */
    override suspend fun load(id: Int, page: Int, extraParam: Any?): List<MediaItem> {
        val repository = MediaRepository(context)
        // A new formatter per call means concurrent loads never share one SimpleDateFormat, which
        // is not thread-safe.
        val format = SimpleDateFormat("yyyy/MM/dd")
        return withContext(Dispatchers.IO) {
            // Any id other than the two string resources throws IllegalArgumentException.
            when (id) {
                R.string.text_photo -> {
                    repository.getImages(MediaStorage.getFullPath(""))
                }
                R.string.text_video -> {
                    repository.getVideos(MediaStorage.getFullPath(""))
                }
                else -> throw IllegalArgumentException("未支持的id = $id")
            }.map {
                MediaItem(format.format(it.date), it.path, it.name, it.path, MediaItemConverter.formatBytes(it.length), it.isVideo, false, it.uri)
            }
        }
    }
}
