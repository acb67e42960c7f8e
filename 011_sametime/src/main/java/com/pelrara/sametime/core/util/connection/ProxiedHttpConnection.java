package com.pelrara.sametime.core.util.connection;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/**
 * HTTP connection that goes through a proxy.
 */
class ProxiedHttpConnection extends HttpSender
{
  /* Variables */
  private int proxyPort;
  private String proxyHost = null;
  
  /* Constructors */
  
  protected ProxiedHttpConnection(String host,
                                  int port,
                                  byte[] data,
                                  String proxyHost,
                                  int proxyPort)
  {
    super(host, port, data);
    this.proxyHost = proxyHost;
    this.proxyPort = proxyPort;
  }
  
  /* Protected Methods */
  
  /**
   * Opens a URL connection to the given url through the proxy.
   */
  protected URLConnection createConnection(URL url)
    throws IOException
  {
    // The proxy connection gets no initializer, so no pause or resume happens for it during
    // send.
    URLConnection connection;
    connection = new ProxyURLConnection(url, this.proxyHost, this.proxyPort,
                                        null);
    
    connection.setAllowUserInteraction(true);
    connection.setDoOutput(true);
    connection.setDoInput(true);
    connection.setUseCaches(false);
    // Caching is turned off on both sides because every request carries a new message and new
    // connection data.
    connection.setRequestProperty("Pragma","No-Cache");
    connection.setRequestProperty("Content-Type",
                                  "Application/Octet-Stream");

    return connection;
  }
}
