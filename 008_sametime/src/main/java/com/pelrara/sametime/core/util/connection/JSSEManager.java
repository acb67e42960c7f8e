package com.pelrara.sametime.core.util.connection;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * Utility class for JSSE initialization. Keystore file, password, provider
 * name and algorithm names fall back to pre-defined defaults when none are
 * supplied.
 */
public class JSSEManager
{
	/** Default file path for keystore file. It is PKCS#12 file. */
	public static final String DEFAULT_KEYSTORE_FILE =
		System.getProperty("user.home") + File.separator + "stkeystore.p12";

	/** Default password for keystore file. */
	private static final String DEFAULT_KEYSTORE_PASSWORD = "sametime";

	/** Logger for storing trace and log entries. */
	private static Logger _logger =
		Logger.getLogger(JSSEManager.class.getPackage().getName());

	/**
	 * JSSE provider names: IBM providers for IBM JVMs, SunJSSE otherwise.
	 */
	private static final String PROVIDER_IBMJSSE2 = "IBMJSSE2";
	private static final String PROVIDER_IBMJCEFIPS = "IBMJCEFIPS";
	private static final String PROVIDER_SUNJSSE = "SunJSSE";

	/**
	 * Preferred algorithms for key and trust managers in SSLContext.
	 */
	private static final String ALGORITHM_IBMKEYMANAGER = "IbmX509";
	private static final String ALGORITHM_IBMTRUSTMANAGER = "IbmX509";
	private static final String ALGORITHM_SUNKEYMANAGER = "SunX509";
	private static final String ALGORITHM_SUNTRUSTMANAGER = "SunX509";

	/**
	 * IBM provider class names. These are for IBM Java JVM
	 */
	private static final String CLASS_IBMJSSE2 = "com.ibm.jsse2.IBMJSSEProvider2";
	private static final String CLASS_IBMJCEFIPS = "com.ibm.crypto.fips.provider.IBMJCEFIPS";

	private static final String PROTOCOL_TLS = "TLS";

	/** Keystore file format */
	private static final String KEYSTORE_FORMAT = "PKCS12";

	private static final String lineSeparator =
		System.getProperty("line.separator");

	/** Singleton instance of this class */
	private static JSSEManager _instance = new JSSEManager();

	/** Flag to indicate JSSE provider has been initialized */
	private boolean _initialized = false;

	/** Flag to indicate if peers can authenticate */
	private boolean _allowPeerCerts = false;

	private String _keyStore;
	private char[] _password;
	private String _provider;
	private String _keyManagerAlgorithm;
	private String _trustManagerAlgorithm;

	/**
	 * Private constructor, to prevent anyone to construction an object of this
	 * class for multiple times.
	 */
	private JSSEManager()
	{
		// does nothing
	}

	/**
	 * Get the reference of the singleton object of this class.
	 *
	 * @return the singleton instance of this class.
	 */
	public static JSSEManager getInstance()
	{
		// The instance is created eagerly when the class loads, so every caller shares one
		// keystore, password and provider configuration for the life of the JVM.
		return _instance;
	}

	/**
	 * Check if JSSE provider has been initialized
	 *
	 * @return true if JSSE provider has been initialized, false otherwise.
	 */
	public boolean isJSSEInitialized()
	{
		// True once any initJSSE call has run; later calls, including ones with different
		// arguments, are ignored.
		return _initialized;
	}

	/**
	 * Initialize JSSE providers with user specified keystore file, password,
	 * provider name, etc.
	 *
	 * @param keyStore
	 *            file path for key store. PKCS#12 keystore format
	 * @param password
	 *            password for the key store file
	 * @param allowPeerCerts
	 *            indicates whether other peers are allowed to authenticate
	 */
	public void initJSSE(String keyStore, char[] password, boolean allowPeerCerts)
	{
		// do nothing if already initialized
		if (_initialized) return;

		// set keystore path
		if (keyStore != null && !keyStore.equalsIgnoreCase(""))
			_keyStore = keyStore;
		else
		{
			// A null or empty path falls back to the default; the empty check ignores case, which
			// makes no difference for "".
			if (_logger.isLoggable(Level.FINE))
			{
				_logger.fine("No explicit keystore file provided. Use the default: " +
					DEFAULT_KEYSTORE_FILE);
			}
			_keyStore = DEFAULT_KEYSTORE_FILE;
		}

		// set keystore password
		if (password == null)
		{
			if (_logger.isLoggable(Level.FINE))
			{
				_logger.fine("No explicit keystore password provided. " +
					"Use the default.");
			}
			// A null password falls back to the default, but an empty array is kept as given and
			// is passed as an empty password.
			_password = DEFAULT_KEYSTORE_PASSWORD.toCharArray();
		}
		else
		{
			// The caller's array is kept by reference, not copied, so clearing it afterwards also
			// clears the stored password.
			_password = password;
		}

		// peer certificate settings
		_allowPeerCerts = allowPeerCerts;

		// state flag
		_initialized = true;

		// Now start configuring the initialized state
		initSecuritySetting();
	}

	/**
	 * Initialize JSSE providers with user specified keystore file, password,
	 * provider name, etc.
	 *
	 * @param keyStore
	 *            file path for key store. PKCS#12 keystore format
	 * @param password
	 *            password for the key store file
	 * @param allowPeerCerts
	 *            indicates whether other peers are allowed to authenticate
	 */
	public void initJSSE(String keyStore,
						 char[] password,
						 boolean allowPeerCerts,
						 String provider,
						 String keyManagerAlgorithm,
						 String trustManagerAlgorithm)

	{
		// provider and algorithm settings
		// Provider and algorithm fields are written before the initialized check inside initJSSE.
		// A second call therefore overwrites them with non-empty values even though the keystore
		// and password stay as they were; null or empty values then keep the values in place.
		if (!_initialized || (provider != null && !provider.equalsIgnoreCase("")))
			_provider = provider;
		if (!_initialized || (keyManagerAlgorithm != null && !keyManagerAlgorithm.equalsIgnoreCase("")))
			_keyManagerAlgorithm = keyManagerAlgorithm;
		if (!_initialized || (trustManagerAlgorithm != null && !trustManagerAlgorithm.equalsIgnoreCase("")))
			_trustManagerAlgorithm = trustManagerAlgorithm;

		// Empty or null values here are replaced with JVM-specific defaults in
		// initSecuritySetting.
		initJSSE(keyStore, password, allowPeerCerts);
	}

	/**
	 * Get path of this key store file
	 *
	 * @return path of this key store file
	 */
	public String getKeyStore()
	{
		return _keyStore;
	}

	/**
	 * Get password for this key store file
	 *
	 * @return password value as a char array
	 */
	public char[] getPassword()
	{
		return _password;
	}

	/**
	 * Indicates whether other peers are allowed to authenticate
	 *
	 * @return true if peers are allowed to authenticate, false otherwise.
	 */
	public boolean isAllowPeerCerts()
	{
		return _allowPeerCerts;
	}

	/**
	 * Determines if it it an IBM JVM
	 * @returns	A boolean indicating if it is an IBM JVM
	 */
	private boolean isIbmJvm()
	{
		boolean retAnswer = false;
		// Throws NullPointerException if the java.vm.vendor property is absent; the match is
		// case-insensitive.
		if(System.getProperty("java.vm.vendor").toLowerCase().startsWith("ibm"))
			retAnswer = true;
		return retAnswer;
	}

	/**
	 * Prepares Java Security settings following the initialization of this
	 * utility class & the user identity material and peer authentication
	 * settings.
	 *
	 */
	private void initSecuritySetting()
	{
		// Ensure that FIPS is turned on for JSSE
		String jsseFipsFlag = System.getProperty("com.ibm.jsse2.JSSEFIPS");
		// Any value other than "true", in any case, is overwritten. This changes a JVM-wide
		// property for every other SSL user in the process.
		if((null == jsseFipsFlag) || (!"true".equalsIgnoreCase(jsseFipsFlag)))
		{
			if (_logger.isLoggable(Level.FINE))
			{
				_logger.fine("FIPS flag not set, enabling FIPS mode now...");
			}
			System.setProperty("com.ibm.jsse2.JSSEFIPS", "true");
		}

		// Set default settings if none are set before
		if( isIbmJvm() )
		{
			// Make sure our defaults are set if none are specified
			if(null == _provider || "".equalsIgnoreCase(_provider))
			{
				// Defaults are applied only to fields still null or empty, so values given to the
				// six-argument initJSSE take precedence.
				_provider = PROVIDER_IBMJSSE2;
			}

			if(null == _keyManagerAlgorithm || "".equalsIgnoreCase(_keyManagerAlgorithm))
			{
				_keyManagerAlgorithm = ALGORITHM_IBMKEYMANAGER;
			}

			if(null == _trustManagerAlgorithm || "".equalsIgnoreCase(_trustManagerAlgorithm))
			{
				_trustManagerAlgorithm = ALGORITHM_IBMTRUSTMANAGER;
			}

			// Security setup for IBM Java JVM
			enableFipsIbm();
		}
		else
		{
			// Make sure our defaults are set if none are specified
			if(null == _provider || "".equalsIgnoreCase(_provider))
			{
				_provider = PROVIDER_SUNJSSE;
			}

			if(null == _keyManagerAlgorithm || "".equalsIgnoreCase(_keyManagerAlgorithm))
			{
				_keyManagerAlgorithm = ALGORITHM_SUNKEYMANAGER;
			}

			if(null == _trustManagerAlgorithm || "".equalsIgnoreCase(_trustManagerAlgorithm))
			{
				_trustManagerAlgorithm = ALGORITHM_SUNTRUSTMANAGER;
			}

			// Security setup for Sun Java JVM
			enableFipsSun();
		}

		// print out security info for debugging
		debugSecurityInfo();
	}

	/**
	 * FIPS setup for Sun Java JVM; currently does nothing.
	 */
	private void enableFipsSun()
	{
	}

	/**
	 * Enable FIPS mode for IBM JVM
	 */
	private void enableFipsIbm()
	{
		if (_logger.isLoggable(Level.FINE))
		{
			_logger.fine("Setting up FIPS mode for IBM JVM");
		}

		// The provider is removed first because Security.insertProviderAt does nothing and returns
		// -1 when a provider with that name is already installed. Without removal it could not be
		// moved to the top.
		Provider ibmJsseProvider2 = Security.getProvider(PROVIDER_IBMJSSE2);

		if (ibmJsseProvider2 != null)
		{
			Security.removeProvider(PROVIDER_IBMJSSE2);
		}

		// insert FIPS providers on the top of the list
		insertProvider(CLASS_IBMJSSE2, 1);

		// The same remove-then-insert order puts this provider at position 2, directly below
		// IBMJSSE2, so these two are preferred over all others.
		Provider ibmJceFipsProvider = Security.getProvider(PROVIDER_IBMJCEFIPS);

		if (ibmJceFipsProvider != null)
		{
			Security.removeProvider(PROVIDER_IBMJCEFIPS);
		}

		// insert FIPS providers on the top of the list
		insertProvider(CLASS_IBMJCEFIPS, 2);
	}

	/**
	 * Loads the named provider class reflectively, so the code still compiles and runs on JVMs
	 * without it. The position is 1-based; a failure is logged and otherwise ignored.
	 */
	private void insertProvider(String aClassName, int aPos)
	{
		Class providerClass;

		try
		{
			providerClass = Class.forName(aClassName);

			if (providerClass != null)
			{
				Provider stJsseProvider = (Provider)providerClass.newInstance();
				// Returns the position actually used, or -1 if a provider with the same name is
				// still installed.
				int position = Security.insertProviderAt(stJsseProvider, aPos);

				if (_logger.isLoggable(Level.FINE))
				{
					_logger.fine("inserting provider " + aClassName + " at position " + position);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			if (_logger.isLoggable(Level.WARNING))
			{
				_logger.logp(Level.WARNING, "JSSEManager", "insertProvider",
						"Exception inserting security provider " + aClassName, e);
			}
		}
	}

	/**
	 * Get an SSLContext object with configuration based on user supplied values
	 */
	public SSLContext getSSLContext() throws GeneralSecurityException,
		IOException, InstantiationException
	{
		// declare and initialize temporary variables
		SSLContext theSSLContext = null;
		// Kept outside the try so the finally block can close it whatever step fails.
		BufferedInputStream keyStream = null;

		try
		{
			// load pre-defined key store file into a KeyStore object
			KeyStore keyStore = KeyStore.getInstance(KEYSTORE_FORMAT);
			keyStream =
				new BufferedInputStream(new FileInputStream(_keyStore));
			// The same password unlocks both the keystore and its private keys in the key manager
			// below.
			keyStore.load(keyStream, _password);

			// create key manager
			KeyManagerFactory keyMgrFactory =
				KeyManagerFactory.getInstance(_keyManagerAlgorithm,_provider);
			keyMgrFactory.init(keyStore, _password);

			TrustManager[] trustManagers = { new STTrustManager(keyStore,
				_trustManagerAlgorithm,_provider) };

			// get SSL Context object with user specified parameters
			theSSLContext = SSLContext.getInstance(PROTOCOL_TLS);

			// A null SecureRandom makes the context use its default source of randomness.
			theSSLContext.init(keyMgrFactory.getKeyManagers(), trustManagers, null);

			debugSSLContext(theSSLContext);
		}
		catch (Exception e)
		{
			// Every failure is logged here and then passed on to the caller as one of the
			// exception types in the throws clause.
			e.printStackTrace();
			if (_logger.isLoggable(Level.SEVERE))
			{
				_logger.logp(Level.SEVERE, "JSSEManager", "getSSLContext",
					"Exception getting ssl context ", e);
			}
			if (e instanceof GeneralSecurityException) throw (GeneralSecurityException) e;
			if (e instanceof IOException) throw (IOException) e;
			if (e instanceof InstantiationException) throw (InstantiationException) e;
			throw new GeneralSecurityException(e);
		}
		finally
		{
			// Make sure the open resources are closed
			try
			{
				if (keyStream != null)
					keyStream.close();
			}
			catch (Exception e2) {}	// errors on close are ignored
		}

		// return the SSL Context
		return theSSLContext;
	}

	/**
	 * Debug the SSL Context
	 *
	 *
	 * @param context
	 */
	private void debugSSLContext(SSLContext context)
	{
		if (_logger.isLoggable(Level.FINE))
		{
			StringBuffer buffer = new StringBuffer();

			buffer.append("/////////////////////////////////////////////////////////////");
			buffer.append(lineSeparator);

			buffer.append("// Debugging SSLContext " + context);
			buffer.append(lineSeparator);

			buffer.append("//");
			buffer.append(lineSeparator);

			// Called only after a successful init, so the context and its provider are set.
			Provider provider = context.getProvider();
			buffer.append("// SSLContext provider: " + provider.getName());
			buffer.append(lineSeparator);

			buffer.append("// SSLContext protocol: " + context.getProtocol());
			buffer.append(lineSeparator);

			SSLSocketFactory socketFactory = context.getSocketFactory();
			buffer.append("// SSLContext socketFactory: " + socketFactory);
			buffer.append(lineSeparator);

			SSLServerSocketFactory serverSocketFactory =
				context.getServerSocketFactory();
			buffer.append("// SSLContext serverSocketFactory: " +
				serverSocketFactory);
			buffer.append(lineSeparator);

			buffer.append("//");
			buffer.append(lineSeparator);
			buffer.append("// Enabled cipher suites");
			buffer.append(lineSeparator);

	        // This lists the default cipher suites of the socket factory, which may differ from
	        // what a given socket ends up negotiating.
	        String[] cipherSuites =
	        	context.getSocketFactory().getDefaultCipherSuites();

			for(int i = 0; i < cipherSuites.length; i++)
			{
			    buffer.append("// " + cipherSuites[i]);
			    buffer.append(lineSeparator);
			}

			buffer.append("/////////////////////////////////////////////////////////////");
			buffer.append(lineSeparator);
			_logger.fine(buffer.toString());
		}
	}

	/**
	 * Displays the current Java Security settings
	 */
	private void debugSecurityInfo()
	{
		if (_logger.isLoggable(Level.FINE))
		{
			StringBuffer buffer = new StringBuffer();

			buffer.append("/////////////////////////////////////////////////////////////");
			buffer.append(lineSeparator);

			buffer.append("// Java Security Settings");
			buffer.append(lineSeparator);

			buffer.append("// FIPS enabled? " +
				System.getProperty("com.ibm.jsse2.JSSEFIPS"));
			buffer.append(lineSeparator);

			// Reads through the singleton, which is the same object as this one.
			buffer.append("// Allow peer certs? " + getInstance()._allowPeerCerts);
			buffer.append(lineSeparator);

			buffer.append("// java.security.provider=" + getInstance()._provider);
			buffer.append(lineSeparator);

			buffer.append("// ssl.SocketFactory.provider=" +
				Security.getProperty("ssl.SocketFactory.provider"));
			buffer.append(lineSeparator);

			buffer.append("// ssl.ServerSocketFactory.provider=" +
				Security.getProperty("ssl.ServerSocketFactory.provider"));
			buffer.append(lineSeparator);

			buffer.append("// key manager=" + getInstance()._keyManagerAlgorithm);
			buffer.append(lineSeparator);

			buffer.append("// trust manager=" + getInstance()._trustManagerAlgorithm);
			buffer.append(lineSeparator);

			Provider[] providers = Security.getProviders();
			for(int cntr=0; cntr<providers.length; cntr++)
			{
				Provider p = providers[cntr];
				// Indices are printed 1-based to match provider positions and security.provider.N
				// numbering.
				buffer.append("// security.provider." + (cntr+1) + "=" + p.getName());
				buffer.append(lineSeparator);
			}

			buffer.append("/////////////////////////////////////////////////////////////");
			buffer.append(lineSeparator);
			_logger.fine(buffer.toString());
		}
	}
}
