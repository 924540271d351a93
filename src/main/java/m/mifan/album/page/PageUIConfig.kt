/*
 * Holds the empty-state icon and text values for a page, with -1 as the default for each.
 */
package m.mifan.album.page

data class PageUIConfig(
    val emptyIcon: Int = -1,
    val emptyText: Int = -1
)
