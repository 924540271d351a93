/*
 * Robolectric tests of the app's start-up path. The launcher screen hands over to MainActivity
 * after a short delay. The storage permission is asked for when the main screen returns, and a
 * denial opens the system settings page. The bottom navigation shows the device and about pages.
 * Timed steps only run when a test idles the main looper itself.
 */
package com.renvofen.app.yz

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.renvofen.app.yz.ui.LauncherActivity
import com.renvofen.app.yz.ui.home.device.DeviceFragment
import com.renvofen.app.yz.ui.home.preferences.AboutFragment
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.host.Phone

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun splashThenMainActivityOnTheDeviceTab() {
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        // Nothing has started after 700 ms, but MainActivity has after another 100 ms, so the
        // launcher's delay must lie between 700 and 800 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
        assertNull(shadowOf(app).peekNextStartedActivity())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(launcher.isFinishing)

        // The intent above is only checked, not run; the main activity examined here comes from
        // Phone.start.
        val main = Phone.start(joinCamera = false)
        val nav = main.findViewById<BottomNavigationView>(R.id.viewBottomNavView)
        assertEquals(3, nav.menu.size())
        assertEquals(R.id.menuDevice, nav.selectedItemId)
        assertTrue(main.supportFragmentManager.fragments.single { it.isVisible } is DeviceFragment)
    }

    @Test
    fun storagePermissionIsAskedAndADenialOpensTheSettingsPage() {
        val main = Phone.start(joinCamera = false)
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The denial is set before the stop, restart and start cycle, so the request read next is
        // made while the permission is denied.
        Phone.controller(main).pause().stop().restart().start()
        val request = shadowOf(main).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), request.requestedPermissions.toList())
        // Robolectric does not answer permission requests itself, so the denial is passed back by
        // hand.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        val settings = shadowOf(app).nextStartedActivity
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.action)
        assertEquals("package:${main.packageName}", settings.dataString)
    }

    @Test
    fun aboutTabShowsTheModel() {
        val main = Phone.start(joinCamera = false)
        main.findViewById<BottomNavigationView>(R.id.viewBottomNavView).selectedItemId = R.id.menuProfile
        // Idling lets the fragment switch caused by the new selection run before the visible
        // fragment is read.
        Phone.idle(100)
        val about = main.supportFragmentManager.fragments.single { it.isVisible }
        assertTrue(about is AboutFragment)
        assertEquals("1.6", about.requireView().findViewById<TextView>(R.id.modelLabelTextView).text)
    }
}
