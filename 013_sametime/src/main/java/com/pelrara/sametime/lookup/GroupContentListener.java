package com.pelrara.sametime.lookup;

import java.util.EventListener;

/**
 * Receives the results of a GroupContentGetter.
 */
public interface GroupContentListener extends EventListener
{
	/**
	 * Called when a query returns the group's members.
	 */
	public void groupContentQueried(GroupContentEvent event);

	/**
	 * Called when a query for a group's members fails.
	 */
	public void queryGroupContentFailed(GroupContentEvent event);
}
