package com.pelrara.sametime.core.comparch;

import com.pelrara.sametime.core.util.Debug;

/**
 * Waits until signaled, then makes its session's master take over,
 * unless it was cancelled first.
 */
class SessionManagerThread extends Thread {

    private STSharedSession session;
    private boolean cancelled;
    private boolean signalled;
    private static int threadCount;

    SessionManagerThread(STSharedSession s)
    {
        super((new StringBuffer()).append("Dr. Quill's session manager thread").append(++threadCount).toString());
        cancelled = false;
        session = null;
        session = s;
        // Starts waiting as soon as it is built, inside the owner's lock on the session.
        start();
    }
    
    public synchronized void run()
    {
        try
        {
            // The flags record a signal or cancel that arrives before the thread starts waiting.
            while(!signalled && !cancelled)
                wait();
        }
        catch(InterruptedException interruptedexception)
        {
            Debug.println(interruptedexception.toString());
        }
        // An interrupt falls through here too and takes over unless cancelled.
        if(!cancelled)
        {
            Debug.assert_(session != null);
            Debug.println((new StringBuffer()).append("Thread ").append(this).append(" Taking over session").append(session).toString());
            session.becomeMaster();
            // Dropped after use so the thread keeps no hold on the session.
            session = null;
        }
    }

    public synchronized void signal()
    {
        signalled = true;
        notifyAll();
    }

    public synchronized void cancel()
    {
        cancelled = true;
        notifyAll();
    }
}
