/*
 * Event raised by a section. Each constructor fills only the fields for its kind of event and
 * asserts that the id fits: a failure reason for the allowed-users failures, place and section ids
 * with users for ids 1 and 2, a single leaving user, or an array of entering users. Getters for
 * fields that a given constructor left unset return null or zero. getSection returns the source
 * only when it is a Section.
 */
package com.pelrara.sametime.places;

import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.util.Debug;

public class SectionEvent extends PlacesEvent
{
	private Integer sectionId;
	private Integer placeId;

	private int reason;

	private UserInPlace user;

	private STUser[] stUsers;
	private UserInPlace[] users;

	public static final int REMOVE_ALLOWED_USERS_FAILED = -2147483644;
	public static final int ADD_ALLOWED_USERS_FAILED = -2147483645;
	public static final int USER_LEFT = -2147483646;
	public static final int USERS_ENTERED = -2147483647;


	public Section getSection()
	{
		// Get the section that caused this event.
		Object o = getSource();
		return (o instanceof Section) ? (Section)o : null;
	} // getSection() method

	Integer getPlaceId()
	{
		return placeId;
	}

	Integer getSectionId()
	{
		return sectionId;
	}

	public int getReason()
	{
		return reason;
	}

	public UserInPlace getUser()
	{
		return user;
	}

	STUser[] getStUsers()
	{
		return stUsers;
	}

	SectionEvent(Object source, int id, int reason)
	{
		super(source, id);
		Debug.assert_((id == ADD_ALLOWED_USERS_FAILED) || (id == REMOVE_ALLOWED_USERS_FAILED));
		this.reason = reason;
	}

	SectionEvent(Object source, int id, Integer placeId, Integer sectionId, STUser[] users)
	{
		super(source, id);
		// Ids 1 and 2 are plain numbers, kept apart from the named constants, which are all
		// negative.
		Debug.assert_((id == 1) || (id == 2));
		this.placeId = placeId;
		this.sectionId = sectionId;
		this.stUsers = users;
	}

	// USER_LEFT.
	SectionEvent(Object source, int id, UserInPlace user)
	{
		super(source, id);
		Debug.assert_(id == USER_LEFT);
		this.user = user;
	}


	SectionEvent(Object source, int id, UserInPlace[] users)
	{
		super(source, id);
		Debug.assert_(id == USERS_ENTERED);
		this.users = users;
	}


	public UserInPlace[] getUsers()
	{
		return users;
	}




}
