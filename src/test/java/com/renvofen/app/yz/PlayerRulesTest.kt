/*
 * Robolectric tests that run the bundled 5-second sample through several parts of the app: the GPS
 * parser, the playback-position GPS feed, the watermark renderer and encoder, the MP4 trimmer and
 * the SPS parser. Each result is checked against values fixed by that sample. Some tests chain
 * these parts: a clip cut by MP4Clip feeds VideoWaterMark, and fixes from GPSParser feed
 * GpsPlayerViewModel. Durations are measured separately with mp4parser through seconds. Generated
 * files go to the application cache directory, so a name reused within a test, such as out.mp4, is
 * overwritten by the later run.
 */
package com.renvofen.app.yz

import android.graphics.BitmapFactory
import android.graphics.Color
import androidx.lifecycle.lifecycleScope
import com.renvofen.app.yz.ui.gpsplayer.GpsPlayerViewModel
import com.renvofen.app.yz.ui.video.VideoWaterMark
import com.renvofen.app.yz.ui.video.WaterMarkBuilder
import com.renvofen.gps.core.GpsInfoParser
import com.solnevo.camera.gpsparser.GPSParser
import com.solnevo.camera.gpsparser.GpsInfo
import com.velromex.videotrans.AvcNaluParser
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import m.mifan.mp4.clip.MP4Clip
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mp4parser.muxer.container.mp4.MovieCreator
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import standin.host.Phone

@RunWith(RobolectricTestRunner::class)
class PlayerRulesTest {
    /**
     * Resolved against the working directory of the test run. The tests that read it rely on its
     * five GPS fixes and its 5 s length.
     */
    private val sample = File("stubs/camera/media/drive1.mp4")
    /**
     * A getter rather than a stored value, so each use asks Robolectric for the application of the
     * test that is currently running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** A copy of the 5 s sample whose MStar box is replaced by a 12-field record box. */
    private fun sampleWithGpsr(records: String): File {
        val bytes = sample.readBytes()
        // Walks the top-level boxes. Each box starts with a 4-byte big-endian size and then a
        // 4-byte type, so adding the size jumps to the next box; the walk stops at the box typed
        // msgp.
        var at = 0
        while (String(bytes, at + 4, 4) != "msgp") at += java.nio.ByteBuffer.wrap(bytes, at, 4).int
        // Kotlin's toByteArray encodes as UTF-8, so the ASCII records give one byte per character,
        // and the size field in the next step counts them that way.
        val payload = records.toByteArray()
        return File(app.cacheDir, "gpsr.mp4").apply {
            // Keeps every byte before msgp and drops that box and everything after it. It then
            // appends a gpsr box whose size counts its own 8-byte header plus the payload, so a
            // 60-byte record string gives a size of 68.
            writeBytes(bytes.copyOf(at) + java.nio.ByteBuffer.allocate(8).putInt(8 + payload.size).put("gpsr".toByteArray()).array() + payload)
        }
    }

    /**
     * Every fix sits at longitude 114.0. The watermark test gives fix i the latitude 22 + i, so
     * the latitude that gets drawn shows which fix was chosen.
     */
    private fun fix(lat: Double, speed: Float) = GpsInfo("").apply { latitude = lat; longitude = 114.0; this.speed = speed }

    /**
     * Divides the track duration by its timescale, so 90000 units at a timescale of 18000 give 5.0
     * s. single() throws unless the file has exactly one track.
     */
    private fun seconds(path: String) = MovieCreator.build(path).tracks.single().let { it.duration.toDouble() / it.trackMetaData.timescale }

    @Test
    fun gpsBoxesBecomeFixesOnTheMapDatum() {
        // The untouched sample must yield five fixes. The first carries speed 36 and heading 90.
        val ms = GPSParser.parse(sample.path)
        assertEquals(5, ms.size)
        assertEquals(36f, ms[0].speed)
        assertEquals(90f, ms[0].angle)
        // WGS-84 22.5431,114.0579 lies in China: shifted to GCJ-02 by some hundred metres
        assertEquals(22.5431, ms[0].latitude, 0.01)
        assertNotEquals(22.5431, ms[0].latitude, 1e-5)

        // Three records separated by '|': a full one, a malformed one, and one whose last four
        // fields are zero.
        val rmc = GPSParser.parse(sampleWithGpsr("1,10,20,30,2023,5,6,A,40.0,-3.7,10,90|bad|1,10,20,31,2023,5,6,A,0,0,0,0").path)
        assertEquals(3, rmc.size)
        // The record's speed field of 10 comes back as 18.52, which is 10 × 1.852, the
        // knots-to-km/h factor.
        assertEquals(18.52f, rmc[0].speed, 0.001f)
        // Zero tolerance: this latitude is returned exactly as written, whereas the China position
        // above moved.
        assertEquals(40.0, rmc[0].latitude, 0.0)
        // The malformed entry and the all-zero record each still take a slot, as empty fixes, so
        // the list keeps one entry per record.
        assertTrue(rmc[1].isEmpty && rmc[2].isEmpty)
    }

    @Test
    fun playbackPositionPicksTheFixAndItsHistory() {
        val changes = mutableListOf<Pair<GpsInfo, List<GpsInfo>>>()
        val speeds = mutableListOf<Int>()
        // The Event reports a fixed 5000 ms duration and a 2500 ms position, so every tick looks
        // up the same place in the track.
        val parser = GpsInfoParser(CoroutineScope(Dispatchers.Main), object : GpsInfoParser.Event {
            override val duration = 5000L
            override val position = 2500L
            override fun onGpsInfoParseComplete(sender: GpsInfoParser, gpsInfoList: List<GpsInfo>) {}
            override fun onCoordinatePathReset(fullCoordinateList: List<GpsInfo>) {}
            override fun onCoordinatePathChange(current: GpsInfo, appendCoordinateList: List<GpsInfo>) {
                changes += current to appendCoordinateList
            }
            override fun onSpeedChange(speed: Int) {
                speeds += speed
            }
        })
        // The parser is stopped as soon as one speed has arrived, so later callbacks cannot extend
        // the lists asserted below.
        parser.load(sample.path, auto = true)
        Phone.waitFor { speeds.isNotEmpty() }
        parser.stop()
        val fixes = parser.gpsModels
        // The first path change carries fix 1 together with fixes 0 and 1 as its path. The second
        // carries fix 2 and appends nothing.
        assertEquals(fixes[1] to fixes.subList(0, 2), changes[0])
        assertEquals(fixes[2] to emptyList<GpsInfo>(), changes[1])
        // Only one speed callback arrives even though the path changed twice.
        assertEquals(listOf(38), speeds)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun watermarkRedrawsTheSpeedometerWithoutOldPointers() {
        // A 1920 × 500 watermark with compass, speedometer and coordinates all enabled. The pixel
        // positions checked below assume this size.
        val builder = WaterMarkBuilder(app, 1920, 500, enableCompass = true, enableSpeedometer = true, enableLatitudeAndLongitude = true)
        builder.speed = 118 // pointer straight up: its tip lies in the top 50 px of the raised dial
        builder.updateAndSave()
        // After the first render, the red pointer tip covers (150, 185) in the in-memory bitmap.
        assertEquals(0xFFE53935.toInt(), builder.getCurrentBitmap().getPixel(150, 185))
        // Redrawing at speed 0 must clear the old pointer. The same pixel has to become fully
        // transparent instead of keeping the red from the previous frame.
        builder.speed = 0
        builder.latitude = "22.5"
        // updateAndSave returns the path of the written image. It is decoded back, so the
        // assertions check what was stored, not only the bitmap in memory.
        val png = File(builder.updateAndSave()).inputStream().use { BitmapFactory.decodeStream(it) }
        assertEquals(0, Color.alpha(png.getPixel(150, 185)))
        assertEquals(Color.WHITE, png.getPixel(1800, 265)) // compass ring, bottom right
        assertTrue((900..1020).any { Color.alpha(png.getPixel(it, 475)) > 0 }) // coordinates, centred
    }

    @Test
    fun watermarkFollowsTheTrimStartAndReportsCancelAsFailure() {
        // The watermark job runs in this activity's lifecycleScope.
        val scope = Phone.start(joinCamera = false).lifecycleScope
        val trimmed = File(app.cacheDir, "trim.mp4").path
        // The range is inclusive: seconds 3 to 4 give a 2.0 s clip.
        assertEquals(0, MP4Clip.clip(sample.path, trimmed, 3, 4))
        assertEquals(2.0, seconds(trimmed), 0.01)
        // Five fixes, one per second of the original, with latitudes 22 to 26 and speeds 0 to 40.
        val fixes = (0 until 5).map { fix(22.0 + it, 10f * it) }
        var result: Pair<Boolean, String>? = null
        val event = object : VideoWaterMark.Event {
            override fun onProgress(value: Int) {}
            override fun onComplete(error: Boolean, msg: String) {
                result = error to msg
            }
        }
        val out = File(app.cacheDir, "out.mp4")
        // The 3000 is the trim start in ms. A frame of the trimmed clip is therefore matched to
        // the fix at 3000 ms plus its own time, as the latitude check below shows.
        val mark = VideoWaterMark(scope, app, true, true, true, 3000, 5000, fixes, out.path, trimmed, event).apply { work() }
        Phone.waitFor { result != null }
        assertEquals(false to "", result)
        assertEquals(2.0, seconds(out.path), 0.01)
        // Reads the private builder field by reflection to see the last values drawn, so renaming
        // that field breaks this test.
        val builder = VideoWaterMark::class.java.getDeclaredField("builder").apply { isAccessible = true }.get(mark) as WaterMarkBuilder
        assertEquals("26.0", builder.latitude) // pts 1000 of the trimmed file is second 4 of the original

        // Second run: the full sample from 0 ms. Its listener records progress and forwards
        // completion to the first listener, so result is set again.
        result = null
        val progress = mutableListOf<Int>()
        val cancelled = VideoWaterMark(scope, app, true, true, true, 0, 5000, fixes, out.path, sample.path, object : VideoWaterMark.Event {
            override fun onProgress(value: Int) {
                progress += value
            }
            override fun onComplete(error: Boolean, msg: String) = event.onComplete(error, msg)
        }).apply { work() }
        Phone.waitFor { progress.isNotEmpty() }
        // Released after the first progress value, in the middle of the encode. The run must
        // report (true, "cancelled") and remove out.mp4, even though the first run had written
        // that file.
        cancelled.release()
        Phone.waitFor { result != null }
        assertEquals(true to "cancelled", result)
        assertFalse(out.exists())
        // cancelled before the transcoder reported the video
        VideoWaterMark(scope, app, true, true, true, 0, 5000, fixes, out.path, sample.path, event).release()
    }

    @Test
    fun playerPositionWithoutADurationDrawsTheWholeTrack() {
        val model = GpsPlayerViewModel(Phone.start(joinCamera = false), app)
        val paths = mutableListOf<List<GpsInfo>>()
        model.initialize(object : GpsPlayerViewModel.Event {
            // A zero duration means there is no playback position to place on the track.
            override val duration = 0L
            override val position = 40L
            override fun onCoordinatePathChange(info: GpsInfo, list: List<GpsInfo>) {
                paths += list
            }
            override fun onCoordinatePathReset(history: List<GpsInfo>) {}
            override fun onMediaRemoveComplete(path: String) {}
            override fun onGpsEnable() {}
            override fun onSpeedChange(speed: Int) {}
            override fun onShowLoading(work: Boolean) {}
            override fun onShowMessage(msg: Int) {}
        })
        model.gpsModels = GPSParser.parse(sample.path)
        // With onShot and no duration, exactly one path change is sent, and it carries every
        // parsed fix.
        model.startGpsInfoParse(onShot = true)
        assertEquals(listOf(model.gpsModels), paths)
    }

    @Test
    fun spsGivesTheCroppedPictureSize() {
        // Turns a hex string into bytes, two digits per byte. The size lands in AvcNaluParser's
        // shared width and height, so each check has to read them right after its own parseSPS
        // call.
        fun sps(hex: String) = AvcNaluParser.parseSPS(hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray())
        // 1918x1080 4:2:0 High profile, coded as 1920x1088 with cropping; 00 00 03 escapes inside
        assertTrue(sps("67640028acd940780227a97011000003000100000300320f183196"))
        assertEquals(1918 to 1080, AvcNaluParser.width to AvcNaluParser.height)
        // the same picture in 4:2:2: other crop units
        assertTrue(sps("677a0028bcd940780227a89c0440000003004000000c83c60c6580"))
        assertEquals(1918 to 1080, AvcNaluParser.width to AvcNaluParser.height)
        assertFalse(sps("68ebe3cb22c0")) // a PPS
    }

    @Test
    fun trimKeepsTheSecondsAskedForAndFailsPastTheEnd() {
        val out = File(app.cacheDir, "clip.mp4").path
        assertEquals(0, MP4Clip.clip(sample.path, out, 1, 2))
        assertEquals(2.0, seconds(out), 0.01)
        // Seconds 6 to 7 lie past the end of the 5 s sample, and a source file that does not exist
        // also fails. Both cases return a non-zero code instead of throwing.
        assertNotEquals(0, MP4Clip.clip(sample.path, out, 6, 7))
        assertNotEquals(0, MP4Clip.clip(File(app.cacheDir, "missing.mp4").path, out, 0, 1))
    }
}
