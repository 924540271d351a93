/*
 * Wraps a native library. Loading and initialization run once, on first access to the object, and
 * both queries turn any Exception from native code into false or an empty string.
 */
package com.renvofen.gps.core

/**
 * GPS解析器
 */
object MsGpsParser {

    init {
        System.loadLibrary("msgps")
        nativeParserInit()
    }

    fun hasGps(path: String): Boolean {
        try {
            return nativeHasGps(path)
        } catch (ignore: Exception) {
        }
        return false
    }

    fun parse(path: String): String {
        try {
            return nativeParse(path)
        } catch (ignore: Exception) {
        }
        return ""
    }

    private external fun nativeParserInit()
    private external fun nativeParse(path: String): String
    private external fun nativeHasGps(path: String): Boolean
}
