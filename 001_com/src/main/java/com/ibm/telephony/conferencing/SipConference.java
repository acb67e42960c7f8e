package com.ibm.telephony.conferencing;

import com.ibm.telephony.conferencing.event.ConferenceResponseHandler;

/**
 * A conference whose users may join over SIP through a multipoint control unit.
 */
public interface SipConference extends Conference
{
	/**
	 * SIP URI of the multipoint control unit that users join through.
	 */
	public String getSipMcuUri();

	/**
	 * Like registerUser, with the SIP URI the user joins from.
	 */
	public void registerUserSip(String name, String displayName, String pin, String sipUri, ConferenceResponseHandler handler);
}
