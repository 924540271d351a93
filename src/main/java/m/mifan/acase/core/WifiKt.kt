@file:JvmName("WifiKt")

package m.mifan.acase.core

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.renvofen.app.yz.device.DeviceConnectionStatus

/**
 * The gateway of the connected Wi-Fi as a dotted IPv4 string, or null when there is none (or, with
 * [checkConnected], when Wi-Fi is not the connected network).
 */
@Suppress("DEPRECATION")
fun getWifiRouteAddress(context: Context, checkConnected: Boolean = true): String? {
    if (checkConnected) {
        val info = context.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        if (info == null || !info.isConnected || info.type != ConnectivityManager.TYPE_WIFI) return null
    }
    val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    // DhcpInfo holds the address little-endian.
    val gateway = wifiManager.dhcpInfo?.gateway ?: 0
    if (gateway == 0) return null
    return "${gateway and 0xff}.${gateway shr 8 and 0xff}.${gateway shr 16 and 0xff}.${gateway ushr 24}"
}

/**
 * Follows the Wi-Fi network while [activity] lives: the process is bound to it (the camera's network
 * has no internet), the active case follows it and [DeviceConnectionStatus] is told when it changes.
 */
fun bindToWifi(activity: ComponentActivity) {
    val context = activity.applicationContext
    val manager = context.getSystemService(ConnectivityManager::class.java)
    val handler = Handler(Looper.getMainLooper())
    val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            handler.post {
                manager.bindProcessToNetwork(network)
                if (CaseManager.updateCase(context, true)) DeviceConnectionStatus.connected()
            }
        }

        override fun onLost(network: Network) {
            handler.post {
                manager.bindProcessToNetwork(null)
                if (CaseManager.updateCase(context, false)) DeviceConnectionStatus.disconnect()
            }
        }
    }
    manager.registerNetworkCallback(
        NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build(), callback
    )
    activity.lifecycle.addObserver(LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_DESTROY) manager.unregisterNetworkCallback(callback)
    })
}
