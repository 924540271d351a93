/*
 * Robolectric tests that drive the app through Phone. They cover the camera album (pages, badges,
 * downloads, deleting, playback mode, preview, streaming), the local album in the MediaStorage
 * folder (date groups, selection, consent to delete, sharing, reloading after outside changes) and
 * direct checks of formatBytes, MediaIntentHelper and DownloaderDialog. Helpers find the one
 * visible fragment and the RecyclerView of the pager's shown page, and labels turns a grid into
 * header titles and size labels for whole-list asserts. Each asynchronous step is followed by
 * Phone.idle or by Phone.waitFor on the condition the next assertion needs.
 */
package com.renvofen.app.yz

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.renvofen.app.yz.ui.album.MediaIntentHelper
import com.renvofen.app.yz.ui.album.MediaItemConverter
import com.renvofen.app.yz.ui.album.preview.MediaPreviewActivity
import com.renvofen.app.yz.ui.camera.ControlActivity
import com.renvofen.app.yz.ui.camera.album.CameraAlbumActivity
import com.renvofen.app.yz.ui.gpsplayer.GpsPlayerActivity
import com.renvofen.app.yz.ui.home.album.LocalAlumFragment2
import java.io.File
import java.text.SimpleDateFormat
import m.mifan.acase.core.downloader.DownloaderDialog
import m.mifan.album.MediaRepository
import m.mifan.album.MediaStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.host.Phone
import standin.mediastore.MediaStoreProvider

@RunWith(RobolectricTestRunner::class)
class AlbumTest {
    /**
     * A getter, so each access asks Robolectric for the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** A file in the album folder, modified [hours] after 2024-01-01 00:00. */
    private fun albumFile(name: String, hours: Int, bytes: Int = 3 * 1024): File =
        File(MediaStorage.getFullPath(name)).apply {
            // The contents are zero bytes; only the size matters, and the default of 3 * 1024
            // shows as "3 KB".
            writeBytes(ByteArray(bytes))
            // Parsed in the default time zone, so hours 12 fall on the base day and hours 37 or 38
            // fall at 13:00 or 14:00 on the next day; grouping follows lastModified.
            setLastModified(SimpleDateFormat("yyyy-MM-dd").parse("2024-01-01")!!.time + hours * 3_600_000L)
        }

    private fun openLocalAlbum(main: MainActivity): LocalAlumFragment2 {
        // Setting selectedItemId fires the item-selected listener just as a tap would.
        main.findViewById<BottomNavigationView>(R.id.viewBottomNavView).selectedItemId = R.id.menuAlbum
        Phone.idle(300)
        // The cast fails if any other fragment is the one shown.
        return shown(main) as LocalAlumFragment2
    }

    /**
     * single throws unless exactly one fragment is visible, so every caller also asserts that.
     */
    private fun shown(activity: FragmentActivity): Fragment = activity.supportFragmentManager.fragments.single { it.isVisible }

    /** The grid of the page that the pager of [fragment] shows. */
    private fun grid(fragment: Fragment): RecyclerView {
        val pager = fragment.requireView().findViewById<ViewPager>(R.id.viewAlbumViewPager)
        // A ViewPager keeps neighbouring pages as children; the shown page is the one whose left
        // edge equals scrollX, for example left 1080 for page 1 when scrollX is 1080.
        val page = (0 until pager.childCount).map { pager.getChildAt(it) as ViewGroup }.first { it.left == pager.scrollX }
        // single also asserts that the page holds exactly one RecyclerView.
        return (0 until page.childCount).map { page.getChildAt(it) }.filterIsInstance<RecyclerView>().single()
    }

    /**
     * The !! fails for a position that is not laid out, so far cells need a scroll first.
     */
    private fun cell(grid: RecyclerView, position: Int) = grid.findViewHolderForAdapterPosition(position)!!.itemView

    /** Each cell as its header date ("# 2024/01/02") or its size label. */
    private fun labels(grid: RecyclerView) = (0 until grid.adapter!!.itemCount).map {
        val v = cell(grid, it)
        // View type 1 is read as a header; its title gets a "# " prefix so it cannot be mistaken
        // for a size label.
        if (grid.adapter!!.getItemViewType(it) == 1) "# " + text(v, R.id.viewTextTitle) else text(v, R.id.viewTextDuration)
    }

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    /**
     * The 100 ms idle after the click lets the work the click posted run.
     */
    private fun click(v: View, id: Int) = v.findViewById<View>(id).performClick().also { Phone.idle(100) }

    /**
     * Set by openCameraAlbum, so a test can later reach the main activity, as the download test
     * does for the local album.
     */
    private lateinit var main: MainActivity

    /** Device tab, control screen, album button; [before] runs once the app has started. */
    private fun openCameraAlbum(before: () -> Unit = {}): CameraAlbumActivity {
        main = Phone.start()
        // Runs after the start but before the device screen opens, for example to write a file
        // that the album must show as already downloaded.
        before()
        Phone.waitFor { main.findViewById<View>(R.id.viewActionControl).isVisible }
        main.findViewById<View>(R.id.viewActionControl).performClick()
        // Phone.next is cast to the activity each step must open, so a wrong screen fails here.
        val control = Phone.next() as ControlActivity
        Phone.waitFor { control.findViewById<View>(R.id.viewActionShutter).isEnabled }
        control.findViewById<View>(R.id.viewActionAlbum).performClick()
        val album = Phone.next() as CameraAlbumActivity
        // The album counts as ready only once its first page has cells.
        Phone.waitFor { grid(shown(album)).adapter!!.itemCount > 0 }
        return album
    }

    /** Picks another album in the drop-down under the title. */
    private fun pickAlbum(album: CameraAlbumActivity, item: Int) {
        click(album.window.decorView, R.id.viewAlbumPicker)
        // The latest dialog is the drop-down, and item is the id of the row to click.
        click(ShadowDialog.getLatestDialog().window!!.decorView, item)
        Phone.waitFor { grid(shown(album)).adapter!!.itemCount > 0 }
    }

    /**
     * Camera paths become http URLs on the host named by the camera.host system property.
     */
    private fun cameraUrl(path: String) = "http://${System.getProperty("camera.host")}$path"

    @Test
    fun cameraAlbumPagesByDateWithBadgesAndKeepsPlaybackMode() {
        // A local file with the same name as a camera file is written before the album opens.
        val album = openCameraAlbum { File(MediaStorage.getFullPath("FILE240102-102400F.MP4")).writeText("downloaded before") }
        val grid = grid(shown(album))
        // The first page fills 22 cells, and cell 0 is a date header.
        assertEquals(22, grid.adapter!!.itemCount)
        assertEquals("2024/01/02", text(cell(grid, 0), R.id.viewTextTitle))
        // Cell 1 has the same name as the file written above and so shows the badge; cell 2 has no
        // local copy.
        assertNotNull(cell(grid, 1).findViewById<ImageView>(R.id.viewIconDownloaded).drawable)
        assertNull(cell(grid, 2).findViewById<ImageView>(R.id.viewIconDownloaded).drawable)

        // Scrolling to the last cell loads the next page, which brings the list to 27 cells.
        grid.scrollToPosition(21)
        Phone.waitFor { grid.adapter!!.itemCount == 27 }

        assertTrue(Phone.camera.playback)
        // The enter requests are counted before and after 5.2 s of idling; the count must grow
        // while the album stays open.
        val enters = Phone.camera.requests.count { it.endsWith("Playback&value=enter") }
        Phone.idle(5200)
        assertTrue(Phone.camera.requests.count { it.endsWith("Playback&value=enter") } > enters)

        // Pager page 1 must ask the camera for its DCIM listing with a reardir request.
        shown(album).requireView().findViewById<ViewPager>(R.id.viewAlbumViewPager).setCurrentItem(1, false)
        Phone.idle(100)
        assertTrue("action=reardir&property=DCIM&format=all&from=0&count=20&backward=" in Phone.camera.requests)
        // One cell more than the camera's list: a single date header.
        assertEquals(Phone.camera.files("DCIM", true).size + 1, grid(shown(album)).adapter!!.itemCount)
        // Picking the second drop-down row switches the album to Photo, which is loaded with a dir
        // request.
        pickAlbum(album, R.id.viewTextItem2)
        assertTrue("action=dir&property=Photo&format=all&from=0&count=20&backward=" in Phone.camera.requests)
        assertEquals(Phone.camera.files("Photo", false).size + 1, grid(shown(album)).adapter!!.itemCount)

        // Recreating the activity must keep Photo, both in the grid and in the picker title.
        val recreated = Phone.controller(album).recreate().get()
        Phone.waitFor { grid(shown(recreated)).adapter!!.itemCount > 0 }
        assertEquals(Phone.camera.files("Photo", false).size + 1, grid(shown(recreated)).adapter!!.itemCount)
        assertEquals(app.getString(R.string.text_photo), text(recreated.findViewById(R.id.viewAlbumPicker), R.id.viewTextTitle))
    }

    @Test
    fun downloadedItemsGetTheirBadgeAndReachTheLocalAlbum() {
        val album = openCameraAlbum()
        val grid = grid(shown(album))
        // Enters selection mode, where a cell click picks the cell instead of opening it.
        click(album.window.decorView, R.id.viewActionSelection)
        cell(grid, 1).performClick()
        cell(grid, 2).performClick()
        // The title counts the picks: two cells give "2 " plus the selected text.
        assertEquals("2 " + app.getString(R.string.text_selected), text(album.window.decorView, R.id.viewTextTitle))
        click(album.window.decorView, R.id.viewActionBottomBarDownload)
        // The bottom bar hides once the download finishes.
        Phone.waitFor { !album.findViewById<View>(R.id.viewActionBottomBar).isVisible }

        assertTrue(File(MediaStorage.getFullPath("FILE240102-102400F.MP4")).exists())
        assertTrue(File(MediaStorage.getFullPath("FILE240102-102300F.MP4")).exists())
        assertNotNull(cell(grid, 1).findViewById<ImageView>(R.id.viewIconDownloaded).drawable)
        assertNotNull(cell(grid, 2).findViewById<ImageView>(R.id.viewIconDownloaded).drawable)
        val local = grid(openLocalAlbum(main))
        // Three cells: one date header and the two downloaded videos.
        assertEquals(3, local.adapter!!.itemCount)
    }

    @Test
    fun deleteOnTheCameraRemovesTheCells() {
        val album = openCameraAlbum()
        val grid = grid(shown(album))
        // Loads the second page first, then scrolls back so that cell 1 is laid out before it is
        // clicked.
        grid.scrollToPosition(21)
        Phone.waitFor { grid.adapter!!.itemCount == 27 }
        grid.scrollToPosition(0)
        Phone.idle(100)
        click(album.window.decorView, R.id.viewActionSelection)
        cell(grid, 1).performClick()
        click(album.window.decorView, R.id.viewActionBottomBarDelete)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Phone.waitFor { !album.findViewById<View>(R.id.viewActionBottomBar).isVisible }

        // The camera now lists 24 files, and the deleted path is not among them.
        assertEquals(24, Phone.camera.files("DCIM", false).size)
        assertFalse("/SD/Normal/F/FILE240102-102400F.MP4" in Phone.camera.files("DCIM", false))
        // The grid drops from 27 to 26 cells, losing only the deleted item.
        assertEquals(26, grid.adapter!!.itemCount)
    }

    @Test
    fun cameraPhotoPreviewTitleFollowsThePage() {
        val album = openCameraAlbum()
        pickAlbum(album, R.id.viewTextItem2)
        // Cell 2 on the Photo page opens the preview on the photo whose name the title shows.
        cell(grid(shown(album)), 2).performClick()
        val preview = Phone.next() as MediaPreviewActivity
        assertEquals("IMG240102-130100F.JPG", text(preview.window.decorView, R.id.viewTextTitle))
        // Moving the preview pager to index 2 must update the title to that page's file.
        preview.findViewById<ViewPager>(R.id.viewAlbumViewPager).currentItem = 2
        assertEquals("IMG240102-130000F.JPG", text(preview.window.decorView, R.id.viewTextTitle))
    }

    @Test
    fun cameraVideoStreamsInThePlayer() {
        val album = openCameraAlbum()
        cell(grid(shown(album)), 1).performClick()
        val path = "/SD/Normal/F/FILE240102-102400F.MP4"
        // The player is started with the camera URL as its "file" extra, so the video streams
        // rather than being downloaded.
        assertEquals(cameraUrl(path), shadowOf(app).peekNextStartedActivity().getStringExtra("file"))
        assertTrue(Phone.next() is GpsPlayerActivity)
        // The player must then request the file's path from the camera.
        Phone.waitFor { path in Phone.camera.requests }
    }

    @Test
    fun backLeavesSelectionThenPlaybackModeAndCloses() {
        val album = openCameraAlbum()
        val albumName = album.findViewById<View>(R.id.viewAlbumPicker).findViewById<TextView>(R.id.viewTextTitle)
        click(album.window.decorView, R.id.viewActionSelection)
        cell(grid(shown(album)), 1).performClick()
        assertTrue(album.findViewById<TextView>(R.id.viewTextTitle).isShown)
        // The first Back only leaves selection mode: the bar hides, the activity stays and the
        // picker shows the video album again.
        album.onBackPressed()
        assertFalse(album.findViewById<View>(R.id.viewActionBottomBar).isVisible)
        assertFalse(album.isFinishing)
        assertTrue(albumName.isShown)
        assertEquals(app.getString(R.string.text_video), albumName.text.toString())

        // The second Back closes the album, and the camera leaves playback mode.
        album.onBackPressed()
        Phone.waitFor { album.isFinishing }
        assertFalse(Phone.camera.playback)
    }

    @Test
    fun localAlbumListsTheFolderNewestFirstUnderDateHeaders() {
        // Without the camera, only the local folder fills the album.
        val main = Phone.start(joinCamera = false)
        albumFile("a.mp4", 12)
        // 2 MB plus 512 KB shows as "2.50 MB".
        albumFile("b.mp4", 38, 2 * 1024 * 1024 + 512 * 1024)
        albumFile("c.mp4", 37)
        val fragment = openLocalAlbum(main)
        // b at hour 38 and c at hour 37 share the second day, newest first, so header, b, c; a at
        // hour 12 falls under the first day's header.
        assertEquals(listOf("# 2024/01/02", "2.50 MB", "3 KB", "# 2024/01/01", "3 KB"), labels(grid(fragment)))

        // Page 1 holds no photos, so its grid is empty and the page shows an ImageView beside it.
        fragment.requireView().findViewById<ViewPager>(R.id.viewAlbumViewPager).setCurrentItem(1, false)
        Phone.idle(100)
        val page = grid(fragment).parent as ViewGroup
        assertEquals(0, grid(fragment).adapter!!.itemCount)
        assertTrue((0 until page.childCount).any { page.getChildAt(it) is ImageView })
    }

    @Test
    fun selectionPicksItemsAndWholeDateGroups() {
        val main = Phone.start(joinCamera = false)
        albumFile("a.mp4", 12)
        albumFile("b.mp4", 38)
        albumFile("c.mp4", 37)
        val fragment = openLocalAlbum(main)
        val grid = grid(fragment)
        val root = fragment.requireView()
        click(root, R.id.viewActionSelection)
        // Selection mode hides the bottom navigation, and the title shows the selected text with
        // no count.
        assertFalse(main.findViewById<View>(R.id.viewBottomNavView).isVisible)
        assertEquals(app.getString(R.string.text_selected), text(root, R.id.viewTextTitle))

        // Cells are header, b, c, header, a, so cell 4 is a, which gives 1 selected.
        cell(grid, 4).performClick()
        assertEquals("1 " + app.getString(R.string.text_selected), text(root, R.id.viewTextTitle))
        // Clicking the second day's header picks b and c as well, which gives 3 selected.
        cell(grid, 0).performClick()
        assertEquals("3 " + app.getString(R.string.text_selected), text(root, R.id.viewTextTitle))
        assertEquals(setOf("a.mp4", "b.mp4", "c.mp4"), fragment.selectedMediaItems.map { File(it.path).name }.toSet())
        // A second click on that header drops its whole group and leaves only a.
        cell(grid, 0).performClick()
        assertEquals(listOf("a.mp4"), fragment.selectedMediaItems.map { File(it.path).name })

        // Back leaves selection, restores the navigation and the title, and keeps the album
        // fragment shown.
        main.onBackPressed()
        Phone.idle(100)
        assertTrue(main.findViewById<View>(R.id.viewBottomNavView).isVisible)
        assertEquals(app.getString(R.string.text_local), text(root, R.id.viewTextTitle))
        assertTrue(fragment.isVisible)
    }

    @Test
    fun deleteAsksTheSystemForConsent() {
        val main = Phone.start(joinCamera = false)
        val a = albumFile("a.mp4", 12)
        // a at hour 12 and b at hour 13 share one day, so the cells are header, b, a, and cell 1
        // is b.
        val b = albumFile("b.mp4", 13)
        val fragment = openLocalAlbum(main)
        click(fragment.requireView(), R.id.viewActionSelection)
        cell(grid(fragment), 1).performClick()
        click(fragment.requireView(), R.id.viewActionBottomBarDelete)
        // When the consent request is refused, b stays on disk.
        MediaStoreProvider.answerDeleteRequest(main, allow = false)
        Phone.idle(100)
        assertTrue(b.exists())

        click(fragment.requireView(), R.id.viewActionSelection)
        cell(grid(fragment), 1).performClick()
        click(fragment.requireView(), R.id.viewActionBottomBarDelete)
        // When consent is given, only b is deleted, and the grid is left with the header and a.
        MediaStoreProvider.answerDeleteRequest(main, allow = true)
        Phone.idle(300)
        assertFalse(b.exists())
        assertTrue(a.exists())
        assertEquals(2, grid(fragment).adapter!!.itemCount)
    }

    @Test
    fun shareSendsTheVideosUnlessACameraIsConnected() {
        val main = Phone.start(joinCamera = false)
        albumFile("a.mp4", 12)
        albumFile("b.mp4", 13)
        val fragment = openLocalAlbum(main)
        val root = fragment.requireView()
        click(root, R.id.viewActionSelection)
        // Clicking the header picks both videos, so the share carries two streams.
        cell(grid(fragment), 0).performClick()
        click(root, R.id.viewActionBottomBarShare)
        // Sharing starts a chooser; the send intent sits in its EXTRA_INTENT.
        val send = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("video/*", send.type)
        assertEquals(2, send.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.size)

        // Once the camera's Wi-Fi is joined, sharing only shows a toast and starts no activity.
        Phone.joinCameraWifi()
        click(root, R.id.viewActionSelection)
        cell(grid(fragment), 1).performClick()
        click(root, R.id.viewActionBottomBarShare)
        assertEquals(app.getString(R.string.tips_disconnect_the_device_wifi), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun photoPreviewStepsWithTheLeftAndRightButtons() {
        val main = Phone.start(joinCamera = false)
        albumFile("p1.jpg", 12)
        albumFile("p2.jpg", 13)
        // Hours 12, 13 and 14 on one day list as header, p3, p2, p1, so cell 2 is p2.
        albumFile("p3.jpg", 14)
        val fragment = openLocalAlbum(main)
        fragment.requireView().findViewById<ViewPager>(R.id.viewAlbumViewPager).setCurrentItem(1, false)
        Phone.idle(100)
        cell(grid(fragment), 2).performClick()
        val preview = Phone.next() as MediaPreviewActivity
        val root = preview.window.decorView
        assertEquals("p2.jpg", text(root, R.id.viewTextTitle))
        // The right button steps to the older p1, and two left steps reach p3.
        click(root, R.id.viewActionRightButton)
        assertEquals("p1.jpg", text(root, R.id.viewTextTitle))
        click(root, R.id.viewActionLeftButton)
        click(root, R.id.viewActionLeftButton)
        assertEquals("p3.jpg", text(root, R.id.viewTextTitle))

        // After recreation the preview must still hold all 3 photos and show its bottom bar.
        val recreated = Phone.controller(preview).recreate().get()
        assertEquals(3, recreated.findViewById<ViewPager>(R.id.viewAlbumViewPager).adapter!!.count)
        assertTrue(recreated.findViewById<View>(R.id.viewBottomBar).isVisible)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun photosShowInTheirCellsAndInThePreview() {
        val main = Phone.start(joinCamera = false)
        // A real photo and a real video are copied in; on the photo page, cell 1 is p1.
        File("stubs/camera/media/photo1.jpg").copyTo(File(MediaStorage.getFullPath("p1.jpg")), true)
        File("stubs/camera/media/drive1.mp4").copyTo(File(MediaStorage.getFullPath("v1.mp4")), true)
        val fragment = openLocalAlbum(main)
        fragment.requireView().findViewById<ViewPager>(R.id.viewAlbumViewPager).setCurrentItem(1, false)
        Phone.idle(100)
        val cell = cell(grid(fragment), 1)
        Phone.waitFor { cell.findViewById<ImageView>(R.id.viewImageCover).drawable != null }
        cell.performClick()
        val preview = Phone.next() as MediaPreviewActivity
        Phone.waitFor { preview.findViewById<ImageView>(R.id.viewPhotoView).drawable != null }
        assertFalse(preview.findViewById<View>(R.id.viewPlaceholderEmpty).isVisible)
    }

    @Test
    fun albumReloadsAfterFilesChangeElsewhere() {
        val main = Phone.start(joinCamera = false)
        albumFile("a.mp4", 12)
        albumFile("p.jpg", 12)
        val fragment = openLocalAlbum(main)
        // add notifies the album, which reloads: header, a and edit_1 make 3 video cells.
        MediaStorage.add(albumFile("edit_1.mp4", 13).path)
        Phone.idle(300)
        assertEquals(3, grid(fragment).adapter!!.itemCount)
        val pager = fragment.requireView().findViewById<ViewPager>(R.id.viewAlbumViewPager)
        pager.setCurrentItem(1, false)
        Phone.idle(100)
        // The photo page lists only p.jpg, under its day header.
        assertEquals(listOf("# 2024/01/01", "3 KB"), labels(grid(fragment)))
        pager.setCurrentItem(0, false)
        Phone.idle(100)

        // With the device tab shown, the removal leaves the hidden grid at 3 cells until the album
        // is opened again.
        main.findViewById<BottomNavigationView>(R.id.viewBottomNavView).selectedItemId = R.id.menuDevice
        Phone.idle(100)
        MediaStorage.remove(MediaStorage.getFullPath("a.mp4"), MediaStorage.getFullPath("edit_1.mp4"))
        assertEquals(3, grid(fragment).adapter!!.itemCount)
        openLocalAlbum(main)
        // Once reopened, the video page is empty: a and edit_1 were its only files.
        assertEquals(0, grid(fragment).adapter!!.itemCount)
    }

    @Test
    fun sizeLabelKeepsDecimalsOnlyForFractions() {
        assertEquals("512 B", MediaItemConverter.formatBytes(512))
        assertEquals("3 KB", MediaItemConverter.formatBytes(3 * 1024))
        assertEquals("1.50 KB", MediaItemConverter.formatBytes(1536))
        // 1000 B is about 0.977 KB, which rounds to "0.98 KB"; 1536 is exactly 1.5 KB.
        assertEquals("0.98 KB", MediaItemConverter.formatBytes(1000))
        // 153900 B is about 150.3 KB yet is expected as "150 KB".
        assertEquals("150 KB", MediaItemConverter.formatBytes(150 * 1024 + 300))
        assertEquals("2.50 MB", MediaItemConverter.formatBytes(2 * 1024 * 1024 + 512 * 1024))
    }

    @Test
    fun shareTypeFollowsTheMediaKind() {
        val main = Phone.start(joinCamera = false)
        val videos = listOf(albumFile("a.mp4", 1).path, albumFile("b.mp4", 2).path)
        val photo = albumFile("p.jpg", 3).path
        MediaIntentHelper.share(main, videos, true)
        assertEquals("video/*", shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)
        MediaIntentHelper.share(main, listOf(photo), false)
        assertEquals("image/*", shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)
        // Viewing a file outside the media index starts no activity.
        MediaIntentHelper.view(main, File(app.cacheDir, "unindexed.jpg").apply { writeBytes(ByteArray(8)) }.path, false)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun nextPageArrivesInSelectionModeAndJoinsItsDateGroup() {
        val album = openCameraAlbum()
        val grid = grid(shown(album))
        click(album.window.decorView, R.id.viewActionSelection)
        grid.scrollToPosition(21)
        Phone.waitFor { grid.adapter!!.itemCount == 27 }
        // Exactly 2 of the 27 cells are headers after a page loaded during selection mode.
        assertEquals(2, (0 until 27).count { grid.adapter!!.getItemViewType(it) == 1 })
    }

    @Test
    fun aFailedDownloadIsLeftOutAndTheRestIsIndexed() {
        val main = Phone.start(joinCamera = false)
        val good = cameraUrl("/SD/Normal/F/FILE240101-100000F.MP4")
        val done = mutableListOf<String>()
        var complete = false
        // One URL names a file that does not exist, so only the second download can succeed.
        DownloaderDialog(main, File(MediaStorage.getFullPath("")), R.style.DownloadDialogStyle).show(
            listOf(DownloaderDialog.DownloadInfo(cameraUrl("/SD/Normal/F/NONE.MP4"), "NONE.MP4"), DownloaderDialog.DownloadInfo(good, "FILE240101-100000F.MP4")),
            object : DownloaderDialog.Event {
                override fun onDownloadSuccess(paths: List<String>) { done += paths }
                override fun onComplete() { complete = true }
            })
        Phone.waitFor { complete }
        // Only the good URL is reported as a success, and no NONE.MP4 is left in the folder.
        assertEquals(listOf(good), done)
        assertFalse(MediaStorage.contains("NONE.MP4"))
        // The downloaded file must have exactly one row in the video index, found by its _data
        // path.
        val rows = app.contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, "_data=?", arrayOf(MediaStorage.getFullPath("FILE240101-100000F.MP4")), null)!!
        assertEquals(1, rows.count)
    }

    @Test
    fun changesForOnePageLeaveTheOtherPagesAndAnEmptyFolderListsAll() {
        val main = Phone.start(joinCamera = false)
        val a = albumFile("a.mp4", 12)
        albumFile("p.jpg", 12)
        // getVideos("") returns the mp4 only, not the jpg.
        assertEquals(listOf(a.path), MediaRepository(app).getVideos("").map { it.path })
        val fragment = openLocalAlbum(main)
        val videos = grid(fragment)
        val photos = fragment.names[1]
        // Changes addressed to the photo page must leave the video grid alone: no badge appears on
        // a.
        fragment.adapter.submitDownloadStateChange(listOf(a.path), photos)
        fragment.adapter.submitRemoveStateChange(listOf(a.path), photos)
        Phone.idle(100)
        assertNull(cell(videos, 1).findViewById<ImageView>(R.id.viewIconDownloaded).drawable)
        fragment.adapter.showMediaPicker(true, photos)
        // The picker was shown for photos only, so clicking a video selects nothing.
        cell(videos, 1).performClick()
        assertTrue(fragment.selectedMediaItems.isEmpty())
        albumFile("b.mp4", 13)
        // Reloading the photo page leaves the video grid at header and a, even though b.mp4 is now
        // on disk.
        fragment.adapter.reload(photos)
        Phone.idle(300)
        assertEquals(2, videos.adapter!!.itemCount)
    }
}
