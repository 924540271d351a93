/*
 * Gives view models the case held by CaseManager, a way to switch it by chip, and a check that
 * maps the address from getWifiRouteAddress to a chip.
 */
package m.mifan.acase.core.viewmodel

import android.content.Context
import androidx.annotation.StringRes
import androidx.lifecycle.LifecycleOwner
import m.mifan.acase.core.Case
import m.mifan.acase.core.CaseManager
import m.mifan.acase.core.Chip
import m.mifan.acase.core.getWifiRouteAddress

open class CaseViewModel(lifecycleOwner: LifecycleOwner, context: Context) :
    ScopeViewModel(lifecycleOwner, context) {

    /**
     * A getter, not a stored copy, so it reflects every later setActiveCase.
     */
    protected val case: Case
        get() = CaseManager.activeCase

    protected fun setActiveCase(chip: Chip) {
        CaseManager.setCaseInstance(chip)
    }

    protected fun isTargetWifi(checkConnected: Boolean = true): Boolean {
        return getCaseChipByRouteIp(checkConnected) != Chip.None
    }

    protected fun getCaseChipByRouteIp(checkConnected: Boolean = true): Chip {
        val host = getWifiRouteAddress(context, checkConnected)
        // A null address yields Chip.None, which isTargetWifi reads as false.
        if (host != null) {
            return CaseManager.getChip(host)
        }
        return Chip.None
    }

    interface Event {
        fun onShowLoading(work: Boolean)
        fun onShowMessage(@StringRes msg: Int)
    }

}
