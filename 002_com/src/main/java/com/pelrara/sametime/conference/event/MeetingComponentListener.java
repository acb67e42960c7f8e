/*
 * Declares one callback per MeetingComponentEvent type code. That event's deliver picks the method
 * matching its type, and MeetingComponentAdapter supplies empty defaults.
 */
package com.pelrara.sametime.conference.event;

import java.util.EventListener;

/**
 Listener for meeting component events
 @see com.pelrara.sametime.conference.event.MeetingComponentEvent
 **/

public interface MeetingComponentListener extends EventListener
{
    public void supportedVersionChanged(MeetingComponentEvent event);
    public void componentConnectionFailed(MeetingComponentEvent event);
    public void componentConnected(MeetingComponentEvent event);
    public void componentStarted(MeetingComponentEvent event);
   
}
