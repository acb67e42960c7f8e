package com.pelrara.sametime.capability;

import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.types.STObject;

/**
 * A request from CapabilityComp to CapabilityImpl: set (1) or remove (11) an own capability,
 * subscribe to (2) or unsubscribe from (20) an own capability, subscribe to a user's (3) or a
 * group's (4) capability, unsubscribe from a user's (31) or group's (41) capability or from all of
 * a user's (30) or group's (40).
 */
class CapabilityImplEvent extends STEvent
{
	private int m_capabilityId;
	private byte[] m_value;
	private STObject m_userOrGroup;

	/**
	 * For an own-capability request that needs only the capability id; user or group stays null.
	 */
	CapabilityImplEvent(Object source, int id, int capabilityId) {
		super(source, id);
		m_capabilityId = capabilityId;
	}

	/**
	 * For setting an own capability, together with its value.
	 */
	CapabilityImplEvent(Object source, int id, int capabilityId, byte[] value) {
		this(source, id, capabilityId);
		m_value = value;
	}

	/**
	 * For dropping all of a user's or group's subscriptions; the capability id stays 0.
	 */
	CapabilityImplEvent(Object source, int id, STObject userOrGroup) {
		super(source, id);
		m_userOrGroup = userOrGroup;
	}

	/**
	 * For a single capability of one user or group.
	 */
	CapabilityImplEvent(Object source, int id, STObject userOrGroup, int capabilityId) {
		this(source, id, userOrGroup);
		m_capabilityId = capabilityId;
	}

	int getCapabilityId() {
		return m_capabilityId;
	}

	byte[] getValue() {
		return m_value;
	}

	STObject getUserOrGroup() {
		return m_userOrGroup;
	}
}
