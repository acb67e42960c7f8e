package com.pelrara.sametime.wih;

import com.pelrara.sametime.community.Channel;
import com.pelrara.sametime.core.types.STUserInstance;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A who-is-here place that the local user is in: its channel and the users in it under the short
 * client ids that the place's messages carry.
 */
class WihPlace {

	private Channel m_channel;
	private final Integer m_placeId;
	private final WihInfo m_placeInfo;
	/** client id (Short) -> STUserInstance */
	private final Hashtable m_users = new Hashtable();

	WihPlace(Channel channel, Integer placeId, WihInfo placeInfo) {
		m_channel = channel;
		m_placeId = placeId;
		m_placeInfo = placeInfo;
	}

	Channel getChannel() {
		return m_channel;
	}

	/** Puts the channel that re-enters the place in place of the one that was lost. */
	void replaceChannel(Channel channel) {
		m_channel = channel;
	}

	Integer getPlaceId() {
		return m_placeId;
	}

	WihInfo getPlaceInfo() {
		return m_placeInfo;
	}

	void addUser(short clientId, STUserInstance user) {
		// The id is boxed as a Short key, so equal ids find the same entry; a repeated id replaces
		// the earlier user.
		m_users.put(new Short(clientId), user);
	}

	STUserInstance getUser(short clientId) {
		// Null for a client id that is not in the place.
		return (STUserInstance) m_users.get(new Short(clientId));
	}

	STUserInstance removeUser(short clientId) {
		return (STUserInstance) m_users.remove(new Short(clientId));
	}

	Enumeration getUsers() {
		// Enumerates a copy, so callers may add or remove users while iterating.
		return ((Hashtable) m_users.clone()).elements();
	}

	void clear() {
		// Removes only the users; the channel, place id and info stay.
		m_users.clear();
	}
}
