package com.pelrara.sametime.core.util.connection;

import com.pelrara.sametime.core.util.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

/**
 * Piped input stream fed from a source stream by a background thread.
 */
class HttpPollingStream
  extends PipedInputStream
  implements Runnable
{
  
  /* Variables */
  private Thread thread = null;
  private PipedOutputStream pipeOut = null;
  private InputStream source = null;
  
  private static int threadCount;
  
  
  /* Class Initializer */
  static
  {
    threadCount = 0;
  }
  
  /* Constructors */
  
  /**
   * Constructor
   * @param source  the original InputStream
   */
  protected HttpPollingStream(InputStream source)
    throws IOException
  {
    super();
    // The pipe is connected before the thread starts, so the first write has somewhere to go.
    this.pipeOut = new PipedOutputStream(this);
    this.source = source;          
    this.thread = new Thread(this,
                             "Bro. Otis Http Poller thread " +
                             (++HttpPollingStream.threadCount) );
    this.thread.start();
  }
  
  /* Public Methods */
  
  /**
   * The thread writes the source input stream into a piped output stream.
   * The actual input stream is the piped input stream.
   */
  public void run()
  {
    int badChar;
    try
    {
      // Bytes are copied one at a time; a write blocks while the pipe buffer is full until the
      // reader takes data.
      while( (badChar = this.source.read()) != -1 )
      {
        this.pipeOut.write(badChar);
      }
    }
    catch( IOException e )
    {
    }
    try
    {
      this.pipeOut.close();
    }
    catch( IOException e )
    {
      Debug.println("Couldn't close pipe: " + e);
    }
  }
  
  /* Protected Methods */
  /**
   * Stops the polling thread and closes the pipe.
   */
  protected void stopPolling()
  {
    // The thread is stopped from outside, because a blocked source read cannot be broken
    // otherwise.
    this.thread.stop();
    try
    {
      this.pipeOut.close();
    }
    catch( IOException e )
    {
      Debug.println("Couldn't close pipe: " + e);
    }
  }
}
