package com.pelrara.sametime.core.util.connection;

import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.core.util.UtilLibrary;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Wraps an inner connection produced by getConnectionImpl and forwards all traffic to it. When the
 * inner connection closes before a data listener is set, the next locally resolved address of the
 * host is tried. The user's ClosedListener hears of the close only when no address is left to try.
 */
public abstract class SocksConnection extends Connection
{

	private String m_proxyServer;
	private int m_proxyPort;
	private String m_userId;
	private String m_proxyPassword;
	/**
	 * Holds one of RESOLVE_LOCALLY, RESOLVE_ON_SERVER or RESOLVE_LOCALLY_THEN_ON_SERVER. Only
	 * RESOLVE_ON_SERVER skips local lookup here.
	 */
	private short m_resolveOption;
	private boolean m_hostGiven;
	private volatile boolean m_closeRequested = false;
	private int m_remotePort;
	private Connection m_impl;
	private ClosedListener m_closedListener;
	/**
	 * This inner listener goes on each inner connection, so closes pass through onConnectionClosed
	 * before any retry decision. m_closedListener is kept separate for the final notification.
	 */
	private ClosedListener m_innerClosedListener;
	private boolean m_connectionEstablished = false;
	/**
	 * This is the lookup result for one connection cycle, and m_ipIndex points at the next entry
	 * to try. Both are reset in notifyOnConnectionClosed.
	 */
	private InetAddress m_ipsToTry[];
	private ConnectionInitializer m_connectionIntializer;
	private boolean m_dnsCalled = false;
	private int m_ipIndex = 0;
	public static final short RESOLVE_LOCALLY = 0;
	public static final short RESOLVE_ON_SERVER = 1;
	public static final short RESOLVE_LOCALLY_THEN_ON_SERVER = 2;
	/**
	 * This is cleared by setDataListener. After that, a close is reported at once with no retry.
	 */
	private boolean m_keepTrying = true;
	private Logger m_logger = Logger.getLogger("com.pelrara.sametime.core.util.connection");

	/**
	 *  Constructs a new instance of SocksConnection. Use this constructor if you already know the 
	 *  name of the host to connect to. To connect to multiple hosts, specify the port and use the 
	 *  constructor: {@link #SocksConnection(int, String, int, String, String, long, short) SocksConnection(int, String, int, String, String, long, short)}.
	 *
	 *  @param host 	The name of the host you are connecting to.
	 *  @param port 	The port on the host to connect to.
	 *  @param proxyServer	SOCKS proxy server name or IP.
	 *  @param proxyPort 	SOCKS proxy port.
	 *  @param userId 	This is userid of the user who is logging into SOCKS proxy.
	 *  @param proxyPassword	This is a password of the user logging into the SOCKS proxy.
	 *  @param timeout 	The amount of time, in milliseconds, after which the connection times out.
	 *  @param resolveOption 	The method by which server names are resolved. Valid values:
	 * 		<OL>
	 * 		<LI><CODE> {@link #RESOLVE_LOCALLY SocksConnection.RESOLVE_LOCALLY}</CODE> - Local name resolution.
	 * 		<LI><CODE> {@link #RESOLVE_ON_SERVER SocksConnection.RESOLVE_ON_SERVER}</CODE> - Name 
	 *		resolution is delegated to the SOCKS firewall.
	 * 		<LI><CODE> {@link #RESOLVE_LOCALLY_THEN_ON_SERVER SocksConnection.RESOLVE_LOCALLY_THEN_ON_SERVER}</CODE> - 
	 *		If local name resolution fails, the SOCKS firewall attempts to resolve the host name.
	 * 		</OL>
	 */
	public SocksConnection(String host, int port, String proxyServer, int proxyPort, String userId, String proxyPassword, long timeout, short resolveOption)
	{
		super(timeout);
		setHost(host);
		m_hostGiven = host != null;
		m_remotePort = port;
		m_proxyServer = proxyServer;
		m_proxyPort = proxyPort;
		m_proxyPassword = proxyPassword;
		m_userId = userId;
		m_resolveOption = resolveOption;
		// The listener is created once and reused for every inner connection, so a retry needs no
		// new listener.
		m_innerClosedListener = new ClosedListener() {
			public void onConnectionClosed(int parm1, Connection parm2)
			{
				SocksConnection.this.onConnectionClosed(parm1, parm2);
			}
		};
	}

	/**
	 *  Constructs a new instance of SocksConnection. Use this constructor if you do not know the name
	 *  of the host to connect to, and if you are prepared to specify the host once you have established a connection. 
	 *  This parameter is useful if you want to connect to multiple hosts. If you know the name of the host
	 *  to connect to, you can specify it in constructor {@link #SocksConnection(String, int, String, int, String, String, long, short) SocksConnection(String, int, String, int, String, String, long, short)}.
	 *  <DIR><B>Note</B>: If you choose to use this constructor, you must set the host explicitly as described
	 *  in the documentation for method {@link #initializeConnection(String, ConnectionInitializer) initializeConnection}.
	 *  </DIR>
	 *
	 *  @param port 	The port on the host to connect to.
	 *  @param proxyServer	SOCKS proxy server name or IP.
	 *  @param proxyPort 	SOCKS proxy port.
	 *  @param userId 	The user ID of the user who is logging into the SOCKS proxy.
	 *  @param proxyPassword	The password of the user logging into the SOCKS proxy.
	 *  @param timeout 	The amount of time, in milliseconds, after which the connection times out.
	 *  @param resolveOption 	The method by which server names are resolved. Valid values:
	 * 		<OL>
	 * 		<LI><CODE>{@link #RESOLVE_LOCALLY SocksConnection.RESOLVE_LOCALLY}</CODE> - Local name resolution.
	 * 		<LI><CODE>{@link #RESOLVE_ON_SERVER SocksConnection.RESOLVE_ON_SERVER}</CODE> - Name 
	 *		resolution is delegated to the SOCKS firewall.
	 * 		<LI><CODE>{@link #RESOLVE_LOCALLY_THEN_ON_SERVER SocksConnection.RESOLVE_LOCALLY_THEN_ON_SERVER}</CODE> - 
	 *		If local name resolution fails, the SOCKS firewall attempts to resolve the host name.
	 * 		</OL>
	 */
	public SocksConnection(int port, String proxyServer, int proxyPort, String userId, String proxyPassword, long timeout, short resolveOption)
	{
		this(null, port, proxyServer, proxyPort, userId, proxyPassword, timeout, resolveOption);
	}

	/**
	 *  Initializes the connection-establishment process. This method instantiates a base 
	 *  connection as determined by {@link #getConnectionImpl(InetAddress) getConnectionImpl} (overridden in subclasses),
	 *  sets its {@link com.pelrara.sametime.core.util.connection.ClosedListener ClosedListener} to the inner closed listener
	 *  and calls initializeConnection on it.
	 *  Unless the resolve option is {@link #RESOLVE_ON_SERVER RESOLVE_ON_SERVER}, the next locally resolved IP
	 *  address of the host is handed to the base connection.
	 *
	 *  @param host 	Host to connect to.
	 *  @param initializer 	The connection initializer, which is handed over to the internal connection created by {@link #getConnectionImpl(InetAddress) getConnectionImpl}.
	 */
	protected void initializeConnection(String host, ConnectionInitializer initializer) throws IOException
	{
		// A host passed to the constructor wins over the argument. With the host-less constructor,
		// each call sets the host, and retries pass the current host back in.
		if(!m_hostGiven)
			setHost(host);
		Debug.stAssert(getHost() != null);

		// The initializer is stored so that onConnectionClosed can hand the same one to the retry
		// connection.
		m_connectionIntializer = initializer;

		InetAddress ip = null;
		// For RESOLVE_ON_SERVER, ip stays null and the name is left to the proxy. Otherwise ip may
		// still be null once the lookup fails or every address is used, and getConnectionImpl must
		// accept that.
		if(m_resolveOption != RESOLVE_ON_SERVER)
		{
			// Each call moves m_ipIndex forward. If a host resolves to 3 addresses, the first call
			// and two retries use indices 0, 1 and 2.
			ip = getNextIp();
		}
		m_impl = getConnectionImpl(ip);

		// The listener is set before initializeConnection, so a close raised during setup still
		// reaches the retry logic.
		m_impl.setClosedListener(m_innerClosedListener);
		m_impl.initializeConnection(getHost(), m_connectionIntializer);
	}

	protected abstract Connection getConnectionImpl(InetAddress inetaddress);

	/**
	 *  Calls {@link com.pelrara.sametime.core.util.connection Connection#setKeepAliveParams Connection.setKeepAliveParams()}
	 *  on the internal connection created by the {@link #initializeConnection(String, ConnectionInitializer) initializeConnection}
	 *  method.
	 *
	 *  @param interval 	This parameter specifies, in milliseconds, when the Client sends the first 
	 * 			keep-alive message and subsequent keep-alive messages.
	 *  @param message 	Contains keep-alive message data to be sent by the keep-alive thread.
	 */
	public void setKeepAliveParams(long interval, byte message[])
	{
		// Like the other forwarding methods, this needs m_impl, so it may only be called after
		// initializeConnection.
		m_impl.setKeepAliveParams(interval, message);
	}

	/**
	 *  Calls {@link com.pelrara.sametime.core.util.connection Connection#setBytesToReceive Connection.setBytesToReceive()}
	 *  on the internal connection.
	 *
	 *  @param bytesToReceive 	The number of requested bytes to send from the server to
	 * 			the Client.
	 */
	public void setBytesToReceive(int bytesToReceive)
	{
		m_impl.setBytesToReceive(bytesToReceive);
	}

	/**
	 *  Calls {@link com.pelrara.sametime.core.util.connection Connection#sendMessage Connection.sendMessage()}
	 *  on the internal connection.
	 *
	 *  @param data 	A byte array of the data to be sent.
	 *
	 *  @param messageType 	This message type is attached to the Client message.
	 */
	public void sendMessage(byte data[], byte messageType)
	{
		m_impl.sendMessage(data, messageType);
	}

	/**
	 *  Calls {@link com.pelrara.sametime.core.util.connection Connection#close(int) Connection.close(int)} on the
	 *  internal connection.
	 *
	 *  @param reason 	The reason the connection closed.
	 */
	public void close(int reason)
	{
		m_closeRequested = true;
		m_impl.close(reason);
	}

	/**
	 *  Calls close() on the internal connection.
	 */
	public void close()
	{
		m_closeRequested = true;
		m_impl.close();
	}

	/**
	 *  Sets the {@link com.pelrara.sametime.core.util.connection.ClosedListener ClosedListener} that
	 *  notifies the user that the connection has been closed.
	 *
	 *  @param closedListener 	ClosedListener interface <STRONG>to receive</STRONG> close events from the connection.
	 */
	protected void setClosedListener(ClosedListener closedListener)
	{
		m_closedListener = closedListener;
	}

	/**
	 *  Returns a reference to the {@link com.pelrara.sametime.core.util.connection.ClosedListener ClosedListener}
	 *  that notifies the user that the connection has been closed.
	 *
	 *  @return The ClosedListener that notifies the user that the connection has been closed.
	 */
	protected ClosedListener getClosedListener()
	{
		return m_closedListener;
	}

	/**
	 *  Registers to receive data from the connection. Once a data listener is set, no further
	 *  IP addresses are tried when the internal connection closes.
	 *
	 *  @param dataListener 	The data listener that receives the data.
	 */
	protected void setDataListener(DataListener dataListener)
	{
		// The flag is cleared before forwarding to the inner connection. Once data may flow, a
		// close must be reported, not masked by a silent reconnect to another address.
		m_keepTrying = false;
		m_impl.setDataListener(dataListener);
	}

	protected DataListener getDataListener()
	{
		return m_impl.m_dataListener;
	}

	/**
	 *  Returns whether the internal connection is ready, and marks the connection as established if it is.
	 *
	 *  @return <code>true</code> if the internal connection is ready.
	 */
	protected synchronized boolean isReady()
	{
		// m_connectionEstablished is only ever set to true here and reset in
		// notifyOnConnectionClosed.
		boolean isReady = m_impl.isReady();
		if(isReady)
			m_connectionEstablished = true;
		return isReady;
	}

	protected synchronized boolean isReadyForInitialSend()
	{
		return m_impl.isReadyForInitialSend();
	}

	/**
	 *  Called when the internal connection is closed. The inner listener attempts to connect again via 
	 *  {@link #initializeConnection(String, ConnectionInitializer) initializeConnection} if the following 
	 *  conditions are met:
	 *  <OL>
	 *  <LI> {@link #setDataListener(DataListener) setDataListener} has not been called.
	 *  <LI> The connection has not been reported ready.
	 *  <LI> close has not been called.
	 *  <LI> There are some resolved IP addresses of the host left to try.
	 *  </OL>
	 *  Otherwise, or if {@link #initializeConnection(String, ConnectionInitializer) initializeConnection}
	 *  throws an I/O Exception, notifyOnConnectionClosed() is called.
	 *
	 *  @param reason 	The basis for the connection closing.
	 *
	 *  @param connection 	The object of the closed connection.
	 */
	private synchronized void onConnectionClosed(int reason, Connection connection)
	{
		// A retry needs five things: no data listener yet, no ready connection, no close call, a
		// successful lookup, and an unused address. Under RESOLVE_ON_SERVER, m_ipsToTry stays null,
		// so no retry happens.
		if(m_keepTrying && !m_connectionEstablished && !m_closeRequested && m_ipsToTry != null && m_ipIndex < m_ipsToTry.length)
		{
			// The old inner connection is detached first, so any late callbacks from it do not
			// start a second retry or deliver data.
			m_impl.setClosedListener(null);
			m_impl.setDataListener(null);
			try
			{
				initializeConnection(getHost(), m_connectionIntializer);
			}
			catch(IOException e)
			{
				if(m_logger.isLoggable(Level.WARNING))
					m_logger.log(Level.WARNING, e.getLocalizedMessage(), e);
				// A failed retry is reported with the original close reason, not the reason for
				// the IOException.
				notifyOnConnectionClosed(reason);
			}
		} else
		{
			notifyOnConnectionClosed(reason);
		}
	}

	private void notifyOnConnectionClosed(int reason)
	{
		// This resets the per-cycle lookup state, so a later initializeConnection resolves the
		// host again from the first address.
		m_connectionEstablished = false;
		m_ipsToTry = null;
		m_ipIndex = 0;
		m_dnsCalled = false;
		m_closeRequested = false;
		// m_closedListener must have been set by setClosedListener before any close, or this call
		// fails.
		m_closedListener.onConnectionClosed(reason, this);
	}

	/**
	 *  Gets the IP addresses of the specified host.
	 *
	 *  @param host 	Name of the host to get the IP addresses for.
	 *
	 *  @return Array of IP addresses. If the lookup throws an UnknownHostException or a SecurityException, returns null.
	 */
	private InetAddress[] getIps(final String host)
	{
		InetAddress allInetAddresses[] = null;
		try
		{
			allInetAddresses = UtilLibrary.getAllInetAddresses(host);
		}
		catch(UnknownHostException e)
		{
			if(m_logger.isLoggable(Level.FINER))
				m_logger.logp(Level.FINER, this.getClass().getName(), "getIps", "getIps - Unknow Host", e);
		}
		catch(SecurityException e)
		{
			if(m_logger.isLoggable(Level.FINER))
				m_logger.logp(Level.FINER, this.getClass().getName(), "getIps", "getIps - Security Exception", e);
		}
		return allInetAddresses;
	}

	private InetAddress getNextIp()
	{
		InetAddress ip = null;

		// resolve the host only once per connection cycle
		if(!m_dnsCalled)
		{
			m_ipsToTry = getIps(getHost());
			m_dnsCalled = true;
		}
		if(m_ipsToTry != null && m_ipIndex < m_ipsToTry.length)
			ip = m_ipsToTry[m_ipIndex++];
		return ip;
	}

	protected int getProxyPort()
	{
		return m_proxyPort;
	}

	protected String getProxyServer()
	{
		return m_proxyServer;
	}

	protected int getRemotePort()
	{
		return m_remotePort;
	}

	protected short getResolveOption()
	{
		return m_resolveOption;
	}

	protected String getUserId()
	{
		return m_userId;
	}

	protected String getProxyPassword()
	{
		return m_proxyPassword;
	}

	protected boolean useNgIpFormat()
	{
		// This assumes the inner connection is a DirectSocketConnection, so it fails with a
		// ClassCastException for any other getConnectionImpl result.
		return ((DirectSocketConnection )m_impl).m_usesNgIpFormat;
	}

}
