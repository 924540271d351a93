/*
 * A base activity for camera screens. It watches the device connection and, when the link drops,
 * shows a tip and finishes unless a subclass handles the loss. It also routes CaseViewModel
 * loading and message events to a lazily built loading dialog and to toasts.
 */
package com.renvofen.app.yz.ui.camera

import android.os.Bundle
import com.renvofen.app.yz.R
import com.renvofen.app.yz.device.DeviceConnectionStatus
import com.renvofen.app.yz.ui.BaseActivity
import com.renvofen.app.yz.ui.widget.getThemeLoadingDialog
import m.mifan.acase.core.viewmodel.CaseViewModel
import m.mifan.ui.widget.LoadingDialog
import m.mifan.ui.widget.toast

open class CameraActivity : BaseActivity(), CaseViewModel.Event {

    /**
     * Built on first use without locking, so it must only be touched from one thread, such as the
     * main thread.
     */
    protected val loadingDialog: LoadingDialog by lazy(LazyThreadSafetyMode.NONE) { getThemeLoadingDialog(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DeviceConnectionStatus.observed(this) { connected ->
            if (!connected) {
                if (!onHandlerDisconnect()) {
                    toast(R.string.tips_lost_device)
                    finish()
                }
            }
        }
    }

    override fun onShowLoading(work: Boolean) {
        loadingDialog.invoke(work)
    }

    override fun onShowMessage(msg: Int) {
        toast(msg)
    }

    /**
     * Subclasses return true to keep the screen open after a disconnect and handle the loss
     * themselves.
     */
    protected open fun onHandlerDisconnect(): Boolean = false
}
