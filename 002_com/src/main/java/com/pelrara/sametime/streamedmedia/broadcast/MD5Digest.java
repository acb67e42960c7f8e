/*
 * Computes an MD5 hash incrementally. Callers feed bytes through update, which copies them into a
 * 64-byte block buffer and runs transform on each full block. digest then pads the message,
 * appends its bit length, runs the last transform and emits the four state words as 16
 * little-endian bytes. The 32-bit words are held in longs and masked with 0xFFFFFFFF after
 * additions so arithmetic wraps as unsigned 32-bit. digest resets the object, so one instance can
 * hash one message after another.
 */
package com.pelrara.sametime.streamedmedia.broadcast;

class MD5Digest extends Digest {
    /**
     * Four 32-bit chaining words, each kept in the low half of a long.
     */
    private long[] state;
    /**
     * Total message length in bits, not bytes; (count >> 3) & 0x3F gives the current position in
     * the block buffer.
     */
    private long count;
    /**
     * Partial block awaiting transform; only the first (count / 8 mod 64) bytes are meaningful.
     */
    private byte[] buffer;
    /**
     * Holds 0x80 followed by 63 zero bytes, the source of the padding that digest appends.
     */
    private byte[] padding;

    /**
     * Fourth-round step: adds c xor (b or not d), the message word and the constant to a, rotates
     * left by s and adds b. The bits above 32 produced by ~d or by the shift are discarded by the
     * masks, and they never affect the low 32 bits.
     */
    private long roundI(long a, long b, long c, long d, long x, int s, long t) {
        long m = (a + ((c ^ (b | ~d)) + x + t)) & 0xFFFFFFFFL;
        return (((m << s) | (m >> (32 - s))) + b) & 0xFFFFFFFFL;
    }

    /**
     * Third-round step using b xor c xor d, with the same add, rotate and add-b pattern as the
     * other steps.
     */
    private long roundH(long a, long b, long c, long d, long x, int s, long t) {
        long m = (a + ((b ^ c ^ d) + x + t)) & 0xFFFFFFFFL;
        return (((m << s) | (m >> (32 - s))) + b) & 0xFFFFFFFFL;
    }

    /**
     * Second-round step that takes bits of b where d is set and bits of c elsewhere.
     */
    private long roundG(long a, long b, long c, long d, long x, int s, long t) {
        long m = (a + (((b & d) | (c & ~d)) + x + t)) & 0xFFFFFFFFL;
        return (((m << s) | (m >> (32 - s))) + b) & 0xFFFFFFFFL;
    }

    /**
     * First-round step that takes bits of c where b is set and bits of d elsewhere.
     */
    private long roundF(long a, long b, long c, long d, long x, int s, long t) {
        long m = (a + (((b & c) | (~b & d)) + x + t)) & 0xFFFFFFFFL;
        return (((m << s) | (m >> (32 - s))) + b) & 0xFFFFFFFFL;
    }

    /**
     * Mixes one 64-byte block, given as sixteen little-endian words, into state through 64 steps;
     * each step's word index, shift amount and constant must stay exactly as written or the output
     * stops being MD5.
     */
    private void transform(long[] buffer) {
        long a = state[0];
        long b = state[1];
        long c = state[2];
        long d = state[3];
        // round 1
        a = roundF(a, b, c, d, buffer[0], 7, 0xd76aa478L);
        d = roundF(d, a, b, c, buffer[1], 12, 0xe8c7b756L);
        c = roundF(c, d, a, b, buffer[2], 17, 0x242070dbL);
        b = roundF(b, c, d, a, buffer[3], 22, 0xc1bdceeeL);
        a = roundF(a, b, c, d, buffer[4], 7, 0xf57c0fafL);
        d = roundF(d, a, b, c, buffer[5], 12, 0x4787c62aL);
        c = roundF(c, d, a, b, buffer[6], 17, 0xa8304613L);
        b = roundF(b, c, d, a, buffer[7], 22, 0xfd469501L);
        a = roundF(a, b, c, d, buffer[8], 7, 0x698098d8L);
        d = roundF(d, a, b, c, buffer[9], 12, 0x8b44f7afL);
        c = roundF(c, d, a, b, buffer[10], 17, 0xffff5bb1L);
        b = roundF(b, c, d, a, buffer[11], 22, 0x895cd7beL);
        a = roundF(a, b, c, d, buffer[12], 7, 0x6b901122L);
        d = roundF(d, a, b, c, buffer[13], 12, 0xfd987193L);
        c = roundF(c, d, a, b, buffer[14], 17, 0xa679438eL);
        b = roundF(b, c, d, a, buffer[15], 22, 0x49b40821L);
        // round 2
        a = roundG(a, b, c, d, buffer[1], 5, 0xf61e2562L);
        d = roundG(d, a, b, c, buffer[6], 9, 0xc040b340L);
        c = roundG(c, d, a, b, buffer[11], 14, 0x265e5a51L);
        b = roundG(b, c, d, a, buffer[0], 20, 0xe9b6c7aaL);
        a = roundG(a, b, c, d, buffer[5], 5, 0xd62f105dL);
        d = roundG(d, a, b, c, buffer[10], 9, 0x02441453L);
        c = roundG(c, d, a, b, buffer[15], 14, 0xd8a1e681L);
        b = roundG(b, c, d, a, buffer[4], 20, 0xe7d3fbc8L);
        a = roundG(a, b, c, d, buffer[9], 5, 0x21e1cde6L);
        d = roundG(d, a, b, c, buffer[14], 9, 0xc33707d6L);
        c = roundG(c, d, a, b, buffer[3], 14, 0xf4d50d87L);
        b = roundG(b, c, d, a, buffer[8], 20, 0x455a14edL);
        a = roundG(a, b, c, d, buffer[13], 5, 0xa9e3e905L);
        d = roundG(d, a, b, c, buffer[2], 9, 0xfcefa3f8L);
        c = roundG(c, d, a, b, buffer[7], 14, 0x676f02d9L);
        b = roundG(b, c, d, a, buffer[12], 20, 0x8d2a4c8aL);
        // round 3
        a = roundH(a, b, c, d, buffer[5], 4, 0xfffa3942L);
        d = roundH(d, a, b, c, buffer[8], 11, 0x8771f681L);
        c = roundH(c, d, a, b, buffer[11], 16, 0x6d9d6122L);
        b = roundH(b, c, d, a, buffer[14], 23, 0xfde5380cL);
        a = roundH(a, b, c, d, buffer[1], 4, 0xa4beea44L);
        d = roundH(d, a, b, c, buffer[4], 11, 0x4bdecfa9L);
        c = roundH(c, d, a, b, buffer[7], 16, 0xf6bb4b60L);
        b = roundH(b, c, d, a, buffer[10], 23, 0xbebfbc70L);
        a = roundH(a, b, c, d, buffer[13], 4, 0x289b7ec6L);
        d = roundH(d, a, b, c, buffer[0], 11, 0xeaa127faL);
        c = roundH(c, d, a, b, buffer[3], 16, 0xd4ef3085L);
        b = roundH(b, c, d, a, buffer[6], 23, 0x04881d05L);
        a = roundH(a, b, c, d, buffer[9], 4, 0xd9d4d039L);
        d = roundH(d, a, b, c, buffer[12], 11, 0xe6db99e5L);
        c = roundH(c, d, a, b, buffer[15], 16, 0x1fa27cf8L);
        b = roundH(b, c, d, a, buffer[2], 23, 0xc4ac5665L);
        // round 4
        a = roundI(a, b, c, d, buffer[0], 6, 0xf4292244L);
        d = roundI(d, a, b, c, buffer[7], 10, 0x432aff97L);
        c = roundI(c, d, a, b, buffer[14], 15, 0xab9423a7L);
        b = roundI(b, c, d, a, buffer[5], 21, 0xfc93a039L);
        a = roundI(a, b, c, d, buffer[12], 6, 0x655b59c3L);
        d = roundI(d, a, b, c, buffer[3], 10, 0x8f0ccc92L);
        c = roundI(c, d, a, b, buffer[10], 15, 0xffeff47dL);
        b = roundI(b, c, d, a, buffer[1], 21, 0x85845dd1L);
        a = roundI(a, b, c, d, buffer[8], 6, 0x6fa87e4fL);
        d = roundI(d, a, b, c, buffer[15], 10, 0xfe2ce6e0L);
        c = roundI(c, d, a, b, buffer[6], 15, 0xa3014314L);
        b = roundI(b, c, d, a, buffer[13], 21, 0x4e0811a1L);
        a = roundI(a, b, c, d, buffer[4], 6, 0xf7537e82L);
        d = roundI(d, a, b, c, buffer[11], 10, 0xbd3af235L);
        c = roundI(c, d, a, b, buffer[2], 15, 0x2ad7d2bbL);
        b = roundI(b, c, d, a, buffer[9], 21, 0xeb86d391L);

        // Adds the block result back into the chaining values, wrapping each sum to 32 bits.
        state[0] += a;
        state[0] &= 0xFFFFFFFFL;
        state[1] += b;
        state[1] &= 0xFFFFFFFFL;
        state[2] += c;
        state[2] &= 0xFFFFFFFFL;
        state[3] += d;
        state[3] &= 0xFFFFFFFFL;
    }

    /**
     * Restores MD5's initial chaining values and zeroes the bit count; the block buffer keeps its
     * old bytes, but because the position is derived from count, they are overwritten before they
     * are read again.
     */
    void reset() {
        count = 0L;
        state[0] = 0x67452301L;
        state[1] = 0xEFCDAB89L;
        state[2] = 0x98BADCFEL;
        state[3] = 0x10325476L;
    }

    /**
     * Finishes the hash. Padding brings the buffered position to 56: with 3 bytes buffered it adds
     * 53 bytes (0x80, then zeros); at position 60 it adds 60, the first 4 completing a block that
     * update transforms and the other 56 refilling the buffer. Returns a new 16-byte array and
     * resets the instance.
     */
    byte[] digest() {
        long[] myBuffer = new long[16];
        byte[] bDigest = new byte[16];

        // The length words are taken before padding because the padding update below advances
        // count; for a 3-byte message count is 24, so word 14 is 24 and word 15 is 0.
        myBuffer[14] = (count & 0xFFFFFFFFL);
        myBuffer[15] = (count >> 32);
        // get index [0-63]
        int index = (int)((count >> 3) & 0x3FL);
        // pad so that the buffer holds 56 bytes before the length words
        if (index < 56)
            update(padding, 0, 56 - index);
        else
            update(padding, 0, 120 - index);
        // pack the first 56 buffered bytes into 32-bit longs - little endian style
        int j = 0;
        // Only 14 words come from the buffer, since words 14 and 15 already hold the bit length.
        for (index = 0; index < 14; index++) {
            // Little-endian packing: the bytes 0x01, 0x02, 0x03, 0x04 give the word 0x04030201.
            myBuffer[index] = (((long)(buffer[j+3] & 0xFF)) << 24) |
                (((long)(buffer[j+2] & 0xFF)) << 16) |
                (((long)(buffer[j+1] & 0xFF)) << 8) |
                           (buffer[j] & 0xFF);
            j = j + 4;
        }
        // process the buffer of 32-bit longs
        transform(myBuffer);
        // convert state to 16 bytes -32 bit values - use little endian byte order
        for (int i = 0; i < 4; i++) {
            // Writes each state word with its low byte first.
            bDigest[i*4] = (byte)(state[i] & 0xFF);
            bDigest[i*4+1] = (byte)((state[i] >> 8) & 0xFF);
            bDigest[i*4+2] = (byte)((state[i] >> 16) & 0xFF);
            bDigest[i*4+3] = (byte)((state[i] >> 24) & 0xFF);
        }
        // reset and clear for new digest
        reset();
        return(bDigest);
    }

    /**
     * Appends length bytes from bytes, starting at offset, which must both lie within the array.
     * count is advanced up front, so its old value gives the buffer position. Each time the buffer
     * reaches 64 bytes it is packed and transformed, and filling restarts at 0.
     */
    void update(byte[] bytes, int offset, int length) {
        // calc current buffer index -- indexToBuffer=[0..63]
        // loop over the input, placing bytes into buffer[indexToBuffer]
        long bitLength = length;
        // get current index -- as x=[0..63]
        int indexToBuffer = (int)((count >> 3) & 0x3FL);
        // Converts the byte length to bits; 10 bytes add 80 to count.
        count += (bitLength << 3);

        for (int i = 0; i < length; i++) {
            buffer[indexToBuffer++] = bytes[offset + i];
            // when we fill the buffer, shrink to 32-bit and transform
            if (indexToBuffer ==64) {
                int j = 0;
                // A new word array is built for each block and packed the same way as the final
                // block in digest.
                long[] d = new long[16];

                for (int k = 0; k < 16; k++) {
                    d[k] = (((long)(buffer[j+3] & 0xFF)) << 24) |
                        (((long)(buffer[j+2] & 0xFF)) << 16) |
                        (((long)(buffer[j+1] & 0xFF)) << 8) |
                               (buffer[j] & 0xFF);
                    j = j + 4;
                }

                transform(d);
                // The next input byte goes to the start of the emptied buffer.
                indexToBuffer = 0;
            }
        }
    }

    /**
     * Hashes the whole array.
     */
    void update(byte[] bytes) {
        update(bytes, 0, bytes.length);
    }

    MD5Digest() {
        state = new long[4];       // state
        count = 0L;                // number of bits processed
        buffer = new byte[64];     // input buffer
        padding = new byte[64];    // buffer used for padding
        // Initialize the state
        reset();
        // The leading 1-bit of MD5 padding; the loop keeps the other 63 bytes zero.
        padding[0] = (byte)128;
        for (int i = 1; i < 64; i++)
            padding[i] = 0;
    }
}
