package com.pelrara.sametime.chatui;

import com.pelrara.sametime.core.types.STUser;

/**
 * What DefaultChatFactory keeps for an open join dialog: the meeting, who invited, and who to
 * tell the answer.
 */
class JoinDialogInfo {

    /**
     * Package fields, set once at creation and read by DefaultChatFactory when the join dialog is
     * answered.
     */
    MeetingInfo m_meetingInfo;
    STUser m_inviter;
    JoinMeetingListener m_listener;

    JoinDialogInfo(MeetingInfo meetingInfo, STUser inviter, JoinMeetingListener listener) {
        m_meetingInfo = meetingInfo;
        m_inviter = inviter;
        m_listener = listener;
    }
}
