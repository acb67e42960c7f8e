package com.pelrara.sametime.telephony.sipfocus;

import com.ibm.telephony.conferencing.SipConference;
import com.ibm.telephony.conferencing.event.ConferenceResponseAdapter;
import com.ibm.telephony.conferencing.spi.DefaultConference;
import com.ibm.telephony.conferencing.spi.DefaultUser;
import com.pelrara.sametime.telephony.ConferenceLog;
import com.pelrara.sametime.telephony.strings.LogMessages;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.sip.SipServletMessage;
import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipServletResponse;
import javax.servlet.sip.SipSession;

import org.eclipse.osgi.util.NLS;

/**
 * This class implements the "INVITE user" state when creating or adding a 
 * user to a conference.
 * 
 * It handles:
 * - Provisional, error and success responses to the initial INVITE request
 * - BYE requests
 *
 * On success the next client state will be:
 * - StateInviteOtherClientPending (first user of a client hosted call, or
 *   after sending the INVITE to the MCU)
 * - StateOfferUserPending (hosted conference without MCU)
 */
public class StateInviteUserPending extends ConferenceState {
	private static final Logger logger =
		Logger.getLogger(StateInviteUserPending.class.getName());
	private static final Logger conferenceLogger = Logger.getLogger("TelephonyConferencing");
	private static final String CNAME =
		StateInviteUserPending.class.getName();

	private String userName;
	private String endPoint;
	
	private UserManagerResponseContext userManagerResponseContext = null;
	
	private boolean hostingClient = false;
	private boolean firstUser = false;
	private boolean offerInInvite = false;

	/**
	 * Constructor
	 *
	 * @param conferenceInstance The aggregate conference instance.
	 * @param controlSession The SIP session for this state.
	 * @param userName The user name string.
	 * @param endPoint The end point string.
	 */
	public StateInviteUserPending(
			ConferenceInstance conferenceInstance,
			SipSession controlSession,
			String userName,
			String endPoint) {
		super(conferenceInstance, controlSession, "StateInviteUserPending");
		this.userName = userName;
		this.endPoint = endPoint;
	}
	
	/**
	 * Sets the user manager response context in this state.
	 * @param userManagerResponseContext The user manager response context.
	 */
	public void setUserManagerResponseContext(
		UserManagerResponseContext userManagerResponseContext) {
		this.userManagerResponseContext = userManagerResponseContext;
	}
	
	/**
	 * Gets the user manager response context for this state.
	 * @return The user manager response context.
	 */
	protected UserManagerResponseContext getUserManagerResponseContext() {
		return userManagerResponseContext;
	}
	
	/**
	 * Indicates if this client is hosting the conference or not.
	 * @return Returns true if this client is hosting the conference.
	 */
	public boolean isHostingClient(){
		return hostingClient;
	}

	/**
	 * Sets the hostingClient flag.
	 * @param hostingClient The hostingClient flag value.
	 */
	public void setHostingClient(boolean hostingClient){
		this.hostingClient = hostingClient;
	}
	
	/**
	 * Indicates if the INVITE was for creating a conference (first user) 
	 * or adding a user (other user).
	 * @return Returns true if this is the first user in the conference.
	 */
	public boolean isFirstUser(){
		return firstUser;
	}
	
	/**
	 * Sets the firstUser flag.
	 * @param firstUser The firstUser flag value.
	 */
	public void setFirstUser(boolean firstUser){
		this.firstUser = firstUser;
	}

	/**
	 * Indicates if the INVITE included an offer.
	 * @return Returns true if the INVITE included an offer, or false if not.
	 */
	public boolean isOfferInInvite() {
		return offerInInvite;
	}

	/**
	 * Sets the offerInInvite flag.
	 * @param offerInInvite The offerInInvite flag value.
	 */
	public void setOfferInInvite(boolean offerInInvite) {
		this.offerInInvite = offerInInvite;
	}

	/**
	 * Processes a success final (2xx) response.
	 * @param sipMessage The SIP message to handle.
	 * @return Returns true if the message was processed, or false if not.
	 */
	@Override
	protected boolean doSuccessResponse(SipServletResponse sipMessage) {
		boolean handled = true;
		
		/*
		 * Save the response in the mixin interface so the source SIP
		 * message can be retrieved later by the state change callback.
		 */
		StateChangeCallback con = getStateChangeCallback();
		if( con instanceof SipMessageMixin ){
			((SipMessageMixin)con).setSipMessage(sipMessage);
		}
		
		if( logger.isLoggable(Level.FINE) ){
			logger.logp(Level.FINE, CNAME, "doSuccessResponse",
				"Received Success Response for SIP INVITE for ConferenceId " + 
				conferenceInstance.getId() + " and SIP URI " +
				sipMessage.getTo().getURI() + " and userName" + userName +
				" and hostingClient=" + hostingClient + " and firstUser=" +
				firstUser + "<<<<\n" + sipMessage);
			conferenceLogger.logp(Level.FINE, CNAME, "doSuccessResponse",
					"Received Success Response for SIP INVITE for ConferenceId " + 
					conferenceInstance.getId() + " and SIP URI " +
					sipMessage.getTo().getURI() + " and userName" + userName +
					" and hostingClient=" + hostingClient + " and firstUser=" +
					firstUser + "<<<<\n" + sipMessage, ConferenceLog.formatArg(conferenceInstance));
		}

		// The response should be status code 200
		int sc = sipMessage.getStatus();
		if (sc != 200) {
			logger.logp(Level.SEVERE, CNAME, "doSuccessResponse",
				NLS.bind(LogMessages.err_unexpected_sip_invite_rsp,
				new Object[]{Integer.toString(sipMessage.getStatus()),
					getConferenceInstance().getId(),
					sipMessage.getTo().getURI()}));

			if( userManagerResponseContext != null ){
				userManagerResponseContext.sendFailureMessage(
					"Unexpected Response from SIP INVITE " +
					sipMessage.getStatus() + " to " + userName);
				userManagerResponseContext.sendFailureResponse();
				userManagerResponseContext = null;
			}
		} else {
			ConferenceInstance conferenceInstance = getConferenceInstance();
			// The client context is looked up by the Call-Id of this 200 OK; if none is
			// registered, nothing below runs and only an error is logged, so no state change or
			// failure response is sent.
			UAContext clientContext = conferenceInstance.getContextForClientCallId(
					sipMessage.getCallId());
			
			if( clientContext != null ){
				// Save the client's allowed methods from the Allow headers
				ListIterator allowHeaders = sipMessage.getHeaders("Allow");
				
				// Collect all the Allow headers of the received SIP message.
				if (null != allowHeaders && allowHeaders.hasNext()) {
					ArrayList<String> allowList = new ArrayList<String>();
					while (allowHeaders.hasNext()) {
						allowList.add((String)allowHeaders.next());
					}
					if (logger.isLoggable(Level.FINER)) {
						logger.logp(Level.FINER, CNAME, "doSuccessResponse",
								"For endpoint " + endPoint + ", Allow List is: "+ allowList);
						conferenceLogger.logp(Level.FINER, CNAME, "doSuccessResponse",
								"For endpoint " + endPoint + ", Allow List is: "+ allowList,
								ConferenceLog.formatArg(conferenceInstance));
					}
					clientContext.setClientAllowMethods(allowList);
				} 
				
				// The first user of a client hosted call supplies the hosting offer: the
				// conference is marked point-to-point and this 200 OK is kept as the offer that
				// later users are given.
				if (firstUser && hostingClient) {
					conferenceInstance.setPointToPoint(true);
					conferenceInstance.setHostingCallId(sipMessage.getCallId());
					if( logger.isLoggable(Level.FINE) ){
						logger.logp(Level.FINE, CNAME, "doSuccessResponse",
							"For endpoint " + endPoint + ", saving original " +
							"offer with content length " +
							sipMessage.getContentLength());
						conferenceLogger.logp(Level.FINE, CNAME, "doSuccessResponse",
								"For endpoint " + endPoint + ", saving original " +
								"offer with content length " +
								sipMessage.getContentLength(),
								ConferenceLog.formatArg(conferenceInstance));
					}
					
					// The hosting offer must be stored before any waiting client is handed it
					// below, because later clients in the else branch read it back through
					// getHostingOffer().
					conferenceInstance.setHostingOffer(sipMessage);
					StateInviteOtherClientPending state =
						new StateInviteOtherClientPending(conferenceInstance,
								sipMessage.getSession(),
								sipMessage,
								userName,
								sipMessage.getCallId());
					state.setUserManagerResponseContext(
							userManagerResponseContext);
					
					if( logger.isLoggable(Level.FINER) ){
						logger.logp(Level.FINER, CNAME, "doSuccessResponse",
							"For endpoint " + endPoint + ", setting client " +
							"state to " + state.getStateName());
						conferenceLogger.logp(Level.FINER, CNAME, "doSuccessResponse",
								"For endpoint " + endPoint + ", setting client " +
								"state to " + state.getStateName(),
								ConferenceLog.formatArg(conferenceInstance));
					}
					// The client moves to StateInviteOtherClientPending and keeps the same
					// response context, so the final success or failure is reported from that
					// state, not from this one.
					clientContext.setClientState(state);
					
					// Check if any UAC is waiting for hosting offer
	                Iterator iterator = conferenceInstance.getClientContexts(
	                		sipMessage.getCallId()).iterator();
	                // Only the first context returned for this Call-Id is checked; if it is
	                // waiting in StateAwaitingHostingOffer it gets this response as its offer, and
	                // any other state is left alone.
	                if( iterator.hasNext() ){
	                	UAContext context = (UAContext)iterator.next();
	                	ConferenceState clientState = context.getClientState();
	                	if( clientState instanceof StateAwaitingHostingOffer ){
	                		if( logger.isLoggable(Level.FINE) ){
	        					logger.logp(Level.FINE, CNAME, "doSuccessResponse",
	        						"For conferenceInstance " + 
	        						conferenceInstance.getId() + " and SIP URI " +
	        						sipMessage.getFrom().getURI() +
	        						" providing offer to already waiting client " + 
	        						context.getUri());
	        					conferenceLogger.logp(Level.FINE, CNAME, "doSuccessResponse",
	                					"For conferenceInstance " + 
	                					conferenceInstance.getId() + " and SIP URI " +
	                					sipMessage.getFrom().getURI() +
	                					" providing offer to already waiting client " + 
	                					context.getUri(), ConferenceLog.formatArg(conferenceInstance));
	                		}
	                		((StateAwaitingHostingOffer)clientState).setHostingOffer(
	                				sipMessage);
	                	}
	                }					
				} else if (false == conferenceInstance.getClientHosted() && 
						false == conferenceInstance.getPointToPoint()) {
					// Create an INVITE to the MCU from the 200 OK
					if (logger.isLoggable(Level.FINE)) {
						logger.logp(Level.FINE, CNAME, "doSuccessResponse",
							"For " + endPoint + ", creating INVITE to MCU based " +
							"on offer");
						conferenceLogger.logp(Level.FINE, CNAME, "doSuccessResponse",
								"For " + endPoint + ", creating INVITE to MCU based " +
								"on offer",
								ConferenceLog.formatArg(conferenceInstance));
					}
					
					try {
						// Get the MCU URI from the conference
						SipConference sc_ = conferenceInstance.getConference();
						String tempMcuUri = sc_.getSipMcuUri();
						// Without an MCU URI no INVITE is sent and the client state is left
						// unchanged, so the pending user manager request gets no response from
						// this path.
						if (tempMcuUri != null) {

							/* Check to see if we already have an MCU session,
							 * 1) If yes, it is reused
							 * 2) If no, the session of the new INVITE is saved
							 *    in the client context
							 */
							SipSession mcuSession = clientContext.getMcuSession();

							// Create an INVITE based on passed offer SipServletResponse
							SipServletRequest outInvite =
								clientContext.createOfferFromOriginal(mcuSession,
									sipMessage, conferenceInstance, tempMcuUri, true);

							// Send the INVITE
							outInvite.send();

							if( logger.isLoggable(Level.FINEST) ){
								logger.logp(Level.FINEST, CNAME, "doSuccessResponse",
									"For " + endPoint + ", sending INVITE to MCU>>>>\n" +
									outInvite);
								conferenceLogger.logp(Level.FINEST, CNAME, "doSuccessResponse",
										"For " + endPoint + ", sending INVITE to MCU>>>>\n" +
										outInvite,
										ConferenceLog.formatArg(conferenceInstance));
							}

							// The session and conference URI are recorded only after the send
							// succeeds, so a failed send leaves the context without a half-built
							// MCU session.
							if( mcuSession == null ){
								// update the client context with the MCU session
								// and conference URI
								clientContext.setMcuSession(outInvite.getSession());
								clientContext.setMcuConferenceUri(tempMcuUri);
							}

							// Save the outstanding INVITE
							clientContext.setMcuPendingRequest(outInvite);

							// Update the MCU state for the Client context
	                        ConferenceState state =
	                            new StateInviteMcuPending(conferenceInstance,
	                                    outInvite.getSession(),
	                                    clientContext.getClientCallId(),
	                                    tempMcuUri);
	                        ((StateInviteMcuPending)state).setUserManagerResponseContext(
	                                userManagerResponseContext);
							((StateInviteMcuPending)state).setClientStateMediaNegotiated(
								offerInInvite);
	                        clientContext.setMcuState(state);

							// Map the MCU Call-Id to the client context only
							// when a new MCU session was created
							String mcuCallId = outInvite.getCallId();
							// The MCU Call-Id is registered only for a new session; a reused
							// session already maps to this client context, and mapping it again is
							// not needed.
							if (null == mcuSession) {
								conferenceInstance.setContextForCallId(mcuCallId, clientContext);
							}

							if( logger.isLoggable(Level.FINER) ){
								logger.logp(Level.FINER, CNAME, "doSuccessResponse",
									"For endpoint " + endPoint +
									", setting MCU state to " + state.getStateName());
								conferenceLogger.logp(Level.FINER, CNAME, "doSuccessResponse",
										"For endpoint " + endPoint +
										", setting MCU state to " + state.getStateName(),
										ConferenceLog.formatArg(conferenceInstance));
							}

							// The client waits in StateInviteOtherClientPending until the MCU
							// answers; the ACK to this 200 OK is not sent here.
							StateInviteOtherClientPending state_ = 
									new StateInviteOtherClientPending(conferenceInstance,
											sipMessage.getSession(),
											sipMessage,
											userName,
											sipMessage.getCallId());
                            state_.setUserManagerResponseContext(
                                    userManagerResponseContext);
							
							if( logger.isLoggable(Level.FINER) ){
								logger.logp(Level.FINER, CNAME, "doSuccessResponse",
									"For endpoint " + endPoint + ", setting client " +
									"state to " + state_.getStateName());
								conferenceLogger.logp(Level.FINER, CNAME, "doSuccessResponse",
										"For endpoint " + endPoint + ", setting client " +
										"state to " + state_.getStateName(),
										ConferenceLog.formatArg(conferenceInstance));
							}
							clientContext.setClientState(state_);
						} else {
							logger.logp(Level.SEVERE, CNAME, "doSuccessResponse",
								NLS.bind(LogMessages.err_no_mcu_uri_for_invite,
									sc_.getId()));
							conferenceLogger.logp(Level.SEVERE, CNAME, "doSuccessResponse",
									NLS.bind(LogMessages.err_no_mcu_uri_for_invite,
										sc_.getId()),
									ConferenceLog.formatArg(conferenceInstance));
						}
					} catch (Throwable t) {
						logger.logp(Level.SEVERE, CNAME, "doSuccessResponse",
							t.getMessage(),
							t);
						conferenceLogger.logp(Level.SEVERE, CNAME, "doSuccessResponse",
								t.getMessage(),
								ConferenceLog.formatThrowable(conferenceInstance, t));
					}
				} else {
					// Create an offer from the cached hosting offer
					if (logger.isLoggable(Level.FINE)) {
						logger.logp(Level.FINE, CNAME, "doSuccessResponse",
							"For " + endPoint + ", creating Offer in hosted " +
							"conference based on original offer");
						conferenceLogger.logp(Level.FINE, CNAME, "doSuccessResponse",
								"For " + endPoint + ", creating Offer in hosted " +
								"conference based on original offer",
								ConferenceLog.formatArg(conferenceInstance));
					}

					try {
						// Get the cached offer for creating new offers
						SipServletMessage newOffer =
								conferenceInstance.getHostingOffer();
						// With no cached hosting offer only an error is logged, and the 200 OK is
						// not ACKed on this path.
						if (null != newOffer) {
							// ACK the response before sending the re-INVITE
							SipServletRequest ack = sipMessage.createAck();
							ack.addHeader("Allow-Events", "stconf-event");
							ack.send();

							if( logger.isLoggable(Level.FINEST) ){
								logger.logp(Level.FINEST, CNAME, "doSuccessResponse",
									"For " + endPoint + ", sending ACK>>>>\n" + ack);
								conferenceLogger.logp(Level.FINEST, CNAME, "doSuccessResponse",
										"For " + endPoint + ", sending ACK>>>>\n" + ack,
										ConferenceLog.formatArg(conferenceInstance));
							}

							if (logger.isLoggable(Level.FINE)) {
								logger.logp(Level.FINE, CNAME, "doSuccessResponse",
									"For " + endPoint + ", creating Offer in " +
									"hosted conference based on original offer");
								logger.logp(Level.FINE, CNAME, "doSuccessResponse",
									"For " + endPoint + ", sending ACK to original " +
									"offer before sending re-INVITE");
								conferenceLogger.logp(Level.FINE, CNAME, "doSuccessResponse",
										"For " + endPoint + ", creating Offer in " +
										"hosted conference based on original offer",
										ConferenceLog.formatArg(conferenceInstance));
								conferenceLogger.logp(Level.FINE, CNAME, "doSuccessResponse",
										"For " + endPoint + ", sending ACK to original " +
										"offer before sending re-INVITE",
										ConferenceLog.formatArg(conferenceInstance));
							}

							// Create an offer based on the new offer
							SipServletRequest offer =
								clientContext.createOfferFromOriginal(
									clientContext.getClientSession(),
									newOffer,
									conferenceInstance,
									endPoint,
									false);

							// Send the offer
							offer.send();

							if( logger.isLoggable(Level.FINEST) ){
								logger.logp(Level.FINEST, CNAME, "doSuccessResponse",
									"For " + endPoint + ", sending Offer>>>>\n" +
									offer);
								conferenceLogger.logp(Level.FINEST, CNAME, "doSuccessResponse",
										"For " + endPoint + ", sending Offer>>>>\n" +
										offer,
										ConferenceLog.formatArg(conferenceInstance));
							}

							// Update the client state
							StateOfferUserPending state =
									new StateOfferUserPending(conferenceInstance,
										offer.getSession(),
										userName,
										offer.getCallId());
							state.setUserManagerResponseContext(
								userManagerResponseContext);
							clientContext.setClientState(state);

							// Save the outstanding offer
							clientContext.setClientPendingRequest(offer);
						} else {
							logger.logp(Level.SEVERE, CNAME, "doSuccessResponse",
								NLS.bind(LogMessages.err_no_hosting_offer,
									conferenceInstance.getId(),
									userName));
							conferenceLogger.logp(Level.SEVERE, CNAME, "doSuccessResponse",
								NLS.bind(LogMessages.err_no_hosting_offer,
									conferenceInstance.getId(),
									userName),
								ConferenceLog.formatArg(conferenceInstance));
						}
					} catch (Throwable t) {
						logger.logp(Level.SEVERE, CNAME, "doSuccessResponse",
							t.getMessage(),
							t);
						conferenceLogger.logp(Level.SEVERE, CNAME, "doSuccessResponse",
								t.getMessage(),
								ConferenceLog.formatThrowable(conferenceInstance, t));
					}
				}
			} else {
				logger.logp(Level.SEVERE, CNAME, "doSuccessResponse",
					NLS.bind(LogMessages.err_no_client_context,
						sipMessage.getCallId(),
						sipMessage.getTo().getURI()));
				conferenceLogger.logp(Level.SEVERE, CNAME, "doSuccessResponse",
						NLS.bind(LogMessages.err_no_client_context,
								sipMessage.getCallId(),
								sipMessage.getTo().getURI()),
						ConferenceLog.formatArg(conferenceInstance));
			}
		}
		
		return handled;
	}

	/**
	 * Processes a provisional (1xx) response.
	 * @param sipMessage The SIP message to handle.
	 * @return Returns true if the message was processed, or false if not.
	 */
	@Override
	protected boolean doProvisionalResponse(SipServletResponse sipMessage) {
		boolean handled = true;

		int sc = sipMessage.getStatus();
		// Only 100 Trying and 180 Ringing are expected. Other 1xx codes such as 183 are logged as
		// errors but still reported as handled, and the state does not change.
		if( (sc != 180) && (sc != 100) ){
			logger.severe(NLS.bind(LogMessages.err_unexpected_sip_invite_rsp,
				new Object[]{Integer.toString(sipMessage.getStatus()),
					getConferenceInstance().getId(),
					sipMessage.getTo().getURI()}) + "<<<<\n" + sipMessage);
			conferenceLogger.log(Level.SEVERE,NLS.bind(LogMessages.err_unexpected_sip_invite_rsp,
					new Object[]{Integer.toString(sipMessage.getStatus()),
						getConferenceInstance().getId(),
						sipMessage.getTo().getURI()}) + "<<<<\n" + sipMessage,
					ConferenceLog.formatArg(conferenceInstance));
		} else {
			ConferenceInstance conferenceInstance = getConferenceInstance();

			if( logger.isLoggable(Level.FINE) ){
				logger.logp(Level.FINE, CNAME, "doProvisionalResponse",
					"Received " + sc + " for SIP INVITE for ConferenceId " + 
					conferenceInstance.getId() + " and SIP URI " +
					sipMessage.getTo().getURI() + "<<<<\n" + sipMessage);
				conferenceLogger.logp(Level.FINE, CNAME, "doProvisionalResponse",
						"Received " + sc + " for SIP INVITE for ConferenceId " + 
						conferenceInstance.getId() + " and SIP URI " +
						sipMessage.getTo().getURI() + "<<<<\n" + sipMessage,
						ConferenceLog.formatArg(conferenceInstance));
			}		
		}
		
		return handled;
	}

	/**
	 * Processes an error final (3xx, 4xx, 5xx, 6xx) response.
	 * @param sipMessage The SIP message to handle.
	 * @return Returns true if the message was processed, or false if not.
	 */
	@Override
	protected boolean doErrorResponse(SipServletResponse sipMessage) {
		boolean handled = true;
		
		DefaultConference dc = ((DefaultConference)getConferenceInstance().getConference());
		// 603 Decline
		if( sipMessage.getStatus() == 603 ){
			if( logger.isLoggable(Level.INFO) ){
				logger.logp(Level.INFO, CNAME, "doErrorResponse",
					NLS.bind(LogMessages.info_user_declined,
						getConferenceInstance().getId(),
						userName) + "<<<<\n" + sipMessage);
				conferenceLogger.logp(Level.INFO, CNAME, "doErrorResponse",
						NLS.bind(LogMessages.info_user_declined,
								getConferenceInstance().getId(),
								userName) + "<<<<\n" + sipMessage,
						ConferenceLog.formatArg(conferenceInstance));
			}

			if( userManagerResponseContext != null ){
				userManagerResponseContext.setOperation(
						UserManagerResponseContext.Operation.Dial);
				DefaultUser user = dc.getUserWithName(userName);
				// The failure message stays empty when the user is unknown, and becomes null when
				// no "invite_declined" text exists; either value is passed to sendFailureMessage
				// as is.
				String msg = "";
				if( user != null ){
					msg = getConferenceInstance().getMessageForUser(user,
						"invite_declined");
					if( msg != null ){
						msg = MessageFormat.format(msg, new Object[]{user.getName()});
					}
				}
				userManagerResponseContext.sendFailureMessage(msg);
				userManagerResponseContext.sendFailureResponse();
				userManagerResponseContext = null;
			}
		} else {
			logger.logp(Level.SEVERE, CNAME, "doErrorResponse",
				NLS.bind(LogMessages.err_unexpected_sip_invite_rsp,
				new Object[]{Integer.toString(sipMessage.getStatus()),
					getConferenceInstance().getId(),
					sipMessage.getTo().getURI()}));
			conferenceLogger.logp(Level.SEVERE, CNAME, "doErrorResponse",
					NLS.bind(LogMessages.err_unexpected_sip_invite_rsp,
						new Object[]{Integer.toString(sipMessage.getStatus()),
							getConferenceInstance().getId(),
							sipMessage.getTo().getURI()}),
					ConferenceLog.formatArg(conferenceInstance));
			
			if (null != userManagerResponseContext) {
				String msg = "";
				DefaultUser user = dc.getUserWithName(userName);
				String warningHeader = getSignatureHeader(sipMessage);
				// The error code comes from the status together with the signature (Warning)
				// header; the display code derived from it is both sent back and stored as the
				// initiation error.
				String code = mapToCode(sipMessage, warningHeader);
				
				if( user != null ){
					msg = constructInviteFailureMsg(user, sipMessage.getStatus(),
							code, warningHeader);
				}
				String displayCode = mapToDisplayCode(code);
				userManagerResponseContext.setRequestFailureCode(displayCode);
				if( user != null ){
					msg = mapToFormattedMsg(msg, displayCode, user.getName());
				} else {
					msg = mapToFormattedMsg(msg, displayCode, "Unknown User");
				}
				userManagerResponseContext.sendFailureMessage(msg);
				userManagerResponseContext.sendFailureResponse();
				
				/* In a point-to-point call, tell the other parties why the
				 * invite failed, unless it was a dial failure.
				 */
				if (!code.equals("com.ibm.telephony.conferencing.error.DialFailure") && 
				    conferenceInstance.getPointToPoint()) {
					userManagerResponseContext.sendFailureMessageToOthers(msg);
				}
				getConferenceInstance().setErrorDuringInitiation(displayCode);
				getConferenceInstance().setErrorDuringInitiationReason(msg);
				// The context is cleared so later messages in this state cannot send a second
				// failure response.
				userManagerResponseContext = null;
			}
			
			// 408 Request Timeout or 481 Call/Transaction Does Not Exist
			int status = sipMessage.getStatus();
			// After a 408 or 481 the dialog is treated as gone, and a BYE is sent to the client
			// context for this Call-Id so its session is torn down. A failure here is only logged,
			// so user removal below still runs.
			if( (status == 408) || 
			    (status == 481) ){
				try{
					sendBye(getConferenceInstance().getContextForClientCallId(sipMessage.getCallId()));
				} catch (Throwable t) {
					logger.logp(Level.SEVERE, CNAME, "doErrorResponse",
						t.getMessage(),
						t);
					conferenceLogger.logp(Level.SEVERE, CNAME, "doErrorResponse",
							t.getMessage(),
							ConferenceLog.formatThrowable(conferenceInstance, t));
				}
			}
		}
		
		// Remove the user from the conference
		try {
			getConferenceInstance().removeUser(sipMessage.getCallId());
			DefaultUser user = dc.getUserWithName(userName);
			if( user != null ){
				user.disconnect(new ConferenceResponseAdapter());
			}
			
			// If the failed user is the moderator, the conference normally ends; user removal
			// above has already run, so getCurrentUsers() no longer counts this user.
			if( endPoint.equals(conferenceInstance.getModeratorUri()) ){

				// On 488 Not Acceptable Here, keep the conference running
				// while other users are still present.
				if( (sipMessage.getStatus() == 488) &&
					((getConferenceInstance().getCurrentUsers() >= 1) ||
					conferenceInstance.anyNonSipUsers())) {

					if( logger.isLoggable(Level.FINE) ){
						logger.logp(Level.FINE, CNAME, "doErrorResponse",
							"Received BYE from moderator, " +
							sipMessage.getTo().getURI() + ", but not " +
							"terminating call with conference ID " +
							conferenceInstance.getId() + " based on response " +
							"code and existing users");
						conferenceLogger.logp(Level.FINE, CNAME, "doErrorResponse",
							"Received BYE from moderator, " +
							sipMessage.getTo().getURI() + ", but not " +
							"terminating call with conference ID " +
							conferenceInstance.getId() + " based on response " +
							"code and existing users",
							ConferenceLog.formatArg(conferenceInstance));
					}

					if( logger.isLoggable(Level.INFO) ){
						logger.logp(Level.INFO, CNAME, "doErrorResponse",
							NLS.bind(LogMessages.info_leave_due_to_bye,
								endPoint,
								getConferenceInstance().getTitle()));
						conferenceLogger.logp(Level.INFO, CNAME, "doErrorResponse",
							NLS.bind(LogMessages.info_leave_due_to_bye,
								endPoint,
								getConferenceInstance().getTitle()),
							ConferenceLog.formatArg(conferenceInstance));
					}
				} else {				
					if( logger.isLoggable(Level.INFO) ){
						logger.logp(Level.INFO, CNAME, "doErrorResponse",
								NLS.bind(LogMessages.info_end_due_to_moderator_invite_fail,
									getConferenceInstance().getTitle(),
									getConferenceInstance().getUri()));
						conferenceLogger.logp(Level.INFO, CNAME, "doErrorResponse",
								NLS.bind(LogMessages.info_end_due_to_moderator_invite_fail,
										getConferenceInstance().getTitle(),
										getConferenceInstance().getUri()),
								ConferenceLog.formatArg(conferenceInstance));
					}
					logger.finest("Received error response with error code " + sipMessage.getStatus());
					logger.finest("No. of Current users " + conferenceInstance.getCurrentUsers());
					logger.finest("checking any nonsip users " + conferenceInstance.anyNonSipUsers());
					// On 404 (user not found) or 430 (flow failed) with no users
					// left, the place is cleaned up along with the conference.
					if((sipMessage.getStatus() == 404 || sipMessage.getStatus() == 430)
					&& (getConferenceInstance().getCurrentUsers()<1) && (!conferenceInstance.anyNonSipUsers())) {
						logger.finest("Since we received 404 or 430 error response for user " + endPoint + ", It will cleanup place along with conference.");
						getConferenceInstance().cleanupConference(true,true);
					} else{
						getConferenceInstance().cleanupConference(true);
					}
				}
				
			} else if( getConferenceInstance().getPointToPoint() ){
				if( logger.isLoggable(Level.INFO) ){
					logger.logp(Level.INFO, CNAME, "doErrorResponse",
						NLS.bind(LogMessages.info_end_due_to_callee_invite_fail,
							getConferenceInstance().getTitle(),
							getConferenceInstance().getUri()));
					conferenceLogger.logp(Level.INFO, CNAME, "doErrorResponse",
						NLS.bind(LogMessages.info_end_due_to_callee_invite_fail,
							getConferenceInstance().getTitle(),
							getConferenceInstance().getUri()),
						ConferenceLog.formatArg(conferenceInstance));
				}
				
				getConferenceInstance().cleanupConference(true);
			} else {
				if( logger.isLoggable(Level.INFO) ){
					logger.logp(Level.INFO, CNAME, "doErrorResponse",
						NLS.bind(LogMessages.info_leave_due_to_bye,
							endPoint,
							getConferenceInstance().getTitle()));
					conferenceLogger.logp(Level.INFO, CNAME, "doErrorResponse",
						NLS.bind(LogMessages.info_leave_due_to_bye,
							endPoint,
							getConferenceInstance().getTitle()),
						ConferenceLog.formatArg(conferenceInstance));
				}		
			}
		} catch (Throwable t) {
			logger.logp(Level.SEVERE, CNAME, "doErrorResponse",
				t.getMessage(),
				t);
			conferenceLogger.logp(Level.SEVERE, CNAME, "doErrorResponse",
					t.getMessage(),
					ConferenceLog.formatThrowable(conferenceInstance, t));
		}

		return handled;
	}

	/**
	 * Handles a BYE request which cancels this dialog in this state.
	 * @param sipMessage The SIP message to handle.
	 * @return Returns true if the message was processed, or false if not.
	 */
	@Override
	protected boolean doBye(SipServletRequest sipMessage) {
		boolean handled = true;
		
		// A Reason header is turned into a user-facing message only while a response context is
		// still pending; a BYE without a Reason sends no message.
		String reason = sipMessage.getHeader("Reason");
		if( (userManagerResponseContext != null) &&
			(reason != null) ){
			sendMessageForReason(reason,
				sipMessage.getFrom().getURI().toString(),
				userManagerResponseContext);
		}
		// The base class handles the BYE itself; the failure response is sent after it, because
		// the INVITE can no longer succeed once the far end has hung up.
		super.doBye(sipMessage);
		
		if( userManagerResponseContext != null ){
			userManagerResponseContext.sendFailureResponse();
			userManagerResponseContext = null;
		}
		
		return handled;
	}
}
