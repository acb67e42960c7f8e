/*
 * Relays each data message that arrives on an IM to InvitationManager.handleImInvitation; other IM
 * callbacks keep the adapter's handlers.
 */
package com.pelrara.sametime.chatui.invitation;

import com.pelrara.sametime.im.ImAdapter;
import com.pelrara.sametime.im.ImEvent;

class InvitationImListener extends ImAdapter
{

	public void dataReceived(ImEvent imevent)
	{
		manager.handleImInvitation(imevent);
	}

	InvitationImListener(InvitationManager invitationmanager)
	{
		manager = invitationmanager;
	}

	final InvitationManager manager;
}
