/*
 * Shows local videos and photos in two tabs and uses a LocalAlbumViewModel as the base album
 * fragment's data source. onViewInit wires the selection toggle, delete and share buttons, plus a
 * media-change listener that either reloads at once or marks the list stale for onFragmentResume.
 * selectionView is the one switch for selection mode: it hooks back presses, shows the bottom bar,
 * notifies MainActivity and retitles the screen through showMediaPicker. onMediaPickSizeChange
 * keeps the title count and the share and delete buttons in step with how many items are picked.
 */
package com.renvofen.app.yz.ui.home.album

import android.content.Context
import android.os.Build
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.lifecycle.LifecycleOwner

import com.renvofen.app.yz.MainActivity
import com.renvofen.app.yz.R
import com.renvofen.app.yz.ui.album.BaseAlbumFragment2
import com.renvofen.app.yz.ui.album.MediaIntentHelper
import com.renvofen.app.yz.ui.album.model.MediaItem
import com.renvofen.app.yz.ui.album.preview.MediaPreviewActivity
import com.renvofen.app.yz.ui.gpsplayer.GpsPlayerActivity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import m.mifan.acase.core.CaseManager
import m.mifan.album.MediaStorage
import m.mifan.album.model.MediaDataSource
import m.mifan.ui.widget.PressImageView
import m.mifan.ui.widget.text
import m.mifan.ui.widget.toast

class LocalAlumFragment2 : BaseAlbumFragment2(), LocalAlbumViewModel.Event {
    /**
     * Set when media changes while the fragment is hidden. onFragmentResume clears it, so several
     * hidden changes lead to a single reload.
     */
    private var dataSourceChange = false
    private lateinit var viewModel: LocalAlbumViewModel
    /**
     * Title without the count. For example, with 3 items picked, onMediaPickSizeChange shows "3 "
     * followed by this text.
     */
    private var currentTitle = ""

    override val names: IntArray
        get() = intArrayOf(R.string.text_video, R.string.text_photo)

    override fun getDataSource(): MediaDataSource<MediaItem> {
        return viewModel
    }

    override fun onViewInit() {
        // The view model is built through its (LifecycleOwner, Context) constructor
        viewModel = LocalAlbumViewModel::class.java
            .getConstructor(LifecycleOwner::class.java, Context::class.java)
            .newInstance(this, requireContext())
        // viewModel is lateinit and getDataSource returns it, so it is created before
        // super.onViewInit runs.
        super.onViewInit()
        // Toggles from the icon's selected state, which selectionView sets, so a second tap leaves
        // selection mode.
        requireView().findViewById<View>(R.id.viewActionSelection).setOnClickListener {
            selectionView(!it.isSelected)
        }
        requireView().findViewById<View>(R.id.viewActionBottomBarDelete).setOnClickListener {
            doRemove()
        }
        requireView().findViewById<View>(R.id.viewActionBottomBarShare).setOnClickListener {
            doShare()
        }

        viewModel.initialize(this)
        // The changed paths are ignored, and any change causes a full reload. The work is launched
        // on the main dispatcher because it touches the UI.
        MediaStorage.addMediaChangeListener(lifecycle) { paths, _ ->
            viewModel.scope.launch(Dispatchers.Main) {
                if (isFragmentVisible()) {
                    dataSourceChange = false
                    reload()
                } else {
                    dataSourceChange = true
                }

            }
        }
    }

    override fun onFragmentResume() {
        super.onFragmentResume()
        if (dataSourceChange) {
            dataSourceChange = false
            reload()
        }
    }

    private fun doShare() {
        // Sharing goes ahead only when CaseManager is empty. Otherwise a toast is shown and
        // selection mode stays on.
        if (!CaseManager.isEmpty) {
            requireContext().toast(R.string.tips_disconnect_the_device_wifi)
            return
        }

        // Paths and the video flag are read before selectionView(false). One video in the
        // selection makes the whole share go out as video.
        val selectedItems = this.selectedMediaItems.map { it.path }
        val isVideo = this.selectedMediaItems.any { it.isVideo }
        selectionView(false)
        MediaIntentHelper.share(requireActivity(), selectedItems, isVideo)

    }

    private fun doRemove() {
        val selectedItems = this.selectedMediaItems.map { it.path }
        // On Android 11 and later, deletion goes through content URIs and remove2. The list is
        // trimmed only if its callback reports true, though selection mode closes before that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val selectedUris = this.selectedMediaItems.map { it.uri }
            selectionView(false)
            viewModel.remove2(requireActivity(), selectedUris) { removed ->
                if (removed) {
                    removeChange(selectedItems)
                }
            }
        } else {
            // On older versions a dialog confirms first, then deletion by path and the list update
            // run without waiting for any result.
            AlertDialog.Builder(requireContext())
                .setMessage(R.string.tips_remove_media_file)
                .setPositiveButton(R.string.text_delete) { _, _ ->
                    viewModel.remove(selectedItems)
                    removeChange(selectedItems)
                    selectionView(false)
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }
    }

    private fun selectionView(on: Boolean) {
        hookBackPressed(on)
        requireView().findViewById<ImageView>(R.id.viewActionSelection).isSelected = on
        requireView().findViewById<LinearLayout>(R.id.viewActionBottomBar).isVisible = on
        requireView().findViewById<PressImageView>(R.id.viewActionBottomBarShare).apply {
            // Entering selection mode disables both buttons until onMediaPickSizeChange reports a
            // pick. Half alpha marks the disabled state.
            isEnabled = !on
            alpha = if (isEnabled) 1f else 0.5f
        }
        requireView().findViewById<PressImageView>(R.id.viewActionBottomBarDelete).apply {
            isEnabled = !on
            alpha = if (isEnabled) 1f else 0.5f
        }

        (activity as? MainActivity)?.onSelectionView(on)
        showMediaPicker(on)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Runs after the base handling, so a hooked back press also leaves selection mode.
        selectionView(false)
    }

    override fun onMediaPickSizeChange(size: Int) {
        super.onMediaPickSizeChange(size)
        requireView().findViewById<TextView>(R.id.viewTextTitle).apply {
            text = if (size > 0) "$size $currentTitle" else currentTitle
        }
        requireView().findViewById<PressImageView>(R.id.viewActionBottomBarShare)
            .apply share@{
                // The buttons are enabled only for a non-zero pick count. Delete copies share's
                // state through the share label.
                isEnabled = size > 0
                alpha = if (isEnabled) 1f else 0.5f
                requireView().findViewById<PressImageView>(R.id.viewActionBottomBarDelete)
                    .apply {
                        isEnabled = this@share.isEnabled
                        alpha = if (isEnabled) 1f else 0.5f
                    }
            }
    }

    override fun showMediaPicker(show: Boolean) {
        super.showMediaPicker(show)
        // The title text depends on whether the picker is shown, and it becomes the base that
        // onMediaPickSizeChange prefixes with the count.
        currentTitle = if (show) text(R.string.text_selected)
        else text(R.string.text_local)
        requireView().findViewById<TextView>(R.id.viewTextTitle).apply {
            text = currentTitle
        }
    }

    override fun onMediaPreview(mediaList: List<MediaItem>, index: Int) {
        super.onMediaPreview(mediaList, index)
        val mediaItem = mediaList[index]
        // A video opens alone in GpsPlayerActivity. A photo opens the preview with the whole list
        // and its index.
        if (mediaItem.isVideo) {
            GpsPlayerActivity.open(
                requireContext(),
                mediaItem
            )
        } else {
            MediaPreviewActivity.open(
                requireContext(), mediaList, index
            )
        }
    }

    /**
     * Loading and message events from the view model have no effect here.
     */
    override fun onShowLoading(isShow: Boolean) {
    }

    override fun onShowMessage(errorMsgId: Int) {
    }

    override fun layout(): Int = R.layout.frg_local_album
}
