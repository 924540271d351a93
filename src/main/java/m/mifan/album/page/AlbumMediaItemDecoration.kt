package m.mifan.album.page

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Even gaps of space between grid cells; a header spanning the whole row gets none at its sides.
 */
class AlbumMediaItemDecoration(private val space: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val lp = view.layoutParams as GridLayoutManager.LayoutParams
        val spanCount = (parent.layoutManager as GridLayoutManager).spanCount
        if (lp.spanSize == spanCount) return
        val column = lp.spanIndex
        outRect.left = space * column / spanCount
        outRect.right = space * (spanCount - 1 - column) / spanCount
        outRect.bottom = space
    }
}
