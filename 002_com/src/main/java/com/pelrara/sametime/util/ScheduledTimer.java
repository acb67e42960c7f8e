package com.pelrara.sametime.util;

import com.pelrara.sametime.diagnostics.DiagnosticsFactory;
import com.pelrara.sametime.diagnostics.DiagnosticsService;

/**
* A timer that sends an <code>ActionEvent</code> to its listeners each time its interval expires.
* <p>
* Timers are scheduled by a {@link TimerManager}. Listener callbacks are called in the
* context of the timer manager's thread.
*/
public class ScheduledTimer
{

    /**
    ** The interval for this timer.
    **/
    private int interval = 0;
    // The time at which this timer should expire.
    private long expirationTime = (long)0;


    /**
    ** The array that stores the listeners of the timer.
    **/
     private java.util.Vector listeners = null;

    /**
    ** The flag for creating recurring timer.
    **/
     private boolean recurring = false;


    /**
    ** The running state of this timer.
    **/
     private boolean running = false;


    /**
    ** The manager for this timer.
    **/
    private TimerManager manager = null;

    // True when this timer created its own manager.
    private boolean ownsManager = false;

     // The next timer in the queue.
    private ScheduledTimer nextTimer = null;

    private String name = "Timer";

    /**
    ** Adds a ActionListener to the timer.
    ** @param listener the ActionListener to add
    **/
    public synchronized void addActionListener
    (
        java.awt.event.ActionListener listener
    )
    {

        // Allocate event listeners list if needed.
        if ( this.listeners == null )
        {
            this.listeners = new java.util.Vector();
        }

        // Add the event action listener to this timer.
        if ( listener != null )
        {
            this.listeners.addElement( listener );
        }
    }

    //**@see ScheduledTimer#addActionListener
     public synchronized void removeActionListener
     (
        java.awt.event.ActionListener listener
     )
     {
        if ( (this.listeners != null) && (listener != null) )
        {
            // There is a listener to remove from.
            this.listeners.removeElement( listener );
        }
    }

    /**
     * Called on the manager's thread; the event's source is this timer and its command is null.
     */
    protected void fire()
    {
        // Create a new ActionEvent to send to our listeners.
        this.fireActionEvent
        (
            new java.awt.event.ActionEvent( this, 0, null )
        );
    }

    protected ScheduledTimer getNext()
    {
        return this.nextTimer;
    }
    protected void setNext( ScheduledTimer timer )
    {
        this.nextTimer = timer;
    }

    /**
     * Set by the manager when the timer is added or removed; the manager discards queued timers
     * whose flag is false.
     */
    protected void setRunning( boolean running )
    {
        this.running = running;
    }

    /**
    ** Indicates whether this timer is running or stopped.
    ** @return true if this timer is running, false otherwise.
    **/
    public boolean isRunning()
    {
        return this.running;
    }

    protected void setExpirationTime( long expirationTime )
    {
        this.expirationTime = expirationTime;
    }

    protected long getExpirationTime()
    {
        return this.expirationTime;
    }

     public void setInterval( int interval )
     {
         // Only set positive intervals.
         if ( interval >= 0 )
         {
             this.interval = interval;
         }
    }

    //**@see ScheduledTimer#setInterval
     public int getInterval()
     {
        return this.interval;
    }

     public String getName()
     {
        return name;
    }

    protected void setName( String name )
    {
        this.name = name;
    }


    /**
    * Removes this timer from its manager, and stops the manager if this timer created it.
    * @see ScheduledTimer#start
    **/
     public void stop()
    {
        TimerManager manager = this.getManager( false );
         if ( manager != null )
         {
            manager.removeTimer( this );
            // Only a manager this timer created is stopped and dropped; a shared manager set from
            // outside keeps running for its other timers.
            if ( true == this.ownsManager )
            {
                manager.stop();
                // Clearing the manager lets a later start create a fresh one, since a stopped
                // manager's thread has ended.
                this.setManager( null );
            }
        }
     }


    /**
    * Start the timer.
    * <p>
    * Adds this timer to its manager, creating a manager if none is set.
    * @see ScheduledTimer#stop
    **/
    public void start()
    {

        TimerManager manager = this.getManager( true );
         if ( manager != null )
         {
            manager.addTimer( this );
        }
    }


    /**
    ** Gets the manager of this timer, creating one if none is set and create is true.
    */
    public TimerManager getManager( boolean create )
    {
        // The created manager is named after the timer, so its thread carries the timer's name.
        if ( ( null == this.manager ) && (true == create ) )
        {
            this.manager = new TimerManager( this.getName() );
            this.ownsManager = true;
        }
        return this.manager;
    }


    public void setManager( TimerManager manager )
    {
        this.manager = manager;
        this.ownsManager = false;
    }

    /**
    * Indicates if this timer is a recurrent timer.
    * @return true if this timer is recurrent, false otherwise.
    * @see ScheduledTimer#setRecurring
    **/
    public boolean isRecurring()
    {
        return this.recurring;
    }




    /**
    * Sets whether this timer should repeat.
    * <p>
    * All timers are created as non-recurrent timers.
    * @param recurring true for a repeating timer, false for a non-repeating timer.
    **/
    public void setRecurring( boolean recurring )
    {
        this.recurring = recurring;
    }


    public void fireActionEvent( java.awt.event.ActionEvent aev )
    {

        // Create a local pointer to avoid other thread changes.
        java.util.Vector currentListeners = null;
        java.awt.event.ActionListener currentListener = null;

        // The listeners are copied under their own lock so listeners added or removed during
        // delivery neither disturb the iteration nor block other threads.
        if ( this.listeners != null )
        {
            // Copy action listeners.
            synchronized ( this.listeners )
            {
                currentListeners = (java.util.Vector)(this.listeners.clone());
           } // end synchronized

            // Send the action event to all listeners.
            java.util.Enumeration e = currentListeners.elements();
            while ( e.hasMoreElements() )
            {
                currentListener = (java.awt.event.ActionListener)
                    e.nextElement();
                // An exception from one listener is logged and does not stop delivery to the rest
                // or end the manager thread.
                try
                {
                    currentListener.actionPerformed( aev );
                } catch ( Exception exception )
                {
                    logger.critical( "processActionEvent", exception );
               } // end catch
            } // end while
            currentListener = null;
            currentListeners = null;
            e = null;
        } // end if ( this.listeners != null )

     }




     /**
     * Returns a description of this timer's name, interval, state and expiration time.
     * @return the description.
     **/
     public String toString()
     {
         return "[" + this.getName() + ",interval=" + this.getInterval() +
             ", is_recurring=" + this.isRecurring() + ", is_running=" + this.isRunning() +
             ", expiration time=" + this.getExpirationTime() + "]";
    }


    // ++++++++++++++ Constructors ++++++++++++++

    /**
    ** Constructs an unnamed timer with no manager; a manager is created when the timer is started.
    ** @param interval Time interval in milliseconds between timer expirations.
    **		Negative (<0) values are not allowed. If you try to set an interval with
            #setInterval and enter a negative value, the internal value will not be set
            and not be reset.
    ** @param actionListener ActionListener for the action event which is fired each time that the timer expires.
    **		You can set or add a listener post construction.
    **/
   public
    ScheduledTimer
    (
        int interval,
        java.awt.event.ActionListener actionListener
    )
    {
        // The name passed is null, so this timer's name is null rather than "Timer".
        this( (String)null, interval, actionListener, (TimerManager)null );

    }

   public
    ScheduledTimer
    (
        String name,
        int interval,
        java.awt.event.ActionListener actionListener
    )
    {
        this( name, interval, actionListener, (TimerManager)null );

    }

    /**
    ** Constructs a named timer.
    ** @param name Name of timer.
    ** @param interval Time interval in milliseconds between timer expirations.
    **		Negative (<0) values are not allowed. If you try to set an interval with
            #setInterval and enter a negative value, the internal value will not be set
            and not be reset.
    ** @param actionListener ActionListener for the action event which is fired each time that the timer expires.
    **		You can set or add a listener post construction.
    ** @param manager TimerManager that handles this timer.  You can set or add a manager post construction.
    **/
   public
    ScheduledTimer( String name, int interval, java.awt.event.ActionListener actionListener, TimerManager manager )
    {

        // Fields are reset before the setters run, so the setters see the defaults.
        this.expirationTime = (long)0;
        this.listeners = null;
        this.recurring = false;
        this.running = false;
        this.manager = null;
        this.ownsManager = false;
        this.nextTimer = null;
        this.name = "Timer";



        // A null name is stored as null, replacing "Timer", unlike TimerManager.setName which
        // ignores null.
        this.setName( name );
        // A null listener is ignored, but the listener list is still allocated.
        this.addActionListener( actionListener );
        this.setInterval( interval );
        this.setManager( manager );
    }

   public
    ScheduledTimer( int interval, java.awt.event.ActionListener actionListener, TimerManager manager )
    {
        this( "Timer", interval, actionListener, manager );

    }


    private static final DiagnosticsService logger =
        DiagnosticsFactory.getService( ScheduledTimer.class.getName() );
}
