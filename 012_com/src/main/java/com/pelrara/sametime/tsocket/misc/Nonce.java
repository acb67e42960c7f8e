package com.pelrara.sametime.tsocket.misc;

/**
 * The Nonce class is used to create nonces for authentication used by HTTP proxies and servers.
 */
public class 
Nonce
  implements Comparable {

  /** Nonce size */
  public static final int NONCE_SIZE = 16;
  
  
  /** Nonce data */
  private byte[] nonce = null;
  
  
  /** MD5 digest */
  private MessageDigest md5 = null;
  
  
  /** Salt */
  private byte[] salt = null;
  

  
  
  /**
   * Construct a Nonce using the specified salt.
   * 
   * @param salt hash salt
   * 
   * @see #Nonce(byte[], byte[])
   */
  public Nonce(byte[] salt) {
    
    this(null, salt);
  }

  /**
   * Construct a Nonce from the nonce "bytes" using the specified salt.
   * 
   * @param hash nonce data
   * @param salt hash salt
   * 
   * @see #getBytes()
   * @see #Nonce(byte[])
   */
  public Nonce(byte[] hash, byte[] salt) {

    // The nonce is always NONCE_SIZE (16) bytes; it starts as all zeros when no hash is given.
    nonce = new byte[Nonce.NONCE_SIZE];
    
    // The salt is copied so later changes to the caller's array do not affect the hash.
    this.salt = dupe(salt);
    
    if (hash != null) {
      setBytes(hash);
    }
  }

  /**
   * Construct a Nonce from an existing Nonce.
   * 
   * @param nonce existing nonce
   * 
   * @see #Nonce(byte[])
   * @see #Nonce(byte[], byte[])
   */
  public Nonce(Nonce nonce) {
  
    this.nonce = dupe(nonce.nonce);
    
    this.salt = dupe(nonce.salt);
  }

  /**
   * Return the nonce as a hex string.
   * 
   * @return hex string
   */
  public String toString() {

    StringBuffer buffer = new StringBuffer(Nonce.NONCE_SIZE * 2);

    byte[] data = getBytes();

    if (data != null) {
      for (int i = 0; i < data.length; i++) {
        int b = data[i] & 0xFF;

        // Pads single-digit bytes so every byte takes two hex characters. For example, 0x0A
        // becomes "0A" and the string is always 32 characters long.
        if (b < 0x10) {
          buffer.append("0");
        }

        buffer.append(Integer.toHexString(b));
      }
    }
    return buffer.toString().toUpperCase();
  }

  //---

  /**
   * Return a copy of the specified byte array.
   * 
   * @return byte array or null if given a null
   */
  private byte[] dupe(byte[] array) {

    byte[] copy = (byte[]) null;

    if (array != null) {
      copy = new byte[array.length];

      System.arraycopy(array, 0, copy, 0, array.length);
    }

    return copy;
  }

  /**
   * Get nonce as bytes. The returned bytes can be reset via {@link #setBytes(byte[])}.
   * 
   * @return nonce data
   */
  public synchronized byte[] getBytes() {

    // A copy is returned so callers cannot change the internal nonce.
    return dupe(nonce);
  }

  /**
   * Set the nonce data.
   * 
   * @param bytes nonce data.
   */
  public synchronized void setBytes(byte[] bytes) {
    
    setBytes(bytes, 0, bytes.length);
  }

  /**
   * Set the nonce data.
   * 
   * @param bytes nonce data.
   * @param offset start of the data
   * @param length length of the data
   */
  public synchronized void setBytes(byte[] bytes, int offset, int length) {

    // Input shorter than 16 bytes is rejected; longer input is cut to its first 16 bytes from
    // offset.
    if (length < nonce.length) {
      throw new IllegalArgumentException("invalid nonce size");
    }
    
    System.arraycopy(bytes, offset, nonce, 0, nonce.length);
  }

  /**
   * Return the nonce hash.
   * 
   * @return nonce hash
   */
  public synchronized byte[] hash() {

    // Each call chains: the nonce becomes MD5(nonce + salt), and the next call hashes that result.
    // The 16-byte MD5 output fits the nonce exactly.
    byte[] hash = hash(getBytes());
    
    setBytes(hash);
    
    return hash;
  }
  
  
  /**
   * Return the nonce hash for specified nonce.
   * 
   * @return nonce hash
   */
  private synchronized byte[] hash(byte[] nonce) {

    byte[] hash = nonce;

    // The digest is created on first use; digest() resets it, so it can be reused.
    if (md5 == null) {
      md5 = MessageDigest.getInstance("MD5");
    }

    md5.update(hash);
    
    if (salt != null) {
      md5.update(salt);
    }
    
    hash = md5.digest();

    return hash;
  }

  //---

  /*
   * (non-Javadoc)
   * @see java.lang.Comparable
   */
  public int compareTo(Object object) {
    
    // Orders nonces by their uppercase hex strings; a non-Nonce argument throws
    // ClassCastException.
    return toString().compareTo(((Nonce)object).toString());
  }
}
