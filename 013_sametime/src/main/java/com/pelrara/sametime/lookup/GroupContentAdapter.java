package com.pelrara.sametime.lookup;

/**
 * A GroupContentListener that ignores every event; extend it to handle only some.
 */
public class GroupContentAdapter implements GroupContentListener
{
	/**
	 * Does nothing; override only the events of interest.
	 */
	public void groupContentQueried(GroupContentEvent event) {}

	public void queryGroupContentFailed(GroupContentEvent event) {}
}
