package com.ibm.telephony.conferencing.event;

import java.util.EventListener;

/**
 * The ConferenceManagerListener interface defines the facility
 * by which the client can receive asynchronous notifications
 * of some state change.  For example, a change in availability
 * of a service provider.
 *
 */
public interface ConferenceManagerListener extends EventListener
{

	/**
	 * This is invoked to notify of the availability of the
	 * associated ConferenceManager.
	 */
	public void managerAvailable(ConferenceManagerEvent evt);

	/**
	 * This is invoked to notify of the loss of the associated
	 * ConferenceManager.
	 */
	public void managerUnavailable(ConferenceManagerEvent evt);
}
