package m.mifan.acase.core

import android.content.Context
import m.mifan.acase.mstart.MsCase

/**
 * <pre>
 *     desc  : camera core case manager.
 * </pre>
 */
object CaseManager {

    private val emptyCase = EmptyCase()

    var activeCase: Case = emptyCase
        private set

    var isEmpty: Boolean = true

    /**
     * Only this exact address selects MStart; any other string gives Chip.None.
     */
    fun getChip(ip: String): Chip = when (ip) {
        "192.72.1.1" -> Chip.MStart
        else -> Chip.None
    }

    /**
     * Update the case instance only when the [chip] is different from the current instance and release the previous one.
     */
    fun setCaseInstance(chip: Chip) {
        println("===============setCaseInstance:${activeCase.chip} , $chip")
        // The same chip keeps the existing instance without releasing it.
        if (activeCase.chip == chip) {
            return
        }
        // The old case is released before it is replaced. The shared emptyCase is reused, never
        // recreated.
        activeCase.release()
        activeCase = when (chip) {
            Chip.MStart -> MsCase()
            else -> emptyCase
        }
        isEmpty = activeCase === emptyCase
    }

    /**
     * @return true indicate the active case changed
     */
    fun updateCase(context: Context, connected: Boolean): Boolean {
        if (connected) {
            // Returns true for any known chip, even when setCaseInstance keeps the current
            // instance.
            getCaseChipByRouteIp(context.applicationContext).let {
                if (it != Chip.None) {
                    setCaseInstance(it)
                    return true
                }
            }
        } else {
            if (!isEmpty) {
                setCaseInstance(Chip.None)
                return true
            }
        }
        return false
    }

    /**
     * A null address gives Chip.None.
     */
    private fun getCaseChipByRouteIp(context: Context, checkConnected: Boolean = true): Chip {
        return getWifiRouteAddress(context, checkConnected)?.let { ip ->
            getChip(ip)
        } ?: Chip.None
    }

}
