/*
 * Parses a markup file listing with Jsoup into Media entries whose paths, thumbnails and names are
 * built from the host prefix and each file's name element. Entries with unknown extensions are
 * skipped, and a listing that contains <Photo> but yields a video returns nothing at all.
 */
package m.mifan.acase.mstart

import java.io.File
import java.text.SimpleDateFormat

import m.mifan.acase.core.HttpProtocol
import m.mifan.acase.core.MEDIA_TYPE_PHOTO
import m.mifan.acase.core.MEDIA_TYPE_VIDEO
import m.mifan.acase.core.Media

import org.jsoup.Jsoup
import org.jsoup.nodes.Element

class MsMediaFilesConverter(private val host: String) :
  HttpProtocol.Converter<List<Media>> {

  private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

  override fun onConvert(content: String?): List<Media> {
    if (content == null) {
      return emptyList()
    }

    val document = Jsoup.parse(content)
    // 判断是视频列表还是拍照列表
    val isPhotoList = content.indexOf("<Photo>") != -1

    val array = mutableListOf<Media>()
    val elements = document.select("file")
    for (ele in elements) {
      val media = convertToMedia(ele) ?: continue
      if (media.type == MEDIA_TYPE_VIDEO && isPhotoList) {
        // 是拍照列表, 但是出现了视频类型
        return emptyList()
      }
      array.add(media)
    }
    return array
  }

  private fun convertToMedia(element: Element): Media? {
    val path: String = element.getElementsByTag("name").text()
    val type: Int = parseType(path)
    if (type == -1) {
      return null
    }

    return Media().apply {
      this.path = host + path
      this.source = this.path
      this.name = getFileName(this.path)
      this.type = type
      // Videos get a separate thumbnail URL; photos reuse their source URL.
      this.thumbUrl = when (this.type) {
        MEDIA_TYPE_VIDEO -> host + getThumbUrl(path)
        else -> source
      }

      val children = element.children()
      for (child in children) {
        when (child.tagName() ?: continue) {
          "time" -> {
            this.date = child.text().toTimestamp()
          }
          "format" -> {
            // A missing or unparsable time attribute, or anything under 1, becomes 1 after
            // truncation; for example 2.7 becomes 2.
            this.duration = (child.attr("time").toFloatOrNull() ?: 0.1f)
              .coerceAtLeast(1.0f).toInt()
          }
          "size" -> {
            this.size = child.text().toLongOrNull() ?: 0L
          }
        }
      }
    }
  }

  private fun getFileName(path: String): String {
    val name = path.substring(path.lastIndexOf(File.separatorChar) + 1)
    val before = name.substringBeforeLast(".")
    // For example /x/R/AB.MP4 gives ABR.MP4, while a name already ending in F or R, or a path
    // without /R/ or /F/, is returned unchanged.
    val suffix = if (before.endsWith("F", true) || before.endsWith("R", true)) {
      // NAME_F.MP4 -> NAME_F.MP4
      return name
    } else if (path.contains("/R/", true)) {
      // rear camera folder: append "R" before the extension
      "R"
    } else if (path.contains("/F/", true)) {
      // front camera folder: append "F" before the extension
      "F"
    } else {
      return name
    }
    return before + suffix + "." + name.substringAfterLast(".")
  }

  private fun parseType(path: String): Int  = when (path.substringAfterLast(".").lowercase()) {
    "mp4", "ts", "mov" -> MEDIA_TYPE_VIDEO
    "jpg" -> MEDIA_TYPE_PHOTO
    else -> -1
  }

  private fun getThumbUrl(path: String) = StringBuilder().apply {
    append("/thumb")
    // Drops the first path segment unless the path starts with /mnt: /sd/DCIM/a.mp4 becomes
    // /thumb/DCIM/a.mp4, and sd/a.mp4 becomes /thumb/a.mp4.
    var file = path
    if (!file.startsWith("/mnt")) {
      if (file.startsWith("/")) {
        val index = file.indexOf("/", 1)
        if (index != -1) {
          file = file.substring(index)
        }
      } else {
        file = "/" + file.substringAfter("/")
      }
    }
    append(file)
  }.toString()

  private fun String.toTimestamp(): Long = try {
    // Blank or unparsable times become 0 rather than failing the whole listing.
    dateFormat.parse(trim())?.time ?: 0
  } catch (e: Exception) {
    0
  }

}
