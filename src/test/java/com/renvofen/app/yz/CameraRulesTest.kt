/*
 * Robolectric tests of the camera layer without the app's screens. They cover parsing of CGI
 * replies, media lists and menus, and choosing the camera case from the Wi-Fi gateway. They also
 * cover event binding and refused commands on the active case, live-view retry, upload progress
 * and the drawing of the recording dot. CaseManager's active case is shared global state, so the
 * gateway test sets Chip.None first rather than rely on test order.
 */
package com.renvofen.app.yz

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.DhcpInfo
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.os.Looper
import androidx.activity.ComponentActivity
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import m.mifan.acase.IjkPlayerView
import m.mifan.acase.core.Case
import m.mifan.acase.core.CaseManager
import m.mifan.acase.core.Chip
import m.mifan.acase.core.LiveStreamPlayerEvent
import m.mifan.acase.core.upload.Callback
import m.mifan.acase.core.upload.ProgressRequestBodyWrapper
import m.mifan.acase.mstart.MsCgiResponseConverter
import m.mifan.acase.mstart.MsMediaFilesConverter
import m.mifan.acase.mstart.MsMenuConverter
import m.mifan.ui.widget.RecStateTextView
import okhttp3.RequestBody
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkInfo
import standin.host.Phone

@RunWith(RobolectricTestRunner::class)
class CameraRulesTest {

    @Test
    fun cgiRepliesSucceedOnlyWithAnOkLineAndKeepSingleEqualsPairs() {
        val converter = MsCgiResponseConverter()
        // The first line is the code and the second must be OK. A pair whose value holds a second
        // '=' is dropped, and spaces around a key are trimmed, which leaves two entries.
        val ok = converter.onConvert("0\nOK\nCamera.Menu.VideoRes=720P60\nCamera.Menu.X=a=b\n Camera.Menu.SD0 =NO_CARD\n")
        assertTrue(ok.success)
        assertEquals(mapOf("Camera.Menu.VideoRes" to "720P60", "Camera.Menu.SD0" to "NO_CARD"), ok.map)

        // A numeric code followed by a line other than OK keeps the code but reports no success
        // and keeps no pairs.
        val refused = converter.onConvert("709\n?\nCamera.Menu.VideoRes=4K\n")
        assertEquals(709, refused.code)
        assertFalse(refused.success)
        assertTrue(refused.map.isEmpty())
        // A first line that is not a number, as in both of these, gives code -1.
        assertEquals(-1, converter.onConvert("OK").code)
        assertEquals(-1, converter.onConvert("busy\nlater\n").code)
    }

    @Test
    fun mediaListsNameFilesByCameraAndFindTheirThumbnails() {
        val host = "http://127.0.0.1:8080"
        val list = MsMediaFilesConverter(host).onConvert(
            """<DCIM>
              <file><name>/SD/Normal/R/MOV0001.MP4</name><format time="0.4">mov</format><size>2048</size><time>2024-01-02 10:00:00</time></file>
              <file><name>/SD/Normal/F/FILE0002F.MP4</name><format time="61.9">mov</format><size>1</size><time>bad</time></file>
              <file><name>/SD/Normal/F/notes.txt</name></file>
            </DCIM>"""
        )
        // The camera letter from the folder is appended when the name lacks it, so MOV0001 in
        // folder R becomes MOV0001R.MP4 while FILE0002F is kept as it is; notes.txt is left out.
        assertEquals(listOf("MOV0001R.MP4", "FILE0002F.MP4"), list.map { it.name })
        val first = list[0]
        assertEquals("$host/SD/Normal/R/MOV0001.MP4", first.path)
        // The thumbnail URL swaps the leading /SD for /thumb under the same host.
        assertEquals("$host/thumb/Normal/R/MOV0001.MP4", first.thumbUrl)
        assertEquals(2, first.type)
        // A time of 0.4 gives 1 and 61.9 gives 61, so fractions are cut off but a clip under a
        // second still counts as 1; an unparsable date gives 0.
        assertEquals(1, first.duration)
        assertEquals(2048L, first.size)
        assertEquals(61, list[1].duration)
        assertEquals(0L, list[1].date)

        val photos = MsMediaFilesConverter(host).onConvert(
            "<Photo><file><name>/SD/Photo/F/IMG1F.JPG</name></file></Photo>"
        )
        assertEquals(1, photos.single().type)
        // Photos, type 1, use their own URL as the thumbnail.
        assertEquals(photos.single().path, photos.single().thumbUrl)
        val mixed = MsMediaFilesConverter(host).onConvert(
            "<Photo><file><name>/SD/Photo/F/IMG1F.JPG</name></file><file><name>/SD/Normal/F/A.MP4</name></file></Photo>"
        )
        // A photo list that holds a video entry yields nothing at all, not even the photo.
        assertTrue(mixed.isEmpty())
    }

    @Test
    fun menusTakeTheirItemsAfterALeadingSel() {
        val menus = MsMenuConverter().onConvert(
            """<camera>
              <menu id="Videores" title="Video"><sel>720P30</sel><item id="1080P30">1080P 30fps</item><item id="720P30">720P 30fps</item></menu>
              <menu id="Imageres" title="Photo"><item id="12M">12M</item></menu>
              <menu id="Empty" title="None"></menu>
            </camera>"""
        )
        assertEquals(listOf("Videores", "Imageres", "Empty"), menus.map { it.id })
        // A leading sel element gives the current id; without it the id is empty and the items are
        // still read.
        assertEquals("720P30", menus[0].currentId)
        assertEquals(listOf("1080P30" to "1080P 30fps", "720P30" to "720P 30fps"), menus[0].items.map { it.id to it.title })
        assertEquals("", menus[1].currentId)
        assertEquals(listOf("12M"), menus[1].items.map { it.id })
        assertEquals(0, menus[2].items.size)
    }

    @Test
    fun onlyTheCameraGatewayOnAConnectedWifiSelectsTheCameraCase() {
        val app = RuntimeEnvironment.getApplication()
        CaseManager.setCaseInstance(Chip.None)
        assertFalse(CaseManager.updateCase(app, true))

        val wifi = shadowOf(app.getSystemService(WifiManager::class.java))
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED
            )
        )
        // The gateway is packed as an int with 192 in its lowest byte. This gateway and the next
        // differ only in the second byte, 168 against 72, and only the second makes updateCase
        // choose MStart.
        wifi.setDhcpInfo(DhcpInfo().also { it.gateway = (1 shl 24) or (1 shl 16) or (168 shl 8) or 192 })
        assertFalse(CaseManager.updateCase(app, true))
        assertTrue(CaseManager.isEmpty)

        wifi.setDhcpInfo(DhcpInfo().also { it.gateway = (1 shl 24) or (1 shl 16) or (72 shl 8) or 192 })
        assertTrue(CaseManager.updateCase(app, true))
        assertEquals(Chip.MStart, CaseManager.activeCase.chip)
        assertFalse(CaseManager.isEmpty)

        // Passing false clears the active case and returns true; a repeat returns false because
        // nothing changes.
        assertTrue(CaseManager.updateCase(app, false))
        assertTrue(CaseManager.isEmpty)
        assertFalse(CaseManager.updateCase(app, false))
    }

    @Test
    fun caseReportsARefusedModeChangeAndKeepsTheLaterOwnersListener() {
        Phone.start()
        val case = CaseManager.activeCase
        // With Phone.start's default arguments the camera answers, and it refuses the second work
        // mode.
        assertFalse(runBlocking { case.setWorkMode(case.getWorkModeList()[1]) }.success)

        val seen = mutableListOf<String>()
        fun listener() = object : Case.Event {
            override fun onResolutionChange(res: String, mode: Int) { seen += res }
            override fun onShutterResult(result: Case.ShutterResult) {}
        }
        val first = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        // The first activity binds and then unbinds, and the second binds its own listener.
        // Destroying the first afterwards must not remove that listener, so exactly one resolution
        // change is seen.
        assertTrue(case.bindEvent(first.get(), listener()))
        case.unBindEvent()
        assertTrue(case.bindEvent(Robolectric.buildActivity(ComponentActivity::class.java).setup().get(), listener()))
        first.destroy()
        assertTrue(runBlocking { case.setParameterValue("Videores", "720P30") }.success)
        assertEquals(listOf("720P30"), seen)
    }

    @Test
    fun liveViewReportsTheEndOfAStreamThatARetryOpened() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val file = File(activity.cacheDir, "late.mp4")
        var ended: Boolean? = null
        val view = IjkPlayerView(activity, event = object : LiveStreamPlayerEvent() {
            override fun onPlayComplete(error: Boolean) { ended = error }
        })
        activity.setContentView(view)
        // The file does not exist when playback starts; it is copied in after 200 ms, and the 1.5
        // s idle lets a retry open it.
        view.play(file.path)
        Phone.idle(200)
        File("stubs/camera/media/drive1.mp4").copyTo(file)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        Phone.waitFor { view.isPlaying() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        // After five more seconds onPlayComplete must have reported false, an end without error.
        assertEquals(false, ended)
    }

    @Test
    fun uploadBodyGoesToTheSinkOfEachWrite() {
        val progress = mutableListOf<Long>()
        val body = ProgressRequestBodyWrapper(RequestBody.create(null, "firmware"), object : Callback {
            override fun onWriteProgress(writeSize: Long, contentLength: Long) { progress += writeSize }
        })
        // The first write goes to a throwaway buffer; the second must still reach its own sink in
        // full.
        body.writeTo(Buffer())
        val second = Buffer()
        body.writeTo(second)
        assertEquals("firmware", second.readUtf8())
        // Each write reports the eight bytes of "firmware" on its own, not a running total of 16.
        assertEquals(listOf(8L, 8L), progress)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun recordingDotSitsInTheSpaceLeftOfTheText() {
        val view = RecStateTextView(RuntimeEnvironment.getApplication()).apply { text = "00:00:02" }
        // Zero specs are UNSPECIFIED, so the view takes its natural size; native graphics mode
        // makes draw produce real pixels.
        view.measure(0, 0)
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The pixel halfway across the left padding, at mid-height, must be red.
        assertEquals(Color.RED, bitmap.getPixel(view.paddingLeft / 2, view.height / 2))
    }
}
