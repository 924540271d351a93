/*
 * Decides when a list should fetch its next page and counts the pages. A request blocks further
 * requests until idle() or noMore() is called.
 */
package m.mifan.album.page

class PageLoader(private val preLoadNextMin: Int = 5) {
    companion object {
        const val STATE_IDLE = 2
        const val STATE_LOADING = 1
        const val STATE_NO_MORE = 3
    }

    private var state = STATE_IDLE
    var page = 0
        private set

    fun loadNextPage(count: Int, position: Int): Boolean {
        if (count == 0) return false
        if (state == STATE_LOADING || state == STATE_NO_MORE) return false
        // With the default margin of 5 and a count of 20, binding position 15 gives 20 - 15 = 5,
        // so page becomes 1 and loading is locked.
        if (count - position <= preLoadNextMin) {
            state = STATE_LOADING
            page++
            return true
        }
        return false
    }

    fun idle() {
        state = STATE_IDLE
    }

    fun noMore() {
        state = STATE_NO_MORE
    }
}
