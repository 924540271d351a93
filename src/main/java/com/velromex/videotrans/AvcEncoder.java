/*
 * Wraps an Android MediaCodec H.264 encoder that turns raw YUV frames into Annex-B byte streams.
 * open() must run first: it releases any earlier codec, replaces zero arguments with defaults,
 * picks a color format, maps the caller's profile and level codes, configures constant-bitrate
 * encoding and starts the codec. Each encodeOneFrame() call queues at most one input frame and
 * takes at most one output buffer, so output may trail input by several calls. It pairs each
 * output with the oldest pending input timestamp as a decode timestamp. handleEncodedFrame() keeps
 * the last SPS and PPS seen and puts them in front of intra frames that arrive without them.
 */
package com.velromex.videotrans;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ReadOnlyBufferException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AvcEncoder {

	private final static String TAG = "AvcEncoder";
	
	private final static String MIME_AVC = "video/avc";
	/**
	 * Set by getSupportedColorFormat() and, below API 18, possibly switched to planar by open()'s
	 * retry; it is the layout the codec is configured to read, so frames passed to
	 * encodeOneFrame() should use it.
	 */
	public int colorFormat;

	/**
	 * H.264 profile_idc codes accepted by open(); values that open()'s switch does not map fall
	 * back to Baseline.
	 */
	private final static int PROFILE_H264_BASELINE          = 66;
	private final static int PROFILE_H264_MAIN              = 77;
	private final static int PROFILE_H264_EXTENDED          = 88;
	private final static int PROFILE_H264_HIGH              = 100;
	private final static int PROFILE_H264_HIGH_10          =  110;
	private final static int PROFILE_H264_HIGH_422          = 122;
	private final static int PROFILE_H264_HIGH_444          = 144;
	
	private final static int PROFILE_H264_MULTIVIEW_HIGH           = 118;
	private final static int PROFILE_H264_CAVLC_444             = 44;
	private final static int PROFILE_H264_HIGH_444_PREDICTIVE       =244;
	private final static int PROFILE_H264_STEREO_HIGH               =128;
	/**
	 * Each intra profile code is its profile_idc plus PROFILE_H264_INTRA (2048), e.g. 110 + 2048 =
	 * 2158.
	 */
	private final static int PROFILE_H264_HIGH_10_INTRA      =2158;
	private final static int PROFILE_H264_HIGH_422_INTRA     =2170;
	private final static int PROFILE_H264_HIGH_444_INTRA     =2292;
	private final static int PROFILE_H264_INTRA             =2048;

	private final static int PROFILE_H264_CONSTRAINED = 1<<9;
	/**
	 * Equals PROFILE_H264_BASELINE plus PROFILE_H264_CONSTRAINED: 66 + 512 = 578.
	 */
	private final static int PROFILE_H264_CONSTRAINED_BASELINE=578;
		
	/**
	 * Null while closed or after a failed open(); encodeOneFrame() then returns null.
	 */
	private MediaCodec		mEncoder = null;
	private final static int DEFAULT_WIDTH = 320;
	private final static int DEFAULT_HEIGHT = 240;
	private final static int DEFAULT_BIT_RATE = 512000;
	private final static int DEFAULT_FRAME_RATE = 15;
	private final static int DEFAULT_KEYFRAME_INTERVAL = 1;
	/**
	 * NAL unit types, compared against the low five bits of the byte that follows a 00 00 01 start
	 * code.
	 */
	private final static int NALU_TYPE_INTRA = 5;
	
	private final static int NALU_TYPE_SPS = 7;
	private final static int NALU_TYPE_PPS= 8;

	//input buffer dequeue timeout, unit: microseconds
	private final static long DEFAULT_TIMEOUT = 40000;
	
	/**
	 * Value appended to mPendingIndex for each queued frame; open() sets it to 0 and no method
	 * here changes it.
	 */
	private long	mEncInputIndex = 0;
	private long	mEncOutputIndex = 0;
	private boolean mIsFirstFrame;
	
	private long mEncCurrentTime;
	private long mEncLastTime;
	
	/**
	 * Four-byte start code 00 00 00 01, filled in by open() and put in front of the stored SPS and
	 * PPS.
	 */
	private byte[] mNaluLeading = new byte[4];
	private byte[] mSps = null;
	private byte[] mPps = null;

	/**
	 * Parallel FIFOs with one entry per queued input frame; the head entries are consumed as
	 * output buffers come back.
	 */
	private List<Long> mPendingIndex = new ArrayList<Long>();
	private List<Long> mPendingTs = new ArrayList<Long>();
	
	/**
	 * Timestamps of the most recent output buffer, read by the caller after encodeOneFrame()
	 * returns data.
	 */
	public long outputPts = 0;
	public long outputDts = 0;
	/**
	 * The -1 sentinel makes the first output after open() always take a decode timestamp.
	 */
	private long mLastPts = -1;
	
	private static final String BRAND_XIAOMI = "Xiaomi";
	
	private static final String BRAND_ZTE = "ZTE";
	
	private static final String MODEL_ZTE_NUBIA_N918 = "N918St";
	
	private static final String HARDWARE_QCOM = "qcom";
	
	/**
	 * Reads mEncoder's codec info, so on API 18 and above it needs a created encoder. Order of
	 * preference: semi-planar, then planar, then on API 21+ the flexible format, else semi-planar.
	 * The result is stored in colorFormat and also returned.
	 */
	public int getSupportedColorFormat() {
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			boolean foundCOLOR_FormatYUV420Planar = false;
			boolean foundCOLOR_FormatYUV420SemiPlanar = false;

			MediaCodecInfo info = mEncoder.getCodecInfo();
			MediaCodecInfo.CodecCapabilities caps = info.getCapabilitiesForType(MIME_AVC);
			int[] colorFormats = caps.colorFormats;

			String colorStringInfo="MediaCodec: supported color format: ";
			for (int c : colorFormats) {
				colorStringInfo += (c + "\t");
				if (c == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
					foundCOLOR_FormatYUV420Planar = true;
				} else if (c == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
					foundCOLOR_FormatYUV420SemiPlanar = true;
				}
			}
			Log.i(TAG, colorStringInfo);
			if (foundCOLOR_FormatYUV420SemiPlanar) {
				colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
			} else if (foundCOLOR_FormatYUV420Planar) {
				colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			    colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible;
			} else
				colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
		}
		else {
			colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
		}
		
		return colorFormat;

	}
	
	//last parameter: Average Target Bitrate, unit: bits/second
	public boolean open(int profile, int level, int videoWidth, int videoHeight, int videoFrameRate, int videoFrameInterval, int videoBitRate){
		
		// Releases a codec from a previous open() so reopening does not hold two encoders.
		close();
		
		mNaluLeading[0] = 0x00;
		mNaluLeading[1] = 0x00;
		mNaluLeading[2] = 0x00;
		mNaluLeading[3] = 0x01;
		
		mEncInputIndex = 0;
		mEncOutputIndex = 0;
		mIsFirstFrame = true;

		mPendingIndex.clear();
		mPendingTs.clear();
		
		mLastPts = -1;
		
		// A zero argument takes its default: 320x240, 512000 bps, 15 fps, and a key-frame interval
		// of 1 second.
		if (videoWidth != 0)
			videoWidth = videoWidth;
		else
			videoWidth = DEFAULT_WIDTH;		
		
		if (videoHeight != 0)
			videoHeight = videoHeight;
		else
			videoHeight = DEFAULT_HEIGHT;		

		if (videoBitRate != 0)
			videoBitRate = videoBitRate;
		else
			videoBitRate = DEFAULT_BIT_RATE;		
		
		if (videoFrameRate != 0)
			videoFrameRate = videoFrameRate;
		else
			videoFrameRate = DEFAULT_FRAME_RATE;		
		
		if (videoFrameInterval != 0)
			videoFrameInterval = videoFrameInterval;
		else
			videoFrameInterval = DEFAULT_KEYFRAME_INTERVAL;		

		String mobileBrand = Build.BRAND;
		String mobileModel = Build.MODEL;
		String mobileHardware= Build.HARDWARE;
		
		Log.e(TAG, "Mobile brand: " + mobileBrand + ", model: " + mobileModel);
		
		//Qualcomm hardware: scale up the requested bit-rate
		if (mobileHardware.compareToIgnoreCase(HARDWARE_QCOM) == 0) {
			// The default is applied first, so 0 becomes 512000 and then 4096000 bps on such
			// hardware.
			videoBitRate *= 8;
		}
		

		try
		{
			// On failure mEncoder stays null and false is returned, so close() and
			// encodeOneFrame() become no-ops.
			mEncoder = MediaCodec.createEncoderByType(MIME_AVC);

		}catch (IOException e) {
			e.printStackTrace();
			mEncoder = null;
			return false;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			mEncoder = null;
			return false;
		}

		// The color format is chosen below, after the encoder exists, because the capability query
		// needs it.
		MediaFormat	mediaFormat = MediaFormat.createVideoFormat(MIME_AVC, videoWidth, videoHeight);

		//get supported color format
		getSupportedColorFormat();

		Log.i(TAG,"MediaCodec: enoder: initialized to video size: " + videoWidth + "x" + videoHeight+ ", avg_bps: " + videoBitRate);
		
		int profileSetting;
		// Maps profile_idc codes to MediaCodec profile constants, e.g. 100 to AVCProfileHigh;
		// unmapped codes such as 118 or 244 fall to Baseline.
		switch (profile) {
		
		case PROFILE_H264_BASELINE:
			profileSetting= MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
			break;
		case PROFILE_H264_MAIN:
			profileSetting= MediaCodecInfo.CodecProfileLevel.AVCProfileMain;
			break;
		case PROFILE_H264_EXTENDED:
			profileSetting= MediaCodecInfo.CodecProfileLevel.AVCProfileExtended;
			break;
		case PROFILE_H264_HIGH:
			profileSetting= MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
			break;
		case PROFILE_H264_CONSTRAINED_BASELINE:
			profileSetting= MediaCodecInfo.CodecProfileLevel.AVCProfileConstrainedBaseline;
			break;
		case PROFILE_H264_HIGH_10:
			profileSetting= MediaCodecInfo.CodecProfileLevel.AVCProfileHigh10;
			break;
		case PROFILE_H264_HIGH_422:
			profileSetting= MediaCodecInfo.CodecProfileLevel.AVCProfileHigh422;
			break;
		case PROFILE_H264_HIGH_444:
			profileSetting= MediaCodecInfo.CodecProfileLevel.AVCProfileHigh444;
			break;
		
		default:
			profileSetting= MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
			break;
		}
		
		mediaFormat.setInteger(MediaFormat.KEY_PROFILE, profileSetting);
		
		//level is given as level_idc, e.g. 31 for level 3.1
		int levelSetting;
		switch (level) {
		
		// Code 10 maps to AVCLevel1; any code not listed, including 0, falls back to level 3.1.
		case  10:
			levelSetting= MediaCodecInfo.CodecProfileLevel.AVCLevel1 ;
			break;
        case  11:
        	levelSetting= MediaCodecInfo.CodecProfileLevel.AVCLevel11;
			break;
        case  12:
        	levelSetting= MediaCodecInfo.CodecProfileLevel.AVCLevel12;
			break;
        case  13:
        	levelSetting= MediaCodecInfo.CodecProfileLevel.AVCLevel13 ;
			break;
        case  20:
        	levelSetting= MediaCodecInfo.CodecProfileLevel.AVCLevel2;
			break;
        case  21:
        	levelSetting= MediaCodecInfo.CodecProfileLevel.AVCLevel21 ;
			break;
        case  22:
        	levelSetting= MediaCodecInfo.CodecProfileLevel.AVCLevel22 ;
			break;
        case  30 :
        	levelSetting= MediaCodecInfo.CodecProfileLevel.AVCLevel3 ;
			break;
        case  31 :
        	levelSetting= MediaCodecInfo.CodecProfileLevel.AVCLevel31 ;
			break;
        case 32 :
        	levelSetting= MediaCodecInfo.CodecProfileLevel.AVCLevel32 ;
			break;
        case 40 :
        	levelSetting= MediaCodecInfo.CodecProfileLevel.AVCLevel4 ;
			break;
        case 41 :
        	levelSetting= MediaCodecInfo.CodecProfileLevel.AVCLevel41 ;
			break;
        case 42:
        	levelSetting= MediaCodecInfo.CodecProfileLevel.AVCLevel42 ;
			break;
        case 50:
        	levelSetting= MediaCodecInfo.CodecProfileLevel.AVCLevel5 ;
			break;
        case 51:
        	levelSetting= MediaCodecInfo.CodecProfileLevel.AVCLevel51 ;
			break;
        case 52:
        	levelSetting= MediaCodecInfo.CodecProfileLevel.AVCLevel52 ;
			break;
        case 60:
        	levelSetting= MediaCodecInfo.CodecProfileLevel.AVCLevel6 ;
			break;
        case 61:
        	levelSetting= MediaCodecInfo.CodecProfileLevel.AVCLevel61 ;
			break;
        case 62:
        	levelSetting= MediaCodecInfo.CodecProfileLevel.AVCLevel62;
			break;
	
	
        default:
        	levelSetting= MediaCodecInfo.CodecProfileLevel.AVCLevel31 ;
			break;
		}

		mediaFormat.setInteger(MediaFormat.KEY_LEVEL, levelSetting);
		
		// set encoder parameters
		
		    mediaFormat.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
	        	        
	        //target encode bitrate
	        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, videoBitRate);
	        
	        //target encode frame rate
	        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, videoFrameRate);
	        
	        //key frame interval
	        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, videoFrameInterval);
	        
		//configure encoder
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            //on failure retry once with the planar color format
            int tryColorFormat = 0;
            // The loop runs again only when the first attempt with semi-planar throws
            // IllegalStateException and planar is tried; success breaks out, and every other
            // failure releases the codec and returns false.
            while (tryColorFormat < 2) {
                try {

                    mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
                    mEncoder.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                    break;
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    mEncoder.release();
                    mEncoder = null;
                    return false;
                }
                catch (IllegalStateException e) {
                    e.printStackTrace();
                    // The fallback is tried once: tryColorFormat becomes 1, so a second
                    // IllegalStateException takes the failure path.
                    if ((tryColorFormat == 0) && (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)) {
                        colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
                        tryColorFormat++;
                    } else {
                        mEncoder.release();
                        mEncoder = null;
                        return false;
                    }
                }
            }
        } else {

            //configure encoder
            try{
                // On API 18 and above there is no fallback; either exception releases the codec
                // and returns false.
                mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
                mEncoder.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                mEncoder.release();
                mEncoder = null;
                return false;
            } catch (IllegalStateException e) {
                e.printStackTrace();
                mEncoder.release();
                mEncoder = null;
                return false;
            }
        }


		//start encode
		try{
			// A codec that configured but fails to start is released here too, leaving mEncoder
			// null.
			mEncoder.start();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			mEncoder.release();
			mEncoder = null;
			return false;
		}

		return true;
	}

	/**
	 * Does nothing when no codec is held, so open() can call it unconditionally.
	 */
	public void close(){
		if(mEncoder != null){
            try {
                mEncoder.stop();
                mEncoder.release();
                mEncoder = null;
            } catch(Exception e) {
                e.printStackTrace();
                // A stop that throws (codec in an error state) must not keep the codec from being freed.
                mEncoder.release();
                mEncoder = null;
            }
		}

	}

	/**
	 * pts is passed to MediaCodec as presentation time in microseconds. Returns an Annex-B buffer
	 * from handleEncodedFrame(), or null when no output was ready, the output held only parameter
	 * sets, the encoder is closed, or any Throwable was caught.
	 */
	public byte[] encodeOneFrame(byte[] frameData, long pts, boolean isIFrame){
		
		byte[] outData = null;
		
		try{

			if (mEncoder != null){
				ByteBuffer[] inputBuffers = null;
		        ByteBuffer[] outputBuffers = null;
		        ByteBuffer inputBuffer = null;
				ByteBuffer outputBuffer = null;
				
				// The sync-frame request goes through setParameters only on API 23 and above; on
				// older releases isIFrame has no effect.
				if ((true == isIFrame) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
		        	Log.i(TAG,"intra: MediaCodec: enoder: force Intra-frame! forceIntra="+(isIFrame?"true":"false") );
		            Bundle params = new Bundle();
		            params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
					mEncoder.setParameters(params);
				}
				
				// Waits up to 40 ms; if no input buffer frees up, this frame is dropped, but an
				// output buffer is still requested below.
				int inputBufferIndex = mEncoder.dequeueInputBuffer(DEFAULT_TIMEOUT);
		     
				// Any frame that is actually queued adds one entry to each pending list.
				if (inputBufferIndex >= 0) {
					if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
						inputBuffers = mEncoder.getInputBuffers();
						inputBuffer = inputBuffers[inputBufferIndex];
					} else{
						inputBuffer = mEncoder.getInputBuffer(inputBufferIndex);
					}
					inputBuffer.clear();
					int lengthEnableFill = 0;		

					// Frames larger than the input buffer are cut to its capacity, e.g. a
					// 115201-byte frame with 115200 bytes free queues 115200 bytes.
					if(inputBuffer.remaining() < frameData.length)
						lengthEnableFill = inputBuffer.remaining();
					else
						lengthEnableFill = frameData.length;
					
					try{
						inputBuffer.put(frameData, 0, lengthEnableFill);
				 	} catch (BufferOverflowException e){
						e.printStackTrace();
						Log.i(TAG,"MediaCodec: enoder: BufferOverflowException! frame size="+frameData.length+", buffer size=" + inputBuffer.remaining());
					}catch(ReadOnlyBufferException e){
						e.printStackTrace();
						Log.i(TAG,"MediaCodec: enoder: ReadOnlyBufferException");
					}
					Log.i(TAG,"MediaCodec: enoder: queue inputBufferIndex="+inputBufferIndex+", pts="+pts);
					// The queued length is lengthEnableFill even if the put above threw.
					mEncoder.queueInputBuffer(inputBufferIndex, 0, lengthEnableFill, pts, 0);
					mPendingIndex.add(mEncInputIndex);
					mPendingTs.add(pts);
				}
							
				MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
				
                // No output is requested until at least one frame has been queued since open().
                if (mPendingIndex.size() > 0) {
                	mEncOutputIndex = mPendingIndex.get(0);
    				// The head of mPendingIndex is passed as the dequeue timeout in microseconds,
    				// so that value sets how long this call waits.
    				int outputBufferIndex = mEncoder.dequeueOutputBuffer(bufferInfo, mEncOutputIndex);
                    
    				// Negative results, such as try-again or format-change codes, leave outData
    				// null and keep the pending entries.
    				if (outputBufferIndex >= 0) {
    				
    					//remove 
    					mPendingIndex.remove(0);
    					outputPts=bufferInfo.presentationTimeUs;
    					// The oldest pending input timestamp becomes the decode timestamp, and
    					// only when the output pts changes. Example: inputs 0, 33, 66 and outputs
    					// in order 0, 66, 33 give dts 0, 33, 66, which stay in input order.
    					if (mLastPts != outputPts && mPendingTs.size() > 0) {
    						outputDts=mPendingTs.get(0);
        					mPendingTs.remove(0);
        					mLastPts = outputPts;
    					}
    										
    					Log.i(TAG,"MediaCodec: enoder: dequeue outputBufferIndex="+outputBufferIndex+", pts="+bufferInfo.presentationTimeUs+", dts="+outputDts);
    					
    					if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
    						outputBuffers = mEncoder.getOutputBuffers();
    						outputBuffer = outputBuffers[outputBufferIndex];
    					} else{
    						outputBuffer = mEncoder.getOutputBuffer(outputBufferIndex);
    					}
    									
    					// bufferInfo.size bytes are read from the buffer's current position.
    					outData = new byte[bufferInfo.size];
    					
    					outputBuffer.get(outData);
    	
    					// The bytes are already copied, so the codec buffer can be returned before
    					// the stream is parsed.
    					mEncoder.releaseOutputBuffer(outputBufferIndex, false);
    					Log.i(TAG,"MediaCodec: enoder: release outputBufferIndex="+outputBufferIndex);
    									
    					Log.i(TAG,"MediaCodec: enoder: handleEncodedFrame() begins" );
    					outData = handleEncodedFrame(outData);
    					Log.i(TAG,"MediaCodec: enoder: handleEncodedFrame() ends" );
    				
    				}
                }

			}
		}catch(Throwable e){
			e.printStackTrace();
		}
		
		return outData;
	}
	
	/**
	 * Scans for 00 00 01 start codes. It records where the SPS and PPS begin and stops at the
	 * first other NAL unit, which it takes as the frame. The parameter sets are stored with a
	 * four-byte start code. The method returns the frame part, or null when there is none.
	 */
	private byte[] handleEncodedFrame(byte[] rawData){
		
		// Buffers of four bytes or less cannot hold a start code plus a NAL header.
		if(rawData.length <= 4){
			return null;
		}		
				
		byte type = 0;
		
		byte[] ppsFrame = null;
		byte[] iFrame = null;
		byte[] spsFrame = null;
		
		int ppsStart = 0;
		int spsStart = 0;
		
		boolean seenSPS = false;
		boolean seenPPS = false;
		
		int pos = 0;
		// A four-byte start code 00 00 00 01 is matched at its last three bytes.
		while (pos < (rawData.length - 4))
		{
			// 	00 00 01
			if((rawData[pos] != 0x0) || (rawData[pos+1] != 0x0) || (rawData[pos+2] != 0x1))
			{
				pos++;
				continue;
			}
			
			int naluStart = pos + 3;
			// The NAL type is the low five bits of the header byte, e.g. 0x67 & 0x1F = 7 for an
			// SPS.
			type = (byte) (rawData[naluStart] & 0x1F);  
			
			if (type == NALU_TYPE_SPS) {
				spsStart = naluStart;
				seenSPS = true;
				pos = naluStart + 1;
				continue;
			}
			
			if (type == NALU_TYPE_PPS) {
				//the sps ends where the pps starts
				if (true == seenSPS) {
					// pos is the first byte of the 00 00 01 that begins the PPS, so the SPS copy
					// ends just before it.
					spsFrame = Arrays.copyOfRange(rawData, spsStart, pos);
				}
				ppsStart = naluStart;
				seenPPS = true;
				pos = naluStart + 1;
				continue;
			}
			
			//first NALU after the parameter sets: the frame data starts here
			if (true == seenPPS) {
				// The frame copy starts at pos, so it keeps its own start code.
				ppsFrame = Arrays.copyOfRange(rawData, ppsStart, pos);
				if (pos < rawData.length) {
					iFrame = Arrays.copyOfRange(rawData, pos, rawData.length);
				} else {
					iFrame = null;
				}
			} else {
				// With no PPS before it, the whole buffer is taken as the frame.
				iFrame = rawData;
			}
			break;
		}
					
		// When no frame NAL unit follows, the parameter set runs to the end of the buffer. A
		// buffer holding only SPS and PPS therefore refreshes mSps and mPps but returns null.
		if (true == seenSPS && null == spsFrame) {
			spsFrame = Arrays.copyOfRange(rawData, spsStart, rawData.length);
		}
		
		if ( true == seenPPS && null == ppsFrame) {
			ppsFrame = Arrays.copyOfRange(rawData, ppsStart, rawData.length);
		}
		
		//store the sps and pps with a leading start code
		if(null != spsFrame) {
			// Example: a 10-byte SPS becomes a 14-byte mSps beginning with 00 00 00 01.
			mSps = new byte[spsFrame.length +  mNaluLeading.length];
			System.arraycopy(mNaluLeading, 0, mSps, 0, mNaluLeading.length);
			System.arraycopy(spsFrame, 0, mSps, mNaluLeading.length, spsFrame.length);
		} 
	
		if(null != ppsFrame) {
			mPps = new byte[ppsFrame.length +  mNaluLeading.length]; 
			System.arraycopy(mNaluLeading, 0, mPps, 0, mNaluLeading.length);
			System.arraycopy(ppsFrame, 0, mPps, mNaluLeading.length, ppsFrame.length);
		}
		
		byte[] outData = null;
		
		//an intra frame without its own sps gets the stored sps and pps in front
		if(type == NALU_TYPE_INTRA && seenSPS == false)
		{
			// Relies on mSps and mPps kept from an earlier buffer. Example: 14-byte mSps, 8-byte
			// mPps and a 1000-byte frame give 1022 bytes.
			if (null != iFrame) {
				outData = new byte[mSps.length + mPps.length + iFrame.length];
				System.arraycopy(mSps, 0, outData, 0, mSps.length);
				System.arraycopy(mPps, 0, outData, mSps.length, mPps.length);
				System.arraycopy(iFrame, 0, outData, mSps.length+mPps.length, iFrame.length);	
			}
			
		}
		else{
			// This branch covers all other cases, including a buffer that carries its own SPS, PPS
			// and frame. Only the frame part from its start code onward is returned then, while
			// the parameter sets are kept in mSps and mPps.
			outData = iFrame;
		}

		return outData;
	}
}
