/*
 * Robolectric UI tests that drive the app the way a user would. They open videos from the phone
 * album or the camera album, play them with their GPS track on the map, and edit, trim, share,
 * delete and go fullscreen. They also exercise the player, trim and decoder widgets on their own.
 * Phone starts the main screen and is asked for the next activity right after each click that
 * opens one. Its waitFor and idle calls hold each test until the state it needs is reached, so the
 * steps must run in the order written.
 */
package com.renvofen.app.yz

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.media.MediaMetadataRetriever
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerView as ExoPlayerView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.renvofen.app.yz.ui.album.preview.RemoteVideoPlayerActivity
import com.renvofen.app.yz.ui.album.preview.VideoPlayerActivity
import com.renvofen.app.yz.ui.gpsplayer.GpsPlayerActivity
import com.renvofen.app.yz.ui.video.VideoEditActivity
import com.velromex.videotrans.AvcDecoder
import java.io.File
import m.mifan.album.MediaStorage
import m.mifan.mp4.clip.VideoTrimActivity
import m.mifan.mp4.clip.widget.VideoFrameView
import m.mifan.mp4.clip.widget.VideoHorizontalProgressView
import m.mifan.mp4.clip.widget.VideoTrimRectView
import m.mifan.mp4.clip.widget.VideoTrimView
import m.mifan.player.IjkPlayerView
import m.mifan.player.PlayerView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mp4parser.muxer.container.mp4.MovieCreator
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import standin.host.Phone
import standin.mediastore.MediaStoreProvider

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    /**
     * A getter, so each use asks Robolectric for the application of the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val sample = File("stubs/camera/media/drive1.mp4")

    /**
     * Reads a TextView's current text. An id missing from the layout gives a null view and the
     * call throws.
     */
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    private fun seconds(path: String) = MovieCreator.build(path).tracks.single().let { it.duration.toDouble() / it.trackMetaData.timescale }

    /** The video cells of the album page on screen (cells with a duration label). */
    private fun videoCells(root: View): List<View> {
        val pager = root.findViewById<ViewPager>(R.id.viewAlbumViewPager)
        // A ViewPager also keeps neighbouring pages laid out. The page whose left edge equals the
        // pager's scroll offset is the one on screen.
        val page = (0 until pager.childCount).map { pager.getChildAt(it) as ViewGroup }.first { it.left == pager.scrollX }
        // single() requires that page to hold exactly one RecyclerView.
        val grid = (0 until page.childCount).map { page.getChildAt(it) }.filterIsInstance<RecyclerView>().single()
        // Only cells that contain a duration label count, so any other cell type in the grid is
        // skipped.
        return (0 until grid.childCount).map { grid.getChildAt(it) }.filter { it.findViewById<View>(R.id.viewTextDuration) != null }
    }

    /** Puts the GPS sample into the album, opens the album tab and taps the video. */
    private fun openLocalVideo(): GpsPlayerActivity {
        val main = Phone.start(joinCamera = false)
        // copyTo without overwrite throws if drive1.mp4 is already in the album, so a test can
        // open the local video this way only once.
        sample.copyTo(File(MediaStorage.getFullPath("drive1.mp4")))
        main.findViewById<BottomNavigationView>(R.id.viewBottomNavView).selectedItemId = R.id.menuAlbum
        // Gives the tab switch 300 ms before the visible fragment is looked up.
        Phone.idle(300)
        val album = main.supportFragmentManager.fragments.single { it.isVisible }.requireView()
        Phone.waitFor { videoCells(album).isNotEmpty() }
        // Exactly one video cell is expected: the sample that was just copied.
        videoCells(album).single().performClick()
        return Phone.next() as GpsPlayerActivity
    }

    /** Device tab, control screen, camera album; taps the newest video (FILE240102-102400F.MP4, a copy of drive1). */
    private fun openCameraVideo(): GpsPlayerActivity {
        // Unlike openLocalVideo, this start uses the default joinCamera.
        val main = Phone.start()
        Phone.waitFor { main.findViewById<View>(R.id.viewActionControl).isVisible }
        main.findViewById<View>(R.id.viewActionControl).performClick()
        val control = Phone.next()
        // The album button is pressed only after the shutter becomes enabled on the control
        // screen.
        Phone.waitFor { control.findViewById<View>(R.id.viewActionShutter).isEnabled }
        control.findViewById<View>(R.id.viewActionAlbum).performClick()
        val album = Phone.next()
        Phone.waitFor { videoCells(album.window.decorView).isNotEmpty() }
        // The newest video is taken to be the first cell.
        videoCells(album.window.decorView).first().performClick()
        return Phone.next() as GpsPlayerActivity
    }

    /**
     * The map is read straight after getMapAsync returns, so a map delivered later is missed, and
     * a container without a MapFragment also gives null. Callers therefore poll this helper inside
     * waitFor.
     */
    private fun mapOf(player: GpsPlayerActivity): GoogleMap? {
        var map: GoogleMap? = null
        (player.fragmentManager.findFragmentById(R.id.viewMapContainer) as? MapFragment)?.getMapAsync { map = it }
        return map
    }

    /**
     * Changes the resource qualifiers first, then delivers a configuration change built from the
     * new resources, so the activity sees the new orientation.
     */
    private fun rotate(activity: Activity, landscape: Boolean) {
        RuntimeEnvironment.setQualifiers(if (landscape) "+land" else "+port")
        Phone.controller(activity).configurationChange(Configuration(activity.resources.configuration))
    }

    @Test
    fun localVideoPlaysWithItsTrackOnTheMap() {
        val player = openLocalVideo()
        assertEquals("drive1.mp4", text(player, R.id.viewTextTitle))
        // A polyline on the map means the track has been parsed and drawn.
        Phone.waitFor { mapOf(player)?.polylines?.isNotEmpty() == true }
        assertEquals("00:05", text(player, R.id.viewTextDuration))
        assertFalse(player.findViewById<View>(R.id.viewLoading).isVisible)
        val map = mapOf(player)!!
        // trail holds the number of points drawn so far. After 2.1 s more of playback, at least
        // two more points must be present.
        val trail = map.polylines.single().points.size
        Phone.idle(2100)
        val marker = map.markers.single()
        assertEquals(R.drawable.lib_ic_gps_map_car_mark, marker.icon.resourceId)
        assertEquals(90f, marker.rotation)
        assertEquals(18f, map.cameraPosition.zoom)
        assertEquals(marker.position, map.cameraPosition.target)
        assertEquals(Color.RED, map.polylines.single().color)
        assertTrue(map.polylines.single().points.size >= trail + 2)

        // Once the player is paused, another 1.5 s must add no points, so the path grows only
        // while the video plays.
        player.findViewById<IjkPlayerView>(R.id.viewPlayerContainer).pause()
        val paused = map.polylines.single().points.size
        Phone.idle(1500)
        assertEquals(paused, map.polylines.single().points.size)
    }

    @Test
    fun cameraVideoStreamsThenItsDownloadedCopyPlays() {
        val player = openCameraVideo()
        assertEquals("FILE240102-102400F.MP4", text(player, R.id.viewTextTitle))
        Phone.waitFor { text(player, R.id.viewTextDuration) == "00:05" }
        assertTrue(player.findViewById<IjkPlayerView>(R.id.viewPlayerContainer).isPlaying)
        val share = player.findViewById<View>(R.id.viewActionShare)
        val edit = player.findViewById<View>(R.id.viewActionVideoEdit)
        assertTrue(share.isEnabled)
        // The edit action stays hidden for a video that is still on the camera.
        assertFalse(edit.isVisible)
        // A round trip through fullscreen and back must neither show the edit action nor create a
        // map for the streamed video.
        player.findViewById<View>(R.id.exo_fullscreen).performClick()
        rotate(player, true)
        player.onBackPressed()
        rotate(player, false)
        assertFalse(edit.isVisible)
        assertNull(mapOf(player))

        // Share on a camera video downloads it into the album. Once the copy exists, the map track
        // appears, which is allowed up to 10 s.
        share.performClick()
        Phone.waitFor(10000) { mapOf(player)?.polylines?.isNotEmpty() == true }
        assertTrue(File(MediaStorage.getFullPath("FILE240102-102400F.MP4")).exists())
        // After the download, share is disabled and dimmed to half opacity.
        assertFalse(share.isEnabled)
        assertEquals(0.5f, share.alpha)
        assertFalse(edit.isVisible)
    }

    @Test
    fun deleteFromThePlayerOnTheCameraOrWithConsent() {
        val remote = openCameraVideo()
        remote.findViewById<View>(R.id.viewActionDelete).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The video counts as deleted once its path is gone from the camera's DCIM listing. The
        // player must then be finishing.
        Phone.waitFor { "/SD/Normal/F/FILE240102-102400F.MP4" !in Phone.camera.files("DCIM", false) }
        assertTrue(remote.isFinishing)

        val local = openLocalVideo()
        local.findViewById<View>(R.id.viewActionDelete).performClick()
        // A local delete goes through a system delete request. It has to be answered with consent
        // before the file disappears and the player closes.
        Phone.idle(100)
        MediaStoreProvider.answerDeleteRequest(local, allow = true)
        Phone.waitFor { local.isFinishing }
        assertFalse(File(MediaStorage.getFullPath("drive1.mp4")).exists())
    }

    @Test
    fun editorShowsTheGpsOverlaysAndSavesOrCancels() {
        val player = openLocalVideo()
        val zone = java.util.TimeZone.getDefault()
        // a zone where it is now 14:xx: the output's name shows 14, not 02
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT+" + (38 - java.time.LocalTime.now(java.time.ZoneOffset.UTC).hour) % 24))
        player.findViewById<View>(R.id.viewActionVideoEdit).performClick()
        java.util.TimeZone.setDefault(zone)
        val edit = Phone.next() as VideoEditActivity
        Phone.waitFor { edit.findViewById<View>(R.id.viewIconSpeedometerSample).isVisible }
        // autoplay began before the track was read: the samples follow from the next play
        repeat(2) { edit.findViewById<View>(R.id.viewActionPlayPauseButton).performClick() }
        Phone.idle(1200)
        assertTrue(edit.findViewById<VideoHorizontalProgressView>(R.id.viewVideoProgress).progress > 0f)
        assertTrue(text(edit, R.id.viewTextLonLat).startsWith("E 114.06"))
        // Turning the compass off hides its preview sample at once.
        edit.findViewById<View>(R.id.viewActionCompass).performClick()
        assertFalse(edit.findViewById<View>(R.id.viewIconCompassSample).isVisible)

        val save = edit.findViewById<View>(R.id.viewAction1)
        save.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // Cancel is pressed only after progress has moved past 1%, so the encoder is already
        // running.
        Phone.waitFor { dialog.findViewById<TextView>(R.id.viewTextProgressValue).text != "1%" }
        dialog.findViewById<View>(R.id.viewButtonCancel).performClick()
        // A cancelled save is reported with the operation-failed toast. It keeps the editor open
        // and leaves no edit_ file in the album.
        Phone.waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.tips_operation_failed) }
        assertFalse(edit.isFinishing)
        val album = File(MediaStorage.getFullPath(""))
        assertTrue(album.listFiles()!!.none { it.name.startsWith("edit_") })

        save.performClick()
        Phone.waitFor(10000) { edit.isFinishing }
        val saved = album.listFiles()!!.single { it.name.startsWith("edit_") }
        // The saved video keeps the full 5 s.
        assertEquals(5.0, seconds(saved.path), 0.01)
        // Characters 14 and 15 of the name are read as the hour. It must reflect the shifted zone
        // that was in effect when the editor opened.
        assertTrue(saved.name.substring(14, 16).toInt() >= 14)

        Phone.idle(1000)
        player.findViewById<View>(R.id.viewActionVideoEdit).performClick()
        val plain = Phone.next() as VideoEditActivity
        Phone.waitFor { plain.findViewById<View>(R.id.viewIconSpeedometerSample).isVisible }
        // Switches off the compass, speedometer and coordinates before saving.
        for (id in listOf(R.id.viewActionCompass, R.id.viewActionSpeedometer, R.id.viewActionLatAndLon)) plain.findViewById<View>(id).performClick()
        plain.findViewById<View>(R.id.viewAction1).performClick()
        Phone.waitFor(10000) { plain.isFinishing }
        // With every overlay off, the new edit_ file has exactly the sample's byte length.
        assertEquals(sample.length(), album.listFiles()!!.single { it.name.startsWith("edit_") && it != saved }.length())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun filmstripBuiltInCodeShowsTheLastVideoSet() {
        // Exceptions thrown on other threads are collected instead of crashing the run. The
        // original handler is restored before the final check.
        val crashes = mutableListOf<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        // Registers a fake 900 ms video whose first frame is a single-colour 4 × 4 bitmap, so the
        // colour in the filmstrip shows which video the frame came from.
        fun video(name: String, color: Int) = File(app.cacheDir, name).path.also {
            ShadowMediaMetadataRetriever.addMetadata(it, MediaMetadataRetriever.METADATA_KEY_DURATION, "900")
            ShadowMediaMetadataRetriever.addFrame(it, 0, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).apply { eraseColor(color) })
        }
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val trim = VideoTrimView(activity).apply { setStyle(VideoTrimView.STYLE_TRIM) }
        activity.setContentView(FrameLayout(activity).apply { setPadding(40, 0, 0, 0); addView(trim) })
        // Three sources are set in quick succession. Only the last one's frames, blue, may end up
        // in the strip, and none of the earlier loads may throw.
        trim.setVideo(sample.path) // the retriever knows no duration for it
        trim.setVideo(video("a.mp4", Color.RED))
        Phone.idle(300)
        trim.setVideo(video("b.mp4", Color.BLUE))
        val frames = trim.getChildAt(0) as VideoFrameView
        Phone.waitFor { ((frames.getChildAt(0) as ImageView).drawable as? BitmapDrawable)?.bitmap?.getPixel(0, 0) == Color.BLUE }
        assertEquals(10 to trim.width - 10, frames.left to frames.right) // inside its 10 px margins
        Thread.setDefaultUncaughtExceptionHandler(handler)
        assertEquals(emptyList<Throwable>(), crashes)
    }

    @Test
    fun trimBoxKeepsItsMinimumAndReportsEachDragStep() {
        val box = VideoTrimRectView(app)
        box.layout(0, 0, 600, 50)
        box.setVideoDuration(60000)
        box.setTrimEnable(true)
        box.setMaxTrimInSecond(30)
        box.setTrimRectPositionWithLen(10f, 5f)
        assertEquals(0f to 150f, box.cursorLeftX to box.cursorRightX) // 15 s of the 60 s over 600 px
        val ends = mutableListOf<Float>()
        var finished = 0
        box.setSeekChangeEvent(object : VideoTrimRectView.SeekChangeEvent {
            override fun onSeek() {}
            override fun onStartSeek(percentConst: Float) {}
            override fun onEndSeek(percentConst: Float) { ends += percentConst }
            override fun onEndSeekFinish() { finished++ }
        })
        box.draw(Canvas(Bitmap.createBitmap(600, 50, Bitmap.Config.ARGB_8888)))
        // Press the right handle at 150, drag to 210, then cancel. A cancelled gesture must still
        // end the seek exactly once.
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 150f, MotionEvent.ACTION_MOVE to 210f, MotionEvent.ACTION_CANCEL to 210f)) {
            box.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 25f, 0))
        }
        // Worked number: (210 − 20) / 580 = 190 / 580 ≈ 0.328.
        assertEquals(listOf((210f - 20) / 580), ends) // right handle at 210 of the 10 px handles' track
        assertEquals(1, finished)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun progressThumbStartsAtZeroAndStaysInTheTrimBox() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val bar = VideoHorizontalProgressView(activity)
        bar.playDuration = object : VideoHorizontalProgressView.PlayDuration {
            override fun getPosition() = 0L
            override fun getDuration() = 0L // not prepared yet
        }
        activity.setContentView(bar)
        // With duration 0, the running bar must stay at exactly 0. A plain position/duration would
        // give NaN and fail this equality.
        bar.start()
        Phone.idle(100)
        assertEquals(0f, bar.progress)
        bar.stop()
        // The bar is laid out at 1000 px by hand, since the drawing below uses that width.
        bar.layout(0, 0, 1000, 10)
        bar.leftSpace = 500f // a trim box from 500 px, 480 px wide
        bar.rightSpace = 480f
        bar.progress = 50f
        val pixels = Bitmap.createBitmap(1000, 10, Bitmap.Config.ARGB_8888).also { bar.draw(Canvas(it)) }
        assertTrue(Color.alpha(pixels.getPixel(740, 5)) > 0) // thumb at 500 + half of 475
    }

    @Test
    fun shareALocalVideoOnlyOffTheCameraWifi() {
        val player = openLocalVideo()
        player.findViewById<View>(R.id.viewActionShare).performClick()
        // Away from the camera Wi-Fi, share opens the system chooser.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).nextStartedActivity.action)
        // On the camera Wi-Fi, share starts nothing and shows a toast asking to disconnect.
        Phone.joinCameraWifi()
        player.findViewById<View>(R.id.viewActionShare).performClick()
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals(app.getString(R.string.tips_disconnect_the_device_wifi), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun fullscreenAndBack() {
        val player = openLocalVideo()
        Phone.waitFor { mapOf(player) != null }
        player.findViewById<View>(R.id.exo_fullscreen).performClick()
        // Fullscreen requests sensor landscape. After the rotation, the player is pinned to the
        // parent's top, the map and edit action are hidden, and the status bar is hidden.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, player.requestedOrientation)
        rotate(player, true)
        val view = player.findViewById<View>(R.id.viewPlayerContainer)
        assertEquals(ConstraintLayout.LayoutParams.PARENT_ID, (view.layoutParams as ConstraintLayout.LayoutParams).topToTop)
        assertFalse(player.findViewById<View>(R.id.viewMapContainer).isVisible)
        assertFalse(player.findViewById<View>(R.id.viewActionVideoEdit).isVisible)
        assertTrue(player.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN != 0)
        view.performClick()
        // After a tap and 5.1 s without input, the title is hidden.
        Phone.idle(5100)
        assertFalse(player.findViewById<View>(R.id.viewTextTitle).isVisible)

        // Back in fullscreen leaves fullscreen instead of closing the screen. Portrait is
        // requested, and the title, the layout under the top bar, the map and the edit action come
        // back.
        player.onBackPressed()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, player.requestedOrientation)
        rotate(player, false)
        assertTrue(player.findViewById<View>(R.id.viewTextTitle).isVisible)
        assertEquals(R.id.viewTopBarSpace, (view.layoutParams as ConstraintLayout.LayoutParams).topToBottom)
        assertTrue(player.findViewById<View>(R.id.viewMapContainer).isVisible)
        assertTrue(player.findViewById<View>(R.id.viewActionVideoEdit).isVisible)
        assertFalse(player.isFinishing)
    }

    @Test
    fun trimScreenWritesTheSelectionAndReportsFailure() {
        val main = Phone.start(joinCamera = false)
        val dir = File(MediaStorage.getFullPath(""))
        val video = sample.copyTo(File(dir, "road.mp4"))
        VideoTrimActivity.open(main, video.path)
        val trim = Phone.next() as VideoTrimActivity
        Phone.waitFor { trim.findViewById<TextView>(R.id.viewTextDuration).text.isNotEmpty() }
        // 0.2 to 0.6 of the 5 s sample selects seconds 1 to 3. As with MP4Clip's inclusive range,
        // road_trim1.mp4 measures 3.0 s.
        trim.onStartSeek(0.2f)
        trim.onEndSeek(0.6f)
        trim.findViewById<View>(R.id.viewActionDone).performClick()
        Phone.waitFor { trim.isFinishing }
        assertEquals(app.getString(R.string.video_trim_op_successful), ShadowToast.getTextOfLatestToast())
        assertEquals(3.0, seconds(File(dir, "road_trim1.mp4").path), 0.01)
        assertEquals(VideoTrimActivity.RESULT_CODE, shadowOf(trim).resultCode)

        VideoTrimActivity.open(main, video.path)
        val again = Phone.next() as VideoTrimActivity
        Phone.waitFor { again.findViewById<TextView>(R.id.viewTextDuration).text.isNotEmpty() }
        // The second run selects 0.9 to 1.0 and empties the source just before Done. The trim must
        // fail: failure toast, no road_trim2.mp4 and RESULT_CANCELED.
        again.onStartSeek(0.9f)
        again.onEndSeek(1.0f)
        video.writeBytes(ByteArray(0))
        again.findViewById<View>(R.id.viewActionDone).performClick()
        Phone.waitFor { again.isFinishing }
        assertEquals(app.getString(R.string.video_trim_op_failed), ShadowToast.getTextOfLatestToast())
        assertFalse(File(dir, "road_trim2.mp4").exists())
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).resultCode)
    }

    @Test
    fun plainPlayerPlaysAndGoesFullscreen() {
        VideoPlayerActivity.open(Phone.start(joinCamera = false), sample.absolutePath)
        val player = Phone.next() as VideoPlayerActivity
        val view = player.findViewById<ExoPlayerView>(R.id.viewPlayer)
        Phone.waitFor { view.player!!.duration > 0 }
        // 5000 ms is the sample's length.
        assertEquals(5000L, view.player!!.duration)
        view.findViewById<View>(R.id.exo_play).performClick()
        assertTrue(view.player!!.playWhenReady)
        player.findViewById<View>(R.id.exo_fullscreen).performClick()
        rotate(player, true)
        // In landscape the video fills its frame and the bottom bar is hidden.
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, view.resizeMode)
        assertFalse(player.findViewById<View>(R.id.viewBottomBar).isVisible)
    }

    @Test
    fun exoPlayerScreenShowsTheVideoAndOpensTheEditor() {
        val main = Phone.start(joinCamera = false)
        val video = sample.copyTo(File(MediaStorage.getFullPath("drive1.mp4")))
        RemoteVideoPlayerActivity.open(main, video.path, android.net.Uri.fromFile(video))
        val player = Phone.next()
        assertEquals("drive1.mp4", text(player, R.id.viewTextTitle))
        Phone.waitFor { text(player, R.id.viewTextDuration) == "00:05" }
        player.findViewById<View>(R.id.exo_fullscreen).performClick()
        rotate(player, true)
        player.findViewById<View>(R.id.viewPlayerContainer).performClick()
        Phone.idle(5100)
        assertFalse(player.findViewById<View>(R.id.viewTextTitle).isVisible)
        player.onBackPressed()
        rotate(player, false)
        assertTrue(player.findViewById<View>(R.id.viewTextTitle).isVisible && player.findViewById<View>(R.id.viewTextDuration).isVisible)
        // Edit starts VideoEditActivity with the video's path in the file extra and closes this
        // player.
        player.findViewById<View>(R.id.viewActionVideoEdit).performClick()
        val edit = shadowOf(app).nextStartedActivity
        assertEquals(VideoEditActivity::class.java.name, edit.component!!.className)
        assertEquals(video.path, edit.getStringExtra("file"))
        assertTrue(player.isFinishing)
    }

    @Test
    fun libraryPlayerViewPlaysWithItsControls() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = PlayerView(activity)
        activity.setContentView(view)
        view.setDataSource(sample.path)
        // The loading view disappears once the source is ready.
        Phone.waitFor { !view.findViewById<View>(R.id.loadingView).isVisible }
        view.performClick()
        // About one second after the tap starts playback, the position reads 00:01 and the seek
        // bar sits between 15 and 30.
        Phone.idle(1100)
        assertEquals("00:05", view.findViewById<TextView>(R.id.durationTextView).text.toString())
        assertEquals("00:01", view.findViewById<TextView>(R.id.positionTextView).text.toString())
        assertTrue(view.findViewById<SeekBar>(R.id.seekBar).progress in 15..30)
        view.findViewById<ImageView>(R.id.pauseButton).performClick()
        val at = view.position
        Phone.idle(500)
        assertEquals(at, view.position)
        assertTrue(view.findViewById<View>(R.id.playButton).isVisible)
        val surface = view.findViewById<SurfaceView>(R.id.surfaceView)
        // Destroying and recreating the surface must not move the paused position.
        shadowOf(surface).fakeSurfaceHolder.callbacks.toList().forEach { it.surfaceDestroyed(surface.holder); it.surfaceCreated(surface.holder) }
        Phone.idle(300)
        assertEquals(at, view.position)

        // A missing file shows the error view. Setting a good source again hides it and shows the
        // loading view at once.
        view.setDataSource(File(app.cacheDir, "missing.mp4").path)
        Phone.waitFor { view.findViewById<View>(R.id.viewError).isVisible }
        view.setDataSource(sample.path)
        assertFalse(view.findViewById<View>(R.id.viewError).isVisible)
        assertTrue(view.findViewById<View>(R.id.loadingView).isVisible)
    }

    @Test
    fun decoderPicksTheHardwareCodecAndSizesFromTheSps() {
        val caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC) })
            .setProfileLevels(arrayOf(MediaCodecInfo.CodecProfileLevel().apply { profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh }))
            .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar))
            .build()
        // Two AVC decoders are registered, the vendor one second. The log line shows the vendor
        // one is chosen.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.android.avc.decoder").setCapabilities(caps).build())
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("OMX.vendor.avc.decoder").setIsVendor(true).setCapabilities(caps).build())
        var fed = 0
        var broken = false
        // Only the vendor codec gets a fake implementation. It counts each input, copies input to
        // output, and throws once broken is set.
        ShadowMediaCodec.addDecoder("OMX.vendor.avc.decoder", ShadowMediaCodec.CodecConfig(64, 64) { input, output -> fed++; check(!broken); output.put(input) })
        val decoder = AvcDecoder()
        assertTrue(ShadowLog.getLogsForTag("AvcDecoder").any { it.msg == "Selected AVC decoder: OMX.vendor.avc.decoder" })
        assertTrue(decoder.open(1920, 1080))
        assertEquals(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar, decoder.colorFormat)
        // The SPS and PPS strings checked in PlayerRulesTest plus one more unit, each behind a 00
        // 00 00 01 start code.
        val frame = ("0000000167640028acd940780227a97011000003000100000300320f183196" + "0000000168ebe3cb22c0" + "0000000165888400")
            .chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        // The first frame sets the size from the SPS. The cropped 1918 × 1080 replaces the 1920 ×
        // 1080 given to open.
        decoder.decodeOneFrame(frame)
        assertEquals(1918 to 1080, decoder.vidWidth to decoder.vidHeight)
        assertNotNull(decoder.decodeOneFrame(frame))
        assertTrue(fed > 0) // the vendor decoder picked is the one that decodes
        // Once the codec throws, that one failing call makes the decoder drop it, so the next
        // frame never reaches the codec.
        broken = true
        decoder.decodeOneFrame(frame)
        val calls = fed
        decoder.decodeOneFrame(byteArrayOf(0, 0, 0, 1, 0x41, 0x9a.toByte(), 0x20, 0x21))
        assertEquals(calls, fed) // the failed codec is fed no more
        // NV21 chroma is V then U
        assertArrayEquals(byteArrayOf(1, 2, 3, 4, 20, 10), decoder.swapNV21ToI420(byteArrayOf(1, 2, 3, 4, 10, 20), 2, 2))
    }
}
