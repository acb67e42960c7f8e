package com.pelrara.sametime.conference.event;

import java.util.EventListener;

/**
 * An event listener for Meeting Factory Events.  Callbacks defined
 * in this interface are made for interesting Meeting Factory events.
 * @see MeetingFactoryEvent
 */ 
public interface MeetingFactoryListener extends EventListener {

	/**
	 *	the connection connect has started
	 */
	public void connectionStarted(MeetingFactoryEvent mfe);
	
	/**
	 * the connection has connected
	 */
	public void connected(MeetingFactoryEvent mfe);
	
	/**
	 * the connection has disconnected
	 */
	public void disconnected(MeetingFactoryEvent mfe);
	
	/**
	 * the connection fail to connect
	 */
	public void connectionFailed(MeetingFactoryEvent mfe);
	
	
	/**
	 * joining the meeting
	 */
	public void meetingJoinStarted(MeetingFactoryEvent mfe);
		
	/**
	 * meeting joined
	 */
	public void meetingJoined(MeetingFactoryEvent mfe);
	
	/**
	 * meeting join failed
	 */
	public void meetingJoinFailed(MeetingFactoryEvent mfe);
	
}
