package com.pelrara.sametime.core.util.connection;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Socket;

/**
 * An input stream with a timeout on reading. Calling the read method that
 * takes a buffer as an argument will block until the buffer is filled.
 */
class TimeoutInputStream extends FilterInputStream
{
  /* Variables */
    private boolean interruptRequested;
  
  /* Constructors */
  
  /**
   * Constructor - this one sets the socket time out to 250 milliseconds.
   */
  public TimeoutInputStream(Socket s)
    throws IOException
  {
    super(s.getInputStream());
    this.interruptRequested = false;
    // Reads give up every 250 ms so that an interrupt request can be noticed while the stream is
    // blocked.
    s.setSoTimeout(250);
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
   * Reads len bytes from the underlying stream into the buffer starting at
   * index off. Each time the socket times out, the bytes transferred so far
   * are counted and reading continues after them, until the buffer is filled
   * or an interrupt was requested.
   */
  public int read(byte[] buffer,
                  int off,
                  int len)
    throws  IOException
  {
    int bytesRead = 0;
    
    do
    {
      try
      {
        // At end of stream the bytes read so far are returned, or -1 if there are none.
        int count = this.in.read(buffer,off + bytesRead,len - bytesRead);
        if( count < 0 )
        {
          return bytesRead > 0 ? bytesRead : -1;
        }
        bytesRead += count;
      }
      catch( InterruptedIOException e )
      {
        // An interrupt is noticed only when a timeout happens, so up to 250 ms can pass before the
        // read stops.
        if( this.interruptRequested )
        {
          this.interruptRequested = false;
          throw new IOException("Interrupted while reading");
        }
        else
        {
          // Bytes copied before the timeout are kept, so the next read continues after them.
          bytesRead += e.bytesTransferred;
        }
      }
    } while( bytesRead < len );
    
    return bytesRead;
  }
  
  /**
   * Method to read a single byte. Retries on socket timeouts until a byte is
   * read, or throws if an interrupt was requested.
   */
  public int read()
    throws IOException
  {
    boolean done = false;
    int result = 0;
    
    do
    {
      try
      {
        result = this.in.read();
        done = true;
      }
      catch( InterruptedIOException e )
      {
        // The flag is reset before throwing, so the next read blocks again as normal.
        if( this.interruptRequested )
        {
          this.interruptRequested = false;
          throw new IOException("Interrupted while reading");
        }    
      }
    } while( !done );
    
    return result;  
  }
}
