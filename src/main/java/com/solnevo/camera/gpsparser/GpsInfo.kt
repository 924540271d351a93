/*
 * Holds one GPS sample. The string constructor reads a comma-separated record of at least 12
 * fields, while build fills only position, angle and speed from four strings. Text that does not
 * parse becomes 0, 0.0 or a space, and both paths pass the raw coordinates through
 * Converter.convert. isEmpty lets callers skip samples without a position.
 */
package com.solnevo.camera.gpsparser

import com.solnevo.camera.gpsparser.map.Converter

class GpsInfo {
    var id: String = ""
    var hour: Int = 0
    var minute: Int = 0
    var second: Int = 0
    var year: Int = 0
    var month: Int = 0
    var day: Int = 0
    var mHour: Int = 0
    var mMinute: Int = 0
    var mSecond: Int = 0
    var mYear: Int = 0
    var mMonth: Int = 0
    var mDay: Int = 0
    var status: Char = ' '
    var nSind: Char = ' '
    var eWInd: Char = ' '
    var speed: Float = 0f
    var angle: Float = 0f
    var gsensorX: Int = 0
    var gsensorY: Int = 0
    var gsensorZ: Int = 0
    var latitude: Double = 0.0
    var longitude: Double = 0.0

    /**
     * A coordinate of exactly 0.0, as left by a missing or unparsable field, marks the sample
     * empty.
     */
    val isEmpty: Boolean get() = latitude == 0.0 || longitude == 0.0

    constructor(data: String) {
        if (data.isEmpty()) return
        with(data.split(",")) {
            println("==================================size:$data")
            // Shorter records leave every field at its default, so the sample is empty.
            if (this.size < 12) return
            id = this[0]
            hour = toInt(this[1])
            minute = toInt(this[2])
            second = toInt(this[3])
            year = toInt(this[4])
            month = toInt(this[5])
            day = toInt(this[6])
            status = toChar(this[7])
            nSind = toChar(this[8])
            eWInd = toChar(this[9])
            // Knots to km/h: "10" becomes 18.52, and negative values clamp to 0.
            speed = (toFloat(this[10]) * 1.852f).coerceAtLeast(0f)
            angle = toFloat(this[11])
            // Fields 8 and 9 serve twice: their first characters became nSind and eWInd above, and
            // their numeric values are the coordinates given to the converter.
            val location = Converter.convert(toDouble(this[8]), toDouble((this[9])))
            latitude = location.latitude
            longitude = location.longitude
        }
    }


    /**
     * The text leaves out status, the indicator characters and the sensor values.
     */
    override fun toString(): String {
        return String.format(
            "[id=%s,year=%s,month=%s,day=%s,hour=%s,minute=%s,second=%s,speed=%s,angle=%s,latitude=%s,longitude=%s,]",
            id,
            year,
            month,
            day,
            hour,
            minute,
            second,
            speed,
            angle,
            latitude,
            longitude
        )
    }

    companion object {
        /**
         * 构造一个不关联文件的 GpsInfo 信息
         *
         * @param lat 纬度
         * @param lon 经度
         * @param angle 角度
         * @param speed 速度
         */
        fun build(
            lat: String,
            lon: String,
            angle: String,
            speed: String
        ): GpsInfo {
            val location = Converter.convert(toDouble(lat), toDouble((lon)))
            return GpsInfo("").apply {
                latitude = location.latitude
                longitude = location.longitude
                // Speed is stored as given, without the 1.852 factor that the string constructor
                // applies.
                this.angle = toFloat(angle)
                this.speed = toFloat(speed)
            }
        }

        private fun toDouble(str: String) = str.toDoubleOrNull() ?: 0.0
        private fun toInt(str: String) = str.toIntOrNull() ?: 0
        private fun toFloat(str: String) = str.toFloatOrNull() ?: 0.0f
        private fun toChar(str: String) = str.getOrNull(0) ?: ' '
    }
}
