package com.pelrara.sametime.conf;

import com.pelrara.sametime.core.types.STLoginId;

import java.util.Hashtable;

/**
 * Per conference, the login ids of its members under the short user ids that the conference
 * messages carry.
 */
class ConfsTable {

	/** conference id (Integer) -> Hashtable of user id (Short) -> STLoginId */
	private final Hashtable m_confs = new Hashtable();

	/**
	 * All methods lock this table, so the check-then-create of a conference's inner table is
	 * atomic. A repeated userId replaces the earlier login id.
	 */
	synchronized void put(Integer confId, short userId, STLoginId loginId) {
		Hashtable users = (Hashtable) m_confs.get(confId);
		if (users == null) {
			users = new Hashtable();
			m_confs.put(confId, users);
		}
		// Hashtable rejects null, so a null confId or loginId throws NullPointerException. The
		// short is boxed the same way in get and remove so the keys are equal.
		users.put(new Short(userId), loginId);
	}

	/** @return the login id, or null if the user is not known in the conference */
	synchronized STLoginId get(Integer confId, short userId) {
		Hashtable users = (Hashtable) m_confs.get(confId);
		return users == null ? null : (STLoginId) users.get(new Short(userId));
	}

	/** @return the login id removed, or null if the user was not known in the conference */
	synchronized STLoginId remove(Integer confId, short userId) {
		Hashtable users = (Hashtable) m_confs.get(confId);
		// Removing the last user leaves an empty inner table for that conference.
		return users == null ? null : (STLoginId) users.remove(new Short(userId));
	}
}
