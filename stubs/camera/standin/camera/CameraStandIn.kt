/*
 * Stands in for the dash-cam on its own Wi-Fi (a device): its HTTP interface at /cgi-bin/Config.cgi
 * (get / set / dir / reardir / del / setcamid), the menu definition /cdv/cammenu.xml, the media files
 * on its SD card and their /thumb/... thumbnails. It keeps the camera's state: menu values, recording,
 * playback mode, camera id and the card's files (a copy of stubs/camera/media in a temp dir per start).
 */
package standin.camera

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.file.Files
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList

class CameraStandIn {
    /** `Camera.Menu.<key>` values, keys without the prefix (VideoRes, ImageRes, SoundRecord, FWversion, SD0). */
    val menu = LinkedHashMap<String, String>()
    @Volatile var recording = false
    /** `front` or `rear`, as set by setcamid. */
    @Volatile var cameraId = "front"
    @Volatile var playback = false
    /** The last TimeSettings value (`yyyy$MM$dd$HH$mm$ss`). */
    @Volatile var time: String? = null
    /** Every request: the CGI query, or the path of any other GET. */
    val requests = CopyOnWriteArrayList<String>()
    lateinit var root: File
        private set
    private lateinit var server: HttpServer

    /** Settable menus: set command -> (item id, label); the value lives in [menu] under [menuKey]. */
    private val menus = linkedMapOf(
        "Videores" to listOf("1080P30" to "1080P 30fps", "720P30" to "720P 30fps", "720P60" to "720P 60fps"),
        "Imageres" to listOf("12M" to "12M", "8M" to "8M", "5M" to "5M"),
        "SoundRecord" to listOf("ON" to "On", "OFF" to "Off")
    )
    private val defaults = mapOf("VideoRes" to "1080P30", "ImageRes" to "12M", "SoundRecord" to "ON")
    private val folders = mapOf("DCIM" to "Normal", "Photo" to "Photo", "Sos" to "Event")

    /** Binds 127.0.0.1 on a free port, fills a fresh card and returns the port. */
    fun start(): Int {
        root = Files.createTempDirectory("camera").toFile()
        menu.clear()
        menu.putAll(defaults)
        menu["FWversion"] = "V2.1.0"
        menu["SD0"] = "READY"
        val media = File("stubs/camera/media")
        // Front videos fill two days and more than one page of 20.
        for (i in 0 until 25) addVideo("DCIM", "F", "FILE2401${if (i < 12) "01" else "02"}-10${"%02d".format(i)}00", media, i)
        for (i in 0 until 3) addVideo("DCIM", "R", "FILE240102-11${"%02d".format(i)}00", media, i)
        for (i in 0 until 2) addVideo("Sos", "F", "EMR240102-12${"%02d".format(i)}00", media, i)
        addVideo("Sos", "R", "EMR240102-120000", media, 1)
        for (i in 0 until 3) media.resolve("photo${i % 2 + 1}.jpg").copyTo(card("Photo", "F", "IMG240102-13${"%02d".format(i)}00F.JPG"))
        for (i in 0 until 2) media.resolve("photo${i % 2 + 1}.jpg").copyTo(card("Photo", "R", "IMG240102-13${"%02d".format(i)}00R.JPG"))
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { handle(it) }
        server.start()
        return server.address.port
    }

    fun stop() {
        server.stop(0)
        root.deleteRecursively()
    }

    /** Server paths (`/SD/Normal/F/...`) of a folder (DCIM, Photo, Sos), newest first. */
    fun files(property: String, rear: Boolean): List<String> =
        (File(root, "SD/${folders.getValue(property)}/${if (rear) "R" else "F"}").listFiles() ?: emptyArray())
            .map { "/" + it.relativeTo(root).invariantSeparatorsPath }.sortedDescending()

    private fun card(property: String, side: String, name: String) =
        File(root, "SD/${folders.getValue(property)}/$side/$name").also { it.parentFile.mkdirs() }

    private fun addVideo(property: String, side: String, base: String, media: File, i: Int) {
        val file = card(property, side, "$base$side.MP4")
        media.resolve("drive${i % 2 + 1}.mp4").copyTo(file)
        media.resolve("drive${i % 2 + 1}.jpg").copyTo(thumb(file))
    }

    private fun thumb(file: File) = File(root, "thumb/" + file.relativeTo(File(root, "SD")).invariantSeparatorsPath)

    private fun handle(exchange: HttpExchange) = synchronized(this) {
        try {
            val path = exchange.requestURI.rawPath
            val query = exchange.requestURI.rawQuery ?: ""
            requests.add(if (path == "/cgi-bin/Config.cgi") query else path)
            when (path) {
                "/cgi-bin/Config.cgi" -> reply(exchange, "text/plain", cgi(query).toByteArray())
                "/cdv/cammenu.xml" -> reply(exchange, "text/xml", menuXml().toByteArray())
                else -> file(exchange, File(root, path.removePrefix("/")))
            }
        } finally {
            exchange.close()
        }
    }

    private fun cgi(query: String): String {
        val params = query.split("&").associate { it.substringBefore("=") to it.substringAfter("=", "") }
        val property = params["property"] ?: ""
        val value = params["value"] ?: ""
        return when (params["action"]) {
            "get" -> get(property)
            "set" -> if (set(property, value)) OK else REFUSED
            "setcamid" -> if (property == "Camera.Preview.Source.1.Camid" && value in listOf("front", "rear")) {
                cameraId = value
                OK
            } else REFUSED
            "del" -> {
                val file = File(root, property.replace("$", "/").removePrefix("/"))
                if (file.path.startsWith(File(root, "SD").path) && file.isFile && file.delete()) {
                    thumb(file).delete()
                    OK
                } else REFUSED
            }
            "dir" -> list(property, false, params)
            "reardir" -> list(property, true, params)
            else -> REFUSED
        }
    }

    private fun properties(): Map<String, String> =
        menu.mapKeys { "Camera.Menu.${it.key}" } + mapOf(
            "Camera.Preview.MJPEG.status.record" to if (recording) "Recording" else "Standby",
            "Camera.Preview.MJPEG.status.mode" to "Videomode",
            "Camera.Preview.Source.1.Camid" to cameraId,
            "Camera.Preview.Source.Totals" to "2",
            "Camera.Preview.RTSP.av" to "1"
        )

    private fun get(property: String): String {
        val found = properties().filterKeys {
            if (property.endsWith("*")) it.startsWith(property.dropLast(1)) else it == property
        }
        if (found.isEmpty()) return REFUSED
        return OK + found.entries.joinToString("") { "${it.key}=${it.value}\n" }
    }

    private fun set(property: String, value: String): Boolean {
        val hasCard = menu["SD0"] != "NO_CARD"
        when (property) {
            "Video" -> when {
                !hasCard -> return false
                value == "record" -> recording = !recording
                value == "capture" -> capture()
                else -> return false
            }
            "Playback" -> if (value == "enter" || value == "exit") playback = value == "enter" else return false
            "TimeSettings" -> if (Regex("""\d{4}(\$\d{2}){5}""").matches(value)) time = value else return false
            "SD0" -> {
                if (value != "format" || !hasCard) return false
                File(root, "SD").deleteRecursively()
                File(root, "thumb").deleteRecursively()
            }
            "FactoryReset" -> if (value == "FactoryReset") menu.putAll(defaults) else return false
            else -> {
                if (menus[property]?.any { it.first == value } != true) return false
                menu[menuKey(property)] = value
            }
        }
        return true
    }

    private fun menuKey(command: String) = when (command) {
        "Videores" -> "VideoRes"
        "Imageres" -> "ImageRes"
        else -> command
    }

    /** A new photo from the current camera, named by the time it is taken. */
    private fun capture() {
        val side = if (cameraId == "rear") "R" else "F"
        var at = System.currentTimeMillis()
        var file: File
        do {
            file = card("Photo", side, "IMG${SimpleDateFormat("yyMMdd-HHmmss").format(Date(at))}$side.JPG")
            at += 1000
        } while (file.exists())
        File("stubs/camera/media/photo1.jpg").copyTo(file)
    }

    private fun list(property: String, rear: Boolean, params: Map<String, String>): String {
        if (property !in folders) return REFUSED
        val all = if (menu["SD0"] == "NO_CARD") emptyList() else files(property, rear)
        val from = params["from"]?.toIntOrNull() ?: 0
        val count = params["count"]?.toIntOrNull() ?: all.size
        val page = all.drop(from).take(count)
        val xml = StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<$property>\n")
        for (name in page) {
            val file = File(root, name.removePrefix("/"))
            val format = if (name.endsWith(".MP4")) "<format time=\"${duration(file)}\">mov</format>" else "<format>jpeg</format>"
            val stamp = Regex("""(\d{2})(\d{2})(\d{2})-(\d{2})(\d{2})(\d{2})""").find(file.name)!!.destructured
                .let { (y, mo, d, h, mi, s) -> "20$y-$mo-$d $h:$mi:$s" }
            xml.append(" <file>\n  <name>$name</name>\n  $format\n  <size>${file.length()}</size>\n  <time>$stamp</time>\n </file>\n")
        }
        return xml.append(" <amount>${page.size}</amount>\n</$property>\n").toString()
    }

    /** Whole seconds from the video's own movie header (mvhd, version 0). */
    private fun duration(file: File): Int {
        val bytes = file.readBytes()
        val at = String(bytes, Charsets.ISO_8859_1).indexOf("mvhd")
        val buffer = ByteBuffer.wrap(bytes, at + 16, 8)
        val timescale = buffer.int
        return buffer.int / timescale
    }

    private fun menuXml(): String {
        val xml = StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<camera>\n")
        for ((id, items) in menus) {
            xml.append(" <menu id=\"$id\" title=\"$id\">\n  <sel>${menu[menuKey(id)]}</sel>\n")
            items.forEach { xml.append("  <item id=\"${it.first}\">${it.second}</item>\n") }
            xml.append(" </menu>\n")
        }
        return xml.append("</camera>\n").toString()
    }

    /** Serves a file of the card or a thumbnail, whole or from a `Range: bytes=a-[b]`. */
    private fun file(exchange: HttpExchange, file: File) {
        if (!file.isFile || !file.path.startsWith(root.path)) {
            exchange.sendResponseHeaders(404, -1)
            return
        }
        val type = if (file.path.startsWith(File(root, "thumb").path) || file.name.endsWith(".JPG")) "image/jpeg" else "video/mp4"
        val bytes = file.readBytes()
        val range = Regex("""bytes=(\d+)-(\d*)""").find(exchange.requestHeaders.getFirst("Range") ?: "")
        if (range == null) return reply(exchange, type, bytes)
        val start = range.groupValues[1].toInt()
        val end = range.groupValues[2].toIntOrNull() ?: (bytes.size - 1)
        exchange.responseHeaders.add("Content-Range", "bytes $start-$end/${bytes.size}")
        reply(exchange, type, bytes.copyOfRange(start, end + 1), 206)
    }

    private fun reply(exchange: HttpExchange, type: String, body: ByteArray, code: Int = 200) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(code, body.size.toLong())
        exchange.responseBody.write(body)
    }

    private companion object {
        const val OK = "0\nOK\n"
        const val REFUSED = "709\n?\n"
    }
}
