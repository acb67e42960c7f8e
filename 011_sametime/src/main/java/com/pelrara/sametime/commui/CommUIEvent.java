/*
 * The event passed to CommUIListeners after a name lookup. Success carries the resolved user and
 * failure a reason code, and both carry the name. Each package-private constructor asserts its
 * matching id, so the field it leaves unset stays null or 0.
 */
package com.pelrara.sametime.commui;

import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.util.Debug;

public class CommUIEvent extends STEvent
{
	private String name;
	private int reason;
	private STUser user;
	public static int RESOLVE_FAILURE = 2;
	public static int RESOLVE_SUCCESS = 1;

	public String getName()
	{
		return name;
	}

	public int getReason()
	{
		return reason;
	}

	public STUser getUser()
	{
		return user;
	}

	CommUIEvent(Object source, int id, String name, int reason)
	{
		super(source, id);
		Debug.assert_(id == RESOLVE_FAILURE);
		this.name = name;
		this.reason = reason;
	}

	CommUIEvent(Object source, int id, String name, STUser user)
	{
		super(source, id);
		Debug.assert_(id == RESOLVE_SUCCESS);
		this.name = name;
		this.user = user;
	}
}
