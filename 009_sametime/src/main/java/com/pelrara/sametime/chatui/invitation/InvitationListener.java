package com.pelrara.sametime.chatui.invitation;

/**
 * Told when an invitation to a meeting arrives.
 */
public interface InvitationListener {

    /**
     * Called once for each invitation that arrives.
     */
    public void invitedToMeeting(Invitation invitation, boolean needResponse);
}
