package com.pelrara.sametime.connection;

import com.pelrara.sametime.core.util.enc.RC2Cipher;

/**
 * The RC2 (CBC, PKCS5 padding) cipher that STCipher.getInstance hands out when FIPS mode does
 * not ask for AES; the work is done by the toolkit's RC2Cipher.
 */
class STRC2Cipher extends STCipher {
    private final RC2Cipher cipher = new RC2Cipher();

    public int getBlockSize() {
        return cipher.getBlockSize();
    }

    public int getOutputSize(int inputLen) {
        return cipher.getPaddedLength(inputLen);
    }

    public void init(int mode, byte[] key) {
        cipher.init(mode, key);
    }

    public void setIV(byte[] iv) {
        cipher.setIV(iv);
    }

    public byte[] getIV() {
        return cipher.getIv();
    }

    public byte[] doFinal(byte input[], int offset, int inputLen) {
        // Only the inputLen bytes from offset are copied, because cipher.doFinal is handed a whole
        // array.
        byte[] data = new byte[inputLen];
        System.arraycopy(input, offset, data, 0, inputLen);
        return cipher.doFinal(data);
    }
}
