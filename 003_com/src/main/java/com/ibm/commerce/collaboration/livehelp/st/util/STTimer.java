/*
 * Timer that notifies ActionListeners through an STTimerManager, which orders timers by their
 * expiration time and the Next_Timer link. start hands the timer to the set manager, or creates a
 * private one that this timer owns. stop withdraws the timer. For an owned manager, stop also
 * halts that manager's thread and forgets it, so the next start builds a new one. Recurring timers
 * are rescheduled by the manager after each firing until they are stopped.
 */
package com.ibm.commerce.collaboration.livehelp.st.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Vector;

public class STTimer
{
    private int Interval = 0;
    private long Expiration_Time = 0L;
    private Vector Action_Listeners = null;
    private boolean Is_Recurring = false;
    private boolean Is_Running = false;
    private STTimerManager Timer_Manager = null;
    /**
     * True only for a manager created by getTimerManager(true). setTimerManager clears it, so
     * stop() never halts a manager that was passed in.
     */
    private boolean Timer_Manager_Owner = false;
    /**
     * Link to the following timer in the manager's expiration-ordered list, set by STTimerManager.
     */
    private STTimer Next_Timer = null;

    public STTimer(int interval, ActionListener action_listener)
    {
        this(interval, action_listener, null);
    }

    public STTimer(int interval, ActionListener action_listener, STTimerManager timer_manager)
    {
        addActionListener(action_listener);
        setInterval(interval);
        // The two-argument constructor passes null here, leaving no manager until start creates
        // one.
        setTimerManager(timer_manager);
    }

    public synchronized void addActionListener(ActionListener action_listener)
    {
        if(Action_Listeners == null)
            Action_Listeners = new Vector();
        if(action_listener != null)
            Action_Listeners.addElement(action_listener);
    }

    protected void fire()
    {
        processActionEvent(new ActionEvent(this, 0, null));
    }

    protected long getExpirationTime()
    {
        return Expiration_Time;
    }

    public int getInterval()
    {
        return Interval;
    }

    protected STTimer getNextTimer()
    {
        return Next_Timer;
    }

    // Creates and owns a private manager when none is set and create is true
    public STTimerManager getTimerManager(boolean create)
    {
        if(Timer_Manager == null && create)
        {
            Timer_Manager = new STTimerManager();
            Timer_Manager_Owner = true;
        }
        return Timer_Manager;
    }

    public boolean isRecurring()
    {
        return Is_Recurring;
    }

    public boolean isRunning()
    {
        return Is_Running;
    }

    public void processActionEvent(ActionEvent action_event)
    {
        Vector listeners = null;
        Enumeration iterator = null;
        ActionListener listener = null;
        if(Action_Listeners != null)
        {
            synchronized(Action_Listeners)
            {
                // Snapshot taken under the Vector's lock, so listeners can add or remove listeners
                // during dispatch without disturbing this iteration.
                listeners = (Vector)Action_Listeners.clone();
            }
            iterator = listeners.elements();
            while(iterator.hasMoreElements())
            {
                listener = (ActionListener)iterator.nextElement();
                try
                {
                    listener.actionPerformed(action_event);
                }
                catch(Exception exception)
                {
                    // A failing listener is logged and the remaining listeners still run.
                    exception.printStackTrace();
                }
            }
        }
    }

    public synchronized void removeActionListener(ActionListener action_listener)
    {
        if(Action_Listeners != null && action_listener != null)
            Action_Listeners.removeElement(action_listener);
    }

    protected void setExpirationTime(long expiration_time)
    {
        Expiration_Time = expiration_time;
    }

    public void setInterval(int interval)
    {
        // Negative intervals are ignored and the previous value is kept. An interval of 0 makes
        // the timer due on the manager's next pass.
        if(interval >= 0)
            Interval = interval;
    }

    public void setIsRecurring(boolean is_recurring)
    {
        Is_Recurring = is_recurring;
    }

    protected void setIsRunning(boolean is_running)
    {
        Is_Running = is_running;
    }

    protected void setNextTimer(STTimer next_timer)
    {
        Next_Timer = next_timer;
    }

    public void setTimerManager(STTimerManager timer_manager)
    {
        Timer_Manager = timer_manager;
        Timer_Manager_Owner = false;
    }

    public void start()
    {
        // A timer built without a manager gets a private one here, with its own thread.
        STTimerManager timer_manager = getTimerManager(true);
        if(timer_manager != null)
            timer_manager.addTimer(this);
    }

    public void stop()
    {
        // Passing false means stopping never creates a manager just to remove the timer from it.
        STTimerManager timer_manager = getTimerManager(false);
        if(timer_manager != null)
        {
            timer_manager.removeTimer(this);
            if(Timer_Manager_Owner)
            {
                timer_manager.stop();
                // Also clears the owner flag, and the stopped manager is dropped.
                setTimerManager(null);
            }
        }
    }

    public String toString()
    {
        return (new StringBuffer()).append("[interval=").append(getInterval()).append(", is_recurring=").append(isRecurring()).append(", is_running=").append(isRunning()).append(", expiration time=").append(getExpirationTime()).append("]").toString();
    }

}
