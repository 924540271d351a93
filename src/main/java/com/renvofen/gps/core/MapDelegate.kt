package com.renvofen.gps.core

import android.app.Fragment
import android.content.Context
import android.graphics.Color
import com.solnevo.camera.gpsparser.GpsInfo

/**
 * 地图代表
 */
abstract class MapDelegate(
    val pathColor: Int = Color.RED,
    val pathWidth: Float = 15f,
    var mapZoom: Float = 15f
) {

    /**
     * reset receives the full path and updateLocation only new points. An empty append list
     * carries just the current position.
     */
    abstract val mapFragment: Fragment

    /**
     * 初始化
     * @param icon 位置标记
     */
    abstract fun initialize(context: Context, icon: Int)

    /**
     * 重置坐标
     * @param fullCoordinateList 全量坐标
     */
    abstract fun reset(fullCoordinateList: List<GpsInfo>)

    /**
     * 更新坐标
     * @param current 当前坐标
     * @param appendCoordinateList 增量坐标
     */
    abstract fun updateLocation(current: GpsInfo, appendCoordinateList: List<GpsInfo>)
}
