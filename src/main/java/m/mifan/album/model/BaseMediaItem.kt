/*
 * Base item holding id, path and cover, plus mutable selected and downloaded flags.
 */
package m.mifan.album.model

open class BaseMediaItem(val id: String, val path: String, val cover: String) {
    var isSelected = false

    var isDownloaded = false
}
