package com.pelrara.sametime.core.util.connection;

import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.core.util.UtilLibrary;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * SocketConnection is a connection type, which is used to establish a connection
 * between two nodes, using a socket connection.
 *
 */
public class SocketConnection extends Connection {

  private Socket m_socket;

  private int m_port;

  /**
   * Stays -1 until setBytesToReceive is called before a receiver exists; only a positive value is
   * passed on once the receiver is created.
   */
  private int m_initialBytesToReceive = -1;

  /**
   * When true, every address DNS returns for the host is tried in turn; when false, the host name
   * goes straight to the Socket constructor.
   */
  private boolean m_tryAllIps = true;

  /**
   * Whether Socket uses NG Ip format
   *
   */
  protected boolean m_usesNgIpFormat = false;

  private Logger m_logger = Logger.getLogger("com.pelrara.sametime.core.util.connection");

  /**
   * Constructor.
   * @param host Host of the remote node.
   * @param port Port of the remote node.
   * @param idleTimeout A time after which the connection, being idle 
   * for that amount of time ( last data received ), will be closed by the connection.
   */
  public SocketConnection(String host, int port, long idleTimeout) {

    super(idleTimeout);
    setHost(host);
    m_port = port;

  }

  /**
   * Constructor for InBound connection.
   * @param port Port of the remote node.
   * @param idleTimeout A time after which the connection, being idle 
   * for that amount of time ( last data received ), will be closed by the connection.
   */
  public SocketConnection(int port, long idleTimeout) {

    this(null, port, idleTimeout);

  }

  /**
   * Creates socket object and initilizes connection receiver and sender (SocketReceiver, SocketSender),
   * to communicate with a remote node. If no host has been set yet, host(remote node) will be 
   * set to the value of the host parameter. 
   * @param host Host of the remote node.
   * @param ci A ConnectionInitializer instance to whom reports about connection
   * initialization errors.
   */
  protected void initializeConnection(String host, ConnectionInitializer ci) throws IOException {

    // Inbound connections are built with a null host, so the host passed here is used only when
    // none was set at construction.
    if (getHost() == null) {
      setHost(host);
    }

    Debug.stAssert(getHost() != null);

    // On failure this throws before the receiver or sender exist, so there is nothing to release
    // here.
    m_socket = safeGetSocket(getHost(), getPort(), ci);

    // Determine the format of connection info
    if (m_socket.getInetAddress() != null)
    	m_usesNgIpFormat=UtilLibrary.useNgFormat(m_socket.getInetAddress());
    
    
    if (m_logger.isLoggable(Level.FINEST)) {
    	m_logger.finest("SocketConnection: useNgFormat = " + m_usesNgIpFormat);
    	// Reads the remote address without the null check used just above, so this line runs only
    	// when FINEST logging is on.
    	m_logger.finest("SocketAddress InetAddress = " + m_socket.getInetAddress().getHostAddress());
    }


    // Note, that both, the receiver and the sender are started here. 
    try {
      // The receiver starts reading at once, so a byte count saved before connecting must be
      // applied before startReceiver.
      m_receiver = new SocketReceiver(m_socket, this);
      if (m_initialBytesToReceive > 0) {
        m_receiver.setBytesToReceive(m_initialBytesToReceive);
      }
      m_receiver.startReceiver();
    } catch (IOException ioe) {
      if (m_logger.isLoggable(Level.FINER)) {
        m_logger.logp(Level.FINER,
            this.getClass().getName(),
            "initializeConnection",
            "Can't create receiver: ",
            ioe);
      }
      // The socket is closed before rethrowing so a failed receiver does not leave it open with no
      // owner.
      m_socket.close();
      throw ioe;
    }

    try {
      m_sender = new SocketSender(m_socket);
      m_sender.startSender();
    } catch (IOException ioe) {
      if (m_logger.isLoggable(Level.FINER)) {
        m_logger.logp(Level.FINER,
            this.getClass().getName(),
            "initializeConnection",
            "Can't create sender: ",
            ioe);
      }
      // By this point the receiver is already running, so it is stopped before the socket is
      // closed.
      m_receiver.stopReceiver();
      m_socket.close();
      throw ioe;
    }
  }

  /**
   * Informs the connection how many bytes of following data its listener is willing to receive.
   * 
   * Connection remembers that value in case it still has not connected, and it will be set
   * once it establishes connection. It is needed since it needs to start reading immediately after
   * connection has been established.
   *
   * @param bytesToReceive number of bytes to receive.
   */
  public void setBytesToReceive(int bytesToReceive) {
    // With no receiver yet the value is kept in m_initialBytesToReceive and applied when the
    // connection is initialized.
    if (m_receiver != null) {
      super.setBytesToReceive(bytesToReceive);
    } else {
      m_initialBytesToReceive = bytesToReceive;
    }
  }

  /**
   * Tryies to create a socket to a remote node.
   * In case of a SecurityException, will make one more attempt to create a socket.
   * @param host Host of a remote node.
   * @param ci Connection Intializer.
   * @return A new socket.
   * @throws IOException If operation fails.
   */
  protected Socket safeGetSocket(final String host, final int port, final ConnectionInitializer ci) throws IOException {

    Socket socket = null;

    try {
      socket = getSocket(host, port);
    } catch (SecurityException se) {
      if (m_logger.isLoggable(Level.FINER)) {
        m_logger.logp(Level.FINER,getClass().getName(),"safeGetSocket","Failed to create a socket. Trying to get privilage");
      }

      // The second attempt is not wrapped, so a second SecurityException reaches the caller.
      socket = getSocket(host, port);

    }
    return socket;

  }
  /**
  * Return Socket connected to host and port, or throws exception
  * @param host
  * @param port
  */
  private Socket getSocket(final String host, final int port) throws IOException, SecurityException {
    Socket socket = null;
    InetAddress[] ips = null;
    if(m_tryAllIps)
    	ips = getIps(host);
    // A null list covers both m_tryAllIps false and a failed DNS lookup; the Socket constructor
    // then resolves the name itself.
    if (null == ips)
    	socket = new Socket(host,port);
    else {
    	//Try all Ips if we got them..
	    boolean connected = false;
	    int	index = 0;
	    // Addresses are tried in the order DNS returns them; the first one that connects wins.
	    while (false == connected && index < ips.length) {
    		try {
    			if (m_logger.isLoggable(Level.FINER)) {
    	       		m_logger.logp(Level.FINER, getClass().getName(), "getSocket", "Trying to connect to: " + ips[index]);
    			}
    			socket = new Socket(ips[index],port);//Try to connect..
    			connected = true;
    		} catch (IOException e) {
    			if (m_logger.isLoggable(Level.FINEST)) {
        	  		m_logger.logp(Level.FINEST, getClass().getName(), "getSocket", "getSocket IOException", e);
        	  	}
        	 	++index;
        	 	// Only the exception from the last address is thrown; earlier ones are logged at
        	 	// FINEST and dropped. For three addresses, a failure on the third rethrows that
        	 	// failure.
        	 	if (index == ips.length) {
                	if (m_logger.isLoggable(Level.FINER)) {
              	 		m_logger.logp(Level.FINER, getClass().getName(), "getSocket", "Throwing exception : " + e.toString());
            	 	}
				//If we were not able to connect to any of the Ips throw the last exception..  
				throw e;
			}
			// Otherwise go on with the next Ip....
        }
	    }
	}
    return socket;
  }

  /*
   * Get all Ips that can be aquired by using DNS..
   */
  private InetAddress[] getIps(final String host) {
  	InetAddress [] ips = null;
    try {
		// Lookup failures are logged and give null, so the caller falls back to connecting by host
		// name.
		ips = InetAddress.getAllByName(host);
    } catch (UnknownHostException e) {
    	if (m_logger.isLoggable(Level.FINER)) {
        	m_logger.logp(Level.FINER, getClass().getName(), "getIps", "getIps - Unknown Host",e);
    	}
    } catch (SecurityException se) {
    	if (m_logger.isLoggable(Level.FINER)) {
        	m_logger.logp(Level.FINER, getClass().getName(), "getIps", "getIps - Security Exception",se);
    	}
    }
    if (m_logger.isLoggable(Level.FINER)) {	
        m_logger.logp(Level.FINER, getClass().getName(), "getIps", "IPs from Dns:");
	    for (int i = 0; (ips != null) && (i < ips.length); ++i) {
	    	m_logger.logp(Level.FINER, getClass().getName(), "getIps", "IP (" + i + ")" + ips[i]);
	    }
    }	
	return ips;
  }
  
  /**
   * Sets a server port
   * @param port A server port.
   */
  protected void setPort(int port) {
    m_port = port;
  }

  /**
   * Returns a server port.
   * @return A server port.
   */
  public int getPort() {
    return m_port;
  }

  /**
   * 
   * @return ConnectionInfo equivalent.
   */
  public ConnectionInfo getConnectionInfo() {

    // The transport is reported as "TCP", and the NG format flag is the one worked out after
    // connecting.
    return new ConnectionInfo(0, getPort(), null,0,null,null,false,null,null,"TCP",m_usesNgIpFormat);

  }

  /**
  * @param b a boolean value indicating whether the SocketConnection should
  * try all the IPs if connection fails.
  * If this is not called, the SocketConnection will use all the IPs by default
  */
  public void setTryAllIps(boolean b) {
  	m_tryAllIps = b;
  }

  public InetAddress getLocalAddress() {

    return m_socket.getLocalAddress();
  }

  

}
