/*
 * Computes MD5 digests incrementally. update gathers input into 64-byte blocks and runs transform
 * on each full block. finish pads the message, appends its bit length, returns the 16-byte digest
 * and resets the instance for reuse. The four chaining words are 32-bit values held in longs and
 * masked with 0xFFFFFFFF after each sum, as Java has no unsigned int. padBuffer both counts bits
 * and gives the fill level of buffer, so reset must run before the first update, which the
 * constructor ensures.
 */
package com.pelrara.sametime.auth;

/**
 * <p>Title: An implementation of the MD5 message digest algorithm</p>
 */
class Md5Digest extends Digest {
        
        /**
         * Total input length in bits, i.e. bytes times 8; bits 3 to 8 give the count of bytes
         * waiting in buffer. Example: after 70 bytes it holds 560, and (560 >> 3) & 0x3F = 6, one
         * 64-byte block having been transformed.
         */
        private long padBuffer;

        /**
         * Chaining values A to D, each kept below 2^32; reset loads the standard MD5 start values.
         */
        private long[] state = new long[4];

        /**
         * Padding source, 0x80 followed by 63 zero bytes; filled by the constructor and only read
         * by finish.
         */
        private byte[] block = null;
        /**
         * Partial block not yet transformed; bytes past the current fill level are leftovers that
         * are never read.
         */
        private byte [] buffer = new byte[64];

        /**
         * Round 4 step: adds c ^ (b | ~d), the message word and the constant to a, masks to 32
         * bits, rotates left by iParam and adds b. The rotation works because the value was masked
         * first, so >> brings in no sign bits; the bits the << pushes above 32 are removed by the
         * final mask.
         */
        private long roundI(long iArg1, long iArg2, long iArg3, long iArg4,
                        long lArg, int iParam, long a) {
                long iArg1a = iArg1 + ((iArg3 ^ (iArg2 | (~iArg4))) + lArg + a)
                                & 0xFFFFFFFFL;
                long iArg1b = (iArg1a << iParam) | (iArg1a >> (32 - iParam));

                return (iArg1b + iArg2) & 0xFFFFFFFFL;
        }

        /**
         * Round 3 step using b ^ c ^ d, with the same add, mask, rotate and add as roundI.
         */
        private long roundH(long iArg1, long iArg2, long iArg3, long iArg4,
                        long lArg, int iParam, long a) {
                long iArg1a = iArg1 + ((iArg2 ^ iArg3 ^ iArg4) + lArg + a)
                                & 0xFFFFFFFFL;
                long iArg1b = (iArg1a << iParam) | (iArg1a >> (32 - iParam));

                return (iArg1b + iArg2) & 0xFFFFFFFFL;
        }

        /**
         * Round 2 step using (b & d) | (c & ~d).
         */
        private long roundG(long iArg1, long iArg2, long iArg3, long iArg4,
                        long lArg, int iParam, long a) {
                long iArg1a = iArg1 + (((iArg2 & iArg4) | (iArg3 & (~iArg4))) + lArg + a)
                                & 0xFFFFFFFFL;
                long iArg1b = (iArg1a << iParam) | (iArg1a >> (32 - iParam));

                return (iArg1b + iArg2) & 0xFFFFFFFFL;
        }

        /**
         * Round 1 step using (b & c) | (~b & d), which picks each bit from c or d according to b.
         */
        private long roundF(long iArg1, long iArg2, long iArg3, long iArg4,
                        long lArg, int iParam, long a) {
                long iArg1a = iArg1 + (((iArg2 & iArg3) | ((~iArg2) & iArg4)) + lArg + a)
                                & 0xFFFFFFFFL;
                long iArg1b = (iArg1a << iParam) | (iArg1a >> (32 - iParam));

                return (iArg1b + iArg2) & 0xFFFFFFFFL;

        }

        /**
         * Mixes one 16-word block into state through 64 steps, four rounds of 16 with the word
         * order, shift amounts and constants MD5 fixes; a to d swap roles from step to step.
         */
        private void transform(long lArg[]) {
                long a = state[0];
                long b = state[1];
                long c = state[2];
                long d = state[3];

                // Round 1
                a = roundF(a, b, c, d, lArg[0], 7, 3614090360L);
                d = roundF(d, a, b, c, lArg[1], 12, 3905402710L);
                c = roundF(c, d, a, b, lArg[2], 17, 606105819);
                b = roundF(b, c, d, a, lArg[3], 22, 3250441966L);
                a = roundF(a, b, c, d, lArg[4], 7, 4118548399L);
                d = roundF(d, a, b, c, lArg[5], 12, 1200080426);
                c = roundF(c, d, a, b, lArg[6], 17, 2821735955L);
                b = roundF(b, c, d, a, lArg[7], 22, 4249261313L);
                a = roundF(a, b, c, d, lArg[8], 7, 1770035416);
                d = roundF(d, a, b, c, lArg[9], 12, 2336552879L);
                c = roundF(c, d, a, b, lArg[10], 17, 4294925233L);
                b = roundF(b, c, d, a, lArg[11], 22, 2304563134L);
                a = roundF(a, b, c, d, lArg[12], 7, 1804603682);
                d = roundF(d, a, b, c, lArg[13], 12, 4254626195L);
                c = roundF(c, d, a, b, lArg[14], 17, 2792965006L);
                b = roundF(b, c, d, a, lArg[15], 22, 1236535329);

                // Round 2
                a = roundG(a, b, c, d, lArg[1], 5, 4129170786L);
                d = roundG(d, a, b, c, lArg[6], 9, 3225465664L);
                c = roundG(c, d, a, b, lArg[11], 14, 643717713);
                b = roundG(b, c, d, a, lArg[0], 20, 3921069994L);
                a = roundG(a, b, c, d, lArg[5], 5, 3593408605L);
                d = roundG(d, a, b, c, lArg[10], 9, 38016083);
                c = roundG(c, d, a, b, lArg[15], 14, 3634488961L);
                b = roundG(b, c, d, a, lArg[4], 20, 3889429448L);
                a = roundG(a, b, c, d, lArg[9], 5, 568446438);
                d = roundG(d, a, b, c, lArg[14], 9, 3275163606L);
                c = roundG(c, d, a, b, lArg[3], 14, 4107603335L);
                b = roundG(b, c, d, a, lArg[8], 20, 1163531501);
                a = roundG(a, b, c, d, lArg[13], 5, 2850285829L);
                d = roundG(d, a, b, c, lArg[2], 9, 4243563512L);
                c = roundG(c, d, a, b, lArg[7], 14, 1735328473);
                b = roundG(b, c, d, a, lArg[12], 20, 2368359562L);

                // Round 3
                a = roundH(a, b, c, d, lArg[5], 4, 4294588738L);
                d = roundH(d, a, b, c, lArg[8], 11, 2272392833L);
                c = roundH(c, d, a, b, lArg[11], 16, 1839030562);
                b = roundH(b, c, d, a, lArg[14], 23, 4259657740L);
                a = roundH(a, b, c, d, lArg[1], 4, 2763975236L);
                d = roundH(d, a, b, c, lArg[4], 11, 1272893353);
                c = roundH(c, d, a, b, lArg[7], 16, 4139469664L);
                b = roundH(b, c, d, a, lArg[10], 23, 3200236656L);
                a = roundH(a, b, c, d, lArg[13], 4, 681279174);
                d = roundH(d, a, b, c, lArg[0], 11, 3936430074L);
                c = roundH(c, d, a, b, lArg[3], 16, 3572445317L);
                b = roundH(b, c, d, a, lArg[6], 23, 76029189);
                a = roundH(a, b, c, d, lArg[9], 4, 3654602809L);
                d = roundH(d, a, b, c, lArg[12], 11, 3873151461L);
                c = roundH(c, d, a, b, lArg[15], 16, 530742520);
                b = roundH(b, c, d, a, lArg[2], 23, 3299628645L);

                // Round 4
                a = roundI(a, b, c, d, lArg[0], 6, 4096336452L);
                d = roundI(d, a, b, c, lArg[7], 10, 1126891415);
                c = roundI(c, d, a, b, lArg[14], 15, 2878612391L);
                b = roundI(b, c, d, a, lArg[5], 21, 4237533241L);
                a = roundI(a, b, c, d, lArg[12], 6, 1700485571);
                d = roundI(d, a, b, c, lArg[3], 10, 2399980690L);
                c = roundI(c, d, a, b, lArg[10], 15, 4293915773L);
                b = roundI(b, c, d, a, lArg[1], 21, 2240044497L);
                a = roundI(a, b, c, d, lArg[8], 6, 1873313359);
                d = roundI(d, a, b, c, lArg[15], 10, 4264355552L);
                c = roundI(c, d, a, b, lArg[6], 15, 2734768916L);
                b = roundI(b, c, d, a, lArg[13], 21, 1309151649);
                a = roundI(a, b, c, d, lArg[4], 6, 4149444226L);
                d = roundI(d, a, b, c, lArg[11], 10, 3174756917L);
                c = roundI(c, d, a, b, lArg[2], 15, 718787259);
                b = roundI(b, c, d, a, lArg[9], 21, 3951481745L);

                // Adding the block result to the prior chaining value links blocks together; the
                // mask keeps each word below 2^32.
                state[0] += a;
                state[0] = state[0] & 0xFFFFFFFFL;
                state[1] += b;
                state[1] = state[1] & 0xFFFFFFFFL;
                state[2] += c;
                state[2] = state[2] & 0xFFFFFFFFL;
                state[3] += d;
                state[3] = state[3] & 0xFFFFFFFFL;
        }

        /**
         * Clears the bit count and reloads the start values; buffer needs no clearing because the
         * count now says it is empty.
         */
        void reset() {
                padBuffer = 0;
                state[0] = 1732584193L;
                state[1] = 4023233417L;
                state[2] = 2562383102L;
                state[3] = 271733878L;
        }

        /**
         * Pads to 56 bytes mod 64, adds the 64-bit length, transforms the last block and writes
         * the four state words little-endian, A first.
         */
        byte[] finish() {
                long pBlock[] = new long [16];
                byte pBuffer[] = new byte[16];
                int iBase = 0;

                // The length is captured before padding because the padding update below also
                // advances padBuffer; the low 32 bits go in word 14 and the high bits in word 15.
                pBlock[14] = (padBuffer & 0xFFFFFFFFL);
                pBlock[15] = (padBuffer >> 32);

                // iBase is the fill of buffer; padding brings it to 56, leaving 8 bytes for the
                // length. Example: 10 waiting bytes take 56 - 10 = 46 padding bytes. 60 take 120 -
                // 60 = 60: four complete and transform the current block, and 56 refill it.
                // Exactly 56 takes 64, a whole extra block.
                iBase = (int) (padBuffer >> 3) & 0x3F;
                if (iBase < 56) {
                        update(block, 0, 56 - iBase);
                } else {
                        update(block, 0, 120 - iBase);
                }

                int a = 0;
                int b = 0;

                // Only words 0 to 13 come from buffer; 14 and 15 already hold the length, so the
                // last 8 buffer bytes are not read.
                while (a < 14) {
                        pBlock[a] = ((long) (buffer[b + 3] & 0xFF) << 24)
                                        | ((long) (buffer[b + 2] & 0xFF) << 16)
                                        | ((long) (buffer[b + 1] & 0xFF) << 8)
                                        | ((long) (buffer[b] & 0xFF));
                        a++;
                        b += 4;
                }

                transform(pBlock);

                for (int i = 0; i < 4; i++) {
                        pBuffer[(i * 4)] = (byte) (state[i] & 0xFF);
                        pBuffer[(i * 4) + 1] = (byte) ((state[i] >> 8) & 0xFF);
                        pBuffer[(i * 4) + 2] = (byte) ((state[i] >> 16) & 0xFF);
                        pBuffer[(i * 4) + 3] = (byte) ((state[i] >> 24) & 0xFF);
                }

                // Resetting after output lets the same instance start a new digest right away.
                reset();

                return pBuffer;
        }

        /**
         * Appends iArg2 bytes of bArg from offset iArg1. iKntr resumes at the fill level, and each
         * time it reaches 64 the block is decoded, transformed and the fill restarts at 0; a
         * length of 0 changes nothing.
         */
        void update(byte bArg[], int iArg1, int iArg2) {
                int iKntr = (int) (padBuffer >> 3) & 0x3f;

                padBuffer += ((long) iArg2 << 3);

                for (int i = 0; i < iArg2; i++) {
                        buffer[iKntr++] = bArg[iArg1 + i];
                        if (iKntr == 64) {
                                long lArg[] = new long[16];
                                int a = 0;
                                int b = 0;

                                while (a < 16) {
                                        // Little-endian decoding: the first byte is lowest, e.g.
                                        // bytes 01 02 03 04 give 0x04030201.
                                        lArg[a] = ((long) (buffer[b + 3] & 0xFF) << 24)
                                                        | ((long) (buffer[b + 2] & 0xFF) << 16)
                                                        | ((long) (buffer[b + 1] & 0xFF) << 8)
                                                        | ((long) (buffer[b] & 0xFF));
                                        a++;
                                        b += 4;
                                }

                                transform(lArg);
                                iKntr = 0;
                        }
                }
        }

        /**
         * Whole-array form; a null array throws NullPointerException on bArg.length.
         */
        void update(byte bArg[]) {
                update(bArg, 0, bArg.length);
                return;
        }

        /**
         * Builds the padding block and calls reset, so a new instance is ready for update.
         */
        Md5Digest() {
                buffer = new byte[64];
                block = new byte[64];
                reset();
                block[0] = (byte) 0x80;
                for (int i = 1; i < 64; i++) {
                        block[i] = 0;
                }
        }
        
}
