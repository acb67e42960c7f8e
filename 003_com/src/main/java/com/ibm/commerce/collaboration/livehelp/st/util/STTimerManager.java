/*
 * Runs STTimer callbacks on a background thread that the constructor starts. addTimer and
 * removeTimer only set the timer's running flag, edit a pending Vector under its lock, and wake
 * the thread. Holding Timer_List_Lock, run calls fireExpiredTimers. That method merges pending
 * timers into a singly linked list sorted by expiration, fires the due head entries, reschedules
 * recurring ones and returns how long to sleep. run then waits on this object for that long or
 * until notified, and stop ends the loop.
 */
package com.ibm.commerce.collaboration.livehelp.st.util;

import java.util.Vector;

public class STTimerManager implements Runnable
{
    public static final String SERVICE_NAME = new String("STTimerManager");
    /**
     * Head of the list threaded through STTimer.getNextTimer, in ascending order of expiration.
     * Outside the constructor only add, remove and removeAllTimers change it.
     */
    private STTimer Head_Timer;
    private Thread Timer_Thread;
    private boolean Running;
    private Vector Pending_Timer_List;
    /**
     * Size of the pending list. It is written under that list's lock and read by run to skip
     * waiting while timers are queued.
     */
    private int Pending_Timer_Count;
    // Held while the timers are fired, so only one manager thread works on the list at a time.
    private final Object Timer_List_Lock = new Object();

    public STTimerManager()
    {
        Head_Timer = null;
        Timer_Thread = null;
        Running = false;
        Pending_Timer_List = null;
        Pending_Timer_Count = 0;
        Pending_Timer_List = new Vector();
        start();
    }

    // Inserts the timer into the list kept sorted by expiration time
    public void add(STTimer timer)
    {
        remove(timer);
        // Each insertion restarts the countdown from now. Removing the timer first keeps it from
        // being linked twice.
        timer.setExpirationTime(System.currentTimeMillis() + timer.getInterval());
        STTimer previous_timer = null;
        STTimer next_timer;
        // The <= test places a timer after others with the same expiration. Example: for the list
        // 100, 200, 300, a new 200 gives 100, 200, new 200, 300.
        for(next_timer = Head_Timer; next_timer != null && next_timer.getExpirationTime() <= timer.getExpirationTime(); next_timer = next_timer.getNextTimer())
            previous_timer = next_timer;

        if(previous_timer == null)
            Head_Timer = timer;
        else
            previous_timer.setNextTimer(timer);
        timer.setNextTimer(next_timer);
    }

    public void addTimer(STTimer timer)
    {
        synchronized(Pending_Timer_List)
        {
            // The timer is marked running before it is queued, so it counts as active before the
            // thread moves it into the sorted list.
            timer.setIsRunning(true);
            Pending_Timer_List.addElement(timer);
            Pending_Timer_Count = Pending_Timer_List.size();
        }
        synchronized(this)
        {
            notifyAll();
        }
    }

    // Fires due timers and returns the time until the next one expires, or 0 if none remain
    long fireExpiredTimers()
    {
        long wait_interval = 0L;
        long current_time = 0L;
        STTimer next_timer = null;
        processPendingTimers();
        wait_interval = 0L;
        do
        {
            // A positive wait means the head is not due yet, and because the list is sorted no
            // later timer is due either.
            if(wait_interval > 0L)
                break;
            next_timer = Head_Timer;
            if(next_timer == null)
            {
                wait_interval = 0L;
                break;
            }
            if(next_timer.isRunning())
            {
                current_time = System.currentTimeMillis();
                wait_interval = next_timer.getExpirationTime() - current_time;
                if(wait_interval <= 0L)
                {
                    try
                    {
                        // Listener exceptions are caught inside fire. This catch logs any other
                        // RuntimeException so the loop goes on.
                        next_timer.fire();
                    }
                    catch(RuntimeException exception)
                    {
                        System.out.println((new StringBuffer()).append("fireExpiredTimers() RuntimeException: ").append(exception).toString());
                    }
                    remove(next_timer);
                    // A timer stopped during its own callback has isRunning false here and is not
                    // rescheduled. add then resets the expiration from the current clock.
                    if(next_timer.isRecurring() && next_timer.isRunning())
                    {
                        next_timer.setExpirationTime(current_time + (long)next_timer.getInterval());
                        add(next_timer);
                    }
                }
                continue;
            }
            // A stopped timer is dropped once it reaches the head, because removeTimer only clears
            // its flag and its pending entry.
            remove(next_timer);
        } while(true);
        // Returns 0 when the list is empty, which run passes to wait to mean until notified.
        return wait_interval;
    }

    protected void processPendingTimers()
    {
        synchronized(Pending_Timer_List)
        {
            int timer_count = Pending_Timer_List.size();
            for(int index = 0; index < timer_count; index++)
                add((STTimer)Pending_Timer_List.elementAt(index));

            Pending_Timer_List.removeAllElements();
            Pending_Timer_Count = 0;
        }
    }

    /**
     * Unlinks the timer if present and clears its link. A timer that is not in the list leaves the
     * list unchanged.
     */
    protected void remove(STTimer timer)
    {
        STTimer previous_timer = null;
        STTimer next_timer = Head_Timer;
        boolean timer_found = false;
        for(; next_timer != null; next_timer = next_timer.getNextTimer())
        {
            if(next_timer == timer)
            {
                timer_found = true;
                break;
            }
            previous_timer = next_timer;
        }

        if(timer_found)
        {
            if(previous_timer == null)
                Head_Timer = timer.getNextTimer();
            else
                previous_timer.setNextTimer(timer.getNextTimer());
            timer.setNextTimer(null);
        }
    }

    protected void removeAllTimers()
    {
        STTimer previous_timer = null;
        for(STTimer next_timer = Head_Timer; next_timer != null;)
        {
            previous_timer = next_timer;
            next_timer = next_timer.getNextTimer();
            previous_timer.setExpirationTime(0L);
            previous_timer.setNextTimer(null);
        }

        Head_Timer = null;
    }

    public void removeTimer(STTimer timer)
    {
        synchronized(Pending_Timer_List)
        {
            timer.setIsRunning(false);
            Pending_Timer_List.removeElement(timer);
            Pending_Timer_Count = Pending_Timer_List.size();
        }
        synchronized(this)
        {
            notifyAll();
        }
    }

    public void run()
    {
        long wait_interval = 0L;
        do
        {
            if(!Running)
                break;
            synchronized(Timer_List_Lock)
            {
                wait_interval = fireExpiredTimers();
            }
            synchronized(this)
            {
                // A thread told to stop, or replaced by a later start, exits here instead of
                // waiting.
                if(!Running || Timer_Thread != Thread.currentThread())
                    break;
                // Skips the wait when timers were queued since the last pass, so they are
                // scheduled without delay.
                if(Pending_Timer_Count == 0)
                    try
                    {
                        // wait(0) blocks until addTimer, removeTimer or stop calls notifyAll.
                        wait(wait_interval);
                    }
                    catch(InterruptedException exception)
                    {
                        System.out.println("run() InterruptedException");
                    }
                    catch(IllegalArgumentException exception)
                    {
                        System.out.println((new StringBuffer()).append("run() IllegalArgumentException WAIT INTERVAL: ").append(wait_interval).toString());
                    }
            }
        } while(true);
    }

    public synchronized void start()
    {
        if(!Running)
        {
            Timer_Thread = new Thread(this, "STTimerManager");
            try
            {
                // Daemon, so an idle manager does not keep the JVM alive. If this is refused, the
                // thread keeps its inherited daemon status and still starts.
                Timer_Thread.setDaemon(true);
            }
            catch(SecurityException exception)
            {
                System.out.println("start() SecurityException:");
            }
            Running = true;
            Timer_Thread.start();
        }
    }

    public synchronized void stop()
    {
        // notifyAll wakes a waiting run loop, which then sees Running false and exits.
        Running = false;
        notifyAll();
    }

}
