/*
 * Opens a TLS connection by letting the parent class open a plain socket to the host and port,
 * then wrapping that socket in an SSL socket built from the shared SSLContextMgr context. Before
 * the plain socket is opened, the SOCKS proxy keys are removed from the JVM system properties.
 * When the application has not set up a context, a context from a default keystore is requested
 * instead. The connection reports itself as TLS-capable and TLS-enabled, and enableTLS returns
 * false.
 */
package com.pelrara.sametime.core.util.connection;

import com.pelrara.sametime.core.logging.TkLogger;
import com.pelrara.sametime.core.util.UtilLibrary;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Properties;
import java.util.logging.Level;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 *  Implements a SSL socket connection.
 */
public class TLSSocketConnection extends SocketConnection {
	private TkLogger m_logger = TkLogger.getTkLogger("com.pelrara.sametime.core.util.connection");
	/**
	 * Holds the socket most recently made by safeGetSocket, and stays null until that first call.
	 */
	private SSLSocket sslSocket = null;

	public TLSSocketConnection(String serverName, int serverPort, long timeout) {
		super(serverName, serverPort, timeout);
	}

	public TLSSocketConnection(int serverPort, long timeout){
		this(null, serverPort, timeout);
	}

	public TLSSocketConnection(String serverName, int serverPort, long timeout, InetAddress localAddress, int localPort) {
		super(serverName, serverPort, timeout);
	}

	public TLSSocketConnection(int serverPort, long timeout, InetAddress localAddress, int localPort) {
		this(null, serverPort, timeout);
	}

 	protected Socket safeGetSocket(String host, int port, ConnectionInitializer init) throws IOException {
 		SSLContext context = null;
 		// Runs before the plain socket is opened, so the SOCKS settings are already gone when it
 		// connects.
 		removeProxySettings();
 		Socket clearSocket = super.safeGetSocket(host, port, init); // okay since SSL sock derived from Socket

 		SSLContextMgr sslContextMgr = null;
 		sslContextMgr = SSLContextMgr.getInstance();
 		context = sslContextMgr.getSSLContext();
 		if (context == null) {
 			// Fall back to the default keystore if the application did not initialize the SSL context
 			m_logger.warning("SSL Context has not been initialized by application: using default values for keystore and pwd");
 			context = sslContextMgr.getSSLContext("stkeystore.p12", "sametime", false);
 		}
 		//The context's trust manager validates the server certificate.

 		//Create socket instance for selected host. This intializes a SSL client context.
 		sslSocket = (SSLSocket) context.getSocketFactory().createSocket(clearSocket, host, port, true);
		// The wrapper was created with autoClose true, so closing this SSL socket also closes the
		// plain socket beneath it.
		return sslSocket;
 	}
  	protected java.net.InetAddress safeGetByName(
 		String host, ConnectionInitializer init) throws java.io.IOException {
 			return UtilLibrary.getInetAddress(host);
 	}

	/**
	 * Changes JVM-wide state, so the removed keys stay gone for every later socket in the process.
	 */
	void removeProxySettings() throws SecurityException {
		if (m_logger.isLoggable(Level.FINEST)) { m_logger.logp(Level.FINEST, this.getClass().getName(), "removeProxySettings", "removeProxySettings called"); 	}
		Properties props = System.getProperties();
		props.remove("socksProxyHost");
		props.remove("socksProxyPort");
		System.setProperties(props);
	}
 	
   public ConnectionInfo getConnectionInfo() {
		// 9 is the SSL socket connection type
		ConnectionInfo ci = new ConnectionInfo(9, getPort(), null, 0, null, null, false, getHost(), null);
		// Carries over the parent's IP format flag, so the returned info describes this connection
		// as the parent would.
		ci.setUseNgIpFormat(m_usesNgIpFormat);
		return ci;
	}


	public boolean tlsCapable() { return true; }
	public boolean tlsEnabled() { return true; }
	public boolean enableTLS() { return false; }
	
}
