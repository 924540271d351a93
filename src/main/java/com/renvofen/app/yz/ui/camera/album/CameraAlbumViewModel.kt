/*
 * Keeps the camera in playback mode while the album is open and serves it paged media lists. From
 * construction, a coroutine asks for playback mode every 5 seconds. `load` turns an album resource
 * id and a tab id into a media type and an interior flag, then converts the fetched files into
 * items. `remove` deletes files and reports only the paths that succeeded. `onBackPressed` stops
 * the repeating request, leaves playback if needed and then finishes.
 */
package com.renvofen.app.yz.ui.camera.album

import android.content.Context

import androidx.lifecycle.LifecycleOwner

import com.renvofen.app.yz.R
import com.renvofen.app.yz.ui.album.MediaItemConverter
import com.renvofen.app.yz.ui.album.model.MediaItem

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import m.mifan.acase.core.MEDIA_TYPE_PHOTO
import m.mifan.acase.core.MEDIA_TYPE_VIDEO
import m.mifan.acase.core.MEDIA_TYPE_VIDEO_EMR
import m.mifan.acase.core.viewmodel.CaseViewModel
import m.mifan.acase.core.viewmodel.EventCaseViewModel
import m.mifan.album.model.MediaDataSource

class CameraAlbumViewModel(
    lifecycleOwner: LifecycleOwner, context: Context
) : EventCaseViewModel<CameraAlbumViewModel.Event>(lifecycleOwner, context), MediaDataSource<MediaItem> {

    /**
     * Holds the repeating playback request so it can be replaced or cancelled.
     */
    private var keepPlaybackModeJob: Job? = null
    private var fragmentVisible: Boolean = false

    init { keepPlaybackMode() }

    /**
     * 每5秒重新请求进入回放模式，直到任务被取消
     */
    private fun keepPlaybackMode() {
        // Cancelling any earlier job first means at most one request loop runs.
        keepPlaybackModeJob?.apply {
            cancel()
        }
        keepPlaybackModeJob = scope.launch {
            while (isActive) {
                // The delay comes before the request, so the first request is sent 5 seconds after
                // start.
                delay(5000)
                case.playback(true)
            }
        }
    }

    override fun release() {
        super.release()
    }

    private suspend fun fillAlbumData(
        albumName: Int, tabName: Int, currentPage: Int
    ): List<MediaItem> {
        // `albumName` is a string resource id; any other id throws `IllegalArgumentException` out
        // of `load`.
        val type = when (albumName) {
            R.string.text_emr -> MEDIA_TYPE_VIDEO_EMR
            R.string.text_photo -> MEDIA_TYPE_PHOTO
            R.string.text_video -> MEDIA_TYPE_VIDEO
            else -> throw IllegalArgumentException("未支持的id $albumName")
        }
        // Only the `text_interior` tab sets the flag; every other tab id gives false.
        val isICloud = tabName == R.string.text_interior
        return MediaItemConverter.toMediaItem(
            case.getMediaFiles(type, currentPage, isICloud) ?: emptyList()
        )
    }


    fun onHiddenChanged(hidden: Boolean) {
        fragmentVisible = !hidden
    }

    /**
     * 下载Menu点击
     */
    fun download(list: List<MediaItem>) {
    }

    fun remove(items: List<MediaItem>) {
        val paths = items.map {
            it.path
        }
        event.onShowLoading(true)
        scope.launch {
            val map = case.deleteMediaFiles(paths)
            val removeItems = mutableListOf<String>()
            // Only entries marked true are reported, e.g. {a=true, b=false} reports [a].
            map.forEach {
                if (it.value) {
                    removeItems.add(it.key)
                }
            }
            event.onShowLoading(false)
            event.onMediaRemoveComplete(removeItems)
        }
    }

    fun onBackPressed() {
        // Cancelling first stops the loop from re-entering playback after `playback(false)`.
        keepPlaybackModeJob?.apply {
            cancel()
        }
        if (case.needExitPlayback()) {
            event.onShowLoading(true)
            scope.launch {
                case.playback(false)
                // Waits 500 ms after leaving playback before hiding loading and finishing.
                delay(500)
                event.onShowLoading(false)
                event.onFinish()
            }
        } else {
            event.onFinish()
        }

    }

    override fun isEnablePageLoad(): Boolean {
        return true
    }

    override suspend fun load(id: Int, page: Int, extraParam: Any?): List<MediaItem> {
        // `extraParam` must be the album string resource id as an Int or the cast throws; `id` is
        // the tab.
        return fillAlbumData((extraParam as Int), id, page)
    }

    interface Event : CaseViewModel.Event {
        fun onFinish()

        fun onMediaRemoveComplete(pathList: List<String>)
    }
}
