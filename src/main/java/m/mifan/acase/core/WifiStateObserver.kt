/*
 * Constructing it is the whole use: the receiver registers at once and unregisters from the same
 * context at ON_DESTROY, so that context must outlive the owner.
 */
package m.mifan.acase.core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.WifiManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Reports the Wi-Fi signal level (0..4) to [callback] on every RSSI change until [lifecycleOwner]
 * is destroyed.
 */
class WifiStateObserver(context: Context, lifecycleOwner: LifecycleOwner, callback: (Int) -> Unit) {
    init {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // A missing RSSI extra counts as -100 dBm, which maps to level 0; callbacks arrive
                // on the main thread.
                @Suppress("DEPRECATION")
                callback(WifiManager.calculateSignalLevel(intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, -100), 5))
            }
        }
        context.registerReceiver(receiver, IntentFilter(WifiManager.RSSI_CHANGED_ACTION))
        lifecycleOwner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) {
                context.unregisterReceiver(receiver)
            }
        })
    }
}
