package com.pelrara.sametime.core.util.connection;

import com.pelrara.sametime.core.util.Debug;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;

/**
 *  Implements HTTP connection.
 */
class HttpSender extends Sender
{

  /* Variables */
  private String host = null;
  private int port = 0;
  private DataOutputStream output = null;
  private DataInputStream input = null;
  /**
   * Sent ahead of every message and replaced by the data carried in each response. Because send is
   * synchronized, one exchange at a time updates it.
   */
  private byte data[] = null;
  
  /* Constructors */
  
  /**
   * Constructor.
   * @param host  the name or URL of the host.
   * @param port  the port number to connect to.
   */
  protected HttpSender(String host,
                           int port,
                           byte[] data)
  {
    super();
    this.host = host;
    this.port = port;
    this.data = data;
  }
  
  /**
   * Nothing to release for this connection.
   */
  protected void cleanup()
  {
  }

  /* Protected Methods */

  /**
   * @return   always true.
   */
  protected boolean isAvailable()
  { 
    return true;
  }
  
  /**
   * Send a message to the remote end. No messages
   * should be sent until <code>isConnected</code> returns true.
   * <p>
   * The current connection data is sent ahead of the message, and the
   * response carries the connection data for the next exchange.
   * @param message   the message to send.
   * @exception IOException   if an I/O error occurs on sending.
   */
  protected synchronized void send(byte[] message) throws IOException
  { 
    // get the original connection
    URL url = new URL("http",
                      this.host,
                      this.port,
                      "/communityCBR/");
    // Every send opens a new HTTP request, and the connection data goes with each one.
    URLConnection conn = createConnection(url);
    
    // getOutputStream needs doOutput to be set, which createConnection does.
    this.output = new DataOutputStream(conn.getOutputStream());
  
    // send the original connection data
    output.writeByte(255);
    // The length goes as a 2-byte short. 40 bytes of data send the byte 0xFF, then 0x00 0x28, then
    // the bytes. A length above 65535 keeps only its low 16 bits.
    output.writeShort(this.data.length);
    output.write(this.data,0,this.data.length);

    // send the message
    output.write(message);
  
    // make sure the data gets out
    output.flush();
    // The output side is closed before the response is requested, so the whole body is sent first.
    output.close();
    // Cleared once closed, because each send opens its own stream.
    output = null;

    // get an input stream from the same connection
    InputStream responseStream = getResponseStream(conn);
    this.input = new DataInputStream(responseStream);

    // read the connection data
    this.input.readByte();
    // The first response byte has just been read and dropped, and the length follows it.
    short dataLen = this.input.readShort();
    // A length above 32767 reads as negative and is rejected.
    if( dataLen < 0 )
    {
      this.input.close();
      throw new IOException("Invalid connection data length: " + dataLen);
    }
    // A length of 0 leaves empty data for the next send. readFully throws EOFException if the
    // response is shorter than the length.
    this.data = new byte[dataLen];
    this.input.readFully(this.data);

    // Only the connection data is read, and any bytes after it are dropped with the close.
    this.input.close();
  }

  /**
   * Sets the data vector for this connection.
   * @param   data   Original connection data.
   */
  protected void setData(byte[] data)
  {
    // Replaces the data sent ahead of the next message.
    this.data = data;
  }
  
  /**
   * Opens the input stream of the url connection. If the privilage checking
   * facilty is enabled, this method will (re-)try to get permision to use the
   * HTTP protocol and open the stream again.
   */
  protected InputStream getResponseStream(URLConnection conn)
    throws IOException
  {
    try
    {
      // The first attempt runs without asking for privilege; the request is made only if a
      // SecurityException is thrown.
      return conn.getInputStream();
    }
    catch( SecurityException se )
    {
      Debug.println("Requesting privilage fo HTTP connection.");
      try
      {
        Class cls = Class.forName("netscape.security.PrivilegeManager");
        Method meth;
        Class prmArray[] = new Class[1];
        prmArray[0] = Class.forName("java.lang.String");
        meth = cls.getMethod("enablePrivilege", prmArray);
        Object arglist[] = {"UniversalConnect"};
        // This is a static method, so the class object given as the receiver is ignored by
        // reflection.
        meth.invoke(cls, arglist);
      }
      catch( Exception e )
      {
        e.printStackTrace();
      }
 
      // It is tried again even if getting the privilege failed; a second SecurityException goes to
      // the caller.
      return conn.getInputStream();
    }
  }
  
  /**
   * Does nothing for this connection.
   */
  protected void initialize()
  {
    // Noop
  }
  
  /**
   * Called from <code>send</code> to open a URL connection.
   * Initializes a new connection and set all assosiated options.
   * Subclasses override this method to open the connection differently.
   * @param url   target location.
   */
  protected URLConnection createConnection(URL url)
    throws IOException
  {
    // The proxied connection overrides this method; the request settings here are the same as in
    // that subclass.
    URLConnection connection = url.openConnection();
    connection.setAllowUserInteraction(true);
    connection.setDoOutput(true);
    connection.setDoInput(true);
    connection.setUseCaches(false);
    // Together with setUseCaches(false), this keeps caches from answering in place of the server,
    // so every request has to reach it.
    connection.setRequestProperty("Pragma","No-Cache");
    connection.setRequestProperty("Content-Type",
                                  "Application/Octet-Stream");

    return connection;
  }
}
