/*
 * Waits for the answer to a BYE sent on a leg's MCU session and tears that leg down whatever the
 * answer is. Both handlers look up the leg's context by the response's call-id, remove it as an
 * MCU context and terminate it. A success response also invalidates the dialog's session and
 * clears the context's MCU session. No later state is installed, and both handlers return true.
 */
package com.pelrara.sametime.telephony.sipfocus;

import com.pelrara.sametime.telephony.ConferenceLog;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.sip.SipServletResponse;
import javax.servlet.sip.SipSession;

/**
 *
 * Waiting for response BYE sent to MCU 
 * transitions to:   no state
 */
public class StateByeMcuPending extends ConferenceState {
	private static final Logger logger = Logger.getLogger( StateByeMcuPending.class.getName());
	private static final Logger conferenceLogger = Logger.getLogger( "TelephonyConferencing" );
	private static final String CNAME = StateByeMcuPending.class.getName();
	
	private String mcuConfUri;
	private String clientCallId;
	
	//
	// Constructor
	//
	public StateByeMcuPending(ConferenceInstance conferenceInstance, SipSession sipSession,
			                   String clientCallId, String mcuConfUri) {
		super(conferenceInstance, sipSession, "StateByeMcuPending");
		this.clientCallId=clientCallId;
		this.mcuConfUri=mcuConfUri;
	}
	
	//
	// methods to handle SIP message responses
	//
	@Override
	protected boolean doSuccessResponse(SipServletResponse resp) {
		boolean retCode = true;
		
		try {
			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CNAME, "doSuccessResponse",
							"Received Response for BYE for ConferenceId"
							+ conferenceInstance.getId() 
							+ " and SIP URI " + resp.getTo().getURI() 
							+ "<<<<\n" + resp);
				conferenceLogger.logp(Level.FINE, CNAME, "doSuccessResponse",
						"Received Response for BYE for ConferenceId"
						+ conferenceInstance.getId() 
						+ " and SIP URI " + resp.getTo().getURI() 
						+ "<<<<\n" + resp,ConferenceLog.formatArg(conferenceInstance));
			}

			// The response carries the MCU dialog's call-id, so the context is found by that id.
			// If none is registered, termination is skipped but the session is still invalidated.
			String epCallId = resp.getCallId();
			UAContext uaContext = conferenceInstance.getContextForCallId(epCallId);
			if (uaContext != null) {
				conferenceInstance.removeMcuContext(epCallId);
				uaContext.terminate();
			}
			
			SipSession sipSession = resp.getSession();
			
			if (sipSession != null) {
				try {
					// An IllegalStateException here, thrown when the session is no longer valid,
					// is ignored, so the MCU session is still cleared on the context.
					sipSession.invalidate();
				} catch (java.lang.IllegalStateException se) {
				}	
				if (uaContext != null) {
					// The reference is cleared only after invalidation, so the context no longer
					// points at the ended session.
					uaContext.setMcuSession(null);
				}
			}
		} catch (Throwable t) {
			// Any other failure is logged, and the handler still returns true.
			logger.logp( Level.SEVERE, CNAME, "doSuccessResponse", t.getMessage(), t);
			conferenceLogger.logp( Level.SEVERE, CNAME, "doSuccessResponse", 
				     t.getMessage(),
				     ConferenceLog.formatThrowable(conferenceInstance,t));
		}
		return(retCode);
	}
	
	@Override
	protected boolean doErrorResponse(SipServletResponse resp) {
		boolean retCode = true;
		
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CNAME, "doErrorResponse",
						"Received Error Response for BYE for ConferenceId" 
						+ conferenceInstance.getId()
						+ " and SIP URI " + resp.getTo().getURI() 
						+ "<<<<\n" + resp);
			conferenceLogger.logp(Level.FINE, CNAME, "doErrorResponse",
					"Received Error Response for BYE for ConferenceId" 
					+ conferenceInstance.getId()
					+ " and SIP URI " + resp.getTo().getURI() 
					+ "<<<<\n" + resp,ConferenceLog.formatArg(conferenceInstance));
		}

		// An error answer ends the leg the same way, but here the session is not invalidated and
		// the context keeps its MCU session reference.
		String epCallId = resp.getCallId();
		UAContext uaContext = conferenceInstance.getContextForCallId(epCallId);
		if (uaContext != null) {
			conferenceInstance.removeMcuContext(epCallId);
			uaContext.terminate();
		}
			
		return(retCode);
	}	
}
