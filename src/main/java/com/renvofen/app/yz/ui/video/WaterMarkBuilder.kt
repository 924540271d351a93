/*
 * Paints a transparent ARGB overlay of fixed size, with a speedometer at the bottom left, a
 * compass at the bottom right and a longitude/latitude line between them. It then writes the
 * overlay as a PNG to a single cache file. Callers set latitude, longitude, angle and speed, then
 * call update or updateAndSave. A dial is repainted only when its value differs from the one last
 * drawn (lastSpeed, lastAngle), while the text band is repainted on every call. Each dial is made
 * by copying its face bitmap, drawing a rotated pointer on the copy, clearing that region of the
 * main canvas and drawing the copy there. release is the last call: it recycles every bitmap and
 * nulls bitmap.
 */
package com.renvofen.app.yz.ui.video

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.util.TypedValue
import com.renvofen.app.yz.R
import java.io.File
import java.io.FileOutputStream

class WaterMarkBuilder(
    private val context: Context,
    private val canvasWidth: Int,
    private val canvasHeight: Int,
    private val enableCompass: Boolean = true,
    private val enableSpeedometer: Boolean = true,
    private val enableLatitudeAndLongitude: Boolean = true,
) {

    /**
     * Shared by all drawing; each text draw sets its own textSize first. With centre alignment,
     * the x passed to drawText is the text's centre.
     */
    private val paint = Paint().apply {
        color = Color.WHITE
        textAlign = Paint.Align.CENTER
        isAntiAlias = true
    }
    var latitude: String = "" // 纬度
    var longitude: String = "" // 经度
    var angle: Float = 0f // 角度
    var speed: Int = 0 // 速度
    /**
     * Rotation in degrees applied at speed 0; each km/h adds one degree, so speed 30 rotates the
     * pointer 92°.
     */
    private val baseSpeed = 62F
    /**
     * Nullable only so release can drop it; canvas below stays bound to this bitmap for the
     * builder's lifetime.
     */
    private var bitmap: Bitmap? =
        Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888)
    private val canvas = Canvas(bitmap!!)
    private val compassBitmap: Bitmap =
        BitmapFactory.decodeResource(context.resources, R.drawable.ic_compass_numerical)
    private val compassPointerBitmap: Bitmap =
        BitmapFactory.decodeResource(context.resources, R.drawable.ic_compass_pointer)
    private val speedometerBitmap: Bitmap =
        BitmapFactory.decodeResource(context.resources, R.drawable.ic_speedometer_numerical)
    private val speedometerPointerBitmap: Bitmap =
        BitmapFactory.decodeResource(context.resources, R.drawable.ic_speedometer_pointer)

    fun release() {
        if (bitmap?.isRecycled == false) {
            bitmap!!.recycle()
        }
        if (!compassBitmap.isRecycled) {
            compassBitmap.recycle()
        }
        if (!compassPointerBitmap.isRecycled) {
            compassPointerBitmap.recycle()
        }
        if (!speedometerBitmap.isRecycled) {
            speedometerBitmap.recycle()
        }
        if (!speedometerPointerBitmap.isRecycled) {
            speedometerPointerBitmap.recycle()
        }
        bitmap = null
    }

    /**
     * Sentinels that make the first update draw both dials, unless speed is -1 or angle is -1F,
     * which match and are skipped.
     */
    private var lastSpeed: Int = -1
    private var lastAngle: Float = -1F

    /**
     * Converts sp to pixels with the device's display metrics, so text size on the fixed-size
     * canvas varies with device density and font scale.
     */
    private fun Float.sp(): Float {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP, this, context.resources.displayMetrics
        )
    }

    /**
     * Returns a new mutable copy of the face that the caller must recycle. The speed text is
     * centred with its baseline on the bottom edge. The pointer is pivoted at the face centre,
     * horizontally centred on the pivot with its top 10 pixels above it.
     */
    private fun getSpeedometerBitmap(): Bitmap {
        val bitmap = speedometerBitmap.copy(Bitmap.Config.ARGB_8888, true)
        val canvas = Canvas(bitmap)
        // X轴坐标（旋转中心）
        val rotationCenterX: Float = speedometerPointerBitmap.width / 2F
        paint.textSize = 16F.sp()
        canvas.drawText(
            "${speed} km/h", bitmap.width / 2F, bitmap.height.toFloat(), paint
        )
        canvas.save()
        canvas.translate(bitmap.width / 2F, bitmap.height / 2f)
        canvas.rotate(baseSpeed + speed)
        canvas.drawBitmap(speedometerPointerBitmap, -rotationCenterX, -10F, paint)
        return bitmap
    }

    /**
     * Returns a new mutable copy with the pointer centred on the face and turned angle degrees
     * clockwise; the caller recycles it.
     */
    private fun getCompassBitmap(): Bitmap {
        val bitmap = compassBitmap.copy(Bitmap.Config.ARGB_8888, true)
        val canvas = Canvas(bitmap)
        // X轴坐标（旋转中心）
        val rotationCenterX: Float = compassPointerBitmap.width / 2F
        // Y轴坐标（旋转中心）
        val rotationCenterY: Float = compassPointerBitmap.height / 2F

        canvas.save()
        canvas.translate(compassBitmap.width / 2F, compassBitmap.height / 2F)
        canvas.rotate(angle)
        canvas.drawBitmap(
            compassPointerBitmap, -rotationCenterX, -rotationCenterY, paint
        )
        return bitmap
    }

    /**
     * Clears one area by id: 0 is the speedometer, 1 the compass and 2 the middle text band; any
     * other id clears nothing.
     */
    private fun removeWidget(id: Int) {
        when (id) {
            0 -> { // 速度表
                if (!speedometerBitmap.isRecycled) {
                    clearCanvas(
                        0F,
                        (canvasHeight - speedometerBitmap.height).toFloat(),
                        speedometerBitmap.width,
                        speedometerBitmap.height
                    )
                }
            }
            1 -> { // 指南针
                if (!compassBitmap.isRecycled) {
                    clearCanvas(
                        (canvasWidth - compassBitmap.width).toFloat(),
                        (canvasHeight - compassBitmap.height).toFloat(),
                        compassBitmap.width,
                        compassBitmap.height
                    )
                }
            }
            2 -> { // 中间文字
                if (!speedometerBitmap.isRecycled && !compassBitmap.isRecycled) {
                    clearCanvas(
                        speedometerBitmap.width.toFloat(), /// 速度表宽带
                        (canvasHeight - 200).toFloat(),
                        canvasWidth - (compassBitmap.width + speedometerBitmap.width),
                        200
                    )
                }
            }
        }
    }

    /**
     * Each area is cleared before drawing because drawBitmap blends over the previous frame's
     * pixels. Without clearing, an old pointer would show through transparent parts of the new
     * dial.
     */
    fun update() {
        // 更新速度表
        if (enableSpeedometer && speed != lastSpeed) {
            val speedometerBitmap = getSpeedometerBitmap()
            val y = canvasHeight - speedometerBitmap.height
            // The speedometer sits 50 pixels higher than the compass, and the cleared rectangle
            // follows that offset.
            clearCanvas(0F, (y - 50).toFloat(), speedometerBitmap.width, speedometerBitmap.height)
            canvas.drawBitmap(speedometerBitmap, 0F, (y - 50).toFloat(), paint)
            lastSpeed = speed
            // The canvas has copied the pixels, so the temporary dial can be freed at once.
            speedometerBitmap.recycle()
        }
        // 更新指南针
        if (enableCompass && angle != lastAngle) {
            val compassBitmap = getCompassBitmap()
            val x = canvasWidth - compassBitmap.width
            val y = canvasHeight - compassBitmap.height
            clearCanvas(x.toFloat(), y.toFloat(), compassBitmap.width, compassBitmap.height)
            canvas.drawBitmap(compassBitmap, x.toFloat(), y.toFloat(), paint)
            lastAngle = angle
            compassBitmap.recycle()
        }
        // 更新经纬度
        if (enableLatitudeAndLongitude) {
            paint.textSize = 20F.sp()
            // Here speedometerBitmap and compassBitmap are the face fields, because the locals
            // above are scoped to their if blocks. With 400-pixel faces on a 1920 canvas, the band
            // is 1120 wide from x = 400 and 200 high.
            clearCanvas(
                speedometerBitmap.width.toFloat(), /// 速度表宽带
                (canvasHeight - 200).toFloat(),
                canvasWidth - (compassBitmap.width + speedometerBitmap.width),
                200
            )
            canvas.drawText(
                "E $longitude° N $latitude°",
                canvasWidth / 2F,
                (canvasHeight - 15).toFloat(),
                paint
            )
        }
    }

    /**
     * save and restore keep the clip from limiting later drawing; CLEAR mode makes the rectangle
     * fully transparent whatever colour is passed.
     */
    private fun clearCanvas(x: Float, y: Float, w: Int, h: Int) {
        canvas.save()
        canvas.clipRect(x, y, x + w, y + h)
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        canvas.restore()
    }

    /**
     * PNG is lossless, so the quality 50 has no effect. Every call returns the same path and
     * overwrites the previous image.
     */
    fun updateAndSave(): String {
        update()
        val waterMarkFile = File(context.externalCacheDir, "watermark.png")
        FileOutputStream(waterMarkFile).use {
            bitmap!!.compress(Bitmap.CompressFormat.PNG, 50, it)
        }
        return waterMarkFile.absolutePath
    }

    /**
     * Returns the live overlay rather than a copy, so later updates change it; it throws once
     * release has nulled bitmap.
     */
    fun getCurrentBitmap(): Bitmap {
        return bitmap!!
    }
}
