/*
 * Pairs an authentication type code with a VpkAuthData payload and writes them in wire order: data
 * bytes first, then the type as a short. Subclasses reuse the payload of another VpkAuthInfo
 * through getAuthData and override dump to encrypt it. Purge state lives in the payload, so
 * purging one info affects every info built on the same data object.
 */
package com.pelrara.sametime.community.kernel;

import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;

public class VpkAuthInfo {

    
  /**
   * Type codes written by dump after the data; the encrypting subclasses assert or set the code
   * they carry.
   */
  public static final short ST_AUTH_TYPE_PLAIN_PASSWD       = 0;

    
  public static final short ST_AUTH_TYPE_PLAIN_NOTES_TOKEN  = 1;

    
  public static final short ST_AUTH_TYPE_ENC_PASSWORD       = 2;

    
  public static final short ST_AUTH_TYPE_ANON               = 3;

    
  public static final short ST_AUTH_TYPE_ENC_DH_PASSWORD    = 4;

    
  public static final short ST_AUTH_TYPE_ENC_DH_NOTES_TOKEN = 5;

    
  public static final short ST_AUTH_LOGIN_NO_CREDENTIALS    = 6;

    
  public static final short ST_AUTH_TYPE_ENC_DH_NOTES_TOKEN_LIST = 7;
  
    
  public static final short ST_AUTH_TYPE_ANON_PLAIN_TOKEN = 8;
  
    
  public static final short ST_AUTH_TYPE_ANON_ENC_DH_TOKEN = 9;
  
  private final short m_type;
  private final VpkAuthData m_data;
  
  public VpkAuthInfo(short type, byte[] b) {
    this(type, new VpkAuthData(b));
  }
  
  protected VpkAuthInfo(short type, VpkAuthData data) {
    m_type = type;
    m_data = data;
  }
  
  public short getType() {
    return m_type;
  }
  
  protected VpkAuthData getAuthData() {
    return m_data;
  }
  
  /**
   * Throws IOException once purged, because the payload's dump refuses.
   */
  public void dump(NdrOutputStream out) throws IOException {
    m_data.dump(out);
    out.writeShort(m_type);
  }
  
  public boolean equals(Object obj) {
    if(!(obj instanceof VpkAuthInfo))
      return false;
    
    VpkAuthInfo info = (VpkAuthInfo)obj;
    
    short type = info.m_type;
    // Types must match before the payloads are compared, and that comparison may go through
    // digests.
    if(m_type != type)
      return false;
    
    VpkAuthData data = info.m_data;
    
    return m_data.equals(data);
  }
  
  /**
   * Depends only on the payload, which keeps it consistent with equals.
   */
  public int hashCode() {
    return m_data.hashCode();
  }
  
  
    
  public boolean purge() {
    return m_data.purge();
  }

  
    
    
  public boolean isPurged() {
    return m_data.isPurged();
  }
}
