/*
 * Handles the responses to a CANCEL sent for one user's call and removes that user's side of the
 * conference. A success response is first handed to the inherited callback if that callback
 * accepts SIP messages. The handler then invalidates the session, finds the user-agent context by
 * the response's Call-ID, clears it and disconnects the user. An error response also invalidates
 * the session and marks the user disconnected, but only clears the context's session. Provisional
 * responses are only logged. Every handler returns true.
 */
package com.pelrara.sametime.telephony.sipfocus;

import com.pelrara.sametime.telephony.ConferenceLog;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.sip.SipServletResponse;
import javax.servlet.sip.SipSession;

public class StateCancelUserPending extends ConferenceState {

	private final static Logger logger = Logger
			.getLogger(StateCancelUserPending.class.getName());
	private final static Logger conferenceLogger = Logger.getLogger("TelephonyConferencing");
	private final static String CNAME = StateCancelUserPending.class.getName();

	private String userName;
	private String callId;

	public StateCancelUserPending(ConferenceInstance conferenceInstance,
			SipSession session, String userName, String callId) {
		super(conferenceInstance, session, "StateCancelUserPending");

		this.userName = userName;
		this.callId = callId;
	}

	@Override
	protected boolean doSuccessResponse(SipServletResponse response) {
		boolean handled = true;

		// Only a callback implementing SipMessageMixin receives the response. Any other callback
		// is left untouched, and so is a null one, because instanceof is false for null.
		if (callback instanceof SipMessageMixin) {
			((SipMessageMixin)callback).setSipMessage(response);
		}

		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CNAME, "doSuccessResponse", "For "
					+ userName + "received Success Response<<<<\n"
					+ response);
			conferenceLogger.logp(Level.FINE, CNAME, "doSuccessResponse", "For "
					+ userName + "received Success Response<<<<\n"
					+ response, ConferenceLog.formatArg(conferenceInstance));
		}

		// Invalidation failures are logged and swallowed so that the context cleanup below still
		// runs. The SIP servlet API throws IllegalStateException for an already invalidated
		// session, and that case is logged without a stack trace.
		try {
			sipSession.invalidate();
		} catch (IllegalStateException ise) {
			logger.logp(Level.SEVERE, CNAME, "doSuccessResponse", ise.getMessage());
			conferenceLogger.logp(Level.SEVERE, CNAME, "doSuccessResponse", ise.getMessage(),
					ConferenceLog.formatArg(conferenceInstance));
		} catch (Throwable t) {
			logger.logp(Level.SEVERE, CNAME, "doSuccessResponse", t.getMessage(), t);
			conferenceLogger.logp(Level.SEVERE, CNAME, "doSuccessResponse", t.getMessage(),
					ConferenceLog.formatThrowable(conferenceInstance, t));
		}
		// The context is looked up by the response's Call-ID, not by the stored callId. If nothing
		// matches, no user state changes and the response still counts as handled.
		UAContext uaContext = conferenceInstance.getContextForClientCallId(response.getCallId());
		if (uaContext != null) {
			// The session and state are cleared before the user is disconnected and marked
			// disconnected, so the context no longer refers to the cancelled dialog.
			uaContext.setClientSession(null);
			uaContext.setClientState(null);
			conferenceInstance.disconnectUser(uaContext.getUri());
			conferenceInstance.setUserDisconnected(uaContext.getUri());
		}

		return handled;
	}

	@Override
	protected boolean doErrorResponse(SipServletResponse response) {

		boolean handled = true;
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CNAME, "doErrorResponse", "Received "
					+ response.getStatus()
					+ " for SIP CANCEL for ConferenceId"
					+ conferenceInstance.getId() + " and SIP URI "
					+ response.getTo().getURI() + "<<<<\n" + response);
			conferenceLogger.logp(Level.FINE, CNAME, "doErrorResponse", "Received "
					+ response.getStatus()
					+ " for SIP CANCEL for ConferenceId"
					+ conferenceInstance.getId() + " and SIP URI "
					+ response.getTo().getURI() + "<<<<\n" + response,
					ConferenceLog.formatArg(conferenceInstance));
		}

		// Same swallow-and-log handling as the success path, so the context update below runs even
		// if invalidation fails.
		try {
			sipSession.invalidate();
		} catch (IllegalStateException ise) {
			logger.logp(Level.SEVERE, CNAME, "doErrorResponse", ise.getMessage());
			conferenceLogger.logp(Level.SEVERE, CNAME, "doSuccessResponse", ise.getMessage(),
					ConferenceLog.formatArg(conferenceInstance));
		} catch (Throwable t) {
			logger.logp(Level.SEVERE, CNAME, "doErrorResponse", t.getMessage(), t);
			conferenceLogger.logp(Level.SEVERE, CNAME, "doErrorResponse", t.getMessage(),
					ConferenceLog.formatThrowable(conferenceInstance, t));
		}

		// Unlike the success path, this does not call disconnectUser and leaves the client state
		// in place. It only marks the user disconnected and drops the session.
		UAContext uac = conferenceInstance.getContextForClientCallId(response
				.getCallId());
		if (uac != null) {
			conferenceInstance.setUserDisconnected(uac.getUri());
			uac.setClientSession(null);
		}
		return handled;
	}

	@Override
	protected boolean doProvisionalResponse(SipServletResponse response) {
		boolean handled = true;

		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CNAME, "doProvisionalResponse", "Received "
					+ response.getStatus()
					+ " for SIP CANCEL for ConferenceId"
					+ conferenceInstance.getId() + " and SIP URI "
					+ response.getTo().getURI() + "<<<<\n" + response);
			conferenceLogger.logp(Level.FINE, CNAME, "doProvisionalResponse", "Received "
					+ response.getStatus()
					+ " for SIP CANCEL for ConferenceId"
					+ conferenceInstance.getId() + " and SIP URI "
					+ response.getTo().getURI() + "<<<<\n" + response,
					ConferenceLog.formatArg(conferenceInstance));
		}

		// Returns true without touching the session or any context.
		return handled;
	}
}
