package com.pelrara.sametime.chatui.invitation;

import com.pelrara.sametime.core.types.STUser;

/**
 * Told when an Inviter's invitation fails for a user: the user declined, or runs a client too
 * old for the invitation.
 */
public interface InviterListener {

    /**
     * reason is a code carried with the decline; its values are not defined here.
     */
    public void invitationDeclined(Inviter inviter, STUser invitee, int reason);

    public void invitationToOldClient(Inviter inviter, STUser invitee);
}
