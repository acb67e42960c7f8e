package com.ibm.telephony.conferencing.spi.event;

/**
 * Adapter class to handle events send from the ConferenceService.
 */
public abstract class ConferenceServiceAdapter
	implements ConferenceServiceListener {

	/**
	 * @see com.ibm.telephony.conferencing.spi.event.ConferenceServiceListener#serviceAvailable(com.ibm.telephony.conferencing.spi.event.ConferenceServiceEvent)
	 */
	public void serviceAvailable(ConferenceServiceEvent event) {

	}

	/**
	 * @see com.ibm.telephony.conferencing.spi.event.ConferenceServiceListener#serviceUnavailable(com.ibm.telephony.conferencing.spi.event.ConferenceServiceEvent)
	 */
	public void serviceUnavailable(ConferenceServiceEvent event) {

	}
}
