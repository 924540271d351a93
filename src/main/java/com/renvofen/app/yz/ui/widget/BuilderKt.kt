/*
 * Builds a LoadingDialog whose context is wrapped with the app's LoadingDialogStyle theme.
 */
@file:JvmName("BuilderKt")

package com.renvofen.app.yz.ui.widget

import android.content.Context

import androidx.appcompat.view.ContextThemeWrapper

import com.renvofen.app.yz.R

import m.mifan.ui.widget.LoadingDialog

fun getThemeLoadingDialog(context: Context) =
    LoadingDialog(ContextThemeWrapper(context, R.style.LoadingDialogStyle))
