package m.mifan.acase.core.upload

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink
import okio.Okio

class ProgressRequestBodyWrapper(
    private val requestBody: RequestBody,
    private val callback: Callback
) : RequestBody() {
    internal lateinit var bufferedSink: BufferedSink

    override fun contentType(): MediaType? {
        return requestBody.contentType()
    }

    override fun contentLength(): Long {
        return requestBody.contentLength()
    }

    override fun writeTo(sink: BufferedSink) {
        // Each write gets a sink of its own, so a second write (a retry) reaches its new sink and
        // counts its progress from zero.
        bufferedSink = Okio.buffer(CallbackSink(sink, contentLength(), callback))
        requestBody.writeTo(bufferedSink)
        // Flushing pushes the buffered bytes through CallbackSink, so the final progress report
        // reaches the callback before writeTo returns.
        bufferedSink.flush()
    }

}
