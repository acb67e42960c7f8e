/*
 * Holds the description of one way to connect: a numeric type from the constants below, the server
 * host, port and protocol, optional proxy address and credentials, and two flags. The
 * package-private constructors fix every value except the NG IP format flag, which
 * setUseNgIpFormat can change later. ConnectionInitializer reads that flag through
 * Connection.getConnectionInfo to choose which handshake message to send. Connection.toString
 * returns this object's toString, which is also what the factory logs when it tries a connection
 * or finishes initializing one.
 */
package com.pelrara.sametime.core.util.connection;

import java.net.URL;

public class ConnectionInfo
{
   public static final int  CONNECTION_TYPE_SOCKET         = 0;
   public static final int  CONNECTION_TYPE_DIRECT_SOCKET  = 1;
   public static final int  CONNECTION_TYPE_HTTP           = 2;
   public static final int  CONNECTION_TYPE_HTTPS           = 3;
   public static final int  CONNECTION_TYPE_SOCKS4         = 4;
   public static final int  CONNECTION_TYPE_SOCKS5         = 5;
   public static final int CONNECTION_TYPE_HTTP_POLLING    = 6;
   public static final int  CONNECTION_TYPE_AGENT          = 7;
   public static final int  CONNECTION_TYPE_HYBRID_POLLING = 8;
   public static final int  CONNECTION_TYPE_DIRECT_TLS_SOCKET = 9;
   public static final int  CONNECTION_TYPE_DIRECT_JSSE_SOCKET = 10;   
   
   /**
    * The array is indexed by connection type, so entry n must name the constant whose value is n.
    * A new type needs its name added at the same index, or toString fails with an out-of-bounds
    * index.
    */
   private static final String CONNECTION_NAMES[] = {
 		  "SOCKET",
 		  "DIRECT_SOCKET",
 		  "HTTP",
 		  "HTTPS",
 		  "SOCKS4",
 		  "SOCKS5",
 		  "HTTP_POLLING",
 		  "AGENT",
 		  "HYBRID POLLING",
 		  "DIRECT_TLS",
 		  "DIRECT_JSSE"
 		  };
   
   /**
    * TCP_CONNECTION is the protocol kept by the constructors that take no protocol argument.
    */
   static final String TCP_CONNECTION = "TCP";
   static final String HTTP_CONNECTION = "HTTP";

   /**
    * The value is expected to be one of the CONNECTION_TYPE constants, 0 through 10, because
    * toString uses it as an array index.
    */
   private int          m_connectionType;
   private int          m_serverPort;

   private String       m_hostName;
   private String m_serverProtocol = TCP_CONNECTION;
   private URL m_hostUrl = null;

   private String       m_proxyServer;
   private int        m_proxyPort;
   private String       m_proxyLogin;
   private String       m_proxyPassword;
   
  /**
   * The value comes from the proxyndSSL constructor argument and is false when the six-argument
   * constructor is used.
   */
  private boolean m_useOurOwnConnection;

  /**
   * When true, ConnectionInitializer sends the NG format handshake; when false, it sends the older
   * one.
   */
  private boolean m_useNgIpFormat = false;
  
   /**
    * This constructor leaves the host name and URL null and the protocol at TCP.
    */
   ConnectionInfo (
      int connectionType, 
      int serverPort, 
      String proxyServer, 
      int proxyPort, 
      String proxyLogin, 
      String proxyPassword)
   {
      m_connectionType = connectionType;
      m_serverPort = serverPort;
      m_proxyServer = proxyServer;
      m_proxyPort = proxyPort;
      m_proxyLogin = proxyLogin;
      m_proxyPassword = proxyPassword;
     m_useOurOwnConnection = false;
   }
   
  ConnectionInfo(int connectionType, int serverPort, String proxyServer, int proxyPort, String proxyLogin, String proxyPassword, boolean proxyndSSL)
  {
    m_connectionType = connectionType;
    m_serverPort = serverPort;
    m_proxyServer = proxyServer;
    m_proxyPort = proxyPort;
    m_proxyLogin = proxyLogin;
    m_proxyPassword = proxyPassword;
    m_useOurOwnConnection = proxyndSSL;
  }

  /**
   * If both the protocol and the URL are null, getServerProtocol returns null.
   */
  ConnectionInfo(int connectionType, int serverPort, String proxyServer, int proxyPort, String proxyLogin, String proxyPassword, boolean proxyndSSL, String hostName, URL hostUrl, String protocol)
  {
    m_connectionType = connectionType;
    m_serverPort = serverPort;
    m_proxyServer = proxyServer;
    m_proxyPort = proxyPort;
    m_proxyLogin = proxyLogin;
    m_proxyPassword = proxyPassword;
    m_useOurOwnConnection = proxyndSSL;
    m_hostName = hostName;
    m_serverProtocol = protocol;
    m_hostUrl = hostUrl;
  }

  ConnectionInfo(int connectionType, int serverPort, String proxyServer, int proxyPort, String proxyLogin, String proxyPassword, boolean proxyndSSL, String hostName, URL hostUrl, String protocol, boolean ngIpFormat )
  {
    m_connectionType = connectionType;
    m_serverPort = serverPort;
    m_proxyServer = proxyServer;
    m_proxyPort = proxyPort;
    m_proxyLogin = proxyLogin;
    m_proxyPassword = proxyPassword;
    m_useOurOwnConnection = proxyndSSL;
    m_hostName = hostName;
    m_serverProtocol = protocol;
    m_hostUrl = hostUrl;
    m_useNgIpFormat = ngIpFormat;
  }

  /**
   * This works like the ten-argument form, with the protocol fixed to TCP.
   */
  ConnectionInfo(int connectionType, int serverPort, String proxyServer, int proxyPort, String proxyLogin, String proxyPassword, boolean proxyndSSL, String hostName, URL hostUrl)
  {
    this(connectionType, serverPort, proxyServer, proxyPort, proxyLogin, proxyPassword, proxyndSSL, hostName, hostUrl, TCP_CONNECTION);
  }


  public int getConnectionType()
   {
      return m_connectionType;
   }

   public String getHostName()
   {
      return m_hostName;
   }

   public int getServerPort()
   {
      return m_serverPort;
   }

  public String getServerProtocol()
  {
    // A URL overrides the stored protocol. For example, a URL whose protocol is https makes this
    // return "https" even though the field still holds TCP.
    return m_hostUrl == null ? m_serverProtocol : m_hostUrl.getProtocol();
  }

  public URL getHostUrl()
  {
    return m_hostUrl;
  }

   public String getProxyServer()
   {
      return m_proxyServer;
   }

   public int getProxyPort()
   {
      return m_proxyPort;
   }

   public String getProxyLogin()
   {
      return m_proxyLogin;
   }

   public String getProxyPassword()
   {
      return m_proxyPassword;
   }

  public boolean isOurOwnConnection()
  {
    return m_useOurOwnConnection;
  }

  public void setUseNgIpFormat(boolean ngIpFormat)
  {
    m_useNgIpFormat = ngIpFormat;
  }

  public boolean useNgIpFormat()
  {
    return m_useNgIpFormat;
  }

   public String toString()
   {
      String header = "\n\n===================== Connection =======================";

      StringBuffer sb = new StringBuffer(header);

      sb.append("\ntype = ");
      sb.append(CONNECTION_NAMES[m_connectionType]);
      sb.append("\nhostName = ");
      sb.append(m_hostName);
      sb.append("\nhostUrl = ");
      sb.append(m_hostUrl);
      sb.append("\nserverPort = ");
      sb.append(m_serverPort);
      sb.append("\nproxyServer = ");
      sb.append(m_proxyServer);
      sb.append("\nproxyPort = ");
      sb.append(m_proxyPort);
      sb.append("\nproxyLogin = ");
      sb.append(m_proxyLogin);
      sb.append("\nproxyPassword = ");
      // The proxy password is masked in this output, which Connection.toString and the
      // factory's FINER log both use.
      sb.append(m_proxyPassword == null ? "null" : "********");
      sb.append("\nserverProtocol = ");
      // This prints the stored field, not getServerProtocol, so when a URL is set the printed
      // protocol can differ from the one the getter reports.
      sb.append(m_serverProtocol);

      // Only plain HTTP (type 2) prints the flag; HTTPS and every other type leave it out even
      // when it is true.
      if (m_connectionType == CONNECTION_TYPE_HTTP)
      {
        sb.append("\nuseOurOwnConnection = ");
        sb.append(m_useOurOwnConnection);
      }

      // The header is repeated after a newline to close the block.
      sb.append("\n" + header);

      return sb.toString();
   }


}
