package com.ibm.commerce.collaboration.livehelp.st.guiutils.tooltip;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Timer class that encapsulates a timed event.  The object can be initialized to expire at a
 * certain time in the future.  The {@link DBTimerManager DBTimerManager} class handles setting
 * and starting these objects.  When time expires for this object, all {@link java.awt.event.ActionListener java.awt.event.ActionListeners}
 * are passed an {@link java.awt.event.ActionEvent java.awt.event.ActionEvent}.
 *
 * @see 	DBTimerManager
 *
 */
public class DBTimer {

	/** Timer expiration time in milliseconds */
	private int Interval						= 0;

	/** Time at which timer is due to expire in milliseconds */
	private long Expiration_Time				= 0;

	/** Vector of listeners awaiting notification when the timer expires */
	private Vector Action_Listeners				= null;

	/** Flag used to indicate if Timer recurs */
	private boolean Is_Recurring				= false;

	/** Manager responsible for running Timer */
	private DBTimerManager Timer_Manager		= null;


	/**
	 * Constructor.  Initializes Timer with an interval and
     * associates specified ActionListener with callback.
	 *
	 * @param	interval		Timer interval in milliseconds
	 * @param	action_listener	ActionListener associated with callback
	 */
	public DBTimer(int interval, ActionListener action_listener) {

		// The listener is added before the interval is set; a null listener still creates the
		// empty listener list.
		super();
		this.addActionListener(action_listener);
		this.Interval	= interval;

		return;
	}

	/**
	 * Sets flag indicating whether or not Timer is recurring
	 *
	 * @param 	is_recurring 	Flag indicating whether or not Timer should recur
	 */
	public void setIsRecurring(boolean is_recurring) {

		this.Is_Recurring = is_recurring;

		return;
	}

	/**
	 * Returns flag which indicates whether or not Timer is recurring
	 *
	 * @return	Flag indicating whether or not Timer is recurring
	 */
	public boolean isRecurring() {

		return(this.Is_Recurring);
	}

	/**
	 * Associates Timer with a particular Timer manager
	 *
	 * @param	timer_manager	Timer Manager for this Timer
	 */
	public void setTimerManager(DBTimerManager timer_manager) {

		// A null manager leaves the current association unchanged rather than clearing it.
		if( timer_manager != null ) {
			this.Timer_Manager = timer_manager;
		}

		return;
	}

	/**
	 * Adds Timer to Timer Manager.  If a Timer Manager has not been associated
	 * with the Timer by calling 'setTimerManager', the default Timer Manager is
	 * used.  Once added to Timer Manager, Timer starts running.
	 */
	public void start() {

		if( Timer_Manager != null ) {
			this.Timer_Manager.addTimer(this);
		} else {
			// Start and stop must reach the same manager, so a manager must be set before start
			// for stop to find the timer.
			DBTimerManager.getSharedInstance().addTimer(this);
		}
	}

	/**
	 * Removes Timer from Timer Manager.  If a Timer Manager has not been associated
	 * with the Timer by calling 'setTimerManager', the default Timer Manager is
	 * used.  Timer does not fire if it is not currently managed by any Timer Manager.
	 */
	public void stop() {

		if( Timer_Manager != null ) {
			this.Timer_Manager.removeTimer(this);
		} else {
			DBTimerManager.getSharedInstance().removeTimer(this);
		}

		return;
	}


    /**
     * Get Timer interval.
     *
     * @return  Interval in milliseconds
     */
    public int getInterval() {

        return(this.Interval);
    }

    /**
     * Set Timer interval.  Negative values are ignored.
     *
     * @param   interval    Timer interval in milliseconds
     */
    public void setInterval(int interval) {

        // Negative intervals are ignored, so an interval set here is never below zero.
        if( interval >= 0 ) {
            this.Interval = interval;
        }

        return;
    }

	/**
	 * Get Timer expiration time.
	 *
	 * @return  Expiration time in milliseconds since the epoch
	 */
	protected long getExpirationTime() {

		return(this.Expiration_Time);
	}

	/**
	 * Set Timer expiration time.
	 *
	 * @param   expiration_time Expiration time in milliseconds since the epoch
	 */
	protected void setExpirationTime(long expiration_time) {

		this.Expiration_Time = expiration_time;

		return;
	}

	/**
	 * Initiates firing of Timer.  All {@link java.awt.event.ActionListener java.awt.event.ActionListeners}
	 * are provided with an {@link java.awt.event.ActionEvent java.awt.event.ActionEvent}.
	 */
	protected synchronized void fire() {

		ActionEvent action_event = null;

		// The event source is this timer, which is how a listener shared by several timers tells
		// them apart.
		action_event = new ActionEvent(this, 0, null);
		this.processActionEvent(action_event);

		return;
	}


	/**
	 * Adds ActionListener to call back list.  All {@link java.awt.event.ActionListener java.awt.event.ActionListeners}
	 * are provided with an {@link java.awt.event.ActionEvent java.awt.event.ActionEvent} when Timer expires.
	 *
	 * @param	action_listener ActionListener to be notified which Timer expiration
	 */
	public void addActionListener(ActionListener action_listener) {

		if( this.Action_Listeners == null ) {
			this.Action_Listeners = new Vector();
		}

		if( action_listener != null ) {
			this.Action_Listeners.addElement(action_listener);
		}

		return;
	}

	/**
	 * Removes ActionListener from call back list.  
	 *
	 * @param	action_listener ActionListener which should stop receiving timer events
	 */
	public void removeActionListener(ActionListener action_listener) {

		if( this.Action_Listeners != null && action_listener != null ) {
			this.Action_Listeners.removeElement(action_listener);
		}

		return;
	}

	/**
	 * Notifies all {@link java.awt.event.ActionListener java.awt.event.ActionListeners}
	 * of expired Timer.
	 *
	 * @param	action_event	Event which is provided to ActionListeners
	 */
	public void processActionEvent(ActionEvent action_event) {

		Vector listeners 			= null;
		Enumeration iterator	= null;
		ActionListener listener	= null;

		if( this.Action_Listeners != null ) {
			synchronized(this.Action_Listeners) {
				// Listeners are called on a copy so one may add or remove listeners during the
				// callback without disturbing this loop.
				listeners = (Vector)this.Action_Listeners.clone();
			}
			iterator = listeners.elements();
			while( iterator.hasMoreElements() ) {
				listener = (ActionListener)iterator.nextElement();
				if( listener != null ) {
					listener.actionPerformed(action_event);
				}
			}
		}

		return;
	}
}
