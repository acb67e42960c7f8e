/*
 * Handles the hosting offer for one user's leg of a conference while that leg waits for it, and
 * picks the leg's next state. setHostingOffer takes one of two paths. With no stored empty INVITE,
 * it builds and sends an initial INVITE toward the user's endpoint and moves the leg to
 * StateOfferUserPending. With a stored empty INVITE, it answers that INVITE with a 200 OK carrying
 * the offer body and moves to StateAwaitingAck. The pending user-manager reply is handed to
 * whichever state follows, or failed on BYE or CANCEL; setEmptyInvite must be called before
 * setHostingOffer for the second path to be taken.
 */
package com.pelrara.sametime.telephony.sipfocus;

import com.pelrara.sametime.telephony.ConferenceLog;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.sip.SipServletMessage;
import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipServletResponse;
import javax.servlet.sip.SipSession;
import javax.servlet.sip.SipURI;
import javax.servlet.sip.URI;

/**
 *
 * Awaiting Hosting Offer from client. When this is received the state will transition to
 * StateOfferUserPending and Initial Invite is sent to client, or, for an empty INVITE,
 * a 200 OK is sent and the state transitions to StateAwaitingAck.
 */
public class StateAwaitingHostingOffer extends ConferenceState implements AwaitingHostingOfferMixin {
	private static final Logger logger = Logger.getLogger( StateInviteOtherClientPending.class.getName());
	private static final Logger conferenceLogger = Logger.getLogger( "TelephonyConferencing" );
	private static final String CNAME = StateAwaitingHostingOffer.class.getName();

	/**
	 * Context of the user's leg; the next state is installed on it through setClientState, and the
	 * new dialog's session is recorded on it.
	 */
	private UAContext uaContext=null;
	private String userName=null;
	/**
	 * Target SIP URI for the initial INVITE. setHostingOffer may append a transport parameter, and
	 * the change stays in this field, so a later call finds ';transport=' already present and
	 * appends nothing more.
	 */
	private String endPoint=null;
	/**
	 * Pending reply to the user manager. It is passed to the next state on success, or failed and
	 * cleared on BYE or CANCEL; it may stay null.
	 */
	private UserManagerResponseContext userManagerResponseContext=null;
	/**
	 * Non-null only after setEmptyInvite; it selects the 200 OK path in setHostingOffer and is the
	 * request that otherOfferFail answers.
	 */
	private SipServletRequest originalEmptyInvite=null;
	//
	// Constructor
	//
	public StateAwaitingHostingOffer(ConferenceInstance conferenceInstance, SipSession sipSession, UAContext uaContext, String userName, String  endPoint) {
		super(conferenceInstance, sipSession, "StateAwaitingHostingOffer");
		this.uaContext=uaContext;
		this.userName = userName;
		this.endPoint = endPoint;
	}

	public void setUserManagerResponseContext(UserManagerResponseContext userManagerResponseContext) {
		this.userManagerResponseContext = userManagerResponseContext;
	}
	
	/**
	 * Call this before setHostingOffer when the leg began with an INVITE that had no offer, so the
	 * offer goes back in a 200 OK rather than in a new INVITE.
	 */
	public void setEmptyInvite(SipServletRequest originalEmptyInvite) {
		this.originalEmptyInvite = originalEmptyInvite;
	}
	
	@Override
	public void setHostingOffer(SipServletMessage message) {
		if (logger.isLoggable(Level.INFO)) {
			logger.logp(Level.INFO, CNAME, "setHostingOffer",
						"Received Hosting Offer for ConferenceId "
						+ conferenceInstance.getId()
						+" and user " +userName);
			conferenceLogger.logp(Level.INFO, CNAME, "setHostingOffer",
					"Received Hosting Offer for ConferenceId "
					+ conferenceInstance.getId()
					+" and user " +userName,ConferenceLog.formatArg(conferenceInstance));
		}
		
		try {
			// A null message does nothing: no request is sent and the state stays as it is.
			if (message != null) {
				if (originalEmptyInvite == null) {
					//
					//	when the endpoint names no transport, append the proxy's transport
					//	if it differs from the default for the scheme
					//
					if (endPoint.indexOf(";transport=") < 0) {
						String defaultTransport=null;
						
						// Example: 'sips:bob@host' has default TLS; a proxy URI with transport TCP
						// turns it into 'sips:bob@host;transport=TCP'. If the proxy URI has no
						// transport parameter, the default is used and nothing is appended. If the
						// proxy URI is not a SipURI, the cast throws to the outer catch and no
						// INVITE is sent.
						if (endPoint.startsWith("sips:")) {
							defaultTransport="TLS";
						} else  {
							defaultTransport="UDP";
						}
						
						ConferenceManager confManager = ConferenceManager.getInstance();
						String transport = ((SipURI) confManager.getSipProxyUri()).getTransportParam();
						if (transport == null) {
							transport = defaultTransport;
						}
						
						if (!(transport.equals(defaultTransport))) {
							String extra = ";transport="+transport;
							endPoint+=extra;
							
							if (logger.isLoggable(Level.FINE)) {
								logger.logp( Level.FINE, CNAME, "setHostingOffer", 
											 "For " + userName + "Appended transport onto endpoint. Endpoint now " + endPoint );
								conferenceLogger.logp( Level.FINE, CNAME, "setHostingOffer", 
										 "For " + userName + "Appended transport onto endpoint. Endpoint now " + endPoint,
										 ConferenceLog.formatArg(conferenceInstance));
							}
						}
					}
					
					// A null result means no INVITE was built; then nothing is sent and the state
					// is left unchanged.
					SipServletRequest toBeSent = conferenceInstance.createInitialInvite(message, endPoint);
					if (toBeSent != null) {
						//
						// this must be a call using outbound Trunking  - add proxy as first route header
						//
						if (userName.startsWith("$xn$")) {
							// Pushing the proxy URI makes it the topmost Route header, so the
							// INVITE goes through the proxy first.
							URI confManRoute = ConferenceManager.getInstance().getSipProxyUri();
							if (logger.isLoggable(Level.FINE)) {
								logger.logp( Level.FINE, CNAME, "setHostingOffer", 
										     "For " + userName + ", must be SIP Trunking Call. Adding route: " + confManRoute);
								conferenceLogger.logp( Level.FINE, CNAME, "setHostingOffer", 
									     "For " + userName + ", must be SIP Trunking Call. Adding route: " + confManRoute,
									     ConferenceLog.formatArg(conferenceInstance));
							}
							toBeSent.pushRoute((SipURI) confManRoute);
						 }
						
						
						// The INVITE is sent before any state change, so a failing send throws to
						// the outer catch and the leg stays in this state.
						toBeSent.send();
						if (logger.isLoggable(Level.FINE)) {
							logger.logp( Level.FINE, CNAME, "setHostingOffer", 
									     "For " + userName + ", sending INVITE>>>>\n" + toBeSent);
							conferenceLogger.logp( Level.FINE, CNAME, "setHostingOffer", 
								     "For " + userName + ", sending INVITE>>>>\n" + toBeSent,
								     ConferenceLog.formatArg(conferenceInstance));
							
						}
						// The INVITE's session becomes the leg's client session; recording it on
						// the context ties the new dialog to this user.
						SipSession sipSession = toBeSent.getSession();
						conferenceInstance.updateContextSessionForUser(uaContext, sipSession);
						
						StateOfferUserPending stateOfferUserPending = 
								new StateOfferUserPending(conferenceInstance, sipSession, 
										                  userName, sipSession.getCallId());
						if (logger.isLoggable(Level.FINE)) {
							logger.logp( Level.FINE, CNAME, "setHostingOffer", 
									     "For " + userName + ", set state to " + 
									     stateOfferUserPending);
							conferenceLogger.logp( Level.FINE, CNAME, "setHostingOffer", 
								     "For " + userName + ", set state to " + 
								     stateOfferUserPending,
								     ConferenceLog.formatArg(conferenceInstance));
						}
						// Ownership of the pending user-manager reply moves to the new state
						// before that state is installed.
						stateOfferUserPending.setUserManagerResponseContext(userManagerResponseContext);
						uaContext.setClientState(stateOfferUserPending);
						uaContext.setClientPendingRequest(toBeSent);
					}
				} else { 
					//
					// don't have an initial invite - this was an empty invite that resulted in an initial offer
					// so now we need to send a 200 OK back to complete the 3 way hand shake
					//
					if (message.getContentLength() > 0) {
						// This point is reached only when the offer has a body. With zero length,
						// the else branch just logs, leaving the empty INVITE unanswered and the
						// state unchanged. The 200 OK answers the stored empty INVITE, not the
						// message that carried the offer.
						SipServletResponse okResponse = originalEmptyInvite.createResponse(200);
						Object theBody = message.getContent();
						if (theBody != null) {
							byte[] content = message.getRawContent();
							// The raw bytes are copied into a new array, so the response holds its
							// own body, sent with the offer's content type.
							byte[] safeContent = new byte[content.length];
	
							System.arraycopy(content,0,safeContent,0,content.length);
	
							okResponse.setContent(safeContent, message.getContentType());
						}
						
						//
						// if we have an external MCU try to register the other client with the 
						// conference callid
						//
						if (conferenceInstance.getExternalConference() != null) {
							// The conference is registered under the 200 OK's call-id, which is
							// that of the empty INVITE's dialog, before the response is sent.
							String externalCallId = okResponse.getCallId();
							if (logger.isLoggable(Level.FINE)) {
								logger.logp( Level.FINE, CNAME, "setHostingOffer", 
									     "For " + userName + ", adding conference instance for external callId " +
									     externalCallId);
								conferenceLogger.logp( Level.FINE, CNAME, "setHostingOffer", 
									     "For " + userName + ", adding conference instance for external callId " +
									     externalCallId,ConferenceLog.formatArg(conferenceInstance));
							}
							ConferenceManager cm = ConferenceManager.getInstance();
							cm.addConferenceInstanceForExternalCallId(externalCallId, conferenceInstance); 
						}
						
						okResponse.send(); 
						if (logger.isLoggable(Level.FINE)) {
							logger.logp( Level.FINE, CNAME, "setHostingOffer", 
									     "For " + userName + ", sending response to empty INVITE>>>>\n" + okResponse);
							conferenceLogger.logp( Level.FINE, CNAME, "setHostingOffer", 
								     "For " + userName + ", sending response to empty INVITE>>>>\n" + okResponse,
								     ConferenceLog.formatArg(conferenceInstance));
						}
						
						SipSession sipSession = okResponse.getSession();
						conferenceInstance.updateContextSessionForUser(uaContext, sipSession);
						// If the CSeq cannot be read, the error is logged and 0 is passed to
						// StateAwaitingAck.
						int hostingOfferCSeq=0;
						
						try {
							try {
								hostingOfferCSeq = SipConstants.getCseq(message);
							} catch (Throwable t1) {
								logger.logp( Level.SEVERE, CNAME, "setHostingOffer", 
									     t1.getMessage(), t1);
								conferenceLogger.logp( Level.SEVERE, CNAME, "setHostingOffer", 
									     t1.getMessage(),
									     ConferenceLog.formatThrowable(conferenceInstance,t1));
							}	
						} catch (Throwable t) {
							logger.logp( Level.SEVERE, CNAME, "setHostingOffer", 
								     t.getMessage(), t);
							conferenceLogger.logp( Level.SEVERE, CNAME, "setHostingOffer", 
								     t.getMessage(),
								     ConferenceLog.formatThrowable(conferenceInstance,t));
						}
						// The new state is built on the 200 OK's session and call-id, together
						// with the offer's CSeq, so the ACK can be matched.
						StateAwaitingAck stateAwaitingAck = 
								new StateAwaitingAck(conferenceInstance, sipSession, userName, 
										             sipSession.getCallId(), hostingOfferCSeq);
						
						if (logger.isLoggable(Level.FINE)) {
							logger.logp( Level.FINE, CNAME, "setHostingOffer", 
									     "For " + userName + ", set state to " + 
									     stateAwaitingAck);
							conferenceLogger.logp( Level.FINE, CNAME, "setHostingOffer", 
								     "For " + userName + ", set state to " + 
								     stateAwaitingAck,
								     ConferenceLog.formatArg(conferenceInstance));
						}
						stateAwaitingAck.setUserManagerResponseContext(userManagerResponseContext);
						uaContext.setClientState(stateAwaitingAck);
					} else {
						if (logger.isLoggable(Level.FINE)) {
							logger.logp( Level.FINE, CNAME, "setHostingOffer", 
								     "For " + userName + ", hosting offer is empty");
							conferenceLogger.logp( Level.FINE, CNAME, "setHostingOffer", 
								     "For " + userName + ", hosting offer is empty",
								     ConferenceLog.formatArg(conferenceInstance));
						}
					}
				}
			}
		} catch (Throwable t) {
			// Any failure is logged and swallowed. No error response is sent from here, and the
			// state changes only if setClientState was reached.
			logger.logp( Level.SEVERE, CNAME, "setHostingOffer", 
				     t.getMessage(), t);
			conferenceLogger.logp( Level.SEVERE, CNAME, "setHostingOffer", 
				     t.getMessage(),
				     ConferenceLog.formatThrowable(conferenceInstance,t));
			
		}
	}
	/**
	 * Answers the stored empty INVITE with the given failure status, using the reason phrase when
	 * one is given. With no stored empty INVITE it only logs. A failed send is logged and not
	 * rethrown.
	 */
	protected void otherOfferFail(int statusCode,String reason) {
		if (logger.isLoggable(Level.FINE)) {
			logger.logp( Level.FINE, CNAME, "otherOfferFail", 
				     "Failure with statusCode=" + statusCode + ", reason=" +
				     ((reason != null) ? reason : ""));
			conferenceLogger.logp( Level.FINE, CNAME, "otherOfferFail", 
				     "Failure with statusCode=" + statusCode + ", reason=" +
				     ((reason != null) ? reason : ""),
				     ConferenceLog.formatArg(conferenceInstance));
		}
		if (originalEmptyInvite != null) {
			try {
				SipServletResponse response=null;
				if (reason != null) {
					response=originalEmptyInvite.createResponse(statusCode,reason);
				} else {
					response=originalEmptyInvite.createResponse(statusCode);
				}
				response.send();
				if (logger.isLoggable(Level.FINE)) {
					logger.logp( Level.FINE, CNAME, "otherOfferFail", 
						     "Sent error response to empty INVITE >>>>\n" + response);
					conferenceLogger.logp( Level.FINE, CNAME, "otherOfferFail", 
						     "Sent error response to empty INVITE >>>>\n" + response,
						     ConferenceLog.formatArg(conferenceInstance));
				}
			} catch (Throwable t) {
				logger.logp( Level.SEVERE, CNAME, "otherOfferFail", 
					     t.getMessage(), t);
				conferenceLogger.logp( Level.SEVERE, CNAME, "otherOfferFail", 
					     t.getMessage(),
					     ConferenceLog.formatThrowable(conferenceInstance,t));
			}
		}
	}
	
	//
	// SipState interface
	//
	@Override
	protected boolean doBye(SipServletRequest bye) {
		// Runs the base BYE handling first, then fails the pending user-manager reply once.
		// Clearing the field stops a later BYE or CANCEL from sending a second failure. The method
		// always returns true.
		boolean retCode = true;
		
		super.doBye(bye);
		
		if (userManagerResponseContext != null) {
			userManagerResponseContext.sendFailureResponse();
			userManagerResponseContext=null;
		}
		
		return(retCode);
	}

	
	@Override
	protected boolean doCancel(SipServletRequest cancel) {
		boolean retCode = true;
		
		// CANCEL handling is delegated to the base processCancelRequest; the pending reply is then
		// failed and cleared as in doBye.
		super.processCancelRequest(cancel);
		
		if (userManagerResponseContext != null) {
			userManagerResponseContext.sendFailureResponse();
			userManagerResponseContext=null;
		}
		
		return(retCode);
	}
}
