/*
 * A grid whose span per position comes from the GroupAdapter, so with spanCount 3 a group header
 * takes 3 spans and every other item takes 1.
 */
package m.mifan.album

import android.content.Context

import androidx.recyclerview.widget.GridLayoutManager

class AlbumGridlayoutManager(context: Context, spanCount: Int, adapter: GroupAdapter) :
    GridLayoutManager(context, spanCount) {
    init {
        // 分组标题占满整行，其余每项占一格
        spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return if (adapter.isGroupItem(position)) spanCount else 1
            }
        }
    }
}
