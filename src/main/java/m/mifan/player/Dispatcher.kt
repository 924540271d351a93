/*
 * Callback contract receiving integer player states and buffering percentages.
 */
package m.mifan.player

interface Dispatcher {

    fun onPlayerStateChange(state: Int)

    fun onBufferingUpdate(percent: Int)
}
