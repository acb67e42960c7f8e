package com.pelrara.sametime.location;

import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.types.STUser;

/**
 * An event of the location service: the service unavailable (101) or available (102); the own
 * location changed (221), its change failed (220), removed (251) or its removal failed (252); a
 * watched user's location changed (300) or was removed (301); and the requests to set (22) or
 * remove (250) the own location and to watch (400) or stop watching (401) a user.
 */
public class LocationEvent extends STEvent
{
	/**
	 * A field that the constructor does not set stays null or 0.
	 */
	private Location m_location;
	private STUser m_user;
	private int m_reason;

	public LocationEvent(Object source, int id) {
		super(source, id);
	}

	public LocationEvent(Object source, int id, int reason) {
		super(source, id);
		m_reason = reason;
	}

	public LocationEvent(Object source, int id, Location location) {
		super(source, id);
		m_location = location;
	}

	public LocationEvent(Object source, int id, STUser user) {
		super(source, id);
		m_user = user;
	}

	public LocationEvent(Object source, int id, Location location, STUser user) {
		super(source, id);
		m_location = location;
		m_user = user;
	}

	/** LocationComp makes itself the source before it hands the event on. */
	void setSource(Object source) {
		this.source = source;
	}

	public Location getLocation() {
		return m_location;
	}

	public STUser getSTUser() {
		return m_user;
	}

	public int getReason() {
		return m_reason;
	}
}
