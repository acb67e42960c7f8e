package com.pelrara.sametime.telephonymanager.config;

/**
 * Receives what STConfigurationReader reads from the Sametime cluster configuration.
 */
interface STConfigReaderListener
{
	/**
	 * Called for each server found, with its name and URL.
	 */
	public void gotNewServer(String serverName, String serverUrl);

	public void readConfigurationCompleted();

	public void readInitialConfigurationFailed(String serverName);
}
