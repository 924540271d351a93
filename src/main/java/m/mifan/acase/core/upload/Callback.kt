/*
 * Reports write progress as bytes written so far and the content length.
 */
package m.mifan.acase.core.upload

interface Callback {
    fun onWriteProgress(writeSize: Long, contentLength: Long)
}
