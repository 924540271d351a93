/*
 * Robolectric tests that drive the app from the device tab to the settings screen, with the camera
 * reached through Phone, and check the rows, their summaries and the camera's own menu values
 * after each change. Every UI test calls openSettings first, because it sets control and prefs,
 * which the row helpers read. Rows are found by their displayed title text among the
 * RecyclerView's children. After a change, settle waits for the latest dialog to close before
 * anything is asserted. One test builds the preference list straight from a raw resource, without
 * the phone.
 */
package com.renvofen.app.yz

import android.content.DialogInterface
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.renvofen.app.yz.ui.camera.ControlActivity
import com.renvofen.app.yz.ui.camera.preferences.PreferencesActivity
import com.renvofen.app.yz.ui.widget.HeaderView
import com.renvofen.app.yz.ui.widget.preference.ListDialog
import m.mifan.acase.core.preferences.ListPreference
import m.mifan.acase.core.preferences.SwitchPreference
import m.mifan.acase.mstart.MsMenu
import m.mifan.acase.mstart.MsMenuItem
import m.mifan.acase.mstart.MsPreferenceBuilder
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
class PreferencesTest {
    /**
     * A getter, not a stored value, so each use reads Phone.camera afresh.
     */
    private val camera get() = Phone.camera
    /**
     * Both are set only by openSettings, so reading them in a test that has not called it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var control: ControlActivity
    private lateinit var prefs: PreferencesActivity

    /** Device tab -> control screen -> settings button; [beforeJoin] changes the camera before the phone joins it. */
    private fun openSettings(beforeJoin: () -> Unit = {}) {
        // Starting without joining leaves room for beforeJoin. For example, the factory reset test
        // sets VideoRes to 720P30 here, so the first summary loaded already reads 720P 30fps.
        val main = Phone.start(joinCamera = false)
        beforeJoin()
        Phone.joinCameraWifi()
        // The wait comes before the click because the control action only takes a click once it is
        // visible.
        Phone.waitFor { main.findViewById<View>(R.id.viewActionControl)?.visibility == View.VISIBLE }
        main.findViewById<View>(R.id.viewActionControl).performClick()
        // Each Phone.next() is cast to the activity expected after the click, so a different
        // screen fails at once with ClassCastException.
        control = Phone.next() as ControlActivity
        control.findViewById<View>(R.id.viewActionSettings).performClick()
        prefs = Phone.next() as PreferencesActivity
        // Eight rows means two headers plus six preferences, matching the eight keys in
        // rawFileRowsTakeKeysTitlesAndSummaries, so the wait ends only once the menus have loaded.
        Phone.waitFor { rows().size == 8 }
    }

    /**
     * Only the views the RecyclerView currently holds as children are returned.
     */
    private fun rows() = prefs.findViewById<RecyclerView>(R.id.viewRecyclerView).children.toList()

    /**
     * Rows match when their title text equals the string resource. first throws
     * NoSuchElementException when no row matches.
     */
    private fun row(title: Int) = rows().first { it.findViewById<TextView>(R.id.viewTextTitle)?.text == prefs.getString(title) }

    private fun summary(title: Int) = row(title).findViewById<TextView>(R.id.viewTextSummary).text.toString()

    /**
     * The switch state is read from the checked state in the icon's drawable, that is, from what
     * the screen shows.
     */
    private fun switchOn() =
        android.R.attr.state_checked in row(R.string.pref_sound_record).findViewById<View>(R.id.viewIconSwitch).drawableState

    /**
     * The position is the list index. Position 2 is the entry the tests expect to be 720P60.
     */
    private fun pickResolution(position: Int) {
        row(R.string.pref_video_resolution).performClick()
        Phone.idle(100)
        // single() fails if there is no ListDialog or more than one.
        val list = prefs.supportFragmentManager.fragments.filterIsInstance<ListDialog>().single()
            .requireView().findViewById<ListView>(R.id.viewListView)
        list.performItemClick(null, position, position.toLong())
        settle()
    }

    /** Waits until the loading dialog that a change puts up is gone. */
    private fun settle() {
        Phone.idle(100)
        val loading = ShadowDialog.getLatestDialog()
        Phone.waitFor { !loading.isShowing }
    }

    /**
     * Taps the row, then presses the positive button of the dialog that opens. The dialog is
     * returned so that its message can be checked.
     */
    private fun confirm(title: Int): AlertDialog {
        row(title).performClick()
        Phone.idle(100)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Phone.idle(100)
        return dialog
    }

    private fun toast(): CharSequence {
        Phone.waitFor { ShadowToast.getTextOfLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    private fun latestMessage() =
        ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()

    @Test
    fun settingsListShowsTheCameraMenusAndValues() {
        openSettings()
        // The two headers are the rows whose keys are empty, at indices 0 and 4 of the raw list.
        assertEquals(2, rows().count { it is HeaderView })
        assertEquals("1080P 30fps", summary(R.string.pref_video_resolution))
        assertEquals("12M", summary(R.string.pref_photo_resolution))
        assertTrue(switchOn())
        assertEquals("V2.1.0", summary(R.string.pref_firmware_version))
        for (title in listOf(R.string.pref_format_sdcard, R.string.pref_factory_reset))
            assertEquals(View.VISIBLE, row(title).findViewById<View>(R.id.viewIconMore).visibility)
    }

    @Test
    fun videoResolutionChangeReachesTheCameraAndTheControlScreen() {
        openSettings()
        pickResolution(2)
        // The camera stores the item id, 720P60, while the summary shows its label. The control
        // screen shows the id.
        assertEquals("720P60", camera.menu["VideoRes"])
        assertEquals("720P 60fps", summary(R.string.pref_video_resolution))
        assertEquals("720P60", control.findViewById<TextView>(R.id.viewTextRes).text.toString())

        // The list dialog is left open on purpose, so that the recreated activity can be checked
        // for not bringing it back.
        row(R.string.pref_video_resolution).performClick()
        Phone.idle(100)
        prefs = Phone.controller(prefs).recreate().get()
        Phone.waitFor { rows().size == 8 }
        assertTrue(prefs.supportFragmentManager.fragments.none { it is ListDialog })
    }

    @Test
    fun soundSwitchGoesToTheCamera() {
        openSettings()
        row(R.string.pref_sound_record).performClick()
        settle()
        assertEquals("OFF", camera.menu["SoundRecord"])
        assertFalse(switchOn())
    }

    @Test
    fun formatEmptiesTheCardAndReloads() {
        openSettings()
        // The menu fetches are counted before the format. Exactly one more fetch afterwards shows
        // that the list reloaded.
        val menus = camera.requests.count { it == "/cdv/cammenu.xml" }
        val dialog = confirm(R.string.pref_format_sdcard)
        assertEquals(prefs.getString(R.string.tips_format_sdcard), dialog.findViewById<TextView>(android.R.id.message)!!.text)
        assertEquals(prefs.getString(R.string.tips_success), toast())
        assertTrue(camera.files("DCIM", false).isEmpty())
        assertEquals(menus + 1, camera.requests.count { it == "/cdv/cammenu.xml" })
    }

    @Test
    fun factoryResetRestoresTheCameraDefaults() {
        // The camera is changed before joining, so the reset has a non-default value to undo.
        openSettings { camera.menu["VideoRes"] = "720P30" }
        assertEquals("720P 30fps", summary(R.string.pref_video_resolution))
        confirm(R.string.pref_factory_reset)
        assertEquals(prefs.getString(R.string.tips_success), toast())
        assertEquals("1080P30", camera.menu["VideoRes"])
        assertEquals("1080P 30fps", summary(R.string.pref_video_resolution))
    }

    @Test
    fun rawFileRowsTakeKeysTitlesAndSummaries() {
        val app = RuntimeEnvironment.getApplication()
        val video = MsMenu().apply { items = arrayOf(MsMenuItem("1080P30", "1080P 30fps"), MsMenuItem("720P60", "720P 60fps")) }
        val values = mapOf("Camera.Menu.VideoRes" to "720P60", "Camera.Menu.ImageRes" to "5M", "Camera.Menu.SoundRecord" to "OFF")
        // The arguments are "V9", which becomes the firmware row's summary, the values keyed with
        // the Camera.Menu prefix, and a menu map that has only Videores. Because of that map,
        // Imageres gets no entries.
        val list = MsPreferenceBuilder("V9", app, values, mapOf("Videores" to video)).loadForRaw(R.raw.ms_preferences)
        // Empty keys are the two header rows.
        assertEquals(listOf("", "Videores", "Imageres", "SoundRecord", "", "SD0", "FactoryReset", "fw_version"), list.map { it.key })
        assertEquals(app.getString(R.string.pref_video_resolution), list[1].title)
        assertEquals("720P 60fps", list[1].summary)
        // No menu names the value: it shows as it is and the list has no entries.
        assertEquals("5M", list[2].summary)
        assertEquals(0, (list[2] as ListPreference).entries.size)
        assertFalse((list[3] as SwitchPreference).isChecked)
        assertEquals("V9", list[7].summary)
    }

    @Test
    fun failedChangesGoBackToTheLastAcceptedValue() {
        openSettings()
        pickResolution(2)
        camera.stop() // the camera stops answering
        // The camera has stopped, so this pick fails. The summary must stay at 720P 60fps, the
        // value accepted by the first pick.
        pickResolution(1)
        assertEquals("720P 60fps", summary(R.string.pref_video_resolution))
        assertEquals(prefs.getString(R.string.tips_operation_failed), latestMessage())
        // The switch tap fails as well, so the switch stays on.
        row(R.string.pref_sound_record).performClick()
        settle()
        assertTrue(switchOn())
    }

    @Test
    fun formatWithoutACardIsRefusedBeforeTheCameraIsAsked() {
        openSettings { camera.menu["SD0"] = "NO_CARD" }
        confirm(R.string.pref_format_sdcard)
        assertEquals(prefs.getString(R.string.no_sdcard), latestMessage())
        // No request carried property=SD0, which shows the format was refused in the app before it
        // was sent.
        assertTrue(camera.requests.none { it.contains("property=SD0") })
    }
}
