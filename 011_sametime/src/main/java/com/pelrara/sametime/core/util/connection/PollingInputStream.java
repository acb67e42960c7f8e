package com.pelrara.sametime.core.util.connection;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 *  Input stream for connections that poll the &quot;recieve message&quot;
 *  service. For example, the HTTP connection.
 */
class PollingInputStream extends FilterInputStream
{
  /* Variables */
  private boolean interruptRequested;
  
  /* Constructors */
  
  /**
   * @param in   the underlying input stream
   */
  public PollingInputStream(InputStream in)
  {
    super(in);
    this.interruptRequested = false;
  }
  
  /* Public Methods */
  /**
   * Method to interrupt a read request.
   */
  public void interrupt()
  {
    this.interruptRequested = true;
  }
  
  /**
   * Method that wraps the read method in InputStream. This methods loops
   * reading into a buffer until the buffer is filled.
   */
  public int read(byte[] buffer)
    throws  IOException
  {
    return this.read(buffer,0,buffer.length);
  }
  
  /**
   * If data is not immediately available, thread waitss in the background
   * sleeping for 250ms and checking if enough data is available.
   */
  public int read(byte[] buffer,
                  int off,
                  int len)
    throws  IOException
  {
    // Loop until enough data is available or interrupted
    do
    {
      // check for interruption
      if( this.interruptRequested )
      {
        // The flag is cleared, so one interrupt request stops only one read.
        this.interruptRequested = false;
        throw new IOException("Interrupted while reading");
      }
      
      // check for available data
      if( available() >= len )
        break; // enough data avialable
      
      // sleep 250ms and check again
      try
      {
        // An interrupt of the sleeping thread is ignored; only interrupt() stops the loop.
        Thread.sleep(250);
      }
      catch( InterruptedException ignore )
      {
        // Noop
      }
    }
    while( available() < len );
    
    // enough data available, read it
    return super.read(buffer,off,len);
  }
  
  /**
   * If data is not immediately available, thread waitss in the background
   * sleeping for 250ms and checking if enough data is available.
   */
  public int read()
    throws IOException
  {
    // Loop until enough data is available or interrupted
    do
    {
      // check for interruption
      if( this.interruptRequested )
      {
        this.interruptRequested = false;
        throw new IOException("Interrupted while reading");
      }
      
      // check for available data
      if( available() >= 1 )
        break; // enough data avialable
      
      // sleep 250ms and check again
      try
      {
        Thread.sleep(250);
      }
      catch( InterruptedException ignore )
      {
        // Noop
      }
    }
    while( available() < 1 );
    
    // enough data available, read it
    return super.read();
  }
}
