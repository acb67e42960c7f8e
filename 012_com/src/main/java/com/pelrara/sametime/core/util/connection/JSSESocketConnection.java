package com.pelrara.sametime.core.util.connection;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/**
 * Specialized version of SocketConnection to establish a secure socket connection using SSL <br> 
 * with <br> 
 *      IBM JVM by default and use <br> 
 *      - IBMJSSE2 security provider <br> 
 *      - IBMJCEFIPS security provider <br>  
 *    for all other JVMs switch to <br>  
 *      - SUN security provider <br> 
 * 
 * If JSSEManager has not been initialized, it is initialized with its defaults,
 * using "$user.home$/stkeystore.p12" as keystore.
 * 
 * @see com.pelrara.sametime.core.util.connection.JSSEManager
 */
public class JSSESocketConnection extends SocketConnection   {
    private static Logger _logger = Logger.getLogger(JSSESocketConnection.class.getPackage().getName());
	private Socket tlsSocket = null;
	
	public JSSESocketConnection(int port, long timeoutSpecifier) {
		super(port, timeoutSpecifier);
	}

	public JSSESocketConnection( int port, long timeoutSpecifier, InetAddress lclAddress, int lclPort) {
		super(port, timeoutSpecifier, lclAddress, lclPort);
	}

	public JSSESocketConnection(String hostname, int port, long timeoutSpecifier, InetAddress lclAddress, int lclPort) {
		super(hostname, port, timeoutSpecifier, lclAddress, lclPort);
	}

	public JSSESocketConnection(String hostname, int port, long timeoutSpecifier) {
		super(hostname, port, timeoutSpecifier);
	}

	protected Socket safeGetSocket(String hostname, int port, ConnectionInitializer initializer) throws IOException {
		// Runs before the plain socket is opened so the base class connects directly instead of
		// through a SOCKS proxy; this changes the properties for the whole JVM.
		removeProxySettings();
		Socket socket = super.safeGetSocket(hostname, port, initializer);
		try {
			JSSEManager manager = JSSEManager.getInstance();
			if ( !manager.isJSSEInitialized() ) {
				if ( _logger.isLoggable( Level.FINE ))
					_logger.fine("Initialize JSSE using default parameters.");
				// Falls back to the default keystore and password with peer certificates not
				// allowed, unless another thread initializes first.
				manager.initJSSE(null, null, false);
			}
			SSLContext sc = JSSEManager.getInstance().getSSLContext();
			// Layers TLS over the connected socket; autoClose true means closing the TLS socket
			// also closes the plain one. A failure in getSSLContext is thrown and caught below.
			this.tlsSocket = sc.getSocketFactory().createSocket(socket, hostname, port, true); 	// now promote socket and start clienthandshake
			// check the server certificate against the host name during the handshake, unless
			// peer certificates are allowed and the certificate is not checked at all
			if (!manager.isAllowPeerCerts()) {
				SSLParameters sslParams = ((SSLSocket)this.tlsSocket).getSSLParameters();
				sslParams.setEndpointIdentificationAlgorithm("HTTPS");
				((SSLSocket)this.tlsSocket).setSSLParameters(sslParams);
			}
			debugSocketConnection((SSLSocket)this.tlsSocket);	// cast to SSLSocket to call getSession (further introspection)
		} catch (Exception e) {
            _logger.log(Level.WARNING, "Exception getting SSLContext", e);
            // Only the message is kept, so the original exception type and stack are visible only
            // in the warning log.
            throw new IOException(e.getMessage());
		}
		return this.tlsSocket;
	}

	/* 
	 * Removes the SOCKS proxy system properties.
	 */    
	void removeProxySettings() throws SecurityException {
		if ( _logger.isLoggable( Level.FINE) )
			_logger.logp(Level.FINE, getClass().getName(), "removeProxySettings", "removeProxySettings called");
	    
	    Properties p = System.getProperties();
	    
	    p.remove("socksProxyHost");
	    p.remove("socksProxyPort");
	    
		// This resets the whole system property set, so it must not run while another thread
		// depends on the SOCKS settings.
		System.setProperties(p);
	    
	}

	public ConnectionInfo getConnectionInfo() {
		ConnectionInfo connectionInfo =
			new ConnectionInfo(
				10, getPort(),
				null, 0, null, null, false, getHost(), null);
		connectionInfo.setUseNgIpFormat(this.m_usesNgIpFormat);
		return connectionInfo;
	}
	
	/**
	 * Introspect the info about this secure socket
	 * @param sslSocket
	 */
	private void debugSocketConnection( SSLSocket sslSocket) {
		if ( _logger.isLoggable( Level.FINE )) {
			StringBuffer sb = new StringBuffer();
			String lineSeparator = System.getProperty("line.separator");
			// getSession starts the handshake if it has not run yet, so turning on FINE logging
			// moves the handshake to this point; if the handshake fails, the session is invalid
			// and its cipher suite shows as SSL_NULL_WITH_NULL_NULL.
			SSLSession session = sslSocket.getSession();
			sb.append("///////////////////////////////////////////////////////////");
			sb.append(lineSeparator);
			sb.append("// SSL socket established with remote host " + sslSocket.getRemoteSocketAddress() );
			sb.append(lineSeparator);
			sb.append("// SSL session using cipher suite [" + session.getCipherSuite() + "]" );
			sb.append(lineSeparator);
			sb.append("// SSL session protocol [" + session.getProtocol() + "]" );
			sb.append(lineSeparator);
			sb.append("///////////////////////////////////////////////////////////");
			_logger.fine(sb.toString());
		}
	}
}
