package m.mifan.album.page

import m.mifan.album.model.BaseMediaItem

/**
 * The view of a group header.
 */
interface MediaGroupItemView<T : BaseMediaItem> : MediaItemView<T>
