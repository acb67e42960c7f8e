package com.pelrara.sametime.telephonymanager.publishing;

/**
 * Publishes the telephony status and attributes of one user on the Sametime servers.
 */
public interface PublishingUser
{
	public void setTelephonyStatus(int telephonyStatus);

	/**
	 * Removes only the telephony status attribute; other attributes stay.
	 */
	public void removeTelephonyStatus();

	public void setUserAttribute(int key, String value);

	public void removeUserAttribute(int key);

	public void cleanup();
}
