/*
 * Converts between 16-bit linear samples and 8-bit mu-law bytes, one sample per byte; both methods
 * return count.
 */
package com.pelrara.sametime.streamedmedia.player;

public class MuLawCodec extends AudioConverter {

  private static final int[] SEGMENT_LIMITS = new int[] {64, 128, 256, 512, 1024, 2048, 4096};
  private static final int BIAS = 0x84;
  private static final int CLIP_LEVEL = 8158;

  @Override
  public int decode(byte[] data, int ptr, short[] raw, int srcPtr, int count) {
    for (int i = 0; i < count; i++) {
      // Codes are stored inverted: after ~, bits 4-6 give the segment shift, bits 0-3 the step and
      // bit 7 the sign. E.g. byte 0xFF gives v 0, s 132, sample 0.
      int v = ~data[ptr + i];
      int s = (((v & 0x0F) << 3) + BIAS) << ((v & 0x70) >> 4);
      raw[srcPtr + i] = ((v & 0x80) == 0x80) ? (short) (BIAS - s) : (short) (s - BIAS);
    }
    return count;
  }

  @Override
  public int encode(short[] raw, int ptr, byte[] data, int dstPtr, int count) {
    int d, m, s, i;
    for (i = 0; i < count; i++) {
      // Example: raw 0 gives d 0, mask 0xFF, biased d 33, segment 0, step 0, so the byte is 0 ^
      // 0xFF = 0xFF.
      d = raw[ptr + i] >> 2;
      if (d < 0) {
        d = -d;
        m = 0x7F;
      } else {
        m = 0xFF;
      }
      if (d > CLIP_LEVEL) d = CLIP_LEVEL;
      d += 33;
      // find the segment of the biased magnitude
      for (s = 0; s < 7 && d >= SEGMENT_LIMITS[s]; s++) {}
      data[dstPtr + i] = (byte) (((s << 4) | ((d >> (s + 1)) & 0x0F)) ^ m);
    }

    return count;
  }

}
