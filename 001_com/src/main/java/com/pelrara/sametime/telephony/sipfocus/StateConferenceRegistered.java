/*
 * State for a registered conference. It only passes the instance, the session and its own state
 * name to ConferenceState, and overrides no response handling.
 */
package com.pelrara.sametime.telephony.sipfocus;

import java.util.logging.Logger;

import javax.servlet.sip.SipSession;

public class StateConferenceRegistered extends ConferenceState {

	private final static Logger logger = Logger
			.getLogger(StateConferenceRegistered.class.getPackage().getName());

	public StateConferenceRegistered(ConferenceInstance conferenceInstance,
			SipSession session) {
		super(conferenceInstance, session, "StateConferenceRegistered");
	}
}
