/*
 * Drives one client's step in a conference state machine while the server waits for the response
 * to a telephony-invite SIP MESSAGE sent to that client. A 200 whose Contact header carries
 * "sip.instance=" marks a client that supports the feature. For a SIP conference, the client's UA
 * context then moves on to one of three states. If a move to the server is pending, it goes to a
 * server-hosted INVITE flow. If the call is point-to-point or client-hosted, it goes to a state
 * that uses the saved original INVITE. Error responses and clients without support report failure
 * through the user-manager context, drop the user, clean up the conference and reject the saved
 * INVITE. Callers set originalRequest and the response context before responses arrive.
 */
package com.pelrara.sametime.telephony.sipfocus;

import com.pelrara.sametime.telephony.ConferenceLog;
import com.pelrara.sametime.telephony.strings.LogMessages;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.sip.SipServletMessage;
import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipServletResponse;
import javax.servlet.sip.SipSession;

import org.eclipse.osgi.util.NLS;

/**
 * State held by the UA context while the telephony-invite MESSAGE is outstanding; it is replaced
 * via uaContext.setClientState once a supporting client answers.
 */
public class StateTelephonyInviteMessagePending extends ConferenceState {
	private static final Logger logger = Logger.getLogger(StateTelephonyInviteMessagePending.class.getName());
	/**
	 * Every log entry here is written twice: to the class logger and to this shared logger, with
	 * the conference attached through ConferenceLog.formatArg.
	 */
	private static final Logger conferenceLogger = Logger.getLogger("TelephonyConferencing");
	private static final String CNAME = StateTelephonyInviteMessagePending.class.getName();
	
	/**
	 * Passed to createInitialInvite and to StateInviteUserPending when the conference moves to the
	 * server.
	 */
	private String endPoint;
	private String userName;
	/**
	 * Only stored and exposed here; none of this class's response handling reads it.
	 */
	private boolean firstUser = false;
	/**
	 * Channel for reporting failure back to the requester; set to null right after a failure is
	 * sent, so each object reports failure through it at most once.
	 */
	private UserManagerResponseContext userManagerResponseContext = null;
	/**
	 * Incoming INVITE that this state answers with 180, 404, 487 or 488; when null, the no-answer
	 * paths tear the conference down or only log. Package-private, so same-package classes may
	 * read it directly.
	 */
	SipServletRequest originalRequest = null;
	
	/**
	 * Only stores the names; the original request, response context and first-user flag must be
	 * set afterwards through their setters.
	 */
	public StateTelephonyInviteMessagePending(ConferenceInstance instance, SipSession session, String userName, String endPoint) {
		super(instance, session, "StateTelephonyInviteMessagePending");
		this.userName = userName;
		this.endPoint = endPoint;
	}
	
	public void setUserManagerResponseContext(UserManagerResponseContext context) {
		userManagerResponseContext = context;
	}
	
	protected UserManagerResponseContext getUserManagerResponseContext() {
		return userManagerResponseContext;
	}
	
	public SipServletRequest getOriginalRequest() {
		return originalRequest;
	}
	
	public void setOriginalRequest(SipServletRequest originalRequest) {
		this.originalRequest = originalRequest;
	}

	public boolean isFirstUser() {
		return firstUser;
	}

	public void setFirstUser(boolean firstUser) {
		this.firstUser = firstUser;
	}

	@Override
	protected boolean doSuccessResponse(SipServletResponse response) {
		boolean result = true;
		// got success response
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CNAME, "doSuccessResponse", "Received Success Response for SIP MESSAGE for ConferenceId " + conferenceInstance.getId() + " and SIP URI " + response.getTo().getURI() + "<<<<\n" + response);
			conferenceLogger.logp(Level.FINE, CNAME, "doSuccessResponse", "Received Success Response for SIP MESSAGE for ConferenceId " + conferenceInstance.getId() + " and SIP URI " + response.getTo().getURI() + "<<<<\n" + response, ConferenceLog.formatArg(conferenceInstance));
		}

		// Read before the status check; indexOf(...) > 0 requires the marker after the first
		// character, so a Contact starting with "sip.instance=" counts as a non-supporting client.
		String contactHeader = response.getHeader("Contact");
		// A 2xx other than 200, e.g. 202, only reports failure; unlike the error path, the user is
		// not removed and the conference is not cleaned up.
		if (response.getStatus() != 200) {
			logger.severe(NLS.bind(LogMessages.err_unexpected_sip_invite_rsp, new Object[] { Integer.toString(response.getStatus()), getConferenceInstance().getId(), response.getTo().getURI() }));
			conferenceLogger.log(Level.SEVERE, NLS.bind(LogMessages.err_unexpected_sip_tel_invite_rsp, new Object[] { Integer.toString(response.getStatus()), getConferenceInstance().getId(), response.getTo().getURI() }), ConferenceLog.formatArg(conferenceInstance));

			if (userManagerResponseContext != null) {
				userManagerResponseContext.sendFailureMessage("Unexpected Response from TelephonyInvite SIP MESSAGE " + response.getStatus() + " to " + userName);
				userManagerResponseContext.sendFailureResponse();
				userManagerResponseContext = null;
			}
		} else if (contactHeader != null && contactHeader.indexOf("sip.instance=") > 0) {
			ConferenceInstance instance = getConferenceInstance();
			// Finds the client by the response's Call-ID; if no context matches, nothing further
			// happens and the state stays as it is.
			UAContext uaContext = instance.getContextForClientCallId(response.getCallId());
			if (uaContext != null) {
				// if point to point or client hosted process initial invite
				try {
	        		if (instance.getIsSip()) {
		        		SipServletMessage lastReceivedHostingOffer = null;
		      			// The saved INVITE counts as the hosting offer only when the call is
		      			// point-to-point or client-hosted; otherwise it stays null.
		      			if (instance.getPointToPoint() || instance.getClientHosted()) {
		      			  lastReceivedHostingOffer = originalRequest;
		  				}
		      			if (instance.getMoveToServerPending()) {
		      				if (logger.isLoggable(Level.FINE)) {
		      					logger.logp(Level.FINE, CNAME, "doSuccessResponse", "For conference " + instance.getId() + " starting move to server");
		      					conferenceLogger.logp(Level.FINE, CNAME, "doSuccessResponse", "For conference " + instance.getId() + " starting move to server", ConferenceLog.formatArg(instance));
		      				}
		      				// A null INVITE skips the whole move, leaving flags, hosting data and
		      				// this client state unchanged.
		      				SipServletRequest invite = instance.createInitialInvite(null, endPoint);
		      				if ( invite != null) {
		      					// Order matters: hosting flags are cleared and the other users are
		      					// invited under this Call-ID before the hosting call ID and offer
		      					// are cleared and the new INVITE is sent.
		      					instance.setPointToPoint(false);
		      					instance.setClientHosted(false);
		      					if (logger.isLoggable(Level.FINE)) {
		      						logger.logp(Level.FINE, CNAME, "doSuccessResponse", "for user " + userName + " sending invite to other users");
		      						conferenceLogger.logp(Level.FINE, CNAME, "doSuccessResponse", "for user " + userName + " sending invite to other users", ConferenceLog.formatArg(instance));
		      					}
		      					instance.sendInviteToOtherUsers(response.getCallId(), null);
		      					if (lastReceivedHostingOffer != null) {
		      						instance.setHostingOffer(null);
		      						lastReceivedHostingOffer = null;
		      					}
		      					instance.setHostingCallId(null);
		      					instance.setHostingOffer(null);
		      					invite.send();
		      					if (logger.isLoggable(Level.FINE)) {
		      						logger.logp(Level.FINE, CNAME, "doSuccessResponse", "For " +  userName + ", sending initial INVITE>>>>\n" + invite);
		      						conferenceLogger.logp(Level.FINE, CNAME, "doSuccessResponse", "For " +  userName + ", sending initial INVITE>>>>\n" + invite, ConferenceLog.formatArg(instance));
		      					}
		      					// The new INVITE's session replaces the old one in the UA context.
		      					// The next state inherits the response context, so from here on
		      					// failures are reported by StateInviteUserPending.
		      					SipSession newSession = invite.getSession();
		      					instance.updateContextSessionForUser(uaContext, newSession);
		      					StateInviteUserPending clientState = new StateInviteUserPending(instance, newSession, userName, endPoint);
		      					clientState.setHostingClient(false);
		      					clientState.setFirstUser(false);
		      					clientState.setUserManagerResponseContext(userManagerResponseContext);
		      					uaContext.setClientState(clientState);
		      					result = true;
		      				}
		      			} else {
		      				// Reached only when no move is pending. A call that is neither
		      				// client-hosted nor point-to-point cannot continue, so the saved
		      				// INVITE gets 487 or, if there is none, the conference is cleaned up.
		      				if (!instance.getClientHosted() && !instance.getPointToPoint()) {
		      					// not point to point and not client hosted -> not supported
		      					
		      					if (originalRequest != null) { 
		      						// The send is guarded separately, so a send failure is logged
		      						// but the user is not removed here.
		      						SipServletResponse errorResponse = originalRequest.createResponse(487);//Request Terminated
		      						try {
		      							errorResponse.send();
		      							if (logger.isLoggable(Level.FINE)) {
		      								logger.logp(Level.FINE, CNAME, "doSuccessResponse", "Sending error response to INVITE>>>>>\n" + errorResponse);
		      								conferenceLogger.logp(Level.FINE, CNAME, "doSuccessResponse", "Sending error response to INVITE>>>>>\n" + errorResponse, ConferenceLog.formatArg(instance));
		      							}
		      						} catch (Throwable t) {
		      							logger.logp(Level.SEVERE, CNAME, "doSuccessResponse", t.getMessage(), t);
		      							conferenceLogger.logp(Level.SEVERE, CNAME, "doSuccessResponse", t.getMessage(), ConferenceLog.formatThrowable(instance, t));
		      						}
		      					} else {
		      						// Here cleanup runs before removeUser, which is the reverse of
		      						// the order used in doErrorResponse.
		      						getConferenceInstance().cleanupConference(false);
		      						getConferenceInstance().removeUser(response.getCallId());
		      						if (logger.isLoggable(Level.FINE)) {
		      							logger.logp(Level.FINE, CNAME, "doSuccessResponse", "For " + userName + ", Not point-to-point. Cannot continue conference");
		      							conferenceLogger.logp(Level.FINE, CNAME, "doSuccessResponse", "For " + userName + ", No point-to-point. Cannot continue conference", ConferenceLog.formatArg(instance));
		      						}
		      					}
		      				} else {
		      					// change state to StateInviteOtherClientPending or StateAwaitingHostingOffer
		      					if (originalRequest != null) {
			      					if (logger.isLoggable(Level.FINE)) {
			      						logger.logp(Level.FINE, CNAME, "doSuccessResponse", "For " + userName + ", original request was\n" + originalRequest);
			      						conferenceLogger.logp(Level.FINE, CNAME, "doSuccessResponse", "For " + userName + ", original request was\n" + originalRequest, ConferenceLog.formatArg(instance));
			      					}
			      					ConferenceState nextState = null;
				      				// This branch implies point-to-point or client-hosted, so
				      				// lastReceivedHostingOffer equals the non-null
				      				// originalRequest. A body (length > 0) is an offer to pass on;
				      				// an empty INVITE waits for an offer instead.
				      				if (originalRequest.getContentLength() > 0) {
				      					nextState = new StateInviteOtherClientPending(instance, lastReceivedHostingOffer.getSession(), lastReceivedHostingOffer, userName, response.getCallId());
				      					((StateInviteOtherClientPending)nextState).setUserManagerResponseContext(userManagerResponseContext);  
				      				} else {
				      					nextState = new StateAwaitingHostingOffer(instance, lastReceivedHostingOffer.getSession(), uaContext, uaContext.getUserName(), uaContext.getUri());
				      					((StateAwaitingHostingOffer)nextState).setUserManagerResponseContext(userManagerResponseContext);
				      					((StateAwaitingHostingOffer)nextState).setEmptyInvite(originalRequest);
			      						if (logger.isLoggable(Level.FINE)) {
			      							logger.logp(Level.FINE, CNAME, "doSuccessResponse", "For " + userName + ", saving empty INVITE original request");
			      							conferenceLogger.logp(Level.FINE, CNAME, "doSuccessResponse", "For " + userName + ", saving empty INVITE original request", ConferenceLog.formatArg(instance));
			      						}
				      					
				      				}
				      				// The state changes before Ringing is sent, so a failed 180
				      				// leaves the new state in place.
				      				uaContext.setClientState(nextState);
		
				      				// Records the answering client's Call-ID as the hosting call.
				      				instance.setHostingCallId(response.getCallId());
				      				try {
				      					// 180 Ringing, a provisional response that keeps the
				      					// caller's INVITE open while the next state proceeds.
				      					SipServletResponse sentRsp = originalRequest.createResponse(180);
				      					sentRsp.send();
				      					
			      						if (logger.isLoggable(Level.FINE)) {
			      							logger.logp(Level.FINE, CNAME, "doSuccessResponse", "Sending Ringing provisional response to SIP Trunking Invite>>>>>\n" + sentRsp);
			      							conferenceLogger.logp(Level.FINE, CNAME, "doSuccessResponse", "Sending Ringing provisional response to SIP Trunking Invite>>>>>\n" + sentRsp, ConferenceLog.formatArg(instance));
			      						}
				      				} catch (Throwable t) {
				      					logger.logp(Level.SEVERE, CNAME, "doSuccessResponse", t.getMessage(), t);
				      					conferenceLogger.logp(Level.SEVERE, CNAME, "doSuccessResponse", t.getMessage(), ConferenceLog.formatThrowable(instance, t));
				      				}
				      				if (logger.isLoggable(Level.FINE)) {
				      					logger.logp(Level.FINE, CNAME, "doSuccessResponse", "For " + userName + ", setting Client state to " + nextState.getStateName());
				      					conferenceLogger.logp(Level.FINE, CNAME, "doSuccessResponse", "For " + userName + ", setting Client state to " + nextState.getStateName(), ConferenceLog.formatArg(instance));
				      				}
		      					} else {
		      						getConferenceInstance().cleanupConference(false);
		      						getConferenceInstance().removeUser(response.getCallId());
		      						if (logger.isLoggable(Level.FINE)) {
		      							logger.logp(Level.FINE, CNAME, "doSuccessResponse", "For " + userName + ", No original request. Cannot continue conference");
		      							conferenceLogger.logp(Level.FINE, CNAME, "doSuccessResponse", "For " + userName + ", No original request. Cannot continue conference", ConferenceLog.formatArg(instance));
		      						}
		      					}
		      				}
	        			  
		      			}
	        		} else {
	        			if (logger.isLoggable(Level.FINE)) {
	        				logger.logp(Level.FINE, CNAME, "doSuccessResponse", "Ignoring Success Response for SIP MESSAGE for ConferenceId" + instance.getId() + " and SIP URI " + response.getTo().getURI() + " because not a SIP conference");
	        				conferenceLogger.logp(Level.FINE, CNAME, "doSuccessResponse", "Received Success Response for SIP MESSAGE for ConferenceId" + instance.getId() + " and SIP URI " + response.getTo().getURI() + " because not a SIP conference", ConferenceLog.formatArg(instance));
	        			}
	        		}
				} catch (Throwable t) {
					logger.logp(Level.SEVERE, CNAME, "doSuccessResponse", t.getMessage(), t);
					conferenceLogger.logp(Level.SEVERE, CNAME, "doSuccessResponse", t.getMessage(), ConferenceLog.formatThrowable(instance, t));
				}
			}
		} else {
			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CNAME, "doSuccessResponse", "Success Response for SIP MESSAGE for ConferenceId " + conferenceInstance.getId() + " and SIP URI " + response.getTo().getURI() + " not from client which supports SIP TelephonyInvite");
				conferenceLogger.logp(Level.FINE, CNAME, "doSuccessResponse", "Success Response for SIP MESSAGE for ConferenceId " + conferenceInstance.getId() + " and SIP URI " + response.getTo().getURI() + " not from client which supports SIP TelephonyInvite", ConferenceLog.formatArg(conferenceInstance));
			}
			// Covers a 200 whose Contact header is missing or lacks the marker.
			handleNonSupportingClient(response.getCallId());
		}
		return result;
	}
	
	@Override
	protected boolean doErrorResponse(SipServletResponse response) {
		boolean result = true;
		logger.logp(Level.SEVERE, CNAME, "doErrorResponse", NLS.bind(LogMessages.err_unexpected_sip_tel_invite_rsp, new Object[] { Integer.toString(response.getStatus()), getConferenceInstance().getId(), response.getTo().getURI() }) + "<<<<\n" + response);
		conferenceLogger.logp(Level.SEVERE, CNAME, "doErrorResponse", NLS.bind(LogMessages.err_unexpected_sip_tel_invite_rsp, new Object[] { Integer.toString(response.getStatus()), getConferenceInstance().getId(), response.getTo().getURI() }) + "<<<<\n" + response, ConferenceLog.formatArg(conferenceInstance));
		
		// Cleared after sending, so a later handleNonSupportingClient call on this object cannot
		// report a second failure.
		if (userManagerResponseContext != null) {
			userManagerResponseContext.sendFailureMessage("Unexpected Response from SIP TelephonyInvite MESSAGE " + response.getStatus() + " to " + userName);
			userManagerResponseContext.sendFailureResponse();
			userManagerResponseContext = null;
		}

		// send bye for invite to user if need be.
		ConferenceInstance instance = getConferenceInstance();
		// Looked up before the user is removed below, so the BYE can still reach the context's
		// dialog.
		UAContext uaContext = instance.getContextForClientCallId(response.getCallId());
		if (response.getStatus() == 408 || response.getStatus() == 481) {
			// Request Timeout or 481 Call/Transaction Does Not Exist
			try {
				// A failed BYE is logged and teardown continues.
				sendBye(uaContext);
			} catch (Throwable t) {
				logger.logp(Level.SEVERE, CNAME, "doErrorResponse", t.getMessage(), t);
				conferenceLogger.logp(Level.SEVERE, CNAME, "doErrorResponse", t.getMessage(), ConferenceLog.formatThrowable(instance, t));
			}
		}
		
		// Removes the user before cleaning up the conference, then rejects the saved INVITE with
		// 404.
		getConferenceInstance().removeUser(response.getCallId());
		getConferenceInstance().cleanupConference(false);
		if (originalRequest != null) {
			SipServletResponse errorResponse = originalRequest.createResponse(404);
			try {
				errorResponse.send();
				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, CNAME, "doErrorResponse", "Sending error response to SIP Trunking Invite>>>>>\n" + errorResponse);
					conferenceLogger.logp(Level.FINE, CNAME, "doErrorResponse", "Sending error response to SIP Trunking Invite>>>>>\n" + errorResponse, ConferenceLog.formatArg(instance));
				}
			} catch (Throwable t) {
				logger.logp(Level.SEVERE, CNAME, "doErrorResponse", t.getMessage(), t);
				conferenceLogger.logp(Level.SEVERE, CNAME, "doErrorResponse", t.getMessage(), ConferenceLog.formatThrowable(instance, t));
			}
		} else {
			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CNAME, "doErrorResponse", "No original request to respond to");
				conferenceLogger.logp(Level.FINE, CNAME, "doErrorResponse", "No original request to respond to", ConferenceLog.formatArg(instance));
			}
		}
		return result;
	}
	
	/**
	 * Public, and also reached from doSuccessResponse when the Contact check fails. It reports
	 * failure, drops the user and the conference, and answers the saved INVITE with 488 Not
	 * Acceptable Here.
	 */
	public void handleNonSupportingClient(String callId) {
		if (userManagerResponseContext != null) {
			userManagerResponseContext.sendFailureMessage("Client " + userName + " does not support SIP Telephony Invite");
			userManagerResponseContext.sendFailureResponse();
			userManagerResponseContext = null;
		}

		ConferenceInstance instance = getConferenceInstance();		
		getConferenceInstance().removeUser(callId);
		getConferenceInstance().cleanupConference(false);
		// Without a saved INVITE there is nothing to reject; the teardown above still happens.
		if (originalRequest != null) {
			SipServletResponse errorResponse = originalRequest.createResponse(488);//Not Acceptable Here
			try {
				errorResponse.send();
				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, CNAME, "handleNonSupportingClient", "Sending error response to SIP Trunking Invite>>>>>\n" + errorResponse);
					conferenceLogger.logp(Level.FINE, CNAME, "handleNonSupportingClient", "Sending error response to SIP Trunking Invite>>>>>\n" + errorResponse, ConferenceLog.formatArg(instance));
				}
			} catch (Throwable t) {
				logger.logp(Level.SEVERE, CNAME, "handleNonSupportingClient", t.getMessage(), t);
				conferenceLogger.logp(Level.SEVERE, CNAME, "handleNonSupportingClient", t.getMessage(), ConferenceLog.formatThrowable(instance, t));
			}
		} else {
			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CNAME, "handleNonSupportingClient", "No original request to respond to");
				conferenceLogger.logp(Level.FINE, CNAME, "handleNonSupportingClient", "No original request to respond to", ConferenceLog.formatArg(instance));
			}
		}

	}
}
