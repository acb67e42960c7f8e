package com.pelrara.sametime.core.util.enc;

import com.pelrara.sametime.core.util.Debug;

/**
 * Cipher on 8-byte blocks in CBC mode with padding. Mode 0 encrypts and any other mode decrypts.
 * The IV carries over between doFinal calls, so each call continues the chain from the last block
 * until init runs again.
 */
public class RC2Cipher
{
    private int mode;
    private short expandedKey[];
    private byte iv[];
    public static final byte Default_IV[];
    private static final byte substitutionTable[];

    /**
     * The argument is ignored; every call returns a new cipher in encrypt mode with no key set.
     */
    public static RC2Cipher getInstance(String s)
    {
        return new RC2Cipher();
    }

    /**
     * Decrypts with a key fitted to exactly keyLength bytes. A longer key keeps its last keyLength
     * bytes; a shorter one is padded with zeros in front. With keyLength 5, a 3-byte key becomes
     * 00 00 k0 k1 k2.
     */
    public static byte[] decryptOT(byte data[], byte key[], int keyLength)
    {
        byte paddedKey[] = new byte[keyLength];
        int j = 0;
        do
        {
            if (j >= paddedKey.length)
                break;
            paddedKey[j] = 0;
            j++;
        } while (true);
        // Right-align the last keyLength bytes of the key.
        int offset = keyLength >= key.length ? 0 : key.length - keyLength;
        int count = keyLength >= key.length ? key.length : keyLength;
        System.arraycopy(key, offset, paddedKey, keyLength - count, count);
        RC2Cipher cipher = new RC2Cipher();
        cipher.init(1, paddedKey);
        return cipher.doFinal(data);
    }

    /**
     * Expands the key to 64 16-bit words and resets the IV. Keys over 128 bytes use their first
     * 128. A null or empty key only logs and leaves mode, key and IV unchanged.
     */
    public void init(int mode, byte key[])
    {
        if (key == null || key.length == 0)
        {
            Debug.println("RC2Cipher: invalid key");
            return;
        }
        this.mode = mode;
        int j = key.length <= 128 ? key.length : 128;
        byte buffer[] = new byte[128];
        System.arraycopy(key, 0, buffer, 0, j);
        int k = 0;
        // Each byte past the key comes from the table, using the previous byte and the byte
        // key-length positions back. With a 16-byte key, byte 16 comes from bytes 15 and 0. The &
        // 0xff keeps the signed sum inside 0 to 255.
        for (int l = j; l < 128; l++)
        {
            buffer[l] = substitutionTable[(buffer[l - 1] + buffer[k]) & 0xff];
            k++;
        }

        // After the fill, only byte 0 goes through the table a second time.
        buffer[0] = substitutionTable[buffer[0] & 0xff];
        int i = 0;
        do
        {
            if (i >= 64)
                break;
            // Pairs are little-endian: byte 2i is the low half. The & 0xff stops the low byte from
            // sign-extending; the high byte's extra bits drop out in the short cast.
            expandedKey[i] = (short)(((short)buffer[2 * i] & 0xff) + ((short) buffer[2 * i + 1] << 8));
            i++;
        } while (true);
        // Each init restarts the chain from Default_IV.
        System.arraycopy(Default_IV, 0, iv, 0, 8);
    }

    /**
     * Inverse of encryptBlock. Rounds run from 15 down to 0 and rotate right. The extra key step
     * is undone right after rounds 11 and 5, matching the step encryption adds after rounds 10 and
     * 4.
     */
    private void decryptBlock(byte data[], int i)
    {
        short r3 = (short)((data[i + 7] << 8) + (data[i + 6] & 0xff));
        short r2 = (short)((data[i + 5] << 8) + (data[i + 4] & 0xff));
        short r1 = (short)((data[i + 3] << 8) + (data[i + 2] & 0xff));
        short r0 = (short)((data[i + 1] << 8) + (data[i] & 0xff));
        int j = 15;
        do
        {
            // Rotates right by 5 within 16 bits; the mask drops the sign bits that >> carries in.
            r3 = (short)((r3 << 11) + (r3 >> 5 & 2047));
            r3 = (short)(r3 - ((r0 & ~r2) + (r1 & r2) + expandedKey[4 * j + 3]));
            r2 = (short)((r2 << 13) + (r2 >> 3 & 8191));
            r2 = (short)(r2 - ((r3 & ~r1) + (r0 & r1) + expandedKey[4 * j + 2]));
            r1 = (short)((r1 << 14) + (r1 >> 2 & 16383));
            r1 = (short)(r1 - ((r2 & ~r0) + (r3 & r0) + expandedKey[4 * j + 1]));
            r0 = (short)((r0 << 15) + (r0 >> 1 & 32767));
            r0 = (short)(r0 - ((r1 & ~r3) + (r2 & r3) + expandedKey[4 * j]));
            if (j == 5 || j == 11)
            {
                // Undoes encryptBlock's four additions in reverse order, so each index comes from
                // a word that is already restored.
                r3 -= expandedKey[r2 & 63];
                r2 -= expandedKey[r1 & 63];
                r1 -= expandedKey[r0 & 63];
                r0 -= expandedKey[r3 & 63];
            }
        } while (--j >= 0);
        data[i] = (byte)r0;
        data[i + 1] = (byte)(r0 >> 8);
        data[i + 2] = (byte)r1;
        data[i + 3] = (byte)(r1 >> 8);
        data[i + 4] = (byte)r2;
        data[i + 5] = (byte)(r2 >> 8);
        data[i + 6] = (byte)r3;
        data[i + 7] = (byte)(r3 >> 8);
    }

    /**
     * Adds n bytes of value n, with n from 1 to 8; input that is already a multiple of 8 gains a
     * whole block. 13 bytes become 16, and the last 3 are each 3. Null or empty input returns
     * null.
     */
    private byte[] encryptData(byte input[])
    {
        if (input == null || input.length == 0)
        {
            Debug.println("RC2Cipher: invalid input");
            return null;
        }
        byte output[] = new byte[getPaddedLength(input.length)];
        System.arraycopy(input, 0, output, 0, input.length);
        for (int i = input.length; i < output.length; i++)
            output[i] = (byte)(output.length - input.length);

        // CBC mode: each block is chained with the previous ciphertext block.
        for (int j = 0; j < output.length; j += 8)
        {
            for (int k = 0; k < 8; k++)
                output[j + k] ^= iv[k];

            encryptBlock(output, j);
            // The ciphertext block becomes the next IV and stays in iv after the call.
            System.arraycopy(output, j, iv, 0, 8);
        }

        return output;
    }

    /**
     * Rounds down to a multiple of 8 and adds one block: 13 gives 16, 16 gives 24.
     */
    public int getPaddedLength(int i)
    {
        return (i & -8) + 8;
    }

    public int getBlockSize()
    {
        return 8;
    }

    public byte[] getIv()
    {
        // Returns the internal array, so a caller's changes alter the chain.
        return iv;
    }

    public void setIV(byte newIv[])
    {
        // newIv needs at least 8 bytes; only the first 8 are copied.
        System.arraycopy(newIv, 0, iv, 0, 8);
    }

    public byte[] doFinal(byte input[])
    {
        if (mode == 0)
            return encryptData(input);
        else
            return decryptData(input);
    }

    private void encryptBlock(byte data[], int i)
    {
        // Words are little-endian: data[i + 1] holds the high byte of r0.
        short r3 = (short)((data[i + 7] << 8) + (data[i + 6] & 0xff));
        short r2 = (short)((data[i + 5] << 8) + (data[i + 4] & 0xff));
        short r1 = (short)((data[i + 3] << 8) + (data[i + 2] & 0xff));
        short r0 = (short)((data[i + 1] << 8) + (data[i] & 0xff));
        int j = 0;
        do
        {
            r0 = (short)(r0 + ((r1 & ~r3) + (r2 & r3) + expandedKey[4 * j]));
            // Rotates left by 1 within 16 bits; >> 15 & 1 picks out the bit that wraps around.
            r0 = (short)((r0 << 1) + (r0 >> 15 & 1));
            r1 = (short)(r1 + ((r2 & ~r0) + (r3 & r0) + expandedKey[4 * j + 1]));
            r1 = (short)((r1 << 2) + (r1 >> 14 & 3));
            r2 = (short)(r2 + ((r3 & ~r1) + (r0 & r1) + expandedKey[4 * j + 2]));
            r2 = (short)((r2 << 3) + (r2 >> 13 & 7));
            r3 = (short)(r3 + ((r0 & ~r2) + (r1 & r2) + expandedKey[4 * j + 3]));
            r3 = (short)((r3 << 5) + (r3 >> 11 & 31));
            // After rounds 4 and 10, each word gains the key word chosen by the low 6 bits of the
            // word updated before it.
            if (j == 4 || j == 10)
            {
                r0 += expandedKey[r3 & 63];
                r1 += expandedKey[r0 & 63];
                r2 += expandedKey[r1 & 63];
                r3 += expandedKey[r2 & 63];
            }
        } while (++j < 16);
        data[i] = (byte)r0;
        data[i + 1] = (byte)(r0 >> 8);
        data[i + 2] = (byte)r1;
        data[i + 3] = (byte)(r1 >> 8);
        data[i + 4] = (byte)r2;
        data[i + 5] = (byte)(r2 >> 8);
        data[i + 6] = (byte)r3;
        data[i + 7] = (byte)(r3 >> 8);
    }

    /**
     * Fits the key the same way as decryptOT, then encrypts.
     */
    public static byte[] encryptOT(byte data[], byte key[], int keyLength)
    {
        byte paddedKey[] = new byte[keyLength];
        int j = 0;
        do
        {
            if (j >= paddedKey.length)
                break;
            paddedKey[j] = 0;
            j++;
        } while (true);
        int offset = keyLength >= key.length ? 0 : key.length - keyLength;
        int count = keyLength >= key.length ? key.length : keyLength;
        System.arraycopy(key, offset, paddedKey, keyLength - count, count);
        RC2Cipher cipher = new RC2Cipher();
        cipher.init(0, paddedKey);
        return cipher.doFinal(data);
    }

    public RC2Cipher()
    {
        mode = 0;
        expandedKey = new short[64];
        iv = new byte[8];
    }

    private byte[] decryptData(byte input[])
    {
        // Input must be a non-empty multiple of 8 bytes; anything else returns null.
        if (input == null || input.length == 0 || (input.length & 7) != 0)
        {
            Debug.println("RC2Cipher: invalid input");
            return null;
        }
        byte output[] = new byte[input.length];
        System.arraycopy(input, 0, output, 0, input.length);
        for (int i = 0; i < output.length; i += 8)
        {
            decryptBlock(output, i);
            for (int j = 0; j < 8; j++)
                output[i + j] ^= iv[j];

            // The next IV is the ciphertext block, taken from input because output now holds
            // plaintext.
            System.arraycopy(input, i, iv, 0, 8);
        }

        // The last byte gives the padding length; an out-of-range value yields an empty result.
        byte padding = output[output.length - 1];
        // A last byte of 3 in 16 bytes leaves 13.
        int k = padding >= 1 && padding <= 8 ? output.length - padding : 0;
        byte result[] = new byte[k];
        System.arraycopy(output, 0, result, 0, k);
        return result;
    }

    public static final int DECRYPT_MODE = 1;
    public static final int ENCRYPT_MODE = 0;

    /**
     * Table used only by key expansion; changing any entry changes every expanded key.
     */
    static
    {
        byte table[] = new byte[256];
        table[0] = -39;
        table[1] = 120;
        table[2] = -7;
        table[3] = -60;
        table[4] = 25;
        table[5] = -35;
        table[6] = -75;
        table[7] = -19;
        table[8] = 40;
        table[9] = -23;
        table[10] = -3;
        table[11] = 121;
        table[12] = 74;
        table[13] = -96;
        table[14] = -40;
        table[15] = -99;
        table[16] = -58;
        table[17] = 126;
        table[18] = 55;
        table[19] = -125;
        table[20] = 43;
        table[21] = 118;
        table[22] = 83;
        table[23] = -114;
        table[24] = 98;
        table[25] = 76;
        table[26] = 100;
        table[27] = -120;
        table[28] = 68;
        table[29] = -117;
        table[30] = -5;
        table[31] = -94;
        table[32] = 23;
        table[33] = -102;
        table[34] = 89;
        table[35] = -11;
        table[36] = -121;
        table[37] = -77;
        table[38] = 79;
        table[39] = 19;
        table[40] = 97;
        table[41] = 69;
        table[42] = 109;
        table[43] = -115;
        table[44] = 9;
        table[45] = -127;
        table[46] = 125;
        table[47] = 50;
        table[48] = -67;
        table[49] = -113;
        table[50] = 64;
        table[51] = -21;
        table[52] = -122;
        table[53] = -73;
        table[54] = 123;
        table[55] = 11;
        table[56] = -16;
        table[57] = -107;
        table[58] = 33;
        table[59] = 34;
        table[60] = 92;
        table[61] = 107;
        table[62] = 78;
        table[63] = -126;
        table[64] = 84;
        table[65] = -42;
        table[66] = 101;
        table[67] = -109;
        table[68] = -50;
        table[69] = 96;
        table[70] = -78;
        table[71] = 28;
        table[72] = 115;
        table[73] = 86;
        table[74] = -64;
        table[75] = 20;
        table[76] = -89;
        table[77] = -116;
        table[78] = -15;
        table[79] = -36;
        table[80] = 18;
        table[81] = 117;
        table[82] = -54;
        table[83] = 31;
        table[84] = 59;
        table[85] = -66;
        table[86] = -28;
        table[87] = -47;
        table[88] = 66;
        table[89] = 61;
        table[90] = -44;
        table[91] = 48;
        table[92] = -93;
        table[93] = 60;
        table[94] = -74;
        table[95] = 38;
        table[96] = 111;
        table[97] = -65;
        table[98] = 14;
        table[99] = -38;
        table[100] = 70;
        table[101] = 105;
        table[102] = 7;
        table[103] = 87;
        table[104] = 39;
        table[105] = -14;
        table[106] = 29;
        table[107] = -101;
        table[108] = -68;
        table[109] = -108;
        table[110] = 67;
        table[111] = 3;
        table[112] = -8;
        table[113] = 17;
        table[114] = -57;
        table[115] = -10;
        table[116] = -112;
        table[117] = -17;
        table[118] = 62;
        table[119] = -25;
        table[120] = 6;
        table[121] = -61;
        table[122] = -43;
        table[123] = 47;
        table[124] = -56;
        table[125] = 102;
        table[126] = 30;
        table[127] = -41;
        table[128] = 8;
        table[129] = -24;
        table[130] = -22;
        table[131] = -34;
        table[132] = -128;
        table[133] = 82;
        table[134] = -18;
        table[135] = -9;
        table[136] = -124;
        table[137] = -86;
        table[138] = 114;
        table[139] = -84;
        table[140] = 53;
        table[141] = 77;
        table[142] = 106;
        table[143] = 42;
        table[144] = -106;
        table[145] = 26;
        table[146] = -46;
        table[147] = 113;
        table[148] = 90;
        table[149] = 21;
        table[150] = 73;
        table[151] = 116;
        table[152] = 75;
        table[153] = -97;
        table[154] = -48;
        table[155] = 94;
        table[156] = 4;
        table[157] = 24;
        table[158] = -92;
        table[159] = -20;
        table[160] = -62;
        table[161] = -32;
        table[162] = 65;
        table[163] = 110;
        table[164] = 15;
        table[165] = 81;
        table[166] = -53;
        table[167] = -52;
        table[168] = 36;
        table[169] = -111;
        table[170] = -81;
        table[171] = 80;
        table[172] = -95;
        table[173] = -12;
        table[174] = 112;
        table[175] = 57;
        table[176] = -103;
        table[177] = 124;
        table[178] = 58;
        table[179] = -123;
        table[180] = 35;
        table[181] = -72;
        table[182] = -76;
        table[183] = 122;
        table[184] = -4;
        table[185] = 2;
        table[186] = 54;
        table[187] = 91;
        table[188] = 37;
        table[189] = 85;
        table[190] = -105;
        table[191] = 49;
        table[192] = 45;
        table[193] = 93;
        table[194] = -6;
        table[195] = -104;
        table[196] = -29;
        table[197] = -118;
        table[198] = -110;
        table[199] = -82;
        table[200] = 5;
        table[201] = -33;
        table[202] = 41;
        table[203] = 16;
        table[204] = 103;
        table[205] = 108;
        table[206] = -70;
        table[207] = -55;
        table[208] = -45;
        table[210] = -26;
        table[211] = -49;
        table[212] = -31;
        table[213] = -98;
        table[214] = -88;
        table[215] = 44;
        table[216] = 99;
        table[217] = 22;
        table[218] = 1;
        table[219] = 63;
        table[220] = 88;
        table[221] = -30;
        table[222] = -119;
        table[223] = -87;
        table[224] = 13;
        table[225] = 56;
        table[226] = 52;
        table[227] = 27;
        table[228] = -85;
        table[229] = 51;
        table[230] = -1;
        table[231] = -80;
        table[232] = -69;
        table[233] = 72;
        table[234] = 12;
        table[235] = 95;
        table[236] = -71;
        table[237] = -79;
        table[238] = -51;
        table[239] = 46;
        table[240] = -59;
        table[241] = -13;
        table[242] = -37;
        table[243] = 71;
        table[244] = -27;
        table[245] = -91;
        table[246] = -100;
        table[247] = 119;
        table[248] = 10;
        table[249] = -90;
        table[250] = 32;
        table[251] = 104;
        table[252] = -2;
        table[253] = 127;
        table[254] = -63;
        table[255] = -83;
        substitutionTable = table;
        // Copied into iv by every init, so each chain starts from these 8 bytes.
        Default_IV = (new byte[] {
            1, 35, 69, 103, -119, -85, -51, -17
        });
    }
}
