package com.pelrara.sametime.configuration;

import java.util.EventListener;

/**
 * Told when the configuration service comes up or goes down, and of configuration changes.
 */
public interface ConfigServiceListener extends EventListener
{
	public void onServiceAvailable(ConfigServiceEvent event);

	public void onServiceUnavailable(ConfigServiceEvent event);

	/**
	 * The event lists the attributes added, deleted and updated in one change.
	 */
	public void onConfigChanged(ConfigChangeEvent event);
}
