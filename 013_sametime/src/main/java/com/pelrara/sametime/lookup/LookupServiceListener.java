package com.pelrara.sametime.lookup;

import java.util.EventListener;

/**
 * Learns when the lookup service becomes available.
 */
public interface LookupServiceListener extends EventListener
{
	/**
	 * Called once the lookup service can accept requests.
	 */
	public void serviceAvailable(LookupEvent event);
}
