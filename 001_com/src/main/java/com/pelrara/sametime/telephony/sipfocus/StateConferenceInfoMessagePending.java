/*
 * Waits for the response to a SIP MESSAGE sent to one user, then decides how that user joins the
 * conference. A 200 reply has three paths. If a move to the server is pending, a fresh INVITE is
 * sent without any hosting offer, the client-hosted and point-to-point flags are cleared, and the
 * other users are re-invited. If the conference is client-hosted or point-to-point, no hosting
 * offer exists yet and this user is not the host, the user waits for the offer. Otherwise an
 * INVITE is sent, carrying the offer when there is one. Any other success status, and every error,
 * is reported through the user manager response context. That context is then dropped so the
 * failure is reported only once. Errors also remove the user, and when the user is the moderator
 * they end the whole conference.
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

public class StateConferenceInfoMessagePending extends ConferenceState {

	private final static Logger logger = Logger
			.getLogger(StateConferenceInfoMessagePending.class.getName());
	private final static Logger conferenceLogger = Logger.getLogger("TelephonyConferencing");
	private final static String CNAME = StateConferenceInfoMessagePending.class.getName();

	private static final String AUTO_ANSWER = "http://www.example.com/us.ringtone.beep,info=alert-autoanswer";
	private String userName;
	private String endPoint;
	/**
	 * When true and no hosting offer is used, the INVITE this state sends makes the conference
	 * client-hosted, and that INVITE's Call-ID becomes the hosting call.
	 */
	private boolean hostingClient = false;
	/**
	 * Copied to the next StateInviteUserPending only on the plain-invite path. The move-to-server
	 * path forces it to false.
	 */
	private boolean firstUser = false;
	/**
	 * The requester to answer. Null means there is no one to notify. It is passed to the next
	 * state on success and set to null after a failure has been reported.
	 */
	private UserManagerResponseContext userManagerResponseContext = null;

	public StateConferenceInfoMessagePending(ConferenceInstance conferenceInstance, SipSession session,
			String username, String endpoint) {
		super(conferenceInstance, session, "StateConferenceInfoMessagePending");

		this.userName = username;
		this.endPoint = endpoint;
	}

	public void setUserManagerResponseContext(
			UserManagerResponseContext userManagerResponseContext) {
		this.userManagerResponseContext = userManagerResponseContext;
	}

	protected UserManagerResponseContext getUserManagerResponseContext() {
		return userManagerResponseContext;
	}

	public boolean isHostingClient() {
		return hostingClient;
	}

	public void setHostingClient(boolean hostingClient) {
		this.hostingClient = hostingClient;
	}

	public boolean isFirstUser() {
		return firstUser;
	}

	public void setFirstUser(boolean firstUser) {
		this.firstUser = firstUser;
	}

	@Override
	protected boolean doSuccessResponse(SipServletResponse response) {
		boolean handled = true;

		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CNAME, "doSuccessResponse",
					"Received Success Response for SIP MESSAGE for ConferenceId "
							+ conferenceInstance.getId() + " and SIP URI "
							+ response.getTo().getURI() + "<<<<\n"
							+ response);
			conferenceLogger.logp(Level.FINE, CNAME, "doSuccessResponse",
					"Received Success Response for SIP MESSAGE for ConferenceId "
							+ conferenceInstance.getId() + " and SIP URI "
							+ response.getTo().getURI() + "<<<<\n"
							+ response, ConferenceLog.formatArg(conferenceInstance));
		}

		// Any success-class status other than 200 is treated as a failure: the requester is told
		// and the user's state is left unchanged.
		if (response.getStatus() != 200) {
			logger.logp(
					Level.WARNING,
					CNAME, "doSuccessResponse",
					NLS
							.bind(LogMessages.err_unexpected_sip_invite_rsp,
									new Object[] {Integer.toString(response.getStatus()),
									getConferenceInstance().getId(), response.getTo().getURI()}));
			conferenceLogger.logp(
					Level.WARNING,
					CNAME, "doSuccessResponse",
					NLS
							.bind(LogMessages.err_unexpected_sip_invite_rsp,
									new Object[] {Integer.toString(response.getStatus()),
									getConferenceInstance().getId(), response.getTo().getURI()}),
					ConferenceLog.formatArg(conferenceInstance));

			if (userManagerResponseContext != null) {
				userManagerResponseContext
						.sendFailureMessage("Unexpected Response from SIP INVITE "
								+ response.getStatus() + " to " + userName);
				userManagerResponseContext.sendFailureResponse();
				userManagerResponseContext = null;
			}
		} else {

			ConferenceInstance conferenceInstance = getConferenceInstance();
			UAContext uac = conferenceInstance.getContextForClientCallId(response
					.getCallId());
			// If no context matches the response's Call-ID, or the conference is not SIP, nothing
			// further happens and true is returned.
			if (uac != null) {
				try {
					if (conferenceInstance.getIsSip()) {
						SipServletMessage hostingOfferMessage = null;
						// The stored hosting offer is only read for point-to-point or
						// client-hosted conferences. Otherwise it stays null and later INVITEs are
						// built without it.
						if ( conferenceInstance.getPointToPoint() ||
								conferenceInstance.getClientHosted()) {
							hostingOfferMessage = conferenceInstance
									.getHostingOffer();
						}
						// A pending move to the server takes priority over both other paths, even
						// when a hosting offer exists.
						if (conferenceInstance.getMoveToServerPending()) {
							if (logger.isLoggable(Level.FINE)) {
								logger.logp(Level.FINE, CNAME, "doSuccessResponse",
										"starting move to server");
								conferenceLogger.logp(Level.FINE, CNAME, "doSuccessResponse",
										"starting move to server",
										ConferenceLog.formatArg(conferenceInstance));
							}
							// The INVITE is built with no offer. If createInitialInvite returns
							// null, no flags change and the context keeps this state.
							SipServletRequest newNotificationInvite = conferenceInstance
									.createInitialInvite(null, endPoint);

							if (newNotificationInvite != null) {
								// The point-to-point and client-hosted flags are cleared only
								// after an INVITE has been built. The hosting offer and hosting
								// Call-ID are then cleared before the INVITE is sent.
								conferenceInstance.setPointToPoint(false);
								conferenceInstance.setClientHosted(false);
								if (logger.isLoggable(Level.FINE)) {
									logger.logp(Level.FINE, CNAME, "doSuccessResponse",
											"for user " + userName
													+ " sending invite to other users");
									conferenceLogger.logp(Level.FINE, CNAME, "doSuccessResponse",
											"for user " + userName
													+ " sending invite to other users",
											ConferenceLog.formatArg(conferenceInstance));
								}
								conferenceInstance.sendInviteToOtherUsers(response.getCallId(),
										null);
								if (hostingOfferMessage != null) {
									conferenceInstance.setHostingOffer(null);
									hostingOfferMessage = null;
								}
								conferenceInstance.setHostingCallId(null);
								conferenceInstance.setHostingOffer(null);
								newNotificationInvite.send();
								if (logger.isLoggable(Level.FINE)) {
									logger.logp(Level.FINE, CNAME, "doSuccessResponse",
											"For " + userName + ", sending initial INVITE>>>>\n"  
											+ newNotificationInvite);
									conferenceLogger.logp(Level.FINE, CNAME, "doSuccessResponse",
											"For " + userName + ", sending initial INVITE>>>>\n"  
											+ newNotificationInvite,
											ConferenceLog.formatArg(conferenceInstance));
								}
								// The new dialog's session replaces the old one in the user's
								// context. The next state always has hostingClient and firstUser
								// set to false, because the server now hosts the conference.
								SipSession newClientSession = newNotificationInvite.getSession();
								
								conferenceInstance.updateContextSessionForUser(uac, newClientSession);

								StateInviteUserPending newClientState = new StateInviteUserPending(
										conferenceInstance, newClientSession, userName,
										endPoint);
								newClientState.setHostingClient(false);
								newClientState.setFirstUser(false);
								newClientState
										.setUserManagerResponseContext(userManagerResponseContext);
								uac.setClientState(newClientState);
								handled = true;
							}
						} else if ( !hostingClient &&
								hostingOfferMessage == null &&
								(conferenceInstance.getClientHosted() ||
										conferenceInstance.getPointToPoint())) {
							// we haven't received the hosted offer, and we're not hosting ourselves
							StateAwaitingHostingOffer stateAwaitingHostingOffer = 
								new StateAwaitingHostingOffer(conferenceInstance, sipSession,
									uac, userName, endPoint);
							// No INVITE is sent yet. The waiting state keeps the MESSAGE's own
							// session and the context, and takes over the requester.
							stateAwaitingHostingOffer.setUserManagerResponseContext(userManagerResponseContext);
							uac.setClientState(stateAwaitingHostingOffer);
							if (logger.isLoggable(Level.FINE)) {
								logger.logp(Level.FINE, CNAME, "doSuccessResponse", "User " + userName + " awaiting hosting offer. State set to " + stateAwaitingHostingOffer);
								conferenceLogger.logp(Level.FINE, CNAME, "doSuccessResponse", "User " + userName + " awaiting hosting offer. State set to " + stateAwaitingHostingOffer, ConferenceLog.formatArg(conferenceInstance));
							}
							handled = true;
						} else {
							// Reached when this user is the host, when an offer is already stored,
							// or when the conference is neither client-hosted nor point-to-point.
							// For example, a hosting first user in a point-to-point call has no
							// offer, so this sends a plain INVITE and the conference becomes
							// client-hosted.
							SipServletRequest newInvite = conferenceInstance
									.createInitialInvite(hostingOfferMessage, endPoint);
							if (newInvite != null) {
								newInvite.send();
								if (logger.isLoggable(Level.FINE)) {
									logger.logp(Level.FINE, CNAME, "doSuccessResponse",
											"For " + userName + ", sending initial INVITE>>>>\n"  
											+ newInvite);
									conferenceLogger.logp(Level.FINE, CNAME, "doSuccessResponse",
											"For " + userName + ", sending initial INVITE>>>>\n"  
											+ newInvite,
											ConferenceLog.formatArg(conferenceInstance));
								}

								SipSession newClientSession = newInvite.getSession();
								conferenceInstance.updateContextSessionForUser(uac, newClientSession);

								// Without an offer the user waits as a normal invitee. With an
								// offer, the state switches to StateOfferUserPending and the
								// INVITE is kept on the context as the pending request.
								if (hostingOfferMessage == null) {
									StateInviteUserPending newClientState = new StateInviteUserPending(
											conferenceInstance, newClientSession, userName,
											endPoint);
									newClientState.setHostingClient(hostingClient);
									newClientState.setFirstUser(firstUser);
									newClientState
											.setUserManagerResponseContext(userManagerResponseContext);
									if (hostingClient){
										conferenceInstance.setClientHosted(true);
										conferenceInstance.setHostingCallId(newInvite.getCallId());									
									}
									if (logger.isLoggable(Level.FINE)) {
										logger.logp(Level.FINE, CNAME, "doSuccessResponse",
												"For " + userName + ", setting state to " + newClientState.getStateName());
										conferenceLogger.logp(Level.FINE, CNAME, "doSuccessResponse",
												"For " + userName + ", setting state to " + newClientState.getStateName(),
												ConferenceLog.formatArg(conferenceInstance));
									}
									uac.setClientState(newClientState);
								} else {
									StateOfferUserPending stateOfferUserPending = new StateOfferUserPending(
											conferenceInstance, newClientSession, userName,
											newInvite.getCallId());
									stateOfferUserPending
											.setUserManagerResponseContext(userManagerResponseContext);
									if (logger.isLoggable(Level.FINE)) {
										logger.logp(Level.FINE, CNAME, "doSuccessResponse",
												"For " + userName + ", setting state to " + stateOfferUserPending.getStateName());
										conferenceLogger.logp(Level.FINE, CNAME, "doSuccessResponse",
												"For " + userName + ", setting state to " + stateOfferUserPending.getStateName(),
												ConferenceLog.formatArg(conferenceInstance));
									}
									uac.setClientState(stateOfferUserPending);
									uac.setClientPendingRequest(newInvite);
								}

								handled = true;
							}
						}
					}
				} catch (Throwable t) {
					// Any throwable is logged and swallowed, so true is still returned. Whatever
					// steps ran before the throw, such as a sent INVITE or a replaced session,
					// stay in effect.
					logger.logp(Level.SEVERE, CNAME, "doSuccessResponse", t
							.getMessage(), t);
					conferenceLogger.logp(Level.SEVERE, CNAME, "doSuccessResponse", t
							.getMessage(), ConferenceLog.formatThrowable(conferenceInstance, t));
				}
			}
		} 
		return handled;
	}

	@Override
	protected boolean doErrorResponse(SipServletResponse response) {
		boolean handled = true;

		// Logged at SEVERE with no level check, so every error response shows up in both logs.
		logger.logp(Level.SEVERE, CNAME, "doErrorResponse", NLS
				.bind(LogMessages.err_unexpected_sip_invite_rsp, new Object[] {Integer
						.toString(response.getStatus()),
						getConferenceInstance().getId(), response.getTo()
								.getURI()})
				+ "<<<<\n" + response);
		conferenceLogger.logp(Level.SEVERE, CNAME, "doErrorResponse", NLS
				.bind(LogMessages.err_unexpected_sip_invite_rsp, new Object[] {Integer
						.toString(response.getStatus()),
						getConferenceInstance().getId(), response.getTo()
								.getURI()})
				+ "<<<<\n" + response, ConferenceLog.formatArg(conferenceInstance));

		// The requester hears about the failure once, and the field is cleared so no later state
		// can reuse it.
		if (userManagerResponseContext != null) {
			userManagerResponseContext
					.sendFailureMessage("Unexpected Response from SIP MESSAGE "
							+ response.getStatus() + " to " + userName);
			userManagerResponseContext.sendFailureResponse();
			userManagerResponseContext = null;
		}

		ConferenceInstance conferenceInstance = getConferenceInstance();
		UAContext uac = conferenceInstance.getContextForClientCallId(response
				.getCallId());
		// A BYE is sent only for 408 Request Timeout and 481 Call/Transaction Does Not Exist.
		// Failures are logged so that the cleanup below still runs.
		if ( response.getStatus() == 408
				|| response.getStatus() == 481) {
			try {
				sendBye(uac);
			} catch (Throwable t) {
				logger.logp(Level.SEVERE, CNAME, "doErrorResponse", t.getMessage(), t);
				conferenceLogger.logp(Level.SEVERE, CNAME, "doErrorResponse", t.getMessage(),
						ConferenceLog.formatThrowable(conferenceInstance, t));
			}
		}
		// endPoint must be non-null here. If it equals the moderator URI, the whole conference is
		// cleaned up; for any other user, only an informational line is logged.
		if (endPoint.equals(conferenceInstance.getModeratorUri())) {
			if (logger.isLoggable(Level.INFO)) {
				logger.logp(
						Level.INFO,
						CNAME, "doErrorResponse",
						NLS.bind(LogMessages.info_end_due_to_moderator_bye,
								getConferenceInstance().getTitle(),
								getConferenceInstance().getUri()));
			conferenceLogger.logp(
					Level.INFO,
					CNAME, "doErrorResponse",
					NLS.bind(LogMessages.info_end_due_to_moderator_bye,
							getConferenceInstance().getTitle(),
							getConferenceInstance().getUri()),
					ConferenceLog.formatArg(conferenceInstance));
			}
			getConferenceInstance().cleanupConference(false);
		} else {
			if (logger.isLoggable(Level.INFO)) {
				logger.logp(
						Level.INFO,
						CNAME, "doErrorResponse",
						NLS.bind(LogMessages.info_leave_due_to_bye, endPoint,
							getConferenceInstance().getTitle()));
				conferenceLogger.logp(
						Level.INFO,
						CNAME, "doErrorResponse",
						NLS.bind(LogMessages.info_leave_due_to_bye, endPoint,
							getConferenceInstance().getTitle()), ConferenceLog.formatArg(conferenceInstance));
			}
		}

		// The user is removed by Call-ID in both cases, after cleanupConference when the moderator
		// failed.
		getConferenceInstance().removeUser(response.getCallId());

		return handled;
	}
}
