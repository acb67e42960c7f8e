/*
 * Sends queued packets on its own thread in the order the priority queue hands them out, and sends
 * a keep-alive packet whenever a timed wait for new packets ends with the queue empty. Subclasses
 * supply onStart, transmit and closeConnection. Producers call enqueue from any thread. run holds
 * this object's monitor throughout, releasing it only inside wait. It exits after stop or the
 * first failed transmit and then closes the connection.
 */
package com.pelrara.sametime.core.util.connection;

import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.core.util.PriorityQueue;

import java.io.IOException;

abstract class PacketSender
    implements Runnable
{

    protected Thread thread;
    private byte keepAliveData[];
    /**
     * Zero, or null keep-alive data, disables keep-alives and makes run wait without a timeout.
     */
    private long keepAliveInterval;
    protected boolean stopped;
    private static int threadCount = 0;
    protected PriorityQueue queue;

    protected PacketSender()
    {
        stopped = false;
        queue = new PriorityQueue(15);
        thread = null;
        keepAliveInterval = 0L;
        keepAliveData = null;
    }

    /**
     * Both values are read again at each wait in run, so a change applies from the next wait.
     */
    public void setKeepAliveParams(long interval, byte data[])
    {
        keepAliveData = data;
        keepAliveInterval = interval;
    }

    public long getKeepAliveInterval()
    {
        return keepAliveInterval;
    }

    public boolean isStopped()
    {
        return stopped;
    }

    protected abstract void transmit(byte packet[])
        throws IOException;

    public void run()
    {
        synchronized(this)
        {
            // Packets enqueued before the thread started are sent first.
            if(!flushQueue())
                stopped = true;
            while(!stopped)
            {
                try
                {
                    if(keepAliveInterval != 0L && keepAliveData != null)
                        wait(keepAliveInterval);
                    else
                        wait();
                }
                catch(InterruptedException interruptedexception)
                {
                    Debug.println("vpSender run: wait interrupted: ");
                    interruptedexception.printStackTrace();
                }
                // Woken without queued data: send a keep-alive
                if(queue.isEmpty() && !stopped)
                {
                    // A failed keep-alive ends the loop just as a failed packet does; without
                    // keep-alive data this returns true, so a wake-up with nothing queued simply
                    // waits again.
                    if(!sendKeepAlive())
                        stopped = true;
                    continue;
                }
                if(!flushQueue())
                    stopped = true;
            }
        }
        // Runs outside the monitor, once the loop has ended for any reason.
        closeConnection();
        thread = null;
    }

    public boolean flushQueue()
    {
        boolean success = true;
        do
        {
            // Stops at the first IOException and leaves the remaining packets queued.
            if(queue.isEmpty() || !success)
                break;
            try
            {
                transmit(buildCompoundMessage());
            }
            catch(IOException ioexception)
            {
                Debug.printException(4, "vpSender flush: IO Exception.", ioexception);
                success = false;
            }
        } while(true);
        return success;
    }

    public void enqueue(byte packet[], byte priority)
    {
        queue.put(packet, priority);
        // notifyAll needs this object's monitor, which run gives up only while it waits.
        synchronized(this)
        {
            notifyAll();
        }
    }

    public void start()
        throws IOException
    {
        // A second call is reported by the assertion and then ignored.
        Debug.stAssert(thread == null);
        if(thread != null)
        {
            return;
        } else
        {
            thread = new Thread(this, "Uncle Egad's VP Sender " + ++threadCount);
            // onStart runs on the calling thread before the sender thread starts, and its
            // IOException propagates to the caller.
            onStart();
            thread.start();
            return;
        }
    }

    void stop()
    {
        if(stopped)
        {
            return;
        } else
        {
            // Set before notifying, so the woken run loop sees it and exits after its current
            // wait.
            stopped = true;
            synchronized(this)
            {
                notifyAll();
            }
            return;
        }
    }

    protected abstract void onStart()
        throws IOException;

    protected abstract void closeConnection();

    public byte[] buildCompoundMessage()
        throws IOException
    {
        return (byte[])queue.getNext();
    }

    protected boolean sendKeepAlive()
    {
        boolean success = true;
        if(keepAliveData != null)
            try
            {
                transmit(keepAliveData);
            }
            catch(IOException ioexception)
            {
                success = false;
            }
        return success;
    }
}
