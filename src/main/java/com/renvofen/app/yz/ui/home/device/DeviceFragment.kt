package com.renvofen.app.yz.ui.home.device

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.renvofen.app.yz.R
import com.renvofen.app.yz.device.DeviceConnectionStatus
import com.renvofen.app.yz.ui.camera.ControlActivity
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import m.mifan.acase.core.CaseManager
import m.mifan.ui.widget.frgament.BaseFragment

/**
 * The device tab: connects to the active case whenever the connection changes and shows the camera
 * (its firmware version) or "not connected"; the control button opens the live view while connected.
 */
class DeviceFragment : BaseFragment() {
    private var connectJob: Job? = null

    override fun layout(): Int {
        return R.layout.frg_device
    }

    override fun onViewInit() {
        super.onViewInit()
        requireView().findViewById<View>(R.id.viewActionControl).setOnClickListener {
            startActivity(Intent(requireContext(), ControlActivity::class.java))
        }
        DeviceConnectionStatus.observed(this) { showDevice() }
        showDevice()
    }

    private fun showDevice() {
        connectJob?.cancel()
        connectJob = lifecycleScope.launch {
            val info = CaseManager.activeCase.connectTo()
            val view = view ?: return@launch
            view.findViewById<TextView>(R.id.viewTextDevice).text =
                if (info == null) getString(R.string.camera_not_connected) else getString(R.string.camera_connected, info.version)
            view.findViewById<View>(R.id.viewActionControl).visibility = if (info == null) View.GONE else View.VISIBLE
        }
    }
}
