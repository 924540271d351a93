/*
 * Keeps an album folder under the public DCIM directory in step with the system media index and
 * reports each change to lifecycle-bound listeners. init stores the Application that add, remove
 * and remove2 use, and mount picks the folder that getFullPath and contains resolve names against.
 * add and remove update the index (remove also deletes the files) and then call notifyChange with
 * added set to true or false. remove2 asks the user for consent through a headless fragment and
 * notifies only when the user allows it.
 */
package m.mifan.album

import android.app.Activity
import android.app.Application
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import androidx.annotation.RequiresApi
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import java.io.File
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The local album folder in shared storage, kept in step with the media index; listeners hear of
 * every file added or removed (added = true or false).
 */
object MediaStorage {
    /**
     * lateinit: calling add, remove or remove2 before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var context: Application
    private var dir = File("")
    private val listeners = arrayListOf<(List<String>, Boolean) -> Unit>()

    fun init(application: Application) {
        context = application
    }

    fun mount(name: String) {
        // mkdirs creates any missing parents and leaves an existing folder as it is.
        dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), name)
        dir.mkdirs()
    }

    /**
     * With "" this is the folder itself, ending in "/".
     */
    fun getFullPath(name: String) = dir.absolutePath + "/" + name

    fun contains(name: String) = File(dir, name).exists()

    fun add(path: String) {
        // The scan runs in the background with no completion callback, so listeners may hear of
        // the file before the index has its row.
        MediaScannerConnection.scanFile(context, arrayOf(path), null, null)
        notifyChange(listOf(path), true)
    }

    fun remove(vararg paths: String) {
        paths.forEach {
            // Removes the index row whose DATA column equals the path, then the file itself.
            context.contentResolver.delete(
                MediaStore.Files.getContentUri("external"),
                MediaStore.Files.FileColumns.DATA + "=?",
                arrayOf(it)
            )
            File(it).delete()
        }
        notifyChange(paths.toList(), false)
    }

    /**
     * Deletes with the user's consent (API 30+); true when the user allowed it.
     */
    @RequiresApi(30)
    suspend fun remove2(activity: FragmentActivity, uris: List<Uri>): Boolean {
        val fm = activity.supportFragmentManager
        // Later calls reuse the tagged fragment; commitNow attaches a new one before it has to
        // start the request.
        val fragment = fm.findFragmentByTag(ActivityResultFragment.NAME) as? ActivityResultFragment
            ?: ActivityResultFragment().also {
                fm.beginTransaction().add(it, ActivityResultFragment.NAME).commitNow()
            }
        val request = MediaStore.createDeleteRequest(activity.contentResolver, uris)
        // Suspends until the fragment's callback fires; any result code other than RESULT_OK
        // counts as a refusal.
        val ok = suspendCancellableCoroutine<Boolean> { cont ->
            fragment.callback = { _, resultCode, _ -> cont.resume(resultCode == Activity.RESULT_OK) }
            fragment.startIntentSenderForResult(
                request.intentSender, ActivityResultFragment.REQUEST_CODE, null, 0, 0, 0, null
            )
        }
        // Here listeners receive the Uri strings rather than file paths.
        if (ok) notifyChange(uris.map { it.toString() }, false)
        return ok
    }

    fun addMediaChangeListener(lifecycle: Lifecycle, listener: (paths: List<String>, added: Boolean) -> Unit) {
        lifecycle.addObserver(object : LifecycleEventObserver {
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                if (event == Lifecycle.Event.ON_DESTROY) {
                    listeners.remove(listener)
                    source.lifecycle.removeObserver(this)
                }
            }
        })
        listeners.add(listener)
    }

    private fun notifyChange(paths: List<String>, added: Boolean) {
        // Iterates over a copy, so a listener may unregister itself while it is being called.
        listeners.toList().forEach { it.invoke(paths, added) }
    }
}
