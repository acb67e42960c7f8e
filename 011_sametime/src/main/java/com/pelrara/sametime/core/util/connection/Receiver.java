package com.pelrara.sametime.core.util.connection;

import com.pelrara.sametime.core.util.Debug;

import java.io.IOException;

/**
 *  Abstract class implementing the receiver thread of a Connection.
 *  <p>
 *  The receiver thread is tightly coupled with the Connection and the
 *  <code>Receiver</code> class is a Runnable that can be started on a thread.
 *  <p>
 *  Each byte returned by {@link #readByte} is appended to a buffer that is
 *  handed to {@link Connection#accept}; the buffer is cleared once
 *  <code>accept</code> returns true.
 */
abstract class Receiver implements Runnable
{
  /* Variables */
  private boolean ended;
  private boolean aborted;
  private Thread thread;
  private Connection connection;
  
  private static int threadCount;
  
  
  /* Class initializer */
  static
  {
    threadCount = 0;
  }
  
  /* Constructors */
  
  /**
   * Constructor.
   * @param connection   the <code>Connection</code> whose receiver this class 
   * is going to be.
   */
  protected Receiver(Connection connection)
    throws IOException
  {
    this.ended = false;
    this.aborted = false;
    this.thread = null;
    this.connection = connection;
  }
  
  /**
   * Called from {@link #start} before the thread is started to set up the
   * protocol.
   */
  protected abstract void connect() 
    throws IOException;
  
  /**
   * Stop monitoring the connection.
   */
  void abort()
  {
    // Only the first stop request calls onStop; a later abort or signalEnd is ignored.
    if( this.ended || this.aborted )
      return;
    
    this.aborted = true;
    onStop();
  }
  
  /**
   * Restart monitoring the connection.
   */
  void restart()
  {
    // Waits in 250 ms steps until the previous run has exited and cleared the thread.
    while( this.thread != null )
      try
      {
        Thread.sleep(250);
      }
      catch( InterruptedException e )
      {
        // Noop
      }
    
    this.aborted = false;
    // Unlike start, restart does not call connect again; the existing protocol setup is reused.
    this.thread = new Thread(this,
                             "Cousin Mabel's VP Listener " +
                             (++Receiver.threadCount));
    this.thread.start();
  }
  
  /**
   * Signal this <code>Receiver</code> that it should stop and close the
   * connection immediately.
   */
  void signalEnd(){
    if( this.ended || this.aborted )
      return;
    
    this.ended = true;
    onStop();
  }
  
  /**
   * Starts the thread associated with this receiver and calls connect to
   * initialize the protocol.
   */
  public void start() throws IOException
  { 
    Debug.assert_(this.thread == null);
    if( this.thread != null )
      return;
    this.thread = new Thread(this,
                             "Cousin Mabel's VP Listener " +
                             (++Receiver.threadCount));
    // connect runs on the caller's thread before the reader starts, so a failed handshake throws
    // here and no thread is started.
    connect();
    this.thread.start();
  }
  
  /**
   * Closes the connection.
   */
  protected void closeConnection()
  {
    if( this.connection == null )
      return;
    // The connection is cleared last, so a second call returns early instead of disposing twice.
    this.connection.dispose();
    releaseResources();
    this.connection = null;
  }
  
  /**
   * The thread's body.
   */
  public void run()
  {
    byte[] buffer = null;
    byte[] tempBuffer = null;
    int b = 0;
    int count = 0;
    
    Debug.println("Receiver: run started");
    
    try
    {
      // Either flag stops the loop; onStop is expected to unblock a readByte that is waiting.
      while( !this.ended && !this.aborted )
      {
        b = readByte();
        if( b == -1 )
        {
          Debug.println("Receiver - Received end message");
          // An abort that already stopped the read must not be turned into an end, because ended
          // decides whether the connection gets closed below.
          if( !this.aborted )
            this.ended = true;
          continue;
        }
        
        // Each byte grows the pending message by one copy, so a message of n bytes costs n
        // allocations; accept decides where a message ends.
        tempBuffer = new byte[count + 1];
        if( count != 0 )
          System.arraycopy(buffer,0,tempBuffer,0,count);
        tempBuffer[count] = (byte)b;
        
        // When accept returns true the message is consumed and the next byte starts a fresh
        // buffer; the old buffer is left for the collector.
        if( this.connection.accept(tempBuffer) )
        {
          count = 0;
        }
        else
        {
          buffer = tempBuffer;
          count++;
        }
      }
    }
    catch( Throwable t )
    {
      Debug.println("Exception on Receiver: " + t);
      t.printStackTrace();
    }
    
    // An aborted receiver keeps its connection so that restart can resume monitoring it.
    if( !this.aborted )
      closeConnection();
    // Clearing the thread is what lets a waiting restart proceed.
    this.thread = null;
    
    Debug.println("Receiver: run exiting.");
  }
  
  /**
   * Called by {@link #run}.
   * @return   <code>byte</code> read or -1 for end.
   */
  protected abstract int readByte();
  
  /**
   * Called on each supporting protocol when waiting thread should be 
   * unblocked from any receive call.
   */
  protected abstract void onStop();
  
  /**
   * Protocol specific closing on each class.
   */
  protected abstract void releaseResources();
}
