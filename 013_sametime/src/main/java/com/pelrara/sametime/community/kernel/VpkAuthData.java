/*
 * Holds raw authentication bytes until purge replaces them with a digest and zeroes the buffer.
 * After that, dump and getData refuse access, while equals and hashCode compare through digests. A
 * purged object and an unpurged one compare equal when the digest of the live bytes matches the
 * stored one. The digest is the global MessageDigest over the data followed by the byte values 0
 * to 127.
 */
package com.pelrara.sametime.community.kernel;

import com.pelrara.sametime.core.util.MessageDigestGenerator;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.Arrays;

class VpkAuthData
{
  private final byte[] m_data;
  /**
   * Null until purge, so non-null means purged; purging null data stores an empty array.
   */
  private byte[] m_digest;
  
  VpkAuthData(byte[] data) {
    m_data = data;
    m_digest = null;
  }
  
  void dump(NdrOutputStream out) throws IOException {
    if(m_digest != null)
      throw new IOException("Authentication data has been purged");
    
    out.writeBytes(m_data);
  }
  
  /**
   * Returns false when already purged, so a second call leaves the stored digest untouched.
   */
  boolean purge() {
    if(m_digest != null)
      return false;
    
    if(m_data != null) {
      m_digest = calcDigest(m_data);
      // Wipes the caller's array in place, since m_data holds the same reference given to the
      // constructor.
      Arrays.fill(m_data, (byte)0);
    }
    else m_digest = new byte[0];
    
    return true;
  }
  
  private static byte[] calcDigest(byte[] data) {
    MessageDigest md = MessageDigestGenerator.instance().getGlobalMessageDigest();
    
    md.update(data);
    // Appends the fixed sequence 0, 1, ..., 127 after the data before hashing.
    for(int b=0; b<128; b++)
      md.update((byte)b);
    
    return md.digest();
  }
  
  byte[] getData() {
    if(m_digest != null)
      throw new RuntimeException("Authentication data has been purged");
    
    return m_data;
  }
  
  boolean isPurged() {
    return (m_digest != null);
  }
  
  public boolean equals(Object obj) {
    if(!(obj instanceof VpkAuthData))
      return false;
    
    VpkAuthData vad = (VpkAuthData)obj;
    
    byte[] d1;
    byte[] d2;
    // In the mixed cases the unpurged side is hashed so both operands are digests; two unpurged
    // objects compare raw bytes.
    if(m_digest == null) {
      if(vad.m_digest == null) {
        d1 = m_data;
        d2 = vad.m_data;
      }
      else {
        d1 = calcDigest(m_data);
        d2 = vad.m_digest;
      }
    }
    else {
      d1 = m_digest;
      if(vad.m_digest == null)
        d2 = calcDigest(vad.m_data);
      else d2 = vad.m_digest;
    }
    
    return Arrays.equals(d1, d2);
  }
  
  public int hashCode() {
    // The hash is always taken over digest bytes, so equal objects hash alike whether purged or
    // not.
    byte[] b = ((m_digest == null
                         ) ? calcDigest(m_data)
                           : m_digest);
    
    int accInt = 0;
    int len = ((b == null) ? 0 : b.length);
    // Bytes are signed, from -128 to 127; for example, digest bytes {1, 2} give 31*1+2 = 33.
    for(int i=0; i<len; i++)
      accInt = 31*accInt + b[i];
    
    return accInt;
  }
}
