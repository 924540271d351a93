/*
 * Short extensions that read a color or string resource from an activity, fragment or view. The
 * JvmName sets the class name Java callers use to reach them.
 */
@file:JvmName("ResExKt")

package m.mifan.ui.widget

import android.app.Activity
import android.view.View
import androidx.annotation.ColorRes
import androidx.fragment.app.Fragment

fun Activity.color(@ColorRes colorRes: Int): Int = resources.getColor(colorRes)

fun Fragment.color(@ColorRes colorRes: Int): Int = resources.getColor(colorRes)

fun View.color(colorRes: Int): Int = resources.getColor(colorRes)

fun Activity.text(strRes: Int): String = resources.getString(strRes)

fun Fragment.text(strRes: Int): String = resources.getString(strRes)

fun View.text(strRes: Int): String = resources.getString(strRes)
