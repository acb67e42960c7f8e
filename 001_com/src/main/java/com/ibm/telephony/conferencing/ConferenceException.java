package com.ibm.telephony.conferencing;

/**
 * Thrown when a conferencing request cannot be accepted.
 */
public class ConferenceException extends Exception
{
	/**
	 * The message is the reason the request was refused, as returned by getMessage.
	 */
	public ConferenceException(String message)
	{
		super(message);
	}
}
