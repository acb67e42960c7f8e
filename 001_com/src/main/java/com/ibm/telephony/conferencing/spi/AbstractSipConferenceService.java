/*
 * Extends the conference service base with two abstract SIP request hooks and an untyped SIP
 * factory holder. One hook registers a user with a registration URL and script; the other dials
 * with media flags. Subclasses read the factory through the getter.
 */
package com.ibm.telephony.conferencing.spi;

import com.ibm.telephony.conferencing.ConferenceException;
import com.ibm.telephony.conferencing.Login;
import com.ibm.telephony.conferencing.event.ConferenceResponseHandler;

public abstract class AbstractSipConferenceService extends AbstractConferenceService {
	/**
	 * A SIP factory. 
	 */
	private Object sipFactory;
	
	// Create a new instance. 
	public AbstractSipConferenceService() {
		super();
	}
	
	/**
	 * The argument after the PIN here is the registration URL, with the script after it.
	 * ConferenceServiceRequests declares a method of the same name and parameter types in the
	 * opposite order.
	 */
	public abstract void processRegisterUserSip(Login login, String conferenceId, String userName, String pinCode, String registrationURL,
			String script, ConferenceResponseHandler responseHandler) throws ConferenceException;
			
	/**
	 * @see ConferenceServiceRequests
	 */
	public abstract void processDialExtended(DefaultUser user, String address, String displayName,
			int mediaFlags, ConferenceResponseHandler responseHandler) throws ConferenceException;
	
	public Object getSipFactory() {
		return sipFactory;
	}

	public void setSipFactory(Object sipFactory) {
		this.sipFactory = sipFactory;
	}
}
