/*
 * Declares one callback per MeetingComponentEvent type constant; MeetingComponentEvent.deliver
 * chooses which one runs from the event's type.
 */
package com.pelrara.sametime.conference.event;

import java.util.EventListener;

public interface MeetingComponentListener extends EventListener {
    public void componentStarted(MeetingComponentEvent mce);
    public void componentConnected(MeetingComponentEvent mce);
    public void componentConnectionFailed(MeetingComponentEvent mce);
    public void supportedVersionChanged(MeetingComponentEvent mce);
}
