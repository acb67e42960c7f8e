package com.pelrara.sametime.auth;

/**
 * The RC2 cipher that SymmetricCipher.create returns: CBC with PKCS5 padding, done by the
 * toolkit core's RC2Cipher. Mode 0 encrypts and mode 1 decrypts, as the callers use it.
 */
class RC2Cipher extends SymmetricCipher
{
  private com.pelrara.sametime.core.util.enc.RC2Cipher cipher = new com.pelrara.sametime.core.util.enc.RC2Cipher();
  private int mode;

  void init(int mode, byte[] params)
  {
    // Kept so getMode can report it; the core cipher gets the same value.
    this.mode = mode;
    cipher.init(mode, params);
  }

  byte[] doFinal(byte[] data)
  {
    return cipher.doFinal(data);
  }

  int getMode()
  {
    return mode;
  }

  /**
   * The mode argument is not used; the block size comes from the core cipher alone.
   */
  int getBlockSize(int mode)
  {
    return cipher.getBlockSize();
  }

  void setIV(byte[] IV)
  {
    cipher.setIV(IV);
  }

  byte[] getIV()
  {
    return cipher.getIv();
  }
}
