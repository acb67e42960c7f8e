package com.pelrara.sametime.telephony;

import com.ibm.telephony.conferencing.Conference;
import com.ibm.telephony.conferencing.Property;
import com.ibm.telephony.conferencing.spi.DefaultConference;
import com.pelrara.sametime.placessa.Place;
import com.pelrara.sametime.telephony.sipfocus.ConferenceInstance;
import com.pelrara.sametime.telephony.sipfocus.ConferenceManager;
import com.pelrara.sametime.telephony.sipfocus.ConferenceState;
import com.pelrara.sametime.telephony.sipfocus.StateAwaitingHostingOffer;
import com.pelrara.sametime.telephony.sipfocus.StateConferenceInfoMessagePending;
import com.pelrara.sametime.telephony.sipfocus.StateInviteUserPending;
import com.pelrara.sametime.telephony.sipfocus.StateOfferUserPending;
import com.pelrara.sametime.telephony.sipfocus.UAContext;
import com.pelrara.sametime.telephony.sipfocus.UserManagerResponseContext;
import commonj.timers.TimerListener;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.sip.SipApplicationSession;
import javax.servlet.sip.SipServletMessage;
import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipSession;

/**
 * Bridges the place's users to the SIP conference focus: each dialled user gets a UAContext and a
 * starting ConferenceState, and failures are reported back to the client as placeless data.
 */
public class UserManager implements UserManagerProxy, TimerListener
{
    /**
     * Per-class trace logger. Every trace statement below is written twice, once here and once to
     * the shared conferencing log, and both copies should be kept in step.
     */
    private static Logger diagnostics = Logger.getLogger(UserManager.class
            .getName());

    /**
     * Shared conferencing log. Each record carries the place name as a formatted argument, so
     * place must be set before any logging at these levels is enabled.
     */
    private static final Logger conferenceLogger;

    static
    {
        conferenceLogger = Logger.getLogger("TelephonyConferencing");
    }

    private Place place = null;

    /**
     * Sends a pre-INVITE MESSAGE to the given user.
     */
    protected void sendPreinviteMessageForUser(String userName, String sipUri,
            String dialMode, int mediaFlag, Integer memberId,
            Conference conference, boolean isHostingClient, boolean isFirstUser)
    {
        if (diagnostics.isLoggable(Level.FINEST))
        {
            diagnostics.logp(Level.FINEST, "UserManager",
                    "sendPreinviteMessageForUser", "Entered with userName="
                            + userName + ", sipUri=" + sipUri + ", dialMode="
                            + dialMode + ", mediaFlag=" + mediaFlag
                            + ", memberId=" + memberId + ", hostingClient="
                            + isHostingClient + ", firstUser=" + isFirstUser);

            // Dereferences place, so this line throws if the logger is at FINEST while place is
            // still null.
            conferenceLogger.logp(
                    Level.FINEST, 
                    "UserManager", 
                    "sendPreinviteMessageForUser", 
                    "Entered with userName=" + userName 
                    + ", sipUri=" + sipUri 
                    + ", dialMode=" + dialMode 
                    + ", mediaFlag=" + mediaFlag + ", memberId=" + memberId 
                    + ", hostingClient=" + isHostingClient 
                    + ", firstUser=" + isFirstUser, 
                    ConferenceLog.formatArg(place.getName()));
        }

        // Send the pre-INVITE to the client
        try
        {
            // Get conference instance.
            ConferenceInstance conferenceInstance = getConferenceInstance();

            // Used only for tracing here, but a null conference throws at this point and ends up
            // in the dial-failure path below.
            String conferenceId = conference.getId();

            if (diagnostics.isLoggable(Level.FINE))
            {
                diagnostics.logp(Level.FINE, "UserManager",
                        "sendPreinviteMessageForUser",
                        "ConferenceId for pre-INVITE is " + conferenceId);

                conferenceLogger.logp(
                        Level.FINE, 
                        "UserManager", 
                        "sendPreinviteMessageForUser", 
                        "ConferenceId for pre-INVITE is " + conferenceId, 
                        ConferenceLog.formatArg(place.getName()));
            }

            if (diagnostics.isLoggable(Level.FINE))
            {
                diagnostics.logp(Level.FINE, "UserManager",
                        "sendPreinviteMessageForUser",
                        "ConferenceInstance for pre-INVITE is "
                                + conferenceInstance);


                conferenceLogger.logp(
                        Level.FINE, 
                        "UserManager", 
                        "sendPreinviteMessageForUser", 
                        "ConferenceInstance for pre-INVITE is "
                                + conferenceInstance, 
                        ConferenceLog.formatArg(place.getName()));
            }

            SipApplicationSession sipAppSession = conferenceInstance
                    .getSipApplicationSession();

            if (diagnostics.isLoggable(Level.FINE))
            {
                diagnostics.logp(Level.FINE, "UserManager",
                        "sendPreinviteMessageForUser",
                        "SipApplicationSession for pre-INVITE is "
                                + sipAppSession);

                conferenceLogger.logp(
                        Level.FINE, 
                        "UserManager", 
                        "sendPreinviteMessageForUser", 
                        "SipApplicationSession for pre-INVITE is "
                                + sipAppSession, 
                        ConferenceLog.formatArg(place.getName()));
            }

            // Record the media flag of the first user dialed
            if (isFirstUser)
            {
                // Only the first user dialled fixes the conference media flag. Later users keep
                // their own flag in their response context.
                conferenceInstance.setMediaFlag(mediaFlag);
            }

            // Create user manager response context to deal with the outcome of
            // the request sent to this user.
            UserManagerResponseContext userManagerResponseContext = new UserManagerResponseContext(
                    getUserBindingForMemberId(memberId).getPlaceUser(),
                    getProxy(), sipUri,
                    dialMode, mediaFlag, memberId, UserManagerResponseContext.Operation.Dial);

            if (diagnostics.isLoggable(Level.FINE))
            {
                diagnostics.logp(Level.FINE, "UserManager",
                        "sendPreinviteMessageForUser",
                        "For client URI " + sipUri
                                + " attempting to send pre-INVITE MESSAGE");

                conferenceLogger.logp(
                        Level.FINE, 
                        "UserManager", 
                        "sendPreinviteMessageForUser", 
                        "For client URI " + sipUri
                                + " attempting to send pre-INVITE MESSAGE", 
                        ConferenceLog.formatArg(place.getName()));
            }

            // Create pre-INVITE as MESSAGE
            SipServletRequest preinviteMessage = conferenceInstance
                    .createPreinviteMessage(sipUri);

            // The MESSAGE is only created here, not sent. Its session and Call-ID are what tie the
            // user's context to later responses.
            SipSession sipClientSession = preinviteMessage.getSession();
            // The context is keyed by the MESSAGE's Call-ID, so responses on that dialog find this
            // user's state.
            UAContext uaContext = conferenceInstance.createContextForUser(
                    userName, sipUri, preinviteMessage.getCallId());
            uaContext.setClientSession(sipClientSession);

            StateConferenceInfoMessagePending clientState = new StateConferenceInfoMessagePending(
                    conferenceInstance, sipClientSession, userName, sipUri);

            // These flags travel with the state object, so the outcome of the MESSAGE can act on
            // them when it arrives.
            clientState.setHostingClient(isHostingClient);
            clientState.setFirstUser(isFirstUser);
            clientState.setUserManagerResponseContext(userManagerResponseContext);

            // The state has to be attached before anything can send the MESSAGE, otherwise a fast
            // response would find no state.
            uaContext.setClientState(clientState);

            if (isHostingClient)
            {
                // This is only ever set to true here and never cleared. A non-hosting user leaves
                // the existing setting unchanged.
                conferenceInstance.setClientHosted(true);
            }

            if (diagnostics.isLoggable(Level.FINE))
            {
                diagnostics.logp(
                        Level.FINE,
                        "UserManager",
                        "sendPreinviteMessageForUser",
                        "ConferenceInstance with Id "
                                + conferenceInstance.getId()
                                + " sending pre-INVITE message to " + sipUri
                                + ">>>\n" + preinviteMessage.toString());

                 conferenceLogger.logp(
                        Level.FINE, 
                        "UserManager", 
                        "sendPreinviteMessageForUser", 
                        "ConferenceInstance with Id "
                                + conferenceInstance.getId()
                                + " sending pre-INVITE message to " + sipUri
                                + ">>>\n" + preinviteMessage.toString(), 
                        ConferenceLog.formatArg(place.getName())); 
           }

            if (diagnostics.isLoggable(Level.FINEST))
            {
                diagnostics.logp(Level.FINEST, "UserManager",
                        "sendPreinviteMessageForUser", "UAContext for "
                                + sipUri + " created under CallId "
                                + preinviteMessage.getCallId());

                conferenceLogger.logp(
                        Level.FINEST, 
                        "UserManager", 
                        "sendPreinviteMessageForUser", 
                        "UAContext for "
                                + sipUri + " created under CallId "
                                + preinviteMessage.getCallId(), 
                        ConferenceLog.formatArg(place.getName()));
            }

            if (diagnostics.isLoggable(Level.FINE))
            {
                diagnostics.logp(Level.FINE, "UserManager",
                        "sendPreinviteMessageForUser", "Client state " + sipUri
                                + " set to " + clientState.getStateName());

                conferenceLogger.logp(
                        Level.FINE, 
                        "UserManager", 
                        "sendPreinviteMessageForUser", 
                        "Client state " + sipUri
                                + " set to " + clientState.getStateName(), 
                        ConferenceLog.formatArg(place.getName())); 
           }
        } catch (Exception e)
        {
            // Notify client of error as placeless service data.
            try
            {
                // The error payload is two modified-UTF strings in order: the error type name,
                // then the message, or an empty string when the message is null. The receiving
                // client reads them in that same order.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                dos
                        .writeUTF("com.ibm.telephony.conferencing.error.DialFailure");
                String message = e.getMessage();
                dos.writeUTF(message == null ? "" : message);

                // The user binding may no longer exist.
                if (this.getUserBindingForMemberId(memberId) != null)
                {
                    // 737373 is the data type the client expects for this error payload.
                    getUserBindingForMemberId(memberId).getPlaceUser()
                            .sendData(737373, baos.toByteArray());
                } else
                {
                    diagnostics.warning("User binding not found"
                            + e.getMessage());
                }
            } catch (IOException ioe)
            {
                diagnostics.logp(Level.SEVERE,
                        "UserManager", "sendPreinviteMessageForUser",
                        ioe.getMessage(), ioe);

                conferenceLogger.logp(
                        Level.SEVERE, 
                        "UserManager",  
                        "sendPreinviteMessageForUser", 
                        ioe.getMessage(), 
                        ConferenceLog.formatThrowable(place.getName(), ioe));
            }

            // The proxy is told the dial failed even when the client could not be notified, so its
            // dial bookkeeping is always completed.
            getProxy().processDialResponse(false, sipUri, memberId);
        }

    }

    /**
     * Sends the initial SIP INVITE to the given user, or waits for a hosting
     * offer first.
     */
    protected void sendInitialInviteForUser(String userName, String sipUri,
            String dialMode, int mediaFlag, Integer memberId,
            Conference conference, boolean isHostingClient, boolean isFirstUser)
    {
        if (diagnostics.isLoggable(Level.FINEST))
        {
            diagnostics.logp(Level.FINEST, "UserManager",
                    "sendInitialInviteForUser", "Entered with userName="
                            + userName + ", sipUri=" + sipUri + ", dialMode="
                            + dialMode + ", mediaFlag=" + mediaFlag
                            + ", memberId=" + memberId + ", hostingClient="
                            + isHostingClient + ", firstUser=" + isFirstUser);

            conferenceLogger.logp(
                    Level.FINEST, 
                    "UserManager", 
                    "sendInitialInviteForUser", 
                    "Entered with userName=" + userName 
                    + ", sipUri=" + sipUri 
                    + ", dialMode=" + dialMode 
                    + ", mediaFlag=" + mediaFlag 
                    + ", memberId=" + memberId 
                    + ", hostingClient=" + isHostingClient 
                    + ", firstUser=" + isFirstUser, 
                    ConferenceLog.formatArg(place.getName()));
        }

        // Send the initial SIP INVITE to the client
        try
        {
            // Get conference instance.
            ConferenceInstance conferenceInstance = getConferenceInstance();

            String conferenceId = conference.getId();

            if (diagnostics.isLoggable(Level.FINE))
            {
                diagnostics.logp(Level.FINE, "UserManager",
                        "sendInitialInviteForUser",
                        "ConferenceId for SIP INVITE is " + conferenceId);

                conferenceLogger.logp(
                        Level.FINE, 
                        "UserManager", 
                        "sendInitialInviteForUser", 
                        "ConferenceId for SIP INVITE is " + 
                        conferenceId,
                        ConferenceLog.formatArg(place.getName())); 
            }

            if (diagnostics.isLoggable(Level.FINE))
            {
                diagnostics.logp(Level.FINE, "UserManager",
                        "sendInitialInviteForUser",
                        "ConferenceInstance for SIP INVITE is "
                                + conferenceInstance);

                conferenceLogger.logp(
                        Level.FINE, 
                        "UserManager", 
                        "sendInitialInviteForUser", 
                        "ConferenceInstance for SIP INVITE is " + 
                        conferenceInstance,
                        ConferenceLog.formatArg(place.getName())); 
           }

            SipApplicationSession sipAppSession = conferenceInstance
                    .getSipApplicationSession();

            if (diagnostics.isLoggable(Level.FINE))
            {
                diagnostics.logp(Level.FINE, "UserManager",
                        "sendInitialInviteForUser",
                        "SipApplicationSession for SIP INVITE is "
                                + sipAppSession);

                conferenceLogger.logp(
                        Level.FINE, 
                        "UserManager", 
                        "sendInitialInviteForUser", 
                        "SipApplicationSession for SIP INVITE is "
                                + sipAppSession, 
                        ConferenceLog.formatArg(place.getName()));
            }

            // Hosting offer, only taken for point-to-point or client hosted
            // calls.
            SipServletMessage originalOffer = null;

            // Is this a point-to-point or client hosted call?
            if (conferenceInstance.getPointToPoint()
                    || conferenceInstance.getClientHosted())
            {
                // When a move to server hosting is pending, the conference leaves point-to-point
                // and client-hosted mode. The other users are re-invited, and originalOffer stays
                // null, so this user gets a plain INVITE.
                if (conferenceInstance.getMoveToServerPending())
                {
                    // A move to server hosting is pending, so leave
                    // point-to-point and client hosted mode.
                    conferenceInstance.setPointToPoint(false);
                    conferenceInstance.setClientHosted(false);

                    if (diagnostics.isLoggable(Level.FINE))
                    {
                        diagnostics
                                .logp(
                                        Level.FINE,
                                        "UserManager",
                                        "sendInitialInviteForUser",
                                        "Going to move to server hosted for conference with id  "
                                                + conferenceId);

                        conferenceLogger.logp(
                                Level.FINE, 
                                "UserManager", 
                                "sendInitialInviteForUser", 
                                "Going to move to server hosted for conference with id  "
                                     + conferenceId, 
                                ConferenceLog.formatArg(place.getName())); 
                   }

                    if (diagnostics.isLoggable(Level.FINE))
                    {
                        // This trace is tagged with the method name doSuccessResponse, not
                        // sendInitialInviteForUser. Filters on method name need to account for
                        // that.
                        diagnostics.logp(Level.FINE,
                                "UserManager", "doSuccessResponse",
                                "for user " + userName
                                        + " sending invite to other users");

                        conferenceLogger.logp(
                                Level.FINE, 
                                "UserManager", 
                                "doSuccessResponse", 
                                "for user " + userName
                                        + " sending invite to other users", 
                                ConferenceLog.formatArg(place.getName()));
                    }

                    // Both flags are cleared before this call, so the re-invites see the
                    // conference as server hosted.
                    conferenceInstance.sendInviteToOtherUsers(null, null);
                } else
                {
                    // This may be null when no hosting offer has arrived yet. That case leads to
                    // the waiting branch further down.
                    originalOffer = conferenceInstance.getHostingOffer();
                }
            }

            // Record the media flag of the first user dialed.
            if (isFirstUser)
            {
                conferenceInstance.setMediaFlag(mediaFlag);
            }

            // Create user manager response context to deal with the outcome of
            // the INVITE sent to this user.
            UserManagerResponseContext userManagerResponseContext = new UserManagerResponseContext(
                    getUserBindingForMemberId(memberId).getPlaceUser(),
                    getProxy(), sipUri,
                    dialMode, mediaFlag, memberId, UserManagerResponseContext.Operation.Dial);

            if (diagnostics.isLoggable(Level.FINER))
            {
                diagnostics.logp(Level.FINER, "UserManager",
                        "sendInitialInviteForUser", "For client URI " + sipUri
                                + " pt-pt is "
                                + conferenceInstance.getPointToPoint()
                                + ", firstUser is " + isFirstUser
                                + ", originalOffer is "
                                + (originalOffer == null ? "null" : "non-null"));

                conferenceLogger.logp(
                        Level.FINER, 
                        "UserManager", 
                        "sendInitialInviteForUser", 
                        "For client URI " + sipUri
                                + " pt-pt is "
                                + conferenceInstance.getPointToPoint()
                                + ", firstUser is " + isFirstUser
                                + ", originalOffer is "
                                + (originalOffer == null ? "null" : "non-null"), 
                        ConferenceLog.formatArg(place.getName())); 
            }

            // Example: in a point-to-point call, a second user with no hosting offer skips this
            // block. That user either gets the recorded initiation error or is parked until an
            // offer arrives.
            if (!conferenceInstance.getPointToPoint()
                    || isFirstUser
                    || originalOffer != null) // Only send INVITE immediately if
                                                // this is not pt-pt or we're the
                                                // first user or we have some
                                                // kind of offer
            {

                if (diagnostics.isLoggable(Level.FINE))
                {
                    diagnostics.logp(Level.FINE, "UserManager",
                            "sendInitialInviteForUser",
                            "For client URI " + sipUri
                                    + " attempting to send initial INVITE");

                    conferenceLogger.logp(
                            Level.FINE, 
                            "UserManager", 
                            "sendInitialInviteForUser", 
                            "For client URI " + sipUri
                                    + " attempting to send initial INVITE", 
                            ConferenceLog.formatArg(place.getName()));
                }

                // Set when the original offer has no content.
                boolean noOffer = false;

                // An offer that exists but has zero content length counts as no offer. The INVITE
                // is then sent without a body.
                if ((originalOffer != null)
                        && (originalOffer.getContentLength() == 0))
                {
                    if (diagnostics.isLoggable(Level.FINE))
                    {
                        diagnostics.logp(
                                Level.FINE,
                                "UserManager",
                                "sendInitialInviteForUser",
                                "For client URI "
                                        + sipUri
                                        + ", no content in original offer. Will send empty INVITE");

                        conferenceLogger.logp(
                                Level.FINE, 
                                "UserManager", 
                                "sendInitialInviteForUser", 
                                "For client URI "
                                        + sipUri
                                        + ", no content in original offer. Will send empty INVITE", 
                                ConferenceLog.formatArg(place.getName()));
                    }

                    noOffer = true;
                }
                // Create INVITE to be sent to the client.
                SipServletRequest initialInvite = noOffer ? conferenceInstance
                        .createInitialInvite(null, sipUri)
                        : conferenceInstance.createInitialInvite(originalOffer,
                                sipUri);

                // Send initial INVITE to the client.
                initialInvite.send();

                SipSession sipClientSession = initialInvite.getSession();
                UAContext uaContext = conferenceInstance.createContextForUser(
                        userName, sipUri, initialInvite.getCallId());
                uaContext.setClientSession(sipClientSession);

                // StateOfferUserPending is given the Call-ID in the position where
                // StateInviteUserPending takes the SIP URI.
                ConferenceState clientState =
                // Without a usable offer the user is invited; an empty offer
                // makes the callee the first user and client host.
                (originalOffer == null || noOffer) ? new StateInviteUserPending(
                        conferenceInstance, sipClientSession, userName, sipUri)
                        // Otherwise the INVITE carries the original offer
                        : new StateOfferUserPending(conferenceInstance,
                                sipClientSession, userName,
                                sipClientSession.getCallId());
                // An empty offer makes the callee both first user and hosting client. This in turn
                // marks the conference client hosted further down.
                if ((clientState instanceof StateInviteUserPending) && noOffer)
                {
                    isHostingClient = true;
                    isFirstUser = true;
                    if (diagnostics.isLoggable(Level.FINE))
                    {
                        diagnostics
                                .logp(
                                        Level.FINE,
                                        "UserManager",
                                        "sendInitialInviteForUser",
                                        "For client URI "
                                                + sipUri
                                                + ", because of empty INVITE will treat callee as firstUser and client host");

                        conferenceLogger.logp(
                                Level.FINE, 
                                "UserManager", 
                                "sendInitialInviteForUser", 
                                "For client URI "
                                        + sipUri
                                        + ", because of empty INVITE will treat callee as firstUser and client host", 
                                ConferenceLog.formatArg(place.getName()));
                    }
                }
                // Only the invite state carries the hosting and first-user flags. The offer state
                // carries just the response context.
                if (clientState instanceof StateInviteUserPending)
                {
                    ((StateInviteUserPending) clientState)
                            .setHostingClient(isHostingClient);
                    ((StateInviteUserPending) clientState)
                            .setFirstUser(isFirstUser);
                    ((StateInviteUserPending) clientState)
                            .setUserManagerResponseContext(userManagerResponseContext);
                } else
                {
                    ((StateOfferUserPending) clientState)
                            .setUserManagerResponseContext(userManagerResponseContext);
                }

                uaContext.setClientState(clientState);

                // Keep the pending INVITE in the user's context.
                uaContext.setClientPendingRequest(initialInvite);

                // This uses the hosting flag as it stands after the empty-offer override above.
                if (isHostingClient)
                {
                    conferenceInstance.setClientHosted(true);
                }

                if (diagnostics.isLoggable(Level.FINE))
                {
                    diagnostics.logp(
                            Level.FINE,
                            "UserManager",
                            "sendInitialInviteForUser",
                            "ConferenceInstance with Id "
                                    + conferenceInstance.getId()
                                    + " sending initial INVITE message to "
                                    + sipUri + ">>>\n"
                                    + initialInvite.toString());

                    conferenceLogger.logp(
                            Level.FINE, 
                            "UserManager", 
                            "sendInitialInviteForUser", 
                            "ConferenceInstance with Id "
                                    + conferenceInstance.getId()
                                    + " sending initial INVITE message to "
                                    + sipUri + ">>>\n"
                                    + initialInvite.toString(), 
                            ConferenceLog.formatArg(place.getName())); 
                    }
                if (diagnostics.isLoggable(Level.FINEST))
                {
                    diagnostics.logp(Level.FINEST, "UserManager",
                            "sendInitialInviteForUser", "UAContext for "
                                    + sipUri + " created under CallId "
                                    + initialInvite.getCallId());

                    conferenceLogger.logp(
                            Level.FINEST, 
                            "UserManager", 
                            "sendInitialInviteForUser", 
                            "UAContext for "
                                    + sipUri + " created under CallId "
                                    + initialInvite.getCallId(), 
                            ConferenceLog.formatArg(place.getName())); 
                 }

                if (diagnostics.isLoggable(Level.FINE))
                {
                    diagnostics.logp(Level.FINE, "UserManager",
                            "sendInitialInviteForUser", "Client state "
                                    + sipUri + " set to "
                                    + clientState.getStateName());

                    conferenceLogger.logp(
                            Level.FINE, 
                            "UserManager", 
                            "sendInitialInviteForUser", 
                            "Client state "
                                    + sipUri + " set to "
                                    + clientState.getStateName(), 
                            ConferenceLog.formatArg(place.getName())); 
                }

            }

            // Some kind of error has occurred during initiation.
            else if (conferenceInstance.getErrorDuringInitiation() != null)
            {
                if (diagnostics.isLoggable(Level.FINE))
                {
                    diagnostics
                            .logp(
                                    Level.FINE,
                                    "UserManager",
                                    "sendInitialInviteForUser",
                                    "For client URI "
                                            + sipUri
                                            + " failure occurred some time in prior initialization of conference");

                    conferenceLogger.logp(
                            Level.FINE, 
                            "UserManager", 
                            "sendInitialInviteForUser", 
                            "For client URI "
                                    + sipUri
                                    + " failure occurred some time in prior initialization of conference", 
                            ConferenceLog.formatArg(place.getName())); 
                }

                // Reject the new client with the error recorded during
                // initiation.
                userManagerResponseContext
                        .setRequestFailureCode(conferenceInstance
                                .getErrorDuringInitiation());

                // The reason falls back to "Reason unknown" when no text was recorded with the
                // error code.
                userManagerResponseContext
                        .sendFailureMessage(ConferenceState
                                .mapToFormattedMsg(
                                        conferenceInstance
                                                .getErrorDuringInitiationReason() != null ? conferenceInstance
                                                .getErrorDuringInitiationReason()
                                                : "Reason unknown",
                                        conferenceInstance
                                                .getErrorDuringInitiation(), ""));
            }
            // Point-to-point without an offer yet: wait for the hosting offer
            // before sending an INVITE to this user.
            else
            {
                if (diagnostics.isLoggable(Level.FINE))
                {
                    diagnostics
                            .logp(
                                    Level.FINE,
                                    "UserManager",
                                    "sendInitialInviteForUser",
                                    "For client URI "
                                            + sipUri
                                            + " waiting to send initial INVITE MESSAGE until we get hosting offer for point-to-point");

                    conferenceLogger.logp(
                            Level.FINE, 
                            "UserManager", 
                            "sendInitialInviteForUser", 
                            "For client URI "
                                    + sipUri
                                    + " waiting to send initial INVITE MESSAGE until we get hosting offer for point-to-point", 
                            ConferenceLog.formatArg(place.getName())); 
                }

                // No request exists yet, so the context has a null Call-ID and no client session.
                // The state gets a null session and holds the context instead.
                UAContext uaContext = conferenceInstance.createContextForUser(
                        userName, sipUri, null);

                StateAwaitingHostingOffer clientState = new StateAwaitingHostingOffer(
                        conferenceInstance, null, uaContext, userName, sipUri);
                clientState.setUserManagerResponseContext(userManagerResponseContext);

                uaContext.setClientState(clientState);

                if (diagnostics.isLoggable(Level.FINE))
                {
                    diagnostics.logp(Level.FINE, "UserManager",
                            "sendInitialInviteForUser", "User " + userName
                                    + " awaiting hosting offer. State set to "
                                    + clientState);

                    conferenceLogger.logp(
                            Level.FINE, 
                            "UserManager", 
                            "sendInitialInviteForUser", 
                            "User " + userName 
                            + " awaiting hosting offer. State set to "
                            + clientState,
                            ConferenceLog.formatArg(place.getName()));
                }
            }

        } catch (Exception e)
        {
            // Unlike the pre-INVITE path, this failure is always logged at SEVERE to the class
            // logger, at any trace level.
            diagnostics.logp(Level.SEVERE, "UserManager",
                    "sendInitialInviteForUser",
                    e.getMessage(), e);

            // Notify client of error.
            try
            {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                // Same two-string DialFailure payload as in the pre-INVITE path: the error type
                // name, then the message or an empty string.
                dos
                        .writeUTF("com.ibm.telephony.conferencing.error.DialFailure");
                String message = e.getMessage();
                dos.writeUTF(message == null ? "" : message);

                // The user binding may no longer exist.
                if (getUserBindingForMemberId(memberId) != null)
                {
                    getUserBindingForMemberId(memberId).getPlaceUser().sendData(
                            737373, baos.toByteArray());
                } else
                {
                    diagnostics.warning("User binding not found"
                            + e.getMessage());
                }
            } catch (IOException ioe)
            {
                diagnostics.logp(Level.SEVERE, "UserManager",
                        "sendInitialInviteForUser", ioe.getMessage(), ioe);

                conferenceLogger.logp(
                        Level.SEVERE, 
                        "UserManager", 
                        "sendInitialInviteForUser", 
                        ioe.getMessage(), 
                        ConferenceLog.formatThrowable(place.getName(), ioe));
          }

            // The dial is always reported as failed to the proxy, whether or not the client was
            // notified.
            getProxy().processDialResponse(false, sipUri, memberId);
        }
    }

    /**
     * Only properties present on the old conference are copied, and absent ones are skipped.
     * Copying overwrites any value with the same name already on the new conference. An empty name
     * array copies nothing.
     */
    private void copyProperties(DefaultConference oldConference,
            DefaultConference newConference, String[] propertyNames)
    {
        // Copy the named properties that exist to the new conference.
        for (int i = 0; i < propertyNames.length; i++)
        {
            Property property = oldConference.getProperty(propertyNames[i]);
            if (property != null)
            {
                newConference.setProperty(property);
                if (diagnostics.isLoggable(Level.FINER))
                {
                    diagnostics.logp(Level.FINER, "UserManager",
                            "copyProperties", "Copying " + property.getName()
                                    + "=" + property.getValue()
                                    + " to new conference");

                    // The conferencing log records this at FINE while the class logger uses FINER,
                    // so it can appear in the shared log without the FINER check passing there.
                    conferenceLogger.logp(
                            Level.FINE, 
                            "UserManager", 
                            "copyProperties", 
                            "Copying " + property.getName()
                                    + "=" + property.getValue()
                                    + " to new conference", 
                            ConferenceLog.formatArg(place.getName())); 
                }
            }
        }
    }

    /**
     * Return an int value representing the given client version string, or 0
     * if it is not known
     */
    private int getClientVersion(String clientVersionString)
    {
        int versionAsInt = 0;

        if (clientVersionString != null)
        {
            // Only the exact strings "1.0" and "1.1" are recognised. Example: "1.1" gives 851,
            // while "1.2" or null gives 0.
            if (clientVersionString.equals("1.0"))
            {
                versionAsInt = 850;
            } else if (clientVersionString.equals("1.1"))
            {
                versionAsInt = 851;
            }
        }

        return versionAsInt;
    }

    /**
     * Return true if the UserBinding is for a WebAV client or false if it is
     * null or some other type of client
     */
    private boolean isWebAVClient(UserBinding userBinding)
    {
        boolean webAVClient = false;

        if (userBinding != null)
        {
            String clientVersionString = userBinding.getClientVersionString();
            
            if (clientVersionString != null)
            {
                // Only the text after the first comma is tested, trimmed. Example: "8.5,
                // WebAVClient x" gives "WebAVClient x", which matches. Without a comma the whole
                // string is tested.
                int index = clientVersionString.indexOf(',');
                
                if (index >= 0)
                {
                    clientVersionString = clientVersionString
                            .substring(index + 1).trim();
                }

                if (clientVersionString.startsWith("WebAVClient"))
                {
                    webAVClient = true;
                }
            }
        }

        return webAVClient;
    }

    /**
     * Returns true if this username starts with $xn$
     * 
     * @param userName
     *            the username to test
     */
    private boolean isExternalUserName(String userName)
    {
        boolean externalUserName = false;

        // The prefix match is case-sensitive, and null counts as not external.
        if (userName != null && userName.startsWith("$xn$"))
        {
            externalUserName = true;
        }

        return externalUserName;
    }

    /**
     * Convert a phone number to a SIP URI, given that its format might be
     * "tel:+15555550100"
     */
    private String convertNumberToSipUri(String phoneNumber)
    {
        // The input is returned unchanged when it is null, empty after stripping, or when no
        // usable registrar URI is available.
        String sipUri = phoneNumber;

        if (phoneNumber != null)
        {
            // The "tel:" prefix is stripped. Example: "tel:+15555550100" becomes "+15555550100".
            if (phoneNumber.startsWith("tel:"))
            {
                int index = phoneNumber.indexOf(':');

                if (index >= 0)
                {
                    phoneNumber = phoneNumber.substring(index + 1);
                }
            }

            // An empty number, such as "tel:" on its own, is not converted, and the original
            // string is returned.
            if (phoneNumber.length() > 0)
            {
                // Get the SIP Proxy Registrar URI from the conference manager.
                String sipProxyRegistrarURI = ConferenceManager.getInstance()
                        .getSipProxyRegistrarURI();

                if (sipProxyRegistrarURI != null)
                {
                    // index > 0 requires a scheme before the first colon. A registrar URI starting
                    // with ':' or lacking one is left unused.
                    int index = sipProxyRegistrarURI.indexOf(':');

                    if (index > 0)
                    {
                        StringBuffer sb = new StringBuffer();
                        sb.append(sipProxyRegistrarURI.substring(0, index + 1));
                        sb.append(phoneNumber);
                        sb.append('@');
                        sb.append(sipProxyRegistrarURI.substring(index + 1));
                        sipUri = sb.toString();
                    }
                }
            }
        }

        return sipUri;
    }
}
