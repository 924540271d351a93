/*
 * Short toasts from string resources, as Context extensions in Kotlin and as static ToastKt
 * methods in Java.
 */
@file:JvmName("ToastKt")

package m.mifan.ui.widget

import android.content.Context
import android.widget.Toast
import androidx.annotation.StringRes

/**
 * Renamed on the JVM because the top-level toast(context, res) below has the same signature.
 */
@JvmName("toastRes")
fun Context.toast(@StringRes res: Int) = Toast.makeText(this, res, Toast.LENGTH_SHORT).show()

fun Context.toast(@StringRes res: Int, gravity: Int) =
    Toast.makeText(this, res, Toast.LENGTH_SHORT).apply { setGravity(gravity, 0, 0) }.show()

fun toast(context: Context, @StringRes res: Int) = context.toast(res)
