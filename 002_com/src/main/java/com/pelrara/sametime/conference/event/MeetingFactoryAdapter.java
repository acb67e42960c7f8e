/*
 * Gives every MeetingFactoryListener callback an empty body, so a subclass overrides only the
 * connection or join events it handles. MeetingFactoryEvent.deliver calls exactly one of these
 * methods for a known type code.
 */
package com.pelrara.sametime.conference.event;

/**
 * Implementation for listener interface for meeting factory
 * @see com.pelrara.sametime.conference.event.MeetingFactoryListener
 **/

public class MeetingFactoryAdapter implements MeetingFactoryListener
{
	public void meetingJoinFailed(final MeetingFactoryEvent event) {}
	public void meetingJoined(final MeetingFactoryEvent event) {}
	public void meetingJoinStarted(final MeetingFactoryEvent event) {}
	public void connectionFailed(final MeetingFactoryEvent event) {}
	public void disconnected(final MeetingFactoryEvent event) {}
	public void connected(final MeetingFactoryEvent event) {}
	public void connectionStarted(final MeetingFactoryEvent event) {}
}
