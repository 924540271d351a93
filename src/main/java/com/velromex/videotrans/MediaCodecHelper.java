/*
 * Each query rebuilds the full codec list and walks it in list order; decoders are matched by name
 * or MIME type, and software codecs are told apart only by their names.
 */
package com.velromex.videotrans;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

/** Picks decoders from the device's codec list. */
public class MediaCodecHelper {

    /** A hardware decoder takes the stream's frames as they come; software decoders are not trusted to. */
    public static boolean decoderCanDirectSubmit(String codecName) {
        return !isSoftware(codecName);
    }

    /**
     * True when the named codec advertises adaptive playback for any of its types; an unknown name
     * gives false.
     */
    public static boolean decoderSupportsAdaptivePlayback(String codecName) {
        for (MediaCodecInfo info : decoders()) {
            if (!info.getName().equals(codecName)) continue;
            for (String type : info.getSupportedTypes()) {
                if (info.getCapabilitiesForType(type)
                        .isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_AdaptivePlayback)) return true;
            }
        }
        return false;
    }

    /** The first hardware decoder of the type that lists the profile (an AVC profile id). */
    public static MediaCodecInfo findProbableSafeDecoder(String mime, int requiredProfile) {
        for (MediaCodecInfo info : decoders()) {
            if (isSoftware(info.getName()) || !supports(info, mime)) continue;
            // Returns on the first hardware decoder whose profile list holds the id; null when
            // none does.
            for (MediaCodecInfo.CodecProfileLevel level : info.getCapabilitiesForType(mime).profileLevels) {
                if (level.profile == requiredProfile) return info;
            }
        }
        return null;
    }

    /**
     * May return a software decoder, since only the type is checked.
     */
    public static MediaCodecInfo findFirstDecoder(String mime) {
        for (MediaCodecInfo info : decoders()) {
            if (supports(info, mime)) return info;
        }
        return null;
    }

    private static MediaCodecInfo[] decoders() {
        return new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos();
    }

    private static boolean supports(MediaCodecInfo info, String mime) {
        // Encoders never count; types compare case-insensitively.
        if (info.isEncoder()) return false;
        for (String type : info.getSupportedTypes()) {
            if (type.equalsIgnoreCase(mime)) return true;
        }
        return false;
    }

    private static boolean isSoftware(String name) {
        // Lowercased first, so the platform prefixes OMX.google. and c2.android. and any .sw.
        // segment match in any case.
        String n = name.toLowerCase();
        return n.startsWith("omx.google.") || n.startsWith("c2.android.") || n.contains(".sw.");
    }
}
