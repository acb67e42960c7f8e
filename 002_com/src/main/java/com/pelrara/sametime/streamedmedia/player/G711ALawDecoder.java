/*
 * Expands 8-bit A-law bytes into signed 16-bit samples one for one; encoding is refused and
 * reports zero samples.
 */
package com.pelrara.sametime.streamedmedia.player;

/**
* Provides A-Law coding for eight bit data.
*
* @see AudioConverter
*/
public class G711ALawDecoder
    extends AudioConverter {
    public int decode(byte[] src, int srcPos, short[] dst, int
                      dstPos, int len) {
        for (int srcCount = 0; srcCount < len; srcCount++) {
            // XOR with 0x55 undoes the A-law alternate-bit inversion, leaving the sign in bit 7,
            // the segment in bits 4–6 and the mantissa in bits 0–3.
            int s =  (int) src[srcPos + srcCount] ^ 0x55;
            int magn = (s & 0x0F) << 4;
            int seg  = (s & 0x70) >> 4;

            switch (seg) {
            case 0:
                magn += 0x8;
                break;

            case 1:
                magn += 0x108;
                break;

            // Example: s = 0x35 gives segment 3 and magn 0x50 + 0x108 = 0x158, which is shifted
            // left by 2 to 0x560 and then negated because bit 7 is clear.
            default:
                magn += 0x108;
                magn = magn << (seg - 1);
                break;
            }

            dst[dstPos + srcCount] = ( (s & 0x80) == 0x80) ? (short) magn
                : (short) - magn;
        }

        return len;
    }

    public int encode(short[] src, int srcPos, byte[] dst, int dstPos,
                      int len) {
        System.out.println("G711ALawCoder: encode not supported");
        return 0;
    }
}
