package com.pelrara.sametime.core.util.connection;

import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.core.util.PriorityQueue;
import com.pelrara.sametime.throwable.ThrowableReporter;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implements the actual code to handle queueing and sending messages over
 * a wire connection.
 */
abstract class Sender implements Runnable
{
    /**
     * A running counter is appended to this prefix, so the third sender started is named with a
     * trailing 3.
     */
    private static final String THREAD_NAME = "Uncle Egad's VP Sender ";
    /**
     * Counts started sender threads across all instances and is used only for thread names.
     */
    private static int c_threadCount = 0 ;

    protected boolean      m_stopped ;
    protected PriorityQueue m_queue ;
    protected Thread       m_thread = null;

    private long          m_keepAliveTime = 0;
    private byte[]        m_keepAliveMessage = null;

    private Logger m_logger = Logger.getLogger("com.pelrara.sametime.core.util.connection");

    protected Sender()
    {
        super();
        m_stopped = false ;
        // Fifteen priority levels. A subclass may replace this queue in its own constructor.
        m_queue = new PriorityQueue( 15 ) ;
    }

    /**
     * Pull from the queue & send until empty
     */
    public void run()
    {
        try
        {
            // Messages queued before the thread started are sent first. A send failure here ends
            // the sender before it ever waits.
            if (flush() == false)
                m_stopped = true ;

            while (m_stopped == false)
            {
                synchronized (this)
                {
                  // The check runs under the monitor, so a notifyAll from queueMessage or
                  // stopSender cannot fall between the test and the wait.
                  if (m_queue.isEmpty() && m_stopped == false)
                  {
                      try
                      {
                          // With both a rate and a message set, the wait is bounded by the rate so
                          // that an idle link still sends keep-alives. Otherwise the thread sleeps
                          // until notified.
                          if ( m_keepAliveTime != 0 && m_keepAliveMessage != null)
                              wait( m_keepAliveTime );
                          else
                              wait() ;
                      }
                      catch (InterruptedException e)
                      {
                          if (m_logger.isLoggable(Level.FINER))
                              m_logger.logp(Level.FINER, this.getClass().getName(),
                                            "run", "vpSender run: wait interrupted: ", e );
                      }
                  }
                }

                // An interrupt or a spurious wake-up with an empty queue also reaches this branch
                // and sends a keep-alive.
                if ( (m_queue.isEmpty()) && (m_stopped == false) )
                {
                    // Only send keep-alive if we actually timed out
                    if (sendKeepAlive() == false)
                        m_stopped = true;
                }
                else
                {
                    if (!flush())
                        m_stopped = true;
                }
            }

            // Runs on every normal exit from the loop, including after a failed send. A Throwable
            // skips it and leaves m_thread set.
            cleanup() ;
            m_thread = null ;
        }
        catch (Throwable t)
        {
            m_logger.logp(Level.WARNING, this.getClass().getName(),
                          "run", "Exception on Sender: ", t);
            ThrowableReporter.getInstance().caughtThrowable(t);
        }
    }

    void stopSender()
    {
        // A repeat call returns without notifying.
        if ( m_stopped == true )
            return ;
        m_stopped = true ;

        synchronized (this)
        {
            notifyAll() ; // Cause wait() to return
        }
    }

    /**
     * Create the thread and start the sending process.
     * <p><b><i>If overriding</i></b>, make sure you call this method
     * directly to get the threading and infrastructure setup.
     */
    public void startSender() throws IOException
    {
        // Each Sender runs at most one thread; a repeat call returns without creating another.
        Debug.stAssert(m_thread == null)   ;
        if (m_thread != null)
            return ;

        m_thread = new Thread( this,
                               new StringBuffer().append(THREAD_NAME)
                                                 .append(++c_threadCount)
                                                 .toString() ) ;
        // Runs after the thread object exists but before it starts, so an IOException here means
        // run never begins.
        initialize() ;
        m_thread.start();
    }

    /**
     * Initialization lifecycle method. THIS IS NOT the ctor of the
     * Sender. Initialization may fail, and we *must* know at the time that
     * Sender is actually initiated (e.g., we don't want the Sender()
     * returning, but then wait until the Sender is first activated to find
     * out that it's broken. So we can get a IOException now --- that tells
     * the caller that it's not really a good idea to start that wire
     * connection up ...)
     * <p>
     * <b>Do not create the thread itself in the initialize() method --- it's
     * overkill (you safely can!) & may be evil. The startSender() method
     * provides the infrastructure for creating and setting up the
     * thread: overriding methods should then take place at this point.</b>
     */
    protected abstract void initialize() throws IOException ;

    /**
     * Close the socket, stream, etc. Called after the main loop in run()
     * has exited.
     */
    protected abstract void cleanup() ;

    /**
     * Formats & sends the bytes across the wire for message's bytes provided.
     * Lots of kinds of wires and formatting protocols to talk, but they can
     * all be fronted by this method implementation.
     */
    protected abstract void send( byte[] message ) throws IOException ;

    /**
     * Flush any remaining messages on m_queue.
     * @return
     * {@code true} - if the flush was without errors
     * {@code false} - if an error or exception was encountered
     */
    public boolean flush()
    {
        byte[]  message ;
        boolean ok=true ;

        // Stops at the first failure. Anything still queued stays in the queue.
        while (! m_queue.isEmpty()  && ok)
        {
            try
            {
                message = buildCompoundMessage() ;
                send(message) ;
            }
            catch (Exception e)
            {
                m_logger.logp(Level.WARNING, this.getClass().getName(),
                              "flush", "Sender flush: Exception: ", e);
                ok = false ;
            }
        }
        return ok;
    }

    /**
     * Queue a message for transmission. The bytes are
     * inserted into the queue at the level specified.
     *
     * @param  message  the array of bytes to send.
     * @param  priority the priority at which the bytes are inserted
     *                  into the Sender's PriorityQueue.
     */
    public void queueMessage(byte[] message, byte priority )
    {
        m_queue.put(message, priority) ;
        // To avoid missing the wait() because we haven't noticed it yet ...
        synchronized (this)
        {
            // Wakes the sender thread whether it is waiting indefinitely or for the keep-alive
            // interval.
            notifyAll() ;
        }
    }

    /**
    * @return
    * {@code true}   keepalive successfully sent
    * {@code false}  keepalive not sent
    */
    protected boolean sendKeepAlive()
    {
        // With no keep-alive message, nothing is sent and the result is still true, so the loop
        // keeps running.
        boolean ok = true;
        // We've run out of messages --
        if ( m_keepAliveMessage != null)
        {
            try
            {
                send( m_keepAliveMessage );
            }
            catch (IOException e)
            {
                ok = false;
            }
        }
        return ok;
    }

    /**
     * @return
     * {@code true} has been stopped
     * {@code false} has not been stopped
     */
    public boolean isStopped()
    {
        return m_stopped;
    }

    /**
     * A rate of 0 or a null message turns the timed wait into an untimed one. A new rate takes
     * effect at the next wait.
     */
    public void setKeepAliveParams(long rate,byte[] message)
    {
        m_keepAliveMessage = message;
        m_keepAliveTime = rate;
    }

    public long getKeepAliveRate()
    {
        return m_keepAliveTime;
    }

    /**
     * Return a byte array representing one complete line of data.  This
     * could consist of retrieving one byte[] element from the queue or could
     * consist of multiple elements.
     */
    public byte[] buildCompoundMessage() throws IOException
    {
        // This base version returns one queued element as is; the cast expects only byte arrays in
        // the queue.
        return (byte[]) m_queue.getNext();
    }
}
