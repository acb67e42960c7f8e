package com.pelrara.sametime.core.util.connection;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * STTrustManager is unique Sametime version of TrustManager.
 * It delegates to the default X509 TrustManager, unless peer certificates are
 * allowed, in which case server certificates are only logged.
 */
public class STTrustManager  implements X509TrustManager
{
	/*---- Logger ----*/
	private static Logger _logger = Logger.getLogger(STTrustManager.class.getPackage().getName());
	
	/**
	 * Set once by the constructor to the first X509TrustManager the factory offers. Every check
	 * method below relies on it being non-null.
	 */
	X509TrustManager _defaultTrustManager = null;

	/*---- Ctor ----*/
	public STTrustManager(
			KeyStore keystore, 
			String algorithm,  
			String provider) throws InstantiationException
	{
		try
		{
			// Both algorithm and provider must be known to the runtime. Otherwise getInstance
			// throws, and the exception is rethrown as InstantiationException with its message.
			TrustManagerFactory lTrustManagerFactory = TrustManagerFactory.getInstance(algorithm, provider);
			// With a null keystore, JSSE initializes the factory from the platform's default trust
			// material.
			lTrustManagerFactory.init(keystore);
			TrustManager[] lTrustManager = lTrustManagerFactory.getTrustManagers();
			for(int i = 0; i < lTrustManager.length; ++i)
			{
				if (lTrustManager[i] instanceof X509TrustManager)
				{
					_defaultTrustManager = (X509TrustManager)lTrustManager[i];
					// Only the first X509 manager is kept; any later entries in the array are
					// ignored.
					return;
				}
			}
			
			if (_logger.isLoggable(Level.SEVERE))
		        _logger.severe("Unable to find a default X509 TrustManager when creating a STTrustManager.");

			// Reached only when the factory offers no X509TrustManager, so callers never receive
			// an instance with a null delegate.
			throw new InstantiationException();
		}
		catch (KeyStoreException e)
		{
			if (_logger.isLoggable(Level.SEVERE))
		        _logger.severe(e.getMessage());
			
			throw new InstantiationException(e.getMessage());
		}
		catch (NoSuchAlgorithmException e)
		{
			if (_logger.isLoggable(Level.SEVERE))
		        _logger.severe(e.getMessage());
			
			throw new InstantiationException(e.getMessage());
		}
		catch (NoSuchProviderException e)
		{
			if (_logger.isLoggable(Level.SEVERE))
		        _logger.severe(e.getMessage());
			
			throw new InstantiationException(e.getMessage());
		}
	}

	/**
	 * Given the partial or complete certificate chain 
     * provided by the client, build and verify a certificate chain.
	 */
	public void checkClientTrusted( java.security.cert.X509Certificate[] chain, java.lang.String authType) 
	throws java.security.cert.CertificateException
	{
		_defaultTrustManager.checkClientTrusted(chain, authType);
	}

	/**
	 * Given the partial or complete certificate chain 
     * provided by the server, build and verify a certificate chain.
     * If peer certificates are allowed, the chain is only logged.
	 */
	public void checkServerTrusted(java.security.cert.X509Certificate[] chain, java.lang.String authType) 
	throws java.security.cert.CertificateException
	{
		// The flag is read on every server check, so changing it affects later handshakes without
		// rebuilding this manager. When it is set, nothing is verified or thrown, and the chain is
		// only logged at FINE.
		if (JSSEManager.getInstance().isAllowPeerCerts())
		{
			for (int i = 0 ; i < chain.length ; i++)
			{
				loggingCertificate(chain[i]);
			}
		}
		else
		{
			_defaultTrustManager.checkServerTrusted(chain, authType);
		}
	}

    public java.security.cert.X509Certificate[] getAcceptedIssuers()
	{
		return _defaultTrustManager.getAcceptedIssuers();
	}

	protected void loggingCertificate(java.security.cert.X509Certificate certificate)
	{
		// The text is built only when FINE is enabled, because each line formats fields of the
		// certificate.
		if (_logger.isLoggable(Level.FINE))
		{
			StringBuffer buffer = new StringBuffer();
			String eol = System.getProperty("line.separator");
			
			buffer.append("Certificate Detail:"); buffer.append(eol);
			buffer.append("Subject: " + certificate.getSubjectX500Principal()); buffer.append(eol);
			buffer.append("Issuer: " + certificate.getIssuerX500Principal()); buffer.append(eol);
			buffer.append("Valid from: " + certificate.getNotBefore()); buffer.append(eol);
			buffer.append("Valid to: " + certificate.getNotAfter()); buffer.append(eol);
			_logger.fine(buffer.toString());
		}
	}
}
