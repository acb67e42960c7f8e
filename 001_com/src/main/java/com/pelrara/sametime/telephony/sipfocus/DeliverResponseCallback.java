package com.pelrara.sametime.telephony.sipfocus;

import com.ibm.telephony.conferencing.event.ConferenceResponseHandler;

/**
 * A state change callback that keeps the handler to which a conference
 * response is delivered.
 * 
 */
public abstract class DeliverResponseCallback implements StateChangeCallback {
	/**
	 * Handler that receives the response once the awaited state change happens.
	 */
	protected ConferenceResponseHandler listener;

	protected DeliverResponseCallback(ConferenceResponseHandler listener) {
		this.listener = listener;
	}

}
