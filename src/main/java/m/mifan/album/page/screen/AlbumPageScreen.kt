/*
 * Events an album page receives: picker mode, downloads, removals, load cancelling and reload.
 */
package m.mifan.album.page.screen

interface AlbumPageScreen {
    fun onShowMediaPicker(show: Boolean)

    fun onDownloadStateChange(pathList: List<String>)

    fun onRemoveStateChange(pathList: List<String>)

    fun onCancelLoadAlbumMediaJob()

    fun onReload()
}
