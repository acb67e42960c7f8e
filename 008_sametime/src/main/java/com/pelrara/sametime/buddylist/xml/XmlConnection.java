/*
 * Describes how a community reaches its server: a connection type chosen from the string
 * constants, plus proxy host, port, user name and a local-resolution flag. For a reverse proxy the
 * proxy host field holds a full URL, which getReverseProxyUrl parses. isUsingProxy sorts the types
 * into proxy and non-proxy, and clone gives a copy whose fields are all strings or primitives, so
 * later setter calls on one do not change the other.
 */
package com.pelrara.sametime.buddylist.xml;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

public class XmlConnection implements Cloneable
{
  public static String CONN_TYPE_BROWSER = "useBrowserSettings";
  public static String CONN_TYPE_DIRECT = "direct";
  public static String CONN_TYPE_TLS_DIRECT = "tls-direct";
  public static String CONN_TYPE_HTTP_DIRECT = "http-direct";
  public static String CONN_TYPE_PROXY_SOCKS4 = "socks4-proxy";
  public static String CONN_TYPE_PROXY_SOCKS5 = "socks5-proxy";
  public static String CONN_TYPE_PROXY_HTTP = "http-proxy";
  public static String CONN_TYPE_PROXY_HTTPS = "https-proxy";
  public static String CONN_TYPE_PROXY_REVERSE = "reverse-proxy";

  /**
   * New connections start as direct, with no proxy host and port -1 until setProxyPort is called.
   */
  private String connectionType = CONN_TYPE_DIRECT;
  private String proxyHost;
  private int proxyPort = -1;
  private String proxyUserName;
  private boolean proxyResolvesLocally;

  private static final Logger logger = Logger
      .getLogger("com.pelrara.sametime.buddylist.xml");

  public String getConnectionType()
  {
    return connectionType;
  }

  public void setConnectionType(String connectionType)
  {
    this.connectionType = connectionType;
  }

  public String getProxyHost()
  {
    return proxyHost;
  }

  public void setProxyHost(String proxyHost)
  {
    this.proxyHost = proxyHost;
  }

  public int getProxyPort()
  {
    return proxyPort;
  }

  public void setProxyPort(int proxyPort)
  {
    this.proxyPort = proxyPort;
  }

  public boolean proxyResolvesLocally()
  {
    return proxyResolvesLocally;
  }

  public void setProxyResolvesLocally(boolean proxyResolvesLocally)
  {
    this.proxyResolvesLocally = proxyResolvesLocally;
  }

  public String getProxyUserName()
  {
    return proxyUserName;
  }

  public void setProxyUserName(String proxyUserName)
  {
    this.proxyUserName = proxyUserName;
  }

  public URL getReverseProxyUrl() throws MalformedURLException
  {
    return new URL(proxyHost);
  }

  /**
   * Swallows MalformedURLException, so a proxy host that does not parse as a URL yields null
   * rather than an exception.
   */
  public String getReverseProxyUrlString()
  {
    String url = null;
    try
    {
      url = this.getReverseProxyUrl().toString();
    }
    catch (MalformedURLException e)
    {
    }
    return url;
  }

  /**
   * True for the HTTP, HTTPS, SOCKS4, SOCKS5 and reverse-proxy types; false for direct,
   * TLS-direct, HTTP-direct, browser settings, any other string and null.
   */
  public boolean isUsingProxy()
  {
    boolean usingProxy = false;
    if (CONN_TYPE_PROXY_HTTP.equals(connectionType))
    {
      usingProxy = true;
    }
    else if (CONN_TYPE_PROXY_HTTPS.equals(connectionType))
    {
      usingProxy = true;
    }
    else if (CONN_TYPE_PROXY_SOCKS4.equals(connectionType))
    {
      usingProxy = true;
    }
    else if (CONN_TYPE_PROXY_SOCKS5.equals(connectionType))
    {
      usingProxy = true;
    }
    else if (CONN_TYPE_PROXY_REVERSE.equals(connectionType))
    {
      usingProxy = true;
    }
    return usingProxy;
  }

  public Object clone()
  {
    Object o = null;
    try
    {
      o = super.clone();
    }
    catch (CloneNotSupportedException e)
    {
      if (logger.isLoggable(Level.WARNING))
        logger.log(Level.WARNING, e.getMessage(), e);
    }
    return o;
  }
}
