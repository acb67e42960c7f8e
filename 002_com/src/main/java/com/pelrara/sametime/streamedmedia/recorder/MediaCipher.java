/*
 * Declares the cipher operations the recorder needs: mode and key setup, IV access, block and
 * output sizing, and a whole-buffer transform.
 */
package com.pelrara.sametime.streamedmedia.recorder;

abstract class MediaCipher
{
    final static int MODE_DECRYPT = 1;
    final static int MODE_ENCRYPT = 0;

    abstract byte[] transform(byte[] in);
    abstract byte[] getIv();
    abstract void setIv(byte[] iv);
    abstract void init(int mode, byte[] key);
    abstract int getOutputSize(int inSize);
    abstract int getBlockSize();

    // NOTE: assumes only one transformation for the time being.
    static MediaCipher getInstance(String transformation)
    {
        // The transformation name is ignored; every call returns a new MediaCipherImpl.
        return (MediaCipher)new MediaCipherImpl();
    }
    
}
