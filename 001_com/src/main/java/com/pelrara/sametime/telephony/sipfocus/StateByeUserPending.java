/*
 * Waits for the answer to a BYE sent to a user and closes that user's client dialog when it
 * arrives. A success or error response invalidates this state's own SIP session and clears the
 * client session on the context found by the response's call-id. Only an error also marks the user
 * disconnected on the conference. A success response is first handed to the callback when the
 * callback accepts SIP messages. Provisional responses are only logged, and no handler installs a
 * new state.
 */
package com.pelrara.sametime.telephony.sipfocus;

import com.pelrara.sametime.telephony.ConferenceLog;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.sip.SipServletResponse;
import javax.servlet.sip.SipSession;

/**
 *
 * Waiting for response BYE sent to user
 * transitions to:   no state
 */
public class StateByeUserPending extends ConferenceState {
	private static final Logger logger = Logger.getLogger( StateByeUserPending.class.getName());
	private static final Logger conferenceLogger = Logger.getLogger( "TelephonyConferencing" );
	private static final String CNAME = StateByeUserPending.class.getName();
	
	private String  userName;
	/**
	 * Stored from the constructor; the handlers find the context by the response's call-id
	 * instead.
	 */
	private String  callId=null;

	public StateByeUserPending(ConferenceInstance conferenceInstance, SipSession sipSession, 
			                   String userName, String callId) {
		super(conferenceInstance, sipSession, "StateByeUserPending");
		this.userName = userName;
		this.callId=callId;
	}
	
	@Override
	protected boolean doSuccessResponse(SipServletResponse resp) {
		// The callback, inherited from ConferenceState, gets the response before the session is
		// invalidated, and only if it implements SipMessageMixin.
		boolean retCode = true;
		
		//
		// pass the SIP message on to the callback
		//
		if (callback instanceof SipMessageMixin) {
			((SipMessageMixin)callback).setSipMessage(resp);
		}
		
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CNAME, "doSuccessResponse", 
				    "For " + userName + "received Success Response<<<<\n" + resp);
			conferenceLogger.logp(Level.FINE, CNAME, "doSuccessResponse", 
				    "For " + userName + "received Success Response<<<<\n" + resp,
				    ConferenceLog.formatArg(conferenceInstance));
		}
		
		
		//
		// invalidate sipSession
		//
		try {
			// The session invalidated is this state's own field, not resp.getSession(). An
			// IllegalStateException, raised when the session is already invalid, is logged without
			// a stack trace, and the handler carries on.
			sipSession.invalidate();
		} catch (java.lang.IllegalStateException ise) {
			logger.logp( Level.SEVERE, CNAME, "doSuccessResponse", ise.getMessage());
			conferenceLogger.logp( Level.SEVERE, CNAME, "doSuccessResponse", ise.getMessage(),
				     ConferenceLog.formatArg(conferenceInstance));
		} catch (Throwable t) {
			logger.logp( Level.SEVERE, CNAME, "doSuccessResponse", t.getMessage(), t);
			conferenceLogger.logp( Level.SEVERE, CNAME, "doSuccessResponse", 
				     t.getMessage(),
				     ConferenceLog.formatThrowable(conferenceInstance,t));
		}

		String uaCallId = resp.getCallId();
		// The context is looked up by client call-id; with no matching context, nothing further
		// changes.
		UAContext uaContext = conferenceInstance.getContextForClientCallId(uaCallId);
		if (uaContext != null) {
			// The client session is cleared even if invalidation failed above.
			uaContext.setClientSession(null);
		}

		return(retCode);
	}
	
	@Override
	protected boolean doErrorResponse(SipServletResponse resp) { 
		boolean retCode = true;
		
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CNAME, "doErrorResponse",
						"Received " + resp.getStatus() + " for SIP BYE for ConferenceId" + conferenceInstance.getId()
						+ " and SIP URI " + resp.getTo().getURI() 
						+ "<<<<\n" + resp);
			conferenceLogger.logp( Level.FINE, CNAME, "doErrorResponse", 
					    "Received " + resp.getStatus() + " for SIP BYE for ConferenceId" + conferenceInstance.getId()
						+ " and SIP URI " + resp.getTo().getURI() 
						+ "<<<<\n" + resp,ConferenceLog.formatArg(conferenceInstance));
		}
		
		
		//
		// invalidate sipSession
		//
		try {
			sipSession.invalidate();
		} catch (java.lang.IllegalStateException ise) {
			logger.logp( Level.SEVERE, CNAME, "doErrorResponse", ise.getMessage());
			conferenceLogger.logp( Level.SEVERE, CNAME, "doErrorResponse", ise.getMessage(),
				     ConferenceLog.formatArg(conferenceInstance));
		} catch (Throwable t) {
			logger.logp( Level.SEVERE, CNAME, "doErrorResponse", t.getMessage(), t);
			conferenceLogger.logp( Level.SEVERE, CNAME, "doErrorResponse", 
				     t.getMessage(),
				     ConferenceLog.formatThrowable(conferenceInstance,t));
		}
		
		
		String uaCallId = resp.getCallId();
		UAContext uaContext = conferenceInstance.getContextForClientCallId(uaCallId);
		if (uaContext != null) {
			// Only the error path reports the user as disconnected, by the context's URI, and it
			// does so before the client session is cleared.
			conferenceInstance.setUserDisconnected(uaContext.getUri());
			uaContext.setClientSession(null);
		}
		return(retCode);
	}
	
	@Override
	protected boolean doProvisionalResponse(SipServletResponse resp) {
		// A 1xx answer to the BYE changes nothing; the state keeps waiting for the final response.
		boolean retCode = true;
		
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CNAME, "doProvisionalResponse",
						"Received " + resp.getStatus() + " for SIP BYE for ConferenceId " 
						+ conferenceInstance.getId() + " and SIP URI " 
						+ resp.getTo().getURI() + "<<<<\n" + resp);
			conferenceLogger.logp( Level.FINE, CNAME, "doProvisionalResponse",
					    "Received " + resp.getStatus() + " for SIP BYE for ConferenceId " 
						+ conferenceInstance.getId() + " and SIP URI " 
						+ resp.getTo().getURI() + "<<<<\n" + resp,ConferenceLog.formatArg(conferenceInstance));
		}
		
		return(retCode);
	}
}
