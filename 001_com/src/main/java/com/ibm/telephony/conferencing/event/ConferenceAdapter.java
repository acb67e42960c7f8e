/*
 * Gives ConferenceListener empty implementations, so subclasses override only the callbacks they
 * need.
 */
package com.ibm.telephony.conferencing.event;

public abstract class ConferenceAdapter implements ConferenceListener
{

	public void userRegistered(ConferenceEvent anEvent)
	{
	}

	public void userUnregistered(ConferenceEvent anEvent)
	{
	}
}
