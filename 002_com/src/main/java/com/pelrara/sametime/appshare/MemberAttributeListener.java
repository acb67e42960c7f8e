package com.pelrara.sametime.appshare;

import com.pelrara.sametime.core.types.STAttribute;
import com.pelrara.sametime.places.PlaceMember;
import com.pelrara.sametime.places.PlaceMemberEvent;
import com.pelrara.sametime.places.UserInPlaceAdapter;

public final class MemberAttributeListener extends UserInPlaceAdapter
{
	public void attributeChanged(PlaceMemberEvent event)
	{
		STAttribute attribute = event.getAttribute();
		if(attribute.getKey() != 15)
		{
			return;
		}
		PlaceMember user = event.getPlaceMember();
		// The text is a one-digit code, one separator, then the name. For example, "1;a. b. "
		// gives code 1 and name "a. b. ". Codes 1 and 3 push a user, which may be pushed again.
		// Codes 0 and 2, and 4 (sent by a session disposed while active), remove only that user's
		// oldest entry. Other codes leave both stacks unchanged.
		int interpretedType = Integer.parseInt(attribute.getString().substring(0, 1));
		String interpretedName = attribute.getString().substring(2);
		int idx = 0;
		synchronized(InputSession.getMemberStack(owner))
		{
			switch(interpretedType)
			{
				case 0:
				case 2:
				case 4:
					idx = InputSession.getMemberStack(owner).indexOf(user);
					if(idx != -1)
					{
						InputSession.getMemberStack(owner).removeElementAt(idx);
						InputSession.getNameStack(owner).removeElementAt(idx);
					}
					break;

				case 1:
				case 3:
					InputSession.getMemberStack(owner).push(user);
					InputSession.getNameStack(owner).push(interpretedName);
					break;
			}
			InputSession.setStatus(owner, InputSession.getTopName(owner));
		}
	}

	public MemberAttributeListener(InputSession inputSession)
	{
		owner = inputSession;
	}

	private final InputSession owner;
}
