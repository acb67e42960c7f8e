/*
 * Keeps the session's member listener attached to users who enter, and purges users who leave from
 * the member and name stacks.
 */
package com.pelrara.sametime.appshare;

import com.pelrara.sametime.places.SectionAdapter;
import com.pelrara.sametime.places.SectionEvent;
import com.pelrara.sametime.places.UserInPlace;

public final class MemberSectionListener extends SectionAdapter
{
	public void usersEntered(SectionEvent event)
	{
		UserInPlace[] users = event.getUsers();
		for(int i = 0; i < users.length; i++)
		{
			users[i].addUserInPlaceListener(InputSession.getPlaceMemberListener(owner));
		}
	}

	/**
	 * A user can be pushed more than once, so every entry is removed and the status is refreshed
	 * after each removal. With [A, B, A], A leaving gives [B, A] and then [B], and the status
	 * becomes B's name.
	 */
	public void userLeft(SectionEvent event)
	{
		synchronized(InputSession.getMemberStack(owner))
		{
			int leaver = InputSession.getMemberStack(owner).indexOf(event.getUser());
			while(leaver != -1)
			{
				InputSession.getMemberStack(owner).removeElementAt(leaver);
				InputSession.getNameStack(owner).removeElementAt(leaver);
				InputSession.setStatus(owner, InputSession.getTopName(owner));
				leaver = InputSession.getMemberStack(owner).indexOf(event.getUser());
			}
		}
	}

	public MemberSectionListener(InputSession inputSession)
	{
		owner = inputSession;
	}

	private final InputSession owner;
}
