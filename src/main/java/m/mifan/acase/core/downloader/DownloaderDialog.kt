/*
 * A main-thread scope runs one loop per show call, switching to the IO dispatcher for each item,
 * and the loop's finally block closes the dialog and reports. The cancel button and release both
 * cancel the scope's single Job, so after either, later show calls launch nothing; release sets
 * released first so the finally block stays silent.
 */
package m.mifan.acase.core.downloader

import android.content.Context
import android.view.View
import androidx.annotation.StyleRes
import com.renvofen.app.yz.R
import java.io.File
import java.io.IOException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import m.mifan.album.MediaStorage
import m.mifan.ui.widget.SimpleHorizontalProgress
import m.mifan.ui.widget.dialog.ThemeDialog
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Downloads the items one after another into saveDir, showing the overall progress. Cancel stops
 * the current item; the items done so far are still reported. Each saved file is added to
 * MediaStorage, and onDownloadSuccess gets the source urls of the saved items.
 */
class DownloaderDialog(context: Context, private val saveDir: File, @StyleRes theme: Int) :
    ThemeDialog(context, theme) {

    /**
     * name is the file name inside saveDir; an existing file of that name is overwritten.
     */
    class DownloadInfo(val url: String, val name: String)

    interface Event {
        fun onDownloadSuccess(paths: List<String>)

        fun onComplete()
    }

    private val scope = CoroutineScope(Dispatchers.Main + Job())
    private val viewProgress: SimpleHorizontalProgress
    private var released = false

    init {
        setContentView(R.layout.layout_download_dialog)
        // Back presses and outside touches cannot close it, so cancel and release are the only
        // ways out before the loop ends.
        setCancelable(false)
        viewProgress = findViewById(R.id.viewProgress)
        findViewById<View>(R.id.viewButtonCancel).setOnClickListener { scope.coroutineContext[Job]?.cancel() }
    }

    fun show(list: List<DownloadInfo>, event: Event) {
        show()
        scope.launch {
            val done = mutableListOf<String>()
            try {
                list.forEachIndexed { index, info ->
                    val file = File(saveDir, info.name)
                    val ok = withContext(Dispatchers.IO) {
                        // Overall percent: with 4 items, index 2 at 50% gives (200 + 50) / 4 = 62.
                        download(info.url, file) { viewProgress.setProgress((index * 100 + it) / list.size) }
                    }
                    // A failed item is skipped and the loop goes on; cancellation instead ends the
                    // loop by exception.
                    if (ok) {
                        MediaStorage.add(file.absolutePath)
                        done.add(info.url)
                    }
                }
            } finally {
                dismiss()
                if (!released) {
                    // onDownloadSuccess only when at least one item was saved, onComplete always,
                    // even for an empty list.
                    if (done.isNotEmpty()) event.onDownloadSuccess(done)
                    event.onComplete()
                }
            }
        }
    }

    /**
     * False when the request or the copy fails; a partial file is deleted.
     */
    private suspend fun download(url: String, file: File, progress: (Int) -> Unit): Boolean {
        try {
            client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                val body = response.body()
                if (!response.isSuccessful || body == null) return false
                // contentLength is -1 when unknown, and such an item reports no progress.
                val total = body.contentLength()
                var read = 0L
                body.byteStream().use { input ->
                    file.outputStream().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            // Cancellation is checked between 64 KiB reads; its
                            // CancellationException is not an IOException, so it is rethrown after
                            // the partial file is deleted.
                            coroutineContext.ensureActive()
                            val n = input.read(buffer)
                            if (n < 0) break
                            output.write(buffer, 0, n)
                            read += n
                            if (total > 0) progress((read * 100 / total).toInt())
                        }
                    }
                }
            }
            return true
        } catch (e: Exception) {
            file.delete()
            if (e is IOException) return false
            throw e
        }
    }

    /**
     * Stops the downloads without reporting and closes the dialog.
     */
    fun release() {
        released = true
        scope.coroutineContext[Job]?.cancel()
        dismiss()
    }

    companion object {
        /**
         * One client is shared by every dialog.
         */
        private val client = OkHttpClient()
    }
}
