/*
 * Asks the user to confirm deleting media; block runs only when the delete button is pressed, and
 * cancel just closes the dialog.
 */
@file:JvmName("AlbumActionDialogKt")

package com.renvofen.app.yz.ui.album

import android.content.Context
import androidx.appcompat.app.AlertDialog
import com.renvofen.app.yz.R

fun showDeleteActionDialog(context: Context, block: () -> Unit) {
    AlertDialog.Builder(context)
        .setMessage(R.string.tips_remove_media_file)
        .setPositiveButton(R.string.text_delete) { _, _ -> block() }
        .setNegativeButton(android.R.string.cancel, null)
        .show()
}
