package com.pelrara.sametime.streamedmedia.broadcast;

/**
 * The RC2 cipher that SymmetricCipher.getInstance returns: CBC with PKCS5 padding, done by the
 * toolkit core's RC2Cipher. Mode 0 encrypts and mode 1 decrypts; encrypt runs the cipher in the
 * mode given to init.
 */
class Rc2Cipher extends SymmetricCipher {
    private final com.pelrara.sametime.core.util.enc.RC2Cipher cipher = new com.pelrara.sametime.core.util.enc.RC2Cipher();

    void init(int mode, byte[] key) {
        cipher.init(mode, key);
    }

    byte[] encrypt(byte[] inbuf) {
        // doFinal takes the whole buffer in one call, so each call is a complete padded message.
        return cipher.doFinal(inbuf);
    }

    int getOutputSize(int length) {
        // Length after padding to whole blocks; with 8-byte RC2 blocks 13 bytes become 16 and 16
        // become 24.
        return cipher.getPaddedLength(length);
    }

    int getBlockSize() {
        return cipher.getBlockSize();
    }

    byte[] getIv() {
        return cipher.getIv();
    }

    /**
     * In CBC both ends must use the same IV for the data to decrypt.
     */
    void setIv(byte[] iv) {
        cipher.setIV(iv);
    }
}
