package com.pelrara.sametime.core.util.connection;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/**
 * HTTP receiver that goes through a proxy.
 */
class ProxiedHttpReceiver extends HttpReceiver
{
  /* Variables */
  private int proxyPort;
  private String proxyHost = null;
  
  /* Constructors */
  
  /**
   * Constructor. 
   */
  protected ProxiedHttpReceiver(String host,
                                int port,
                                Connection connection, 
                                String proxyHost,
                                int proxyPort)
    throws IOException
  {
    super(host, port, connection);
    
    this.proxyHost = proxyHost;
    this.proxyPort = proxyPort;
  }
  
  /* Protected Methods */
  
  /**
   * Called by the receiver to point to the server and start getting
   * messages. The response stream of the HTTP connection is piped through
   * a polling stream.
   */
  protected void initialize() throws IOException
  {
    // get the connection
    URL url = new URL("http",
                      this.host,
                      super.port,
                      "/communityCBR/");
    URLConnection conn;
    // The initializer is passed on so the proxy connection can hold off the initialization
    // timeout.
    conn = new ProxyURLConnection(url, this.proxyHost, this.proxyPort, 
                                  this.initializer);
    conn.setAllowUserInteraction(true);
    conn.setDoOutput(true);
    conn.setDoInput(true);
    conn.setUseCaches(false);
    conn.setRequestProperty("Pragma","No-Cache");
    conn.setRequestProperty("Content-Type",
                            "Application/Octet-Stream");
    //open up a stream thread to get the messages
    super.stream = openPollingStream(conn);
    DataInputStream dataInput = new DataInputStream(super.stream);
    
    // get the stream handshake
    dataInput.readByte();
    short dataLength = dataInput.readShort();
    // A 16-bit length above 32767 reads as negative, so it is rejected instead of making a
    // negative array.
    if( dataLength < 0 )
      throw new IOException("Invalid connection data length: " + dataLength);
    super.data = new byte[dataLength];
    dataInput.readFully(super.data);
    dataInput.readInt(); // dummy
    dataInput.readShort(); // dummy
  }
}
