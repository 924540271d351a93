/*
 * Parses one SPS into the static width and height, which are valid only after a true return. The
 * RBSP buffer and bit cursor are static state shared by bits, ue and se, hence the lock and the
 * reset on each call; any read past the buffer throws ArrayIndexOutOfBoundsException, which
 * becomes false.
 */
package com.velromex.videotrans;

import java.io.ByteArrayOutputStream;

/**
 * Reads the picture size from an H.264 sequence parameter set (NAL header byte first, no start
 * code): emulation-prevention bytes removed, frame cropping applied.
 */
public class AvcNaluParser {
    public static int width;
    public static int height;

    private static byte[] data;
    private static int bit;

    public static synchronized boolean parseSPS(byte[] sps) {
        if (sps == null || sps.length < 4 || (sps[0] & 0x1f) != 7) return false;
        ByteArrayOutputStream rbsp = new ByteArrayOutputStream();
        for (int i = 1, zeros = 0; i < sps.length; i++) {
            // Drops an 0x03 that follows two zero bytes, so 00 00 03 01 becomes 00 00 01; the zero
            // count restarts after the drop.
            if (zeros >= 2 && sps[i] == 3) { zeros = 0; continue; }
            zeros = sps[i] == 0 ? zeros + 1 : 0;
            rbsp.write(sps[i]);
        }
        data = rbsp.toByteArray();
        bit = 0;
        try {
            int profile = bits(8);
            bits(16); // constraint flags, level
            ue(); // seq_parameter_set_id
            int chroma = 1;
            boolean separatePlanes = false;
            // Only these profile_idc values carry chroma format, bit depth and scaling-matrix
            // fields; the others keep 4:2:0.
            if (profile == 100 || profile == 110 || profile == 122 || profile == 244 || profile == 44
                    || profile == 83 || profile == 86 || profile == 118 || profile == 128
                    || profile == 138 || profile == 139 || profile == 134 || profile == 135) {
                chroma = ue();
                if (chroma == 3) separatePlanes = bits(1) == 1;
                ue(); // bit_depth_luma_minus8
                ue(); // bit_depth_chroma_minus8
                bits(1); // qpprime_y_zero_transform_bypass_flag
                if (bits(1) == 1) { // seq_scaling_matrix_present_flag
                    // Eight lists, or twelve for 4:4:4; the first six are 4x4 (16 entries), the
                    // rest 8x8 (64).
                    for (int i = 0; i < (chroma != 3 ? 8 : 12); i++) {
                        if (bits(1) == 1) skipScalingList(i < 6 ? 16 : 64);
                    }
                }
            }
            ue(); // log2_max_frame_num_minus4
            int pocType = ue();
            if (pocType == 0) {
                ue();
            } else if (pocType == 1) {
                bits(1);
                se();
                se();
                for (int n = ue(); n > 0; n--) se();
            }
            ue(); // max_num_ref_frames
            bits(1); // gaps_in_frame_num_value_allowed_flag
            int widthMbs = ue() + 1;
            // Map units are macroblock pairs when fields are allowed, hence the factor (2 -
            // frameMbsOnly) below.
            int heightUnits = ue() + 1;
            int frameMbsOnly = bits(1);
            if (frameMbsOnly == 0) bits(1); // mb_adaptive_frame_field_flag
            bits(1); // direct_8x8_inference_flag
            int cropLeft = 0, cropRight = 0, cropTop = 0, cropBottom = 0;
            if (bits(1) == 1) {
                cropLeft = ue();
                cropRight = ue();
                cropTop = ue();
                cropBottom = ue();
            }
            int arrayType = separatePlanes ? 0 : chroma;
            int cropX = arrayType == 0 ? 1 : (arrayType == 3 ? 1 : 2);
            int cropY = (2 - frameMbsOnly) * (arrayType == 1 ? 2 : 1);
            // With 120 x 68 macroblocks, frame-only, 4:2:0 and a bottom crop of 4, this gives 1920
            // x (68*16 - 2*4) = 1920 x 1080.
            width = widthMbs * 16 - cropX * (cropLeft + cropRight);
            height = (2 - frameMbsOnly) * heightUnits * 16 - cropY * (cropTop + cropBottom);
            return width > 0 && height > 0;
        } catch (ArrayIndexOutOfBoundsException e) {
            return false;
        }
    }

    private static void skipScalingList(int size) {
        int last = 8, next = 8;
        for (int j = 0; j < size; j++) {
            // Once a delta drives next to 0, the remaining entries repeat last and read no more
            // bits.
            if (next != 0) next = (last + se() + 256) % 256;
            last = next == 0 ? last : next;
        }
    }

    private static int bits(int n) {
        int v = 0;
        for (int i = 0; i < n; i++, bit++) {
            v = (v << 1) | ((data[bit >> 3] >> (7 - (bit & 7))) & 1);
        }
        return v;
    }

    private static int ue() {
        int zeros = 0;
        while (bits(1) == 0) {
            // More than 31 leading zeros would overflow 1 << zeros, so it fails like a short read.
            if (++zeros > 31) throw new ArrayIndexOutOfBoundsException();
        }
        // Exp-Golomb: bits 00101 give two zeros, then 01, so 3 + 1 = 4.
        return zeros == 0 ? 0 : (1 << zeros) - 1 + bits(zeros);
    }

    private static int se() {
        int k = ue();
        // Maps 1, 2, 3, 4 to 1, -1, 2, -2.
        return (k & 1) == 1 ? (k + 1) / 2 : -(k / 2);
    }
}
