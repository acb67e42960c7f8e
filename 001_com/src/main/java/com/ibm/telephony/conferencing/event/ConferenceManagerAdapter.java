/*
 * Gives ConferenceManagerListener empty implementations of managerAvailable and
 * managerUnavailable, so subclasses can override just one.
 */
package com.ibm.telephony.conferencing.event;

public abstract class ConferenceManagerAdapter implements ConferenceManagerListener
{

	public void managerAvailable(ConferenceManagerEvent evt)
	{
	}

	public void managerUnavailable(ConferenceManagerEvent evt)
	{
	}
}
