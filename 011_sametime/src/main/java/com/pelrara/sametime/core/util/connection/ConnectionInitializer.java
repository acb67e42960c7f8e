package com.pelrara.sametime.core.util.connection;

import com.pelrara.sametime.core.util.Debug;

import java.io.IOException;

/**
 *  A utility class for initializing {@link Connection} objects. The method
 *  {@link #initialize} starts a thread that calls {@link Connection#connect}
 *  for the given connection object and waits until the connection is successfull,
 *  fails or times out.
 *  <p>
 *  The pause and resume methods let another thread hold off the timeout while
 *  it is busy, for example while a privilege is requested.
 */
class ConnectionInitializer implements ConnectionListener,Runnable
{
  /* variables */
  
  /** the string representing the target server */
  private String target = null;
  
  /** the connection that is in the process of being initialized */
  private Connection connection = null;
  
  /** the exception that may be returned from the connect method */
  private Exception error = null;
  
  /** a flag to tell us if the initialize process is finished or not */
  private boolean finished = false;
  
  /** true while waitFor is held by pause */
  private boolean paused;
  
  /**
   * tracking variable. Set when an event arrives or connect fails,
   * so that the waiting loop in run exits.
   */ 
  private boolean notified;
  
  /**
   * false until waitFor releases on either time out or notification
   * without intervening pause or resume calls
   */
  private boolean completed;
  
  
  private static int threadCount;
  
  
  /* Class Initializer */
  static
  {
    threadCount = 0;
  }
  
  /* Constructors */
  
  /**
   * not paused, completed, not notified
   */
  ConnectionInitializer(Connection connection,
                        String target)
  {
    super();
    
    this.completed = true;
    this.paused = false;
    this.notified = false;
    
    this.target = target;
    this.connection = connection;
  }
  
  /* Public Methods */
  public void onEvent(int event,Connection connection)
  {  
    synchronized(this)
    {
      this.notified = true;
      notifyAll();
    }   
  }
  
  /** Calls connect and waits until connected or notified. */
  public void run()
  {
    try
    {
          // This runs on the initializer thread; the listener given here receives events until the
          // factory replaces it.
          this.connection.connect(this.target,this);
    }
    catch( Exception e )
    {
      this.error = e;
      // This is set without the lock, but the wait below reads it while holding the monitor after
      // acquiring it.
      this.notified = true;
    }
    
    synchronized(this)
    {
      /*
       * if the connection fails or creates an exception this loop breaks
       * and initialize() regains control.
       */
      while( !this.connection.isConnected() && !this.notified )
      {
        try
        {
          // Would be usually interrupted
          wait(250);   
        }
        catch( InterruptedException e )
        {
          ; // Noop
        }
      }
      
      this.finished = true;
      // complete lets waitFor return before its timeout even when a pause is in progress.
      complete();
    }
  }
  
  
  /* Protected Methods */
  
  /**
   * Pause the waitFor method until resume or complete is called.
   * @see resume
   */
  synchronized void pause()
  {
    this.paused = true;
    // Clearing completed makes waitFor run a whole timeout again after the pause ends.
    this.completed = false;
    
    notifyAll(); // in case some thread is waiting to break out
  }
  
  /**
   * Resume the paused waitFor method, if any.
   * @see pause
   */
  synchronized void resume()
  {
    this.paused = false;
    notifyAll(); // in case some thread is waiting to break out
  }
  
  /**
   * Similar to resume, but also marks the wait as completed so waitFor
   * returns.
   * @see waitFor
   */
  synchronized void complete()
  {
    this.paused = false;
    this.completed = true;
    
    notifyAll();
  }
  
  /**
   * The thread waits until it is either notified or times out. While paused
   * it waits for resume, and if a pause happened it waits the timeout again.
   * @see resume
   * @param timeout   the length of time to wait
   */
  synchronized void waitFor(long timeout)
  {
    
    do
    {
      // wait for the alotted time or until notified
      this.completed = true; // if it gets notified
      this.paused = false; // in case it gets through twice
      
      try
      {
        // Because the method is synchronized, wait releases the monitor so run, pause and complete
        // can get in.
        wait(timeout);
      }
      catch( InterruptedException e )
      {
        ; // noop
      }
      
      // wait until completed or resumed
      while( this.paused )
      {
        try
        {
          // wait releases the monitor here too, so resume or complete can clear paused.
          wait(); // resume will notify out of this if that's it
        }
        catch( InterruptedException returnsDuringPause )
        {
          ;  // Noop
        }
      }
    } while( !this.completed );
    
  }
  
  /**
   * Method tries to initialize the connection until timeout or success.
   * The underlying connection needs to have a timeout value set prior
   * to initialization
   */
  protected synchronized void initialize() throws IOException
  {
    // not strictly necessary but just to be sure
    this.error = null;
    
    // register with the connection.
    this.connection.setInitializer(this);
    
    // get a thread running to call the connection.connect method 
    Thread initializerThread = new Thread(this,
                                          "Big Hank's connection initializer. " +
                                          (++ConnectionInitializer.threadCount));
    // The global lock means only one connection is initialized at a time in the whole VM.
    synchronized(VMLock.getLocker())
    {
      initializerThread.start();
      
      // wait until finished or timeout           
      waitFor(this.connection.getTimeout());
      // The thread is told to stop only on timeout; if it already finished it is left alone.
      if( !this.finished )
      {
        this.notified = true;
        initializerThread.interrupt();
      }
      if( !this.connection.isConnected() )
      {
                // The listener is cleared before close, so the failed attempt does not send events
                // to the initializer.
                this.connection.setListener(null);
        this.connection.close();
 
        IOException ioe = null;
        if( this.error != null )
        {
          // An IOException from connect is passed on as it is; other exceptions are logged and
          // wrapped.
          if ( this.error instanceof IOException )
            ioe = (IOException)this.error;
          else
          {
            Debug.printException(3,
                                 this + "Exception during initialization ",
                                 this.error);
            ioe = new IOException("Exception during initialization.");
          }
        }
        else
          ioe = new IOException("Timed out");
        
        throw ioe;
      }
    }
  }
}
