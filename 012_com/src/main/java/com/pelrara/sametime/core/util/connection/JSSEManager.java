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
 * This class is responsible for the Security Configuration, such as<br>
 * 1> JSSE enabled and FIPS enabled<br>
 * 2> Debugging<br>
 * Usually, it will be used in 2 steps:<br>
 * 1> Explicitly call initJSSE() with the chosen security configuration<br>
 * 2> Utilize the JSSEManager instance anywhere afterwards
 * 
 * Note:<br>
 * The "default" setting is to:<br>
 * 1> FIPS enabled<br>
 * 2> Peer certificates not allowed (isAllowPeerCerts = false);<br>
 * 3> Use the default keystore DEFAULT_KEYSTORE_FILE<br>
 * 4> Use IBMJSSE2 with IbmX509 on an IBM JVM, SunJSSE with SunX509 otherwise
 * 
 * @see com.pelrara.sametime.core.util.connection.JSSEManager#DEFAULT_KEYSTORE_FILE
 */

public class JSSEManager {

	public static final String DEFAULT_KEYSTORE_FILE = System.getProperty("user.home") + File.separator + "stkeystore.p12";
	private static final String DEFAULT_KEYSTORE_PASSWORD = "sametime";
	private static Logger _logger = Logger.getLogger(JSSEManager.class.getPackage().getName());
	
	// logic security provider names, algorithm names, protocol
	// names, etc.
	private static final String PROVIDER_IBMJSSE2 = "IBMJSSE2";
	private static final String PROVIDER_IBMJCEFIPS = "IBMJCEFIPS";
	private static final String PROVIDER_SUNJSSE = "SunJSSE";
	private static final String ALGORITHM_IBMKEYMANAGER = "IbmX509";
	private static final String ALGORITHM_IBMTRUSTMANAGER = "IbmX509";
	private static final String ALGORITHM_SUNKEYMANAGER = "SunX509";
	private static final String ALGORITHM_SUNTRUSTMANAGER = "SunX509";
	private static final String CLASS_IBMJSSE2 = "com.ibm.jsse2.IBMJSSEProvider2";
	private static final String CLASS_IBMJCEFIPS = "com.ibm.crypto.fips.provider.IBMJCEFIPS";
	private static final String PROTOCOL_TLS = "TLS";
	private static final String KEYSTORE_FORMAT = "PKCS12"; //$NON-NLS-1$
    private static final String lineSeparator = System.getProperty("line.separator");
    
	private static JSSEManager _instance = new JSSEManager();
	private boolean _initialized =  false;
	private boolean _allowPeerCerts = false; 
	private String _keyStore;
	private char[] _password;
	private String _provider;
	private String _keyManagerAlgorithm;
	private String _trustManagerAlgorithm;

	private JSSEManager() {
	}

	public static JSSEManager getInstance() {
		return _instance;
	}
	
	/**
	 * Check if the manager is initialized
	 * @return true once initJSSE has been called
	 */
	public boolean isJSSEInitialized() {
		return _initialized;
	}
	
	/**
	 * Init
	 * @param keyStoreFile
	 * @param password
	 * @param allowPeerCerts
	 */
	public void initJSSE(String keyStoreFile, char[] password, boolean allowPeerCerts) {
		// A second call is ignored even with different arguments; the first call's keystore,
		// password and peer-cert flag stay in force for the life of the process.
		if ( _initialized )
			return;
		// An empty path counts as absent, so both null and "" fall back to DEFAULT_KEYSTORE_FILE
		// under the user's home directory.
		if ( keyStoreFile != null  && 
				!keyStoreFile.equalsIgnoreCase("")) {
			this._keyStore = keyStoreFile;
		} else {
			if ( _logger.isLoggable( Level.FINE))
				_logger.fine("No explicit keystore file provided. Use the default: " + DEFAULT_KEYSTORE_FILE);
			this._keyStore = DEFAULT_KEYSTORE_FILE;
		}
		if (password == null) {
			if ( _logger.isLoggable( Level.FINE))
				_logger.fine("No explicit keystore password provided. Use the default.");
			this._password = DEFAULT_KEYSTORE_PASSWORD.toCharArray();
		} else {
			// The caller's array is kept as given, so clearing it afterwards also clears the
			// password that getSSLContext uses.
			this._password = password; 
		}
		this._allowPeerCerts = allowPeerCerts;
		// The flag is set before the providers are configured, so if initSecuritySetting throws,
		// later calls still return early and see the object as initialized.
		this._initialized = true;
		initSecuritySetting();
	}
	
	/**
	 * Init
	 * @param keyStoreFile
	 * @param password
	 * @param allowPeerCerts
	 * @param provider
	 * @param keyManagerAlgorithm
	 * @param trustManagerAlgorithm
	 */
	public void initJSSE(String keyStoreFile, char[] password, boolean allowPeerCerts, String provider, String keyManagerAlgorithm, String trustManagerAlgorithm) {
		// Non-empty values are written even when the manager is already initialized; the nested call then
		// returns early, but the new values are already in place and getSSLContext will use them.
		// Null or empty values after initialization keep the values already in place.
		if ( !_initialized || (provider != null && !"".equalsIgnoreCase(provider)))
			this._provider = provider;
		if ( !_initialized || (keyManagerAlgorithm != null && !"".equalsIgnoreCase(keyManagerAlgorithm)))
			this._keyManagerAlgorithm = keyManagerAlgorithm;
		if ( !_initialized || (trustManagerAlgorithm != null && !"".equalsIgnoreCase(trustManagerAlgorithm)))
			this._trustManagerAlgorithm = trustManagerAlgorithm;
		initJSSE(keyStoreFile, password, allowPeerCerts);
	}
	
	public String getKeyStore() {
		return _keyStore;
	}

	public char[] getPassword() {
		return _password;
	}
	
	public boolean isAllowPeerCerts() {
		return _allowPeerCerts;
	}
	
	/**
	 * Check whether we run on IBMJVM or other Vendor's JVM
	 * @return true if the JVM vendor starts with "ibm"
	 */
	private boolean isIbmJvm() {
		boolean rc = false;
		// Throws NullPointerException if the java.vm.vendor property is absent.
		String vendor = java.lang.System.getProperty("java.vm.vendor").toLowerCase();
		if (vendor.startsWith("ibm")) 
			rc= true;
		else 
			rc = false;
		return rc;
	}

	/**
	 * Init security providers according to jvm vendor
	 */
	private void initSecuritySetting(){
		String fips = System.getProperty("com.ibm.jsse2.JSSEFIPS");
		// This sets a global system property on every JVM, not just IBM ones, and any value other
		// than "true" (case-insensitive) is replaced.
		if ( null == fips || !"true".equalsIgnoreCase(fips)) {
			if ( _logger.isLoggable( Level.FINE))
				_logger.fine("FIPS flag not set, enabling FIPS mode now...");
			System.setProperty("com.ibm.jsse2.JSSEFIPS", "true");
		}
		if ( isIbmJvm() ) { // IBMJVM
			// Null or empty values mean "use the vendor default", so an explicit empty string
			// cannot be used to pick a provider.
			if ( null == this._provider || "".equalsIgnoreCase(this._provider))
				this._provider = PROVIDER_IBMJSSE2;
			if ( null == this._keyManagerAlgorithm || "".equalsIgnoreCase(this._keyManagerAlgorithm))
				this._keyManagerAlgorithm = ALGORITHM_IBMKEYMANAGER;
			if ( null == this._trustManagerAlgorithm || "".equalsIgnoreCase(this._trustManagerAlgorithm)) 
				this._trustManagerAlgorithm = ALGORITHM_IBMTRUSTMANAGER;
			enableFipsIbm();
		} else { // Other Vendors' JVM
			if ( null == this._provider || "".equalsIgnoreCase(this._provider))
				this._provider = PROVIDER_SUNJSSE;
			if ( null == this._keyManagerAlgorithm || "".equalsIgnoreCase(this._keyManagerAlgorithm))
				this._keyManagerAlgorithm = ALGORITHM_SUNKEYMANAGER;
			if ( null == this._trustManagerAlgorithm || "".equalsIgnoreCase(this._trustManagerAlgorithm))
				this._trustManagerAlgorithm = ALGORITHM_SUNTRUSTMANAGER;
			enableFipsSun();
		}
		
		
		// Verify:
		debugSecurityInfo();
	}

	/**
	 * FIPS setup for non-IBM JVMs; currently does nothing.
	 */
	private void enableFipsSun() {
		
	}
	
	/**
	 * Enable FIPS for IbmJSSE: remove the IBMJSSE2 and IBMJCEFIPS providers if present,
	 * and re-insert them at positions 1 and 2
	 */
	private void enableFipsIbm() {
		// Removing first matters because Security.insertProviderAt does nothing and returns -1
		// when a provider with the same name is already installed, so the preferred position would
		// never be taken.
		if ( _logger.isLoggable(Level.FINE) )
			_logger.fine("Setting up FIPS mode for IBM JVM");
		// IBM providers
		if (Security.getProvider(PROVIDER_IBMJSSE2) != null) {
			Security.removeProvider(PROVIDER_IBMJSSE2);
		}
		// Positions are 1-based; IBMJSSE2 goes first and IBMJCEFIPS right after it, so both come
		// before every other provider.
		insertProvider(CLASS_IBMJSSE2, 1);
		if (Security.getProvider(PROVIDER_IBMJCEFIPS) != null) {
			Security.removeProvider(PROVIDER_IBMJCEFIPS);
		}
		insertProvider(CLASS_IBMJCEFIPS, 2);
	}

	/**
	 * Insert a provider to the system configuration
	 * @param insertProvider
	 * @param index
	 */
	private void insertProvider(String insertProvider, final int index) {
		Provider provider = null;
		try {
			// invoke provider class's constructor
			Class cls = Class.forName(insertProvider);
			if ( cls != null ) {
				provider = (Provider) cls.newInstance();
				// The returned value is the position actually used, or -1 if a provider with that
				// name was already present; it is only logged.
				int retrunCode = Security.insertProviderAt(provider, index);
				if (_logger.isLoggable(Level.FINE)) {
					_logger.fine("inserting provider " + insertProvider + " at position " + retrunCode);
				}
			}
		} catch (Exception e) {
			// Failure is not thrown: a missing class (for example, a provider absent from this
			// JVM) leaves the provider list as it was, and initialization goes on.
			e.printStackTrace();
	        if (_logger.isLoggable(Level.WARNING)) 
	        	_logger.logp(Level.WARNING, "JSSEManager", "insertProvider", "Exception inserting security provider " + insertProvider, e);
		}
	}

    /**
     * Read the keystore and initialize the trust managers
     * It uses the JSSE keystore format "PKCS12"
     * @return the initialized SSLContext; a failure is logged and thrown
     * @throws java.security.GeneralSecurityException
     * @throws java.io.IOException
     * @throws java.lang.InstantiationException
     */
	public SSLContext getSSLContext() throws GeneralSecurityException, IOException, InstantiationException {
        SSLContext sc = null;
        BufferedInputStream input = null;
        try {
	        KeyStore ks = KeyStore.getInstance(KEYSTORE_FORMAT);		// use keystore format
	        // If initJSSE was never called, _keyStore is null and this throws; the exception is
	        // logged below and passed on to the caller.
	        input = new BufferedInputStream(new FileInputStream(this._keyStore));		// read ks file
	        ks.load(input, this._password);							// load it
			// Both the key manager and the trust manager come from the configured provider, so a
			// provider missing from the JVM makes this fail.
			KeyManagerFactory kfac = KeyManagerFactory.getInstance(this._keyManagerAlgorithm, this._provider);	// select jsse key manager
			kfac.init(ks, this._password);						// open the chosen keystore
	        TrustManager[] tms = {new STTrustManager(ks, this._trustManagerAlgorithm, this._provider)}; // init st trust manager
	        sc = SSLContext.getInstance(PROTOCOL_TLS);			// instanciate TLS SSLContext
	        sc.init(kfac.getKeyManagers(), tms, null);			// init the context
			debugSSLContext(sc);								// log relevant context attribute
        } catch (Exception e) {
        	e.printStackTrace();
            if (_logger.isLoggable(Level.SEVERE)) 
            	_logger.logp(Level.SEVERE, "JSSEManager", "getSSLContext", "Exception getting ssl context ", e);
            if (e instanceof GeneralSecurityException) throw (GeneralSecurityException) e;
            if (e instanceof IOException) throw (IOException) e;
            if (e instanceof InstantiationException) throw (InstantiationException) e;
            throw new GeneralSecurityException(e);
        } finally {
        	try {
        		// If opening the file failed, input is still null; the resulting
        		// NullPointerException is swallowed here.
        		input.close();
        	} catch (Exception e){
        		
        	}
        } 
        return sc;
	}
	
	/**
	 * Debug SSLContext's internal info
	 * @param sc
	 */
	private void debugSSLContext( SSLContext sc) {
		if ( _logger.isLoggable( Level.FINE )) {
			StringBuffer sb = new StringBuffer();
			sb.append("/////////////////////////////////////////////////////////////");
			sb.append(lineSeparator);
			sb.append("// Debugging SSLContext " + sc);
			sb.append(lineSeparator);
			sb.append("//");
			sb.append(lineSeparator);
			Provider provider = sc.getProvider();
			sb.append("// SSLContext provider: " + provider.getName());
			sb.append(lineSeparator);
			sb.append("// SSLContext protocol: " + sc.getProtocol());
			sb.append(lineSeparator);
			SSLSocketFactory sslSF = sc.getSocketFactory();
			sb.append("// SSLContext socketFactory: " + sslSF);
			sb.append(lineSeparator);
			SSLServerSocketFactory sslSSF = sc.getServerSocketFactory();
			sb.append("// SSLContext serverSocketFactory: " + sslSSF);
			sb.append(lineSeparator);
			sb.append("//");
			sb.append(lineSeparator);
			sb.append("// Enabled cipher suites");
			sb.append(lineSeparator);
			// Shows the socket factory's default suites, not the suites a particular connection
			// will negotiate.
			String[] cs = sc.getSocketFactory().getDefaultCipherSuites();
			for (int i = 0; i < cs.length; i++) {
				sb.append("// " + cs[i]);
				sb.append(lineSeparator);
			}
			sb.append("/////////////////////////////////////////////////////////////");
			sb.append(lineSeparator);
			_logger.fine(sb.toString());
		}
	}
	
	/**
	 * Debug security related configuration settings
	 */
	private void debugSecurityInfo() {
		// Debug:
		if ( _logger.isLoggable( Level.FINE ) ) {
			StringBuffer sb = new StringBuffer();
			sb.append("/////////////////////////////////////////////////////////////");
			sb.append(lineSeparator);
			sb.append("// Java Security Settings");
			sb.append(lineSeparator);
			sb.append("// FIPS enabled? " + System.getProperty("com.ibm.jsse2.JSSEFIPS"));
			sb.append(lineSeparator);
			sb.append("// Allow peer certs? " + JSSEManager.getInstance()._allowPeerCerts);
			sb.append(lineSeparator);
			sb.append("// java.security.provider=" + JSSEManager.getInstance()._provider);
			sb.append(lineSeparator);
			sb.append("// ssl.SocketFactory.provider=" + Security.getProperty("ssl.SocketFactory.provider"));
			sb.append(lineSeparator);
			sb.append("// ssl.ServerSocketFactory.provider=" + Security.getProperty("ssl.ServerSocketFactory.provider"));
			sb.append(lineSeparator);
			sb.append("// key manager=" + JSSEManager.getInstance()._keyManagerAlgorithm);
			sb.append(lineSeparator);
			sb.append("// trust manager=" + JSSEManager.getInstance()._trustManagerAlgorithm);
			sb.append(lineSeparator);
			Provider[] p = Security.getProviders();
			for (int i = 0; i < p.length; i++) {
				Provider provider = p[i];
				sb.append("// security.provider." + (i+1) + "=" + provider.getName());
				sb.append(lineSeparator);
			}
			sb.append("/////////////////////////////////////////////////////////////");
			sb.append(lineSeparator);
			_logger.fine(sb.toString());
		}
	}
}
