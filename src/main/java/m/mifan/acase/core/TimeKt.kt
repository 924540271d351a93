@file:JvmName("TimeKt")

package m.mifan.acase.core

/**
 * Seconds as `HH:mm:ss`, e.g. 65 gives "00:01:05".
 */
fun formatTime(value: Int): String =
    String.format("%02d:%02d:%02d", value / 3600, value / 60 % 60, value % 60)

/**
 * Seconds as `mm:ss`, or `HH:mm:ss` from one hour on.
 */
fun formatTime2(value: Int): String =
    if (value >= 3600) formatTime(value) else String.format("%02d:%02d", value / 60, value % 60)

@JvmName("formatTime2Of")
fun Int.formatTime2(): String = formatTime2(this)
