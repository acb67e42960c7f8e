package com.pelrara.sametime.chatui;

/**
 * Told when a chat moves from one-on-one to a conference or to a meeting.
 */
interface ChatModelListener {

    public void switchToConference();

    /**
     * meetingInfo describes the meeting the chat moves to.
     */
    public void switchToMeeting(MeetingInfo meetingInfo);
}
