/*
 * Defines a JCA security provider named SIPJSSE that copies the property entries of an installed
 * JSSE provider but points every entry starting with TrustManagerFactory at
 * SIPX509TrustManagerFactory, so TLS peers are checked by the custom trust manager.
 * getSIPJSSEProvider returns the instance already registered with Security, or creates and adds
 * one. The trust manager classes fetch it that way to read the chosen X509 algorithm, the
 * peer-certificate flag and the accepted-issuer map. The provider also caches SecureRandom
 * instances by algorithm name and writes a key store back to its configured file.
 */
package com.pelrara.sametime.telephony.security;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

public class SIPJSSEProvider extends Provider
{
  private static final String CNAME = SIPJSSEProvider.class.getName();

  private static final Logger LOGGER = Logger.getLogger(SIPJSSEProvider.class.getName());

  private static final String KEYSTORE_FILENAME = "sipjsse.jks";
  
  private static final long serialVersionUID = 1L;

  private static final String PROVIDER_NAME = "SIPJSSE";

  private static final double VERSION = 1.0D;

  private static final String INFO = "SIP JSSE Provider";

  /**
   * saveKeyStore writes nothing while this is null.
   */
  private String keystoreFilename = null;
  private String keystorePassword = null;
  private String algorithm = null;
  /**
   * Keyed by an issuer's distinguished name. The value's toString is compared, ignoring case,
   * against the hex MD5 of a certificate's signature bytes.
   */
  private Map acceptedIssuers = null;
  /**
   * When true, SIPX509TrustManager accepts any chain its delegate rejects, without checking
   * fingerprints.
   */
  private boolean allowPeerCerts = false;

  /**
   * Cache of SecureRandom instances by algorithm name, filled lazily by getSecureRandom.
   */
  private Map<String, SecureRandom> secureRNGs = null;

  private SIPJSSEProvider()
  {
    super(PROVIDER_NAME, VERSION, INFO);
    initialize();
  }

  private void initialize()
  {
    Iterator iterator = null;
    Provider provider = null;

    // Default used when the J9JSSE provider is installed; otherwise replaced below by a
    // vendor-specific name.
    algorithm = "IBMJ9X509";

    provider = Security.getProvider("J9JSSE");
    
    if (provider == null) {
        
      if (System.getProperty("java.vendor").startsWith("IBM")) {
        algorithm = "IBMX509";
      }
      else {
        algorithm = "SUNX509";
      }
      
      // Takes the first installed provider whose name contains "jsse" in any case. If none is
      // found, this provider registers with no services at all.
      Provider[] tmp = Security.getProviders();
      for(int i = 0; i < tmp.length; i++ ) {
        String name = tmp[i].getName().toLowerCase();
        if (name.contains("jsse")) {
          provider = tmp[i];
          break;
        }
      }
    }
    if (provider != null) {      
      // copy the JSSE provider's services, substituting our trust manager factory
      for (iterator = provider.keySet().iterator(); iterator.hasNext(); ) {
        Object object = iterator.next();
        String key = (String)object;
        String value = provider.getProperty(key);
        if (key.startsWith("TrustManagerFactory")) {
          put(key, SIPX509TrustManagerFactory.class.getName());
        }
        else {
          put(key, value);
        }
      }
    }
    
    acceptedIssuers = new HashMap();
    
    secureRNGs = new HashMap<String, SecureRandom>( 1 );
    try {
        // Pre-fills the cache with SHA1PRNG. If it is unavailable the failure is only logged, and
        // a later getSecureRandom call tries again.
        getSecureRandom("SHA1PRNG");
	}
	catch (NoSuchAlgorithmException e) {
        LOGGER.throwing(CNAME, "initialize", e);
	}
  }

  public static SIPJSSEProvider getSIPJSSEProvider()
  {
    // Reuses the instance already registered under SIPJSSE. Otherwise it builds one, which copies
    // services in its constructor, and Security.addProvider appends it at the lowest preference.
    SIPJSSEProvider provider = (SIPJSSEProvider)Security.getProvider(PROVIDER_NAME);
    if (provider == null) {
      provider = new SIPJSSEProvider();
      Security.addProvider(provider);
    }
    
    return provider;
  }

  public Map getAcceptedIssuers()
  {
    return acceptedIssuers;
  }

  public String getKeyStoreFilename()
  {
    return keystoreFilename;
  }

  public String getKeyStorePassword()
  {
    return keystorePassword;
  }

  public String getAlgorithm()
  {
    return algorithm;
  }

  public boolean allowPeerCerts()
  {
    return allowPeerCerts;
  }

  public SecureRandom getSecureRandom(String provider) throws NoSuchAlgorithmException {
	  // On the first request for a name, the instance is created and cached. A
	  // NoSuchAlgorithmException leaves the cache unchanged and reaches the caller.
	  SecureRandom secureRandom = secureRNGs.get(provider);
	  if (secureRandom == null) {
		secureRandom = SecureRandom.getInstance(provider);
		secureRNGs.put(provider, secureRandom);
	  }
	  return secureRandom;
  }

  private boolean loadKeyStore(KeyStore keyStore, String filename, char[] password)
  {
    // Returns true only if the file opened and the store loaded; any failure is logged and
    // reported as false.
    boolean result = false;
    FileInputStream inputStream = null;
    try {
      inputStream = new FileInputStream(filename);
      keyStore.load(inputStream, password);
      inputStream.close();
      // Cleared after a successful close so the finally block does not close the stream a second
      // time.
      inputStream = null;
      result = true;
    }
    catch (Throwable throwable) {
      LOGGER.throwing(CNAME, "loadKeyStore", throwable);
    }
    finally {
      if (inputStream != null) {
        try { inputStream.close(); } catch (Throwable t) { LOGGER.throwing(CNAME, "loadKeyStore", t); }
      }

    }

    return result;
  }

  /**
   * Called by SIPX509TrustManager after it adds an accepted certificate. Write errors are only
   * logged, never thrown.
   */
  void saveKeyStore(KeyStore keyStore)
  {
    FileOutputStream fileOutputStream = null;
    try {
      if (keystoreFilename != null)
      {
        fileOutputStream = new FileOutputStream(keystoreFilename);
        keyStore.store(fileOutputStream, keystoreFilename.toCharArray());
        fileOutputStream.close();
        fileOutputStream = null;
      }
    }
    catch (Throwable throwable) {
      LOGGER.throwing(CNAME, "saveKeyStore", throwable);
    }
    finally {
      if (fileOutputStream != null)
        try { fileOutputStream.close(); } catch (Throwable t) { LOGGER.throwing(CNAME, "saveKeyStore", t); }
    }
  }
}
