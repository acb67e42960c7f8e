package com.pelrara.sametime.lookup;

import com.pelrara.sametime.core.types.STGroup;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Queries the members of directory groups. Results come to the GroupContentListeners as
 * GroupContentEvents whose source is this getter.
 */
public class GroupContentGetter
{
	private LookupComp m_comp;
	private Vector m_listeners = new Vector();

	GroupContentGetter(LookupComp comp) {
		m_comp = comp;
	}

	public synchronized void addGroupContentListener(GroupContentListener l) {
		// Copy-on-write: the list is replaced rather than changed, so a dispatch already iterating
		// keeps its old copy.
		Vector v = (Vector) m_listeners.clone();
		v.addElement(l);
		m_listeners = v;
	}

	public synchronized void removeGroupContentListener(GroupContentListener l) {
		Vector v = (Vector) m_listeners.clone();
		v.removeElement(l);
		m_listeners = v;
	}

	public void queryGroupContent(STGroup group) {
		// Returns at once; the outcome comes later through groupContentQueried or
		// queryGroupContentFailed.
		m_comp.getGroupContent(group, this);
	}

	void groupContentQueried(GroupContentEvent event) {
		event.setSource(this);
		// Iterates the list as it stood when the call began, without holding the lock.
		for (Enumeration e = m_listeners.elements(); e.hasMoreElements();) {
			((GroupContentListener) e.nextElement()).groupContentQueried(event);
		}
	}

	void queryGroupContentFailed(GroupContentEvent event) {
		event.setSource(this);
		for (Enumeration e = m_listeners.elements(); e.hasMoreElements();) {
			((GroupContentListener) e.nextElement()).queryGroupContentFailed(event);
		}
	}
}
