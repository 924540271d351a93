/*
 * Carries the settings that one album page is built from; picker mode is off unless it is given.
 */
package m.mifan.album.page

data class PageParam(
    val id: Int,
    val picker: Boolean = false,
    val emptyPlaceholderIcon: Int,
    val spanCount: Int,
    val extra: Any
)
