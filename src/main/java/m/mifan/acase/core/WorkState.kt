package m.mifan.acase.core

/**
 * [recTime] is the seconds already recorded when [recording].
 */
class WorkState(
    val mode: WorkMode,
    val recording: Boolean,
    val recTime: Int,
    val hasSdcard: Boolean,
    val res: String,
    val version: String,
    val freeNumber: Int = 0
)
