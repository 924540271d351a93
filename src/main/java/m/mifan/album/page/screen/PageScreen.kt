/*
 * Lifecycle calls a screen receives: creation, visibility changes and destruction.
 */
package m.mifan.album.page.screen

interface PageScreen {
    fun onScreenCreate()

    fun onScreenVisible(visible: Boolean)

    fun onScreenDestroy()
}
