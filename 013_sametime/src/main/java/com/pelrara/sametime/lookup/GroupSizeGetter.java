package com.pelrara.sametime.lookup;

import com.pelrara.sametime.core.types.STId;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Queries the sizes of directory groups. Results come to the GroupSizeListeners as
 * GroupContentEvents whose source is this getter.
 */
public class GroupSizeGetter
{
	private LookupComp m_comp;
	private Vector m_listeners = new Vector();

	GroupSizeGetter(LookupComp comp) {
		m_comp = comp;
	}

	public synchronized void addGroupSizeListener(GroupSizeListener l) {
		Vector v = (Vector) m_listeners.clone();
		v.addElement(l);
		m_listeners = v;
	}

	public synchronized void removeGroupSizeListener(GroupSizeListener l) {
		Vector v = (Vector) m_listeners.clone();
		v.removeElement(l);
		m_listeners = v;
	}

	public void queryGroupsSize(STId[] groups) {
		m_comp.getGroupsSize(groups, this);
	}

	void groupsSizeQueried(GroupContentEvent event) {
		event.setSource(this);
		for (Enumeration e = m_listeners.elements(); e.hasMoreElements();) {
			((GroupSizeListener) e.nextElement()).groupsSizeQueried(event);
		}
	}

	void queryGroupsSizeFailed(GroupContentEvent event) {
		event.setSource(this);
		for (Enumeration e = m_listeners.elements(); e.hasMoreElements();) {
			((GroupSizeListener) e.nextElement()).queryGroupsSizeFailed(event);
		}
	}
}
