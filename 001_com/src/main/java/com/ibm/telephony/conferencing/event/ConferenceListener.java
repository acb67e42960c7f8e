/*
 * Callbacks for when a user registers with a conference or unregisters from it.
 */
package com.ibm.telephony.conferencing.event;

public interface ConferenceListener
{
	public void userRegistered(ConferenceEvent anEvent);

	public void userUnregistered(ConferenceEvent anEvent);
}
