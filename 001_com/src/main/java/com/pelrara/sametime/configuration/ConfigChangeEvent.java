package com.pelrara.sametime.configuration;

import com.pelrara.sametime.core.comparch.STEvent;

import java.util.Vector;

/**
 * Configuration attributes (ConfigAttribute) that were added, deleted and updated in one change.
 */
public class ConfigChangeEvent extends STEvent
{
	private Vector m_added;
	private Vector m_deleted;
	private Vector m_updated;

	/**
	 * The vectors are held as passed, not copied, so later changes to them show through the
	 * getters.
	 */
	public ConfigChangeEvent(Object source, int id, Vector added, Vector deleted, Vector updated)
	{
		super(source, id);
		m_added = added;
		m_deleted = deleted;
		m_updated = updated;
	}

	public Vector getAddedChanges()
	{
		return m_added;
	}
}
