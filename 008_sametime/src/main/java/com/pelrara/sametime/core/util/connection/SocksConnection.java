package com.pelrara.sametime.core.util.connection;

import com.pelrara.sametime.core.util.Debug;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class SocksConnection extends Connection {

  private String m_proxyServer;

  private int m_proxyPort;

  private String m_userId;

  private String m_proxyPassword;

  private short m_resolveOption;

  private int m_remotePort;

  /**
   * The inner connection that does the real work; most calls are forwarded to it, so it must be
   * set by initializeConnection first.
   */
  private Connection m_impl;

  private ClosedListener m_closedListener; // external closed listener (i.e., the parameter passed to setClosedListener)
  /**
   * Kept separate from the external listener so a closed attempt can be caught here and retried on
   * the next address before the caller hears of it.
   */
  private ClosedListener m_innerClosedListener; // internal closed listener to be notified upon closing socket connection

  private boolean m_connectionEstablished = false;

  private boolean m_hostGiven;

  private volatile boolean m_closeRequested = false;

  private InetAddress m_ipsToTry[];

  private ConnectionInitializer m_connectionIntializer;

  private boolean m_dnsCalled = false;

  private int m_ipIndex = 0;

  public static final short RESOLVE_LOCALLY = 0;

  public static final short RESOLVE_ON_SERVER = 1;

  public static final short RESOLVE_LOCALLY_THEN_ON_SERVER = 2;

  /**
   * Once a data listener is set, a close goes straight to the caller and no further addresses are
   * tried.
   */
  private boolean m_keepTrying = true; // cleared once a data listener is set; then no further IPs are tried on close

  private Logger m_logger = Logger.getLogger("com.pelrara.sametime.core.util.connection");

  /**
   *
   * @param host
   * @param remotePort
   * @param proxyServer
   * @param proxyPort
   * @param userId
   * @param proxyPassword
   * @param timeout
   * @param resolveOption
   */
  public SocksConnection(String host, int remotePort, String proxyServer, int proxyPort, String userId,
      String proxyPassword, long timeout, short resolveOption) {

    super(timeout);
    setHost(host);
    m_hostGiven = host != null;
    m_remotePort = remotePort;
    m_proxyServer = proxyServer;
    m_proxyPort = proxyPort;
    m_proxyPassword = proxyPassword;
    m_userId = userId;
    m_resolveOption = resolveOption;
	m_innerClosedListener = new ClosedListener() {
              public void onConnectionClosed(int cause, Connection c) {
                  SocksConnection.this.onConnectionClosed(cause, c);
              }
          };

  }

  /**
   * Constructor for inbound connection.
   * @param remotePort
   * @param proxyServer
   * @param proxyPort
   * @param userId
   * @param proxyPassword
   * @param timeout
   * @param resolveOption
   */
  public SocksConnection(int remotePort, String proxyServer, int proxyPort,
      String userId, String proxyPassword, long timeout, short resolveOption) {

    this(null, remotePort, proxyServer, proxyPort, userId, proxyPassword, timeout, resolveOption);

  }

  /**
   * Creates implementation connection object, which can is sub class of this object,
   * and implements Connection interface. Initializes that connection object.
   * @param host Remote host to which connect to.
   * @param ci ConnectionIntializer instance needed to be reported on connection
   * initialization status ( e.g. successful or not).
   * @throws IOException
   */
  protected void initializeConnection(String host, ConnectionInitializer ci)
      throws IOException {

    // to support inbound connection; without a host from the constructor, each call sets the host.
    if (!m_hostGiven) {
      setHost(host);
    }

    Debug.stAssert(getHost() != null);

    m_connectionIntializer = ci;

    InetAddress ip = null;
    // With RESOLVE_ON_SERVER no local lookup is done and the implementation gets a null address,
    // so closes are never retried.
    if (m_resolveOption != RESOLVE_ON_SERVER) {
      ip = getNextIp();
    }

    // A new implementation is built on every attempt, including retries from onConnectionClosed.
    m_impl = getConnectionImpl(ip);
    m_impl.setClosedListener(m_innerClosedListener);
    m_impl.initializeConnection(getHost(), m_connectionIntializer);

  }

  /**
   * Creates the Connection to the proxy server.
   * To bind to an implementation, Connection uses a link of that implementation,
   * returned by this function.
   * @param ip IP of a remote node, or null if it is not resolved locally.
   * @return Connection implementation.
   */
  protected abstract Connection getConnectionImpl(InetAddress ip);

  public void setKeepAliveParams(long idleTime, byte[] keepAliveMessage) {

    m_impl.setKeepAliveParams(idleTime, keepAliveMessage);

  }

  /**
   * See {@link Connection#setBytesToReceive} for details.
   *
   * @param bytesToReceive number of bytes to receive.
   */
  public void setBytesToReceive(int bytesToReceive) {

    m_impl.setBytesToReceive(bytesToReceive);

  }

  /**
   * See {@link Connection#sendMessage},
   */
  public void sendMessage(byte[] buffer, byte service) {

    m_impl.sendMessage(buffer, service);

  }

  public void close(int cause) {

    m_closeRequested = true;
    m_impl.close(cause);

  }

  public void close() {

    m_closeRequested = true;
    m_impl.close();

  }

  protected void setClosedListener(ClosedListener closedListener) {

      m_closedListener = closedListener;

  }

  protected ClosedListener getClosedListener() {

    return m_closedListener;

  }

  protected void setDataListener(DataListener dataListener) {

    m_keepTrying = false;
    m_impl.setDataListener(dataListener);

  }

  protected DataListener getDataListener() {

    return m_impl.m_dataListener;

  }

  protected synchronized boolean isReady() {

    boolean result = m_impl.isReady();

    if (result) {

      m_connectionEstablished = true;
    }

    return result;

  }

  /**
   * Implementation pass invocation of this function.
   * @return returned value is whatever implementation returns.
   */
  protected synchronized boolean isReadyForInitialSend() {

    return m_impl.isReadyForInitialSend();

  }

  /**
   * Called through the inner listener whenever the current implementation closes.
   */
  private synchronized void onConnectionClosed(int reason, Connection c) {

    // Try the next resolved IP, if any are left; otherwise notify the listener.
    if (m_keepTrying && !m_connectionEstablished && !m_closeRequested &&
        (m_ipsToTry != null) &&
        (m_ipIndex < m_ipsToTry.length) ) {

      // The old implementation is unhooked before the retry so its late callbacks cannot reach
      // this object or the data listener.
      m_impl.setClosedListener(null);
      m_impl.setDataListener(null);

      try {
        // Each retry consumes one more address through getNextIp; when the list runs out, the
        // close reaches the external listener.
        initializeConnection(getHost(), m_connectionIntializer);
      } catch (IOException ioe) {
        ioe.printStackTrace();
        notifyOnConnectionClosed(reason);
      }
    } else {
      notifyOnConnectionClosed(reason);
    }
  }

  private void notifyOnConnectionClosed(int reason) {

  	// Resetting the address state lets a later initializeConnection run a fresh DNS lookup from
  	// the first address.
  	m_connectionEstablished = false;
    m_ipsToTry = null;
    m_ipIndex = 0;
    m_dnsCalled = false;
    m_closeRequested = false;

	// Reports this wrapper, not the inner implementation, as the closed connection.
	m_closedListener.onConnectionClosed(reason, this);

  }


  private InetAddress[] getIps(final String host) {

    InetAddress ips[] = null;

    try {
      ips = InetAddress.getAllByName(host);
    } catch (UnknownHostException uhe) {
      if (m_logger.isLoggable(Level.FINER)) {
        m_logger.logp(Level.FINER, getClass().getName(), "getIps", "getIps - Unknow Host", uhe);
      }
    } catch (SecurityException se) {
      if (m_logger.isLoggable(Level.FINER)) {
        m_logger.logp(Level.FINER, getClass().getName(), "getIps", "getIps - Security Exception", se);
      }
    }
    return ips;
  }

  private InetAddress getNextIp() {

    InetAddress ip = null;

    // DNS is queried once per round of attempts; m_ipIndex then walks through the cached list.
    if (!m_dnsCalled) {
      m_ipsToTry = getIps(getHost());
      m_dnsCalled = true;
    }

    if ( (m_ipsToTry != null) &&
         (m_ipIndex < m_ipsToTry.length) ) {

      // Gives null after the last address or on lookup failure, and the implementation is then
      // built with no address.
      ip = m_ipsToTry[m_ipIndex++];
    }

    return ip;
  }

  /**
   * Returns a proxy port.
   * @return A proxy port.
   */
  protected int getProxyPort() {

  	return m_proxyPort;
  }

  /**
   * Returns proxy server.
   * @return A proxy server.
   */
  protected String getProxyServer() {

  	return m_proxyServer;
  }

  /**
   * Returns a remote port.
   * @return A remote port.
   */
  protected int getRemotePort() {

  	return m_remotePort;
  }

  /**
   * Returns a value which indicates whether resolve IP locally or
   * resolve on server.
   * @return A value which indicates whether resolve IP locally or
   * resolve on server.
   */
  protected short getResolveOption() {

  	return m_resolveOption;
  }

  /**
   * Returns a user ID.
   * @return A user ID.
   */
  protected String getUserId() {

  	return m_userId;
  }

  /**
   * Returns a proxy password.
   * @return A proxy password.
   */
  protected String getProxyPassword() {

  	return m_proxyPassword;
  }

  /**
    * Determine whether getConnectionImpl uses Ng format
    *
    */
    protected boolean useNgIpFormat(){
    	// The cast holds only when getConnectionImpl returned a DirectSocketConnection; any other
    	// type throws ClassCastException.
    	return ((DirectSocketConnection) m_impl).m_usesNgIpFormat;
	}

}
