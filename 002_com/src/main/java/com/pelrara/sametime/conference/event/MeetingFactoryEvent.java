package com.pelrara.sametime.conference.event;

import com.pelrara.sametime.places.Place;
import com.pelrara.sametime.util.TypedValue;

/**
 Event delivered to meeting factory listeners
 **/

public class MeetingFactoryEvent extends TypedValue
{
	/**
	 * Null for events without a place, and null whenever the constructor was given null.
	 */
	private	   Place     Meeting_Place = null;

    /**
     * Notification that the client failed to join the meeting.
    **/
    public static final int MEETING_JOIN_FAILED   = 0x07;
    /**
     * Notification that the client has succesfully joined the meeting.
    **/
    public static final int MEETING_JOINED   = 0x06;
    /**
     * Notification that the client has started joining the meeting specified.
    **/
    public static final int MEETING_JOIN_STARTED     = 0x05;
    /**
     * Notification that the connection to the server failed.
    **/
    public static final int CONNECTION_FAILED     = 0x04;
    /**
     * Notification that the client has disconnected from the server.
    **/
    public static final int DISCONNECTED     = 0x03;
    /**
     * Notification that the client has connected to the server.
    **/
    public static final int CONNECTED    = 0x02;
    /**
     * Notification that the client has started a connection to the server.
    **/
    public static final int CONNECTION_STARTED    = 0x01;

	/**
	 * Protected, so outside code cannot change the place after construction.
	 */
	protected void setPlace(final Place value)
	{
		Meeting_Place = value;
	}

    /**
     * Possible associated place - depends on which event.
     **/

   public Place getPlace()
   {
	   return  Meeting_Place;
   }

    public MeetingFactoryEvent(final int type, final Place meeting,
	final Object source)
    {
	super(type,source);
	setPlace(meeting);
    }

    /**
     * Each type constant maps to one listener method, and unknown types are ignored. Unlike
     * MeetingComponentEvent, exceptions thrown by the listener propagate to the caller.
     */
    public void deliver(final MeetingFactoryListener l)
    {
	switch (getType()) {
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
