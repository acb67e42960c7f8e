/*
 * Wraps an existing payload for Diffie-Hellman encrypted login. The constructor draws a private
 * key from the given random source and derives the agreed key from the peer's public key. dump
 * prepends the challenge to the plain payload and encrypts it with RC2 under the agreed key. It
 * then writes a version short, the local public key and the ciphertext, followed by the type.
 * getAgreedKey exposes the shared key to package code.
 */
package com.pelrara.sametime.community.kernel;

import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.core.util.NdrOutputStream;
import com.pelrara.sametime.core.util.enc.DiffieHellman;
import com.pelrara.sametime.core.util.enc.RC2Cipher;

import java.io.IOException;
import java.util.Arrays;
import java.util.Random;

public class VpkDiffieAuthInfo extends VpkAuthInfo {
  private static final int RC2_KEY_LENGTH = 16;
  
  DiffieHellman m_keyGenerator;
  byte[] m_privateKey;
  byte[] m_agreedKey;
  byte[] m_challenge;
  
  public VpkDiffieAuthInfo(short type, VpkAuthInfo authInfo, byte[] publicKey,
    byte[] challenge, Random rng) {
    super(type,authInfo.getAuthData());
    // Only the four Diffie-Hellman type codes are accepted.
    Debug.stAssert(type == ST_AUTH_TYPE_ENC_DH_NOTES_TOKEN || 
      type == ST_AUTH_TYPE_ENC_DH_PASSWORD || 
      type == ST_AUTH_TYPE_ENC_DH_NOTES_TOKEN_LIST ||
      type == ST_AUTH_TYPE_ANON_ENC_DH_TOKEN);
    
    m_challenge = challenge;
    m_keyGenerator = new DiffieHellman(DiffieHellman.Default_Modulus, DiffieHellman.Default_Base);
    m_privateKey = m_keyGenerator.generatePrivateKey(rng);
    m_agreedKey = m_keyGenerator.generateAgreedValue(m_privateKey, publicKey);
  }
  
  public void dump(NdrOutputStream out) throws IOException {
    out.writeBytes(encryptData());
    out.writeShort(getType());
  }
  
  private byte[] encryptData() {
    byte[] authData = getAuthData().getData();
    // Layout is the challenge then the auth bytes; an 8-byte challenge and a 10-byte password give
    // 18 bytes.
    byte[] data = new byte[authData.length + m_challenge.length];
    System.arraycopy(m_challenge, 0, data, 0, m_challenge.length);
    System.arraycopy(authData, 0, data, m_challenge.length, authData.length);    
    byte[] encData = RC2Cipher.encryptOT(data, m_agreedKey, RC2_KEY_LENGTH);
    // Only the combined plaintext copy is zeroed; authData itself stays as it is.
    Arrays.fill(data, (byte)0);
    // The public key is derived again from the private key on every dump.
    byte[] publicKey = m_keyGenerator.generatePublicKey(m_privateKey);
    NdrOutputStream os = new NdrOutputStream();
    try {
      // A leading short of 1 precedes the public key and ciphertext.
      os.writeShort((short)1);
      os.writeBytes(publicKey);
      os.writeBytes(encData);
    }
    catch(IOException e) {
      // Writing to an in-memory stream is not expected to fail, so an IOException only trips the
      // assertion.
      Debug.stAssert(false);
    }
    return os.toByteArray();
  }
  
  byte[] getAgreedKey() {
    return m_agreedKey;
  }
}
