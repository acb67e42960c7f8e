/*
 * Trust manager factory engine that SIPJSSEProvider registers for the TrustManagerFactory service
 * names. engineInit(KeyStore) creates a platform factory for the provider's algorithm and
 * initialises it with the same key store. It wraps the first X509TrustManager returned in a
 * SIPX509TrustManager, and engineGetTrustManagers then hands that out. Initialisation through
 * ManagerFactoryParameters is always refused.
 */
package com.pelrara.sametime.telephony.security;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.logging.Logger;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.TrustManagerFactorySpi;
import javax.net.ssl.X509TrustManager;

public class SIPX509TrustManagerFactory extends TrustManagerFactorySpi
{
  private static final String CNAME = SIPX509TrustManagerFactory.class.getName();
  private static Logger LOGGER = Logger.getLogger(SIPX509TrustManagerFactory.class.getName());

  /**
   * Stays null if init was never called, or if the platform factory returned no X509TrustManager.
   */
  private TrustManager[] trustManagers = null;

  protected TrustManager[] engineGetTrustManagers()
  {
    return trustManagers;
  }

  protected void engineInit(KeyStore keyStore)
    throws KeyStoreException
  {
    try
    {
      SIPJSSEProvider sipJSSEProvider = SIPJSSEProvider.getSIPJSSEProvider();
      TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(sipJSSEProvider.getAlgorithm());

      trustManagerFactory.init(keyStore);
      TrustManager[] tmgrs = trustManagerFactory.getTrustManagers();
      // Only the first X509TrustManager is kept; other trust managers from the platform factory
      // are dropped.
      for (int i = 0; i < tmgrs.length; i++) {
        TrustManager tmgr = tmgrs[i];
        if ((tmgr instanceof X509TrustManager)) {
          trustManagers = new TrustManager[1];
          // The wrapper gets the same key store, so certificates it accepts by fingerprint are
          // added to the store passed to init.
          trustManagers[0] = new SIPX509TrustManager(keyStore, (X509TrustManager)tmgr);
          break;
        }
      } 
    }
    catch (Throwable t) {
      LOGGER.throwing(CNAME, "engineInit", t);
      // Any failure, including an unknown algorithm name, is reported as KeyStoreException with
      // the original as the cause.
      throw new KeyStoreException(t); 
    }
  }

  protected void engineInit(ManagerFactoryParameters managerFactoryParameters)
    throws InvalidAlgorithmParameterException
  {
    throw new InvalidAlgorithmParameterException();
  }
}
