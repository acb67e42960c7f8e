/*
 * Declares the handlers that carry out conference service requests. These cover conference
 * lifecycle by place id, user registration, conference control, per-user dialing and
 * disconnection, property setting, media control and timeout errors. Each method takes a
 * ConferenceResponseHandler and may throw ConferenceException. The conference-scoped and
 * user-scoped methods take the DefaultConference and DefaultUser classes rather than the
 * Conference and User interfaces that ConferenceService uses.
 */
package com.ibm.telephony.conferencing.spi;

import com.ibm.telephony.conferencing.ConferenceException;
import com.ibm.telephony.conferencing.Login;
import com.ibm.telephony.conferencing.Property;
import com.ibm.telephony.conferencing.event.ConferenceResponseHandler;

import java.util.List;

/**
 * request methods of ConferenceService
 */

public interface ConferenceServiceRequests {

	void processValidateConference(Login login, String place_id, ConferenceResponseHandler responseHandler) throws ConferenceException;
	void processCreateConference(Login login, String place_id, ConferenceResponseHandler responseHandler) throws ConferenceException;
	void processEditConference(Login login, String place_id, String desc, ConferenceResponseHandler responseHandler) throws ConferenceException;
	void processDeleteConference(Login Login, String place_id, ConferenceResponseHandler responseHandler) throws ConferenceException;

	void processRegisterUser(Login login, String place_id, String userName, String pinCode, String registrationURL, ConferenceResponseHandler responseHandler)  throws ConferenceException;
	/**
	 * Here the script comes before the address. AbstractSipConferenceService declares a method
	 * with this name and the same parameter types but puts the URL before the script, so check
	 * argument order against the implementer.
	 */
	void processRegisterUserSip(Login login, String place_id, String name, String pin, String script, String address, ConferenceResponseHandler responseHandler) throws ConferenceException;
	void processUnregisterUser(Login login, String place_id, String userName, ConferenceResponseHandler responseHandler)  throws ConferenceException;

	/**
	 * valid_participants is a raw List, so its element type is fixed only by what callers put in
	 * it.
	 */
	void processStartConferenceControl(Login login, String place_id, List valid_participants, ConferenceResponseHandler responseHandler)  throws ConferenceException;
	void processStopConferenceControl(DefaultConference conference, ConferenceResponseHandler responseHandler)  throws ConferenceException;
	void processSetConferenceProperty(DefaultConference conference, Property property, ConferenceResponseHandler responseHandler) throws ConferenceException;

	// Dialing and disconnecting. 
	void processDial(DefaultUser user, String dialString, String supplementaryDialString, ConferenceResponseHandler responseHandler)  throws ConferenceException;
	/**
	 * Unlike ConferenceService.dialExtended, the second argument is named place_id and there is no
	 * script argument.
	 */
	void processDialExtended(DefaultUser user, String place_id, String dialString, int mediaFlags, ConferenceResponseHandler responseHandler)  throws ConferenceException;
	void processAssociate(DefaultUser user, DefaultUser associatedUser, ConferenceResponseHandler responseHandler)  throws ConferenceException;
	void processDisconnectUser(DefaultUser user, ConferenceResponseHandler responseHandler)  throws ConferenceException;
	void processSetUserProperty(DefaultUser user, Property property, ConferenceResponseHandler responseHandler) throws ConferenceException;

	// Stop, Start, etc. 
	void processMediaControl(DefaultUser user, int mediaType, int control, ConferenceResponseHandler responseHandler) throws ConferenceException;

	/**
	 * This is the only request with no login, conference or user argument, so an implementation
	 * has only the response handler to act on.
	 */
	void processTimeoutError(ConferenceResponseHandler responseHandler) throws ConferenceException;
}
