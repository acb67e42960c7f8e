package com.pelrara.sametime.core.comparch;

import com.pelrara.sametime.core.util.StaticProps;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A session shared by several callers: either reference counted or handed between threads, chosen
 * by StaticProps.m_bNSVendor.
 */
public class STSharedSession extends STSession {

    private Thread masterThread;

    // The listeners that must be notified about a master change.
    private Vector appSwitchListeners;

    // Waiting session manager threads, keyed on the thread
    // that queued for the session.
    private Hashtable waitingThreads = new Hashtable();
    private int refCount;

    public STSharedSession(String sessionid)
        throws DuplicateObjectException
    {
        super(sessionid);
        masterThread = null;
        refCount = 0;

        appSwitchListeners = new Vector();
    }

    public String toString() {
        return "Shared " + super.toString();
    }

    /**
     * Add an <code>AppSwitchListener</code> to be notified when
     * the master changes.
     *
     * @param listener the <code>AppSwitchListener</code> object to add.
     * @see #removeAppSwitchListener
     */
    public synchronized void addAppSwitchListener(AppSwitchListener listener){
        if(!appSwitchListeners.contains(listener))
            appSwitchListeners.addElement(listener);
    }

    /**
     * Remove an <code>AppSwitchListener</code>.
     *
     * @param listener the <code>AppSwitchListener</code> to remove.
     * @see #addAppSwitchListener
     */
    public synchronized void removeAppSwitchListener(AppSwitchListener listener){
        if(appSwitchListeners.contains(listener))
            appSwitchListeners.removeElement(listener);
    }

    /**
     * Only the first acquire starts the session; later ones just count.
     */
    protected synchronized void acquireSession() {
        if( refCount == 0 ) {
            super.start();
        }
        refCount++;
    }

    protected synchronized void releaseSession() {
        // The last release stops it; calling release more times than acquire drives the count
        // below zero and the session never stops again.
        if( --refCount == 0 ) {
            super.stop();
        }
    }

    /* When StaticProps.m_bNSVendor is set, start and stop hand the
     * session from thread to thread through queueSession() and
     * handOffSession(), with becomeMaster() and stepDownAsMaster()
     * as helpers; otherwise they reference count the session through
     * acquireSession() and releaseSession().
     */

    public void start() {
        if(StaticProps.m_bNSVendor == false)
            acquireSession();
        else
            queueSession();
    }

    public synchronized void stop() {
        if(StaticProps.m_bNSVendor == false)
            releaseSession();
        else
            handOffSession();
    }

    synchronized void becomeMaster() {
        MessageDispatcher dispatcher = getDispatcher();
        if(dispatcher.isAlive())
            return;
        dispatcher.startThread();
        // Listeners are told only after the dispatcher is running again.
        for(Enumeration listeners = appSwitchListeners.elements(); listeners.hasMoreElements(); ((AppSwitchListener)listeners.nextElement()).newMasterApplet());
    }

    synchronized void stepDownAsMaster() {
        MessageDispatcher dispatcher = getDispatcher();
        if(!dispatcher.isAlive())
            return;
        dispatcher.stopThread();
        // The dispatcher is stopped before listeners hear of it.
        for(Enumeration listeners = appSwitchListeners.elements(); listeners.hasMoreElements(); ((AppSwitchListener)listeners.nextElement()).masterAppletGoingDown());
    }

    protected synchronized void handOffSession() {
        Thread currentThread = Thread.currentThread();

        // If this stop() call is coming from anyone other than
        // the master thread, cancel its waiting manager thread.
        if(masterThread != currentThread) {
            // A non-master thread calling stop must have queued earlier; otherwise remove returns
            // null.
            SessionManagerThread victim = (SessionManagerThread)waitingThreads.remove(currentThread);
            victim.cancel();
            return;
        }

        // If we have no waiting threads then
        // we will close down.
        if(waitingThreads.size() == 0) {
            // Last holder out: the session stops fully and the next queueSession makes its caller
            // master.
            super.stop();
            masterThread = null;
        } else {
            // Stop the current master's dispatcher.
            stepDownAsMaster();

            // Get the next in line.
            // ONLY ONE CAN BE ALLOWED TO RUN AT ONCE!!!

            Thread newMasterThread = (Thread)waitingThreads.keys().nextElement();
            SessionManagerThread willNotWait = (SessionManagerThread)waitingThreads.remove(newMasterThread);

             // Set the new master and wake up the
             // next thread in line.
             masterThread = newMasterThread;
             willNotWait.signal();
        }
    }

    // Makes the calling thread the master if there is none;
    // otherwise queues a session manager thread that takes
    // over when signaled.
    protected synchronized void queueSession() {
        Thread newThread = Thread.currentThread();

        // First time through or the master thread is coming back.
        if(masterThread == null) {
            // The first caller runs the session directly with no manager thread.
            masterThread = newThread;
            super.start();
        } else {
            // Simply queue the thread up.
            SessionManagerThread frontOfLine = new SessionManagerThread(this);
            // A second queue from the same thread replaces and orphans its earlier waiting
            // manager.
            waitingThreads.put(newThread, frontOfLine);
        }
    }
}
