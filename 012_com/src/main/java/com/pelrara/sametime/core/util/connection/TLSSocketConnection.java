package com.pelrara.sametime.core.util.connection;

import com.ibm.sslite140.SSLContext;
import com.ibm.sslite140.SSLSocket;
import com.pelrara.sametime.core.logging.TkLogger;
import com.pelrara.sametime.core.util.UtilLibrary;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Properties;
import java.util.logging.Level;

/**
 *
 *  This class extends SocketConnection so that SSL/TLS operations can be performed on the connection.
 */
public class TLSSocketConnection extends SocketConnection
{

	/**
	 * The logger name is shared with the other classes in this package.
	 */
	private TkLogger m_logger = TkLogger.getTkLogger("com.pelrara.sametime.core.util.connection");

	/**
	 * This holds the most recent SSLSocket created by safeGetSocket.
	 */
	private SSLSocket sslSocket = null;

	/**
	 *  Creates a TLS connection to the given host.
	 *
	 *  @param host 	Host name or IP address to connect to. Note: If specifying an empty string, use
	 *			a constructor that does not include the host argument.
	 *
	 *  @param port 	The port user as the destination port.
	 *
	 *  @param timeout 	The amount of time, in milliseconds, after which the connection times out.
	 */
	public TLSSocketConnection(String host, int port, long timeout)
	{
		super(host, port, timeout);
	}

	/**
	 *  Creates a TLS connection without a host; the host is set later.
	 *
	 *  @param port 	The port used as the destination port.
	 *  @param timeout 	The amount of time, in milliseconds, after which the connection times out.
	 */
	public TLSSocketConnection(int port, long timeout)
	{
		this(null, port, timeout);
	}

	/**
	 *
	 *  Creates a TLS connection to the given host. The local address and port are ignored.
	 *
	 *  @param host 	Host name or IP address to connect to. Note: If specifying an empty string, use
	 *			a constructor that does not include the host argument.
	 *
	 *  @param port 	The port user as the destination port.
	 *
	 *  @param timeout 	The amount of time, in milliseconds, after which the connection times out.
	 */
	public TLSSocketConnection(String host, int port, long timeout, java.net.InetAddress localAddress, int localPort)
	{
		// localAddress and localPort are accepted for signature compatibility but never passed on.
		super(host, port, timeout);
	}

	public TLSSocketConnection(int port, long timeout, java.net.InetAddress localAddress, int localPort)
	{
		this(null, port, timeout);
	}

	//called in base class
	protected Socket safeGetSocket(String host, int port, ConnectionInitializer initializer) throws IOException
	{
		Socket sock = null;

		//remove the SOCKS proxy system properties
		removeProxySettings();

		//create socket instance here
		Socket s = super.safeGetSocket(host, port, initializer);

		//ask SSLContextManager instance for SSL context
		SSLContextMgr contextManager = SSLContextMgr.getInstance();
		//test SSLContext
		SSLContext sslCtx = contextManager.getSSLContext();
		// If the application never configured the context manager, a fallback context is requested
		// with fixed keystore arguments.
		if(sslCtx == null)
		{
			m_logger.warning("SSL Context has not been initialized by application: using default values for keystore and pwd");
			sslCtx = contextManager.getSSLContext("stkeystore.p12", "sametime", false);
		}
		// Both flags are set on the shared context object on every connect, not on a
		// per-connection copy.
		sslCtx.certificateConfirmation = true;
		sslCtx.SSLv31 = true;

		//create SSLSocket - pass instance of socket here
		sslSocket = new SSLSocket(s, false, sslCtx, false, null);

		// return instance of SSLSocket
		return sslSocket;
	}

	//called in base class
	protected InetAddress safeGetByName(String host, ConnectionInitializer initializer) throws IOException
	{
		// This resolves the name directly through UtilLibrary and ignores the initializer.
		return UtilLibrary.getInetAddress(host);
	}

	//removes the SOCKS proxy settings from the system properties
	void removeProxySettings() throws SecurityException
	{
		if(m_logger.isLoggable(Level.FINEST))
			m_logger.logp(Level.FINEST, this.getClass().getName(), "removeProxySettings", "removeProxySettings called");

		Properties systemProperties = System.getProperties();
		systemProperties.remove("socksProxyHost");
		systemProperties.remove("socksProxyPort");

		// set the system properties
		System.setProperties(systemProperties);
	}

	public ConnectionInfo getConnectionInfo()
	{
		// The leading 9 is a type code used by ConnectionInfo. Proxy fields are null or 0 because
		// this connection goes direct.
		ConnectionInfo info = new ConnectionInfo(9, getPort(), null, 0, null, null, false, getHost(), null);
		info.setUseNgIpFormat(m_usesNgIpFormat);
		return info;
	}

}
