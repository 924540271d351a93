/*
 * Wraps a native video transcoder behind a Java object that holds an opaque native handle. Callers
 * call create, then transcodeVideo, and later stop or destroy. Each of those four methods checks
 * the handle first, and does nothing or returns -1 while it is zero. Native code calls the
 * onCallback methods, which forward events to the Callback last passed to transcodeVideo.
 */
package com.velromex.videotrans;

import android.graphics.Bitmap;

public class VideoTrans {

    static {
        System.loadLibrary("videotrans");
        System.loadLibrary("yuv");
    }
    public static native int videoTrimNative(String inFilePath, String outFilePath, double startSec, double endSec);

    public static final int kVideoTransErrSuccess = 0;
    public static final int kVideoTransErrInvalidState = 1;
    public static final int kVideoTransErrInvalidArgs = 2;
    public static final int kVideoTransErrInvalidInput = 3;
    public static final int kVideoTransErrInvalidOutput = 4;


    public interface Callback {
        void onStart(int errCode, String errDesc);
        void onProgress(int pos, int duration, Bitmap bitmap);
        void onStop(int errCode, String errDesc);
        boolean onGetWaterMark(long pts, StringBuffer wmPath, StringBuffer wmPosExpr);
        void onVideoInfo(String videoCodec, int width, int height, float fps);
    }

    private Callback callback = null;

    /**
     * Native handle returned by createNative; zero means no native object exists.
     */
    private long mTransObj = 0;

    /**
     * A second call keeps the existing handle, and the result is always 0.
     */
    public int create() {
        if (mTransObj == 0) {
            mTransObj = createNative(this);
        }
        return 0;
    }

    public void destroy() {
        if (mTransObj != 0) {
            destroyNative(mTransObj);
            // Reset so that a repeated destroy, or a later transcode or stop, sees no handle.
            mTransObj = 0;
        }
    }

    public int transcodeVideo(String inFile, String outFile, boolean enableHardware, Callback callback) {
        if (mTransObj == 0) {
            return -1;
        }
        // Set before the native call so that events raised during transcoding reach this callback.
        this.callback = callback;
        return transcodeVideoNative(mTransObj, inFile, outFile, enableHardware);
    }

    public void stop() {
        if (mTransObj == 0) {
            return;
        }
        stopNative(mTransObj);
    }

    private native long createNative(VideoTrans self);
    private native void destroyNative(long transObj);
    private native int transcodeVideoNative(
            long transObj, String inFile, String outFile, boolean enableHardware);
    private native void stopNative(long transObj);
    private native void cancelNative(long transObj);

    //
    // called from JNI natively
    //
    public void onCallbackStart(int errCode, String errDesc) {
        if (callback != null) {
            callback.onStart(errCode, errDesc);
        }
    }

    public void onCallbackProgress(int pos, int duration, Bitmap bitmap) {
        if (callback != null) {
            callback.onProgress(pos, duration, bitmap);
        }
    }

    public void onCallbackStop(int errCode, String errDesc) {
        if (callback != null) {
            callback.onStop(errCode, errDesc);
        }
    }

    public boolean onCallbackGetWaterMark(long pts, StringBuffer wmPath, StringBuffer wmPosExpr) {
        if (callback != null) {
            return callback.onGetWaterMark(pts, wmPath, wmPosExpr);
        }
        // With no callback registered, reports that no watermark is supplied.
        return false;
    }

    public void onCallbackVideoInfo(String videoCodec, int width, int height, float fps) {
        if (callback != null) {
            callback.onVideoInfo(videoCodec, width, height, fps);
        }
    }
}
