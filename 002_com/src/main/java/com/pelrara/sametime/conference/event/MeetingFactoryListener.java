/*
 * One callback per MeetingFactoryEvent type code, from CONNECTION_STARTED to MEETING_JOIN_FAILED.
 * MeetingFactoryEvent.deliver picks the method by getType and calls none for an unknown code.
 */
package com.pelrara.sametime.conference.event;

import java.util.EventListener;

/**
 Listener for meeting factory events
 **/

public interface MeetingFactoryListener extends EventListener
{
    public void connectionStarted(MeetingFactoryEvent theEv);
    public void connected(MeetingFactoryEvent theEv);
    public void disconnected(MeetingFactoryEvent theEv);
    public void connectionFailed(MeetingFactoryEvent theEv);
    public void meetingJoinStarted(MeetingFactoryEvent theEv);
	public void meetingJoined(MeetingFactoryEvent theEv);
    public void meetingJoinFailed(MeetingFactoryEvent theEv);
}
