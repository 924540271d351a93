/*
 * Forwards each write to the wrapped sink, then reports the running byte total against the given
 * content length to the callback.
 */
package m.mifan.acase.core.upload

import okio.Buffer
import okio.ForwardingSink
import okio.Sink

class CallbackSink(delegate: Sink, private val contentLength: Long, private val callback: Callback) :
    ForwardingSink(delegate) {

    private var writeSize: Long = 0L

    override fun write(source: Buffer, byteCount: Long) {
        super.write(source, byteCount)
        writeSize += byteCount
        callback.onWriteProgress(writeSize, contentLength)
    }

}
