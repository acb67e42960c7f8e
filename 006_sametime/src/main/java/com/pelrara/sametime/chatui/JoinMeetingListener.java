package com.pelrara.sametime.chatui;

/**
 * Receives the user's answer from a join dialog opened by showJoinDialog.
 */
public interface JoinMeetingListener {
    /**
     * Called when the user declines the invitation to join.
     */
    public void declineMeeting(MeetingInfo info);

    /**
     * Called when the user accepts the invitation to join.
     */
    public void acceptMeeting(MeetingInfo info);


}
