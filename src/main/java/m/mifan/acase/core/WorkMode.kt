package m.mifan.acase.core

/**
 * [case] is one of the CASE_MODE_* codes, [device] the camera's own name for the mode.
 */
data class WorkMode(val case: Int, val device: String)
