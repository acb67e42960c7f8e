package com.pelrara.sametime.capability;

import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.types.STGroup;
import com.pelrara.sametime.core.types.STUser;

/**
 * An event of the capability service: available (50) or unavailable (52); a watched user's
 * capability changed (54) or was removed (58), with the group the user was watched through;
 * setting (56) or removing (57) an own capability failed.
 */
public class CapabilityEvent extends STEvent
{
	private STUser m_user;
	private STGroup m_group;
	private int m_capabilityId;
	private Capability[] m_capabilities;
	private int m_reason;

	/**
	 * For service available or unavailable; all other fields stay null or 0.
	 */
	public CapabilityEvent(Object source, int id) {
		super(source, id);
	}

	/**
	 * For a failed set or remove of an own capability; user, group and values stay null.
	 */
	public CapabilityEvent(Object source, int id, int capabilityId, int reason) {
		super(source, id);
		m_capabilityId = capabilityId;
		m_reason = reason;
	}

	public CapabilityEvent(Object source, int id, STUser user, STGroup group, int capabilityId) {
		super(source, id);
		m_user = user;
		m_group = group;
		m_capabilityId = capabilityId;
	}

	/**
	 * For a changed capability, with each login's value; the constructor above leaves
	 * getCapabilities null, as for a removal.
	 */
	public CapabilityEvent(Object source, int id, STUser user, STGroup group, int capabilityId,
			Capability[] capabilities) {
		this(source, id, user, group, capabilityId);
		m_capabilities = capabilities;
	}

	/** CapabilityComp makes itself the source before it hands the event on. */
	void setSource(Object source) {
		this.source = source;
	}

	public STUser getUser() {
		return m_user;
	}

	public STGroup getGroup() {
		return m_group;
	}

	public int getCapabilityId() {
		return m_capabilityId;
	}

	public Capability[] getCapabilities() {
		return m_capabilities;
	}

	public int getReason() {
		return m_reason;
	}
}
