/*
 * Abstract block cipher used by the access token code for RC2 encryption with a key, an IV and one
 * final pass; create returns a new RC2Cipher for any algorithm name.
 */
package com.pelrara.sametime.auth;

abstract class SymmetricCipher
{
  abstract void init(int mode, byte[] params);
  abstract byte[] doFinal(byte[] data);
  abstract int getMode();
  abstract int getBlockSize(int mode);

  abstract void setIV(byte[] IV);
  abstract byte[] getIV();

  static final int MODE_DECRYPT = 0;
  static final int MODE_ENCRYPT = 1;

  static SymmetricCipher create(String algorithm)
  {
  	return new RC2Cipher();
  }
}
