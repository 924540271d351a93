/*
 * Reads a GPS track out of a video file. Files that MsGpsParser recognises go to it, and its
 * "|"-separated "lat,lon,angle,speed" records are built with GpsInfo.build. Other files go to the
 * native mp4Parser-lib functions, whose "|"-separated records are parsed by the GpsInfo string
 * constructor. The init block loads that library when the object is first used, before any
 * external call.
 */
package com.solnevo.camera.gpsparser

import com.renvofen.gps.core.MsGpsParser

object GPSParser {
    private external fun hasGPS(path: String): Int

    private external fun parserGPS(path: String, ts: Int): String?

    fun hasGps(path: String): Boolean {
        // Native exceptions count as no GPS; the native check reports presence as 1.
        return if (MsGpsParser.hasGps(path)) {
            true
        } else {
            try {
                hasGPS(path) == 1
            } catch (e: Exception) {
                false
            }
        }
    }

    fun parse(path: String): List<GpsInfo> {
        if (MsGpsParser.hasGps(path)) {
            return parseMstartGps(path)
        }
        // The second native argument is 2 for paths ending in "mov" in any case, e.g. "trip.MOV",
        // and 1 otherwise.
        val videoType = if (path.endsWith("mov", true)) 2 else 1
        val parserGps = try {
            parserGPS(path, videoType)
        } catch (e: Exception) {
            e.printStackTrace()
            return emptyList()
        }
        println("===source $parserGps")
        if (parserGps.isNullOrEmpty()) return emptyList()
        val split = parserGps.split("\\|".toRegex())
        if (split.isEmpty()) return emptyList()
        val result = mutableListOf<GpsInfo>()
        // Every segment, even an empty or short one, yields a GpsInfo; such samples keep their
        // default fields and report isEmpty.
        for (s in split) {
            result += GpsInfo(s)
        }
        return result
    }

    private fun parseMstartGps(path: String): List<GpsInfo> {
        val mstarGps = MsGpsParser.parse(path)
        if (mstarGps.isEmpty()) return emptyList()
        val result = mutableListOf<GpsInfo>()
        // Unlike parse, records with fewer than four fields are dropped rather than kept as empty
        // samples.
        mstarGps.split("|")
            .forEach {
                val gpsInfo = parseMstartGpsLine(it)
                if (gpsInfo != null) result += gpsInfo
            }
        return result
    }

    /**
     * 解析msatrGps返回的字符串数据
     */
    private fun parseMstartGpsLine(line: String): GpsInfo? {
        val split = line.split(",")
        // 不满足固定的数据格式
        if (split.size < 4) return null
        return GpsInfo.build(split[0], split[1], split[2], split[3])
    }

    init {
        System.loadLibrary("mp4Parser-lib")
    }
}
