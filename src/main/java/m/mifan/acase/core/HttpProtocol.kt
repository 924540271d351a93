/*
 * Every call builds its GET through request, which logs when enabled, and turns the response into
 * a value through convert, which logs the status and hands the body text to the converter.
 * Asynchronous calls run on OkHttp's dispatcher and complete a CompletableDeferred; get blocks its
 * caller.
 */
package m.mifan.acase.core

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * HTTP GET of `url + query`; the body text (null on an HTTP error) goes through a [Converter].
 * [log] prints each request and its status.
 */
class HttpProtocol(private val log: Boolean) {

    interface Converter<T> {
        /**
         * Runs on OkHttp's callback thread for asynchronous calls, on the caller's thread for get.
         */
        fun onConvert(content: String?): T
    }

    private val client = OkHttpClient()

    fun <T> getAsync(url: String, query: String?, converter: Converter<T>): Deferred<T> =
        enqueue(client, url + (query ?: ""), converter)

    /**
     * [timeout] in seconds for the whole call.
     */
    fun <T> getAsyncWithTimeout(url: String, query: String, timeout: Int, converter: Converter<T>): Deferred<T> =
        enqueue(client.newBuilder().callTimeout(timeout.toLong(), TimeUnit.SECONDS).build(), url + query, converter)

    /**
     * Blocks; an IOException from execute reaches the caller, and the response is closed after
     * conversion.
     */
    fun <T> get(url: String, query: String, converter: Converter<T>): T =
        client.newCall(request(url + query)).execute().use { convert(it, converter) }

    /**
     * Cancels every call in flight.
     */
    fun release() {
        client.dispatcher().cancelAll()
    }

    private fun request(url: String): Request {
        if (log) println("==========http GET $url")
        return Request.Builder().url(url).build()
    }

    private fun <T> convert(response: Response, converter: Converter<T>): T {
        if (log) println("==========http ${response.code()} ${response.request().url()}")
        // Non-2xx gives null without reading the body; success reads it whole into one string.
        return converter.onConvert(if (response.isSuccessful) response.body()?.string() else null)
    }

    private fun <T> enqueue(client: OkHttpClient, url: String, converter: Converter<T>): Deferred<T> {
        val deferred = CompletableDeferred<T>()
        client.newCall(request(url)).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Network errors and calls cancelled by release land here, so await throws that
                // IOException; cancelling the returned Deferred itself leaves the call running.
                deferred.completeExceptionally(e)
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    // An exception from the converter fails the deferred instead of escaping into
                    // OkHttp's thread.
                    deferred.complete(response.use { convert(it, converter) })
                } catch (e: Exception) {
                    deferred.completeExceptionally(e)
                }
            }
        })
        return deferred
    }
}
