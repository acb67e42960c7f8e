package com.pelrara.sametime.auth;

import com.pelrara.sametime.diagnostics.Diagnostic;
import com.pelrara.sametime.status.ConnectionListener;
import com.pelrara.sametime.event.ConnectionEvent;
import com.pelrara.sametime.util.ScheduledTimer;
import com.pelrara.sametime.util.TimerManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Vector;

/**
* <b>NOTE: This class should NOT be referenced by applications. It is used
* internally.</b>
* <p>
* Base class for handling packet I/O on a stream. Supplies a FIFO packet
* queue with an optional size limit, an I/O timer and an idle timer.
*/
public abstract class PacketHandler implements ActionListener, Runnable, ConnectionHandler {
   private static Diagnostic log = null;

   static {
      log = Diagnostic.getDiagnostic("STPacketHandler");
      log.setEnabledIfUnfiltered(true);
   }

   private Vector queue = null;
   private boolean running = false;
   private String name = null;
   private int queueLimit = 0;
   private TimerManager ioContext = new TimerManager();
   private ScheduledTimer ioTimer = null;
   private ScheduledTimer idleTimer = null;
   private Thread thread = null;
   private ConnectionListener listener = null;
   
   /**
    * <p>
    * Sets message/event listener
    */
   public synchronized void setListener(ConnectionListener listener) 
   {
      this.listener = listener;
   }
   
   /**
    * @return
    * Returns the listener.
    */
   public synchronized ConnectionListener getListener() 
   {
      return this.listener;
   }
   
   /**
    * <p>
    * Dispatches connection messages and events to registered listener
    * @param e
    */
   protected void dispatchMessage(ConnectionEvent e)
   {
      if (this.getListener() != null) {
         getListener().handleConnectionEvent(e);
      }
   }
   
   /**
    * ActionListener interface handler.
    */
   public void actionPerformed(ActionEvent e)
   {
      // Timers are told apart by identity, so each getter must return the same instance that was
      // scheduled.
      if (e.getSource() == this.getIoTimer()) {
         this.onIoTimeout((ScheduledTimer)e.getSource());
      }
      else
      if (e.getSource() == this.getIdleTimer()) {
         this.onIdleTimeout((ScheduledTimer)e.getSource());
      }
   }
   
   /**
    * Called when idle timer expires
    */
   public void onIdleTimeout(ScheduledTimer t) 
   {
      // no-op
   }
   
   /**
    * Called when IO timer expires
    */
   public void onIoTimeout(ScheduledTimer t)
   {
      // no op
   }

   /**
    * Set I/O timeout on this handler. If the I/O operation
    * does not complete within this duration, onIoTimeout
    * is called, enabling recovery handling.
    * A timeout value of zero is interpreted as 'no timeout'
    * @param millis
    */
   public void setIoTimeout(int millis)
   {
      log.trace("setIOTimeout(): " + millis + " ms");
      this.getIoTimer().setInterval(millis);
   }
   
   /**
    * @return
    * I/O timeout in milliseconds
    */
   public int getIoTimeout()
   {
      return this.getIoTimer().getInterval();
   }
   
   /**
    * @return
    * Timer for I/O operations, created on first use
    */
   protected ScheduledTimer getIoTimer() 
   {
      if (null == this.ioTimer) {
         this.ioTimer = new ScheduledTimer(0, this, ioContext);
      }
      return this.ioTimer;
   }
   
   /**
    * Set idle timeout on this handler. If no I/O activity
    * has occurred in the specified interval (in millis), 
    * onIdleTimeout is called.
    * A timeout value of zero is interpreted as 'no timeout'
    * @param millis
    */
   public void setIdleTimeout(int millis)
   {
      log.trace("setIdleTimeout(): " + millis + " ms");
      this.getIdleTimer().setInterval(millis);
   }
   
   /**
    * @return
    * Idle timeout in milliseconds
    */
   public int getIdleTimeout()
   {
      return this.getIdleTimer().getInterval();
   }
   
   /**
    * @return
    * Idle timer, created on first use
    */
   protected ScheduledTimer getIdleTimer() 
   {
      if (null == this.idleTimer) {
         this.idleTimer = new ScheduledTimer(0, this, ioContext);
      }
      return this.idleTimer;
   }

   
   
   /**
    * Runs the handling loop, then wakes anyone waiting on the queue
    */
   public void run() 
   {
      this.runLoop();
      this.wakeWaiters();
   }
   
   /**
    * Handling of packet I/O
    */
   protected abstract void runLoop();

   /**
    * Take a packet from this handler. Values are taken in FIFO order. This
    * operation blocks until a value is available
    * @return
    *    Packet extracted from queue
    */
   public Frame2 takePacket() throws Exception 
   {
      Frame2 packet = null;
      Vector waitque = this.getQueue();

      // The queue object is the monitor for both takePacket and enqueue, so producers and
      // consumers wait and notify on the same lock.
      synchronized ( waitque ) {

         /* The wait may last for an unbounded time, so the running
           status must be tested after every wake up.
         */

         while (true) {
            if (! waitque.isEmpty()) {
               packet = (Frame2)waitque.firstElement();
               waitque.removeElementAt(0);
               break;
            }

            // A wake up may come from a new packet, from room freed by a taker or from wakeWaiters
            // at shutdown, so the loop tests the queue again before deciding.
            if( ! this.isRunning() )
               throw new Exception("No longer handling packets");
            try { waitque.wait(); 
               // Only a wake up with an empty queue reaches this test, so packets queued before
               // shutdown are still handed out.
               if( ! this.isRunning() )
                  throw new Exception("No longer handling packets");
            }
            catch (InterruptedException e) 
            {
            	e.printStackTrace();
            	throw new Exception("No longer handling packets");

            }
         }


         // Removing a packet frees room, so this wakes producers blocked in enqueue on a full
         // queue.
         waitque.notifyAll();
      }
      return packet;
   }

   /**
    * Add a packet to this handler. Values are queued in FIFO order, and wake up
    * anyone waiting to extract a data value. This operation will block until
    * enough room (if specified) is available.
    * @param packet
    *    Packet to enqueue
    */
   public void enqueue( Frame2 packet ) throws IOException 
   {
      Vector waitque = this.getQueue();
         
      synchronized (waitque) {
         // A limit of zero or below means the queue is unbounded and enqueue never waits.
         if (this.getQueueLimit() > 0) {
    
            // With a limit of 3 and 3 packets queued, the caller waits until a taker removes one.
            while( this.getQueueLimit() <= waitque.size() ) {
    
               // The running flag is tested before each wait so that a producer blocked at
               // shutdown throws instead of waiting forever.
               if( ! this.isRunning() ) {
                  log.detail("no longer processing packets");
                  throw new java.io.IOException("No longer handling packets");
               }
                  
               try {
                  waitque.wait();
               }
               
               catch(Exception e) {
               	// An interrupt is logged and swallowed, and the loop then tests the size and
               	// running flag again.
               	e.printStackTrace();
              }


            }
         }
    
         waitque.addElement( packet );
         // Wakes any taker blocked in takePacket on an empty queue.
         waitque.notifyAll();
      }
   }
   
   /**
    * Enqueue data
    * @param type
    * @param flags
    * @param data
    * @throws IOException
    */
   public void enqueueData(byte type, byte flags, byte[] data) throws IOException 
   {
      this.enqueue(new Frame2(data, flags, type));
   }

   /**
    * Wakes up everyone waiting on the queue.
    */
   protected void wakeWaiters() 
   {
      Vector waitque = this.getQueue();

      synchronized (waitque) {
         waitque.notifyAll();
      }
   }

   /**
    * @return
    * The packet queue, created on first use
    */
   protected synchronized Vector getQueue() 
   {
      // Synchronized on the handler so that two first callers cannot each create a different queue
      // and wait on different monitors.
      if (queue == null) {
         queue = new Vector();
      }
      return queue;
   }

   /**
    * Shutdown handler, terminating all pending operations
    */
   public void shutdown()
   {
      // Running is cleared before the waiters are woken, so each woken waiter sees the stop and
      // leaves its loop.
      this.setRunning(false);

      if (idleTimer != null)
         idleTimer.stop();
      
      if (ioTimer != null)
         ioTimer.stop();
      if (ioContext != null)
    	  ioContext.stop();

      // Without this wake up, threads blocked in takePacket or enqueue would never recheck the
      // running flag.
      wakeWaiters();
      
      try {     

    	  // Gives the handling thread 300 ms to end on its own before it is forced to stop.
    	  Thread.currentThread().sleep(300);
    	  // The thread field is only set by start, so a handler that was never started has no
    	  // thread here.
    	  if (thread != null && thread.isAlive()) 
    	  {
    		  thread.stop();
    	  }
      } catch (InterruptedException ite) {
    	  log.error("Exception during thread cleanup", ite);
      }
   }

   /**
    * Start packet handling
    */
   public void start()
   {
      // Running must be true before the thread starts, or runLoop would exit at once.
      this.setRunning(true);
      this.thread = new Thread(this,this.getName());
      this.thread.start();
   }

   /**
    * Extracts the requested item from the queue, without removing it.
    *
    * @param index the position of the item from the front of the queue
    * @return the packet at that position
    */
   public Frame2 getPacket(int index)
   {
      Frame2 packet = null;
      // Not synchronized on the queue, so the index can go stale if another thread takes a packet
      // at the same time.
      packet = (Frame2)getQueue().elementAt(index);
      return packet;
   }

   /**
    * Returns the number of pending packets queued for extraction.
    *
    * @return the number of queued packets
    */
   public int getPendingCount()
   {
      return getQueue().size();
   }

   public int getQueueLimit() {
      return queueLimit;
   }

   public void setQueueLimit( int queueLimit ) {
      this.queueLimit = queueLimit;
   }

   protected boolean isRunning() {
      return running;
   }

   protected void setRunning( boolean running ) {
      this.running = running;
   }

   public synchronized String getName()
   {
      if( name == null )
         name = new String("Packet Handler");
      return name;
   }

   public void setName( String name )
   {
      this.name = name;
   }


   /**
    * @param name
    * Name of the handler
    */
   public PacketHandler(String name)
   {
      this.setName(name);
   }

   public PacketHandler()
   {
   }
}
