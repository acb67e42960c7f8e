package com.pelrara.sametime.capability;

import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STComp;
import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STGroup;
import com.pelrara.sametime.core.types.STUser;

import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class defines the Capability component to be used on the client-side.
 */

public class CapabilityComp extends STComp implements CapabilityService {
	
	private Vector m_listeners = new Vector();
	CapabilityImpl m_impl = null;
	private Logger m_logger = Logger.getLogger("com.pelrara.sametime.capability");

	/**
	 * Constructs a CapabilityComp object and registers it with the session.
	 * 
	 * @param session
	 *            represents a valid CORE session.
	 * @exception DuplicateObjectException
	 */
	public CapabilityComp(STSession session) throws DuplicateObjectException {
		super("com.pelrara.sametime.capability.CapabilityComp", session);
		
		// Registration happens under this component's name. If a component of that name is already
		// registered, the constructor throws DuplicateObjectException.
		session.registerComponent(getName(), this);
		
		// The implementation is created only after registration has succeeded.
		m_impl = new CapabilityImpl(session);
	}

	/**
	 * Removes a CapabilitiesServiceListener. It will no longer receive
	 * notifications from the CapabilityService.
	 * 
	 * @param cl
	 *            CapabilitiesServiceListener.
	 */
	public void removeCapabilitiesServiceListener(CapabilitiesServiceListener cl) {
		// removeElement drops only the first occurrence; removing a listener that was never added
		// does nothing.
		if (m_listeners != null)
			m_listeners.removeElement(cl);
	}

	/**
	 * Registers a CapabilitiesServiceListener with the CapabilityService to
	 * receive CapabilityEvent notifications.
	 * 
	 * @param cl
	 *            CapabilitiesServiceListener.
	 */
	synchronized public void addCapabilitiesServiceListener(CapabilitiesServiceListener cl) {
		// Duplicates are not checked, so a listener added twice is notified twice for each event.
		if (m_listeners != null)
			m_listeners.addElement(cl);
	}

	/**
	 * Sets the capability for your own user, together with its data.
	 * 
	 * @param capabilityId
	 *            is the ID for the specific capability.
	 * @param data
	 *            is byte array to store the data for the capability.
	 */
	public void setMyCapability(int capabilityId, byte data[]) {
		// The level check avoids building the message string when FINER logging is off.
		if (m_logger.isLoggable(Level.FINER)) {
			msg("setMyCapability: " + capabilityId);
		}
		// The numeric codes (1, 11, 2, 20, 3, 31, 4, 30, 40, 41) tell the receiving implementation
		// which request this event carries; the sending method decides the code.
		sendEvent(new CapabilityImplEvent(this, 1, capabilityId, data));
	}

	/**
	 * Removes the capability for your own user.
	 * 
	 * @param capabilityId
	 *            is the ID for the specific capability.
	 */
	public void removeMyCapability(int capabilityId) {
		if (m_logger.isLoggable(Level.FINER)) {
			msg("removeMyCapability: " + capabilityId);
		}
		sendEvent(new CapabilityImplEvent(this, 11, capabilityId));
	}

	/**
	 * Subscribes to a specific capability of your own user.
	 * 
	 * @param capabilityId
	 *            the ID for the specific capability.
	 */
	public void subscribeToMyCapability(int capabilityId) {
		if (m_logger.isLoggable(Level.FINER)) {
			msg("subscribeToMyCapability(int capabilityId): " + capabilityId);
		}
		sendEvent(new CapabilityImplEvent(this, 2, capabilityId));
	}

	/**
	 * Mirror of subscribeToMyCapability().
	 * 
	 * @param capabilityId
	 *            is the ID for the specific capability.
	 */
	public void unSubscribeFromMyCapability(int capabilityId) {
		if (m_logger.isLoggable(Level.FINER)) {
			msg("unSubscribeToMyCapability(int capabilityId): " + capabilityId);
		}
		sendEvent(new CapabilityImplEvent(this, 20, capabilityId));
	}

	/**
	 * Register your interest in being informed when someone else's capability
	 * changes. Does nothing if the user is null.
	 * 
	 * @param user
	 *            is the STUser for the specific user.
	 * @param capabilityId
	 *            is the ID for the specific capability.
	 */
	public void subscribeToUserCapability(STUser user, int capabilityId) {
		if (m_logger.isLoggable(Level.FINER)) {
			msg("subscribeToCapability(STUser user, int capabilityId): " + user + " " + capabilityId);
		}
		// A null user is ignored, so no event is sent for it.
		if (user == null)
			return;
		sendEvent(new CapabilityImplEvent(this, 3, user, capabilityId));
	}

	/**
	 * Mirror of subscribeToUserCapability(). Does nothing if the user is null.
	 * 
	 * @param user
	 *            is the STUser for the specific user.
	 * @param capabilityId
	 *            is the ID for the specific capability.
	 */
	public void unSubscribeFromUserCapability(STUser user, int capabilityId) {
		if (m_logger.isLoggable(Level.FINER)) {
			msg("unSubscribeToCapability(STUser user, int capabilityId): " + user + " " + capabilityId);
		}
		if (user == null)
			return;
		sendEvent(new CapabilityImplEvent(this, 31, user, capabilityId));
	}

	/**
	 * Register your interest in being informed when a group's capability
	 * changes. Does nothing if the group is null.
	 * 
	 * @param group
	 *            is the STGroup for the specific group.
	 * @param capabilityId
	 *            is the ID for the specific capability.
	 */
	public void subscribeToGroupCapability(STGroup group, int capabilityId) {
		if (m_logger.isLoggable(Level.FINER)) {
			msg("subscribeToGroup(STGroup group, int capabilityId): " );
		}
		if (group == null)
			return;
		sendEvent(new CapabilityImplEvent(this, 4, group, capabilityId));
	}

	/**
	 * Unsubscribes from all capabilities of the given user.
	 * 
	 * @param user
	 *            is the STUser for the specific user.
	 */
	public void unSubscribeFromUser(STUser user) {
		// Unlike the capability-specific methods, this one sends the event even when user is null.
		sendEvent(new CapabilityImplEvent(this, 30, user));
	}

	/**
	 * Unsubscribes from all capabilities of the given group.
	 * 
	 * @param group
	 *            is the STGroup for the specific group.
	 */
	public void unSubscribeFromGroup(STGroup group) {
		sendEvent(new CapabilityImplEvent(this, 40, group));
	}

	/**
	 * Mirror of subscribeToGroupCapability().
	 * 
	 * @param group
	 *            is the STGroup for the specific group.
	 * @param capabilityId
	 *            is the ID for the specific capability.
	 */
	public void unSubscribeFromGroupCapability(STGroup group, int capabilityId) {
		sendEvent(new CapabilityImplEvent(this, 41, group,
				capabilityId));
	}

	/**
	 * Only CapabilityEvents reach the listeners; all other events go to the superclass.
	 */
	protected void processSTEvent(STEvent e) {
		if (e instanceof CapabilityEvent)
			notifyListeners((CapabilityEvent) e);
		else
			super.processSTEvent(e);
	}

	private void notifyListeners(CapabilityEvent e) {
		// The source is reset so listeners always see this component as the sender.
		e.setSource(this);
		Vector cl;
		synchronized (this) {
			// Listeners are copied under the lock, so listeners added or removed during dispatch
			// do not affect this pass.
			cl = (Vector) m_listeners.clone();
		}
		int size = cl.size();
		for (int i = 0; i < size; i++) {
			CapabilitiesServiceListener target = (CapabilitiesServiceListener) cl.get(i);
			// Event ids other than those listed are ignored.
			switch (e.getId()) {
			case 50:
				target.capabilityServiceAvailable(e);
				break;
			case 52:
				target.capabilityServiceUnavailable(e);
				break;
			case 54:
				target.capabilityChanged(e);
				break;
			case 58:
				target.capabilityRemoved(e);
				break;
			case 57:
				target.myCapabilityRemoveFailed(e);
				break;
			case 56:
				target.myCapabilitySetFailed(e);
				break;
			}
		}
	}

	private void msg(String s) {
		if (m_logger.isLoggable(Level.FINER)) {
			m_logger.logp(Level.FINER, this.getClass().getName(), "msg", "CapabilityComp: " + s);
		}
	}

}
