/*
 * Holds a grid item view typed as MediaItemView; construction throws ClassCastException for any
 * other view type.
 */
package m.mifan.album.page

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import m.mifan.album.model.BaseMediaItem

class MediaItemViewHolder<T: BaseMediaItem>(itemView: View): RecyclerView.ViewHolder(itemView) {
    private val mediaItemView = itemView as MediaItemView<T>

    fun getMediaItemView() = mediaItemView
}
