package com.pelrara.sametime.lookup;

import com.pelrara.sametime.core.types.STObject;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Resolves names to users and groups through the lookup service, with the matching options it was
 * created with. Results come to the ResolveListeners as ResolveEvents whose source is this
 * resolver.
 */
public class Resolver
{
	private LookupComp m_comp;
	private boolean m_onlyUnique;
	private boolean m_exhaustiveLookup;
	private boolean m_resolveUsers;
	private boolean m_resolveGroups;
	private Vector m_listeners = new Vector();

	/**
	 * The options stay fixed for the life of this resolver; every resolve call uses them.
	 */
	Resolver(LookupComp comp, boolean onlyUnique, boolean exhaustiveLookup,
			 boolean resolveUsers, boolean resolveGroups) {
		m_comp = comp;
		m_onlyUnique = onlyUnique;
		m_exhaustiveLookup = exhaustiveLookup;
		m_resolveUsers = resolveUsers;
		m_resolveGroups = resolveGroups;
	}

	public synchronized void addResolveListener(ResolveListener l) {
		Vector v = (Vector) m_listeners.clone();
		v.addElement(l);
		m_listeners = v;
	}

	public synchronized void removeResolveListener(ResolveListener l) {
		Vector v = (Vector) m_listeners.clone();
		v.removeElement(l);
		m_listeners = v;
	}

	public void resolve(String name) {
		// A single name travels as a one-element array.
		resolve(new String[] { name });
	}

	public void resolve(String[] names) {
		// Returns at once; each name's outcome comes later through resolved, resolveConflict or
		// resolveFailed.
		m_comp.resolveNames(names, m_onlyUnique, m_exhaustiveLookup, m_resolveUsers, m_resolveGroups, this);
	}

	void resolved(String name, STObject match) {
		dispatch(new ResolveEvent(this, ResolveEvent.NAMES_RESOLVED, name, match));
	}

	void resolveConflict(String name, STObject[] matches) {
		dispatch(new ResolveEvent(this, ResolveEvent.NAMES_RESOLVED_CONFLICT, name, matches));
	}

	void resolveFailed(String[] names, int reason) {
		// One event covers all the names that failed, with one reason for them all.
		dispatch(new ResolveEvent(this, ResolveEvent.RESOLVE_NAMES_FAILED, names, reason));
	}

	private void dispatch(ResolveEvent event) {
		// Iterates the copy-on-write list as it stood when dispatch began.
		for (Enumeration e = m_listeners.elements(); e.hasMoreElements();) {
			ResolveListener l = (ResolveListener) e.nextElement();
			switch (event.getId()) {
			case ResolveEvent.NAMES_RESOLVED:
				l.resolved(event);
				break;
			case ResolveEvent.NAMES_RESOLVED_CONFLICT:
				l.resolveConflict(event);
				break;
			// Every id other than the two above, including RESOLVE_NAMES_FAILED, counts as a
			// failure.
			default:
				l.resolveFailed(event);
			}
		}
	}
}
