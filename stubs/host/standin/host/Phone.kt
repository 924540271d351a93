// Stand-in for the phone that the app runs on, under Robolectric: it joins and leaves the camera's Wi-Fi through
// Robolectric's Wi-Fi and connectivity shadows, hosts the media index stand-in, runs the camera stand-in and acts as
// the user who opens the app and the screens it asks for. Used by the start (start/StartApp.kt) and the tests.
package standin.host

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.DhcpInfo
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.os.Looper
import com.renvofen.app.yz.MainActivity
import com.renvofen.app.yz.ui.LauncherActivity
import java.io.FileInputStream
import java.time.Duration
import m.mifan.acase.core.CaseManager
import m.mifan.acase.core.Chip
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowWifiInfo
import standin.camera.CameraStandIn
import standin.mediastore.MediaStoreProvider

object Phone {
    /** The camera network's gateway, 192.72.1.1, as DhcpInfo holds it (little-endian). */
    const val CAMERA_GATEWAY = (1 shl 24) or (1 shl 16) or (72 shl 8) or 192

    private val network = ShadowNetwork.newInstance(7)
    private val controllers = ArrayList<ActivityController<out Activity>>()
    private var _camera: CameraStandIn? = null

    val camera: CameraStandIn get() = _camera!!

    /** Opens the app from its launcher icon and returns MainActivity once the splash is over. */
    fun start(joinCamera: Boolean = true): MainActivity {
        reset()
        // Native graphics get ready on the main thread, as on a phone; a first decode on a Glide thread aborts the JVM.
        FileInputStream("stubs/camera/media/photo1.jpg").use { BitmapFactory.decodeFileDescriptor(it.fd) }
        _camera = CameraStandIn().also { System.setProperty("camera.host", "127.0.0.1:${it.start()}") }
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE
        )
        launch(Intent(RuntimeEnvironment.getApplication(), LauncherActivity::class.java))
        idle(800)
        val main = next() as MainActivity
        if (joinCamera) joinCameraWifi()
        return main
    }

    /** Reports a connected Wi-Fi whose gateway is the camera's, then tells the app's network callbacks. */
    fun joinCameraWifi() {
        val app = RuntimeEnvironment.getApplication()
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val wm = app.getSystemService(WifiManager::class.java)
        shadowOf(cm).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED
            )
        )
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(network, caps)
        wm.isWifiEnabled = true
        shadowOf(wm).setConnectionInfo(ShadowWifiInfo.newInstance().also {
            shadowOf(it).setNetworkId(1)
            shadowOf(it).setSSID("\"DASHCAM\"")
            shadowOf(it).setRssi(-50)
        })
        shadowOf(wm).setDhcpInfo(DhcpInfo().also { it.gateway = CAMERA_GATEWAY })
        shadowOf(cm).networkCallbacks.toList().forEach { it.onAvailable(network) }
        idle(300)
    }

    /** Takes the camera's Wi-Fi away and tells the app's network callbacks. */
    fun leaveWifi() {
        val app = RuntimeEnvironment.getApplication()
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val wm = app.getSystemService(WifiManager::class.java)
        shadowOf(cm).setActiveNetworkInfo(null)
        shadowOf(wm).setConnectionInfo(ShadowWifiInfo.newInstance())
        shadowOf(wm).setDhcpInfo(DhcpInfo())
        shadowOf(cm).networkCallbacks.toList().forEach { it.onLost(network) }
        idle(300)
    }

    /** Runs the main looper while [ms] of real time pass, so work on IO threads and delayed posts both go on. */
    fun idle(ms: Long) {
        var left = ms
        while (left > 0) {
            val step = minOf(left, 10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            Thread.sleep(step)
            left -= step
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Idles until [done] holds; fails after [timeoutMs]. */
    fun waitFor(timeoutMs: Long = 5000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out after $timeoutMs ms")
            idle(20)
        }
    }

    /** Opens the screen that the app asked for last (startActivity) and returns it, resumed. */
    fun next(): Activity {
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            ?: throw AssertionError("no activity was started")
        return launch(intent)
    }

    /** The controller of an activity opened here: for pause/resume, recreate or back. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> controller(activity: T): ActivityController<T> =
        controllers.first { it.get() === activity } as ActivityController<T>

    @Suppress("UNCHECKED_CAST")
    private fun launch(intent: Intent): Activity {
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val controller = Robolectric.buildActivity(type, intent).setup()
        controllers += controller
        idle(50)
        return controller.get()
    }

    private fun reset() {
        controllers.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        controllers.clear()
        _camera?.stop()
        CaseManager.setCaseInstance(Chip.None)
    }
}
