package com.pelrara.sametime.core.util.connection;

import java.net.InetAddress;

/**
 * Implementation for supporting Socks4a proxy type.
 */
public class Socks4Connection extends SocksConnection
{
    /**
     * Default Socks4a constructor.
     *
     * @param rPort the port to which the client should connect
     * @param socks4aRelay hostname of the socks4a relay server
     * @param socks4aPort port of the socks4a relay server
     * @param user a String containing the user's name
     * @param fTimeout the timeout
     */
    public Socks4Connection( int rPort, String socks4aRelay, int socks4aPort,
                             String user, long fTimeout )
    {
        // Passes a null remote host and resolve option 0.
        this( null, rPort, socks4aRelay, socks4aPort, user, fTimeout, (short)0 ) ;
    }
  
    /**
     * Default Socks4a constructor. This form has a host name for the relay bridge
     * 
     * @param rHost the host to which the client should connect
     * @param rPort the port to which the client should connect
     * @param socks4aRelay hostname of the socks4a relay server
     * @param socks4aPort port of the socks4a relay server
     * @param user a String containing the user's name
     * @param fTimeout the timeout
     * @param resolveOption the host resolution option
     */
    public Socks4Connection( String rHost, int rPort, String socks4aRelay, int socks4aPort,
                             String user, long fTimeout, short resolveOption )
    {
        // Socks4a takes no password, so null fills that slot.
        super( rHost, rPort, socks4aRelay, socks4aPort, user, null, fTimeout, resolveOption );
    }
    
    /**
     * Default Socks4a constructor.
     *
     * @param rPort the port to which the client should connect
     * @param socks4aRelay hostname of the socks4a relay server
     * @param socks4aPort port of the socks4a relay server
     * @param user a String containing the user's name
     * @param fTimeout the timeout
     * @param resolveOption the host resolution option
     */
    public Socks4Connection( int rPort, String socks4aRelay, int socks4aPort,
                             String user, long fTimeout, short resolveOption )
    {
        // The remote host is left null in this form as well.
        this( null, rPort, socks4aRelay, socks4aPort, user, fTimeout, resolveOption ) ;
    }
    
    /**
     * Hook for subclasses to override to instantiate their own Connection instance.
     * Use this form to get back a Socks4ConnectionImpl connection. 
     * @see com.pelrara.sametime.core.util.connection.Socks4ConnectionImpl
     * 
     * @param ip the ip of the sametime server to generate as a connection
     * @return Connection the new implementation that you want to use.
     */
    protected Connection getConnectionImpl (InetAddress ip)
    {
        // Each call builds a new implementation aimed at the given address, copying this object's
        // settings. No password is passed.
        return new Socks4ConnectionImpl( getHost(),
                                         getRemotePort(),
                                         getProxyServer(),
                                         getProxyPort(),
                                         getUserId(),
                                         getTimeout(),
                                         getResolveOption(),
                                         ip);
    }
    
    /**
     * Returns a ConnectionInfo object representing the Socks4Connection that you are using.
     *  
     * @return the ConnectionInfo
     */
    public ConnectionInfo getConnectionInfo()
    {
        ConnectionInfo info;
        // Type 4 and a null password slot. The target host goes after the false flag.
        info = new ConnectionInfo( 4,
                                   getRemotePort(),
                                   getProxyServer(),
                                   getProxyPort(),
                                   getUserId(),
                                   null,
                                   false,
                                   getHost(),
                                   null
                                 );
        
        // Set after construction, because this constructor form takes no such flag.
        info.setUseNgIpFormat(useNgIpFormat());
        return info;
    }
}
