package com.pelrara.sametime.core.util.connection;

import java.net.InetAddress;

/**
 * Implementation for supporting Socks5 proxy type.
 */
public class Socks5Connection extends SocksConnection
{
	/**
	 * Default Socks5 constructor.
	 * 
	 * @param rPort the port to which the client should connect
	 * @param socks5aServer hostname of the socks5 proxy server
   * @param socks5aPort port of the socks5 proxy server
   * @param user a String containing the user's name
   * @param password a String containing the password to use for proxy server authentication
   * @param fTimeout the timeout
   */
  public Socks5Connection( int rPort, String socks5aServer, int socks5aPort,
												 String user, String password, long fTimeout )
    {
    // Without an explicit option this form uses resolve option 2, unlike the 0 in
    // Socks4Connection. The cast selects the constructor that takes a host name.
    this( (String)null, rPort, socks5aServer, socks5aPort, user, password, fTimeout, (short)2 ) ;
  }
  
  /**
   * Default Socks5 constructor. This form has a host name for the proxy bridge
   * 
   * @param rHost the host to which the client should connect
   * @param rPort the port to which the client should connect
   * @param socks5aServer hostname of the socks5 proxy server
   * @param socks5aPort port of the socks5 proxy server
   * @param user a String containing the user's name
   * @param password a String containing the password to use for proxy server authentication
   * @param fTimeout the timeout
   * @param resolveOption the host resolution option
   */
  public Socks5Connection( String rHost, int rPort, String socks5aServer, int socks5aPort,
                           String user, String password, long fTimeout, short resolveOption )
	{
	  super( rHost, rPort, socks5aServer, socks5aPort, user, password, fTimeout, resolveOption );
	}
  
  /**
   * Default Socks5 constructor.
   *
   * @param rPort the port to which the client should connect
   * @param socks5aServer hostname of the socks5 proxy server
   * @param socks5aPort port of the socks5 proxy server
   * @param user a String containing the user's name
   * @param password a String containing the password to use for proxy server authentication
   * @param fTimeout the timeout
   * @param resolveOption the host resolution option
   */
  public Socks5Connection( int rPort, String socks5aServer, int socks5aPort,
                           String user, String password, long fTimeout, short resolveOption )
  {
	  // The cast selects the host-name constructor, with the host left null.
	  this( (String)null, rPort, socks5aServer, socks5aPort, user, password, fTimeout, resolveOption ) ;
	}
  
  /**
   * Hook for subclasses to override to instantiate their own Connection instance.
   * Use this form to get back a Socks5ConnectionImpl connection. 
   * @see com.pelrara.sametime.core.util.connection.Socks5ConnectionImpl
   * 
   * @param ip the ip of the sametime server to generate as a connection
   * @return Connection the new implementation that you want to use.
   */
  protected Connection getConnectionImpl(InetAddress ip)
  {
    // Each call builds a new implementation for the given address, carrying the proxy password
    // along with the other settings.
    return new Socks5ConnectionImpl( getHost(),
                                     getRemotePort(),
                                     getProxyServer(),
                                     getProxyPort(),
                                     getUserId(),
                                     getProxyPassword(),
                                     getTimeout(),
                                     getResolveOption(),
                                     ip );
  }
  
  /**
   * Returns a ConnectionInfo object representing the Socks5Connection that you are using.
   * 
   * @return the ConnectionInfo
   */
    public ConnectionInfo getConnectionInfo()
    {
        ConnectionInfo info;
        // Type 5. Unlike the Socks4 info, this one carries the proxy password.
        info = new ConnectionInfo( 5,
                                   getRemotePort(),
                                   getProxyServer(),
                                   getProxyPort(),
                                   getUserId(),
                                   getProxyPassword(),
                                   false,
                                   getHost(),
                                   null
                                 );
        // Set after construction, because this constructor form takes no such flag.
        info.setUseNgIpFormat(useNgIpFormat());
        return info;
    }
}
