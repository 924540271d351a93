/*
 * Exposes a native MP4 clipping routine and a native cancel call, loaded from mp4Clip-lib on first
 * use. clip passes e plus one, so 2 and 5 become 2.0 and 6.0.
 */
package m.mifan.mp4.clip

object MP4Clip {

    fun clip(inFile:String , outFile:String , s:Int , e:Int) : Int{
        return mp4Clip(inFile , outFile , s.toDouble() ,  e + 1.0)
    }

    fun cancelTask(){
        cancel()
    }

    private external fun cancel()

    private external fun mp4Clip(
        inFile:String ,
        outFile:String ,
        s: Double,
        e: Double
    ) : Int

    init {
        System.loadLibrary("mp4Clip-lib")
    }
}
