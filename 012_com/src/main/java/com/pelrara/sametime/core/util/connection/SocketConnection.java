package com.pelrara.sametime.core.util.connection;

import com.pelrara.sametime.core.comparch.STSessionHelperMgr;
import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.core.util.UtilLibrary;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A connection over a plain TCP socket, optionally bound to a local
 * address and port.
 */
public class SocketConnection extends Connection
{
    private int           m_port;
    private Socket        m_socket;

    // What the caller actually asks for, when conditions are right ...
    // ... otherwise we need to queue it until the connection actually
    // begins
    private int           m_initialBytesToReceive = -1 ;

    /**
     * When true, every address the host resolves to is tried in turn. When false, a single
     * resolution is used.
     */
    private boolean       m_tryAllIps = true;
    /**
     * Set from the connected peer address once the socket exists, and reported through
     * getConnectionInfo.
     */
    protected boolean     m_usesNgIpFormat = false;
    private Logger m_logger = Logger.getLogger("com.pelrara.sametime.core.util.connection");

    /**
     * Used only when m_localAddress is non-null. A value of 0 lets the system choose the local
     * port.
     */
    private int		     m_localPort;
    private InetAddress   m_localAddress = null;

    /**
     * Custom server or client connections to a Sametime server where a connect is done
     * to a specified host and port.
     *
     * @param host          the String name of the host to connect to
     * @param port          the port on the host on which to connect
     * @param fTimeout      the keep alive ping time in milliseconds
     */
    public SocketConnection( String host, int port, long fTimeout )
    {
        super( fTimeout ) ;
        setHost( host );
        m_port = port;
    }

    /**
     * Custom client connections to a Sametime server without a host.
     * The host is set when the connection is initialized.
     *
     * @param port the port the to connect to
     * @param fTimeout the keep alive ping time in milliseconds
     */
    public SocketConnection( int port, long fTimeout )
    {
        // The host stays null until initializeConnection takes it from the session name.
        this( null, port, fTimeout );
    }

    /**
     * Custom server or client connections to a Sametime server where a connect is done
     * to a specified host and port and a local InetAddress.
     *
     * @param host          the String name of the host to connect to
     * @param port          the port on the host on which to connect
     * @param fTimeout      the keep alive ping time in milliseconds
     * @param localAddress  the local address to bind to, which can be null
     * @param localPort     the local port to bind to
     */
    public SocketConnection( String host, int port, long fTimeout, InetAddress localAddress, int localPort )
    {
        super( fTimeout ) ;
        setHost( host );
        m_port = port;
        m_localAddress = localAddress;
        m_localPort = localPort;
    }

    /**
     * Custom client connections to a Sametime server without a host, bound to
     * the specified local InetAddress. The host is set when the connection is initialized.
     *
     * @param port the port the to connect to
     * @param fTimeout the keep alive ping time in milliseconds
     * @param localAddress  the local address to bind to, which can be null
     * @param localPort     the local port to bind to
     */
    public SocketConnection( int port, long fTimeout, InetAddress localAddress, int localPort )
    {
        this( null, port, fTimeout, localAddress, localPort );
    }

    protected void initializeConnection(String sessionName, ConnectionInitializer initializer) throws IOException
    {
        // A connection built without a host uses the session name as its host name.
        if (getHost() == null)
            setHost(sessionName);

        Debug.stAssert(getHost() != null);
        // Throws if no address can be connected. Nothing else has been created yet, so there is
        // nothing to close.
        m_socket = safeGetSocket(getHost(), getPort(),initializer) ;
        // getInetAddress is null only for an unconnected socket, in which case the flag stays
        // false.
        if(m_socket.getInetAddress() != null)
            m_usesNgIpFormat = UtilLibrary.useNgFormat(m_socket.getInetAddress());

        if (m_logger.isLoggable(Level.FINEST))
        {
            InetAddress lclAddr = m_socket.getLocalAddress();
            String pInLocalAddr = lclAddr.getHostAddress();
            int lclPort = m_socket.getLocalPort();
             
            m_logger.finest("SocketConnection: useNgFormat = " + m_usesNgIpFormat);
            m_logger.finest("SocketAddress InetAddress = " + m_socket.getInetAddress().getHostAddress());
            m_logger.finest("Socket created and bound to local address / port: " +
                            pInLocalAddr + " / " + lclPort);
            pInLocalAddr = null;
            lclAddr = null;
         }

        try
        {
            m_receiver = new SocketReceiver(m_socket, this) ;
            // Applies a value stored by setBytesToReceive before the receiver existed. The default
            // of -1, and zero, are not forwarded.
            if (m_initialBytesToReceive > 0)
                m_receiver.setBytesToReceive(m_initialBytesToReceive) ;
            // The receiver starts before the sender. If it fails, the socket is closed and no
            // sender is built.
            m_receiver.startReceiver() ;
        }
        catch (IOException e)
        {
            if (m_logger.isLoggable(Level.FINER))
                m_logger.logp(Level.FINER, this.getClass().getName(),
                              "initializeConnection",
                               "Can't create receiver: ", e );

            m_socket.close() ;
            throw e ;
        }
        try
        {
            m_sender = new SocketSender(m_socket) ;
            ((SocketSender)m_sender).setSessionName(m_sessionName);
            // If the sender fails, the receiver that is already running is stopped and the socket
            // closed, so neither outlives the failed setup.
            m_sender.startSender() ;
        }
        catch (IOException e)
        {
            if (m_logger.isLoggable(Level.FINER))
                m_logger.logp(Level.FINER, this.getClass().getName(),
                              "initializeConnection",
                              "Can't create sender: ", e );

            m_receiver.stopReceiver() ;
            m_socket.close() ;
            throw e ;
        }
    }

    /**
     * Sets how many bytes the receiver should expect. If the receiver
     * has not been created yet, the value is kept and applied when the
     * connection is initialized.
     *
     * @param howMany  how many bytes should the receiver expect
     */
    public void setBytesToReceive(int howMany)
    {
        // Before initialization the value is only stored; initializeConnection applies it once.
        if (m_receiver != null)
            super.setBytesToReceive(howMany) ;
        else
            m_initialBytesToReceive = howMany ;
   }

    /**
     * Surrounds getSocket with a try/catch to see if we get a complaint about Security.
     * If complained, tries once more.
     * You can override this method if you're a special sub-class of SocketConnection.
     */
    protected Socket safeGetSocket(String host, int port, ConnectionInitializer initializer) throws IOException
    {
        try
        {
            return getSocket(host, port);
        }
        catch (SecurityException e) // May get security exception in applet mode
        {
            if (m_logger.isLoggable(Level.FINER))
                m_logger.logp(Level.FINER, this.getClass().getName(),
                              "safeGetSocket",
                              "Failed to create a socket. Trying to get privilage");

            // A second attempt with the same arguments. A SecurityException from this call
            // propagates to the caller.
            return getSocket(host, port);
        }
    }

    /**
     * Creates a socket for a specific host and port. If all addresses of
     * the host are known, each one is tried in turn until one connects.
     */
    private Socket getSocket(String host, int port) throws IOException, SecurityException
    {
        Socket soc = null ;
        InetAddress[] ips2 = null ;
        // With m_tryAllIps false, ips2 stays null and the single-address branch below is taken.
        if (m_tryAllIps)
           ips2=getIps( host );


        if(null == ips2)
        {
            // This value is used only in the log messages; the socket constructors below call
            // getInetAddress again.
            InetAddress hostAddr = UtilLibrary.getInetAddress(host);
            // It's just an old-fashioned single ip
            if ( m_localAddress == null )
            {
                if (m_logger.isLoggable(Level.FINER))
                    m_logger.logp(Level.FINER,  this.getClass().getName(),
                                  "getSocket",
                                  "Trying to connect to: " + hostAddr ) ;

                soc = new Socket(UtilLibrary.getInetAddress(host), port) ;
            }
            else
            {
                if (m_logger.isLoggable(Level.FINER))
                    m_logger.logp(Level.FINER,  this.getClass().getName(),
                                  "getSocket",
                                  "Trying to connect to: " + hostAddr + " using bind address / port: " +
                                  m_localAddress.getHostAddress() + " / " + m_localPort) ;

                soc = new Socket(UtilLibrary.getInetAddress(host), port, m_localAddress, m_localPort) ;
            }
            ips2 = null;
        }
        else
        {
            // Stays true until one connect succeeds, which ends the loop with soc set.
            boolean epicFail=true ;
            int i=0 ;
            // An empty address array skips the loop, and null is returned.
            while(epicFail && (i<ips2.length))
            {
                try
                {
                    if ( m_localAddress == null )
                    {
                        if (m_logger.isLoggable(Level.FINER))
                            m_logger.logp(Level.FINER,  this.getClass().getName(),
                                          "getSocket",
                                          "Trying to connect to: " + ips2[i]) ;

                        soc = new Socket(ips2[i],port) ;
                    }
                    else
                    {
                        if (m_logger.isLoggable(Level.FINER))
                            m_logger.logp(Level.FINER,  this.getClass().getName(),
                                          "getSocket",
                                          "Trying to connect to: " + ips2[i] + " using bind address / port: " +
                                          m_localAddress.getHostAddress() + " / " + m_localPort) ;

                        soc = new Socket(ips2[i],port,m_localAddress,m_localPort) ;
                    }
                    epicFail=false ;
                }
                catch(IOException ee)
                {
                    if (m_logger.isLoggable(Level.FINEST))
                        m_logger.logp(Level.FINEST, this.getClass().getName(),
                                      "getSocket", "getSocket IOException", ee );

                    i++ ;
                    // Only the failure from the last address is rethrown; earlier ones are logged
                    // at FINEST. With three addresses, failures on the first two move on, and the
                    // third failure reaches the caller.
                    if(i == ips2.length)
                    {
                        if (m_logger.isLoggable(Level.FINER))
                        {
                            m_logger.logp(Level.FINER,  this.getClass().getName(),
                                          "getSocket",
                                          "Throwing exception : " + ee.toString()) ;
                        }
                        throw ee;
                    }
                }
            }
       }
       return soc ;
    }
    
    /**
     * Resolves all addresses of the given host name.
     *
     * @param host the string for the hostname
     * @return an array of InetAddress for the given hostname, or null
     */
     private InetAddress[] getIps( String host )
     {
        // An unknown host or a SecurityException leaves this null, which sends getSocket to the
        // single-address path.
        InetAddress[] ips = null;
        try
        {
            ips = UtilLibrary.getAllInetAddresses(host);
        }
        catch( UnknownHostException e )
        {
            if (m_logger.isLoggable(Level.FINER))
                m_logger.logp(Level.FINER, this.getClass().getName(),
                              "getIps",
                              "getIps - Unknown Host", e );
        }
        catch( SecurityException e )
        {
            if (m_logger.isLoggable(Level.FINER))
                m_logger.logp(Level.FINER, this.getClass().getName(),
                              "getIps",
                              "getIps - Security Exception", e );
        }

        if (m_logger.isLoggable(Level.FINER))
            m_logger.logp(Level.FINER, this.getClass().getName(),
                          "getIps",
                          "IPs from Dns:" );

        for(int i=0;(null!=ips)&&(i<ips.length);i++)
           if (m_logger.isLoggable(Level.FINER))
                m_logger.logp(Level.FINER,  this.getClass().getName(),
                              "getIps",
                              "IP (" + i + ")" + ips[i]  );

        return ips;
    }

    /**
     * Set the port that the Connection will connect to.
     * Note that this does NOT terminate whatever Sender/Receiver
     * we have already started.
     */
    protected void setPort(int newPort)
    {
        // The new port is used only by the next connect.
        m_port = newPort;
    }

    /**
     * @return  return what port these connection are going on
     */
    public int getPort()
    {
        return m_port;
    }

    /**
     * Returns a custom connection info object.  No Proxy.
     * @return       a ConnectionInfo
     */
    public ConnectionInfo getConnectionInfo()
    {
        // Proxy type 0 with every proxy field empty describes a direct TCP connection.
        return new ConnectionInfo(0,
                                  getPort(),
                                  null, 0,
                                  null, null,
                                  false, null,
                                  null, "TCP",
                                  m_usesNgIpFormat);
    }

    /**
     * Sets whether every address resolved for the host is tried when connecting.
     */
    public void setTryAllIps(boolean tryAllIps)
    {
        m_tryAllIps = tryAllIps;
    }

    /**
     * Retrieves the local InetAddress of this socket - either
     * as reported by the socket if it's valid, or look at
     * the session helper.
     *
     * @return the local address of this socket
     */
    public InetAddress getLocalAddress()
    {
        // Valid only after initializeConnection has set m_socket. The order is the socket's own
        // address, then the server point-of-view address for this session, then the superclass
        // value.
        if (!UtilLibrary.isInetAddressValid(m_socket.getLocalAddress()))
        {
            // The helper is dereferenced directly, so one must exist for m_sessionName.
            InetAddress povIp = STSessionHelperMgr.getInstance().getSTSessionHelper(m_sessionName)
                    .getServerPovIp();
            if (povIp != null && UtilLibrary.isInetAddressValid(povIp))
            {
                if (m_logger.isLoggable(Level.FINEST))
                {
                    m_logger.finest("Socket address is invalid, returning server point of view " +
                                 "address: " +  povIp.toString() );
                }
                return povIp;
            }
            else
            {
                InetAddress any = super.getLocalAddress();
                if (m_logger.isLoggable(Level.FINEST))
                {
                    m_logger.finest("Socket address and server point of view address are null " +
                                "or invalid, returning "+ any.toString() );
                }
                return any;
            }
        }
        return m_socket.getLocalAddress();
    }
}
