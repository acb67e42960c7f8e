package com.pelrara.sametime.util;

import com.pelrara.sametime.diagnostics.DiagnosticsFactory;
import com.pelrara.sametime.diagnostics.DiagnosticsService;

/**
* Runs a thread that fires the {@link ScheduledTimer}s registered with it when they expire.
* <p>
* The manager is started by its constructor; to stop it use {@link #stop() stop()}.
* <p>
* Listener callbacks caused by timer expirations are called in the context of the timer manager's thread.
*/

public class TimerManager implements java.lang.Runnable
{
    
    /**
    ** The default name of the timer manager.
    */
    
    public final static String DEFAULT_NAME = new String("STTimerManager");
    
    /**
    * The thread for this instance of the timer manager.
    */
    private Thread thread = null;
    
    
    /**
    ** The internal running state of this manager.
    **/
    private boolean running = false;
    
    
    /**
    ** The array that contains the timers that have registered with this manager.
    **/
    private java.util.Vector timers = null;
    
    // The timer queue.
    private ScheduledTimer head = null;
    
    // Held while the queue is processed, so only one manager thread works on it at a time.
    private final Object queueLock = new Object();
    
    
    /**
    ** The number of timers that have been added to this manager.
    **/
    private int count = 0;
    
    private String name = TimerManager.DEFAULT_NAME;
    
    /**
    * Stop the manager.
    * <p>
    * Ends the manager's thread.
    * @see TimerManager#start
    */
    public synchronized void stop()
    {
        this.running = false;
        this.notifyAll();
    }
    
    
    
    
    /**
    * Start the manager.
    * <p>
    * The manager is started in its constructor; calling this on a running manager does nothing.
    * @see TimerManager#stop
    */
    public synchronized void start()
    {
    
        // A manager that was stopped gets a new thread on start.
        if ( true != this.running )
        {
            
            this.thread = new Thread( this, this.name );
            try
            {
                // A daemon thread does not keep the VM alive; if the security manager refuses, the
                // thread is started as a normal thread.
                this.thread.setDaemon( true );
            } catch ( SecurityException se )
            {
                System.out.println("start() SecurityException:" );
                
            }
            // Set the running state of this manager to true.
            this.running = true;
            this.thread.start();
        }
    }
    
    
    
    /**
    ** Removes a timer from this manager.
    ** @param timer The timer to remove.
    **/
    public void removeTimer( ScheduledTimer timer )
    {
        // Timers are handed over through this vector under its own lock; the queue itself is
        // touched only from the manager thread.
        synchronized ( this.timers )
        {
            // Set running state of timer to false. The next time it
            // comes up on the queue we will not fire it.
            timer.setRunning( false );
            
            // Remove the timer from this manager.
            this.timers.removeElement( timer );
            
            // Reset the count for this manager.
            this.count = this.timers.size();
        }
        // wake up the thread that's asleep, i.e. run().
        synchronized( this )
        {
            // Wakes run so a timer change is seen before the current wait would have ended.
            this.notifyAll();
        }
        
        
        
    }
    /**
    ** Adds a timer to this manager.
    ** @param timer The timer to add.
    **/
    public void addTimer( ScheduledTimer timer )
    {
        synchronized ( this.timers )
        {
            // Set running state of timer to true.
            timer.setRunning( true );
            
            // Add the timer to this manager.
            this.timers.addElement( timer );
            
            // Reset the count for this manager.
            this.count = this.timers.size();
            
        }
        
        // wake up the thread that's asleep, i.e. run().
        synchronized( this )
        {
            this.notifyAll();
        }
        
    }
    
    
    // Queue routines
    
    /**
    *	Clear timer queue.
    *	Each timer on the queue is unlinked and its expiration time set to 0.
    */
    
    protected void clearQueue()
    {
        ScheduledTimer current = this.head;
        ScheduledTimer previous = null;
        while ( current != null ) {
            // Make sure that the timer appears expired.
            current.setExpirationTime(0);
            previous = current;
            current = current.getNext() ;
            previous.setNext( null );
        }
        this.head = null;
    }
    /**
    *	Remove timer from the queue.
    *	@param timer The timer to remove.
    */
    
    
    protected void removeFromQueue(ScheduledTimer timer)
    {
        // Remove timer from queue.
        ScheduledTimer current = this.head;
        boolean found = false;
        ScheduledTimer prev = null;
        while ( current != null ) {
            if ( current == timer ) {
                found = true;
                break;
            }
            prev = current;
            current = current.getNext();
        }
        if ( found ) {
            if ( prev == null )
            this.head = timer.getNext();
            else
            prev.setNext( timer.getNext() );
            timer.setNext( null );
        }
        
    }
    
    /**
     * Rescheduling a timer already in the queue removes and reinserts it, so adding a running
     * timer again restarts its interval.
     */
    protected void transferTimers()
    {
        // Move the timers from the timers array to the queue.
        synchronized( this.timers ) {
            int length = this.timers.size();
            for ( int i = 0; i < length; i++ ) {
                ScheduledTimer timer = (ScheduledTimer)this.timers.elementAt( i );
                
                this.scheduleTimer(timer);
            }
            this.timers.removeAllElements();	// Remove all timers.
            this.count = 0;			// Set count to zero.
        }
    }
    
    
    /**
    *	Schedule a timer based on the timer's expiration time.
    *	@param timer The timer to be scheduled.
    */
    public void scheduleTimer( ScheduledTimer timer )
    {
        // Ensure timer is not in queue already.
        this.removeFromQueue( timer );
        
        // Compute expiration of task.
        timer.setExpirationTime( System.currentTimeMillis() + (long)timer.getInterval() );
        
        // Find place in queue to place timer.
        ScheduledTimer current = this.head;
        ScheduledTimer prev = null;
        while ( current != null ) {
            // Strict comparison places a timer after others with the same expiration time, so
            // equal timers fire in the order they were scheduled.
            if ( current.getExpirationTime() > timer.getExpirationTime() )
            break;
            prev = current;
            current = current.getNext();
        }
        if ( prev == null )
        this.head = timer;
        else
        prev.setNext( timer );
        timer.setNext( current );
    }
    
    /**
    *	Process the timer queue.
    *	@return the time until the next timer expires, or 0 if the queue is empty.
    */
    
    long processQueue()
    {
        long delta = 0;
        long now = 0;
        ScheduledTimer timer = null;
        
        // Execute the scheduler logic for an emulated timer queue.
        // The assumption here is that the elements in the queue are in
        // ascending order by expiration time.  That is, the head of the
        // queue has the timer the occurs soonest.
        
        // Move any new timers into the queue.
        this.transferTimers();
        
        // Remove and execute expired timers (i.e. expiration time <= current time).
        while ( delta <= 0 )
        {
            timer = this.head;
            if ( timer == null )
            {
                delta = 0;
                break;				// No timers, queue is empty.
            }
            // if the timer is running, fire.  Otherwise, discard it.
            if ( true == timer.isRunning() )
            {
                
                // Check the time now.
                now = System.currentTimeMillis();
                
                // Compute the time different between now and the next timer that will expire.
                delta = timer.getExpirationTime() - now;
                
                if ( delta <= 0 )
                {		// Timer has expired.
                    // Listeners run before the timer is unlinked, so a listener calling stop only
                    // clears the running flag and the isRunning check below prevents rescheduling.
                    timer.fire();
                    this.removeFromQueue( timer );
                    if ( timer.isRecurring() && timer.isRunning() )
                    {
                        // Timer is recurring and hasn't been cancelled.
                        // Set its next expire time and schedule it again.
                        timer.setExpirationTime( now + timer.getInterval() );
                        this.scheduleTimer( timer );
                    }
                }
            } else
            {
                // Remove the timer that is not running.
                this.removeFromQueue( timer );
            }
        } // while delta <= 0
        
        // Zero here means an empty queue; wait(0) then blocks until notified.
        return delta;
    }
    
    /**
    * The timer queue is processed by this method.
    **/
    public void run()
    {
        long delta = 0;
        
        
        // Any throwable ends the thread after logging; running stays true, so start will not
        // launch a new thread.
        try
        {
        
            while ( true == this.running )
            {
                
                // Execute the scheduler logic for an emulated timer queue.
                // The assumption here is that the elements in the queue are in
                // ascending order by expiration time.  That is, the head of the
                // queue has the timer the occurs soonest.
                synchronized( this.queueLock )
                {
                    delta = this.processQueue();
                }
                
                // Wait for a notify().
                synchronized( this )
                {
                
                    // Checked under the same lock as stop, so a stop notified before this wait is
                    // never missed.
                    if ( false == this.running || this.thread != Thread.currentThread() )
                    {
                        break;
                        
                    }
                    // When timers are pending transfer the loop runs again at once instead of
                    // waiting.
                    if ( this.count == 0 )
                    {
                        
                        try
                        {
                            this.wait( delta );
                        } catch ( InterruptedException e )
                        {
                            logger.critical( "run", e );
                        } catch ( IllegalArgumentException e )
                        {
                            logger.critical( "run", e );
                        }
                    }
                }
            } // while ( true == this.running )
        
    } catch ( Throwable t )
    {
        logger.critical( "run", t );
    }
    
}


/**
** Gets the name of this manager.
*/
public String getName()
{
    return this.name;
}

protected void setName( String name )
{
    // Can't set with a null name.
    if ( name != null )
    this.name = name;
}


/**
 * The vector must exist before the thread starts, since run reads it at once.
 */
protected void init()
{
    this.timers = new java.util.Vector();
    
    
    // Start the manager thread.
    this.start();
}


// ++++++++++++++ Constructors ++++++++++++++
/**
* Constructs a manager named DEFAULT_NAME and starts its thread.
*/
public TimerManager()
{
    this.init();
}
/**
* Constructs a named manager and starts its thread.
* @param name String name of this timer manager; null keeps DEFAULT_NAME.
*/
public TimerManager( String name )
{
    // Set before init so the thread takes this name.
    setName( name );
    this.init();
}


private static final DiagnosticsService logger =
    DiagnosticsFactory.getService( TimerManager.class.getName() );
}
