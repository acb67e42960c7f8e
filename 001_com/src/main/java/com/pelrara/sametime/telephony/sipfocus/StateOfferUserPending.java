/*
 * Tracks one outgoing INVITE to a dialed user until a final answer arrives, reacting to each SIP
 * response or request that reaches the dialog meanwhile. A provisional response with SDP from a
 * SIP trunk is passed as early media to a hosting client whose own INVITE is still pending, and
 * that SDP's origin version is kept in this object. The 200 OK handler checks its SDP against the
 * saved version, then sends an ACK or starts a re-INVITE, hands the answer to the hosting party's
 * state, reports the dial result and stores the next state in the user's context. Error responses,
 * BYE and CANCEL report a failure, a 491 is retried with a fresh offer, and an INVITE arriving
 * meanwhile is refused with 491. All handlers share the response context given through
 * setUserManagerResponseContext, and most report paths set it to null afterwards so a later
 * message does not report the outcome again.
 */
package com.pelrara.sametime.telephony.sipfocus;

import com.ibm.telephony.conferencing.Property;
import com.ibm.telephony.conferencing.spi.DefaultConference;
import com.ibm.telephony.conferencing.spi.DefaultUser;
import com.pelrara.sametime.telephony.ConferenceLog;
import com.pelrara.sametime.telephony.strings.LogMessages;

import java.util.ArrayList;
import java.util.ListIterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipServletResponse;
import javax.servlet.sip.SipSession;

import org.eclipse.osgi.util.NLS;

/**
 * State machine class tracking the INVITE sent to a dialed user
 * while its answer is still pending.
 */


public class StateOfferUserPending extends ConferenceState {

/**
 * Class-specific trace logger; every trace written here is paired with the same text on
 * conferenceLogger, which also gets the conference instance formatted by ConferenceLog.formatArg
 * as its parameter.
 */
private final static Logger logger = Logger.getLogger(StateOfferUserPending.class.getName());
/**
 * Conference-wide logger shared by name; SEVERE entries pass the throwable through
 * ConferenceLog.formatThrowable instead of the throwable itself.
 */
private final static Logger conferenceLogger = Logger.getLogger("TelephonyConferencing");
/**
 * Source class name given to every logp call in this class.
 */
private static final String CNAME = StateOfferUserPending.class.getName();

/**
 * Used to find the DefaultUser in the conference through getUserWithName, both for the
 * media-change property and for failure message text, and appears in most trace lines.
 */
private String userName;

/**
 * Key for getContextForClientCallId in doSuccessResponse and doProvisionalResponse;
 * doErrorResponse and doBye look up the context with the call id of the incoming message instead.
 */
private String callId; // client call id

/**
 * Receiver of the dial result; while it is null, no success or failure is reported by any handler,
 * so it must be set before responses arrive for the caller to learn the outcome.
 */
private UserManagerResponseContext userManagerResponseContext = null;


/**
 * Set to true by doProvisionalResponse only after early-media SDP was handed to a hosting client;
 * doSuccessResponse reads it to decide whether the final SDP must be compared, then resets it.
 */
private boolean earlyMediaProcessed = false;

/**
 * Origin version of the early-media SDP, or -1 until one is saved. Example: a 183 whose SDP has
 * origin version 5 stores 5; a 200 OK with version 5 just gets an ACK, while version 6 leads to a
 * re-INVITE or to the response being ignored.
 */
private long earlyMediaOriginVersion = -1;




/**
 * Only stores the user name and client call id; the superclass receives the simple class name as
 * this state's name, and the response context must be added afterwards through the setter.
 */
public StateOfferUserPending(ConferenceInstance conferenceInstance, SipSession sipSession, String userName,String callId) {
	super(conferenceInstance,sipSession,StateOfferUserPending.class.getSimpleName());
	this.userName = userName;
	this.callId = callId;
}

/**
 * Set the context used to report the result of dialing this user.
 * @param userManagerResponseContext
 */
public void setUserManagerResponseContext(
		UserManagerResponseContext userManagerResponseContext) {
	// Replaces any earlier context; handlers test it for null before reporting and clear it after
	// reporting.
	this.userManagerResponseContext = userManagerResponseContext;
}


/**
 * Lets code in this package read the pending response context, which is null once a result has
 * been reported.
 */
protected UserManagerResponseContext getUserManagerResponseContext() {
	return userManagerResponseContext;
}

/**
 * Handles a 2xx final answer to the INVITE. Only a 200 is processed: its SDP is parsed, compared
 * with any early media, an ACK is sent unless a re-INVITE is needed, the Allow methods and a
 * possible media change are recorded, and the answer is passed to the hosting party's state chosen
 * by conference type before the next state is stored in the user's context. Returns true in every
 * path, since retValue is never reassigned.
 */
@Override
protected boolean doSuccessResponse(SipServletResponse sipServletResponse) {
	boolean retValue = true;
	
	// When the callback object also implements SipMessageMixin it is given this response before
	// any processing, so it can read the message that triggered it.
	if(callback instanceof SipMessageMixin) {
		SipMessageMixin diag = (SipMessageMixin)callback;
		diag.setSipMessage(sipServletResponse);
	}
	if(logger.isLoggable(Level.FINE)) {
		logger.logp(Level.FINE,CNAME,"doSuccessResponse","For "+userName+" received Success Response<<<<\n"+sipServletResponse);
		conferenceLogger.logp(Level.FINE,CNAME,"doSuccessResponse","For "+userName+" received Success Response<<<<\n"+sipServletResponse,ConferenceLog.formatArg(conferenceInstance));
	}
	// Any 2xx other than 200, such as a 202, is only logged as an unexpected INVITE response; no
	// ACK is sent, no result is reported and the state is not replaced.
	if(sipServletResponse.getStatus() != 200) {
		logger.severe(NLS.bind(LogMessages.err_unexpected_sip_invite_rsp,new Object[]{Integer.toString(sipServletResponse.getStatus()),getConferenceInstance().getId(),sipServletResponse.getTo().getURI()}));
		conferenceLogger.log(Level.SEVERE,NLS.bind(LogMessages.err_unexpected_sip_invite_rsp,new Object[]{Integer.toString(sipServletResponse.getStatus()),getConferenceInstance().getId(),sipServletResponse.getTo().getURI()}),ConferenceLog.formatArg(conferenceInstance));
	} else {
		/*
		 * Create ACK and send it.  If there is content then pass it to the other side.
		 */
		boolean sendReinviteForEarlyMedia = false;
		// Three flags steer the rest: sendAck defaults to true and is cleared only for the
		// re-INVITE case, sendReinviteForEarlyMedia picks the re-INVITE branch below, and
		// ignoreResponse skips all further handling.
		boolean sendAck = true;
		boolean ignoreResponse = false;
		if(logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE,CNAME,"doSuccessResponse","For "+userName+", Sending ACK based on including original offer");
			conferenceLogger.logp(Level.FINE,CNAME,"doSuccessResponse","For "+userName+", Sending ACK based on including original offer",ConferenceLog.formatArg(conferenceInstance));
		}
		
		// Any Throwable below is logged at SEVERE and swallowed, so steps already done before the
		// failure, such as a sent ACK, are not undone and the method still returns true.
		try {

			
			SdpContent content = null;
			/*
			 * Try to get the content
			 */
			byte[] responseContent = sipServletResponse.getRawContent();
			String responseContentType = sipServletResponse.getContentType();
			// The SDP is parsed only when the response has both a body and a content type;
			// otherwise content stays null and the origin-version check and media-flag check below
			// are skipped.
			if(responseContent != null && responseContentType != null) {
				content = new SdpContent(responseContent,responseContentType);

			}

			// Early media was already forwarded, so the final SDP must be reconciled with it: same
			// origin version means the media is unchanged, a different version means the far side
			// changed its answer, and a missing body is treated as unchanged.
			if(earlyMediaProcessed) {
				if(content != null) {
					long originVersion = content.getOriginVersion();
					if(earlyMediaOriginVersion == originVersion) {
						if(logger.isLoggable(Level.FINE)) {
							logger.logp(Level.FINE,CNAME,"doSuccessResponse","For "+userName+", Previously processed early media and originVersion in response matches");
							conferenceLogger.logp(Level.FINE,CNAME,"doSuccessResponse","For "+userName+", Previously processed early media and originVersion in response matches",ConferenceLog.formatArg(conferenceInstance));
						}
					} else {
						// A changed answer is passed on only when the conference-wide setting
						// allows early media to change; otherwise the whole response is dropped.
						if(ConferenceInstance.getEarlyMediaAllowMediaChange()) {
							if(logger.isLoggable(Level.FINE)) {
								logger.logp(Level.FINE,CNAME,"doSuccessResponse","For "+userName+", Previously processed early media and originVersion in response does NOT match. Must re-INVITE to other side");
								conferenceLogger.logp(Level.FINE,CNAME,"doSuccessResponse","For "+userName+", Previously processed early media and originVersion in response does NOT match.  Must re-INVITE to other side",ConferenceLog.formatArg(conferenceInstance));
							}
							// No ACK is built here; instead the re-INVITE branch below creates
							// StateInviteOtherClientPending with this response and asks the
							// hosting side to re-INVITE.
							sendAck = false;
							sendReinviteForEarlyMedia = true;
						} else {
							if(logger.isLoggable(Level.FINE)) {
								logger.logp(Level.FINE,CNAME,"doSuccessResponse","For "+userName+", Previously processed early media and originVersion in response does NOT match. Allowing early media change is not configured. Ignoring response");
								conferenceLogger.logp(Level.FINE,CNAME,"doSuccessResponse","For "+userName+", Previously processed early media and originVersion in response does NOT match.  Allowing early media change is not configured. Ignoring response",ConferenceLog.formatArg(conferenceInstance));
							}
							// With the response ignored, no ACK is sent, nothing is reported and
							// the context keeps its current client state.
							ignoreResponse = true;
							
						}
					}
				} else {
					if(logger.isLoggable(Level.FINE)) {
						logger.logp(Level.FINE,CNAME,"doSuccessResponse","For "+userName+", Previously processed early media. Unexpectedly no content in response. Assuming same media");
						conferenceLogger.logp(Level.FINE,CNAME,"doSuccessResponse","For "+userName+", Previously processed early media and originVersion in response matches",ConferenceLog.formatArg(conferenceInstance));
					}
				}
				// Cleared after the check so that another final response in this state is not
				// compared with the old early-media version again.
				earlyMediaProcessed = false;
				
			}

			if(!ignoreResponse) {
				// May be null; then the Allow list, the connected report and the new client state
				// are all skipped, though the hosting hand-off below still runs.
				UAContext context = conferenceInstance.getContextForClientCallId(callId);


				// Stays null unless a branch below picks a state, and a null value is still
				// written into the context at the end when the context exists.
				ConferenceState newState = null;
				sipServletResponse.getContent();

				if(sendAck) {
					// The ACK is built from this 200 and carries an Allow-Events header with
					// stconf-event before it is sent.
					SipServletRequest ack = sipServletResponse.createAck();
					ack.addHeader("Allow-Events","stconf-event");
					ack.send();

					if(logger.isLoggable(Level.FINE)) {
						logger.logp(Level.FINE,CNAME,"doSuccessResponse","For "+userName+", sending ACK>>>>\n"+ack);
						conferenceLogger.logp(Level.FINE,CNAME,"doSuccessResponse","For "+userName+", sending ACK>>>>\n"+ack,ConferenceLog.formatArg(conferenceInstance));
					}
					if(logger.isLoggable(Level.FINER)) {
						logger.logp(Level.FINER,CNAME,"doSuccessResponse","For "+userName+", clientHosted is "+conferenceInstance.getClientHosted()+", point-to-point is "+conferenceInstance.getPointToPoint());
						conferenceLogger.logp(Level.FINER,CNAME,"doSuccessResponse","For "+userName+", clientHosted is "+conferenceInstance.getClientHosted()+", point-to-point is "+conferenceInstance.getPointToPoint(),ConferenceLog.formatArg(conferenceInstance));
					}
				}
				/*
				 * record Allow: method-list header
				 */
				if(context != null) {

					// Every Allow header value is copied in order into a new list that replaces
					// the methods stored in the context; when the response has no Allow header the
					// stored list is left as it was.
					ListIterator<String> allowList = sipServletResponse.getHeaders("Allow");
					if(allowList != null && allowList.hasNext()) {
						ArrayList<String> allowedMethods = new ArrayList<String>();
						while(allowList.hasNext()) {
							String method = allowList.next();
							allowedMethods.add(method);
						}
						if(logger.isLoggable(Level.FINER)) {
							logger.logp(Level.FINER,CNAME,"doSuccessResponse","For userName "+userName+", Allow List is: "+allowedMethods);
							conferenceLogger.logp(Level.FINER,CNAME,"doSuccessResponse","For userName "+userName+", Allow List is: "+allowedMethods,ConferenceLog.formatArg(conferenceInstance));
						}
						context.setClientAllowMethods(allowedMethods);
					}

				}
				if(content != null) {
					/*
					 * This is only relevant if the active media stream changed during 
					 * the time this INVITE was being processed.  If so the user gets
					 * a media change property with the new active media flags.
					 */
					int mediaFlag = content.getActiveMediaFlag();
					// A flag of 0 means the SDP had no active media flag, so no media-change check
					// is done.
					if(mediaFlag != 0) {  // 0 means that the content did not have an active media flag
						int conferenceMediaFlag = conferenceInstance.getMediaFlag();
						if(logger.isLoggable(Level.FINE)) {
							logger.logp(Level.FINE,CNAME,"doSuccessResponse","For conference with id "+conferenceInstance.getId()+", current mediaFlag="+conferenceMediaFlag+", SDP mediaFlag="+mediaFlag);
							conferenceLogger.logp(Level.FINE,CNAME,"doSuccessResponse","For conference with id "+conferenceInstance.getId()+", current mediaFlag="+conferenceMediaFlag+", SDP mediaFlag="+mediaFlag,ConferenceLog.formatArg(conferenceInstance));
						}

						//  handle case where we got a media flag change while a caller was being dialed
						if(mediaFlag != conferenceMediaFlag) {
							if(logger.isLoggable(Level.FINE)) {
								logger.logp(Level.FINE,CNAME,"doSuccessResponse","For conference with id "+conferenceInstance.getId()+", mediaFlag changed since start to "+mediaFlag+" for user "+userName);
								conferenceLogger.logp(Level.FINE,CNAME,"doSuccessResponse","For conference with id "+conferenceInstance.getId()+", mediaFlag changed since start to "+mediaFlag+" for user "+userName,ConferenceLog.formatArg(conferenceInstance));
							}
							// The user is found by name in the conference; if no such user exists
							// the change is only traced and nothing is set.
							DefaultConference conference = (DefaultConference) conferenceInstance.getConference();
							DefaultUser user = conference.getUserWithName(userName);

							if(user != null) {
								StringBuffer buffer = new StringBuffer();
								buffer.append(Integer.toString(mediaFlag));
								buffer.append(',');
								buffer.append(Integer.toString(conferenceMediaFlag));
								String mediaPropertyString = buffer.toString();  // property is new flag followed by old flag
								if(logger.isLoggable(Level.FINE)) {
									logger.logp(Level.FINE,CNAME,"doSuccessResponse","For conference with id "+conferenceInstance.getId()+", for user "+userName+" setting media change property to "+mediaPropertyString);
									conferenceLogger.logp(Level.FINE,CNAME,"doSuccessResponse","For conference with id "+conferenceInstance.getId()+", for user "+userName+" setting media change property to "+mediaPropertyString,ConferenceLog.formatArg(conferenceInstance));
								}
								Property mediaChangeProperty = new Property("com.ibm.telephony.conferencing.property.MediaChange",mediaPropertyString);
								// Setting the MediaChange property on the user is how the new
								// active media flags reach it.
								user.setProperty(mediaChangeProperty);

							} else {
								if(logger.isLoggable(Level.FINE)) {
									logger.logp(Level.FINE,CNAME,"doSuccessResponse","For conference with id "+conferenceInstance.getId()+", for user "+userName+", user not found in conference");
									conferenceLogger.logp(Level.FINE,CNAME,"doSuccessResponse","For conference with id "+conferenceInstance.getId()+", for user "+userName+", user not found in conference",ConferenceLog.formatArg(conferenceInstance));
								}

							}

						}
					}
				}
				// Branch on how the conference is hosted: neither client-hosted nor point-to-point
				// is handled as MCU-hosted here, and the else branch covers client-hosted and
				// point-to-point calls.
				if(!conferenceInstance.getClientHosted() && !conferenceInstance.getPointToPoint()) { // conference hosted by the MCU

					if(!conferenceInstance.getPointToPoint()) {
						String hostingCallId = conferenceInstance.getHostingCallId();
						// In the MCU case the hosting context is found through this response's own
						// call id with getContextForClientCallId; hostConfContext, found by the
						// conference's hosting call id, is only written to the trace.
						String hostingRespCallId = sipServletResponse.getCallId();
						if(logger.isLoggable(Level.FINE)) {
							logger.logp(Level.FINE,CNAME,"doSuccessResponse","For "+userName+", hostingConfCallId is "+hostingCallId+" hostingRespCallId = "+hostingRespCallId);
							conferenceLogger.logp(Level.FINE,CNAME,"doSuccessResponse","For "+userName+", hostingConfCallId is "+hostingCallId+" hostingRespCallId = "+hostingRespCallId,ConferenceLog.formatArg(conferenceInstance));
						}
						boolean hostingClientGone = false;
						// When the response has no call id, no hand-off, report or connection
						// happens, and newState stays null.
						if(hostingRespCallId != null) {
							UAContext hostConfContext = conferenceInstance.getContextForCallId(hostingCallId);
							UAContext hostingContext = conferenceInstance.getContextForClientCallId(hostingRespCallId);
							logger.logp(Level.FINE,CNAME,"doSuccessResponse","For hostingConfCallId is "+hostingCallId+" hostConfContext = "+hostConfContext+" For hostingRespCallId = "+hostingRespCallId+" hostRespContext = "+hostingContext);
							if(hostingContext != null) {
								ConferenceState hostingState = hostingContext.getMcuState();
								if(logger.isLoggable(Level.FINE)) {
									logger.logp(Level.FINE,CNAME,"doSuccessResponse","For "+userName+", hostState is "+hostingState);
									conferenceLogger.logp(Level.FINE,CNAME,"doSuccessResponse","For "+userName+", hostState is "+hostingState,ConferenceLog.formatArg(conferenceInstance));
								}
								// The hosting party is still waiting for an answer to its own
								// INVITE, so this user's SDP is given to it through
								// otherOfferAcceptForMCU, and this dialog moves to
								// StateMediaNegotiationComplete with the same response context.
								if(hostingState instanceof StateInviteOtherClientPending) {
									if(logger.isLoggable(Level.FINE)) {
										logger.logp(Level.FINE,CNAME,"doSuccessResponse","For "+userName+", sending offer data to hosting client state");
										conferenceLogger.logp(Level.FINE,CNAME,"doSuccessResponse","For "+userName+", sending offer data to hosting client state",ConferenceLog.formatArg(conferenceInstance));
									}

									((StateInviteOtherClientPending)hostingState).otherOfferAcceptForMCU(sipServletResponse.getContentType(), sipServletResponse.getContentLength(), sipServletResponse.getRawContent());
									StateMediaNegotiationComplete negotiatedState = new StateMediaNegotiationComplete(conferenceInstance,sipSession);
									negotiatedState.setUserManagerResponseContext(userManagerResponseContext);
									newState = negotiatedState;
								} else if(hostingState instanceof StateMediaNegotiationComplete) {
									// The hosting party already finished negotiation; if the early
									// media changed, this dialog moves to
									// StateInviteOtherClientPending on the context's MCU session
									// and keeps the response context, so the result is reported
									// later from that state.
									if(sendReinviteForEarlyMedia) {
										if(logger.isLoggable(Level.FINE)) {
											logger.logp(Level.FINE,CNAME,"doSuccessResponse","For "+userName+", setting state to StateInviteOtherClientPending for re-INVITE sequence");
											conferenceLogger.logp(Level.FINE,CNAME,"doSuccessResponse","For "+userName+", setting state to StateInviteOtherClientPending for re-INVITE sequence",ConferenceLog.formatArg(conferenceInstance));
										}
										newState = new StateInviteOtherClientPending(conferenceInstance,context.getMcuSession(),sipServletResponse,context.getUserName(),context.getClientCallId());
										((StateInviteOtherClientPending)newState).setUserManagerResponseContext(userManagerResponseContext);
										
										/*
										 * Set state of context that is sending re-INVITE back to our conference
										 */
										if(logger.isLoggable(Level.FINE)) {
											logger.logp(Level.FINE,CNAME,"doSuccessResponse","For "+userName+", telling hosting client state to send re-INVITE with our offer");
											conferenceLogger.logp(Level.FINE,CNAME,"doSuccessResponse","For "+userName+", telling hosting client state to send re-INVITE with our offer",ConferenceLog.formatArg(conferenceInstance));
										}
										
										StateMediaNegotiationComplete annState = ((StateMediaNegotiationComplete)hostingState);
										// The hosting party's state is told to re-INVITE its side
										// with this response's SDP, and the conference's hosting
										// call id is cleared and then set to this response's call
										// id.
										annState.generateReinviteFromOther(hostingContext, sipServletResponse);
										// switch the hosting call id to the call of this response
										conferenceInstance.setHostingCallId(null);
										conferenceInstance.setHostingCallId(sipServletResponse.getCallId());
										if(logger.isLoggable(Level.FINE)) {
											logger.logp(Level.FINE,CNAME,"doSuccessResponse","For "+userName+", setting hostingCallId to "+sipServletResponse.getCallId());
											conferenceLogger.logp(Level.FINE,CNAME,"doSuccessResponse","For "+userName+",setting hostingCallId to "+sipServletResponse.getCallId(),ConferenceLog.formatArg(conferenceInstance));
										}

									} else {
										if(logger.isLoggable(Level.FINE)) {
											logger.logp(Level.FINE,CNAME,"doSuccessResponse","For "+userName+", other side already in media negotiated state and no re-INVITE needed");
											conferenceLogger.logp(Level.FINE,CNAME,"doSuccessResponse","For "+userName+", other side already in media negotiated state and no re-INVITE needed",ConferenceLog.formatArg(conferenceInstance));
										}
										
										// Nothing changed since early media, so this dialog simply
										// moves to the negotiated state with the pending response
										// context.
										StateMediaNegotiationComplete negotiatedState = new StateMediaNegotiationComplete(conferenceInstance,sipSession);
										negotiatedState.setUserManagerResponseContext(userManagerResponseContext);
										newState = negotiatedState;
									}
								}
							} else { // hostingContext was null
								// No context exists for the hosting call, so the hosting client
								// has left and this user is dropped below.
								hostingClientGone = true;
							}
							if(context != null) {
								if(hostingClientGone == false) {
									// The user is marked connected and success is reported only
									// when no re-INVITE is running; in the re-INVITE case the
									// report is left to the new state, which holds the response
									// context.
									if(conferenceInstance.getPointToPoint() == false && sendReinviteForEarlyMedia == false) {
										if(logger.isLoggable(Level.FINE)) {
											logger.logp(Level.FINE,CNAME,"doSuccessResponse","Setting user connected "+context.getUri());
											conferenceLogger.logp(Level.FINE,CNAME,"doSuccessResponse","Setting user connected "+context.getUri(),ConferenceLog.formatArg(conferenceInstance));
										}
										conferenceInstance.setUserConnected(context.getUri());

										// Success is sent once and the field cleared, so a later
										// message in this state cannot report again.
										if(userManagerResponseContext != null) {
											userManagerResponseContext.sendSuccessResponse();
											userManagerResponseContext = null;
										}
									}
								} else {
									if(logger.isLoggable(Level.FINE)) {
										logger.logp(Level.FINE,CNAME,"doSuccessResponse","Hosting client gone, removing user "+userName+"from call");
										conferenceLogger.logp(Level.FINE,CNAME,"doSuccessResponse","Hosting client gone, removing user "+userName+"from call",ConferenceLog.formatArg(conferenceInstance));
									}
									
									// The failure text is the user's localized host_gone message,
									// or empty when the conference or user is missing; a BYE with
									// a DialFailure reason is sent only when a response context
									// was still pending.
									if(userManagerResponseContext != null) {
										String message = "";
										DefaultConference conference = (DefaultConference) conferenceInstance.getConference();
										if(conference != null) {
											DefaultUser user = conference.getUserWithName(userName);
											if(user != null) {
												message = conferenceInstance.getMessageForUser(user, "host_gone");
											}
										}
										userManagerResponseContext.sendFailureMessage(message);
										userManagerResponseContext = null;
										String reason = constructReason(sipServletResponse.getStatus(), "com.ibm.telephony.conferencing.error.DialFailure",'"'+"Hosting client is gone from call"+'"');
										sendByeWithReason(context, reason);
									}
									// The user is removed by this response's call id, and context
									// is set to null so no client state is stored for the removed
									// user at the end.
									conferenceInstance.removeUser(sipServletResponse.getCallId());
									context = null;

								}
							}
						}
					} else {
						StateMediaNegotiationComplete negotiatedState = new StateMediaNegotiationComplete(conferenceInstance,sipSession);
						negotiatedState.setUserManagerResponseContext(userManagerResponseContext);
						newState = negotiatedState;
						if(logger.isLoggable(Level.FINE)) {
							logger.logp(Level.FINE,CNAME,"doSuccessResponse","Setting user connected "+context.getUri());
							conferenceLogger.logp(Level.FINE,CNAME,"doSuccessResponse","Setting user connected "+context.getUri(),ConferenceLog.formatArg(conferenceInstance));
						}
						conferenceInstance.setUserConnected(context.getUri());

						if(userManagerResponseContext != null) {
							userManagerResponseContext.sendSuccessResponse();
							userManagerResponseContext = null;
						}
					}
				} else {
					/*
					 * client hosted or point-to-point conference
					 */
					String hostingCallId = conferenceInstance.getHostingCallId();
					if(logger.isLoggable(Level.FINE)) {
						logger.logp(Level.FINE,CNAME,"doSuccessResponse","For "+userName+", hostingCallId is "+hostingCallId);
						conferenceLogger.logp(Level.FINE,CNAME,"doSuccessResponse","For "+userName+", hostingCallId is "+hostingCallId,ConferenceLog.formatArg(conferenceInstance));
					}
					boolean hostingClientGone = false;
					// With no hosting call id recorded, nothing is handed over or reported, and a
					// null client state is stored if the context exists.
					if(hostingCallId != null) {
						UAContext hostingContext = conferenceInstance.getContextForClientCallId(hostingCallId);
						if(hostingContext != null) {
							ConferenceState hostingState = hostingContext.getClientState();
							if(logger.isLoggable(Level.FINE)) {
								logger.logp(Level.FINE,CNAME,"doSuccessResponse","For "+userName+", hostState is "+hostingState);
								conferenceLogger.logp(Level.FINE,CNAME,"doSuccessResponse","For "+userName+", hostState is "+hostingState,ConferenceLog.formatArg(conferenceInstance));
							}
							if(hostingState instanceof StateInviteOtherClientPending) {
								if(logger.isLoggable(Level.FINE)) {
									logger.logp(Level.FINE,CNAME,"doSuccessResponse","For "+userName+", sending offer data to hosting client state");
									conferenceLogger.logp(Level.FINE,CNAME,"doSuccessResponse","For "+userName+", sending offer data to hosting client state",ConferenceLog.formatArg(conferenceInstance));
								}

								((StateInviteOtherClientPending)hostingState).otherOfferAccept(sipServletResponse.getContentType(), sipServletResponse.getContentLength(), sipServletResponse.getRawContent(), sipServletResponse);
								StateMediaNegotiationComplete negotiatedState = new StateMediaNegotiationComplete(conferenceInstance,sipSession);
								negotiatedState.setUserManagerResponseContext(userManagerResponseContext);
								newState = negotiatedState;
							} else if(hostingState instanceof StateMediaNegotiationComplete) {
								if(sendReinviteForEarlyMedia) {
									if(logger.isLoggable(Level.FINE)) {
										logger.logp(Level.FINE,CNAME,"doSuccessResponse","For "+userName+", setting state to StateInviteOtherClientPending for re-INVITE sequence");
										conferenceLogger.logp(Level.FINE,CNAME,"doSuccessResponse","For "+userName+", setting state to StateInviteOtherClientPending for re-INVITE sequence",ConferenceLog.formatArg(conferenceInstance));
									}
									// The re-INVITE state here uses the context's client session,
									// whereas the MCU path uses its MCU session.
									newState = new StateInviteOtherClientPending(conferenceInstance,context.getClientSession(),sipServletResponse,context.getUserName(),context.getClientCallId());
									((StateInviteOtherClientPending)newState).setUserManagerResponseContext(userManagerResponseContext);
									

									/*
									 * Set state of context that is sending re-INVITE back to our conference
									 */
									if(logger.isLoggable(Level.FINE)) {
										logger.logp(Level.FINE,CNAME,"doSuccessResponse","For "+userName+", telling hosting client state to send re-INVITE with our offer");
										conferenceLogger.logp(Level.FINE,CNAME,"doSuccessResponse","For "+userName+", telling hosting client state to send re-INVITE with our offer",ConferenceLog.formatArg(conferenceInstance));
									}

									StateMediaNegotiationComplete annState = ((StateMediaNegotiationComplete)hostingState);
									// Same hand-off as in the MCU path: the hosting state
									// re-INVITEs its side, then the hosting call id is cleared and
									// set to this response's call id.
									annState.generateReinviteFromOther(hostingContext, sipServletResponse);

									// switch the hosting call id to the call of this response
									conferenceInstance.setHostingCallId(null);
									conferenceInstance.setHostingCallId(sipServletResponse.getCallId());
									if(logger.isLoggable(Level.FINE)) {
										logger.logp(Level.FINE,CNAME,"doSuccessResponse","For "+userName+", setting hostingCallId to "+sipServletResponse.getCallId());
										conferenceLogger.logp(Level.FINE,CNAME,"doSuccessResponse","For "+userName+",setting hostingCallId to "+sipServletResponse.getCallId(),ConferenceLog.formatArg(conferenceInstance));
									}
								} else {
									if(logger.isLoggable(Level.FINE)) {
										logger.logp(Level.FINE,CNAME,"doSuccessResponse","For "+userName+", other side already in media negotiated state and no re-INVITE needed");
										conferenceLogger.logp(Level.FINE,CNAME,"doSuccessResponse","For "+userName+", other side already in media negotiated state and no re-INVITE needed",ConferenceLog.formatArg(conferenceInstance));
									}
								
									StateMediaNegotiationComplete negotiatedState = new StateMediaNegotiationComplete(conferenceInstance,sipSession);
									negotiatedState.setUserManagerResponseContext(userManagerResponseContext);
									newState = negotiatedState;								
								}
							} // end of else if(hostingState instance of StateMediaNegotiationComplete
						} else { // end of if(hostingContext != null)
							hostingClientGone = true;
						}
						if(context != null) {
							if(hostingClientGone == false) {

								// Connection and success are reported only outside the re-INVITE
								// case, so the user is not shown connected before the re-INVITE
								// sequence finishes.
								if(sendReinviteForEarlyMedia == false) {
									if(conferenceInstance.getPointToPoint() || conferenceInstance.getClientHosted()) {
										if(logger.isLoggable(Level.FINE)) {
											logger.logp(Level.FINE,CNAME,"doSuccessResponse","Setting user connected "+context.getUri());
											conferenceLogger.logp(Level.FINE,CNAME,"doSuccessResponse","Setting user connected "+context.getUri(),ConferenceLog.formatArg(conferenceInstance));
										}
										conferenceInstance.setUserConnected(context.getUri());

										if(userManagerResponseContext != null) {
											userManagerResponseContext.sendSuccessResponse();
											userManagerResponseContext = null;
										}
									}
								}
							} else {
								if(logger.isLoggable(Level.FINE)) {
									logger.logp(Level.FINE,CNAME,"doSuccessResponse","Hosting client gone, removing user "+userName+"from call");
									conferenceLogger.logp(Level.FINE,CNAME,"doSuccessResponse","Hosting client gone, removing user "+userName+"from call",ConferenceLog.formatArg(conferenceInstance));
								}

								// Host-gone handling matches the MCU path: localized host_gone
								// text, failure report, BYE with reason, then removal by call id.
								if(userManagerResponseContext != null) {
									String message = "";
									DefaultConference conference = (DefaultConference) conferenceInstance.getConference();
									if(conference != null) {
										DefaultUser user = conference.getUserWithName(userName);
										if(user != null) {
											message = conferenceInstance.getMessageForUser(user, "host_gone");
										}
									}
									userManagerResponseContext.sendFailureMessage(message);
									userManagerResponseContext = null;
									String reason = constructReason(sipServletResponse.getStatus(), "com.ibm.telephony.conferencing.error.DialFailure",'"'+"Hosting client is gone from call"+'"');
									sendByeWithReason(context, reason);
								}
								conferenceInstance.removeUser(sipServletResponse.getCallId());
								context = null;

							}
						}			
					}

				}
				
				// Writes the chosen state, possibly null, as the context's client state, which is
				// the same slot read through getClientState when another dialog examines its
				// hosting party.
				if(context != null) {
					if(logger.isLoggable(Level.FINE)) {
						logger.logp(Level.FINE,CNAME,"doSuccessResponse","For "+context.getUri()+", setting client state to "+(newState == null?"null":newState.getStateName()));
						conferenceLogger.logp(Level.FINE,CNAME,"doSuccessResponse","For "+context.getUri()+", setting client state to "+(newState == null?"null":newState.getStateName()),ConferenceLog.formatArg(conferenceInstance));
					}
					context.setClientState(newState);
					
				}
			}
		} catch (Throwable e) {
			logger.logp(Level.SEVERE,CNAME,"doSuccessResponse",e.getMessage(),e);
			conferenceLogger.logp(Level.SEVERE,CNAME,"doSuccessResponse",e.getMessage(),ConferenceLog.formatThrowable(conferenceInstance, e));
		}

	}

	return retValue;
}


/**
 * Handles a final error response to the INVITE. Any status other than 491 is mapped to a failure
 * code and message reported through the response context, and for 408, 481 and 488 the call is
 * also torn down; a 491 resends a fresh offer while the context still holds a pending request.
 * Returns true in every path.
 */
@Override
protected boolean doErrorResponse(SipServletResponse sipServletResponse) {
	boolean retValue = true;
	if(logger.isLoggable(Level.FINE)) {
		logger.logp(Level.FINE,CNAME,"doErrorResponse","Received "+sipServletResponse.getStatus()+" for SIP INVITE for ConferenceId"+conferenceInstance.getId()+" and SIP URI "+sipServletResponse.getTo().getURI()+"<<<<\n"+sipServletResponse);
		conferenceLogger.logp(Level.FINE,CNAME,"doErrorResponse","Received "+sipServletResponse.getStatus()+" for SIP INVITE for ConferenceId"+conferenceInstance.getId()+" and SIP URI "+sipServletResponse.getTo().getURI()+"<<<<\n"+sipServletResponse,ConferenceLog.formatArg(conferenceInstance));
	}

	ConferenceInstance conferenceInstance = getConferenceInstance();
	// The context is found by this response's call id; it supplies the dialog for the BYE and, for
	// 491, the pending request and session used to rebuild the offer.
	UAContext context = conferenceInstance.getContextForClientCallId(sipServletResponse.getCallId());
	
	if(sipServletResponse.getStatus() != 491) {
		// The signature header is read as the SIP reason and, together with the response, mapped
		// to a failure code; that raw code decides about messages to others, while the display
		// code is what gets reported.
		String sipReason = getSignatureHeader(sipServletResponse);
		String mappedToCode = mapToCode(sipServletResponse,sipReason);
		if(userManagerResponseContext != null) {
			DefaultConference conference = (DefaultConference) conferenceInstance.getConference();
			String message = "";
			DefaultUser user = conference.getUserWithName(userName);
			if(user != null) {
				// The default text comes from constructInviteFailureMsg with the status, mapped
				// code and reason; if the user is not in the conference the message stays empty.
				message = constructInviteFailureMsg(user, sipServletResponse.getStatus(), mappedToCode,sipReason);
			}
			String mappedCode = mapToDisplayCode(mappedToCode);
			// simplified messages for SIP trunking
			if(mappedCode.equals("com.ibm.telephony.conferencing.error.DialFailure") && conferenceInstance.getSipTrunkingEndpoint(sipServletResponse.getTo().getURI().toString())) {
				
				// For SIP trunk endpoints with the generic DialFailure display code, common
				// statuses get short localized messages: 404 or 408 not found, 486 busy, 480 not
				// available, 603 declined; other statuses keep the default text.
				if(sipServletResponse.getStatus() == 408 || sipServletResponse.getStatus() == 404) {
					message = conferenceInstance.getMessageForUser(user, "dialed_user_not_found");
				} else if(sipServletResponse.getStatus() == 486) {

					message = conferenceInstance.getMessageForUser(user, "dialed_user_busy");
				} else if(sipServletResponse.getStatus() == 480) {

					message = conferenceInstance.getMessageForUser(user, "dialed_user_not_available");
				} else if(sipServletResponse.getStatus() == 603) {

					message = conferenceInstance.getMessageForUser(user, "dialed_user_declined");
				}
				// The localized lookup may yield null, which is turned into an empty string before
				// formatting.
				if(message == null) {
					message = "";
				}
			}
			
			
			// The failure code is set on the context before the message and the failure response
			// are sent.
			userManagerResponseContext.setRequestFailureCode(mappedCode);

			// The message is formatted with the display code and the user's name, or "Unknown
			// User" when the user was not found.
			message = mapToFormattedMsg(message, mappedCode,(user!=null?user.getName():"Unknown User"));
			userManagerResponseContext.sendFailureMessage(message);

			userManagerResponseContext.sendFailureResponse();
			// Others are told only on point-to-point calls and only when the raw mapped code is
			// more specific than the generic DialFailure code.
			if(!mappedToCode.equals("com.ibm.telephony.conferencing.error.DialFailure")) {  // only send failure to others if it isn't the generic code
				if(conferenceInstance.getPointToPoint()) {
					userManagerResponseContext.sendFailureMessageToOthers(message);
				}
			}
			userManagerResponseContext = null;
		}
		// These three statuses also end the call: on point-to-point calls only a 488 sends BYE
		// with a reason to the other parties, and on other calls a BYE goes out on this context;
		// errors in either are logged.
		if(sipServletResponse.getStatus() == 408 || sipServletResponse.getStatus() == 481 || sipServletResponse.getStatus() == 488) {
			try {
				if(conferenceInstance.getPointToPoint()) {
					if(sipServletResponse.getStatus() == 488) {
						String reason = constructReason(sipServletResponse.getStatus(), mappedToCode, sipReason);
						sendByeToOthers(sipServletResponse.getCallId(), sipServletResponse.getFrom().getURI().toString(), reason);
					}
				} else {
					sendBye(context);
				}
			} catch (Throwable e) {
				logger.logp(Level.SEVERE,CNAME,"doErrorResponse",e.getMessage(),e);
				conferenceLogger.logp(Level.SEVERE,CNAME,"doErrorResponse",e.getMessage(),ConferenceLog.formatThrowable(conferenceInstance, e));
			}

		}
	} else { // request pending
		// A 491 means the far side had its own request pending; the offer is rebuilt from the
		// original request, stored as the new pending request and sent, so a further 491 repeats
		// the retry.
		SipServletRequest clientPendingRequest = context.getClientPendingRequest();
		if(clientPendingRequest != null) {
			if(logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE,CNAME,"doErrorResponse","Re-sending SIP INVITE for ConferenceId"+conferenceInstance.getId()+" and SIP URI "+sipServletResponse.getTo().getURI()+"<<<<\n");
				conferenceLogger.logp(Level.FINE,CNAME,"doErrorResponse","Re-sending SIP INVITE for ConferenceId"+conferenceInstance.getId()+" and SIP URI "+sipServletResponse.getTo().getURI()+"<<<<\n",ConferenceLog.formatArg(conferenceInstance));
			}
			try {
				// The false argument and the URI come from the context; the rebuilt request
				// replaces the stored one before sending, so the context never keeps the request
				// that got the 491.
				SipServletRequest newClientPendingRequest = context.createOfferFromOriginal(context.getClientSession(), clientPendingRequest, conferenceInstance, context.getUri(), false);
				context.setClientPendingRequest(newClientPendingRequest);
				newClientPendingRequest.send();
			} catch (Exception e) {
				logger.logp(Level.SEVERE,CNAME,"doErrorResponse",e.getMessage(),e);
				conferenceLogger.logp(Level.SEVERE,CNAME,"doErrorResponse",e.getMessage(),ConferenceLog.formatThrowable(conferenceInstance, e));
			}
		} else {
			if(logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE,CNAME,"doErrorResponse","Ending retries of re-send of SIP INVITE for ConferenceId"+conferenceInstance.getId()+" and SIP URI "+sipServletResponse.getTo().getURI()+"<<<<\n");
				conferenceLogger.logp(Level.FINE,CNAME,"doErrorResponse","Ending retries of re-send of SIP INVITE for ConferenceId"+conferenceInstance.getId()+" and SIP URI "+sipServletResponse.getTo().getURI()+"<<<<\n",ConferenceLog.formatArg(conferenceInstance));
			}
			// No pending request is left to resend, so the dial fails: the message is built with
			// the DialGlareFailure code while the failure code reported is the generic
			// DialFailure.
			if(userManagerResponseContext != null) {
				DefaultConference conference = (DefaultConference) conferenceInstance.getConference();
				String message = "";
				DefaultUser user = conference.getUserWithName(userName);
				if(user != null) {
					message = constructInviteFailureMsg(user, sipServletResponse.getStatus(), "com.ibm.telephony.conferencing.error.DialGlareFailure",null);
				}
				userManagerResponseContext.setRequestFailureCode("com.ibm.telephony.conferencing.error.DialFailure");

				userManagerResponseContext.sendFailureMessage(message);
				userManagerResponseContext.sendFailureResponse();

			}
		}
	}
	return retValue;
}


/**
 * Handles a provisional response. Only one with a body from a SIP trunk endpoint, and only when
 * early media is supported conference-wide, is processed: its SDP is handed to a hosting client
 * still pending its own INVITE, and this state stays in place waiting for the final answer.
 * Returns true in every path.
 */
@Override
protected boolean doProvisionalResponse(SipServletResponse sipServletResponse) {
	boolean retValue = true;
	if(logger.isLoggable(Level.FINE)) {
		logger.logp(Level.FINE,CNAME,"doProvisionalResponse","Received "+sipServletResponse.getStatus()+" for SIP INVITE for ConferenceId"+conferenceInstance.getId()+" and SIP URI "+sipServletResponse.getTo().getURI()+"<<<<\n"+sipServletResponse);
		conferenceLogger.logp(Level.FINE,CNAME,"doProvisionalResponse","Received "+sipServletResponse.getStatus()+" for SIP INVITE for ConferenceId"+conferenceInstance.getId()+" and SIP URI "+sipServletResponse.getTo().getURI()+"<<<<\n"+sipServletResponse,ConferenceLog.formatArg(conferenceInstance));
	}
	// A content length of zero or less, as in a plain 180 with no SDP, skips all handling.
	if(sipServletResponse.getContentLength() > 0) {
		String uri = sipServletResponse.getTo().getURI().toString();
		// The trunk test uses the To URI of the response; bodies from other endpoints are only
		// traced.
		if(conferenceInstance.getSipTrunkingEndpoint(uri)) {
			if(logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE,CNAME,"doProvisionalResponse","Received early media from SIP Trunk in provisional response");
				conferenceLogger.logp(Level.FINE,CNAME,"doProvisionalResponse","Received early media from SIP Trunk in provisional response",ConferenceLog.formatArg(conferenceInstance));
			}
			if(ConferenceInstance.getEarlyMediaSupported()) {
				try {

					// Context is found by the client call id given at construction and is needed
					// only for the host-gone cleanup below.
					UAContext context = conferenceInstance.getContextForClientCallId(callId);



					String hostingCallId = conferenceInstance.getHostingCallId();
					if(logger.isLoggable(Level.FINE)) {
						logger.logp(Level.FINE,CNAME,"doProvisionalResponse","For "+userName+", hostingCallId is "+hostingCallId);
						conferenceLogger.logp(Level.FINE,CNAME,"doProvisionalResponse","For "+userName+", hostingCallId is "+hostingCallId,ConferenceLog.formatArg(conferenceInstance));
					}
					boolean hostingClientGone = false;
					// Without a recorded hosting call id the early media is not forwarded and
					// nothing else changes.
					if(hostingCallId != null) {
						UAContext hostingContext = conferenceInstance.getContextForClientCallId(hostingCallId);
						if(hostingContext != null) {
							ConferenceState hostingState = hostingContext.getClientState();
							if(logger.isLoggable(Level.FINE)) {
								logger.logp(Level.FINE,CNAME,"doProvisionalResponse","For "+userName+", hostState is "+hostingState);
								conferenceLogger.logp(Level.FINE,CNAME,"doProvisionalResponse","For "+userName+", hostState is "+hostingState,ConferenceLog.formatArg(conferenceInstance));
							}
							// Early media is passed on only while the hosting party is still
							// waiting for its own answer; in any other hosting state the
							// provisional body is not used.
							if(hostingState instanceof StateInviteOtherClientPending) {
								// save the origin version so the final response can be matched against it
								byte[] responseContent = sipServletResponse.getRawContent();
								String responseContentType = sipServletResponse.getContentType();
								if(responseContent != null && responseContentType != null) {
									SdpContent sdpContent = new SdpContent(responseContent,responseContentType);
									// The origin version is saved before the hand-off so that
									// doSuccessResponse can tell whether the 200 OK carries the
									// same SDP.
									earlyMediaOriginVersion = sdpContent.getOriginVersion();
									if(logger.isLoggable(Level.FINE)) {
										logger.logp(Level.FINE,CNAME,"doProvisionalResponse","For "+userName+", sending offer data to hosting client state. Saving originVersion="+earlyMediaOriginVersion);
										conferenceLogger.logp(Level.FINE,CNAME,"doProvisionalResponse","For "+userName+", sending offer data to hosting client state. Saving originVersion="+earlyMediaOriginVersion,ConferenceLog.formatArg(conferenceInstance));
									}

									((StateInviteOtherClientPending)hostingState).otherOfferAccept(sipServletResponse.getContentType(), sipServletResponse.getContentLength(), sipServletResponse.getRawContent(), sipServletResponse);
									if(logger.isLoggable(Level.FINE)) {
										logger.logp(Level.FINE,CNAME,"doProvisionalResponse","For "+userName+", remaining in state "+this+" because of early media");
										conferenceLogger.logp(Level.FINE,CNAME,"doProvisionalResponse","For "+userName+", remaining in state "+this+" because of early media",ConferenceLog.formatArg(conferenceInstance));
									}
									// Marks that early media reached the hosting client, and the
									// hosting call id is set again to the value read above; this
									// state is not replaced, so the final answer still arrives
									// here.
									earlyMediaProcessed = true;
									conferenceInstance.setHostingCallId(hostingCallId);
									/*
									 * Stay here for now and process 200 OK later 
									 */

								}


							} 
						} else { // hostingContext was null
							hostingClientGone = true;
						}


						if(context != null) {
							// Hosting client gone: the same cleanup as in doSuccessResponse, with
							// a host_gone failure message, a BYE with a DialFailure reason when a
							// response context was pending, and removal of the user by this
							// response's call id.
							if(hostingClientGone) {
								if(logger.isLoggable(Level.FINE)) {
									logger.logp(Level.FINE,CNAME,"doProvisionalResponse","Hosting client gone, removing user "+userName+"from call");
									conferenceLogger.logp(Level.FINE,CNAME,"doProvisionalResponse","Hosting client gone, removing user "+userName+"from call",ConferenceLog.formatArg(conferenceInstance));
								}

								if(userManagerResponseContext != null) {
									String message = "";
									DefaultConference conference = (DefaultConference) conferenceInstance.getConference();
									if(conference != null) {
										DefaultUser user = conference.getUserWithName(userName);
										if(user != null) {
											message = conferenceInstance.getMessageForUser(user, "host_gone");
										}
									}
									userManagerResponseContext.sendFailureMessage(message);
									userManagerResponseContext = null;
									String reason = constructReason(sipServletResponse.getStatus(), "com.ibm.telephony.conferencing.error.DialFailure",'"'+"Hosting client is gone from call"+'"');
									sendByeWithReason(context, reason);
								}
								conferenceInstance.removeUser(sipServletResponse.getCallId());
								context = null;

							}
						}			
					}



				} catch (Throwable e) {
					logger.logp(Level.SEVERE,CNAME,"doProvisionalResponse",e.getMessage(),e);
					conferenceLogger.logp(Level.SEVERE,CNAME,"doProvisionalResponse",e.getMessage(),ConferenceLog.formatThrowable(conferenceInstance, e));
				}
			}
		} else {
			if(logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE,CNAME,"doProvisionalResponse","Received early media in provisional response. Not a SIP Trunk, so ignoring");
				conferenceLogger.logp(Level.FINE,CNAME,"doProvisionalResponse","Received early media  provisional response. Not a SIP Trunk, so ignoring",ConferenceLog.formatArg(conferenceInstance));
			}

		}
	} 
	return retValue;
}


/**
 * Handles a BYE received while the INVITE is still pending and reports the call as failed. A
 * Reason header is turned into a message through sendMessageForReason; otherwise the generic
 * DialFailure code and a formatted conference-failed message are used. The response context then
 * gets a failure response and is cleared. Returns true in every path.
 */
@Override
protected boolean doBye(SipServletRequest sipServletRequest) {
	boolean retValue = true;
	if(logger.isLoggable(Level.FINE)) {
		logger.logp(Level.FINE,CNAME,"doBye","Received BYE  for SIP INVITE for ConferenceId"+conferenceInstance.getId()+" and SIP URI "+sipServletRequest.getFrom().getURI()+"<<<<\n"+sipServletRequest);
		conferenceLogger.logp(Level.FINE,CNAME,"doBye","Received BYE  for SIP INVITE for ConferenceId"+conferenceInstance.getId()+" and SIP URI "+sipServletRequest.getFrom().getURI()+"<<<<\n"+sipServletRequest,ConferenceLog.formatArg(conferenceInstance));
	}

	// This local callId is the BYE's call id and hides the field with the same name for the rest
	// of the method.
	String callId = sipServletRequest.getCallId();
	conferenceInstance.getContextForCallId(callId);

	if(userManagerResponseContext != null) {
		String reason = sipServletRequest.getHeader("Reason");
		if(reason != null) {
			sendMessageForReason(reason,sipServletRequest.getFrom().getURI().toString(),userManagerResponseContext);
		} else {
			DefaultConference conference = (DefaultConference) conferenceInstance.getConference();
			DefaultUser user = null;

			String message = "";
			// The user is found by the URI of the context for the BYE's call id; if no user
			// matches, an empty message is sent and no failure code is set.
			user = conference.getUserWithUri(conferenceInstance.getContextForClientCallId(callId).getUri());

			if(user != null) {

				userManagerResponseContext.setRequestFailureCode("com.ibm.telephony.conferencing.error.DialFailure");
				message = mapToFormattedMsg(conferenceInstance.getLogMessageForUser(user,"err_tcspi_conference_failed"),
						"com.ibm.telephony.conferencing.error.DialFailure", user.getName());
			}

			userManagerResponseContext.sendFailureMessage(message);

		}
		// The failure response is sent in both the Reason and no-Reason cases, and the field is
		// cleared so the result goes out once.
		userManagerResponseContext.sendFailureResponse();
		userManagerResponseContext = null;
	}

	return retValue;
}



/**
 * Handles a CANCEL: the superclass processes the request first, then a failure response is sent
 * once if a response context is still pending. Returns true.
 */
@Override
protected boolean doCancel(SipServletRequest sipServletRequest) {
	boolean retValue = true;
	super.processCancelRequest(sipServletRequest);
	if(userManagerResponseContext != null) {
		userManagerResponseContext.sendFailureResponse();
		userManagerResponseContext = null;
	}
	
	return retValue;
}




/**
 * Refuses an INVITE that arrives while this side's own INVITE is still pending by answering 491
 * Request Pending; this is the status that doErrorResponse handles by resending a fresh offer when
 * it comes back from the far side. Errors in sending are logged and the method returns true.
 */
@Override
protected boolean doInvite(SipServletRequest sipServletRequest) {
	boolean retValue = true;

	if(logger.isLoggable(Level.FINE)) {
		logger.logp(Level.FINE,CNAME,"doInvite","Received INVITE for ConferenceId"+conferenceInstance.getId()+" and SIP URI "+sipServletRequest.getFrom().getURI()+"<<<<\n"+sipServletRequest);
		conferenceLogger.logp(Level.FINE,CNAME,"doInvite","Received INVITE for ConferenceId"+conferenceInstance.getId()+" and SIP URI "+sipServletRequest.getFrom().getURI()+"<<<<\n"+sipServletRequest,ConferenceLog.formatArg(conferenceInstance));
	}

	try {
		/*
		 * our own INVITE is still pending, so answer with Request Pending
		 */
		SipServletResponse response = sipServletRequest.createResponse(SipServletResponse.SC_REQUEST_PENDING, "Request Pending");
		response.send();
		if(logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE,CNAME,"doInvite","Sending Request Pending  for SIP INVITE for ConferenceId"+conferenceInstance.getId()+" and SIP URI "+sipServletRequest.getFrom().getURI()+">>>>>\n"+response);
			conferenceLogger.logp(Level.FINE,CNAME,"doInvite","Sending Request Pending  for SIP INVITE for ConferenceId"+conferenceInstance.getId()+" and SIP URI "+sipServletRequest.getFrom().getURI()+">>>>>\n"+response,ConferenceLog.formatArg(conferenceInstance));
		}
	} catch(Throwable e) {
		logger.logp(Level.SEVERE,CNAME,"doInvite", e.getMessage(), e);
		conferenceLogger.logp(Level.SEVERE,CNAME,"doInvite", e.getMessage(),ConferenceLog.formatThrowable(conferenceInstance, e));
	}



	return retValue;
}







}
