/*
 * Queues STEvent objects in order and delivers each to every registered STEventListener, either
 * from a dedicated worker thread running run() or, once a DispatchingThreadPool is set, from pool
 * tasks that flush one at a time. startThread and stopThread switch delivery on and off. The
 * listener array is replaced on each add or remove, never edited in place, so dispatch reads a
 * fixed snapshot.
 */
package com.pelrara.sametime.core.comparch;

import com.pelrara.sametime.core.util.Debug;

import java.util.Vector;

public class MessageDispatcher implements Runnable{

    public boolean isAlive()
    {
        if(threadPool != null)
            return poolRunning;
        if(workerThread == null)
            return false;
        return true;
    }

    public synchronized void sendEvent(STEvent stevent){
        events.addElement(stevent);
        notifyAll();
        if(threadPool != null && poolRunning)
            scheduleFlush();
    }

    void setThreadPool(DispatchingThreadPool pool) {
        threadPool = pool;
    }

    /**
     * With a thread pool, one flush at a time is handed to the pool, so events keep their order.
     */
    private synchronized void scheduleFlush() {
        if(flushScheduled)
            return;
        flushScheduled = true;
        threadPool.execute(new Runnable() {
            public void run() {
                flush();
                synchronized(MessageDispatcher.this) {
                    flushScheduled = false;
                    // Events sent after flush saw an empty queue, but before the flag was cleared,
                    // found flushScheduled still true and scheduled nothing, so this check picks
                    // them up.
                    if(!events.isEmpty() && poolRunning)
                        scheduleFlush();
                }
            }
        });
    }

    public void run() {
        Debug.println("Dispatcher started.");
        do {
            if(!isAlive())
                break;
            synchronized(this) {
                // Both conditions are checked under the same lock that stopThread notifies with,
                // so a stop cannot slip in between the check and wait() and leave the thread
                // asleep.
                if(events.isEmpty() && isAlive()) {
                    try
                    {
                        wait();
                    }
                    catch(InterruptedException interruptedexception)
                    {
                        Debug.println((new StringBuffer()).append("MessageQueue interrupted: ").append(interruptedexception).toString());
                    }
                }
            }
            // A stop that wakes a waiting thread still lets this flush deliver the events queued
            // before it, and only then does the loop see isAlive false and exit.
            flush();
        } while(true);
        Debug.println("Dispatcher run: exiting");
    }

    public void flush() {
        do {
            STEvent stevent = null;
            synchronized(this) {
                if(events.isEmpty())
                    break;
                stevent = (STEvent)events.firstElement();
                events.removeElementAt(0);
            }
            Debug.println(5, (new StringBuffer()).append("Dispatching event: ").append(stevent.toString()).toString());
            dispatchEvent(stevent);
        } while(true);
    }

    public synchronized void addSTEventListener(STEventListener listener) {
        boolean alreadyAdded = false;
        // Duplicates are found by identity, so adding the same listener twice leaves one entry.
        for(int i = 0; i < listeners.length; i++)
            if(listener == listeners[i])
            {
                alreadyAdded = true;
                break;
            }

        if(!alreadyAdded)
        {
            int j = listeners.length;
            STEventListener newlisteners[] = new STEventListener[j + 1];
            System.arraycopy(listeners, 0, newlisteners, 0, j);
            newlisteners[j] = listener;
            listeners = newlisteners;
        }
    }

    void startThread()
    {
        if( isAlive() )
            return;
        Debug.println("Starting dispatcher");
        // In pool mode no thread is created, and events queued while stopped get a flush scheduled
        // right away.
        if(threadPool != null) {
            synchronized(this) {
                poolRunning = true;
                if(!events.isEmpty())
                    scheduleFlush();
            }
            return;
        }
        String s = (new StringBuffer()).append("Rex the postman's dispatching thread.").append(++threadCount).toString();
        workerThread = new Thread(this, s);
        workerThread.start();
    }

    public synchronized void removeSTEventListener(STEventListener listener) {
        int i = -1;
        int j = listeners.length;
        // Example: removing B from [A, B, C] stops at i = 1 with j = 3, copies A, then copies C
        // into index 1, giving [A, C]; an absent listener leaves i equal to j and the array
        // unchanged.
        for(i = 0; i < listeners.length && listener != listeners[i]; i++);
        // Only shrink the array when the listener was found.
        if(i < j)
        {
            STEventListener newListeners[] = new STEventListener[j - 1];
            if(i > 0)
                System.arraycopy(listeners, 0, newListeners, 0, i);
            if(i < j - 1)
                System.arraycopy(listeners, i + 1, newListeners, i, j - i - 1);
            listeners = newListeners;
        }
    }





    private Thread workerThread;
    private DispatchingThreadPool threadPool;
    private volatile boolean poolRunning;
    private boolean flushScheduled;



    public MessageDispatcher()
    {
        workerThread = null;
        events = new Vector();

        listeners = new STEventListener[0];

    }

    /**
     * Runs synchronously on the caller's thread, not through the queue, and an exception from a
     * listener stops the loop and reaches the caller.
     */
    protected void notifyComponentLoaded(STCompApi stcompapi)
    {
        for(int i = 0; i < listeners.length; i++)
            listeners[i].componentLoaded(stcompapi);

    }

    protected void dispatchEvent(STEvent stevent)
    {
        // Reading the field once means an add or remove during dispatch replaces the array without
        // changing this iteration.
        STEventListener asteventlistener[] = listeners;
        for(int i = 0; i < asteventlistener.length; i++)
        {
            STEventListener steventlistener = asteventlistener[i];
            // A throwing listener is reported and the remaining listeners still get the event.
            try
            {
                steventlistener.processSTEvent(stevent);
            }
            catch(Throwable throwable)
            {
                throwable.printStackTrace();
            }
        }

    }

    void stopThread()
    {
        if( !isAlive() )
            return;
        if(threadPool != null) {
            // A flush already handed to the pool still delivers the events queued before the stop.
            poolRunning = false;
            Debug.println("Dispatcher Stopped");
            return;
        }
        workerThread = null;

        synchronized(this) {
            this.notifyAll();
        }
        Debug.println("Dispatcher Stopped");
    }

    private Vector events;
    private STEventListener listeners[];
    private static int threadCount = 0;
}
