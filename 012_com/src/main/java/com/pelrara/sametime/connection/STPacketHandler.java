package com.pelrara.sametime.connection;

import com.pelrara.sametime.diagnostics.STDiagnostics;
import com.pelrara.sametime.status.StatusService;
import com.pelrara.sametime.status.event.StatusEvent;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.logging.Logger;

/** Infrastructure class for packet handling. */

public abstract class STPacketHandler implements Runnable
  {
  // Diagnostics:

  private static final STDiagnostics diagnostics = STDiagnostics.createDiagnostics( "STPacketHandler" );

  /** Thrown when packet processing stops: */

  protected static final Exception PacketHandlingStopped = new Exception( "No longer handling packets" );

  // ---------------------------------------------------------------------------
  // Instance data:

  private Thread Packet_Handler_Thread = null;  // Thread handling datagram packets
  /**
   * The queue is created lazily. Every wait and notify uses this Vector's own monitor, not the
   * handler's.
   */
  private Vector Packet_Queue = null;           // Queue of datagram packets
  private boolean Is_Processing_Packets = false; // Set to true when parsing packets
  private String Packet_Handler_Name = null;    // the name of this packet handler
  /**
   * Zero or negative means addPacket never blocks. A positive value makes producers wait while the
   * queue holds that many packets.
   */
  private int Packet_Count_Limit = 0;           // Used to control the growth of the internal queue
  private Timer idleTimer = null;               // runs scheduled idle timeout tasks
  private int idleTimeout = 0;                  // idle timeout in milliseconds


  // Optional StatusService used to fire status events
  private StatusService statusService = null;
  private final Logger logger = Logger.getLogger("com.pelrara.sametime.connection");

  // ---------------------------------------------------------------------------

  public STPacketHandler()
    {
    diagnostics.traceOutput( "STPacketHandler()" );
    logger.info("STPacketHandler()");
    }

  // ---------------------------------------------------------------------------

  public STPacketHandler( String handlerName )
    {
    diagnostics.traceOutput( "STPacketHandler()" );
    logger.info("STPacketHandler()");

    setPacketHandlerName( handlerName );
    }

  // ---------------------------------------------------------------------------

  /** Sets the name of this new packet handler. While optional it helps as the handler thread name. */

  public void setPacketHandlerName( String handlerName )
    {
    // Set this before start so the thread gets the name. A later change does not rename a running
    // thread.
    Packet_Handler_Name = handlerName;
    }

  // ---------------------------------------------------------------------------

  /** Returns the name of this packet handler. */

  public synchronized String getPacketHandlerName()
    {
    if( Packet_Handler_Name == null )
      {
      // This default becomes the thread name when none was set.
      Packet_Handler_Name = new String( "Packet Handler" );
      }
    return Packet_Handler_Name;
    }

  // ---------------------------------------------------------------------------

  /**
   * Set whether or not the packets are processed.
   *
   * @param newProcessingFlag Set to TRUE if packets are processing and FALSE otherwise.
   */

  protected void setIsProcessingPackets( boolean newProcessingFlag )
    {
    Is_Processing_Packets = newProcessingFlag;
    }

  // ---------------------------------------------------------------------------

  /** Is this handler in packet processing mode? */

  protected boolean isProcessingPackets()
    {
    return Is_Processing_Packets;
    }

  // ---------------------------------------------------------------------------

  /** Set the limit used to control the growth of the internal packet queue. */

  public void setPacketCountLimit( int newLimit )
    {
    Packet_Count_Limit = newLimit;
    }

  // ---------------------------------------------------------------------------

  /** Returns the limit used to control the growth of the internal packet queue. */

  public int getPacketCountLimit()
    {
    return Packet_Count_Limit;
    }

  // ---------------------------------------------------------------------------

  /** Returns the number of entries in the packet queue. */

  public int getPacketEntries()
    {
    return getPacketQueue().size();
    }

  // ---------------------------------------------------------------------------

  /**
   * Returns the data packet entry at the specified index.
   * <p>
   * <i><b>Note</b> this does not dequeue the packet; do not use this method for data extraction.</i>
   *
   * @param index The index position of the data packet you want.
   */

  public STDataPacket getElementAt( int index )
    {
    // The queue lock is not held across calls, so the size may change between getPacketEntries and
    // this call. An index outside 0 to size-1 throws.
    return (STDataPacket)getPacketQueue().elementAt( index );
    }

  // ---------------------------------------------------------------------------

  /** Starts processing data packets. */

  public void start()
    {
    logger.fine("ENTER");
    diagnostics.traceOutput( "STPacketHandler.start() TOP" );
    // Set before the thread starts so processPackets sees it as true from its first check.
    setIsProcessingPackets( true );

    Packet_Handler_Thread = new Thread( this, getPacketHandlerName() );
    Packet_Handler_Thread.start();
    diagnostics.traceOutput( "STPacketHandler.start() BOTTOM" );
    logger.fine("EXIT");
    }

  // ---------------------------------------------------------------------------

  /** Stops servicing datagram packets. */

  public void stop()
    {
    logger.fine("ENTER");
    diagnostics.traceOutput( "STPacketHandler.stop() TOP" );
    // The flag is cleared before notifying and interrupting, so woken threads see it and give up.
    setIsProcessingPackets( false );

    if (this.idleTimer != null) {
    	// A cancelled Timer accepts no new tasks, and idleTimer is kept. After stop,
    	// scheduleExistingIdleTimerTask therefore throws IllegalStateException.
    	this.idleTimer.cancel();	
    }
    // unblock the handler, if there is one:

    notifyPacketQueue();

    // interrupt it, if it was started:

    if (Packet_Handler_Thread != null) {
      Packet_Handler_Thread.interrupt();
    }
    diagnostics.traceOutput( "STPacketHandler.stop() BOTTOM" );
    logger.fine("EXIT");
    }

  // ---------------------------------------------------------------------------

  /** Protected access method for the packet queue. */

  protected synchronized Vector getPacketQueue()
    {
    if( Packet_Queue == null )
      {
      Packet_Queue = new Vector();
      }
    return Packet_Queue;
    }

  // ---------------------------------------------------------------------------

  /** Notify the packet queue so that any waiting threads come to life. */

  protected void notifyPacketQueue()
    {
    diagnostics.traceOutput( "STPacketHandler.notifyPacketQueue() TOP" );
    Vector pq = getPacketQueue();

    synchronized( pq )
      {
      pq.notifyAll();
      }

    diagnostics.traceOutput( "STPacketHandler.notifyPacketQueue() BOTTOM" );
    }

  // ---------------------------------------------------------------------------

  /**
   * Add a datagram packet to our vector list...
   */

  public void addPacket(byte channelID, byte packetType, byte[] payload)
    throws IOException
    {
    diagnostics.traceOutput( "STPacketHandler.addPacket() TOP" );

    // build data packet:

    STDataPacket dp = new STDataPacket( payload, packetType, channelID );

    // stick it in the queue:

    addPacket( dp );

    diagnostics.traceOutput( "STPacketHandler.addPacket() BOTTOM" );
    }

  // ---------------------------------------------------------------------------

  /**
   * Add a datagram packet to our vector list...
   */

  public void addPacket( STDataPacket dp )
    throws IOException
    {
    diagnostics.traceOutput( "STPacketHandler.addPacket2() TOP" );

    Vector pq = getPacketQueue();
    synchronized( pq )
      {
      if( getPacketCountLimit() > 0 )
        {
        // Re-checked after each wake-up, because notifyAll also wakes other producers. With limit
        // 10, a producer waits until a consumer drops the size to 9.
        while( getPacketCountLimit() <= pq.size() )
          {
          // Checked only while waiting for room. When the queue has space, packets are still added
          // after stop.
          if( ! isProcessingPackets() )
            {
            diagnostics.notifyOutput
              ( "addPacket: no longer processing packets"
                );
            logger.severe("addPacket: No long processing packets");
            throw new IOException( "No longer handling packets" );
            }

          try
            {
            // Releases the queue lock until waitForPacket removes a packet or stop calls
            // notifyAll.
            pq.wait();
            }
          catch( Exception e )
            {
            diagnostics.traceOutput
              ( "addPacket: EXCEPTION - " + e
                );
            // Interrupts are logged and the loop continues. Only stop, by clearing the flag, ends
            // the wait without room.
            logger.severe("addPacket: Exception - "+e.fillInStackTrace());
            }
          }
        }
      pq.addElement( dp );
      // Wakes consumers in waitForPacket. Blocked producers also wake and recheck the size.
      pq.notifyAll();
      }

    diagnostics.traceOutput( "STPacketHandler.addPacket2() BOTTOM" );
    }

  // ---------------------------------------------------------------------------

  /**
   * Returns the first datagram packet in the vector...
   */

  public STDataPacket waitForPacket()
    throws Exception
    {
    diagnostics.traceOutput( "STPacketHandler.waitForPacket() TOP" );

    STDataPacket dp = null;
    Vector pq = getPacketQueue();

    synchronized( pq )
      {
      while( pq.isEmpty() )
        {
        try
          {
          pq.wait();
          // The flag is read only after a wait, so queued packets are still handed out after stop
          // until the queue is empty.
          if( ! isProcessingPackets() )
            {
            // The same static exception object is thrown every time. Its stack trace comes from
            // class loading, not from this call.
            throw PacketHandlingStopped;
            }
          }
        catch( InterruptedException e )
          {
          logger.severe("waitForPacket() - Exception "+e);
          // stop interrupts the handler thread, which lands here when it is waiting.
          throw PacketHandlingStopped;
          }
        }

      dp = (STDataPacket)pq.firstElement();
      pq.removeElementAt( 0 );
      // Removing a packet frees a slot, so producers blocked on the count limit can proceed.
      pq.notifyAll();
      }

    diagnostics.traceOutput( "STPacketHandler.waitForPacket() BOTTOM" );

    return dp;
    }

  // ---------------------------------------------------------------------------

  /** Handler’s thread entry point. */

  public void run()
    {
    processPackets();
    // Wakes any producer or consumer still waiting on the queue once processing ends.
    notifyPacketQueue();
    }

  /**
   * This is an abstract method for processing of packets received by this receiver instance. This is what a class
   * extending this receiver would override depending on the packets it would like to handle.
   */
  protected abstract void processPackets();

  /**
	 * Schedules the given TimerTask to run once the idle timeout has elapsed.
	 * 
	 * @param dt
	 *           the TimerTask to schedule
	 */
  protected synchronized void scheduleExistingIdleTimerTask(TimerTask dt) {
		if (idleTimer == null) {
			// The Timer thread is not a daemon, so it keeps running until stop cancels it.
			idleTimer = new Timer();
		}
		// Runs once after idleTimeout ms, and 0 runs it at once. A negative value throws
		// IllegalArgumentException, and a task already scheduled once cannot be scheduled again.
		this.idleTimer.schedule(dt, idleTimeout);
		return;
	}

  /**
	 * Returns the idle time out for this corresponding packet handler
	 * 
	 * @return an <code>int</code> representing the idle time out in milli
	 *         second.
	 */

  public int getIdleTimeout() {
		logger.finest("idleTimeout:"+this.idleTimeout+" "+Thread.currentThread().getName());
		return this.idleTimeout;
	}

  public void setIdleTimeout(int idleTime) {
		diagnostics.traceOutput("setIdleTimeout: "+idleTime+"ms");
		this.idleTimeout = idleTime;
		return;
	}

  /**
	 * This method is called by a TimerTask when the idle time out expires. Extending packet handlers, which need to do
	 * something specific on an idle timeout, should implement this method.
	 */
  public void idleTimeout() {
		return;
	}
  // -------------------------------------------------------------------------------------
	// Status Service -----------------------------------------------------------------

	/**
	 * Returns the StatusService for this class
	 * 
	 * @return a StatusService
	 */
  public synchronized StatusService getStatusService() {
		return this.statusService;
	}

  /**
	 * Sets the statusService that will be used in this class
	 * 
	 * @param statusService
	 *           The StatusService to be used
	 */
  public synchronized void setStatusService(StatusService statusService) {
		this.statusService = statusService; 
		return;
	}

  /**
	 * Fire the passed StatusEvent
	 * 
	 * @param event
	 *           The StatusEvent to fire.
	 */
  protected void fireStatusEvent(StatusEvent event) {
		// With no status service set, events are dropped.
		if (this.getStatusService() != null) {
			this.getStatusService().fireStatusEvent(event);
		}
		return;
	}

  }
