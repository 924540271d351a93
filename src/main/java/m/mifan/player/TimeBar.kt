package m.mifan.player

/**
 * All positions are plain Int. The interface fixes no unit or range, so implementations and
 * callers must agree on one scale.
 */
interface TimeBar {
    fun setTimeBarPosition(position: Int)

    fun setTimeBarBufferedPosition(position: Int)

    /**
     * A listener for changes to a time bar's progress.
     */
    interface OnScrubListener {
        /**
         * Called when a scrubbing gesture starts.
         *
         * @param timeBar The time bar.
         * @param position The position corresponding to the scrubber's location.
         */
        fun onScrubStart(timeBar: TimeBar, position: Int)

        /**
         * Called when the scrubber is moved.
         *
         * @param timeBar The time bar.
         * @param position The position corresponding to the scrubber's location.
         */
        fun onScrubMove(timeBar: TimeBar, position: Int)

        /**
         * Called when a scrubbing gesture ends.
         *
         * @param timeBar The time bar.
         * @param position The position corresponding to the scrubber's location.
         * @param canceled Whether the scrubbing was canceled.
         */
        fun onScrubStop(timeBar: TimeBar, position: Int, canceled: Boolean)
    }

    /**
     * The same OnScrubListener instance passed here is the one removeListener expects. How many
     * listeners are held is left to implementations.
     */
    fun setListener(listener: OnScrubListener)

    fun removeListener(listener: OnScrubListener)
}
