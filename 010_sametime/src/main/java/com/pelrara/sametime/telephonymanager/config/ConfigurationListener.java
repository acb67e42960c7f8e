package com.pelrara.sametime.telephonymanager.config;

/**
 * Told by ConfigurationManager when the list of Sametime servers has been read, or could not be.
 */
public interface ConfigurationListener
{
	public void readConfigurationCompleted();

	/**
	 * Reports a failure of the first configuration read, with its description.
	 */
	public void readInitialConfigurationFailed(String description);
}
