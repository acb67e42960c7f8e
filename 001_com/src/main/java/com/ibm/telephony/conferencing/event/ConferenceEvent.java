package com.ibm.telephony.conferencing.event;

import com.ibm.telephony.conferencing.User;
import java.util.EventObject;

/**
 * Tells ConferenceListeners that a user registered with (type 2) or unregistered from (type 3)
 * the source conference.
 */
public class ConferenceEvent extends EventObject
{
	private int type = 0;
	private User user = null;

	/**
	 * type is 2 for a registration and 3 for an unregistration; source is the conference.
	 */
	public ConferenceEvent(int type, User user, Object source)
	{
		super(source);
		this.type = type;
		this.user = user;
	}

	public int getType()
	{
		return type;
	}

	public User getUser()
	{
		return user;
	}

	public String toString()
	{
		return "Type: " + type + " User: " + user;
	}
}
