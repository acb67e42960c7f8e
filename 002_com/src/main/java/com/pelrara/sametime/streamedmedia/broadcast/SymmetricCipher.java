/*
 * Abstract block-cipher contract; RtspClient calls init with a mode and key, then setIv, then
 * encrypt on the DESCRIBE token.
 */
package com.pelrara.sametime.streamedmedia.broadcast;

abstract class SymmetricCipher {
    static final int MODE_DECRYPT = 1;
    static final int MODE_ENCRYPT = 0;

    /**
     * Ignores the algorithm name and always returns a new Rc2Cipher.
     */
    static SymmetricCipher getInstance(String algorithm) {
        return new Rc2Cipher();
    }

    abstract void init(int mode, byte[] key);

    abstract byte[] encrypt(byte[] inbuf);

    abstract int getOutputSize(int length);

    abstract int getBlockSize();

    abstract byte[] getIv();

    abstract void setIv(byte[] iv);
}
