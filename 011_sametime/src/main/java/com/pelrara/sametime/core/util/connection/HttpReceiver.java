package com.pelrara.sametime.core.util.connection;

import com.pelrara.sametime.core.util.Debug;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;

/**
 * Receiver that reads messages from an HTTP response stream.
 */
class HttpReceiver extends Receiver
{
  /* Variables */
  protected String host = null;
  protected int port = 0;
  /*
   * the stream is originally gotten at this level then passed to a 
   * lower level for polling
   */
  protected HttpPollingStream stream = null;
  protected byte[] data = null;
  protected ConnectionInitializer initializer = null;
  
  /* Constructors */
  
  /**
   * Constructor. 
   */
  protected HttpReceiver(String host,
                         int port,
                         Connection connection)
    throws IOException
  {
    super(connection);
    this.host = host;
    this.port = port;
  }
  
  /* Protected Methods */
  
  /**
   * Stops and gets rid of the polling stream thread and resources.
   */
  protected void cleanup()
  {
    if( this.stream != null )
    {
      this.stream.stopPolling();
    }
    this.stream = null;
  }
  
  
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
                      this.port,
                      "/communityCBR/");
    URLConnection conn = url.openConnection();
    conn.setAllowUserInteraction(true);
    conn.setDoOutput(true);
    conn.setDoInput(true);
    conn.setUseCaches(false);
    conn.setRequestProperty("Pragma","No-Cache");
    conn.setRequestProperty("Content-Type",
                            "Application/Octet-Stream");
    //open up a stream thread to get the messages
    stream = openPollingStream(conn);
    DataInputStream dataInput = new DataInputStream(stream);
    
    // get the stream handshake
    dataInput.readByte();
    short dataLength = dataInput.readShort();
    if( dataLength < 0 )
      throw new IOException("Invalid connection data length: " + dataLength);
    data = new byte[dataLength];
    dataInput.readFully(data);
    dataInput.readInt(); // dummy
    dataInput.readShort(); // dummy
    
  }
  
  /**
   * Reads the next block from the polling stream.
   * @exception IOException   on end or error.
   */
  protected void receive(byte[] block) throws IOException
  {
    try
    {
      // If interruptReading has already cleared the stream, a NullPointerException is caught and
      // reported as the end of input.
      new DataInputStream(this.stream).readFully(block);
    }
    catch( IOException e)
    {
      Debug.println("HttpReceiver.receive: " + e);
      throw e;
    }
    catch( NullPointerException e)
    {
      Debug.println("HttpReceiver.receive: " + e);
      throw new IOException("stream closed");
    }
  }
  
  /**
   * Stops the polling stream.
   */
  protected void interruptReading()
  {
    // This assumes initialize has created the stream; it is called once per stop because Receiver
    // only lets the first stop through.
    this.stream.stopPolling();
    this.stream = null;
  }
  
  /**
   * Get the original connection data.
   */
  public byte[] getData()
  {
    return this.data;
  }
  
  /**
   * Opens the polling inputstream. If the attempt fails due to permision
   * reasons, this method will (re-)try to get the permision to use the HTTP
   * protocool and will create the stream again.
   */
  protected HttpPollingStream openPollingStream(URLConnection conn)
    throws IOException
  {
    try
    {
      return new HttpPollingStream(conn.getInputStream());
    }
    catch( SecurityException se )
    {
      Debug.println("Requesting privilage to create an HTTP connection.");
      try
      {
        Class cls = Class.forName("netscape.security.PrivilegeManager");
        Method meth;
        Class prmArray[] = new Class[1];
        prmArray[0] = Class.forName("java.lang.String");
        meth = cls.getMethod("enablePrivilege", prmArray);
        Object arglist[] = {"UniversalConnect"};
        
        // Getting the privilege may take long, so the initializer timeout is paused; this needs
        // setInitializer to have been called first.
        Debug.assert_(this.initializer != null);
        this.initializer.pause();
        meth.invoke(cls, arglist);
        // If invoke throws, resume is skipped and waitFor stays paused until complete is called.
        this.initializer.resume();
      }   
      catch( Exception e)
      {
        e.printStackTrace();
      }
 
      return new HttpPollingStream(conn.getInputStream());
    }
  }
  
  /**
   * Provides a way for the initializer to communicate with the conenction
   * that is being initialized.
   */
  public void setInitializer(ConnectionInitializer initializer)
  {
    this.initializer = initializer;
  }
  
}
