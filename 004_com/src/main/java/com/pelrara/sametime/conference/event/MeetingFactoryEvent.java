package com.pelrara.sametime.conference.event;

import com.pelrara.sametime.places.Place;
import com.pelrara.sametime.util.STEvent;

public class MeetingFactoryEvent extends STEvent {

	/** the connection connect has started */
	public static final int CONNECTION_STARTED = 1;

	/** the connection has connected */
	public static final int CONNECTED = 2;

	/** the connection has disconnected */
	public static final int DISCONNECTED = 3;	

	/** the connection failed to connect */
	public static final int CONNECTION_FAILED = 4;


	/** meeting join has started */
	public static final int MEETING_JOIN_STARTED = 5;

	/**
	 * The meeting has been joined; this is delivered to meetingJoined.
	 */
	public static final int MEETING_JOINED = 6;

	/** meeting join failed */
	public static final int MEETING_JOIN_FAILED = 7;

	
	private Place Meeting_Place = null;
	
	/**
	 * Constructs a new <code>MeetingFactoryEvent</code> of the arbitrary type
	 * passed in.
	 * @param type the arbitrary type of <code>MeetingFactoryEvent</code> to be sent
	 * @param place the place of this event
	 * @param source the <code>Object</code> that created this event
	 */
	public MeetingFactoryEvent(int type, Place place, Object source) {
		// The place is stored as given and may be null.
		super(type, source);
		setPlace(place);
	}

	
	/**
	 * Sets the place of a <code>MeetingFactoryEvent</code> to the passed in 
	 * place.
	 */
	protected void setPlace(Place place) {
		Meeting_Place = place;
	}
	
	/**
	 * Returns the place from a <code>MeetingFactoryEvent</code>.
	 */
	public Place getPlace() {
		return Meeting_Place;
	}
	
	/**
	 * Handles a meeting factory event.  In all cases this is to call a
	 * corresponding method on the listener with this event.
	 */
	public void deliver(MeetingFactoryListener l)
	{
		// Each type maps to the listener method of the same name, and unknown types are ignored.
		// Unlike MeetingComponentEvent, an exception thrown by a listener propagates to the caller
		// here.
		switch(getType()) {
	    	case CONNECTION_STARTED:
	    		l.connectionStarted(this);
	        	break;
	    	case CONNECTED:
	    		l.connected(this);
	        	break;
	    	case DISCONNECTED:
	    		l.disconnected(this);
	        	break;
	    	case CONNECTION_FAILED:
	    		l.connectionFailed(this);
	        	break;
	    	case MEETING_JOIN_STARTED:
	    		l.meetingJoinStarted(this);
	        	break;
	    	case MEETING_JOINED:
	    		l.meetingJoined(this);
	        	break;
	    	case MEETING_JOIN_FAILED:
	    		l.meetingJoinFailed(this);
	        	break;
	    }
	}

}
