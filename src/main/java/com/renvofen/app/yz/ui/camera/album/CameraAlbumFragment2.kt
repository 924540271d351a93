/*
 * Shows one camera album, named by the "id" argument, with the names front and interior, and uses
 * CameraAlbumViewModel as its media data source. It takes the view model from the hosting
 * CameraAlbumActivity when it can. The album id reaches the base class as extraLoadParam, and pick
 * counts are forwarded to the activity. Tapped videos open in GpsPlayerActivity and other items
 * open in MediaPreviewActivity.
 */
package com.renvofen.app.yz.ui.camera.album

import android.content.Context
import androidx.core.os.bundleOf
import androidx.lifecycle.LifecycleOwner
import com.renvofen.app.yz.R
import com.renvofen.app.yz.ui.album.BaseAlbumFragment2
import com.renvofen.app.yz.ui.album.model.MediaItem
import com.renvofen.app.yz.ui.album.preview.MediaPreviewActivity
import com.renvofen.app.yz.ui.gpsplayer.GpsPlayerActivity
import m.mifan.album.model.MediaDataSource

class CameraAlbumFragment2 : BaseAlbumFragment2() {

    private lateinit var viewModel: CameraAlbumViewModel

    override val names: IntArray
        get() = intArrayOf(R.string.text_front, R.string.text_interior)

    override fun getDataSource(): MediaDataSource<MediaItem> {
        return viewModel
    }

    /**
     * The value stays -1 until onViewInit reads the argument, and remains -1 if no argument was
     * given.
     */
    private var _albumId = -1

    override val extraLoadParam: Any get() {
        return _albumId
    }

    override fun onViewInit() {
        // reuse the hosting activity's view model, otherwise build one through its (LifecycleOwner, Context) constructor
        viewModel = (activity as? CameraAlbumActivity)?.viewModel ?: CameraAlbumViewModel::class.java
            .getConstructor(LifecycleOwner::class.java, Context::class.java)
            .newInstance(this, requireContext())
        _albumId = arguments?.getInt("id") ?: -1
        // viewModel and _albumId are set before this call, so anything the base class reads
        // through getDataSource or extraLoadParam during it is ready.
        super.onViewInit()
    }

    override fun onMediaPickSizeChange(size: Int) {
        super.onMediaPickSizeChange(size)
        (activity as CameraAlbumActivity).onMediaPickSizeChange(size)
    }

    override fun onMediaPreview(mediaList: List<MediaItem>, index: Int) {
        super.onMediaPreview(mediaList, index)
        val mediaItem = mediaList[index]
        // A video opens alone, while other items open with the whole list and the tapped index.
        if (mediaItem.isVideo) {
            GpsPlayerActivity.open(requireContext(), mediaItem)
        } else {
            MediaPreviewActivity.open(requireContext(), mediaList, index)
        }
    }

    override fun layout() = R.layout.frg_camera_album

    override fun isLocalAlbum(): Boolean
        = false

    companion object {
        /**
         * The id is stored under the "id" key that onViewInit reads. CameraAlbumActivity passes an
         * album-name string resource id here.
         */
        fun new(id: Int): CameraAlbumFragment2 {
            return CameraAlbumFragment2().apply {
                arguments = bundleOf("id" to id)
            }
        }
    }
}
