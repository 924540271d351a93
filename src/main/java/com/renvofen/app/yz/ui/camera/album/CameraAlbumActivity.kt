/*
 * Runs a camera album screen with a selection mode for downloading or deleting media. It builds
 * one CameraAlbumViewModel and shows one album at a time through fragmentNavigation, whose factory
 * builds a CameraAlbumFragment2 for the requested album id. Selection mode is kept only in view
 * state: selectionView and onSelectionView set the header, bottom bar and padding together, and
 * onBackPressed reads the bottom bar back. Finished downloads and removals come back as album
 * events or view model callbacks, and these are passed on to the current fragment through
 * downloadChange and removeChange.
 */
package com.renvofen.app.yz.ui.camera.album

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.LifecycleOwner
import com.renvofen.app.yz.R
import com.renvofen.app.yz.ui.album.BaseAlbumFragment2
import com.renvofen.app.yz.ui.album.model.MediaItem
import com.renvofen.app.yz.ui.album.widget.AlbumPickerWidget
import com.renvofen.app.yz.ui.camera.CameraActivity
import m.mifan.acase.core.downloader.DownloaderDialog
import m.mifan.album.AlbumEventManager
import m.mifan.album.AlbumFragment
import m.mifan.album.MediaStorage
import m.mifan.ui.widget.PressImageView
import m.mifan.ui.widget.dp
import m.mifan.ui.widget.text
import m.mifan.ui.widget.frgament.FragmentNavigation
import java.io.File

class CameraAlbumActivity : CameraActivity(), CameraAlbumViewModel.Event {

    /**
     * This is not private because CameraAlbumFragment2 reads it from its host, so both share one
     * data source. It is assigned before the first navigate call, so a fragment created by that
     * call finds it set.
     */
    lateinit var viewModel: CameraAlbumViewModel

    private lateinit var fragmentNavigation: FragmentNavigation

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera_album)
        // the view model is built through its (LifecycleOwner, Context) constructor
        viewModel = CameraAlbumViewModel::class.java
            .getConstructor(LifecycleOwner::class.java, Context::class.java)
            .newInstance(this, this)
        viewModel.initialize(this@CameraAlbumActivity)
        // Each album's string resource id is passed to CameraAlbumFragment2.new, so it becomes
        // that fragment's album id. The video album opens first; a recreated screen shows the
        // album it showed before.
        fragmentNavigation = FragmentNavigation(supportFragmentManager, R.id.viewFragmentContainer) {
            CameraAlbumFragment2.new(it)
        }
        // Bundle.getInt returns 0 for a missing key, so the video fallback applies only when
        // savedInstanceState itself is null.
        val albumName = savedInstanceState?.getInt(FragmentNavigation.KEY_ID) ?: R.string.text_video
        fragmentNavigation.navigate(albumName)

        // This is cached once because both onSelectionView and onMediaPickSizeChange build the
        // title from it. It must be set before selection mode can be toggled.
        selectedText = text(R.string.text_selected)

        val viewActionSelection = findViewById<ImageView>(R.id.viewActionSelection)
        viewActionSelection.setOnClickListener {
            // The icon's selected flag mirrors selection mode, because onSelectionView sets it, so
            // each click flips between entering and leaving the mode.
            selectionView(!it.isSelected)
        }

        val viewActionBottomBarDownload = findViewById<PressImageView>(R.id.viewActionBottomBarDownload)
        viewActionBottomBarDownload.setOnClickListener {
            doDownload()
        }

        val viewActionReturn = findViewById<ImageView>(R.id.viewActionReturn)
        viewActionReturn.setOnClickListener {
            onBackPressed()
        }

        val viewActionBottomBarDelete = findViewById<PressImageView>(R.id.viewActionBottomBarDelete)
        viewActionBottomBarDelete.setOnClickListener {
            // Deletion needs confirmation. The cancel button has a null listener, so it only
            // dismisses the dialog.
            AlertDialog.Builder(this@CameraAlbumActivity)
                .setMessage(R.string.tips_remove_media_file)
                .setPositiveButton(R.string.text_delete) { _, _ ->
                    doRemove()
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }

        val viewAlbumPicker = findViewById<AlbumPickerWidget>(R.id.viewAlbumPicker)
        // The picker marks albumName as current among the three albums, and choosing one navigates
        // to that album's fragment.
        viewAlbumPicker.setAlbumName(
            albumName,
            R.string.text_video,
            R.string.text_photo,
            R.string.text_emr
        ) { fragmentNavigation.navigate(it) }

        // Events are observed for the activity's lifecycle and go only to the fragment that is
        // current when they arrive.
        AlbumEventManager.observe(lifecycle) {
            when (it) {
                is AlbumEventManager.AlbumEvent.FileAdd -> {
                    getCurrentAlbumFragment().downloadChange(it.pathList)
                }
                is AlbumEventManager.AlbumEvent.FileRemove -> {
                    getCurrentAlbumFragment().removeChange(it.pathList)
                }
            }
        }
    }

    /**
     * The view model does the removal and reports the removed paths through onMediaRemoveComplete.
     */
    internal fun doRemove() {
        viewModel.remove(getSelectedMediaItems())
    }

    /**
     * A reference is kept so an earlier dialog is released before a new one replaces it, and
     * released again in onDestroy.
     */
    private var downloaderDialog: DownloaderDialog? = null
    private fun doDownload() {
        val downloadInfoList = getSelectedMediaItems()
            .map { DownloaderDialog.DownloadInfo(it.path, it.name) }
        downloaderDialog?.release()
        downloaderDialog = DownloaderDialog(
            this@CameraAlbumActivity,
            File(MediaStorage.getFullPath("")),
            R.style.DownloadDialogStyle
        ).apply {
            show(downloadInfoList, object : DownloaderDialog.Event {
                override fun onDownloadSuccess(paths: List<String>) {
                    // Downloaded paths are broadcast as FileAdd, and the observer in onCreate
                    // routes them to the current fragment's downloadChange.
                    AlbumEventManager.broadcast(AlbumEventManager.AlbumEvent.FileAdd(paths))
                }

                override fun onComplete() {
                    // Selection mode is left once the dialog reports completion.
                    selectionView(false)
                }
            })
        }
    }

    private fun getCurrentAlbumFragment() = fragmentNavigation.currentFragment as BaseAlbumFragment2

    /**
     * This yields an empty list when there is no BaseAlbumFragment2 showing, so download and
     * remove then act on nothing.
     */
    private fun getSelectedMediaItems(): List<MediaItem> =
        if (fragmentNavigation.currentFragment is BaseAlbumFragment2) {
            (fragmentNavigation.currentFragment as BaseAlbumFragment2).selectedMediaItems
        } else {
            emptyList()
        }

    private var selectedText = ""

    /**
     * Switches selection mode in three places: the fragment's media picker, the header and bottom
     * bar, and a 55 dp bottom padding on the container that is present only while the bottom bar
     * is shown.
     */
    private fun selectionView(on: Boolean) {
        (fragmentNavigation.currentFragment as? BaseAlbumFragment2)?.showMediaPicker(on)
        onSelectionView(on)
        val contentAdjust = if (on) dp(55) else 0
        val viewFragmentContainer = findViewById<FrameLayout>(R.id.viewFragmentContainer)
        viewFragmentContainer.setPadding(
            viewFragmentContainer.paddingLeft,
            viewFragmentContainer.paddingTop,
            viewFragmentContainer.paddingRight,
            contentAdjust
        )
    }

    private fun onSelectionView(on: Boolean) {
        val viewActionSelection = findViewById<ImageView>(R.id.viewActionSelection)
        val viewActionBottomBar = findViewById<LinearLayout>(R.id.viewActionBottomBar)
        val viewActionReturn = findViewById<ImageView>(R.id.viewActionReturn)
        val viewActionBottomBarDownload = findViewById<PressImageView>(R.id.viewActionBottomBarDownload)
        val viewActionBottomBarDelete = findViewById<PressImageView>(R.id.viewActionBottomBarDelete)
        val viewTextTitle = findViewById<TextView>(R.id.viewTextTitle)
        val viewAlbumPicker = findViewById<AlbumPickerWidget>(R.id.viewAlbumPicker)
        viewActionSelection.isSelected = on
        viewActionBottomBar.visibility = if (on) View.VISIBLE else View.GONE
        viewActionReturn.visibility = if (on) View.GONE else View.VISIBLE
        // Nothing is picked on entry, so download and delete start disabled at half opacity.
        // onMediaPickSizeChange enables them once a count above zero arrives.
        viewActionBottomBarDownload.isEnabled = !on
        viewActionBottomBarDownload.alpha = if (on) 0.5f else 1f
        viewActionBottomBarDelete.alpha = if (on) 0.5f else 1f
        viewActionBottomBarDelete.isEnabled = !on
        viewTextTitle.visibility = if (on) View.VISIBLE else View.GONE
        viewAlbumPicker.visibility = if (on) View.GONE else View.VISIBLE
        // The title is rewritten only on entry. Later counts come from onMediaPickSizeChange.
        if (on) {
            viewTextTitle.text = selectedText
        }
    }

    /**
     * The fragment calls this whenever its pick count changes. With 3 picked, both buttons are
     * enabled and the title is "3 " followed by selectedText. With 0 picked, both buttons are
     * disabled and the title is selectedText alone.
     */
    fun onMediaPickSizeChange(size: Int) {
        val viewActionBottomBarDownload = findViewById<PressImageView>(R.id.viewActionBottomBarDownload)
        val viewActionBottomBarDelete = findViewById<PressImageView>(R.id.viewActionBottomBarDelete)
        val viewTextTitle = findViewById<TextView>(R.id.viewTextTitle)
        viewActionBottomBarDownload.isEnabled = size > 0
        viewActionBottomBarDownload.alpha = if (viewActionBottomBarDownload.isEnabled) 1f else 0.5f
        viewActionBottomBarDelete.isEnabled = viewActionBottomBarDownload.isEnabled
        viewActionBottomBarDelete.alpha = if (viewActionBottomBarDelete.isEnabled) 1f else 0.5f
        viewTextTitle.text = if (size > 0) "$size $selectedText" else selectedText
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The current album is written here so onCreate can read it back under
        // FragmentNavigation.KEY_ID.
        fragmentNavigation.save(outState)
    }

    override fun onDestroy() {
        super.onDestroy()
        downloaderDialog?.release()
    }

    /**
     * This is the view model's callback after removal. The current fragment drops the removed
     * paths, and selection mode ends.
     */
    override fun onMediaRemoveComplete(pathList: List<String>) {
        getCurrentAlbumFragment().removeChange(pathList)
        selectionView(false)
    }

    override fun onFinish() {
        finish()
    }

    override fun onBackPressed() {
        val viewActionBottomBar = findViewById<LinearLayout>(R.id.viewActionBottomBar)
        // A visible bottom bar means selection mode is on, so back only leaves that mode and does
        // not close the screen.
        if (viewActionBottomBar.visibility == View.VISIBLE) {
            selectionView(false)
            return
        }
        // Pending media loads of every album fragment are cancelled first. Then the view model
        // handles back, which may call onFinish and close the activity.
        fragmentNavigation.fragments
            .filterIsInstance<AlbumFragment<*>>()
            .forEach {
                it.cancelAlbumMediaLoadJob()
            }
        viewModel.onBackPressed()
    }
}
