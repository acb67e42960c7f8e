package com.pelrara.sametime.generalawareness;

import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STComp;
import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STAttribute;
import com.pelrara.sametime.core.types.STObject;

import java.util.Vector;

/**
 * The general awareness component of a server application's session. Get it with
 * {@code session.getCompApi("com.pelrara.sametime.generalawareness.GeneralAwarenessComp")}.
 */
public class GeneralAwarenessComp extends STComp implements GeneralAwarenessService {

	private GeneralAwarenessImpl m_impl;

	private Vector m_listeners = new Vector();

	/**
	 * Registration under getName() comes last, so the component is fully built before the session
	 * can reach it.
	 */
	public GeneralAwarenessComp(STSession session) throws DuplicateObjectException {
		super("com.pelrara.sametime.generalawareness.GeneralAwarenessComp", session);
		m_impl = new GeneralAwarenessImpl(session);
		session.registerComponent(getName(), this);
	}

	/**
	 * Copy-on-write: the old Vector is replaced, never changed, so a dispatch already iterating
	 * keeps its unchanged snapshot.
	 */
	public synchronized void addGeneralAwarenessListener(GeneralAwarenessListener listener) {
		Vector v = (Vector)m_listeners.clone();
		v.addElement(listener);
		m_listeners = v;
	}

	public Integer changeAttr(STObject attrOwner, STAttribute attr) {
		// The caller matches this id against the AttributeEvent that answers it (id 3 or 4).
		Integer requestId = getUniqueId();
		sendEvent(new AttributeEvent(this, 1, requestId, attrOwner, attr));
		return requestId;
	}

	protected void processSTEvent(STEvent event) {
		if (event instanceof AttributeEvent || event instanceof GeneralAwarenessServiceEvent) {
			// Reads the field once and iterates that snapshot without taking a lock.
			Vector listeners = m_listeners;
			for (int i = 0; i < listeners.size(); i++) {
				GeneralAwarenessListener l = (GeneralAwarenessListener)listeners.elementAt(i);
				// Request ids 1 and 2 match no case, so listeners are never called for them.
				switch (event.getId()) {
				case GeneralAwarenessServiceEvent.SERVICE_AVAILABLE:
					l.serviceAvailable((GeneralAwarenessServiceEvent)event);
					break;
				case GeneralAwarenessServiceEvent.SERVICE_UNAVAILABLE:
					l.serviceUnavailable((GeneralAwarenessServiceEvent)event);
					break;
				case 3:
					l.attrChanged((AttributeEvent)event);
					break;
				case 4:
					l.changeAttrFailed((AttributeEvent)event);
					break;
				case 5:
					l.attrRemoved((AttributeEvent)event);
					break;
				case 6:
					l.removeAttrFailed((AttributeEvent)event);
					break;
				}
			}
		} else {
			// Other events are left to STComp's handling.
			super.processSTEvent(event);
		}
	}
}
