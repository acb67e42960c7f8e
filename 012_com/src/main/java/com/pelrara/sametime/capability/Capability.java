package com.pelrara.sametime.capability;

import com.pelrara.sametime.core.types.STLoginId;

/**
 * One login's value of a capability.
 */
public class Capability
{
	private STLoginId m_loginId;
	private byte[] m_value;

	public Capability(STLoginId loginId, byte[] value) {
		m_loginId = loginId;
		m_value = value;
	}

	public STLoginId getLoginId() {
		return m_loginId;
	}

	/**
	 * Returns the stored array itself; writes through it change this capability.
	 */
	public byte[] getValue() {
		return m_value;
	}
}
