// Stands in for Android's media index (the MediaStore provider, authority "media") and for the
// user's answer to its delete-consent dialog. Files under external storage are indexed as the
// system scanner would, on every query; delete removes the row and the file.
package standin.mediastore

import android.app.Activity
import android.app.PendingIntent
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import java.io.File
import org.robolectric.Shadows.shadowOf

class MediaStoreProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, " +
                "_display_name TEXT, _size INTEGER, date_added INTEGER, date_modified INTEGER, " +
                "mime_type TEXT, media_type INTEGER, duration INTEGER)"
        )
        pendingDelete = emptyList()
        return true
    }

    /** Media type of the table the uri names (null: all files), and the row id if it names one. */
    private fun table(uri: Uri): Pair<Int?, Long?> {
        val s = uri.pathSegments
        val type = when (s.getOrNull(1)) {
            "images" -> TYPE_IMAGE
            "video" -> TYPE_VIDEO
            "file" -> null
            else -> throw IllegalArgumentException("unknown uri $uri")
        }
        return type to s.lastOrNull()?.toLongOrNull()
    }

    /** The caller's selection narrowed to the table and row of the uri, with its arguments. */
    private fun where(uri: Uri, selection: String?, args: Array<String>?): Pair<String, Array<String>> {
        val (type, id) = table(uri)
        val parts = listOfNotNull(type?.let { "media_type=?" }, id?.let { "_id=?" }, selection?.let { "($it)" })
        val values = listOfNotNull(type?.toString(), id?.toString()) + args.orEmpty()
        return parts.joinToString(" AND ").ifEmpty { "1" } to values.toTypedArray()
    }

    private fun scan() {
        // Robolectric keeps the public folders (DCIM, ...) apart from the storage root: both are indexed.
        val roots = listOf(
            Environment.getExternalStorageDirectory(),
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).parentFile!!
        )
        val files = roots.distinct().flatMap { root -> root.walkTopDown().filter { it.isFile }.toList() }
        files.forEach { index(it) }
        db.query("files", arrayOf("_data"), null, null, null, null, null).use { c ->
            while (c.moveToNext()) {
                val path = c.getString(0)
                if (!File(path).exists()) db.delete("files", "_data=?", arrayOf(path))
            }
        }
    }

    private fun index(file: File) {
        val mime = TYPES[file.extension.lowercase()] ?: return
        val type = when {
            mime.startsWith("image/") -> TYPE_IMAGE
            mime.startsWith("video/") -> TYPE_VIDEO
            else -> return
        }
        val values = ContentValues().apply {
            put("_data", file.absolutePath)
            put("_display_name", file.name)
            put("_size", file.length())
            put("date_added", file.lastModified() / 1000)
            put("date_modified", file.lastModified() / 1000)
            put("mime_type", mime)
            put("media_type", type)
        }
        db.insertWithOnConflict("files", null, values, SQLiteDatabase.CONFLICT_IGNORE)
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        scan()
        val (sel, args) = where(uri, selection, selectionArgs)
        return db.query("files", projection, sel, args, null, null, sortOrder)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val paths = mutableListOf<String>()
        val (sel, args) = where(uri, selection, selectionArgs)
        db.query("files", arrayOf("_data"), sel, args, null, null, null).use {
            while (it.moveToNext()) paths.add(it.getString(0))
        }
        paths.forEach {
            File(it).delete()
            db.delete("files", "_data=?", arrayOf(it))
        }
        return paths.size
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0

    override fun getType(uri: Uri): String? = null

    /** MediaStore.createDeleteRequest asks here for the intent of the consent dialog. */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        if (method != "create_delete_request") return null
        val clip = extras?.getParcelable<ClipData>("clip_data") ?: return null
        pendingDelete = (0 until clip.itemCount).map { clip.getItemAt(it).uri }
        val intent = Intent("standin.mediastore.DELETE_CONSENT")
        return Bundle().apply {
            putParcelable("result", PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE))
        }
    }

    companion object {
        private const val TYPE_IMAGE = 1
        private const val TYPE_VIDEO = 3
        private val TYPES = mapOf("mp4" to "video/mp4", "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "png" to "image/png")
        private var pendingDelete: List<Uri> = emptyList()

        /**
         * The user answers the delete-consent dialog last started from activity: on allow the
         * files of the request are deleted; the activity gets the dialog's result either way.
         */
        fun answerDeleteRequest(activity: Activity, allow: Boolean) {
            val request = shadowOf(activity).lastIntentSenderRequest
            if (allow) pendingDelete.forEach { activity.contentResolver.delete(it, null, null) }
            pendingDelete = emptyList()
            shadowOf(activity).callOnActivityResult(
                request.requestCode, if (allow) Activity.RESULT_OK else Activity.RESULT_CANCELED, null
            )
        }
    }
}
