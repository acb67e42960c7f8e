/*
 * Forwards conference invitations from the conference adapter to the owning InvitationManager,
 * passing every argument through unchanged; the adapter's other conference callbacks are not
 * overridden.
 */
package com.pelrara.sametime.chatui.invitation;

import com.pelrara.sametime.conf.ConfAdapter;
import com.pelrara.sametime.conf.ConfInfo;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.types.STUserInstance;

class InvitationConfListener extends ConfAdapter
{

	InvitationConfListener(InvitationManager invitationmanager)
	{
		manager = invitationmanager;
	}

	public void invitedToConference(Integer integer, ConfInfo confinfo, STUserInstance stuserinstance, EncLevel encLevel, boolean flag, String s)
	{
		manager.invitedToConference(integer, confinfo, stuserinstance, encLevel, flag, s);
	}

	/**
	 * Set once in the constructor and used as the target for each forwarded invitation.
	 */
	final InvitationManager manager;
}
