package com.pelrara.sametime.capability;

import com.pelrara.sametime.core.types.STObject;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The capability subscriptions: for each user or group (by id), the capability ids subscribed.
 */
class CapabilityIdTable
{
	/** STId -> ArrayList of Integer capability ids */
	private Hashtable m_table = new Hashtable();

	synchronized void subscribe(STObject userOrGroup, int capabilityId) {
		// Keyed by getId(), so objects with equal ids share one entry.
		ArrayList ids = (ArrayList) m_table.get(userOrGroup.getId());
		if (ids == null) {
			ids = new ArrayList();
			m_table.put(userOrGroup.getId(), ids);
		}
		// A duplicate subscription is ignored, so a single unsubscribe removes it.
		if (!ids.contains(new Integer(capabilityId))) {
			ids.add(new Integer(capabilityId));
		}
	}

	synchronized void unsubscribe(STObject userOrGroup, int capabilityId) {
		ArrayList ids = (ArrayList) m_table.get(userOrGroup.getId());
		if (ids != null) {
			// remove(Object) by value: the boxed Integer matches an equal id, not a list index.
			ids.remove(new Integer(capabilityId));
			if (ids.isEmpty()) {
				// Empty lists are dropped, so isSubscribed(userOrGroup) is true only while some id
				// remains.
				m_table.remove(userOrGroup.getId());
			}
		}
	}

	/** Drops all subscriptions of the user or group and returns their capability ids. */
	synchronized ArrayList unsubscribe(STObject userOrGroup) {
		ArrayList ids = (ArrayList) m_table.remove(userOrGroup.getId());
		// An empty list, never null, when nothing was subscribed.
		return ids != null ? ids : new ArrayList();
	}

	synchronized boolean isSubscribed(STObject userOrGroup, int capabilityId) {
		ArrayList ids = (ArrayList) m_table.get(userOrGroup.getId());
		return ids != null && ids.contains(new Integer(capabilityId));
	}

	synchronized boolean isSubscribed(STObject userOrGroup) {
		return m_table.containsKey(userOrGroup.getId());
	}

	/** Whether anyone is subscribed to the capability. */
	synchronized boolean isSubscribed(int capabilityId) {
		// Scans every entry, so the cost grows with the number of users and groups.
		for (Enumeration e = m_table.elements(); e.hasMoreElements();) {
			if (((ArrayList) e.nextElement()).contains(new Integer(capabilityId))) {
				return true;
			}
		}
		return false;
	}
}
