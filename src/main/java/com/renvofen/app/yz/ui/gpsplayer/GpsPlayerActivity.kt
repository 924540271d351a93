/*
 * Plays a camera video from a local path or an http URL in an IjkPlayerView and, once the view
 * model reports GPS data, shows a map that follows the recorded track. onCreate reads the path,
 * name and uri extras, routes player state codes to view model calls, and wires the
 * share/download, edit, delete and return buttons. The view model reads player position and
 * duration through gpsParseEvent and sends coordinate updates back through it to the MapDelegate.
 * The fullscreen button only requests an orientation; onConfigurationChanged then rearranges the
 * layout and system UI. onBackPressed leaves fullscreen before it finishes the screen.
 */
package com.renvofen.app.yz.ui.gpsplayer

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.LifecycleOwner
import cn.renvofen.gpsmap.delegate.AchieveMapDelegate
import com.solnevo.camera.gpsparser.GpsInfo
import com.renvofen.app.yz.R
import com.renvofen.app.yz.ui.album.MediaIntentHelper
import com.renvofen.app.yz.ui.album.model.MediaItem
import com.renvofen.app.yz.ui.video.VideoEditActivity
import com.renvofen.app.yz.ui.widget.getThemeLoadingDialog
import com.renvofen.gps.core.MapDelegate
import java.io.File
import kotlin.LazyThreadSafetyMode
import kotlin.math.roundToInt
import m.mifan.acase.core.CaseManager
import m.mifan.acase.core.formatTime2
import m.mifan.acase.core.downloader.DownloaderDialog
import m.mifan.album.AlbumEventManager
import m.mifan.album.MediaStorage
import m.mifan.exoplayer.ExoSimplePlayer
import m.mifan.player.IjkPlayerView
import m.mifan.ui.widget.LoadingDialog
import m.mifan.ui.widget.PressImageView
import m.mifan.ui.widget.toast

class GpsPlayerActivity : AppCompatActivity() {
    companion object {
        /**
         * 启动GPS播放器页面
         */
        fun open(context: Context, media: MediaItem) {
            // The extra keys "file", "fileName" and "uri" must match the keys onCreate reads.
            val intent = Intent(context, GpsPlayerActivity::class.java)
            intent.putExtra("file", media.path)
            intent.putExtra("fileName", media.name)
            intent.putExtra("uri", media.uri)
            context.startActivity(intent)
        }
    }

    private var videoFilePath = ""
    private var videoFileName = ""
    private var videoFileUri : Uri? = null
    /**
     * Set near the end of onCreate from the path prefix; the click listeners read it only when
     * pressed, so they see the final value.
     */
    private var isRemote = false
    private var downloaderDialog: DownloaderDialog? = null
    /**
     * Built on the first onShowLoading call, with no synchronization, so it must only be touched
     * from one thread.
     */
    private val loadingDialog by lazy(LazyThreadSafetyMode.NONE) { getThemeLoadingDialog(this) }
    /**
     * Assigned at the end of onCreate; any read before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var viewModel: GpsPlayerViewModel
    private lateinit var viewFullscreenButton: ImageView
    /**
     * Assigned only in setUpMapDelegate, which runs on onGpsEnable; the coordinate callbacks
     * depend on that having happened.
     */
    private lateinit var mapDelegate: MapDelegate
    /**
     * Flipped only by the fullscreen button; onConfigurationChanged lays out from the real
     * orientation and never changes this flag.
     */
    private var isFullscreen = false
    /**
     * -1 means not captured yet; setFullScreenUI captures the window flags on its first call.
     */
    private var originalSystemUIVisibility = -1 // 保存状态栏隐藏前的状态

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = Color.BLACK
        setContentView(R.layout.activity_gps_player)
        viewFullscreenButton = findViewById(R.id.exo_fullscreen)
        // Missing extras become empty strings, and an empty path ends the screen straight away.
        videoFilePath = intent?.getStringExtra("file") ?: ""
        videoFileUri = intent?.getParcelableExtra("uri")
        videoFileName = intent?.getStringExtra("fileName") ?: ""
        if (videoFilePath.isEmpty()) {
            // isFullscreen is still false here, so this finishes the activity; the return skips
            // all remaining setup.
            onBackPressed()
            return
        }
        if (videoFileName.isEmpty()) {
            // Falls back to the last path segment, e.g. "/sdcard/DCIM/a.mp4" gives "a.mp4".
            videoFileName = File(videoFilePath).name
        }
        findViewById<TextView>(R.id.viewTextTitle).text = videoFileName
        // 播放器状态回调
        findViewById<IjkPlayerView>(R.id.viewPlayerContainer).setPlayerEvent {playState ->
            when (playState) {
                // Loads the same source the player uses: a copy already stored in MediaStorage
                // under this name takes precedence over the original path.
                1 -> viewModel.loadVideo2(if (MediaStorage.contains(videoFileName)) MediaStorage.getFullPath(videoFileName) else videoFilePath)
                4 -> {
                    updateTitle()
                    findViewById<ProgressBar>(R.id.viewLoading).visibility = View.GONE
                }
                // States 8 and 9 start and stop GPS parsing, so the track advances only while the
                // player is in those states.
                8 -> viewModel.startGpsInfoParse()
                9 -> viewModel.stopGpsInfoParse()
            }
        }
        // A remote video downloaded earlier plays from its local copy instead of the network.
        if (MediaStorage.contains(videoFileName)) {
            findViewById<IjkPlayerView>(R.id.viewPlayerContainer).setDataSource(
                MediaStorage.getFullPath(
                    videoFileName
                ), true
            )
        } else {
            findViewById<IjkPlayerView>(R.id.viewPlayerContainer).setDataSource(videoFilePath, true)
        }
        // titleBarVisible ignores these calls outside fullscreen.
        findViewById<IjkPlayerView>(R.id.viewPlayerContainer).setControllerVisibilityListener {
            titleBarVisible(
                it
            )
        }
        /**
         * 切换全屏/半屏
         */
        viewFullscreenButton.setOnClickListener {
            // 切换屏幕方向
            requestedOrientation =
                if (isFullscreen) ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            // Leaving fullscreen shows the title bar again, which the controller may have hidden.
            if (isFullscreen) titleBarVisible(View.VISIBLE)
            // The layout itself changes later in onConfigurationChanged, once the new orientation
            // takes effect.
            isFullscreen = !isFullscreen
        }
        /**
         * 视频剪辑
         */
        findViewById<PressImageView>(R.id.viewActionVideoEdit).setOnClickListener {
            // The editor gets the original path, not a MediaStorage copy, and this screen closes.
            VideoEditActivity.open(it.context, videoFilePath)
            onBackPressed()
        }
        /**
         * 分享
         */
        findViewById<PressImageView>(R.id.viewActionShare).setOnClickListener {
            // For remote videos this button downloads; local files can be shared only while
            // CaseManager.isEmpty holds, otherwise a toast is shown.
            if (isRemote) {
                doDownload(videoFilePath)
            } else {
                if (CaseManager.isEmpty) {
                    MediaIntentHelper.share(this, listOf(videoFilePath), true)
                } else {
                    toast(R.string.tips_disconnect_the_device_wifi)
                }
            }
        }
        /**
         * 删除
         */
        findViewById<PressImageView>(R.id.viewActionDelete).setOnClickListener {
            doFileDelete()
        }
        findViewById<ImageView>(R.id.viewActionReturn).setOnClickListener {
            onBackPressed()
        }
        isRemote = videoFilePath.startsWith("http", true)
        if (isRemote) {
            findViewById<PressImageView>(R.id.viewActionShare).setImageResource(R.drawable.ic_download)
            findViewById<PressImageView>(R.id.viewActionVideoEdit).visibility = View.GONE
            // The download button is disabled and dimmed to 0.5 when a file with this name is
            // already in MediaStorage.
            findViewById<PressImageView>(R.id.viewActionShare).isEnabled = !MediaStorage.contains(videoFileName)
            findViewById<PressImageView>(R.id.viewActionShare).alpha = if (findViewById<PressImageView>(R.id.viewActionShare).isEnabled) 1f else 0.5f
        }
        // Built by reflection through the public (LifecycleOwner, Context) constructor, with the
        // activity passed as both; gpsParseEvent is a property initializer, so it already exists
        // here.
        viewModel = GpsPlayerViewModel::class.java.getConstructor(LifecycleOwner::class.java, Context::class.java).newInstance(this, this)
        viewModel.initialize(gpsParseEvent)
    }

    /**
     * 下载云端文件
     */
    private fun doDownload(path: String) {
        // Releases any earlier dialog so that repeated presses never leave two dialogs alive.
        downloaderDialog?.release()
        // The target folder is MediaStorage.getFullPath(""), so files land where
        // MediaStorage.contains looks for them.
        downloaderDialog = DownloaderDialog(
            this,
            File(MediaStorage.getFullPath("")),
            R.style.DownloadDialogStyle
        )
        // 停掉播放器
        findViewById<IjkPlayerView>(R.id.viewPlayerContainer).stop()
        // Saving under videoFileName lets the MediaStorage lookups by name in onCreate and
        // onComplete find the file.
        downloaderDialog?.show(listOf(DownloaderDialog.DownloadInfo(path, videoFileName)), object : DownloaderDialog.Event {
            override fun onDownloadSuccess(localPathList: List<String>) {
                // Matches the disabled state that onCreate sets when a local copy exists.
                findViewById<PressImageView>(R.id.viewActionShare).apply {
                    isEnabled = false
                    alpha = 0.5f
                }
                // Tells album screens about the new local files.
                AlbumEventManager.broadcast(AlbumEventManager.AlbumEvent.FileAdd(localPathList))
            }

            override fun onComplete() {
                downloaderDialog?.dismiss()
                // The player was stopped before the download, so it is restarted either way: from
                // the local copy if one exists, otherwise from the remote path parameter, because
                // the inner path is only in scope inside the if branch.
                if (MediaStorage.contains(videoFileName)) {
                    val path = MediaStorage.getFullPath(videoFileName)
                    findViewById<IjkPlayerView>(R.id.viewPlayerContainer).setDataSource(path, true)
                } else {
                    findViewById<IjkPlayerView>(R.id.viewPlayerContainer).setDataSource(path, true)
                }
            }
        })
    }

    /**
     * 删除文件
     */
    private fun doFileDelete() {
        val uri = videoFileUri
        // Remote files, a missing uri, or API levels below 30 use a confirmation dialog. Otherwise
        // remove2 handles the content uri.
        if (isRemote || uri == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            AlertDialog.Builder(this)
                .setMessage(R.string.tips_remove_media_file)
                .setPositiveButton(R.string.text_delete) { _, _ ->
                    if (isRemote) {
                        viewModel.remove(videoFilePath)
                    } else {
                        MediaStorage.remove(videoFilePath)
                    }
                    // Runs after either removal call, whatever its result.
                    onBackPressed()
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        } else {
            // Closes the screen only when remove2 reports success.
            viewModel.remove2(this, uri) {
                if (it) {
                    onBackPressed()
                }
            }
        }
    }

    /**
     * 控制标题栏显示和隐藏
     */
    private fun titleBarVisible(visible: Int) {
        // Outside fullscreen the title bar always stays visible.
        if (!isFullscreen) return
        findViewById<ImageView>(R.id.viewActionReturn).visibility = visible
        findViewById<View>(R.id.viewTopBarSpace).visibility = visible
        findViewById<TextView>(R.id.viewTextTitle).visibility = visible
        findViewById<TextView>(R.id.viewTextDuration).visibility = visible
    }

    /**
     * 更新视频时长
     */
    private fun updateTitle() {
        if (findViewById<TextView>(R.id.viewTextDuration).visibility != View.VISIBLE) {
            findViewById<TextView>(R.id.viewTextDuration).visibility = View.VISIBLE
        }
        // Divides by 1000 and rounds half up, e.g. 12,499 gives 12 and 12,500 gives 13, before
        // formatTime2.
        val duration =
            (findViewById<IjkPlayerView>(R.id.viewPlayerContainer).duration / 1000.0).roundToInt()
        findViewById<TextView>(R.id.viewTextDuration).text = formatTime2(duration)
    }

    /**
     * 显示或隐藏底部操作栏
     */
    private fun bottomActionBar(visible: Boolean) {
        // The edit button stays hidden for remote videos even when the bar is shown again.
        if (!isRemote) {
            findViewById<PressImageView>(R.id.viewActionVideoEdit).visibility = if (visible) View.VISIBLE else View.GONE
        }
        findViewById<PressImageView>(R.id.viewActionShare).visibility = if (visible) View.VISIBLE else View.GONE
        findViewById<PressImageView>(R.id.viewActionDelete).visibility = if (visible) View.VISIBLE else View.GONE
        findViewById<View>(R.id.viewBottomBar).visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * GPS页面事件监听
     */
    private val gpsParseEvent = object : GpsPlayerViewModel.Event {
        // Read live from the player each time the view model asks.
        override val position: Long get() {
            return findViewById<IjkPlayerView>(R.id.viewPlayerContainer).position
        }

        override val duration: Long get() {
            return findViewById<IjkPlayerView>(R.id.viewPlayerContainer).duration
        }

        override fun onCoordinatePathReset(history: List<GpsInfo>) {
            mapDelegate.reset(history)
        }

        override fun onCoordinatePathChange(info: GpsInfo, list: List<GpsInfo>) {
            mapDelegate.updateLocation(info, list)
        }

        // The map is set up only when the view model reports GPS, and the red track delegate
        // replaces the map container's fragment.
        override fun onGpsEnable() {
            setUpMapDelegate(AchieveMapDelegate(Color.RED, 8f, 18f))
        }

        override fun onSpeedChange(speed: Int) {
        }

        override fun onShowMessage(msg: Int) {
        }

        // Lets album screens drop the removed file.
        override fun onMediaRemoveComplete(path: String) {
            AlbumEventManager.broadcast(AlbumEventManager.AlbumEvent.FileRemove(listOf(path), true))
        }

        // The first call creates the loading dialog.
        override fun onShowLoading(work: Boolean) {
            loadingDialog.invoke(work)
        }
    }

    /**
     * 播放器事件监听
     */
    private val playerEvent = object : ExoSimplePlayer.Event {
        override fun onPrepare() {
        }

        // Does the same work as player state 4 and also turns on the player controller.
        override fun onPrepareComplete(error: Boolean) {
            updateTitle()
            findViewById<ProgressBar>(R.id.viewLoading).visibility = View.GONE
            findViewById<IjkPlayerView>(R.id.viewPlayerContainer).setUseController(true)
        }

        // isEnd is ignored; only the playing flag decides whether parsing runs.
        override fun onPlayStatus(isPlaying: Boolean, isEnd: Boolean) {
            if (isPlaying) {
                viewModel.startGpsInfoParse()
            } else {
                viewModel.stopGpsInfoParse()
            }
        }
    }

    override fun onDestroy() {
        // Releases the dialog and player before super.onDestroy tears the views down.
        downloaderDialog?.release()
        findViewById<IjkPlayerView>(R.id.viewPlayerContainer).release()
        super.onDestroy()
    }

    override fun onStop() {
        super.onStop()
        // Pausing here keeps playback from running while the screen is not visible.
        findViewById<IjkPlayerView>(R.id.viewPlayerContainer).pause()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // 根据屏幕旋转状态来判断是否需要切换全屏显示
        val isLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
        // Follows the actual orientation, so rotating with the sensor alone also changes the
        // layout.
        setFullScreenUI(isLandscape)
    }

    private fun setFullScreenUI(isFullscreen: Boolean) {
        findViewById<FrameLayout>(R.id.viewMapContainer).visibility = if (isFullscreen) View.GONE else View.VISIBLE
        bottomActionBar(!isFullscreen)
        viewFullscreenButton.visibility = if (isFullscreen) View.GONE else View.VISIBLE
        findViewById<IjkPlayerView>(R.id.viewPlayerContainer).apply {
            // Requires the player's parent to be a ConstraintLayout; any other parent makes this
            // cast throw.
            val params = layoutParams as ConstraintLayout.LayoutParams
            if (isFullscreen) {
                // Fullscreen pins the player to the parent top and drops the ratio. Portrait puts
                // it under the top bar with "H,16:9", where height comes from width.
                params.topToBottom = ConstraintLayout.LayoutParams.UNSET // 取消底部约束
                params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID  // 顶部放在parent的顶部
                params.dimensionRatio = ""  // 取消宽高比
                layoutParams = params
            } else {
                params.topToBottom = R.id.viewTopBarSpace  // 设置为原来的底部位置
                params.topToTop = ConstraintLayout.LayoutParams.UNSET  // 取消顶部放在parent的顶部
                params.dimensionRatio = "H,${16}:${9}"  // 恢复默认宽高比
                layoutParams = params
            }
        }
        findViewById<IjkPlayerView>(R.id.viewPlayerContainer).layoutParams.apply {
            // MATCH_CONSTRAINT lets the 16:9 ratio set the height in portrait; MATCH_PARENT fills
            // the screen in landscape.
            height = if (isFullscreen) RelativeLayout.LayoutParams.MATCH_PARENT else ConstraintLayout.LayoutParams.MATCH_CONSTRAINT
            findViewById<IjkPlayerView>(R.id.viewPlayerContainer).layoutParams = this
        }
        viewFullscreenButton.setImageResource(if (isFullscreen) R.drawable.exo_controls_fullscreen_exit else R.drawable.ic_video_maximize)
        // 隐藏或显示状态栏
        if (originalSystemUIVisibility == -1) {
            // 保存初始的可见性
            originalSystemUIVisibility = window.decorView.systemUiVisibility
        }
        // Fullscreen hides the status and navigation bars with sticky immersive mode. Leaving
        // restores the flags captured on the first call, not the immersive ones.
        window.decorView.systemUiVisibility = if (isFullscreen) {
            (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
        } else {
            originalSystemUIVisibility
        }
    }

    override fun onBackPressed() {
        // In fullscreen, back triggers the fullscreen button, which rotates to portrait instead of
        // closing the screen.
        if (isFullscreen) viewFullscreenButton.performClick() else super.onBackPressed()
    }

    /**
     * 设置地图
     */
    private fun setUpMapDelegate(delegate: MapDelegate) {
        findViewById<View>(R.id.viewBottomBar).setBackgroundResource(R.drawable.shape_video_edit_bottombar_bg)
        // Uses the platform fragmentManager, so delegate.mapFragment must be a framework Fragment.
        fragmentManager.beginTransaction().replace(R.id.viewMapContainer, delegate.mapFragment)
            .commit()
        // Stored before initialize so the coordinate callbacks reach this delegate.
        mapDelegate = delegate
        delegate.initialize(this, R.drawable.lib_ic_gps_map_car_mark)
    }

    /**
     * 绘制轨迹
     */
    private fun updateGps(info: GpsInfo, history: List<GpsInfo>) {
        // Forwards to the map the same way onCoordinatePathChange does.
        mapDelegate.updateLocation(info, history)
    }
}
