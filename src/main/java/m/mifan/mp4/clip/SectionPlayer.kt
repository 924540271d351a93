/*
 * Limits playback of a SourcePlayer to the span from beginPosition to endPosition. While play is
 * reported through playStateChange, it polls on the main thread every 200 ms. Each tick reports
 * position and duration relative to the section. On reaching endPosition, it pauses, seeks back to
 * beginPosition and stops polling. An endPosition of zero means the end of the source.
 */
package m.mifan.mp4.clip

import android.os.Handler
import android.os.Looper

class SectionPlayer(private val sourcePlayer:SourcePlayer , private val playPositionChange : PlayPositionChange) {

    var beginPosition = 0L
    var endPosition = 0L
    private val handler = Handler(Looper.getMainLooper())

    fun release(){
        handler.removeCallbacksAndMessages(null)
    }
    fun playStateChange(play:Boolean , end:Boolean ){
        if(!play){
            handler.removeCallbacksAndMessages(null)
            println("======playStateChange 1:$play")
        }else {
            handler.removeCallbacksAndMessages(null)
            handler.post(loopRunnable)
            println("======playStateChange 2:$play")
        }
        // On end, the position is reported as zero with the section length; for example, begin
        // 2000 and end 5000 give 0 and 3000.
        if(end) playPositionChange.onPlayPositionChange(0 , getDuration())
    }
    private val loopRunnable = object : Runnable {
        var nextCall = true
        override fun run() {
            nextCall = true
            if (endPosition != 0L && sourcePlayer.getPosition() >= endPosition) {
                sourcePlayer.pause()
                println("loopRunnable sourcePlayer.position >= _endPosition")
                sourcePlayer.seek(beginPosition)
                nextCall = false
            }
            if (beginPosition != 0L && sourcePlayer.getPosition() < beginPosition) {
                println("loopRunnable ${sourcePlayer.getPosition()} ,$beginPosition")
            }
            println("loopRunnable sourcePlaye ${getPosition()} ${getDuration()}")
            playPositionChange.onPlayPositionChange(getPosition() , getDuration())
            if (nextCall) {
                // Removing first keeps just one pending tick, even when run was also posted by
                // playStateChange.
                handler.removeCallbacks(this)
                handler.postDelayed(this, 200L)
            }
        }
    }
    fun getPosition() = sourcePlayer.getPosition() - beginPosition
    fun getDuration() : Long{
        val end = if (endPosition > 0L) endPosition else sourcePlayer.getDuration()
        return end - beginPosition
    }
    interface SourcePlayer{
        fun getPosition() : Long
        fun getDuration() : Long
        fun pause()
        fun seek(positionMs:Long)
    }
    interface PlayPositionChange{
        fun onPlayPositionChange(position:Long , duration: Long)
    }
}
