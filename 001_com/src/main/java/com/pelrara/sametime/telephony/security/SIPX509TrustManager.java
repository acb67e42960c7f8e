/*
 * Wraps a platform X509TrustManager with a fallback. When the delegate rejects a client or server
 * chain, the chain is still accepted if the SIPJSSE provider allows peer certificates. It is also
 * accepted if the leaf certificate's issuer is in the provider's accepted-issuer map with a
 * fingerprint equal to the hex MD5 of the leaf's signature bytes. A certificate accepted by
 * fingerprint is added to the wrapped key store, which is then saved through the provider. A
 * rejection the fallback also refuses is logged and rethrown unchanged.
 */
package com.pelrara.sametime.telephony.security;

import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.X509TrustManager;

class SIPX509TrustManager implements X509TrustManager
{
  private static final String CNAME = SIPX509TrustManager.class.getName();
  /**
   * Logs under the javax.net.ssl.X509TrustManager name, not this class's name, so logging settings
   * must target that name.
   */
  private static Logger LOGGER = Logger.getLogger(X509TrustManager.class.getName());

  private X509TrustManager proxy = null;
  private KeyStore keyStore = null;

  SIPX509TrustManager(KeyStore keyStore, String proxyName)
    throws Exception
  {
    // Instantiates the named delegate through a public constructor that takes a KeyStore; any
    // reflection failure propagates as a plain Exception.
    this(keyStore, (X509TrustManager)Class.forName(proxyName).getConstructor(new Class[] { KeyStore.class }).newInstance(new Object[] { keyStore }));
  }

  SIPX509TrustManager(KeyStore keyStore, X509TrustManager proxy)
  {
    this.keyStore = keyStore;
    this.proxy = proxy;
  }

  public void checkClientTrusted(X509Certificate[] certificateChain, String authType)
    throws CertificateException
  {
    try
    {
      proxy.checkClientTrusted(certificateChain, authType);
    }
    catch (CertificateException certificateException) {
      // The fallback runs only after the delegate has rejected the chain; if it also refuses, the
      // delegate's original exception is rethrown.
      if (acceptCertificate(certificateChain, authType)) {
        return;
      }
      LOGGER.logp(Level.WARNING, CNAME, "checkClientTrusted", certificateException.getMessage(), certificateException);
      throw certificateException;
    }
  }

  public void checkServerTrusted(X509Certificate[] certificateChain, String authType)
    throws CertificateException
  {
    try
    {
      proxy.checkServerTrusted(certificateChain, authType);
    }
    catch (CertificateException certificateException) {
      if (acceptCertificate(certificateChain, authType)) {
        return;
      }
      LOGGER.logp(Level.WARNING, CNAME, "checkServerTrusted", certificateException.getMessage(), certificateException);
      throw certificateException;
    }
  }

  public X509Certificate[] getAcceptedIssuers()
  {
    return proxy.getAcceptedIssuers();
  }

  private boolean acceptCertificate(X509Certificate[] certificateChain, String authType)
  {
    boolean result = false;
    SIPJSSEProvider sipJSSEProvider = SIPJSSEProvider.getSIPJSSEProvider();
    if (sipJSSEProvider.allowPeerCerts()) {
      result = true;
    }
    else {
      // Only the first chain element, the peer's own certificate, is examined. An empty chain
      // throws ArrayIndexOutOfBoundsException here, outside the try.
      X509Certificate certificate = certificateChain[0];

      // Map keys must match the RFC 2253 string form that getName returns.
      String issuer = certificate.getIssuerX500Principal().getName();
      Object issuerFingerPrint = sipJSSEProvider.getAcceptedIssuers().get(issuer);
      if (issuerFingerPrint != null) {
        try {
          MessageDigest messageDigest = MessageDigest.getInstance("MD5");
          byte[] signature = certificate.getSignature();
          signature = messageDigest.digest(signature);
          String fingerPrint = convertToAscii(signature);
          if (fingerPrint.equalsIgnoreCase(issuerFingerPrint.toString())) {
            // Result is set before storing, so a failure while storing or saving is only logged
            // and the certificate is still accepted.
            result = true;
            // Alias is the expiry time in milliseconds, so two accepted certificates with the same
            // notAfter overwrite each other.
            keyStore.setCertificateEntry(String.valueOf(certificate.getNotAfter().getTime()), certificate);
            sipJSSEProvider.saveKeyStore(keyStore);
          }
        }
        catch (Throwable t) {
          LOGGER.logp(Level.WARNING, CNAME, "acceptCertificate", t.getMessage(), t);
        }
      }
    }
    return result;
  }

  /**
   * Every byte becomes exactly two lowercase hex digits, high nibble first.
   */
  private String convertToAscii(byte[] signature) {
    StringBuffer stringBuffer = new StringBuffer(signature.length * 2);

    for (int i = 0; i < signature.length; i++) {
      // Shift binds tighter than the mask. For byte 0xAB (-85), the sign-extending shift gives
      // 0xFFFFFFFA, and the mask leaves 0xA, so "a"; the next line masks 0xB to give "b", making
      // "ab".
      stringBuffer.append(Integer.toHexString(0xF & signature[i] >> 4));
      stringBuffer.append(Integer.toHexString(0xF & signature[i]));
    }

    return stringBuffer.toString();
  }
}
