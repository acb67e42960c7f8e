/*
 * Computes a 16-byte MD5 digest in steps: update() copies bytes into a 64-byte buffer and runs
 * transform() on each full block, folding it into the four 32-bit state words, while count keeps
 * the total length in bits. digest() appends the 0x80-then-zeros padding and the saved bit length,
 * runs one last transform, writes the state out low byte first and calls reset(), so the same
 * object can start a new message. The four round helpers each do one step on longs kept within 32
 * bits by masking. All of this is per-message state, so messages must not be interleaved on one
 * instance.
 */
package com.pelrara.sametime.tunnelsocket;

/**
 * Provides a basic MD5 implementation
 */

class MD5Digest extends MessageDigest {
    // Buffers & fields
    private long state[] = new long[4]; // state
    /**
     * Counted in bits, not bytes; (count >> 3) & 0x3f is the byte position inside the current
     * block, e.g. 100 bytes gives 800 bits and position 36.
     */
    private long count; // # of bits % 2^64 (lsb first)
    /**
     * Holds the partial block between update() calls; bytes past the current position are stale
     * and are never cleared.
     */
    private byte buffer[] = new byte[64]; // input buffer

    // Padding array
    private byte padding[] = new byte[64];

    // basic MD5F function
    private long md5F(long a, long b, long c, long d, long x, int s, long ac) {
        // Adds the mixing function, the message word and the constant, then rotates left by s and
        // adds b.
        a += ((b & c) | (~b & d)) + x + ac;
        // Masking before the rotate matters: carry bits above bit 31 would otherwise be shifted
        // back in by a >> (32 - s); bits pushed above bit 31 by a << s are removed by the mask
        // after adding b.
        a &= 0xffffffffL;
        a = ((a << s) | (a >> (32 - s)));
        a += b;
        a &= 0xffffffffL;
        return (a);
    }

    // basic MD5G function
    private long md5G(long a, long b, long c, long d, long x, int s, long ac) {
        // Takes bits of b where d is set and bits of c where it is not.
        a += ((b & d) | (c & ~d)) + x + ac;
        a &= 0xffffffffL;
        a = ((a << s) | (a >> (32 - s)));
        a += b;
        a &= 0xffffffffL;
        return (a);
    }

    // basic MD5H function
    private long md5H(long a, long b, long c, long d, long x, int s, long ac) {
        // Bitwise parity of the three words.
        a += (b ^ c ^ d) + x + ac;
        a &= 0xffffffffL;
        a = ((a << s) | (a >> (32 - s)));
        a += b;
        a &= 0xffffffffL;
        return (a);
    }

    // basic MD5I function
    private long md5I(long a, long b, long c, long d, long x, int s, long ac) {
        // In a long, ~d also sets the upper 32 bits, so this sum carries high bits that only the
        // mask on the next line removes.
        a += (c ^ (b | ~d)) + x + ac;
        a &= 0xffffffffL;
        a = ((a << s) | (a >> (32 - s)));
        a += b;
        a &= 0xffffffffL;
        return (a);
    }

    // Transformation function
    private void transform(long data[]) {
        // Expects exactly 16 words, each below 2^32, taken low byte first from one 64-byte block.
        long a, b, c, d;

        // Initialize the context from the states (A, B, C, D)
        a = state[0];
        b = state[1];
        c = state[2];
        d = state[3];

        /* Round One */
        a = md5F(a, b, c, d, data[0], 7, 0xd76aa478L); /* 1 */
        // The updated variable cycles a, d, c, b, so each step mixes in the result of the one
        // before.
        d = md5F(d, a, b, c, data[1], 12, 0xe8c7b756L); /* 2 */
        c = md5F(c, d, a, b, data[2], 17, 0x242070dbL); /* 3 */
        b = md5F(b, c, d, a, data[3], 22, 0xc1bdceeeL); /* 4 */
        a = md5F(a, b, c, d, data[4], 7, 0xf57c0fafL); /* 5 */
        d = md5F(d, a, b, c, data[5], 12, 0x4787c62aL); /* 6 */
        c = md5F(c, d, a, b, data[6], 17, 0xa8304613L); /* 7 */
        b = md5F(b, c, d, a, data[7], 22, 0xfd469501L); /* 8 */
        a = md5F(a, b, c, d, data[8], 7, 0x698098d8L); /* 9 */
        d = md5F(d, a, b, c, data[9], 12, 0x8b44f7afL); /* 10 */
        c = md5F(c, d, a, b, data[10], 17, 0xffff5bb1L); /* 11 */
        b = md5F(b, c, d, a, data[11], 22, 0x895cd7beL); /* 12 */
        a = md5F(a, b, c, d, data[12], 7, 0x6b901122L); /* 13 */
        d = md5F(d, a, b, c, data[13], 12, 0xfd987193L); /* 14 */
        c = md5F(c, d, a, b, data[14], 17, 0xa679438eL); /* 15 */
        b = md5F(b, c, d, a, data[15], 22, 0x49b40821L); /* 16 */

        /* Round Two */
        a = md5G(a, b, c, d, data[1], 5, 0xf61e2562L); /* 17 */
        // Each round reads the 16 words in its own order with its own shift amounts.
        d = md5G(d, a, b, c, data[6], 9, 0xc040b340L); /* 18 */
        c = md5G(c, d, a, b, data[11], 14, 0x265e5a51L); /* 19 */
        b = md5G(b, c, d, a, data[0], 20, 0xe9b6c7aaL); /* 20 */
        a = md5G(a, b, c, d, data[5], 5, 0xd62f105dL); /* 21 */
        d = md5G(d, a, b, c, data[10], 9, 0x02441453L); /* 22 */
        c = md5G(c, d, a, b, data[15], 14, 0xd8a1e681L); /* 23 */
        b = md5G(b, c, d, a, data[4], 20, 0xe7d3fbc8L); /* 24 */
        a = md5G(a, b, c, d, data[9], 5, 0x21e1cde6L); /* 25 */
        d = md5G(d, a, b, c, data[14], 9, 0xc33707d6L); /* 26 */
        c = md5G(c, d, a, b, data[3], 14, 0xf4d50d87L); /* 27 */
        b = md5G(b, c, d, a, data[8], 20, 0x455a14edL); /* 28 */
        a = md5G(a, b, c, d, data[13], 5, 0xa9e3e905L); /* 29 */
        d = md5G(d, a, b, c, data[2], 9, 0xfcefa3f8L); /* 30 */
        c = md5G(c, d, a, b, data[7], 14, 0x676f02d9L); /* 31 */
        b = md5G(b, c, d, a, data[12], 20, 0x8d2a4c8aL); /* 32 */

        /* Round Three */
        a = md5H(a, b, c, d, data[5], 4, 0xfffa3942L); /* 33 */
        d = md5H(d, a, b, c, data[8], 11, 0x8771f681L); /* 34 */
        c = md5H(c, d, a, b, data[11], 16, 0x6d9d6122L); /* 35 */
        b = md5H(b, c, d, a, data[14], 23, 0xfde5380cL); /* 36 */
        a = md5H(a, b, c, d, data[1], 4, 0xa4beea44L); /* 37 */
        d = md5H(d, a, b, c, data[4], 11, 0x4bdecfa9L); /* 38 */
        c = md5H(c, d, a, b, data[7], 16, 0xf6bb4b60L); /* 39 */
        b = md5H(b, c, d, a, data[10], 23, 0xbebfbc70L); /* 40 */
        a = md5H(a, b, c, d, data[13], 4, 0x289b7ec6L); /* 41 */
        d = md5H(d, a, b, c, data[0], 11, 0xeaa127faL); /* 42 */
        c = md5H(c, d, a, b, data[3], 16, 0xd4ef3085L); /* 43 */
        b = md5H(b, c, d, a, data[6], 23, 0x04881d05L); /* 44 */
        a = md5H(a, b, c, d, data[9], 4, 0xd9d4d039L); /* 45 */
        d = md5H(d, a, b, c, data[12], 11, 0xe6db99e5L); /* 46 */
        c = md5H(c, d, a, b, data[15], 16, 0x1fa27cf8L); /* 47 */
        b = md5H(b, c, d, a, data[2], 23, 0xc4ac5665L); /* 48 */

        /* Round Four */
        a = md5I(a, b, c, d, data[0], 6, 0xf4292244L); /* 49 */
        d = md5I(d, a, b, c, data[7], 10, 0x432aff97L); /* 50 */
        c = md5I(c, d, a, b, data[14], 15, 0xab9423a7L); /* 51 */
        b = md5I(b, c, d, a, data[5], 21, 0xfc93a039L); /* 52 */
        a = md5I(a, b, c, d, data[12], 6, 0x655b59c3L); /* 53 */
        d = md5I(d, a, b, c, data[3], 10, 0x8f0ccc92L); /* 54 */
        c = md5I(c, d, a, b, data[10], 15, 0xffeff47dL); /* 55 */
        b = md5I(b, c, d, a, data[1], 21, 0x85845dd1L); /* 56 */
        a = md5I(a, b, c, d, data[8], 6, 0x6fa87e4fL); /* 57 */
        d = md5I(d, a, b, c, data[15], 10, 0xfe2ce6e0L); /* 58 */
        c = md5I(c, d, a, b, data[6], 15, 0xa3014314L); /* 59 */
        b = md5I(b, c, d, a, data[13], 21, 0x4e0811a1L); /* 60 */
        a = md5I(a, b, c, d, data[4], 6, 0xf7537e82L); /* 61 */
        d = md5I(d, a, b, c, data[11], 10, 0xbd3af235L); /* 62 */
        c = md5I(c, d, a, b, data[2], 15, 0x2ad7d2bbL); /* 63 */
        b = md5I(b, c, d, a, data[9], 21, 0xeb86d391L); /* 64 */

        // Finally update current state of context
        state[0] += a;
        // Adding the block result into the previous state, modulo 2^32, makes each state depend on
        // every block so far.
        state[0] &= 0xffffffffL;
        state[1] += b;
        state[1] &= 0xffffffffL;
        state[2] += c;
        state[2] &= 0xffffffffL;
        state[3] += d;
        state[3] &= 0xffffffffL;

        return;
    }

    /**
     * Reset Method: Resets current MessageDigest object
     */

    void reset() {
        // Only count and state are reset; the buffer keeps old bytes, which are overwritten before
        // use because the position restarts at 0.
        count = 0;
        state[0] = 0x67452301L; // Setup Initial State
        state[1] = 0xefcdab89L;
        state[2] = 0x98badcfeL;
        state[3] = 0x10325476L;
    }

    /**
     * Digest Method: generates the message digest value from current data
     */

    byte[] digest() {
        // Local values
        long bits[] = new long[16]; // Context as 16 32 bit Words
        byte digits[] = new byte[16]; // Message Digest
        int ctrIdx, dataIdx, padWrds;

        // Save message length in bits
        bits[15] = count >> 32;
        // The length is taken before padding because update() also adds the padding bytes to
        // count.
        bits[14] = count & 0xffffffffL;

        // Add Necessary Padding
        ctrIdx = (int) ((count >> 3) & 0x3f);
        // Pads so the position lands on 56, leaving 8 bytes for the length: 3 bytes pads 53; 60
        // bytes pads 60, crossing 64 to transform once and ending at 56.
        if (ctrIdx < 56) {
            // Padding always has at least one byte, so the leading 0x80 is always written.
            this.update(padding, 0, 56 - ctrIdx);
        } else {
            this.update(padding, 0, 120 - ctrIdx);
        }

        // Rebuild context
        for (dataIdx = 0, ctrIdx = 0; ctrIdx < 14; ctrIdx++, dataIdx += 4) {
            // Only words 0 to 13 come from the buffer; words 14 and 15 keep the saved bit length.
            bits[ctrIdx] = (((long) buffer[dataIdx + 3] & 0xffL) << 24 | ((long) buffer[dataIdx + 2] & 0xffL) << 16
                    | ((long) buffer[dataIdx + 1] & 0xffL) << 8 | (long) buffer[dataIdx] & 0xffL);
        }

        // Update Context with final values
        this.transform(bits);

        // Copy values into byte array digest
        for (dataIdx = 0; dataIdx < 4; dataIdx++) {
            // Each state word is written low byte first.
            digits[dataIdx * 4] = (byte) (0xffL & state[dataIdx]);
            digits[dataIdx * 4 + 1] = (byte) (0xffL & (state[dataIdx] >> 8));
            digits[dataIdx * 4 + 2] = (byte) (0xffL & (state[dataIdx] >> 16));
            digits[dataIdx * 4 + 3] = (byte) (0xffL & (state[dataIdx] >> 24));
        }

        // Reset value and Return calculated digest
        this.reset();
        return digits;
    }

    /**
     * Update Method: Digest block of data from indexed offset and length
     */

    void update(byte data[], int offset, int length) {
        // Local values
        int bufIdx, dataIdx, ctrIdx;
        long bits[] = new long[16];

        // The start position must be read before count grows.
        bufIdx = (int) ((count >> 3) & 0x3F);

        // Update Count
        count += ((long) length << 3);

        // Copy data into buffer, transforming each full 64-byte block
        for (dataIdx = 0; dataIdx < length; dataIdx++) {
            // Once 64 bytes are in the buffer, they are decoded into 16 words and transformed, and
            // the position restarts at 0.
            buffer[bufIdx++] = data[offset + dataIdx];
            if (bufIdx == 64) {
                for (ctrIdx = 0, bufIdx = 0; ctrIdx < 16; ctrIdx++, bufIdx += 4) {
                    // & 0xffL undoes Java's sign extension of bytes, so the byte -1 adds 0xff
                    // rather than all-ones bits.
                    bits[ctrIdx] = (((long) buffer[bufIdx + 3] & 0xffL) << 24 | ((long) buffer[bufIdx + 2] & 0xffL) << 16
                            | ((long) buffer[bufIdx + 1] & 0xffL) << 8 | (long) buffer[bufIdx] & 0xffL);
                }
                this.transform(bits);
                bufIdx = 0;
            }
        }

        return;
    }

    /**
     * Update Method: Digest block of data
     */

    void update(byte data[]) {
        // A null array throws NullPointerException here, on data.length.
        this.update(data, 0, data.length);
    }

    /** Construct an MD5 encoder and initialize with a 0 count */

    MD5Digest() {
        int idx;

        this.reset();

        // The padding starts with one 0x80 byte followed by zeros.
        padding[0] = (byte) 0x80; // Initialize Padding bytes

        for (idx = 1; idx < 64; idx++) {
            padding[idx] = 0;
        }
    }
}
