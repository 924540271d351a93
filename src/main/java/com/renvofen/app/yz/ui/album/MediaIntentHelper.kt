package com.renvofen.app.yz.ui.album

import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.annotation.RequiresApi
import androidx.core.app.ShareCompat
import java.io.File

object MediaIntentHelper {
    @RequiresApi(Build.VERSION_CODES.N)
    private fun getUri(cr: ContentResolver, path: String): Uri? {
        var cursor: Cursor? = null
        return try {
            val uri: Uri = MediaStore.Files.getContentUri(/* volumeName */ "external")

            // Queries only the _ID of the external-volume row whose DATA column equals the full
            // path; the first match is used.
            cursor = cr.query(uri, arrayOf(/* id = */MediaStore.Files.FileColumns._ID), "${MediaStore.Files.FileColumns.DATA}=?", arrayOf(path), null)
            return if (cursor == null || !cursor.moveToFirst()) {
                null
            } else {
                val id = cursor.getInt(cursor.getColumnIndex(MediaStore.Files.FileColumns._ID))
                MediaStore.Files.getContentUri(/* volumeName = */ "external", /* id = */ id.toLong())
            }
        } catch (e: java.lang.Exception) {
            return null
        } finally {
            cursor?.close()
        }
    }

    fun getUri(context: Context, path: String): Uri? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            getUri(context.contentResolver, path)
        } else {
            Uri.fromFile(File(path))
        }
    }

    fun view(context: Context, path: String, isVideo: Boolean) {
        val uri: Uri? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            getUri(context.contentResolver, path)
        } else {
            Uri.fromFile(File(path))
        }
        // On N and later, uri is null when the file has no MediaStore row: no viewer is started.
        uri ?: return
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(uri, if (isVideo) "video/*" else "image/*")
        // Grants the chosen viewer read access to the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(intent)
    }

    fun share(activity: Activity, files: List<String>, isVideo: Boolean) {
        // An empty list starts nothing.
        if (files.isEmpty()) return

        val intentMimeType = if (isVideo) "video/*" else "image/*"
        val intentBuilder = ShareCompat.IntentBuilder.from(activity).setType(intentMimeType)
        // On N and later, files with no MediaStore row are left out of the share instead of
        // stopping it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            files.forEach {
                getUri(activity, it)?.let { uri ->
                    intentBuilder.addStream(uri)
                }
            }
        } else {
            files.forEach {
                val uri = Uri.fromFile(File(it))
                intentBuilder.addStream(uri)
            }
        }
        activity.startActivity(intentBuilder.createChooserIntent())
    }
}
