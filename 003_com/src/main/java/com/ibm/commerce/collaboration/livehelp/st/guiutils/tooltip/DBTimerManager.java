package com.ibm.commerce.collaboration.livehelp.st.guiutils.tooltip;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Timer Manager class which encapsulates handling of a list of {@link DBTimer DBTimers}.
 * There can be any number of Timer Managers in use.  There is one shared instance of 
 * Timer Manager which is used by default when none is explicitly associated with a Timer.
 * Creating new instances of Timer Manager allows a node to use multiple lists to control
 * access to Timers.
 *
 * 'addTimer' and 'removeTimer' are declared synchronized, and 'run' synchronizes on this
 * Timer Manager and contains a wait() call, allowing the Thread to cede strict control of
 * all Timers while it waits.
 *
 * @see		DBTimer
 */
public class DBTimerManager implements Runnable {

    /** Instance of a Timer Manager.  Used as shared instance so that all Timers can equally access */
    private static DBTimerManager Timer_Manager		= null;

    /** Vector of Timers managed by this Timer Manager */
    private Vector Timer_List						= null;

    /** Timer Manager executable groped into this Thread */
    private Thread Timer_Thread						= null;

    /** Flag which indicates whether or not Timer Thread is running */
    private boolean Is_Running						= false;



    /**
     * Constructor.  Initializes Timer_List.
     */
    public DBTimerManager() {

        super();

        this.Timer_List	= new Vector();
        this.start();

        return;
    }

    /**
     * Accessor method for singleton instance of Timer Manager.
     *    Method is synchronized to ensure thread safe initialization
     *
     * @return		Shared instance of Timer Manager
     */
    public static synchronized DBTimerManager getSharedInstance() {
        if( Timer_Manager == null ) {
            Timer_Manager = new DBTimerManager();
        }
        return(Timer_Manager);
    }

    /**
     * Runnable method to handle processing of Timers in Timer_List.  Method iterates
     * through list and fires Timers as expiration times are reached.  When Timer has
     * been handled, it is removed from list unless recurring flag is set.  In this case,
     * its expiration time is reset and it is re-added to list.
     *
     * Method contains a wait() call so that a Thread can cede strict ownership of Timers
     * in Timer_List while it is waiting.
     */
    public void run() {

        Enumeration iterator	= null;
        DBTimer timer			= null;
        Vector timer_list_clone	= null;
        long wait_interval			= 0;
        long current_time			= 0;


        while( this.Is_Running ) {

            synchronized(this) {

                // The list is walked on a copy because removeTimer and addTimer change the live
                // list during the loop.
                timer_list_clone	= (Vector)this.Timer_List.clone();

                iterator	= timer_list_clone.elements();
                current_time	= System.currentTimeMillis();
                wait_interval	= 0;

                while(iterator.hasMoreElements()) {

                    timer = (DBTimer)iterator.nextElement();
                    // The list is sorted by expiration time, so the first unexpired timer ends the
                    // scan and sets how long to wait.
                    if( timer.getExpirationTime() > current_time ) {
                        long remaining = timer.getExpirationTime() - System.currentTimeMillis();
                        // The clock may pass the expiration between reads, so a negative wait is
                        // clamped to zero.
                        remaining = Math.max(0, remaining);
                        wait_interval = (wait_interval == 0) ? remaining : Math.min(wait_interval, remaining);
                        break;
                    }

                    // Timers fire on this manager thread while it holds the manager lock, so a
                    // listener that blocks delays every other timer.
                    try {
                        timer.fire();
                    }
                    catch(RuntimeException exception) {
                        System.out.println("DBTimerManager.run() RuntimeException: "+exception);
                    }
                    this.removeTimer(timer);

                    if( timer.isRecurring() ) {
                        // A recurring timer is removed and re-added so it is placed again in
                        // expiration order.
                        timer.setExpirationTime(current_time + timer.getInterval());
                        this.addTimer(timer);
                        wait_interval = (wait_interval == 0) ? timer.getInterval() : Math.min(wait_interval, timer.getInterval());
                    }
                }

                try {
                    // A wait of zero blocks until notified, so an empty list sleeps until addTimer
                    // or stop calls notify.
                    this.wait(wait_interval);
                }
                catch(InterruptedException exception) {
                    System.out.println("DBTimerManger.run() InterruptedException");
                }
                catch(IllegalArgumentException exception) {
                    System.out.println("DBTimerManger.run() IllegalArgumentException WAIT INTERVAL: "+wait_interval);
                }
            }
        }

    }

    /**
     * Starts new Timer Manager Thread unless this Timer Manager already has one running.
     *
     * Method is synchronized to ensure thread safe initialization.
     */
    synchronized void start() {

        if( !this.Is_Running ) {

            this.Timer_Thread	= new Thread(this, "DBTimerManager");
            try {
                // A daemon thread keeps the manager from holding the virtual machine open.
                this.Timer_Thread.setDaemon(true);
            }
            catch(SecurityException exception) {
                System.out.println("DBTimerManager.start() SecurityException:");
            }

            // The flag is set before the thread starts so run does not see it false and exit at
            // once.
            this.Is_Running = true;
            this.Timer_Thread.start();
        }

        return;
    }


    /**
     * Stops current Timer Manager Thread.
     *
     * Method is synchronized to ensure thread safe termination.
     */
    synchronized void stop() {
        this.Is_Running = false;
        // Wakes a waiting run loop so it sees the cleared flag promptly.
        this.notify();
        return;
    }


    /**
     * Adds specified Timer to Timer_List.  Inserts Timer into list before first Timer
     * with a later expiration date.
     *
     * Method is synchronized to ensure thread safe Timer list handling.
     *
     * @param 	timer 	Timer which should be added to list
     */
    public synchronized void addTimer(DBTimer timer) {

        Enumeration			iterator	= null;
        DBTimer				list_timer	= null;
        boolean				inserted	= false;


        // Adding always resets the expiration to now plus the interval, so starting a running
        // timer restarts its countdown.
        this.Timer_List.removeElement(timer);
        timer.setExpirationTime(System.currentTimeMillis() + timer.getInterval());
        iterator = this.Timer_List.elements();

        while( iterator.hasMoreElements() ) {
            list_timer = (DBTimer)iterator.nextElement();
            if( timer.getExpirationTime() < list_timer.getExpirationTime() ) {
                // Insertion before the first later timer keeps the list sorted; equal expirations
                // go after existing ones.
                this.Timer_List.insertElementAt(timer, this.Timer_List.indexOf(list_timer));
                inserted = true;
                break;
            }
        }

        if( !inserted ) {
            this.Timer_List.addElement(timer);
        }

        // Wakes the run loop so a new earlier expiration shortens the current wait.
        this.notify();

        return;
    }

    /**
     * Removes specified Timer from Timer_List if it is present.
     *
     * Method is synchronized to ensure thread safe Timer list handling.
     *
     * @param 	timer 	Timer which should be removed from list
     */
    public synchronized void removeTimer(DBTimer timer) {

        if( this.Timer_List != null ) {
            this.Timer_List.removeElement(timer);
        }

        return;
    }
}
