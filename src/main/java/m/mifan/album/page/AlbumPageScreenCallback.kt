package m.mifan.album.page

interface AlbumPageScreenCallback<T> {
    fun onMediaPickChange(media: T, pick: Boolean)

    fun onMediaPickChange(mediaList: List<T>, pick: Boolean)

    /**
     * mediaList holds no group headers; index points into it.
     */
    fun onMediaPreview(mediaList: List<T>, index: Int)
}
