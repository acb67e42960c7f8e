package com.pelrara.sametime.lookup;

import java.util.EventListener;

/**
 * Receives the results of a GroupSizeGetter.
 */
public interface GroupSizeListener extends EventListener
{
	public void groupsSizeQueried(GroupContentEvent event);

	public void queryGroupsSizeFailed(GroupContentEvent event);
}
