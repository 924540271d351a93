package m.mifan.album.model

/**
 * Supplies the media of one album page: id is the page id, page counts from 0 and an empty page
 * ends paging.
 */
interface MediaDataSource<T> {
    fun isEnablePageLoad(): Boolean

    suspend fun load(id: Int, page: Int, extraParam: Any?): List<T>
}
