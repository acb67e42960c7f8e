/*
 * Handles the SIP responses to an INVITE sent to the MCU for one conference leg, acting as one
 * state object in the conference state machine. A 200 with an SDP body is acknowledged and
 * reported to the state-change callback. The MCU's answer is then forwarded to the paired client
 * state if that state is still waiting for an offer, and a StateMediaNegotiationComplete is
 * installed as the MCU state on the shared UAContext. After that, either the other endpoints are
 * re-invited or a changed media flag is recorded on the user. Error responses are reported to the
 * user-manager context, the callback and the client state, and the MCU context and session are
 * then torn down. The reinvite and client-media flags and the user-manager context must be set by
 * the caller before the MCU answers.
 */
package com.pelrara.sametime.telephony.sipfocus;

import com.ibm.telephony.conferencing.Property;
import com.ibm.telephony.conferencing.SipConference;
import com.ibm.telephony.conferencing.spi.DefaultConference;
import com.ibm.telephony.conferencing.spi.DefaultUser;
import com.pelrara.sametime.telephony.ConferenceLog;
import com.pelrara.sametime.telephony.strings.LogMessages;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipServletResponse;
import javax.servlet.sip.SipSession;

import org.eclipse.osgi.util.NLS;

/**
 * This class represents a call state where the INVITE to the MCU has been sent
 * and a response is pending.
 */
public class StateInviteMcuPending extends ConferenceState {
	
	/**
	 * Every message is written twice: once to this class's logger, and once to the shared
	 * conferencing logger with the formatted conference instance as the log parameter.
	 */
	private static final Logger logger = Logger.getLogger(StateInviteMcuPending.class.getName());
	private static final Logger conferenceLogger = Logger.getLogger("TelephonyConferencing");
	/**
	 * Passed as the source class name to every logp call.
	 */
	private static final String CNAME = StateInviteMcuPending.class.getName();
	
	/**
	 * In the code shown here, used only inside log text to identify the client leg.
	 */
	private String clientCallId;
	
	private String mcuConfUri;
	
	/*
	 * Indicates if this is an INVITE pending to the MCU in order to re-invite
	 * the other client states with correct media flags.
	 */
	private boolean isReinvite = false;
	
	/*
	 * Indicates if we set SDP of client in the MCU INVITE.
	 */
	private boolean clientStateMediaNegotiated = false;
	
	/**
	 * Stays null unless a caller sets it. On success it is handed to the MCU negotiation-complete
	 * state. On error it is used once to report the failure and is then cleared.
	 */
	private UserManagerResponseContext userManagerResponseContext = null;

	/**
	 * Constructor
	 * @param confInstance
	 * @param inviteSipSession
	 * @param clientCallId
	 * @param mcuConfUri
	 */
	public StateInviteMcuPending(ConferenceInstance confInstance,
			SipSession inviteSipSession, 
			String clientCallId,
			String mcuConfUri) {
		
		// The state name string is passed to the superclass.
		super(confInstance, inviteSipSession, "StateInviteMcuPending");  //$NLS-StateInviteMcuPending-01$
		
		this.clientCallId = clientCallId;
		
		this.mcuConfUri = mcuConfUri;
	}
	
	/**
	 * Return boolean indicating if this is a pending Server session without a client
	 * used for reinviting other endpoints.
	 * @return boolean true if this is a pending Server session without a client
	 * used for reinviting other endpoints.
	 */
	public boolean getIsReinvite() {
		return isReinvite;
	}
	
	/**
	 * Set boolean indicating if this is a pending Server session without a client
	 * used for reinviting other endpoints.
	 * @param reinvite indicates whether or not this is a pending Server session for re-invite
	 */
	public void setIsReinvite(boolean reinvite) {
		// Must be set before the MCU answers. doSuccessResponse reads it only when the client
		// state is StateInviteOtherClientPending, and clears it once the reinvites have gone out.
		isReinvite = reinvite;
	}
	
	/**
	 * @return boolean to indicate if client SDP has already been set in the MCU INVITE.
	 */
	public boolean isClientStateMediaNegotiated() {
		return clientStateMediaNegotiated;
	}
	
	/**
	 * @param clientStateMediaNegotiated
	 */
	public void setClientStateMediaNegotiated(boolean clientStateMediaNegotiated) {
		// When true, doSuccessResponse passes null content to otherOfferAccept instead of the
		// MCU's raw SDP body. The content type and length are still passed.
		this.clientStateMediaNegotiated = clientStateMediaNegotiated;
	}
	
	public void setUserManagerResponseContext(
			UserManagerResponseContext responseContext) {
		// Replaces any earlier context. The success path forwards whatever value is held when the
		// 200 arrives.
		userManagerResponseContext = responseContext;
	}
	
	protected UserManagerResponseContext getUserManagerResponseContext() {
		return userManagerResponseContext;
	}
	
	/**
	 * Handle success from MCU.
	 * @param response
	 */
	@Override
	protected boolean doSuccessResponse(SipServletResponse response) {
		final String methodName = "doSuccessResponse";  //$NON-NLS-doSuccessResponse-01$
		// retVal is never reassigned, so the method returns true on every path, including when an
		// exception is caught below.
		boolean retVal = true;
		SipServletRequest ack = null;
		try { 
			// The FINE guard keeps the long string concatenation, which includes the whole
			// response, from running when fine logging is off.
			if ( logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CNAME, methodName, 
						"Received Response for SIP INVITE for ConferenceId" + conferenceInstance.getId() + " and SIP URI " + response.getTo().getURI() + "<<<<\n" + response); //$NON-NLS-doSuccessResponse-02$
				conferenceLogger.logp(Level.FINE, CNAME, methodName, 
						"Received Response for SIP INVITE for ConferenceId" + conferenceInstance.getId() + " and SIP URI " + response.getTo().getURI() + "<<<<\n" + response, ConferenceLog.formatArg(conferenceInstance)); //$NON-NLS-doSuccessResponse-02$
			}
			

			// The ACK is sent before the status or body is checked, because SIP requires every 2xx
			// final response to an INVITE to be acknowledged, including ones treated as failures
			// below.
			ack = response.createAck();
			ack.send();
			
			if ( logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CNAME, methodName, 
						"For MCU Conference URI " + mcuConfUri + ", sending ACK>>>>\n" + ack); //$NON-NLS-doSuccessResponse-03$
				conferenceLogger.logp(Level.FINE, CNAME, methodName, 
						"For MCU Conference URI " + mcuConfUri + ", sending ACK>>>>\n" + ack, ConferenceLog.formatArg(conferenceInstance)); //$NON-NLS-doSuccessResponse-03$
			}
			
			// The callback is read once and used for whichever outcome follows. It is cleared at
			// the end of the try block so it fires at most once.
			StateChangeCallback callback = getStateChangeCallback();
			
			// Any 2xx other than exactly 200, for example 202, is logged as unexpected and
			// reported through handleFailure after the ACK has gone out.
			if (response.getStatus() != 200) {
				logger.logp(Level.SEVERE, CNAME, methodName,  
						NLS.bind(LogMessages.err_unexpected_sip_invite_rsp,
								new Object[] {Integer.toString(response.getStatus()),
								getConferenceInstance().getId(),
								response.getTo().getURI()}));
				conferenceLogger.logp(Level.SEVERE, CNAME, methodName,  
						NLS.bind(LogMessages.err_unexpected_sip_invite_rsp,
								new Object[] {Integer.toString(response.getStatus()),
								getConferenceInstance().getId(),
								response.getTo().getURI()}), ConferenceLog.formatArg(conferenceInstance)); //$NON-NLS-doSuccessResponse-04$
				
				if (callback != null) {
					callback.handleFailure("Unexpected Response from SIP INVITE to MCU "  //$NON-NLS-handleFailure-01$
							+ response.getStatus());
				}
			} else {
				ConferenceInstance conferenceInstance = getConferenceInstance();
				// A 200 with no body cannot carry the MCU's SDP answer, so it is reported as a
				// failure. No client state or MCU state is touched in that case.
				if (response.getContentLength() == 0) {
					logger.logp(Level.SEVERE, CNAME, methodName,  
							NLS.bind(LogMessages.err_unexpected_empty_invite_rsp,
									conferenceInstance.getId(), 
									response.getFrom().getURI()));
					if (callback != null) {
						callback.handleFailure("Unexpected Empty Content in Response from SIP INVITE to MCU"); //$NON-NLS-handleFailure-02$
					}
				} else if (!response.getContentType().equals("application/sdp")) {
					logger.logp(Level.SEVERE, CNAME, methodName,  
							NLS.bind(LogMessages.err_unexpected_content_type_in_invite_rsp,
									conferenceInstance.getId(), 
									response.getFrom().getURI()));
					conferenceLogger.logp(Level.SEVERE, CNAME, methodName,  
							NLS.bind(LogMessages.err_unexpected_content_type_in_invite_rsp,
									conferenceInstance.getId(), 
									response.getFrom().getURI()), ConferenceLog.formatArg(conferenceInstance)); //$NON-NLS-doSuccessResponse-04$
					if (callback != null) {
						callback.handleFailure("Unexpected Content Type in Response from SIP INVITE to MCU: "  //$NON-NLS-handleFailure-03$
								+ response.getContentType());
					}
				} else {
					// handleSuccess runs before the offer is forwarded. It still runs if no
					// UAContext is found for this Call-ID.
					if (callback != null) {
						callback.handleSuccess();
					}
					
					//  Send the offer to the pending client session, if indicated.
					UAContext mcuContext = conferenceInstance.getContextForCallId(response.getCallId());
					if (mcuContext != null) {
						// Get the current client state; the offer data is only
						// sent if it is StateInviteOtherClientPending.
						ConferenceState state = mcuContext.getClientState();
						if ( logger.isLoggable(Level.FINE)) {
							logger.logp(Level.FINE, CNAME, methodName, 
									"For MCU URI " + mcuConfUri + ", associated client state is " + state); //$NON-NLS-doSuccessResponse-04$
							conferenceLogger.logp(Level.FINE, CNAME, "doSuccessResponse",  //$NON-NLS-doSuccessResponse-05$ 
									"For MCU URI " + mcuConfUri + ", associated client state is " + state, ConferenceLog.formatArg(conferenceInstance)); //$NON-NLS-doSuccessResponse-04$
						}
						if (state instanceof StateInviteOtherClientPending) {
							// Send the offer data to the client state
							if ( logger.isLoggable(Level.FINE)) {
								logger.logp(Level.FINE, CNAME, methodName, 
										"For MCU URI " + mcuConfUri + ", sending offer data to client state by calling otherOfferAccept, my client CallId is " + clientCallId); //$NON-NLS-doSuccessResponse-05$
								conferenceLogger.logp(Level.FINE, CNAME, "doSuccessResponse",  //$NON-NLS-doSuccessResponse-05$ 
										"For MCU URI " + mcuConfUri + ", sending offer data to client state by calling otherOfferAccept, my client CallId is " + clientCallId, ConferenceLog.formatArg(conferenceInstance)); //$NON-NLS-doSuccessResponse-05$
							}
							
							// The body stays null when the client SDP was already placed in the
							// MCU INVITE, so the answer is not applied to the client twice.
							byte[] content = null;
							if (!clientStateMediaNegotiated) {
								content = response.getRawContent();
							}
							
							((StateInviteOtherClientPending) state).otherOfferAccept(
									response.getContentType(),
									response.getContentLength(),
									content,
									response);
							
							// Change the state to media negotiation complete, but
							// refer to it as the MCU state.
							StateMediaNegotiationComplete mcuState =
								new StateMediaNegotiationComplete(conferenceInstance, sipSession);
							// The new state reuses this state's SIP session. It is marked as the
							// MCU side so it can be told apart from a client-side
							// negotiation-complete state.
							mcuState.setForMcu(true);
							// The user-manager context moves on to the next state, so later MCU
							// responses can still report failures to it.
							mcuState.setUserManagerResponseContext(userManagerResponseContext);
							// Replaces this pending state as the MCU state on the shared context.
							// Later MCU messages for this leg go to the negotiation-complete
							// state.
							mcuContext.setMcuState(mcuState);
							
							// If this is a reinvite, then send the reinvite to each
							// of the other endpoints
							if (isReinvite) {
								if (logger.isLoggable(Level.FINE)) {
									logger.logp(Level.FINE, CNAME, methodName, 
											"For MCU URI " + mcuConfUri + ", sending reinvite to other users"); //$NON-NLS-doSuccessResponse-06$
									conferenceLogger.logp(Level.FINE, CNAME, methodName, 
											"For MCU URI " + mcuConfUri + ", sending reinvite to other users", ConferenceLog.formatArg(conferenceInstance)); //$NON-NLS-doSuccessResponse-06$
								}
								
								// The MCU response is stored on the conference instance first. The
								// reinvites then go out through the ReinviteFilter below, with the
								// client Call-ID from the context passed as the first argument.
								conferenceInstance.setMcuOffer(response);

								// Reinvite only the endpoints accepted by the filter.
								conferenceInstance.sendInviteToOtherUsers(mcuContext.getClientCallId(), response, new ReinviteFilter(conferenceInstance));
								
								// Reset the flag - it's used only once for each reinvite.
								setIsReinvite(false);
							} else {
								
								// Both flags stay 0 unless the SDP carries a non-zero active media
								// flag. In that case mediaFlag takes the conference value and a
								// difference sets mediaFlagChanged. For example, SDP 3 against
								// conference 1 gives true.
								boolean mediaFlagChanged = false;
								int flagInt = 0;
								int mediaFlag = 0;
								// Check whether the SDP media flag differs from the
								// conference media flag and if so, update the media
								// change property for that particular user
								byte[] responseContent = response.getRawContent();
								String responseContentType = response.getContentType();
								if ( null != responseContent && null != responseContentType) {
									// The raw MCU answer is parsed again here, separately from the
									// copy that may have been passed to the client state.
									SdpContent sdpContent = new SdpContent (responseContent, responseContentType);
									flagInt = sdpContent.getActiveMediaFlag();
									if ( flagInt != 0 ){ // do not propagate if not yet set from other
										mediaFlag = conferenceInstance.getMediaFlag();
										
										if ( logger.isLoggable(Level.FINE)) {
											logger.logp(Level.FINE, CNAME, methodName, 
													"For conference with id " + conferenceInstance.getId() + ", current mediaFlag=" + mediaFlag + ", SDP mediaFlag=" + flagInt); //$NON-NLS-doSuccessResponse-09$
											conferenceLogger.logp(Level.FINE, CNAME, methodName, 
													"For conference with id " + conferenceInstance.getId() + ", current mediaFlag=" + mediaFlag + ", SDP mediaFlag=" + flagInt, ConferenceLog.formatArg(conferenceInstance)); //$NON-NLS-doSuccessResponse-09$
										}

										// Equal flags leave everything unchanged. This branch runs
										// only when the SDP flag was non-zero.
										if ( flagInt != mediaFlag ){
											mediaFlagChanged = true;
										}
									}
								}
								
								if (mediaFlagChanged) {

									// The URI of the user whose media changed comes from the
									// UAContext, not from the To or From headers.
									String uri = mcuContext.getUri();
									
									if ( logger.isLoggable(Level.FINE)) {
										logger.logp(Level.FINE, CNAME, methodName, 
												"For conference with id " + conferenceInstance.getId() +
												", mediaFlag changed since start to " + flagInt +
												" for uri " + uri); //$NON-NLS-doSuccessResponse-10$
										conferenceLogger.logp(Level.FINE, CNAME, methodName, 
												"For conference with id " + conferenceInstance.getId() +
												", mediaFlag changed since start to " + flagInt +
												" for uri " + uri, ConferenceLog.formatArg(conferenceInstance)); //$NON-NLS-doSuccessResponse-10$
									}
									
									// The exact URI is looked up first. The normalized-URI lookup
									// below is used only when that finds nobody.
									DefaultUser user = ((DefaultConference)conferenceInstance.getConference()).getUserWithUri(uri);
									
									// fall back to the normalized URI
									if ( user == null ){
										user = ((DefaultConference)conferenceInstance.getConference()).getUserWithNormalizedUri(uri);
										
									}
									
									if ( user != null ){
										// this value is a tuple: "to,from" of media flags
										StringBuffer value = new StringBuffer();
										// The value is built as SDP flag, comma, conference flag.
										// With SDP 3 and conference 1 it becomes "3,1".
										value.append(Integer.toString(flagInt));
										value.append(',');
										value.append(Integer.toString(mediaFlag));
										String valueStr = value.toString();
										
										if ( logger.isLoggable(Level.FINE)) {
											logger.logp(Level.FINE, CNAME, methodName, 
													"For conference with id " + conferenceInstance.getId() +
													", for uri " + uri + 
													" setting media change property to " + valueStr); //$NON-NLS-doSuccessResponse-10$
											conferenceLogger.logp(Level.FINE, CNAME, methodName, 
													"For conference with id " + conferenceInstance.getId() +
													", for uri " + uri + 
													" setting media change property to " + valueStr, ConferenceLog.formatArg(conferenceInstance)); //$NON-NLS-doSuccessResponse-10$
										}
										
										// The property is set on the matched user only. The
										// conference media flag is left alone unless the call is
										// point-to-point.
										user.setProperty(new Property("com.ibm.telephony.conferencing.property.MediaChange", valueStr));
										
										// For point-to-point calls the conference flag takes the
										// SDP value, so a later comparison uses the new flag as
										// its baseline.
										if ( conferenceInstance.getPointToPoint()){
											// for point-to-point calls also update the conference media flag
											conferenceInstance.setMediaFlag(flagInt);
											if ( logger.isLoggable(Level.FINE)) {
												logger.logp(Level.FINE, CNAME, methodName, 
														"For conference with id " + conferenceInstance.getId() +
														" setting mediaFlag to " + flagInt); //$NON-NLS-doSuccessResponse-10$
												conferenceLogger.logp(Level.FINE, CNAME, methodName, 
														"For conference with id " + conferenceInstance.getId() +
														" setting mediaFlag to " + flagInt, ConferenceLog.formatArg(conferenceInstance)); //$NON-NLS-doSuccessResponse-10$
											}
										}
										
									} else {
										
										if ( logger.isLoggable(Level.FINE)) {
											logger.logp(Level.FINE, CNAME, methodName, 
													"For conference with id " + conferenceInstance.getId() +
													", for uri " + uri + 
													", user not found in conference"); //$NON-NLS-doSuccessResponse-10$
											conferenceLogger.logp(Level.FINE, CNAME, methodName, 
													"For conference with id " + conferenceInstance.getId() +
													", for uri " + uri + 
													", user not found in conference", ConferenceLog.formatArg(conferenceInstance)); //$NON-NLS-doSuccessResponse-10$
										}
									}
									
								} 
							}
						}
					} else {
						// Without a context nothing is forwarded and no MCU state is installed.
						// Only a warning is written.
						logger.logp(Level.WARNING, CNAME, "doSuccessResponse",  //$NON-NLS-doSuccessResponse-06$
								NLS.bind(LogMessages.warn_mcu_context_not_found,
										conferenceInstance.getId(),
										response.getTo().getURI()));
						conferenceLogger.logp(Level.WARNING, CNAME, "doSuccessResponse",  //$NON-NLS-doSuccessResponse-06$
								NLS.bind(LogMessages.warn_mcu_context_not_found,
										conferenceInstance.getId(),
										response.getTo().getURI()), ConferenceLog.formatArg(conferenceInstance)); //$NON-NLS-doSuccessResponse-06$
					}
				}
			}
			// This is skipped if an exception was thrown, which leaves the callback in place.
			setStateChangeCallback(null);
		} catch (Throwable t) {
			// Any Throwable, including one from send or SDP parsing, is logged to both loggers and
			// swallowed. The method still returns true.
			logger.logp(Level.SEVERE, CNAME, "doSuccessResponse", t.getMessage(), t);  //$NON-NLS-doSuccessResponse-07$
			conferenceLogger.logp(Level.SEVERE, CNAME, "doSuccessResponse", t.getMessage(), ConferenceLog.formatThrowable(conferenceInstance, t)); //$NON-NLS-doSuccessResponse-07$
		}
		return retVal;
	}
	
	/**
	 * Handle error from MCU.
	 * @param response
	 */
	@Override
	protected boolean doErrorResponse(SipServletResponse response) {
		
		boolean retVal = true;
		// The signature header and the code derived from it feed both the failure message and the
		// display code below.
		String sigHeader = getSignatureHeader(response);
		String code = mapToCode(response, sigHeader);
		String mcuClientCallId = response.getCallId();
		// The context is fetched up front, before removeMcuContext runs at the end, so it is
		// available for reporting and for the client-state notification.
		UAContext mcuContext = conferenceInstance.getContextForCallId(mcuClientCallId);
		if ( userManagerResponseContext != null ){
			// report failure back
			DefaultConference conf = (DefaultConference)conferenceInstance.getConference();
			// The message stays empty unless the user behind the MCU context is found.
			String failureMsg = "";
			// Only the exact-URI lookup is used here. The success path also falls back to the
			// normalized URI.
			DefaultUser notified = mcuContext != null ? conf.getUserWithUri(mcuContext.getUri()) : null;
			if ( notified != null ){
				failureMsg = constructInviteFailureMsg(notified, response.getStatus(), code, sigHeader);
			}

			String displayCode = mapToDisplayCode(code);
			userManagerResponseContext.setRequestFailureCode(displayCode);

			// When no user was found, "Unknown User" is used as the name in the formatted message.
			failureMsg = mapToFormattedMsg(failureMsg, displayCode, notified != null ? notified.getName() : "Unknown User");
			userManagerResponseContext.sendFailureMessage(failureMsg);

			// Bandwidth-related codes are sent to the other participants as well as to the
			// requester.
			if (isBandwidthRelated(displayCode)) 
				userManagerResponseContext.sendFailureMessageToOthers(failureMsg);
			// The context is cleared so this failure is reported through it only once.
			userManagerResponseContext = null;
		}
		
		logger.logp(Level.SEVERE, CNAME, "doErrorResponse",  //$NON-NLS-doErrorResponse-01$
				NLS.bind(LogMessages.err_unexpected_sip_invite_rsp,
						new Object[] {Integer.toString(response.getStatus()),
						getConferenceInstance().getId(),
						response.getTo().getURI()} )+ "<<<<\n" + response);
		conferenceLogger.logp(Level.SEVERE, CNAME, "doErrorResponse",  //$NON-NLS-doErrorResponse-01$
				NLS.bind(LogMessages.err_unexpected_sip_invite_rsp,
						new Object[] {Integer.toString(response.getStatus()),
						getConferenceInstance().getId(),
						response.getTo().getURI()} )+ "<<<<\n" + response,
						ConferenceLog.formatArg(conferenceInstance) ); //$NON-NLS-doErrorResponse-01$
		
		// This uses the callback field directly rather than getStateChangeCallback, and it does
		// not clear it afterwards.
		if (callback != null) {
			callback.handleFailure("Unexpected Response from SIP INVITE to MCU "  //$NON-NLS-handleFailure-01$
				+ response.getStatus());
		}
		
		
		// Send the bad news to the Client state 
		if (mcuContext != null) {
			// Get the current client state; the failure is only
			// sent if it is StateInviteOtherClientPending.
			ConferenceState state = mcuContext.getClientState();
			// Only a client state still waiting for an offer is told of the failure, with the
			// MCU's status and reason phrase.
			if (state instanceof StateInviteOtherClientPending) {
				// Notify the client state of the failure
				if ( logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, CNAME, "doErrorResponse",  //$NON-NLS-doErrorResponse-02$ 
							"For MCU URI " + mcuConfUri + ", calling otherOfferFail, my client CallId is " + clientCallId); //$NON-NLS-doErrorResponse-02$
					conferenceLogger.logp(Level.FINE, CNAME, "doSuccessResponse",  //$NON-NLS-doSuccessResponse-05$ 
							"For MCU URI " + mcuConfUri + ", calling otherOfferFail, my client CallId is " + clientCallId, ConferenceLog.formatArg(conferenceInstance)); //$NON-NLS-doSuccessResponse-05$
				}
				((StateInviteOtherClientPending) state).otherOfferFail(response.getStatus(),
					response.getReasonPhrase());
			}
		}
		
		// The MCU context is removed only after every notification has gone out.
		conferenceInstance.removeMcuContext(mcuClientCallId);
		SipSession mcuSession = response.getSession();
		if (mcuSession != null) {
			try {
				// The SIP servlet API throws IllegalStateException when a session is already
				// invalidated. That case is ignored.
				mcuSession.invalidate();
			} catch (IllegalStateException e) {
				// Session already invalid; nothing to do.
			}
		}
	
		// This detaches the invalidated session from the context that was looked up earlier,
		// whether or not removal above has dropped it from the conference.
		if (mcuContext != null)
			mcuContext.setMcuSession(null);

		return retVal;
	}
	
	/**
	 * Handle provisional response from MCU.
	 * @param response
	 */
	@Override
	protected boolean doProvisionalResponse(SipServletResponse response) {
		boolean retVal = true;		
		
		int status = response.getStatus();
		
		// Only 100 and 180 are expected. Any other provisional status, such as 183, is logged as
		// SEVERE but changes no state.
		if (status != 180 && status != 100) {
			logger.severe(NLS.bind(LogMessages.err_unexpected_sip_invite_rsp,
					new Object[] {Integer.toString(response.getStatus()),
					getConferenceInstance().getId(),
					response.getTo().getURI()} )+ "<<<<\n" + response);
			conferenceLogger.log(Level.SEVERE, NLS.bind(LogMessages.err_unexpected_sip_invite_rsp,
					new Object[] {Integer.toString(response.getStatus()),
					getConferenceInstance().getId(),
					response.getTo().getURI()} )+ "<<<<\n" + response,
					ConferenceLog.formatArg(conferenceInstance) ); //$NON-NLS-doSuccessResponse-04$
		} else {
			// Expected provisional responses are only logged. The state waits for the final
			// response.
			ConferenceInstance conferenceInstance = getConferenceInstance();
			
			if ( logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CNAME, "doProvisionalResponse", //$NON-NLS-doProvisionalResponse-01$
						"Received " + status + " for SIP INVITE for ConferenceId " + conferenceInstance.getId() + " and SIP URI " + response.getTo().getURI() + "<<<<\n" + response);
				conferenceLogger.logp(Level.FINE, CNAME, "doProvisionalResponse", //$NON-NLS-doProvisionalResponse-01$
						"Received " + status + " for SIP INVITE for ConferenceId " + conferenceInstance.getId() + " and SIP URI " + response.getTo().getURI() + "<<<<\n" + response,
						ConferenceLog.formatArg(conferenceInstance));

			}
		}
		
		// Always true, whether or not the status was expected.
		return retVal;
	}
	
	// accepts only endpoints whose client version is below 851
	private class ReinviteFilter implements UAContextFilter {

		/**
		 * Holds the conference instance that was passed in when the filter was created for the
		 * reinvite.
		 */
		private ConferenceInstance conferenceInstance;
		
		public ReinviteFilter(ConferenceInstance ci) {
			this.conferenceInstance = ci;
		}

		@Override
		public boolean accept(UAContext context) {
			// This defaults to accept. An endpoint is still re-invited when the conference is not
			// a DefaultConference or its user cannot be found by exact URI.
			boolean retVal = true;
			SipConference conference = conferenceInstance.getConference();
			if (conference != null && conference instanceof DefaultConference) {
				DefaultUser user = ((DefaultConference)conference).getUserWithUri(context.getUri());
				if (user != null) {
					if (logger.isLoggable(Level.FINEST)) {
						logger.logp(Level.FINEST, CNAME + ".ReinviteFilter", "accept", "For conference with id " + conferenceInstance.getId() +
								", for uri " + context.getUri() +
								", client version is " + user.getClientVersion());
						conferenceLogger.logp(Level.FINEST, CNAME + ".ReinviteFilter", "accept", "For conference with id " + conferenceInstance.getId() +
								", for uri " + context.getUri() +
								", client version is " + user.getClientVersion(), ConferenceLog.formatArg(conferenceInstance));
					}
					// The version threshold decides the result. For example, a client version of
					// 850 is accepted and 851 is rejected.
					retVal = user.getClientVersion() < 851;
				}
			}
			if (logger.isLoggable(Level.FINEST)) {
				logger.logp(Level.FINEST, CNAME + ".ReinviteFilter", "accept", "For conference with id " + conferenceInstance.getId() +
					", for uri " + context.getUri() +
					", accept returns " + retVal);

				conferenceLogger.logp(Level.FINEST, CNAME + ".ReinviteFilter", "accept", "For conference with id " + conferenceInstance.getId() +
						", for uri " + context.getUri() +
						", accept returns " + retVal, ConferenceLog.formatArg(conferenceInstance));
			}
			return retVal;
		}	
	}
}
