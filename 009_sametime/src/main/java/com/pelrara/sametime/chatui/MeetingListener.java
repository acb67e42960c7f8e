package com.pelrara.sametime.chatui;

import java.net.URL;
import java.util.EventListener;

/**
 * Told when a meeting is ready to be launched at a URL, or could not be created.
 */
public interface MeetingListener extends EventListener {

    public void launchMeeting(MeetingInfo meetingInfo, URL url);

    /**
     * meetingInfo is the meeting that failed; reason is the failure code.
     */
    public void meetingCreationFailed(MeetingInfo meetingInfo, int reason);
}
