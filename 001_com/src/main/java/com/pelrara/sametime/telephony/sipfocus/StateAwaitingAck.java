/*
 * Handles a call leg after the focus has sent a final response to an INVITE and is waiting for the
 * ACK that closes that transaction. doAck finds whether the call ID belongs to a client or,
 * outside point-to-point conferences, to the MCU. It then either sends a re-INVITE held in the
 * inherited pending slot and moves to StateInviteUserPending, or moves to
 * StateMediaNegotiationComplete. doInvite treats an INVITE with a higher CSeq as a skipped ACK and
 * otherwise answers 491. The user-manager response context passes between states, and whichever
 * handler still holds it answers it: success after an ACK or implied ACK, failure on BYE.
 */
package com.pelrara.sametime.telephony.sipfocus;

import com.pelrara.sametime.telephony.ConferenceLog;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.sip.SipServletMessage;
import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipServletResponse;
import javax.servlet.sip.SipSession;

/**
 * One instance is created per acknowledged INVITE; the identifying values are fixed at
 * construction, except the CSeq, which has a setter.
 */
public class StateAwaitingAck extends ConferenceState {

  /**
   * Every log call below writes to both loggers; the conference logger also receives the
   * conference as a formatted argument.
   */
  private static final Logger logger = Logger.getLogger(StateAwaitingAck.class
      .getName());
  private static final Logger conferenceLogger = Logger.getLogger("TelephonyConferencing");
  /**
   * Passed as the source class name to each logp call.
   */
  private static final String CNAME = StateAwaitingAck.class.getName();

  /**
   * Used in log text and handed to StateInviteUserPending when a queued re-INVITE is sent.
   */
  private String userName;

  /**
   * Lookup key for the client and MCU contexts, for getClientContexts, and for removeUser when the
   * context is gone.
   */
  private String callId;

  /**
   * CSeq of the INVITE being acknowledged; doInvite compares incoming CSeq values against it.
   */
  private int cSeq;

  //the associated request to send a final response to
  private UserManagerResponseContext userManagerResponseContext = null;

  /**
   * The state name string is passed to the superclass together with the conference and the SIP
   * session.
   */
  public StateAwaitingAck(ConferenceInstance cI, SipSession session,
      String userName, String callId, int cSeq) {
    super(cI, session, "StateAwaitingAck");
    this.userName = userName;
    this.callId = callId;
    this.cSeq = cSeq;

  }

  /**
   * The context stays here until a handler answers it or hands it to the next state.
   */
  public void setUserManagerResponseContext (UserManagerResponseContext context) {
    this.userManagerResponseContext = context;
  }

  protected UserManagerResponseContext getUserManagerResponseContext() {
    return this.userManagerResponseContext;
  }

  /**
   * Read by doInvite to decide between an implied ACK and a 491 reply.
   */
  protected int getSequenceNumber() {
    return cSeq;
  }

  protected void setSequenceNumber(int n) {
    cSeq = n;
  }

  /**
   * Returns true in every case, because each Throwable is caught and logged instead of propagating
   * to the caller.
   */
  @Override
  protected boolean doAck(SipServletRequest req) {
    boolean result = true;
    if (logger.isLoggable(Level.FINE)) {
      logger.logp(Level.FINE, CNAME, "doAck",
          "Received ACK for ConferenceId " + conferenceInstance.getId() + " and SIP URI "
              + req.getFrom().getURI() + "<<<<\n" + req);
      conferenceLogger.logp(Level.FINE, CNAME, "doAck",
          "Received ACK for ConferenceId " + conferenceInstance.getId() + " and SIP URI "
              + req.getFrom().getURI() + "<<<<\n" + req, ConferenceLog.formatArg(conferenceInstance));
    }
    try {
      // A null result means the call ID is not a client's, and the else branch then tries the MCU
      // lookup.
      UAContext uaContext = conferenceInstance.getContextForClientCallId (callId);
      if (uaContext != null) {    // If this request was for a client
        // A re-INVITE can now be sent
        SipServletMessage pendingReinvite = this.getPendingReinvite();
        if (pendingReinvite != null) {
          try {
            // The media flag is parsed from the body of the queued re-INVITE, but with the content
            // type of the incoming ACK; parsing is skipped if either is null.
            byte[] buffer = pendingReinvite.getRawContent();
            if (buffer != null && req.getContentType() != null) {
              SdpContent sdpContent = new SdpContent(buffer, req.getContentType());
              int mediaFlag = sdpContent.getMediaFlag();
              // new mediaflag is not 0,
              // and we don't already have recv
              // and we are now getting recv from the client
              if (mediaFlag != 0) {
                // The conference flag changes only when bit 2 is newly gained. Example: conference
                // flag 1, parsed flag 3 gives 1 & 2 = 0 and 3 & 2 = 2, so the flag becomes 3; a
                // conference flag of 2 is left as it is.
                if ((conferenceInstance.getMediaFlag() & 2) == 0)
                  if ((mediaFlag & 2) != 0) {
                    conferenceInstance.setMediaFlag(mediaFlag);
                    if (logger.isLoggable(Level.FINEST)) {
                      logger.logp(Level.FINEST, CNAME, "doAck", "For conference with id "
                          + conferenceInstance.getId() + ", mediaFlag set to " + mediaFlag);
                      conferenceLogger.logp(Level.FINEST, CNAME, "doAck", "For conference with id "
                          + conferenceInstance.getId() + ", mediaFlag set to " + mediaFlag,
                          ConferenceLog.formatArg(conferenceInstance));
                    }
                  }
              }
            }
          } catch (Throwable e) {
            // A parsing failure is only logged, so the queued re-INVITE is still cleared and sent
            // below.
            logger.logp(Level.SEVERE, CNAME, "doAck", e.getMessage(), e);
            conferenceLogger.logp(Level.SEVERE, CNAME, "doAck", e.getMessage(),
                ConferenceLog.formatThrowable(conferenceInstance, e));
          }
          // The slot is cleared before sending, so this queued message is sent only once from
          // here.
          setPendingReinvite(null);
          //send the re-INVITE
          pendingReinvite.send();
          if (logger.isLoggable(Level.FINEST)) {
            logger.logp(Level.FINEST, CNAME, "doAck", "for user " + userName
                + " sending pending re-INVITE>>>>\n" + pendingReinvite);
            conferenceLogger.logp(Level.FINEST, CNAME, "doAck", "for user " + userName
                + " sending pending re-INVITE>>>>\n" + pendingReinvite,
                ConferenceLog.formatArg(conferenceInstance));
          }
          //Now wait for updated state to finish negotiation
          StateInviteUserPending clientState = new StateInviteUserPending(conferenceInstance, sipSession,
              userName, uaContext.getUri());
          // Ownership of the response context passes to the next state, which answers it when
          // renegotiation ends.
          clientState.setUserManagerResponseContext (this.userManagerResponseContext);
          // Clearing the field makes the success check further down skip, so the user manager is
          // answered by the next state rather than now.
          this.userManagerResponseContext = null;
          uaContext.setClientState(clientState);
        } else {
          // negotiation complete
          StateMediaNegotiationComplete clientState = new StateMediaNegotiationComplete(
                  conferenceInstance, sipSession);
          // Here the field keeps its reference, so the check further down answers the context with
          // success at once while the new state also holds it.
          clientState.setUserManagerResponseContext (this.userManagerResponseContext);
          uaContext.setClientState(clientState);
          /////////////////////////// Hack (i.e. lying about USM's state) for now to make external conference work
          Iterator iterator = conferenceInstance.getClientContexts(callId).iterator();
          if (iterator.hasNext()) {
            UAContext conferenceUAContext = (UAContext) iterator.next();
            // The ACK is forwarded only for conferences with an external conference set or when
            // the client URI is a SIP trunking endpoint.
            if (conferenceInstance.getExternalConference() != null || conferenceInstance.getSipTrunkingEndpoint(uaContext.getUri())) {
              ConferenceState usmState = conferenceUAContext.getClientState();
              // The ACK body, type and length are passed on as the other side's accepted offer.
              if (usmState instanceof StateInviteOtherClientPending) {
                if (logger.isLoggable(Level.FINEST)) {
                  logger.logp(Level.FINEST, CNAME, "doAck", "calling otherOfferAccept for client "
                      + conferenceUAContext.getUserName());
                  conferenceLogger.logp(Level.FINEST, CNAME, "doAck", "calling otherOfferAccept for client "
                      + conferenceUAContext.getUserName(), ConferenceLog.formatArg(conferenceInstance));
                }
                ((StateInviteOtherClientPending) usmState).otherOfferAccept(
                        req.getContentType(), req.getContentLength(),
                        req.getRawContent(), req);
              }
            }
          }
        }
        // set the state of the userEngine
        if (logger.isLoggable(Level.FINEST)) {
          logger.logp(Level.FINEST, CNAME, "doAck",
                  "setting client state to " + uaContext.getClientState());
          conferenceLogger.logp(Level.FINEST, CNAME, "doAck",
                  "setting client state to " + uaContext.getClientState(),
                  ConferenceLog.formatArg(conferenceInstance));
        }
        // Reached on both branches; it is null after the re-INVITE branch and non-null after the
        // negotiation-complete branch if a context was set.
        if (this.userManagerResponseContext != null) {
          this.userManagerResponseContext.sendSuccessResponse();
          this.userManagerResponseContext = null;
        }
        // set user states true this transition is for the client
        if (conferenceInstance.getPointToPoint() || conferenceInstance.getClientHosted()) {
          if (logger.isLoggable(Level.FINE)) {
            logger.logp(Level.FINE, CNAME, "doAck", "For user " + userName
                + " setting user connected " + uaContext.getUri());
            conferenceLogger.logp(Level.FINE, CNAME, "doAck", "For user " + userName
                + " setting user connected " + uaContext.getUri(), ConferenceLog.formatArg(conferenceInstance));
          }
          // Only point-to-point or client-hosted conferences mark the client as connected here.
          conferenceInstance.setUserConnected(uaContext.getUri());
        }
        // The hosting call ID is cleared whenever this client path finishes without an exception,
        // whichever branch ran.
        conferenceInstance.setHostingCallId(null);
      } else {
        // this ack for was for the mcu
        // wait for the mcu to connect before entering it
        // if we are in peer to peer, there is no mcu
        if (!conferenceInstance.getPointToPoint()) {
          // The MCU context is looked up by getContextForCallId rather than the client lookup, and
          // a null result skips all handling.
          UAContext mcuUaContext = conferenceInstance.getContextForCallId (callId);
          if (mcuUaContext != null) {
            SipServletMessage pendingReinvite = this.getPendingReinvite();
            if (pendingReinvite != null) {
              try {
                byte[] buffer = pendingReinvite.getRawContent();
                if (buffer != null && req.getContentType() != null) {
                  // Same bit-2 rule as on the client path: the conference flag is replaced only
                  // when it lacks bit 2 and the parsed flag has it.
                  SdpContent sdpContent = new SdpContent(buffer, req.getContentType());
                  int mediaFlag = sdpContent.getMediaFlag();
                  // new mediaflag is not 0,
                  // and we don't already have recv
                  // and we are now getting recv from the client
                  if (mediaFlag != 0) {
                    if ((conferenceInstance.getMediaFlag() & 2) == 0)
                      if ((mediaFlag & 2) != 0) {
                        conferenceInstance.setMediaFlag(mediaFlag);
                        if (logger.isLoggable(Level.FINEST)) {
                          logger.logp(Level.FINEST, CNAME, "doAck", "For conference with id "
                              + conferenceInstance.getId() + ", mediaFlag set to " + mediaFlag);
                          conferenceLogger.logp(Level.FINEST, CNAME, "doAck", "For conference with id "
                              + conferenceInstance.getId() + ", mediaFlag set to " + mediaFlag,
                              ConferenceLog.formatArg(conferenceInstance));
                        }
                        }
                    }
                    }
              } catch (Throwable e) {
                logger.logp(Level.SEVERE, CNAME, "doAck", e.getMessage(), e);
                conferenceLogger.logp(Level.SEVERE, CNAME, "doAck", e.getMessage(),
                    ConferenceLog.formatThrowable(conferenceInstance, e));
              }
              // Cleared before sending, as on the client path.
              setPendingReinvite(null);
              //send the re-INVITE
              pendingReinvite.send();
              if (logger.isLoggable(Level.FINEST)) {
                logger.logp(Level.FINEST, CNAME, "doAck", "for user " + userName
                    + " sending pending re-INVITE>>>>\n" + pendingReinvite);
                conferenceLogger.logp(Level.FINEST, CNAME, "doAck", "for user " + userName
                    + " sending pending re-INVITE>>>>\n" + pendingReinvite,
                    ConferenceLog.formatArg(conferenceInstance));
              }
              //Now wait for updated state to finish negotiation
              StateInviteUserPending clientState = new StateInviteUserPending (conferenceInstance,
                  sipSession, userName, mcuUaContext.getUri());
              // Unlike the client path, the field is not cleared after handing the context over,
              // so the success check further down also sees it.
              clientState.setUserManagerResponseContext(this.userManagerResponseContext);
              // The MCU leg's state is replaced, not the client state.
              mcuUaContext.setMcuState(clientState);
            } else {
              // negotiation complete
              StateMediaNegotiationComplete clientState = new StateMediaNegotiationComplete(conferenceInstance, sipSession);
              clientState.setUserManagerResponseContext (this.userManagerResponseContext);
              //set the state of the MCU user engine
              mcuUaContext.setMcuState(clientState);
              /////////////////////////// Hack (i.e. lying about USM's state) for now to make external conference work
              Iterator iterator = conferenceInstance.getClientContexts(callId).iterator();
              if (iterator.hasNext()){
                UAContext conferenceUAContext = (UAContext) iterator.next();
                // The trunking check uses the MCU context's URI.
                if (conferenceInstance.getExternalConference() != null || conferenceInstance.getSipTrunkingEndpoint(mcuUaContext.getUri())) {
                  ConferenceState usmState = conferenceUAContext.getClientState();
                  if (usmState instanceof StateInviteOtherClientPending) {
                    if (logger.isLoggable(Level.FINEST)) {
                      logger.logp(Level.FINEST, CNAME, "doAck", "calling otherOfferAccept for client "
                          + conferenceUAContext.getUserName());
                      conferenceLogger.logp(Level.FINEST, CNAME, "doAck", "calling otherOfferAccept for client "
                          + conferenceUAContext.getUserName(), ConferenceLog.formatArg(conferenceInstance));
                    }
                    ((StateInviteOtherClientPending) usmState).otherOfferAccept(
                            req.getContentType(), req.getContentLength(),
                            req.getRawContent(), req);
                  }
                }
              }
            }
            // set the state of the userEngine
            if (logger.isLoggable(Level.FINEST)) {
              logger.logp(Level.FINEST, CNAME, "doAck",
                      "setting client state to " + mcuUaContext.getClientState());
              conferenceLogger.logp(Level.FINEST, CNAME, "doAck",
                      "setting client state to " + mcuUaContext.getClientState(), ConferenceLog.formatArg(conferenceInstance));
            }
            // Answers the user manager with success and drops the reference, so a later BYE sends
            // no failure response.
            if (this.userManagerResponseContext != null) {
              this.userManagerResponseContext.sendSuccessResponse();
              this.userManagerResponseContext = null;
            }
            if (logger.isLoggable(Level.FINE)) {
              logger.logp(Level.FINE, CNAME, "doAck", "For user " + userName
                  + " setting user connected " + mcuUaContext.getUri());
              conferenceLogger.logp(Level.FINE, CNAME, "doAck", "For user " + userName
                  + " setting user connected " + mcuUaContext.getUri(), ConferenceLog.formatArg(conferenceInstance));
            }
            // On the MCU path the user is marked connected whatever the conference hosting mode.
            conferenceInstance.setUserConnected(mcuUaContext.getUri());
            conferenceInstance.setHostingCallId(null);
          }
        }
        // Logged at FINE for every ACK that did not match a client call ID, whatever the MCU
        // lookup found.
        if (logger.isLoggable(Level.FINE)) {
          logger.logp(Level.FINE, CNAME, "doAck", "Received ACK for ConferenceId "
              + conferenceInstance.getId() + " and SIP URI "
              + req.getFrom().getURI() + ", no uaContext found");
          conferenceLogger.logp(Level.FINE, CNAME, "doAck", "Received ACK for ConferenceId "
              + conferenceInstance.getId() + " and SIP URI "
              + req.getFrom().getURI() + ", no uaContext found",
              ConferenceLog.formatArg(conferenceInstance));
        }
      }
    } catch (Throwable e) {
      // Catches failures from the lookups, state changes, sends and forwarding; the method still
      // returns true.
      logger.logp(Level.SEVERE, CNAME, "doAck", e.getMessage(), e);
      conferenceLogger.logp(Level.SEVERE, CNAME, "doAck", e.getMessage(),
                            ConferenceLog.formatThrowable(conferenceInstance, e));
    }
    return result;

  }

  /**
   * An INVITE arriving here is either taken as proof that the ACK was skipped or rejected with 491
   * Request Pending; every Throwable is logged and the result is always true.
   */
  @Override
  protected boolean doInvite(SipServletRequest req) {
    boolean result = true;
    if (logger.isLoggable(Level.FINE)) {
      logger.logp(Level.FINE, CNAME, "doInvite",
          "Received INVITE for ConferenceId" + conferenceInstance.getId()
              + " and SIP URI " + req.getFrom().getURI() + "<<<<\n" + req);
      conferenceLogger.logp(Level.FINE, CNAME, "doInvite",
          "Received INVITE for ConferenceId" + conferenceInstance.getId()
              + " and SIP URI " + req.getFrom().getURI() + "<<<<\n" + req,
              ConferenceLog.formatArg(conferenceInstance));
    }
    try {
      // If the CSeq cannot be read, the value stays 0, so for any stored CSeq of zero or more the
      // comparison fails and 491 is sent.
      int newCSeq = 0;
      try {
        newCSeq = SipConstants.getCseq(req);
      } catch (Throwable e) {
        logger.logp(Level.SEVERE, CNAME, "doInvite", e.getMessage(), e);
        conferenceLogger.logp(Level.SEVERE, CNAME, "doInvite", e.getMessage(),
                              ConferenceLog.formatThrowable(conferenceInstance, e));
      }
      SipServletResponse res;
      // We should look at the cseq and if it has incremented go ahead and process media negotiation complete.
      // Since we may be dealing with a client that doesnt subsequently ack something because of retransmits etc.
      if (newCSeq > getSequenceNumber()) {
        if (logger.isLoggable(Level.FINE)) {
          logger.logp(Level.FINE, CNAME, "doInvite", "For received INVITE for ConferenceId"
              + conferenceInstance.getId() + " and SIP URI " + req.getFrom().getURI() + "CSeq is "
              + newCSeq + "which is an increment, so assuming ACK was skipped");
          conferenceLogger.logp(Level.FINE, CNAME, "doInvite", "For received INVITE for ConferenceId"
                                + conferenceInstance.getId() + " and SIP URI " + req.getFrom().getURI() + "CSeq is "
                                + newCSeq + "which is an increment, so assuming ACK was skipped",
                                ConferenceLog.formatArg(conferenceInstance));
        }

        UAContext context = conferenceInstance
            .getContextForClientCallId(callId);
        // Only the client lookup is tried here; an MCU call ID finds nothing and the user is
        // removed.
        if (context != null) {
          // The new state is given the response context, and a pending user-manager request is
          // answered as on the ACK path.
          StateMediaNegotiationComplete usmState = new StateMediaNegotiationComplete(
              conferenceInstance, this.sipSession);
          // The new state also holds the context, which is then answered with success and cleared
          // just below.
          usmState.setUserManagerResponseContext (this.userManagerResponseContext);
          // set the state of the userEngine
          context.setClientState(usmState);
          if (this.userManagerResponseContext != null) {
            this.userManagerResponseContext.sendSuccessResponse();
            this.userManagerResponseContext = null;
          }
          // The same INVITE is handed to the new state, so it is processed as an INVITE arriving
          // after negotiation has finished.
          usmState.doInvite(req);
        } else {
          if (logger.isLoggable(Level.FINE)) {
            logger.logp(Level.FINE, CNAME, "doInvite",
                "For received INVITE for ConferenceId" + conferenceInstance.getId() +
                " and SIP URI " + req.getFrom().getURI() + "UAContext no longer exists, removing user");
            conferenceLogger.logp(Level.FINE, CNAME, "doInvite",
                "For received INVITE for ConferenceId" + conferenceInstance.getId() +
                " and SIP URI " + req.getFrom().getURI() + "UAContext no longer exists, removing user",
                            ConferenceLog.formatArg(conferenceInstance));
          }
          // Without a client context the user is removed by call ID, and the INVITE gets no
          // response from this method.
          conferenceInstance.removeUser (callId);
        }
      } else {
        // 491 asks the sender to retry later, since the previous INVITE transaction has not yet
        // been acknowledged.
        res = req.createResponse(SipServletResponse.SC_REQUEST_PENDING,
                        "Request Pending");
        res.send();
        if (logger.isLoggable(Level.FINE)) {
          logger.logp(Level.FINE, CNAME, "doInvite",
              "Sending Request Pending " + " for SIP INVITE for ConferenceId"
                  + conferenceInstance.getId() + " and SIP URI "
                  + req.getFrom().getURI() + ">>>>>\n" + res);
          conferenceLogger.logp(Level.FINE, CNAME, "doInvite",
              "Sending Request Pending " + " for SIP INVITE for ConferenceId"
                  + conferenceInstance.getId() + " and SIP URI "
                  + req.getFrom().getURI() + ">>>>>\n" + res,
                  ConferenceLog.formatArg(conferenceInstance));
        }

      }
    } catch (Throwable e) {
      logger.logp(Level.SEVERE, CNAME, "doInvite", e.getMessage(), e);
      conferenceLogger.logp(Level.SEVERE, CNAME, "doInvite", e.getMessage(),
                            ConferenceLog.formatThrowable(conferenceInstance, e));
    }
    return result;
  }

  /**
   * Always returns true, whatever the superclass handling of the BYE does.
   */
  @Override
  protected boolean doBye(SipServletRequest req) {
    boolean result = true;
    //check for the new Reason header if possible
    String reasonHeader = req.getHeader ("Reason");
    // The Reason header, the From URI and the context are passed to sendMessageForReason only when
    // both a context and the header exist.
    if ((this.userManagerResponseContext != null) && (reasonHeader != null)) {
      sendMessageForReason (reasonHeader, req.getFrom().getURI().toString(),
          this.userManagerResponseContext);
    }
    // The superclass BYE handling runs after any reason message and before the failure response.
    super.doBye (req);
    // A context still held when the call ends is answered with failure and dropped, so it is not
    // answered twice.
    if (this.userManagerResponseContext != null) {
      this.userManagerResponseContext.sendFailureResponse();
      this.userManagerResponseContext = null;
    }
    return result;
  }


}
