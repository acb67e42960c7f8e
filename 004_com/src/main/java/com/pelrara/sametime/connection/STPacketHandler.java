package com.pelrara.sametime.connection;

import com.pelrara.sametime.diagnostics.STDiagnostics;
import com.pelrara.sametime.status.StatusService;
import com.pelrara.sametime.status.event.StatusEvent;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * Queues data packets and processes them on a dedicated thread.
 **/
public abstract class STPacketHandler implements Runnable {
    
    /** Class for displaying diagnostics */
    private static final STDiagnostics diagnostics = STDiagnostics.createDiagnostics("STPacketHandler");
    
    /** Class for managing connectivity, status, and responsiveness. */
	private StatusService             statusService          = null;	
	
	/** Exception used to notify of a stopped packet handler */
	protected static final Exception PacketHandlingStopped = new Exception("No longer handling packets");
    
	/** Thread that runs processPackets() */
    private Thread                    Packet_Handler_Thread  = null;
	
	/** Queue of packets */
	private Vector                    Packet_Queue           = null;
	
	/** Flag indicating the state of this class */
	private boolean                   Is_Processing_Packets  = false;

	/** Name used when this meta-protocol thread is created */
	private String                    Packet_Handler_Name    = null;

	/** Upper limit of queued packets, 0 for no limit */
	private int                       Packet_Count_Limit     = 0;

    /** Timer used to run idle tasks that are scheduled by subclasses. */ 
    private Timer                     idleTimer              = null;
    
    /** Delay in milliseconds before a scheduled idle task runs. */
    private int					      idleTimeout		     = 0;

    /** Logger for log files from java.util.logging. */
    private final Logger logger = Logger.getLogger("com.pelrara.sametime.connection");
    
	/**
	 * Creates a new STPacketHandler with a default name
	 **/
	public STPacketHandler() {
		super();
        diagnostics.traceOutput("STPacketHandler()");
        logger.info("STPacketHandler()");		
	}
	
	/**
	 * Creates a new PacketHandler and assigns it a name
	 **/
	public STPacketHandler(String packetHandlerName) {
		super();
        diagnostics.traceOutput("STPacketHandler()");
        logger.info("STPacketHandler()");		
		setPacketHandlerName(packetHandlerName);
	}
		
	/**
	 * Sets name of this packet handler, this is used when the thread is created
	 **/
	public void setPacketHandlerName(String packetHandlerName) {
		Packet_Handler_Name = packetHandlerName;
	}
	
	/**
	 * returns name of this packet handler
	 **/
	public synchronized String getPacketHandlerName() {
		if(Packet_Handler_Name == null) {
			// Created once and then kept, so later calls return the same name; the thread name in
			// start() comes from here.
			Packet_Handler_Name = new String("Packet Handler");
		}
		return Packet_Handler_Name;
	}
	
	/**
	 * sets flag indicating whether this handler should process packets
	 **/	
	protected void setIsProcessingPackets(boolean isHandlingPackets) {
		Is_Processing_Packets = isHandlingPackets;
	}
	
	/**
	 * returns flag indicating whether this handler is processing packets
	 **/	
	protected boolean isProcessingPackets() {
		return Is_Processing_Packets;
	}

	/**
	 * sets upper limit of queued packets allowed
	 **/
	public void setPacketCountLimit (int packetCount) {
		Packet_Count_Limit = packetCount;
	}
	
	/**
	 * returns upper limit of queued packets allowed
	 **/	
	public int getPacketCountLimit() {
		return Packet_Count_Limit;
	}	
	
	/**
	 * returns number of queued entries
	 **/	
	public int getPacketEntries() {
		return getPacketQueue().size();
	}
	
	/**
	 * returns packet at given index
	 **/	
	public STDataPacket getElementAt(int Index) {
		return (STDataPacket)(getPacketQueue().elementAt(Index));
	}
	
	/**
	 * Creates and starts the thread that
	 * drives processing of pending packets
	 * via processPackets().
	 *
	 * Subclasses should override this method for customization,
	 * but all subclasses should ultimately call this version.
	 *
	 * @see #processPackets()
	 **/
	public void start() {
	    logger.fine("ENTER");
        diagnostics.traceOutput("STPacketHandler.start() TOP");
        // the flag must be set before the handler thread runs
        setIsProcessingPackets(true);
        // A new Thread is made on every call, so calling start() twice leaves two threads draining
        // the same queue.
        Packet_Handler_Thread = new Thread(this, getPacketHandlerName());
		Packet_Handler_Thread.start();
        diagnostics.traceOutput("STPacketHandler.start() BOTTOM");
	    logger.fine("EXIT");
	}

	/**
	 * Stops this handler from processing packets.
	 * 
	 * Subclasses should override this method for customization,
	 * but all subclasses should ultimately call this version.
	 *
	 **/
	public void stop() {
	    logger.fine("ENTER");
        diagnostics.traceOutput("STPacketHandler.stop() TOP");
		// The flag is cleared before the notify below, so threads woken in addPacket() or
		// waitForPacket() see false and leave instead of waiting again.
		setIsProcessingPackets(false);
		if (idleTimer!=null) {
		    idleTimer.cancel();
		}
		// Wakes producers blocked on a full queue; they then throw IOException because the flag is
		// already false.
		notifyPacketQueue();
		// The interrupt reaches a handler thread blocked in wait() or sleep(); waitForPacket()
		// turns it into PacketHandlingStopped.
		if (Packet_Handler_Thread != null) {
		    Packet_Handler_Thread.interrupt();
		}
        diagnostics.traceOutput("STPacketHandler.stop() BOTTOM");
	    logger.fine("EXIT");
	}
	
    /**
     * Packet queue access
     * 
     * Can be overwritten to provide a different queueing strategy or queue type.
     * The queue is also used as the synchronization lock.
     **/
    protected synchronized Vector getPacketQueue() {
        // queue is lazy loaded
        if (Packet_Queue == null) {
            // Every caller shares this one Vector as both the queue and the monitor, so wait and
            // notify in this class all use the same lock.
            Packet_Queue = new Vector();
        }
        return Packet_Queue;
    }
    
    /**
     * Packet queue notification
     * 
     * Wakeup all threads waiting on the packet queue.
     */
    protected void notifyPacketQueue() {
        diagnostics.traceOutput("STPacketHandler.notifyPacketQueue() TOP");
        Vector packet_queue = getPacketQueue();
        synchronized (packet_queue) {
            packet_queue.notifyAll();
        }
        diagnostics.traceOutput("STPacketHandler.notifyPacketQueue() BOTTOM");
    }
    
	/**
	 * Adds a packet to the queue to be processed.
	 *
	 * @throws IOException if this handler is not longer handling queued packets
	 **/
	public void addPacket(byte multiplexID, byte priority, byte[] packet) throws IOException {
        diagnostics.traceOutput("STPacketHandler.addPacket() TOP");
		addPacket(new STDataPacket(packet, priority, multiplexID));
        diagnostics.traceOutput("STPacketHandler.addPacket() BOTTOM");
	}

	/**
	 * Adds a data packet to the queue to be processed.
	 *
	 * Subclasses may override this method to support additional requirements,
	 * but all subclasses should ultimately call this version.
	 *
	 * This method is also responsible for blocking, which can only be avoided
	 * if the packet handler stops processing, which triggers an IOException.
	 *
	 * @param packet data packet to be processed
	 * @throws IOException if this handler is not longer handling queued packets
	 **/
	public void addPacket(STDataPacket packet) throws IOException {
        diagnostics.traceOutput("STPacketHandler.addPacket2() TOP");
        Vector packet_queue = getPacketQueue();
		synchronized(packet_queue) {
			// A limit of 0 or below means no bound, so the add never blocks.
			if(getPacketCountLimit() > 0) {
				// wait for space to become available
				while(getPacketCountLimit() <= packet_queue.size()) {
					// if no longer processing, then abort & notify 
					if(!isProcessingPackets()) {
				        diagnostics.notifyOutput("addPacket: no longer processing packets");
				        logger.severe("addPacket: No long processing packets");
						throw new IOException ("No longer handling packets");
					}
					// wait for space
					try {
						// The loop re-checks the size after each wakeup, so a spurious wakeup or
						// an interrupt only causes another pass.
						packet_queue.wait();
					} catch (Exception ex) {
				        diagnostics.traceOutput("addPacket: EXCEPTION - " + ex);
				        logger.severe("addPacket: Exception - " + ex.fillInStackTrace());
					}
				}
			}
			packet_queue.addElement(packet);
			// Wakes a consumer blocked in waitForPacket() on an empty queue.
			packet_queue.notifyAll();
		}
        diagnostics.traceOutput("STPacketHandler.addPacket2() BOTTOM");
	}

	/**
	 * Blocks this thread until a data packet is available from the queue.
	 *
	 * If the handler stops processing or the thread is interrupted while
	 * waiting, PacketHandlingStopped is thrown.
	 *
	 * Subclasses should not override this method, but call it.
	 *
	 * @return the first packet in the queue
	 **/
	public STDataPacket waitForPacket () throws Exception {
	    diagnostics.traceOutput("STPacketHandler.waitForPacket() TOP");
		STDataPacket rc = null;
        Vector packet_queue = getPacketQueue();
		synchronized(packet_queue) {
			while (packet_queue.isEmpty()) {
				try {
					packet_queue.wait();
					// The flag is checked only after a wait, so packets already queued are still
					// handed out after stop() until the queue is empty.
					if(!isProcessingPackets()) {
						// The same static exception instance is thrown every time, so its stack
						// trace does not show this call site.
						throw PacketHandlingStopped;
					}
				} catch (InterruptedException ex) {
				    logger.severe("waitForPacket() - Exception " + ex);
					throw PacketHandlingStopped;
				}
			}
			rc = (STDataPacket)packet_queue.firstElement();
			packet_queue.removeElementAt(0);
			// Wakes producers waiting in addPacket() for space to be freed by this removal.
			packet_queue.notifyAll();
		}
	    diagnostics.traceOutput("STPacketHandler.waitForPacket() BOTTOM");
		return rc;
	}

	/**
	 * Delegates call to processPackets() so subclasses can implement processPackets()
	 *
	 * @see #processPackets()
	 * @see #start()
	 */
	public void run () {
		processPackets();
		// Wakes any thread still waiting on the queue once the handler thread has finished.
		notifyPacketQueue();
	} 

	/**
	 * Subclasses should implement this method to describe how to process
	 * pending packets.
	 *
	 * @see #start()
	 */
	abstract protected void processPackets();

    /**
     * Schedules the task on the idle timer after idleTimeout milliseconds,
     * creating the timer on first use.
     */
    protected synchronized void scheduleExistingIdleTimerTask(TimerTask idleTimerTask) {
    	if (idleTimer==null) {
    		// Timer() starts a non-daemon background thread; it ends only through
    		// idleTimer.cancel() in stop().
    		idleTimer = new Timer();
    	}
    	// A negative idleTimeout makes Timer.schedule throw IllegalArgumentException; callers
    	// schedule only when the timeout is above 0.
    	idleTimer.schedule(idleTimerTask, idleTimeout);
    }
    
    /**
     * Returns the delay in milliseconds before a scheduled idle task runs.
     * @return the time in milliseconds (int)
     */
    public int getIdleTimeout() {
    	logger.finest("idleTimeout:" + idleTimeout + " " + Thread.currentThread().getName());
	    return idleTimeout;
    }
    
    /**
     * Sets the delay in milliseconds before a scheduled idle task runs.
     */
    public void setIdleTimeout(int idleTimeout) {
    	diagnostics.traceOutput("setIdleTimeout: " + idleTimeout + "ms");
        this.idleTimeout = idleTimeout;
    }	    
    
    /**
     * Called when a scheduled idle task runs. Subclasses override this
     * to react to the idle timeout; this version does nothing.
     */    
    public void idleTimeout() {
        
    } 
    
    public synchronized StatusService getStatusService() {
        return statusService;
    }
    
    public synchronized void setStatusService(StatusService statusService) {
        this.statusService = statusService;
    }
    
    protected void fireStatusEvent(StatusEvent event) {
		if(getStatusService() != null) {
			getStatusService().fireStatusEvent(event);
		}
    }
    
}
