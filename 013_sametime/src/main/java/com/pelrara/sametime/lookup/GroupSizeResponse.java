package com.pelrara.sametime.lookup;

import com.pelrara.sametime.core.types.STId;

/**
 * The size of one directory group.
 */
public class GroupSizeResponse
{
	private STId m_groupId;
	/**
	 * The count as the service sent it; it is not checked here.
	 */
	private int m_size;

	GroupSizeResponse(STId groupId, int size) {
		m_groupId = groupId;
		m_size = size;
	}

	public STId getGroupId() {
		return m_groupId;
	}

	public int getSize() {
		return m_size;
	}
}
