/*
 * Robolectric tests that drive the device tab and ControlActivity against the camera reached
 * through Phone, checking both the screens and the requests and state the camera records.
 * openControl is the common entry: it starts without the camera, may empty its card, joins its
 * Wi-Fi and opens the control screen. Tests then act on views and use Phone.waitFor until the
 * camera or screen changes.
 */
package com.renvofen.app.yz

import android.content.pm.ActivityInfo
import android.view.SurfaceView
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import com.renvofen.app.yz.ui.camera.ControlActivity
import m.mifan.acase.core.CaseManager
import m.mifan.acase.core.Chip
import m.mifan.ui.widget.ShutterActionButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.host.Phone

@RunWith(RobolectricTestRunner::class)
class CameraTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /** From the device tab to the control screen, once it has read the camera's state. */
    private fun openControl(noCard: Boolean = false): ControlActivity {
        val main = Phone.start(joinCamera = false)
        // The card is emptied before joining, so the first state the screen reads already lacks
        // it.
        if (noCard) Phone.camera.menu["SD0"] = "NO_CARD"
        Phone.joinCameraWifi()
        Phone.waitFor { main.findViewById<View>(R.id.viewActionControl).isVisible }
        main.findViewById<View>(R.id.viewActionControl).performClick()
        // Phone.next returns the activity that the click started.
        val control = Phone.next() as ControlActivity
        Phone.waitFor { control.findViewById<View>(R.id.viewActionShutter).isEnabled }
        return control
    }

    @Test
    fun joiningAndLeavingTheCameraWifiFollowsTheCase() {
        val control = openControl()
        assertEquals(Chip.MStart, CaseManager.activeCase.chip)
        assertFalse(CaseManager.isEmpty)

        // Leaving the Wi-Fi resets the case to Chip.None, shows the lost-device toast and finishes
        // the open control screen.
        Phone.leaveWifi()
        assertEquals(Chip.None, CaseManager.activeCase.chip)
        assertTrue(CaseManager.isEmpty)
        assertEquals(app.getString(R.string.tips_lost_device), ShadowToast.getTextOfLatestToast())
        assertTrue(control.isFinishing)
    }

    @Test
    fun deviceTabShowsTheCameraAndOpensTheControlScreen() {
        val main = Phone.start(joinCamera = false)
        val text = main.findViewById<TextView>(R.id.viewTextDevice)
        val control = main.findViewById<View>(R.id.viewActionControl)
        assertEquals(app.getString(R.string.camera_not_connected), text.text.toString())
        assertFalse(control.isVisible)

        Phone.joinCameraWifi()
        Phone.waitFor { control.isVisible }
        // Once joined, the text carries the FWversion value from the camera's menu.
        assertEquals(app.getString(R.string.camera_connected, Phone.camera.menu["FWversion"]), text.text.toString())
        control.performClick()
        assertTrue(Phone.next() is ControlActivity)
    }

    @Test
    fun controlScreenPlaysTheLiveViewAndSyncsTheState() {
        val control = openControl()
        assertTrue(control.findViewById<FrameLayout>(R.id.viewPlayerContainer).getChildAt(0) is SurfaceView)
        // The live URL is built from the camera.host system property.
        assertEquals("rtsp://${System.getProperty("camera.host")}/liveRTSP/av1", CaseManager.activeCase.getLiveStreamUrl())
        assertFalse(control.findViewById<View>(R.id.viewLiveStreamLoading).isVisible)
        assertEquals("1080P30", control.findViewById<TextView>(R.id.viewTextRes).text.toString())
        // Level 1 marks a card present; the no-card test expects 0.
        assertEquals(1, control.findViewById<ImageView>(R.id.viewIconSdcard).drawable.level)
        // Opening the screen sends the camera a request to leave playback.
        assertTrue("action=set&property=Playback&value=exit" in Phone.camera.requests)
        // The camera's clock was set: four digits, then five two-digit fields, each led by a
        // dollar sign.
        assertTrue(Phone.camera.time!!.matches(Regex("""\d{4}(\$\d{2}){5}""")))
    }

    @Test
    fun shutterRecordsAndShowsTheElapsedTime() {
        val control = openControl()
        val shutter = control.findViewById<ShutterActionButton>(R.id.viewActionShutter)
        val recTime = control.findViewById<TextView>(R.id.viewTextRecTime)
        shutter.performClick()
        Phone.waitFor { shutter.isWorking }
        assertTrue(Phone.camera.recording)
        // Just over two seconds of idling must show 00:00:02, with album and settings hidden while
        // recording.
        Phone.idle(2100)
        assertEquals("00:00:02", recTime.text.toString())
        assertTrue(recTime.isVisible)
        assertFalse(control.findViewById<View>(R.id.viewActionAlbum).isVisible)
        assertFalse(control.findViewById<View>(R.id.viewActionSettings).isVisible)

        shutter.performClick()
        Phone.waitFor { !shutter.isWorking }
        assertFalse(Phone.camera.recording)
        assertFalse(recTime.isVisible)
        assertTrue(control.findViewById<View>(R.id.viewActionAlbum).isVisible)
    }

    @Test
    fun captureTakesAPhotoOnTheCamera() {
        val control = openControl()
        val photos = Phone.camera.files("Photo", false)
        control.findViewById<View>(R.id.viewActionShutterCapture).performClick()
        Phone.waitFor { Phone.camera.files("Photo", false).size == photos.size + 1 }
        // The first entry of the new list must be one that was not there before.
        assertTrue(Phone.camera.files("Photo", false).first() !in photos)
    }

    @Test
    fun toolbarActionSwitchesBetweenFrontAndRear() {
        val control = openControl()
        val action = control.findViewById<View>(R.id.viewAction1)
        action.performClick()
        Phone.waitFor { Phone.camera.cameraId == "rear" }
        // The 600 ms let the stream reopen after the switch, so the loading indicator is hidden
        // again.
        Phone.idle(600)
        assertFalse(control.findViewById<View>(R.id.viewLiveStreamLoading).isVisible)
        action.performClick()
        Phone.waitFor { Phone.camera.cameraId == "front" }
    }

    @Test
    fun fullscreenGoesLandscapeAndBackReturnsToPortrait() {
        val control = openControl()
        control.findViewById<View>(R.id.viewEnterFullscreen).performClick()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, control.requestedOrientation)
        // Robolectric does not rotate the screen itself, so the test sets the landscape qualifier
        // and sends the configuration change.
        RuntimeEnvironment.setQualifiers("+land")
        Phone.controller(control).configurationChange()
        assertFalse(control.findViewById<View>(R.id.viewEnterFullscreen).isVisible)
        assertTrue(control.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
        assertTrue(control.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY != 0)

        // In landscape, back returns to portrait instead of finishing.
        control.onBackPressed()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, control.requestedOrientation)
        RuntimeEnvironment.setQualifiers("+port")
        Phone.controller(control).configurationChange()
        assertTrue(control.findViewById<View>(R.id.viewEnterFullscreen).isVisible)
        assertTrue(control.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN == 0)
        assertFalse(control.isFinishing)
    }

    @Test
    fun comingBackResyncsTheRecordingState() {
        val control = openControl()
        val shutter = control.findViewById<ShutterActionButton>(R.id.viewActionShutter)
        assertFalse(shutter.isWorking)
        // The camera starts recording without the screen knowing. The stop, restart and resume
        // cycle must make the screen read the camera again and show the recording state.
        Phone.camera.recording = true
        Phone.controller(control).pause().stop().restart().start().resume()
        Phone.waitFor { shutter.isWorking }
        assertTrue(control.findViewById<View>(R.id.viewTextRecTime).isVisible)
    }

    @Test
    fun controlScreenReportsARefusedRecordingAndAMissingCard() {
        val control = openControl(noCard = true)
        // With no card, opening the screen shows an alert with the no_sdcard message.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.no_sdcard), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertEquals(0, control.findViewById<ImageView>(R.id.viewIconSdcard).drawable.level)

        control.findViewById<View>(R.id.viewActionShutter).performClick()
        // A shutter press without a card is refused with the same message as a toast, and the
        // shutter stays idle.
        Phone.waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.no_sdcard) }
        assertFalse(control.findViewById<ShutterActionButton>(R.id.viewActionShutter).isWorking)
    }
}
