/*
 * Delivers conference events asynchronously on one background daemon thread. Callers get the
 * shared instance, whose creation starts that thread, and pass events to addEvent. The worker
 * repeatedly takes a snapshot of the queue, calls deliverEvent on each event in insertion order,
 * then sleeps on the queue's monitor until addEvent notifies it.
 */
package com.pelrara.sametime.conference.event;

import java.util.Enumeration;
import java.util.Vector;

// Referenced classes of package com.pelrara.sametime.conference.event:
//            STConfletEvent

public class STDeliveryQueue implements Runnable
{

    private static STDeliveryQueue singletonQueue = null;
    private Vector eventQueue;

    public static STDeliveryQueue getDeliveryQueueInstance()
    {
        if(singletonQueue == null)
            singletonQueue = new STDeliveryQueue();
        return singletonQueue;
    }

    private STDeliveryQueue()
    {
        eventQueue = null;
        eventQueue = new Vector();
	 	Thread thread = new Thread(this, "STDelivery Queue");
	 	// Being a daemon, the worker never keeps the JVM running on its own.
	 	thread.setDaemon(true);
	 	thread.start();
    }

    public synchronized void addEvent(STConfletEvent stconfletevent)
    {
        eventQueue.addElement(stconfletevent);
        notifyAll();
    }

    public void run()
    {
        do
        {
            Vector vector = null;
            synchronized(this)
            {
                // Copying and clearing under the lock, then delivering outside it, lets addEvent
                // go ahead while handlers run.
                vector = (Vector)eventQueue.clone();
                eventQueue.clear();
            }
            for(Enumeration enumeration = vector.elements(); enumeration.hasMoreElements();)
            {
                STConfletEvent stconfletevent = (STConfletEvent)enumeration.nextElement();
                stconfletevent.deliverEvent();
            }

            try
            {
                synchronized(this)
                {
                    // Checking for emptiness under the same lock that addEvent takes means an
                    // event added during delivery is not slept past.
                    if(eventQueue.isEmpty())
                        wait();
                }
            }
            catch(InterruptedException e)
            {
                // An interrupt is only logged, and the loop goes on draining.
                e.printStackTrace();
            }
        } while(true);
    }
}
