package com.pelrara.sametime.core.util.connection;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/**
 * Client connection that wraps the plain socket from SocketConnection in a TLS socket.
 */
public class JSSESocketConnection extends SocketConnection
{
	private static Logger _logger =
		Logger.getLogger(JSSESocketConnection.class.getPackage().getName());

	private Socket tlsSocket = null;

	/**
	 * JSSESocketConnection constructor.
	 *
	 * @param port
	 *            int
	 * @param timeout
	 *            long
	 */
	public JSSESocketConnection(int port, long timeout)
	{
		super(port, timeout);
	}

	/**
	 * JSSESocketConnection constructor.
	 *
	 * @param port
	 *            int
	 * @param timeout
	 *            long
	 * @param address
	 *            java.net.InetAddress
	 * @param localPort
	 *            int
	 */
	public JSSESocketConnection(int port, long timeout, InetAddress address,
		int localPort)
	{
		super(port, timeout, address, localPort);
	}

	/**
	 * JSSESocketConnection constructor.
	 *
	 * @param host
	 *            String
	 * @param port
	 *            int
	 * @param timeout
	 *            long
	 * @param address
	 *            java.net.InetAddress
	 * @param localPort
	 *            int
	 */
	public JSSESocketConnection(String host, int port, long timeout,
		InetAddress address, int localPort)
	{
		super(host, port, timeout, address, localPort);
	}

	/**
	 * JSSESocketConnection constructor.
	 *
	 * @param host
	 *            String
	 * @param port
	 *            int
	 * @param timeout
	 *            long
	 */
	public JSSESocketConnection(String host, int port, long timeout)
	{
		super(host, port, timeout);
	}

	/**
	 * Retrieve the plain socket for the connection from the superclass and
	 * layer a TLS socket on top of it.
	 *
	 * @param host
	 *            host name of the GK
	 * @param port
	 *            network port number
	 * @param init
	 *            connection initializer
	 * @return socket
	 * @exception IOException
	 *                thrown on errors
	 */
	@Override
	protected Socket safeGetSocket(String host, int port, ConnectionInitializer init)
		throws IOException
	{
		// removes proxy settings
		removeProxySettings();

		// get the plain socket
		Socket plainSocket = super.safeGetSocket(host, port, init);

		// If anything below fails, the plain socket is not closed here.
		try
		{
			// get an instance of JSSE manager
			JSSEManager jsseMgr = JSSEManager.getInstance();

			// check if JSSE providers have been initialized
			if (!jsseMgr.isJSSEInitialized())
			{
				// We haven't initialized the JSSE so do so now using the
				// default parameters...

				if (_logger.isLoggable(Level.FINE))
				{
					_logger.fine("Initialize JSSE using default parameters.");
				}

				// Initializes only when nothing has configured the manager yet. Null arguments
				// select the default keystore and password, with peer certificates disallowed.
				jsseMgr.initJSSE(null /* keystore */, null /* password */,
					false /* allow peer certs */);
			}

			// create TLS socket with the help of SSL Context from JSSE Manager
			tlsSocket = jsseMgr.getSSLContext().getSocketFactory()
				.createSocket(plainSocket, host, port, true);

			// check the server certificate against the host name during the handshake, unless
			// peer certificates are allowed and the certificate is not checked at all
			if (!jsseMgr.isAllowPeerCerts())
			{
				SSLParameters sslParams = ((SSLSocket)tlsSocket).getSSLParameters();
				sslParams.setEndpointIdentificationAlgorithm("HTTPS");
				((SSLSocket)tlsSocket).setSSLParameters(sslParams);
			}

			// print out debug info for this socket
			debugSocketConnection((SSLSocket)tlsSocket);
		}
		catch(Exception e)
		{
			_logger.log(Level.WARNING, "Exception getting SSLContext" , e);
			// Only the message is carried over, so the original exception is not attached as the
			// cause.
			throw new IOException(e.getMessage());
		}

		return tlsSocket;
	}

	/**
	 * Remove the SOCKS proxy settings from the system properties.
	 *
	 * @throws SecurityException
	 */
	void removeProxySettings() throws SecurityException
	{
		if (_logger.isLoggable(Level.FINE))
		{
			_logger.logp(Level.FINE, getClass().getName(), "removeProxySettings",
				"removeProxySettings called");
		}

		Properties systemProperties = System.getProperties();

		systemProperties.remove("socksProxyHost");
		systemProperties.remove("socksProxyPort");

		// System.getProperties returns the live object, so the removals already take effect before
		// this call.
		System.setProperties(systemProperties);
	}

	/**
	 * Gets information about this connection
	 *
	 * @return a ConnectionInfo describing this connection
	 */
	@Override
	public ConnectionInfo getConnectionInfo()
	{
		// Fields other than port and host are left null, zero or false.
		ConnectionInfo ci = new ConnectionInfo(10,
			getPort(), null, 0, null, null, false, getHost(), null);

		ci.setUseNgIpFormat(m_usesNgIpFormat);
		return ci;
	}

	/**
	 * Debug outgoing SSL Socket connection
	 *
	 * @param socket
	 *            the outgoing SSL Socket that was just established
	 */
	private void debugSocketConnection(SSLSocket socket)
	{
		if (_logger.isLoggable(Level.FINE))
		{
			StringBuffer buffer = new StringBuffer();
			String lineSeparator = System.getProperty("line.separator");

			// getSession starts the handshake if it has not already run, so enabling FINE logging
			// can move the handshake to this point.
			SSLSession session = socket.getSession();

			buffer.append("///////////////////////////////////////////////////////////");
			buffer.append(lineSeparator);

			buffer.append("// SSL socket established with remote host " +
				socket.getRemoteSocketAddress());
			buffer.append(lineSeparator);

			buffer.append("// SSL session using cipher suite [" +
				session.getCipherSuite() + "]");
			buffer.append(lineSeparator);

			buffer.append("// SSL session protocol [" +
				session.getProtocol() + "]");
			buffer.append(lineSeparator);

			buffer.append("///////////////////////////////////////////////////////////");

			_logger.fine(buffer.toString());
		}
	}

	/**
	 * Indicates if this Socket can use TLS.
	 *
	 * @return true
	 */
	@Override
	public boolean tlsCapable()
	{
		return true;
	}

	@Override
	public boolean tlsEnabled()
	{
		return true;

	}

	/**
	 * Enables TLS
	 *
	 * @return false
	 */
	@Override
	public boolean enableTLS()
	{
		// Always false, since the socket is already TLS from creation.
		return false;
	}
}
