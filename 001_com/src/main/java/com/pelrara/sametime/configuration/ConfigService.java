package com.pelrara.sametime.configuration;

/**
 * The configuration service of a session: reports changes of the server configuration directories
 * a client subscribes to.
 */
public interface ConfigService
{
	/**
	 * Changes under the directory are then reported through onConfigChanged.
	 */
	public void subscribe(String directory);

	public void addConfigServiceListener(ConfigServiceListener listener);

	public void removeConfigServiceListener(ConfigServiceListener listener);
}
