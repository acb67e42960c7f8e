package com.pelrara.sametime.streamedmedia.recorder;

/**
 * The cipher MediaCipher.getInstance returns: RC2 in CBC mode with PKCS5 padding, done by the
 * toolkit core's RC2Cipher. transform runs the cipher in the mode given to init.
 */
class MediaCipherImpl extends MediaCipher
{
    private final com.pelrara.sametime.core.util.enc.RC2Cipher cipher = new com.pelrara.sametime.core.util.enc.RC2Cipher();

    /**
     * Encrypts or decrypts the whole input in the mode given to the last init.
     */
    byte[] transform(byte[] in)
    {
        return cipher.doFinal(in);
    }

    byte[] getIv()
    {
        return cipher.getIv();
    }

    void setIv(byte[] iv)
    {
        cipher.setIV(iv);
    }

    void init(int mode, byte[] key)
    {
        cipher.init(mode, key);
    }

    /**
     * This is the padded size. With PKCS5 padding and RC2's 8-byte blocks, 13 bytes give 16 and 16
     * bytes give 24.
     */
    int getOutputSize(int inSize)
    {
        return cipher.getPaddedLength(inSize);
    }

    int getBlockSize()
    {
        return cipher.getBlockSize();
    }
}
