/*
 * Maps core Media records into album MediaItems. The date becomes a yyyy/MM/dd day string, the
 * size becomes a readable string with a unit, and the type becomes a video flag. Each item is
 * marked downloaded when MediaStorage already holds its name.
 */
package com.renvofen.app.yz.ui.album

import com.renvofen.app.yz.ui.album.model.MediaItem
import java.text.SimpleDateFormat
import m.mifan.acase.core.MEDIA_TYPE_VIDEO
import m.mifan.acase.core.Media
import m.mifan.album.MediaStorage

object MediaItemConverter {
    private val dateFormat = SimpleDateFormat("yyyy/MM/dd")

    fun toMediaItem(list: List<Media>): List<MediaItem> {
        return list.map {
            val date = dateFormat.format(it.date)
            val size = formatBytes(it.size)
            val isVideo = it.type == MEDIA_TYPE_VIDEO
            MediaItem(date, it.path, it.name, it.thumbUrl, size, isVideo, it.emr).also { item ->
                item.isDownloaded = MediaStorage.contains(item.name)
            }
        }
    }

    //将字节数转化为带单位的字符串,非整数时保留两位小数
    fun formatBytes(sizeBytes: Long): String {
        // Negative sizes are scaled by their magnitude, and the sign is restored when the number
        // is formatted.
        var size =
            if (sizeBytes < 0) (-sizeBytes).toFloat() else sizeBytes.toFloat()
        var sizeUnit = "B"
        // sizeFactor only records whether any division by 1024 took place.
        var sizeFactor = 1L
        // Example: 1000000 bytes becomes 976.5625 KB, which is still over 900, so it becomes 0.95
        // MB. Sizes above 900 TB stay in TB.
        val maxSize = 900
        //最大 900，超出此值则归入较大单位
        if (size > maxSize) {
            size /= 1024f
            sizeUnit = "KB"
            sizeFactor *= 1024L
        }
        if (size > maxSize) {
            size /= 1024f
            sizeUnit = "MB"
            sizeFactor *= 1024L
        }
        if (size > maxSize) {
            size /= 1024f
            sizeUnit = "GB"
            sizeFactor *= 1024L
        }
        if (size > maxSize) {
            size /= 1024f
            sizeUnit = "TB"
            sizeFactor *= 1024L
        }
        // Plain bytes, values of 100 or more, and whole numbers print with no decimals. For
        // example, 2048 bytes prints as "2 KB".
        val pattern = if (sizeFactor == 1L || size >= 100 || size % 1 == 0f) {
            "%.0f"
        } else {
            "%.2f"
        }

        // String.format uses the default locale, so the decimal separator can differ from device
        // to device.
        var formatBytes = String.format(pattern, if (sizeBytes < 0) -size else size)
        formatBytes += " $sizeUnit"
        return formatBytes
    }
}
