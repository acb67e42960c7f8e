/*
 * Provides one process-wide digest configuration: the strongest algorithm the runtime offers from
 * a fixed preference list, plus a random salt made once when the class loads.
 * getGlobalMessageDigest gives each thread its own reused MessageDigest, reset and already fed the
 * salt. Because the salt is random for each process, digests from it can only be compared within
 * the same process.
 */
package com.pelrara.sametime.core.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MessageDigestGenerator
{
  private static final MessageDigestGenerator s_instance = new MessageDigestGenerator();
  
  public static MessageDigestGenerator instance() { return s_instance; }

  private final String m_algorithm;
  private static final ThreadLocal<MessageDigest> s_messageDigest = new ThreadLocal<MessageDigest>();
  private final byte[] m_salt;
  
  private MessageDigestGenerator()
  {
    MessageDigest messageDigest = null;
    String algorithm = null;
    NoSuchAlgorithmException err = null;
    
    // Tried in order, and the first algorithm getInstance accepts is kept.
    String[] altAlgorithms = new String[] { "SHA-512" , "SHA-384", "SHA-256", "SHA-1", "MD5", "MD2"};
    for (String thisAlgorithm : altAlgorithms) {
      try {
        messageDigest = MessageDigest.getInstance(thisAlgorithm);
        algorithm = thisAlgorithm;
        err = null;
        break;
      } catch (NoSuchAlgorithmException ex) {
        err = ex;
      }
    }

    // err is cleared on success, so it stays set only when every algorithm failed.
    if (err != null) {
      throw new RuntimeException(err);
    }
    else if (algorithm == null || messageDigest == null) {
      throw new RuntimeException("MessageDigest algorithm is null");
    }

    m_algorithm = algorithm;   
    
    // The salt matches the digest length, falling back to 20 bytes when the provider reports a
    // length of 0.
    int len = messageDigest.getDigestLength();
    if (len == 0)
        len = 20;
    m_salt = new byte[len];
    RandomGenerator.getRandomGenerator().nextBytes(m_salt);
  }
  
  public String getAlgorithm()
  {
    return m_algorithm;
  }
  
  public MessageDigest createMessageDigest()
  {
    try {
      return MessageDigest.getInstance(m_algorithm);
    } catch (NoSuchAlgorithmException ex) {
      //Virtually impossible since we've already validated the algorithm
      throw new RuntimeException(ex);
    }
  }

  /**
   * Each call wipes any unfinished data on this thread's digest, so a caller must finish its
   * digest before calling again on the same thread.
   */
  public MessageDigest getGlobalMessageDigest()
  {
    MessageDigest md = s_messageDigest.get();
    if (md == null)
    {
      md = createMessageDigest();
      s_messageDigest.set(md);
    } else {
      md.reset();
    }
    md.update(m_salt);
    return md;
  }
}
