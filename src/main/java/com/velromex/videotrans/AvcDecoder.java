/*
 * Decodes AVC frames, scanned for 00 00 01 start codes, into raw YUV byte arrays through an
 * Android MediaCodec. The constructor picks a codec via MediaCodecHelper, and open() creates it
 * and picks colorFormat from its capabilities. decodeOneFrame() splits SPS and PPS off each frame,
 * configures and starts the codec once both are known, and hands the rest to doDecode().
 * doDecode() drains ready output before queuing the new input. Calls go constructor, open,
 * decodeOneFrame any number of times, then close; the last three are synchronized and share
 * mDecoder, mIsDecoderRunning, mSps/mPps, mGetFirstIdrFrame and colorFormat.
 */
package com.velromex.videotrans;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Decodes an AVC byte stream with MediaCodec into raw frames in {@link #colorFormat}.
 */
public class AvcDecoder {
    private static final String TAG = "AvcDecoder";
    private static final String MIME_AVC = "video/avc";

    /**
     * Null before open() and after close(); created in open() but only configured in
     * decodeOneFrame().
     */
    private MediaCodec mDecoder = null;
    /**
     * True only after configure() and start() both succeed. close() clears it, as does an
     * IllegalStateException in doDecode(). While it is false, decodeOneFrame() tries to configure
     * on the next frame carrying both parameter sets.
     */
    private boolean mIsDecoderRunning = false;

    /**
     * Filled from AvcNaluParser when the SPS parses, just before the codec is configured; reset to
     * 0 by close().
     */
    public int vidWidth = 0;
    public int vidHeight = 0;

    /**
     * Parameter sets as NAL units starting at the header byte, without start code and with
     * trailing zeros trimmed. They serve as csd-0/csd-1, and doDecode() re-sends them with start
     * codes ahead of every IDR frame.
     */
    private byte[] mSps = null;
    private byte[] mPps = null;

    /**
     * nal_unit_type values from H.264, read from the low five bits of the NAL header byte.
     */
    private static final int NALU_TYPE_SPS = 7;
    private static final int NALU_TYPE_PPS = 8;

    private static final String MODEL_XIAOMI_4LTE = "MI 4LTE";
    private static final String MODEL_SAMSUNG_NOTE3 = "SM-N9008V";
    /**
     * Set false by open() and true once a frame has data after a PPS; until then decodeOneFrame()
     * passes nothing to doDecode().
     */
    private boolean mGetFirstIdrFrame;
    private String mMobileModel;

    private MediaCodecInfo avcMediaCodecInfo = null;
    private boolean directSubmit = false;
    /**
     * Enables the 1920x1080 maximum-size hints when the codec is configured.
     */
    private boolean adaptivePlayback = false;

    /**
     * Public so callers can tell how to read the returned bytes. Set from capabilities in open(),
     * overwritten from the codec's output format in doDecode(), and forced to 19 or 21 by
     * fixColorFormatForSomeModel().
     */
    public int colorFormat;

    public AvcDecoder() {
        // Lookup runs once per instance; every open() reuses the chosen codec, or falls back to a
        // type lookup if none was found.
        avcMediaCodecInfo = findAvcDecoder();
        if (avcMediaCodecInfo != null)
            Log.i(TAG, "Selected AVC decoder: " + avcMediaCodecInfo.getName());
        else
            Log.w(TAG, "No AVC decoder found");

        if (avcMediaCodecInfo != null) {
            directSubmit = MediaCodecHelper.decoderCanDirectSubmit(avcMediaCodecInfo.getName());
            adaptivePlayback = MediaCodecHelper.decoderSupportsAdaptivePlayback(avcMediaCodecInfo.getName());
            if (directSubmit)
                Log.i(TAG, "Decoder " + avcMediaCodecInfo.getName() + " will use direct submit");
        }
    }

    /**
     * Closing first lets open() be called again: any earlier codec is released, and the stored
     * parameter sets and sizes are cleared. Returns false, after close(), if the codec can't be
     * created.
     */
    public synchronized boolean open(int decodeW, int decodeH) {
        close();

        try {
            mMobileModel = android.os.Build.MODEL;
            Log.e(TAG, "Mobile model: " + mMobileModel);
            Log.d("build", "HARDWARE:" + Build.HARDWARE);
            // The decoder picked in the constructor, when one was found.
            mDecoder = avcMediaCodecInfo != null ? MediaCodec.createByCodecName(avcMediaCodecInfo.getName())
                    : MediaCodec.createDecoderByType(MIME_AVC);

            // A reopened decoder waits again for a frame with data after a PPS.
            mGetFirstIdrFrame = false;

            // Only the side effect on colorFormat matters here. It needs mDecoder, so it must
            // follow codec creation.
            getSupportedColorFormat();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            close();
            return false;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            close();
            return false;
        }
    }

    /**
     * Preference order is semi-planar (21), then planar (19), then YUV411 planar (17), then
     * flexible on Lollipop and later, else semi-planar. Example: a list holding 19 and 21 sets
     * both flags, and 21 wins. Below API 18, MediaCodec.getCodecInfo() is not available, so 21 is
     * assumed. A 17 or flexible pick is later turned into 21 by fixColorFormatForSomeModel()
     * before configure.
     */
    public int getSupportedColorFormat() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            MediaCodecInfo.CodecCapabilities capabilities = mDecoder.getCodecInfo().getCapabilitiesForType(MIME_AVC);
            int[] colorFormats = capabilities.colorFormats;
            String colorFormatInfo = "MediaCodec: supported color format: ";
            boolean i420 = false; // 19
            boolean cb420PalNV12 = false; // 21
            boolean supportYUV411P = false; // 17
            for (int colorFormat: colorFormats) {
                // The string is built only for the log line below.
                colorFormatInfo += colorFormat + "\t";
                if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV411Planar) {
                    supportYUV411P = true;
                } else if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                    cb420PalNV12 = true;
                } else if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                    i420 = true;
                }
            }
            Log.i(TAG, colorFormatInfo);
            if (cb420PalNV12) { this.colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar; }
            else if (i420) { this.colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar; }
            else if (supportYUV411P) { this.colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV411Planar; }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { this.colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible;}
            else { this.colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar; }
        } else {
            this.colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
        }
        return this.colorFormat;
    }

    /**
     * Can be called repeatedly: with no codec it returns at once. stop() runs only while running,
     * but release() always runs. mGetFirstIdrFrame is left alone here; open() resets it.
     */
    public synchronized void close() {
        if (mDecoder == null)
            return;

        try {
            if (mIsDecoderRunning) {
                try {
                    mDecoder.stop();
                } catch (IllegalStateException e) {
                    // A codec in its error state may refuse to stop; it is released all the same.
                    e.printStackTrace();
                }
                mIsDecoderRunning = false;
            }
            mDecoder.release();
            mDecoder = null;

            vidWidth = vidHeight = 0;
            mSps = mPps = null;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Prefers a codec MediaCodecHelper judges suitable for High profile and falls back to the
     * first AVC decoder. It can return null, which open() handles.
     */
    private MediaCodecInfo findAvcDecoder() {
        MediaCodecInfo decoderInfo = MediaCodecHelper.findProbableSafeDecoder(MIME_AVC, MediaCodecInfo.CodecProfileLevel.AVCProfileHigh);

        if (decoderInfo == null) {
            // Now look for something REALLY old
            decoderInfo = MediaCodecHelper.findFirstDecoder(MIME_AVC);
        }

        return decoderInfo;
    }

    /**
     * Drains pending output, then queues the frame (preceded by SPS/PPS when it is an IDR frame).
     * @param inFrame
     * @param isIdr
     * @return the last decoded output, or null
     */
    private byte[] doDecode(byte[] inFrame, boolean isIdr) {
        byte[] output = null;
        try {
            // One BufferInfo is reused across all dequeues in this call.
            MediaCodec.BufferInfo eBufferInfo = new MediaCodec.BufferInfo();
            while (true) {
                // A zero timeout never blocks. Every ready buffer is copied in turn, and only the
                // last copy is returned. Codes other than the three handled just loop again. The
                // loop ends only after input has been queued, so the returned output always comes
                // from frames queued by earlier calls; the first call returns null.
                int outIndex = mDecoder.dequeueOutputBuffer(eBufferInfo, /*timeoutUs*/ 0);
                if (outIndex >= 0) {
                    Log.i(TAG, "MediaCodec: decoder: dequeue outputBuffer index="+outIndex);
                    ByteBuffer decodedBuffer = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        decodedBuffer = mDecoder.getOutputBuffer(outIndex);
                    } else {
                        ByteBuffer[] outBuffers = mDecoder.getOutputBuffers();
                        decodedBuffer = outBuffers[outIndex];
                    }
                    // The copy must happen before releaseOutputBuffer() hands the memory back to
                    // the codec.
                    output = new byte[eBufferInfo.size];
                    decodedBuffer.get(output);

                    mDecoder.releaseOutputBuffer(outIndex, false);

                    // get output format (color format)
                    MediaFormat format = mDecoder.getOutputFormat();
                    colorFormat = format.getInteger(MediaFormat.KEY_COLOR_FORMAT);
                    fixColorFormatForSomeModel();

                } else if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat newFormat = mDecoder.getOutputFormat();
                    if (newFormat.containsKey(MediaFormat.KEY_COLOR_FORMAT)) {
                        colorFormat = newFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT);
                        fixColorFormatForSomeModel();
                        Log.i(TAG, "MediaCodec: decoder: changed to color format="+colorFormat);
                    }
                } else if (outIndex == MediaCodec.INFO_TRY_AGAIN_LATER){
                    // An IDR frame is preceded by a config buffer of start code, SPS, start code,
                    // PPS. Example: a 10-byte SPS and a 4-byte PPS give length 22. The SPS fills
                    // indexes 4 to 13, the second start code 14 to 17, and the PPS 18 to 21.
                    if (isIdr) {
                        // A timeout of -1 blocks until the codec frees an input buffer.
                        int inIndex = mDecoder.dequeueInputBuffer(-1);
                        Log.i(TAG, "MediaCodec: decoder: dequeue inputBuffer index="+inIndex);
                        if (inIndex >= 0) {
                            ByteBuffer inBuffer = null;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                inBuffer = mDecoder.getInputBuffer(inIndex);
                            } else {
                                ByteBuffer[] inputBuffers = mDecoder.getInputBuffers();
                                inBuffer = inputBuffers[inIndex];
                            }
                            byte[] startcode = {0x00, 0x00, 0x00, 0x01};
                            // mSps and mPps are non-null here: the codec only runs after both were
                            // stored, and close() clears them together with the running flag.
                            int length = mSps.length + mPps.length + 8;
                            byte[] initBuffer = new byte[length];
                            System.arraycopy(startcode, 0, initBuffer, 0, 4);
                            System.arraycopy(mSps, 0, initBuffer, 4, mSps.length);
                            System.arraycopy(startcode, 0, initBuffer, 4 + mSps.length, 4);
                            System.arraycopy(mPps, 0, initBuffer, 8 + mSps.length, mPps.length);

                            // clear() resets the position so put() writes from index 0; data
                            // larger than the buffer throws and is caught below.
                            inBuffer.clear();inBuffer.put(initBuffer);
                            mDecoder.queueInputBuffer(inIndex, 0, length, 0,
                                    MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
                        }
                    }

                    int inIndex = mDecoder.dequeueInputBuffer(-1);
                    Log.i(TAG, "MediaCodec: decoder: dequeue inputBuffer index="+inIndex);
                    if (inIndex >= 0) {
                        ByteBuffer inBuffer = null;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            inBuffer = mDecoder.getInputBuffer(inIndex);
                        } else {
                            ByteBuffer[] inputBuffers = mDecoder.getInputBuffers();
                            inBuffer = inputBuffers[inIndex];
                        }
                        inBuffer.clear();inBuffer.put(inFrame);
                        // The presentation time is always 0; only IDR frames carry the sync flag.
                        mDecoder.queueInputBuffer(inIndex, 0, inFrame.length, 0, isIdr ? MediaCodec.BUFFER_FLAG_SYNC_FRAME : 0);
                    }

                    // Exactly one input frame is queued per call.
                    break;
                }
            }
        } catch (Throwable t) {
            // Any failure is logged; whatever output was already copied is still returned. A codec
            // error (IllegalStateException, CodecException included) also stops the codec being fed:
            // it counts as stopped, so close() only releases it.
            t.printStackTrace();
            if (t instanceof IllegalStateException)
                mIsDecoderRunning = false;
        }

        return output;
    }

    /**
     * Any format other than 19 (planar) or 21 (semi-planar) becomes 21; for example, 17 from
     * YUV411 planar turns into 21.
     */
    private void fixColorFormatForSomeModel() {
        if (colorFormat != MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar &&
                colorFormat != MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar)
            colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
    }

    /**
     * Splits SPS/PPS off the input frame, starts the decoder once both are known,
     * and decodes the remaining frame data.
     * @param inFrame
     * @return the decoded output, or null
     */
    public synchronized byte[] decodeOneFrame(byte[] inFrame) {
        // Frames of four bytes or fewer yield null; they can't hold a start code plus a header
        // byte.
        if (inFrame.length <= 4)
            return null;

        byte[] sps = null;
        byte[] pps = null;
        byte[] idr = null;

        boolean foundSps = false;
        boolean foundPps = false;
        boolean foundIdr = false;

        int spsIdx = 0;
        int ppsIdx = 0;

        // Matches 3-byte start codes; a 4-byte code is matched at its last three bytes. The bound
        // length - 4 keeps i + 3 inside the array.
        for (int i = 0; i < inFrame.length - 4; i++) {
            if (inFrame[i] == 0 && inFrame[i + 1] == 0 && inFrame[i + 2] == 1) {
                int nalType = inFrame[i + 3] & 0x1F;

                if (nalType == NALU_TYPE_SPS) {
                    foundSps = true;
                    // The index points at the NAL header byte, so the stored set omits the start
                    // code. Jumping i by 3 skips the matched code.
                    spsIdx = i + 3;
                    i = i + 3;
                    continue;
                } else if (nalType == NALU_TYPE_PPS) {
                    if (foundSps) {
                        int tmpIdx = i;
                        // Walks back over zeros to find the end of the SPS. Example: with 00 00 00
                        // 01 at indexes 21 to 24, the match is i = 22, tmpIdx stops at 20, and the
                        // SPS ends at index 20.
                        while (inFrame[--tmpIdx] == 0) { // clean up trailing zeros
                            if (tmpIdx <=0)break;
                        }

                        sps = Arrays.copyOfRange(inFrame, spsIdx, tmpIdx+1);
                    }

                    foundPps = true;
                    ppsIdx = i + 3;
                    i = i + 3;
                    continue;
                }

                // The first start code that is neither SPS nor PPS ends the PPS. The rest of the
                // frame, from the first trimmed zero on, goes out as the frame to decode and is
                // treated as an IDR.
                if (foundPps) {
                    int tmpIdx = i;
                    while (inFrame[--tmpIdx] == 0) // clean up trailing zeros
                        if (tmpIdx <=0) break;
                    pps = Arrays.copyOfRange(inFrame, ppsIdx, tmpIdx + 1);

                    if ((i + 3) < inFrame.length) {
                        idr = Arrays.copyOfRange(inFrame, tmpIdx + 1, inFrame.length);
                        if (!mGetFirstIdrFrame)
                            mGetFirstIdrFrame = true;
                        foundIdr = true;
                    } else {
                        idr = null;
                    }
                } else {
                    // no parameter sets in front: pass the whole frame on
                    pps = null;
                    idr = inFrame;
                }
                // Only the first NAL unit after the parameter sets is inspected; everything after
                // it stays in the frame.
                break;
            }
        }

        // have sps but not send config
        if (foundSps && sps==null) {
            sps = Arrays.copyOfRange(inFrame, spsIdx, inFrame.length);
            Log.i(TAG, "MediaCodec: decoder: find SPS send alone");
        }
        if (foundPps && pps==null) {
            pps = Arrays.copyOfRange(inFrame, ppsIdx, inFrame.length);
            Log.i(TAG, "MediaCodec: decoder: find PPS send alone");
        }

        // Starting needs SPS and PPS from the same frame. Sets that arrive in separate frames
        // leave one of them null, so the codec doesn't start.
        if (!mIsDecoderRunning) { // start decoder
            // should have SPS and PPS
            if (sps != null && pps != null) {
                mSps = sps;
                mPps = pps;

                if (AvcNaluParser.parseSPS(sps)) {
                    vidWidth = AvcNaluParser.width;
                    vidHeight = AvcNaluParser.height;
                    if (null != mDecoder) {
                        Log.i(TAG, "MediaCodec: decoder: start MediaCodec with width:" + vidWidth + ", height:" + vidHeight);
                        MediaFormat mediaFormat =
                                MediaFormat.createVideoFormat(MIME_AVC, vidWidth, vidHeight);
                        mediaFormat.setByteBuffer("csd-0", ByteBuffer.wrap(mSps));
                        mediaFormat.setByteBuffer("csd-1", ByteBuffer.wrap(mPps));

                        if (adaptivePlayback && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            mediaFormat.setInteger(MediaFormat.KEY_MAX_WIDTH, 1920);
                            mediaFormat.setInteger(MediaFormat.KEY_MAX_HEIGHT, 1080);
                        }

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // Short.MAX_VALUE asks the codec to decode as fast as it can instead
                            // of at a playback rate.
                            mediaFormat.setInteger(MediaFormat.KEY_OPERATING_RATE, Short.MAX_VALUE);
                        }

                        // Forces 19 or 21 before the format is handed to configure().
                        fixColorFormatForSomeModel();
                        Log.i(TAG, "MediaCodec: color format set to: "+colorFormat);

                        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);

                        try {
                            // No surface is given, so decoded frames come back as byte buffers for
                            // doDecode() to copy. A failure here leaves the codec stopped, and a
                            // later frame with both sets tries again.
                            mDecoder.configure(mediaFormat, null, null, 0);
                            mDecoder.start();
                            mIsDecoderRunning = true;
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } else { // decoder is running
            // detecting SPS / PPS changes
            if (sps != null && pps != null) {
                // New sets only replace the stored copies used as the IDR prefix; the codec is not
                // reconfigured, so csd and sizes keep their first values.
                if (!Arrays.equals(sps, mSps) || !Arrays.equals(pps, mPps)) {
                    mSps = sps;
                    mPps = pps;
                }
            }
        }

        // Once one frame has had data after a PPS, frames without parameter sets are passed
        // through whole.
        if (mIsDecoderRunning && idr!=null && mGetFirstIdrFrame) {
            return doDecode(idr, foundIdr);
        }

        return null;
    }

    /**
     * Y12 stores V before U; this copies Y and swaps the two quarter-size planes. Example 4x4: Y
     * is bytes 0 to 15, V bytes 16 to 19 move to 20 to 23, and U bytes 20 to 23 move to 16 to 19.
     */
    private byte[] swapYV12toI420(byte[] yv12bytes, int width, int height) {
        byte[] i420bytes = new byte[yv12bytes.length];
        System.arraycopy(yv12bytes, 0, i420bytes, 0, width * height);
        System.arraycopy(yv12bytes, width * height + width * height / 4, i420bytes, width * height, width * height / 4);
        System.arraycopy(yv12bytes, width * height, i420bytes, width * height + width * height / 4, width * height / 4);
        return i420bytes;
    }

    public byte[] swapNV21ToI420(byte[] nv21Bytes, int w, int h) {
        // Each wrap() view starts its position at its plane's offset and ends at that plane's
        // limit, so the puts below fill Y, U and V in place.
        byte[] i420Bytes = new byte[nv21Bytes.length];
        ByteBuffer dstYbuffer = ByteBuffer.wrap(i420Bytes, 0, w * h);
        ByteBuffer dstUbuffer = ByteBuffer.wrap(i420Bytes, w * h, w * h / 4);
        ByteBuffer dstVbuffer = ByteBuffer.wrap(i420Bytes, w * h + w * h / 4, w * h / 4);
        dstYbuffer.put(nv21Bytes, 0, w * h);
        int i = w * h;
        // Chroma after the Y plane is interleaved V first; even bytes go to the V plane, odd bytes
        // to the U plane. Example 4x4: i runs 16, 18, 20, 22. Input longer than w*h*3/2 overflows
        // the wrapped buffers and throws BufferOverflowException.
        while (i < nv21Bytes.length) {
            dstVbuffer.put(nv21Bytes[i]);
            dstUbuffer.put(nv21Bytes[i + 1]);
            i += 2;
        }
        return i420Bytes;
    }
}
