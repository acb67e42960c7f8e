/*
 * Gives each MeetingFactoryListener callback an empty body, so a subclass can override only the
 * connection or meeting-join events it needs.
 */
package com.pelrara.sametime.conference.event;

public class MeetingFactoryAdapter implements MeetingFactoryListener {

	public void connectionStarted(MeetingFactoryEvent mfe) {}
	
	public void connected(MeetingFactoryEvent mfe) {}
	
	public void disconnected(MeetingFactoryEvent mfe) {}

	public void connectionFailed(MeetingFactoryEvent mfe) {}
	

	public void meetingJoinStarted(MeetingFactoryEvent mfe) {}
	
	public void meetingJoined(MeetingFactoryEvent mfe) {}
	
	public void meetingJoinFailed(MeetingFactoryEvent mfe) {}


}
