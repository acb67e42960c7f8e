package com.ibm.telephony.conferencing;

/**
 * Base of the ConferenceManager implementations.
 */
public abstract class AbstractConferenceManager implements ConferenceManager
{
}
