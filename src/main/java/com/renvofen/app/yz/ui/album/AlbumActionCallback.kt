/*
 * Lets album screens tell their host the selection count and whether selection mode is on.
 */
package com.renvofen.app.yz.ui.album

interface AlbumActionCallback {
    fun onItemSelectedChange(selectedCount: Int)

    fun onSelectionView(on: Boolean)
}
