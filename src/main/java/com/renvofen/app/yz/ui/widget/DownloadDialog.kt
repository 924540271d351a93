/*
 * Non-cancelable dialog whose progress bar advances by one every 500 ms while it is shown, so it
 * reaches 10 after five seconds. A coroutine started in onCreate on the main dispatcher drives it.
 * Only the Cancel button dismisses it, and detaching from the window cancels that coroutine.
 */
package com.renvofen.app.yz.ui.widget

import android.content.Context
import android.os.Bundle
import android.view.View

import com.renvofen.app.yz.R

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import m.mifan.ui.widget.SimpleHorizontalProgress
import m.mifan.ui.widget.dialog.ThemeDialog

class DownloadDialog(context: Context)
    : ThemeDialog(context, R.style.DownloadDialogStyle) {
    private var viewProgress: SimpleHorizontalProgress? = null
    private var workJob: Job? = null

    private var count = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        println("====DownloadDialog:onCreate")
        setContentView(R.layout.layout_download_dialog)
        setCancelable(false)

        viewProgress = findViewById(R.id.viewProgress)
        findViewById<View>(R.id.viewButtonCancel).setOnClickListener {
            dismiss()
        }

        workJob = GlobalScope.launch(Dispatchers.Main) {
            while (isActive) {
                count++
                viewProgress?.setProgress(count)
                delay(500)
            }
            println("====DownloadDialog:launch:end")
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Without this cancel the GlobalScope loop would keep ticking after the dialog closes;
        // cancellation usually lands inside delay, so the end message is typically not printed.
        workJob?.cancel()
        println("====DownloadDialog:onDetachedFromWindow")
    }
}
