package com.ibm.telephony.conferencing.event;

import java.util.EventObject;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Event that reports a change in the availability of a conference manager.
 */
public class ConferenceManagerEvent extends EventObject
{

	public static final int UNDEFINED_EVENT = 0;
	/**
	 * The values 1 and 2 are not used; only 3 and 4 are delivered.
	 */
	public static final int MANAGER_AVAILABLE_EVENT = 3;
	public static final int MANAGER_UNAVAILABLE_EVENT = 4;

	private int type = UNDEFINED_EVENT;
	private static final Logger logger = Logger.getLogger(ConferenceManagerEvent.class.getName());

	/**
	 * Constructor with event type and source.
	 */
	public ConferenceManagerEvent(int type, Object requestor)
	{
		// The requestor becomes the EventObject source, and EventObject rejects a null source.
		super(requestor);
		this.type = type;
	}
	
	/**
	 * Return the event type.
	 */
	public int getType()
	{
		return type;
	}
	
	/**
	 * Deliver the event to the listener.
	 */
	public void deliver(ConferenceManagerListener listener)
	{
		// Any type other than 3 or 4, including UNDEFINED_EVENT, only logs a warning and calls no
		// listener.
		switch (getType())
		{
			case MANAGER_AVAILABLE_EVENT :
				listener.managerAvailable(this);
				break;
			case MANAGER_UNAVAILABLE_EVENT :
				listener.managerUnavailable(this);
				break;
			default :
				logger.logp(Level.WARNING, ConferenceManagerEvent.class.getName(), "deliver", "Unhandled event " + this);
				break;
		}	
	}
		
	/**
	 * Get a string representation of this event object.
	 */
	public String toString()
	{
		// Only the type number is shown; the source is left out.
		return "Type: " + getType();
	}

}
