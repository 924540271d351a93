/*
 * Reads text from a TCP socket and hands each received chunk to a listener on the main thread.
 * connectTo runs the blocking connect-and-read loop on the IO dispatcher. It suspends until the
 * loop ends through end of stream, an exception or disconnect(), and clean() runs on every exit.
 * disconnect() only clears the flag and the listener, so the loop notices it after its current
 * read returns.
 */
package m.mifan.acase.core

import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CameraEventMessage(private val ip: String, private val port: Int,
private var eventMessage: EventMessage?){
    fun interface EventMessage {
        fun onEventMessage(data: String)
    }

    @Volatile
    private var working = true
    private var socket: Socket? = null
    private var inStream: InputStream? = null
    private suspend fun connect() {
        try {
            println("==============connect")
            val s = Socket()
            // The connect timeout is 5000 ms. No read timeout is set, so read blocks until data
            // arrives, the stream ends or an error occurs.
            s.connect(InetSocketAddress(ip, port), 5000)
            val stream = s.getInputStream()
            inStream = stream
            // Each read yields at most 500 bytes, decoded on its own, so a longer message, or one
            // split by TCP, reaches the listener in pieces.
            val bytes = ByteArray(500)
            var i: Int
            while (working) {
                println("==============connect working")
                i = stream.read(bytes)
                if (i == -1) {
                    working = false
                    break
                }
                process(bytes, i)
            }
            socket = s
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            clean()
        }
    }

    private suspend fun process(bytes: ByteArray, i: Int) {
        val data = String(bytes, 0, i)
        // The read loop waits until the listener has run on Main, so chunks are delivered in
        // order.
        withContext(Dispatchers.Main) {
            eventMessage?.onEventMessage(data)
        }
    }

    private fun clean() {
        try {
            inStream?.close()
            socket?.shutdownInput()
            socket?.close()
            inStream = null
            socket = null
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    suspend fun connectTo() {
        withContext(Dispatchers.IO) {
            connect()
        }
    }

    fun disconnect() {
        working = false
        // With the listener cleared, data read before the loop sees the flag is no longer
        // delivered.
        this.eventMessage = null
    }
}
