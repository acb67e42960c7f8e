package com.pelrara.sametime.conference;

import com.pelrara.sametime.diagnostics.Diagnostic;
import com.pelrara.sametime.conference.event.ConfletEvent;

import java.util.Vector;

/**
 * This class holds a queue of events that are
 * delivered to the conflet.  This queue is also
 * used to deliver ConferenceEvents.
 */
public class ConfletEventQueue implements Runnable {

    /*
     * This is the method that is called to deliver
     * events.
     */
    public void run(){
        ConfletEvent event = null;

        // stopped is not volatile, but stop() follows its write with notifyAll under the events
        // lock, which wakes the worker. Once stopped, any events still in the queue are dropped.
        while( !stopped ){

            synchronized(events){

                // Uses if rather than while, so a spurious or stop-driven wakeup leads to a second
                // isEmpty check instead of removing from an empty vector.
                if( events.isEmpty() ){
                    try{
                        events.wait();
                    }

                    catch( InterruptedException ex ){
                        log.error("run", ex);
                    }
                }

                if( !events.isEmpty() ){
                    event = (ConfletEvent)events.firstElement();
                    events.removeElementAt(0);
                }
            }

            if( null != event ){
                try{
                    // Delivery runs outside the lock, so enqueue does not block while a slow
                    // listener is handling an event.
                    event.deliver();
                }
                catch( Exception ex ){
                    log.error("Exception was thrown from conflet while delivering event.",
                               ex);
                }
            }

            event = null;
        }
    }

    /**
     * Enqueues an event for this event queue.
     */
    protected void enqueue(ConfletEvent event){
        synchronized(events){
            events.addElement(event);
            events.notifyAll();
        }
    }

    /**
     * Tells the worker thread to stop executing.
     */
    protected void stop(){
        stopped = true;
        synchronized(events){
            events.notifyAll();
        }
    }

    /**
     * Creates and starts the worker thread.
     */
    protected void start(){
        // Calling start twice would create a second worker thread on the same queue.
        worker = new Thread(this, name);
        worker.start();
    }

    /**
     * Creates a new conflet event queue.
     */
    protected ConfletEventQueue(String name) {
        events  = new Vector();
        stopped = false;
        worker  = null;
        this.name = name;
    }

    private Thread worker = null;
    private boolean stopped = false;
    private Vector events    = null;
    private String name = null;

    private static Diagnostic log = null;
    static{
        log = Diagnostic.getDiagnostic( "STConfletEventQueue1" );
    }

}
