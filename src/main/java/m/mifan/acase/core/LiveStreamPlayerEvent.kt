package m.mifan.acase.core

abstract class LiveStreamPlayerEvent {
    open fun onPlayPrepare() {}
    open fun onFirstFrameRender() {}

    /**
     * [error] is true when playback ended on an error after the retries.
     */
    open fun onPlayComplete(error: Boolean) {}
}
