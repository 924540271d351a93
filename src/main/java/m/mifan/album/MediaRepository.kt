/*
 * Reads image and video rows from the device's shared media store and turns each row into a
 * MediaItem. Each public getter passes a collection URI and a type code to the one query routine.
 * That code picks the columns, the path filter, and how isVideo and duration are filled. Results
 * come back newest first and are limited to files whose stored path starts with the given
 * directory.
 */
package m.mifan.album

import android.annotation.SuppressLint
import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.provider.MediaStore

class MediaRepository(private val context: Context) {
    /**
     * One media row: a content URI built from the row id, the stored file path, display name, size
     * in bytes, the date added in milliseconds, a duration that is non-zero only from the video
     * query, and whether the row is a video.
     */
    data class MediaItem(
        val uri: Uri,
        val path: String,
        val name: String,
        val length: Long,
        val date: Long,
        val duration: Int,
        val isVideo: Boolean
    )

    /**
     * Type code 1 queries the generic files collection, and the selection then keeps only rows
     * whose media type is image or video, so both kinds come back in one list sorted together by
     * date.
     */
    fun getAllMedia(path: String): List<MediaItem> {
        return query(context, MediaStore.Files.getContentUri("external"), path, 1)
    }

    /**
     * Code 3 falls to the else branches in query, giving the image column set with isVideo false
     * and duration 0 on every item.
     */
    fun getImages(path: String): List<MediaItem> {
        return query(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, path, 3)
    }

    /**
     * Code 2 is the only one that reads a duration and the only one that starts isVideo as true
     * for every row.
     */
    fun getVideos(path: String): List<MediaItem> {
        return query(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, path, 2)
    }

    private fun query(context: Context, uri: Uri, dir: String, type: Int): List<MediaItem> {
        // Type 1 adds MEDIA_TYPE so each row can be told apart as image or video, and type 2 adds
        // DURATION; each of these columns is read below only in the branch for its own type.
        val projection = when (type) {
            1 -> arrayOf(
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.DATE_ADDED,
                MediaStore.Files.FileColumns.DISPLAY_NAME,
                MediaStore.Files.FileColumns.SIZE,
                MediaStore.Files.FileColumns.MEDIA_TYPE
            )
            2 -> arrayOf(
                MediaStore.Video.VideoColumns._ID,
                MediaStore.Video.VideoColumns.DATA,
                MediaStore.Video.VideoColumns.DATE_ADDED,
                MediaStore.Video.VideoColumns.DISPLAY_NAME,
                MediaStore.Video.VideoColumns.DURATION,
                MediaStore.Video.VideoColumns.SIZE,
            )
            else -> arrayOf(
                MediaStore.Images.ImageColumns._ID,
                MediaStore.Images.ImageColumns.DATA,
                MediaStore.Images.ImageColumns.DATE_ADDED,
                MediaStore.Images.ImageColumns.DISPLAY_NAME,
                MediaStore.Images.ImageColumns.SIZE,
            )
        }
        // The directory is used as a LIKE prefix, so "/x/Pics" matches "/x/Pics/a.jpg" and also
        // "/x/Pics2/b.jpg"; any % or _ inside dir also acts as a wildcard.
        val args = arrayOf("${dir}%")
        val selection = when (type) {
            1 -> MediaStore.Files.FileColumns.DATA + " like ? AND (" +
                    MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE +
                    " OR " +
                    MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO +
                    ")"
            2 -> MediaStore.Images.ImageColumns.DATA + " like ?"
            else -> MediaStore.Video.VideoColumns.DATA + " like ?"
        }

        // Sorting on date_added descending gives newest first; a null cursor falls through to the
        // empty list at the end.
        @SuppressLint("Recycle") val cursor = context.contentResolver.query(
            uri,
            projection,
            selection,
            args,
            "date_added desc"
        )
        if (cursor != null) {
            val list = mutableListOf<MediaItem>()
            try {
                // For type 2 every row is a video, for type 1 the flag is overwritten per row from
                // MEDIA_TYPE, and for any other code it stays false.
                var isVideo = type == 2
                while (cursor.moveToNext()) {
                    // Column indexes are looked up again on every row; the constants used here
                    // name columns that are present in all three projections.
                    val idColumn = cursor.getColumnIndex(MediaStore.Images.Media._ID)
                    val dataColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA)
                    val dateColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED)
                    val nameColumn =
                        cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME)
                    val colSize = cursor.getColumnIndex(MediaStore.Images.Media.SIZE)

                    val id = cursor.getLong(idColumn)
                    val data = cursor.getString(dataColumn)
                    val date = cursor.getLong(dateColumn)
                    val name = cursor.getString(nameColumn)
                    val length = cursor.getLong(colSize)
                    if (type == 1) {
                        val column =
                            cursor.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE)
                        isVideo =
                            cursor.getInt(column) == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                    }
                    val duration = if (type == 2) {
                        val column =
                            cursor.getColumnIndex(MediaStore.Images.Media.DURATION)
                        cursor.getInt(column)
                    } else {
                        0
                    }
                    // The id is appended to the collection that was queried, so a type-1 item's
                    // URI points into the files collection rather than the images or video one.
                    val contentUri = ContentUris.withAppendedId(uri, id)
                    // DATE_ADDED is stored in seconds and is multiplied by 1000 to get
                    // milliseconds, e.g. 1600000000 becomes 1600000000000.
                    val item = MediaItem(
                        contentUri,
                        data,
                        name,
                        length,
                        date * 1000,
                        duration,
                        isVideo
                    )
                    list.add(item)
                }
            } catch (e: Exception) {
                // Rows read so far are still returned
            } finally {
                // Close errors are swallowed so that a failure while closing cannot replace the
                // list being returned.
                try {
                    cursor.close()
                } catch (e: Exception) {
                }
            }
            return list
        }
        return listOf()
    }
}
