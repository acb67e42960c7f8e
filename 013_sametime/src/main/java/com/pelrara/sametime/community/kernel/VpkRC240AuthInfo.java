/*
 * Re-encodes a payload as RC2 under a freshly drawn 5-byte key and always carries the
 * encrypted-password type. Each dump draws a new key, so the output differs per call. The key
 * itself is sent ahead of the ciphertext.
 */
package com.pelrara.sametime.community.kernel;

import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.core.util.NdrOutputStream;
import com.pelrara.sametime.core.util.enc.RC2Cipher;

import java.io.IOException;
import java.util.Random;

public class VpkRC240AuthInfo extends VpkAuthInfo {
  private static final int RC2_KEY_LENGTH = 5;
  
  private Random m_rndGen;

  public VpkRC240AuthInfo(VpkAuthInfo authInfo, Random rndGen) {
    super(ST_AUTH_TYPE_ENC_PASSWORD,  authInfo.getAuthData());    
    m_rndGen = rndGen;
  }
  
  public void dump(NdrOutputStream out) throws IOException {
    out.writeBytes(encryptData());
    out.writeShort(getType());
  }
  
  private byte[] encryptData() {
    byte[] authData = getAuthData().getData();
    // The first 2 bytes of the original password data are skipped.
    byte[] data = new byte[authData.length - 2];
    System.arraycopy(authData, 2, data, 0, data.length);
    byte[] keyBytes = new byte[RC2_KEY_LENGTH];
    m_rndGen.nextBytes(keyBytes);
    byte[] encData = RC2Cipher.encryptOT(data, keyBytes, RC2_KEY_LENGTH);
    NdrOutputStream os = new NdrOutputStream();
    try {
      // This marks the data as RC2 40Bit.    
      os.writeShort((short)0);
      // The key length is written as a short so the reader knows how many raw key bytes follow.
      os.writeShort((short)keyBytes.length);
      os.write(keyBytes);
      os.writeBytes(encData);
    }
    catch(IOException e) {
      Debug.stAssert(false);
    }
    return os.toByteArray();
  }
}
