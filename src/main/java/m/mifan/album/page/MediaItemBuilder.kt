package m.mifan.album.page

import android.content.Context
import android.view.View

/**
 * Both views must also implement MediaItemView.
 */
interface MediaItemBuilder {
    fun getMediaItemView(context: Context): View

    fun getMediaGroupItemView(context: Context): View
}
