/*
 * Shows a full-screen progress dialog for a save, with a title, a percent label and a bar that
 * setProgress keeps in step. Init looks up each view once, so a missing id throws there. The
 * cancel button runs the caller's block and then closes the dialog. Each onStart stretches the
 * window to fill the screen.
 */
package com.renvofen.app.yz.ui.video

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import com.renvofen.app.yz.R

class SaveProcessDialog(
    context: Context, private val cancelBlock: () -> Unit
) : Dialog(context, R.style.ProcessDialogStyle) {

    private val viewTextTitle: TextView
    private val viewTextProgress: TextView
    private val viewProgress: ProgressBar

    init {
        setContentView(R.layout.dialog_process)

        viewTextTitle = findViewById(m.mifan.album.R.id.viewTextTitle)!!
        viewTextProgress = findViewById(R.id.viewTextProgressValue)!!
        viewProgress = findViewById(R.id.viewProgressbar)!!

        // The block runs before dismiss, so the dialog is still showing when it runs.
        findViewById<View>(R.id.viewButtonCancel)!!.setOnClickListener {
            cancelBlock()
            dismiss()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window?.decorView?.setBackgroundColor(Color.TRANSPARENT)
    }

    override fun setTitle(titleId: Int) {
        viewTextTitle.setText(titleId)
    }

    /**
     * For 45, the label reads "45%" and the bar is set to 45.
     */
    fun setProgress(progress: Int) {
        viewTextProgress.text = "$progress%"
        viewProgress.progress = progress
    }

    private fun fullLayout() {
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun onStart() {
        super.onStart()

        fullLayout()
    }
}
