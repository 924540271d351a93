package m.mifan.album

interface GroupAdapter {
    /**
     * True when the item at position is a group header.
     */
    fun isGroupItem(position: Int): Boolean
}
