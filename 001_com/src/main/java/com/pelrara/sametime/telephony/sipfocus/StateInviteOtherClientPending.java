/*
 * Handles one client's SIP leg while its hosting offer waits for another client to answer. A
 * hosting offer that is an INVITE request gets a 200 OK or an error response; one that is a
 * response gets an ACK carrying the other client's SDP or an inactive copy. The accept methods
 * record media changes and, when a context is found, move the UAContext to its next state;
 * otherOfferFail rejects the offer and sends a BYE. For external conferences with a positive
 * timeout, a repeating timer calls otherOfferFail with 408 once enough seconds pass. doInvite may
 * swap hostingOffer under waitLock, and userManagerResponseContext is handed on or told the
 * outcome.
 */
package com.pelrara.sametime.telephony.sipfocus;

import com.ibm.telephony.conferencing.Property;
import com.ibm.telephony.conferencing.spi.DefaultConference;
import com.ibm.telephony.conferencing.spi.DefaultUser;
import com.pelrara.sametime.telephony.ConferenceLog;
import com.pelrara.sametime.telephony.strings.LogMessages;

import commonj.timers.Timer;
import commonj.timers.TimerListener;
import commonj.timers.TimerManager;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.sip.SipServletMessage;
import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipServletResponse;
import javax.servlet.sip.SipSession;

import org.eclipse.osgi.util.NLS;

/**
 *         Client is waiting for another client to respond to out of dialog
 *         INVITE
 * 
 */

public class StateInviteOtherClientPending extends ConferenceState implements TimerListener {
    /**
     * Every event is written twice: once to this class's logger and once to the shared
     * TelephonyConferencing logger. The second copy carries the conference formatted by
     * ConferenceLog, so its entries can be tied to one conference.
     */
    private static final Logger logger = Logger.getLogger(StateInviteOtherClientPending.class.getName());
    private static final Logger conferenceLogger = Logger.getLogger("TelephonyConferencing");
    private static final String CNAME = StateInviteOtherClientPending.class.getName();
    /**
     * Reason text put on the BYE that otherOfferFail sends after the hosting offer has been
     * rejected or inactivated.
     */
    private static final String OFFER_FAIL_REASON = "Error response from MCU";

    /**
     * Pauses in milliseconds, taken with Thread.sleep on the calling thread. The first comes
     * before a queued re-INVITE follows the ACK; the second comes before a BYE follows an error
     * response or inactive ACK, spacing the two messages apart. An interrupted sleep is swallowed
     * and the send goes ahead anyway.
     */
    private static final int WAIT_BEFORE_REINVITE_MS= 100;
    private static final int WAIT_BEFORE_BYE = 100;
    /**
     * Serves as both the first delay and the repeat period of the wait timer, 2000 ms.
     * timerExpired divides the period by 1000, so each tick adds 2 to secondsWaiting.
     */
    private static final long TIMER_INTERVAL = 2 * 1000L;
    /**
     * The message this state must eventually answer. A SipServletRequest gets a final response and
     * a SipServletResponse gets an ACK. doInvite may replace it, and the accept and fail paths
     * take their snapshot of it, all under waitLock; doBye and sendBye read it directly.
     */
    private SipServletMessage hostingOffer;
    /**
     * User name for this leg. The accept methods test it for a fixed prefix to decide whether to
     * rebind the session and Call-Id to the 200 OK they send.
     */
    private String userName;
    /**
     * Call-Id used to find this client's UAContext and to list contexts after an
     * IllegalStateException. For users with the prefixed name, the request branch of the accept
     * methods overwrites it with the 200 OK's Call-Id.
     */
    private String callId;
    /**
     * Set from outside through setUserManagerResponseContext and null until then. On the ACK path
     * of an accept it gets sendSuccessResponse and is cleared, so it is reported once. Error
     * responses, BYEs and bandwidth refusals send failure on it, and every new state created here
     * receives the same reference.
     */
    private UserManagerResponseContext userManagerResponseContext= null;
    /**
     * Guards hostingOffer between doInvite, which may replace it when a later INVITE arrives, and
     * the accept and fail paths, which take one snapshot and work from it.
     */
    private Object waitLock = new Object();
    /**
     * The repeating wait timer, or null when none was scheduled or it has been stopped. Each
     * stopper copies it to a local, nulls the field and cancels the copy. timerExpired fails the
     * offer only while the field is still set, so once an accept has nulled it, a later tick does
     * no more than cancel.
     */
    private Timer timer;
    /**
     * Seconds to wait for the other client, read from ConferenceManager. Zero or less means no
     * timer is started, so this state then has no timeout of its own.
     */
    private int waitTimeout = 0;
    /**
     * Seconds counted so far by timerExpired, one timer period at a time; it is compared with
     * waitTimeout on every tick.
     */
    private int secondsWaiting = 0;

    /**
     * Stores the hosting offer, the user name and the other leg's Call-Id. A wait limit is set up
     * only for a conference that has an external conference. If ConferenceManager has no
     * TimerManager, the timer stays null and no tick is scheduled. Any exception while scheduling
     * is logged and swallowed with the same result, so construction does not fail over the timer.
     */
    public StateInviteOtherClientPending(ConferenceInstance conferenceInstance, SipSession sipSession, SipServletMessage offer, String user, String otherCallId) {
        super(conferenceInstance, sipSession, "StateInviteOtherClientPending");
        hostingOffer = offer;
        userName = user;
        callId = otherCallId;
        
        // Only conferences with an external conference get a wait limit. For any other conference,
        // none of the timer fields are touched and waitTimeout stays 0.
        if (conferenceInstance.getExternalConference() != null) {
            String conferenceId = conferenceInstance.getId();
            waitTimeout = ConferenceManager.getInstance().getSipExternalInviteTimeout();
            // Example: with a timeout of 5 seconds the ticks land at 2, 4 and 6 seconds.
            // secondsWaiting reaches 6 on the third one, so the offer is failed after 6 seconds,
            // the limit rounded up to the next multiple of 2.
            if (waitTimeout > 0) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.logp(Level.FINE, CNAME, "constructor", "For conference with Id " + conferenceId + " waitTimeout is " + waitTimeout + " seconds." +
                    		"Starting timer");
                    conferenceLogger.logp(Level.FINE, CNAME, "constructor", "For conference with Id "
                            + conferenceId + " waitTimeout is " + waitTimeout + " seconds. Starting timer", ConferenceLog.formatArg(conferenceInstance));
                }
                try {
                    TimerManager timerManager = ConferenceManager.getInstance().getTimerManager();
                    if (timerManager != null) {
                        // The count restarts from zero right before scheduling, so the first tick
                        // adds its 2 seconds to a clean total.
                        secondsWaiting = 0;
                        // schedule(this, 2000, 2000) fires timerExpired first after 2 seconds and
                        // then every 2 seconds. The returned Timer is kept so the accept, fail and
                        // terminate paths can cancel it.
                        timer = timerManager.schedule(this, TIMER_INTERVAL, TIMER_INTERVAL);
                    }
                } catch (Exception e) {
                    // A failure here leaves timer null, so this state will not time out on its
                    // own; only the log records that this happened.
                    logger.logp(Level.SEVERE, CNAME, "ConferenceInstance", e.getMessage(), e);
                    conferenceLogger.logp(Level.SEVERE, CNAME, "ConferenceInstance", e.getMessage(), ConferenceLog.formatThrowable(conferenceInstance, e));
                }
            } else {
                if (logger.isLoggable(Level.FINE)) {
                    logger.logp(Level.FINE, CNAME, "constructor", "For conference with Id " + conferenceId + " waitTimeout is " + waitTimeout + ". Not starting timer");
                    conferenceLogger.logp(Level.FINE, CNAME, "constructor", "For conference with Id "
                            + conferenceId + " waitTimeout is " + waitTimeout + ". Not starting timer", ConferenceLog.formatArg(conferenceInstance));
                }
            }
        }
    }

    /**
     * Used to set the CDA context 
     */
    public void setUserManagerResponseContext(UserManagerResponseContext ctx)
    {
        // Only keeps the reference. Any later success or failure report, and the copy handed to
        // the next state, go to whichever context was set last; passing null stops those reports.
        logger.logp(Level.FINE, CNAME, "setUserManagerResponseContext", "Context : " +ctx);
        userManagerResponseContext = ctx;
    }
    
    protected UserManagerResponseContext getUserManagerResponseContext()
    {
        // Returns the same reference this state holds, which becomes null after a success report
        // on the ACK path of an accept.
        return userManagerResponseContext;
    }
    
    public void terminate()
    {
            // The field is read once into a local, so a concurrent path nulling it between the
            // check and the cancel cannot cause a null dereference. Only the timer is stopped; the
            // hosting offer and the response context are not touched.
            Timer timerToCancel = timer;
            if (timerToCancel != null) {
                 timerToCancel.cancel();
                 timer = null;
            }
    }
        
    
    /**
     * When we're waiting for other client to respond to offer, we expect that
     * we can get another out of dialog INVITE. In that case, we take the later
     * request as the true hosting offer and use that. Otherwise the request
     * is rejected.
     */
    protected boolean doInvite(SipServletRequest request) {
        // Stays false unless a later INVITE replaces the hosting offer; otherwise the base class
        // decides the result.
        boolean handled = false;
        if (logger.isLoggable(Level.FINE)) {
            logger.logp(Level.FINE, CNAME, "doInvite", "URI "+request.getFrom().getURI() +"received INVITE" + "for conferenceInstance " + conferenceInstance.getId() + "<<<<\n" + request);
            conferenceLogger.logp(Level.FINE, CNAME, "doInvite", "URI "+request.getFrom().getURI() +"received INVITE" + "for conferenceInstance " + conferenceInstance.getId() + "<<<<\n" + request, ConferenceLog.formatArg(conferenceInstance));
        }
        
        // Holding waitLock for the whole decision keeps the compare and replace atomic against the
        // snapshots taken by the accept and fail paths, so each of them works on either the old
        // offer or the new one.
        synchronized(waitLock) {
            // Replacement is considered only while the hosting offer is itself an INVITE request.
            // When it is a response, or null, every incoming INVITE falls through to the base
            // class.
            if (hostingOffer != null && (hostingOffer instanceof SipServletRequest) && 
               (hostingOffer.getMethod().equals("INVITE"))) {
                try {
                    // Example: a hosting INVITE with CSeq 5 and a new one with CSeq 6 gives 5 < 6,
                    // so the new request becomes the hosting offer. A new CSeq of 5 or lower keeps
                    // the old offer, and the new request goes to the base class. If reading either
                    // CSeq throws, the error is logged and the request also goes to the base
                    // class.
                    if (SipConstants.getCseq(hostingOffer) < SipConstants.getCseq(request)) {
                    // Use the later of the two requests
                    handled = true;
                    // From now on the accept or fail path sends its final response to this later
                    // request, since both of them work only on the hosting offer.
                    hostingOffer = request;
                    if (logger.isLoggable(Level.FINE)) {
                        logger.logp(Level.FINE, CNAME, "doInvite", "URI "+request.getFrom().getURI() + " received INVITE with later CSeq. Using it as hosting offer");
                        conferenceLogger.logp(Level.FINE, CNAME, "doInvite", "URI "+request.getFrom().getURI() + " received INVITE with later CSeq. Using it as hosting offer", ConferenceLog.formatArg(conferenceInstance));
                    }
                    }
                } catch (Throwable e) {
                    logger.logp(Level.SEVERE, CNAME, "doInvite", e.getMessage(), e);
                    conferenceLogger.logp(Level.SEVERE, CNAME, "doInvite", e.getMessage(), ConferenceLog.formatThrowable(conferenceInstance, e));
                }
            }
            
            if (handled == false) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.logp(Level.FINE, CNAME, "doInvite", "URI "+request.getFrom().getURI() + " received unexpected INVITE. Will reject request");
                    conferenceLogger.logp(Level.FINE, CNAME, "doInvite", "URI "+request.getFrom().getURI() + " received unexpected INVITE. Will reject request", ConferenceLog.formatArg(conferenceInstance));
                }
                // Reached for every INVITE not taken as a replacement, and the base class's return
                // value becomes this method's result. It runs inside waitLock, so a slow base
                // handler also delays the snapshots in the accept and fail paths.
                handled = super.doInvite(request);
            }
        }
        return handled;
    }
    
    /**
     * Another client has accepted our offer. ACK the hosting offer with the
     * content, or answer it with 200 OK, and update the client state.
     */
    protected boolean otherOfferAccept(String contentType, int length, byte[] content, SipServletMessage message) {
        // Never changed below, so this method returns true whatever happens; exceptions are only
        // logged.
        boolean success = true;
        if (logger.isLoggable(Level.FINE)) {
            logger.logp(Level.FINE, CNAME, "otherOfferAccept", "Received offer acceptance from other client with content of length "
                + length + ", my Call-Id is " + callId);
            conferenceLogger.logp(Level.FINE, CNAME, "otherOfferAccept", "Received offer acceptance from other client with content of length "
                    + length + ", my Call-Id is " + callId, ConferenceLog.formatArg(conferenceInstance));
        }
        
        // The timer is stopped before any other work so a later tick cannot fail an offer that is
        // being accepted. Nulling the field first also makes any tick that reaches its check
        // afterwards skip its otherOfferFail call, because timerExpired tests this field.
        Timer timerToCancel = timer;
        if (timerToCancel != null) {
            timer = null;
            timerToCancel.cancel();
        }
        
        try {
            SipServletMessage offerToUse = null;
            synchronized (waitLock) {
                // One snapshot is taken under waitLock and used for everything below, so an INVITE
                // that replaces the hosting offer after this point is not the one answered here.
                offerToUse = hostingOffer;
            }
            if (logger.isLoggable(Level.FINEST)) {
                logger.logp(Level.FINEST, CNAME, "otherOfferAccept", "Hosting offer being used is " + offerToUse);	
                conferenceLogger.logp(Level.FINEST, CNAME, "otherOfferAccept", "Hosting offer being used is " + offerToUse, ConferenceLog.formatArg(conferenceInstance));	
            }
            // Looks the context up by the client-side Call-Id. The later state change, user
            // connection, success report and hosting call id reset all happen only when a context
            // is found.
            UAContext ctxt = conferenceInstance.getContextForClientCallId(callId);
            // The media comparison runs only when the other client's answer carries both a body
            // and a content type; otherwise the hosting offer is answered without touching media
            // flags.
            if (content != null && contentType != null) {
                SdpContent originalOfferAccept = new SdpContent(content, contentType);
                // A flag of 0 from the answer skips the whole comparison, and so does a flag equal
                // to the conference's current one.
                int newMediaFlag = originalOfferAccept.getActiveMediaFlag();
                if (newMediaFlag != 0) {
                    int currentMediaFlag = conferenceInstance.getMediaFlag();
                    if (logger.isLoggable(Level.FINE)) {
                        logger.logp(Level.FINE, CNAME, "otherOfferAccept", "For conference with id " + conferenceInstance.getId() + ", current mediaFlag=" + currentMediaFlag + ", SDP mediaFlag=" + newMediaFlag);
                        conferenceLogger.logp(Level.FINE, CNAME, "otherOfferAccept", "For conference with id " + conferenceInstance.getId() + ", current mediaFlag=" + currentMediaFlag + ", SDP mediaFlag=" + newMediaFlag, ConferenceLog.formatArg(conferenceInstance));
                    }
                    if (newMediaFlag != currentMediaFlag) {
                        String sessionUri = ctxt.getUri();
                        if (logger.isLoggable(Level.FINE)) {
                            logger.logp(Level.FINE, CNAME, "otherOfferAccept", "For conference with id " + conferenceInstance.getId() + ", mediaFlag changed since start to " + newMediaFlag + " for uri " + sessionUri);
                            conferenceLogger.logp(Level.FINE, CNAME, "otherOfferAccept", "For conference with id " + conferenceInstance.getId() + ", mediaFlag changed since start to " + newMediaFlag + " for uri " + sessionUri, ConferenceLog.formatArg(conferenceInstance));
                        }
                        // The user is looked up by the context's exact URI first and then by its
                        // normalized form. If both miss, the change is only logged, and no
                        // property, bandwidth check or flag update happens.
                        com.ibm.telephony.conferencing.spi.DefaultUser user = ((com.ibm.telephony.conferencing.spi.DefaultConference)conferenceInstance.getConference()).getUserWithUri(sessionUri);
                        if (user == null) {
                            user = ((com.ibm.telephony.conferencing.spi.DefaultConference)conferenceInstance.getConference()).getUserWithNormalizedUri(sessionUri);
                        }
                        if (user != null) {
                            // Builds the media change property value as the new flag, a comma,
                            // then the old flag. For example, an answer flag of 3 against a
                            // current flag of 1 gives "3,1".
                            StringBuffer buff = new StringBuffer();
                            buff.append(Integer.toString(newMediaFlag));
                            buff.append(',');
                            buff.append(Integer.toString(currentMediaFlag));
                            String changeVal = buff.toString();
                            if (logger.isLoggable(Level.FINE)) {
                                logger.logp(Level.FINE, CNAME, "otherOfferAccept", "For conference with id " + conferenceInstance.getId() + ", for uri " + sessionUri + " setting media change property to " + changeVal);
                                conferenceLogger.logp(Level.FINE, CNAME, "otherOfferAccept", "For conference with id " + conferenceInstance.getId() + ", for uri " + sessionUri + " setting media change property to " + changeVal, ConferenceLog.formatArg(conferenceInstance));
                            }
                            user.setProperty(new com.ibm.telephony.conferencing.Property("com.ibm.telephony.conferencing.property.MediaChange", changeVal));

                            // The hosting offer's SDP is parsed so its video lines can be compared
                            // with those of the other client's answer.
                            SdpContent hostingOfferSdp = new SdpContent(offerToUse.getRawContent(), offerToUse.getContentType());
                            // True when the hosting offer is a response, meaning the other side
                            // will get an ACK rather than a 200 OK.
                            boolean isOfferInResponse = (offerToUse instanceof SipServletResponse);
                            // True when the video user is stopping video
                            boolean isVideoUserStoppingVideo = (isOfferInResponse == false && ((hostingOfferSdp.isVideoDeclined() && hostingOfferSdp.isVideoMediaDescribed() != true) || hostingOfferSdp.isVideoInactive() )) ;
                            // True when the hosting SDP has video, the answer's flag is exactly 1,
                            // and the answer marks video inactive or declined or has no video at
                            // all. For example, a hosting offer with a video line answered with
                            // flag 1 and no video line gives true.
                            boolean isVideoRemoved = ((hostingOfferSdp.isVideoMediaPresent()) && (newMediaFlag == 1) && (originalOfferAccept.isVideoInactive() || originalOfferAccept.isVideoDeclined() || originalOfferAccept.isVideoMediaPresent() == false) );
                            // Computed only for the diagnostic log line below.
                            boolean isCDAContextNull = (userManagerResponseContext == null);
                            boolean isBWMManaged = originalOfferAccept.isBandwidthManaged();
                            boolean isP2PCall = conferenceInstance.getPointToPoint();
                            // For a call that is not point-to-point and whose answer carries no
                            // bandwidth marking, the hosting offer's SDP is checked instead, so a
                            // marking on either side counts. For a point-to-point call only the
                            // answer's marking counts.
                            if ((isBWMManaged != true) && (isP2PCall != true )){
                                logger.logp(Level.FINEST, CNAME, "otherOfferAccept", "Before check in original offer ,  isBWMManaged=" + isBWMManaged);
                                isBWMManaged = hostingOfferSdp.isBandwidthManaged();
                                logger.logp(Level.FINER, CNAME, "otherOfferAccept", "After check in original offer .  isBWMManaged=" + isBWMManaged);
                            }else
                            {
                                logger.logp(Level.FINEST, CNAME, "otherOfferAccept", "Else of !isBWMManaged && !isP2PCall");
                            }
                            logger.logp(Level.FINE, CNAME, "otherOfferAccept", "isOfferInResponse : " +isOfferInResponse + " isUserStoppingVideo : " + isVideoUserStoppingVideo +" isVideoRemoved : " + isVideoRemoved + " userManagerResponseContextIsNull " + isCDAContextNull + " isBWMManaged " + isBWMManaged + " isP2PCall : " + isP2PCall);
                            // A bandwidth refusal is reported only when all four conditions hold:
                            // bandwidth managed, user not stopping video, video removed, and a
                            // context waiting for a result. isVideoUserStoppingVideo is false for
                            // every response offer, and only the response branch sends anything.
                            // So in practice the refusal depends on the other three conditions.
                            if ((isBWMManaged == true) && (isVideoUserStoppingVideo !=true) && (isVideoRemoved == true) && (userManagerResponseContext != null))
                            {
                                if (isOfferInResponse)
                                {
                                    logger.logp(Level.FINEST, CNAME, "otherOfferAccept", "Inside isOfferInResponse to send BWM error");
                                    ConferenceInstance ci = getConferenceInstance();
                                    // remove bandwidth management message of user
                                    String msg = ci.getMessageForUser(user, "video_removed_for_bw");
                                    if (msg != null)
                                        msg = MessageFormat.format(msg, new Object[] { user.getName() });
                                    userManagerResponseContext.setRequestFailureCode("com.ibm.telephony.conferencing.error.DialBandwidthNoVideo");
                                    String  formattedMsg = mapToFormattedMsg(msg, "com.ibm.telephony.conferencing.error.DialBandwidthNoVideo", user.getName());
                                    userManagerResponseContext.sendFailureMessage(formattedMsg);
                                    if (conferenceInstance.getPointToPoint())
                                    {                                    
                                        userManagerResponseContext.sendFailureMessageToOthers(formattedMsg);
                                    }
                                }
                                else
                                {
                                    logger.logp(Level.FINEST, CNAME, "otherOfferAccept", "Inside ELSE OF isOfferInResponse to send BWM error");
                                }
                            }
                            
                            // Only a point-to-point call copies the answer's flag onto the
                            // conference here. The MCU variant below does the reverse and updates
                            // the flag only for conferences that are not point-to-point.
                            if (conferenceInstance.getPointToPoint()) {
                                conferenceInstance.setMediaFlag(newMediaFlag);
                                if (logger.isLoggable(Level.FINE)) {
                                    logger.logp(Level.FINE, CNAME, "otherOfferAccept", "For conference with id " + conferenceInstance.getId() + " setting mediaFlag to " + newMediaFlag);
                                    conferenceLogger.logp(Level.FINE, CNAME, "otherOfferAccept", "For conference with id " + conferenceInstance.getId() + " setting mediaFlag to " + newMediaFlag, ConferenceLog.formatArg(conferenceInstance));
                                }
                            }
                        } else {
                            if (logger.isLoggable(Level.FINE)) {
                                logger.logp(Level.FINE, CNAME, "otherOfferAccept", "For conference with id " + conferenceInstance.getId() + ", for uri " + sessionUri + ", user not found in conference");
                                conferenceLogger.logp(Level.FINE, CNAME, "otherOfferAccept", "For conference with id " + conferenceInstance.getId() + ", for uri " + sessionUri + ", user not found in conference", ConferenceLog.formatArg(conferenceInstance));
                            }
                        }
                    }
                }
            }
            
            // A response as hosting offer means an INVITE this side sent was answered, so the
            // other client's answer is delivered in the ACK built from that response.
            if (offerToUse instanceof SipServletResponse) {
                SipServletRequest request = generateAck((SipServletResponse) offerToUse);
                // When the accepting message has a non-empty Contact header, the ACK's Contact is
                // rewritten to point at this conference and marked with the isfocus parameter. For
                // example, scheme "sip", user "room" and host "host" give <sip:room@host>;isfocus.
                if(message.getHeader("Contact")!= null && !message.getHeader("Contact").isEmpty())
                {
                StringBuffer buf = new StringBuffer("");
                buf.append("<");
                String hostname = ConferenceManager.getInstance().getContactAddressWithTransport();       
                String scheme = ConferenceManager.getInstance().getSipScheme();
                String urlName = this.conferenceInstance.getConferenceUserName();
                buf.append(scheme+":"+urlName+"@"+hostname);
                buf.append(">");
                buf.append(";isfocus");
                request.setHeader("Contact",buf.toString());
                }
                if (request != null) {
                    if (content != null) {
                        // The ACK gets its own copy of the answer bytes, so later changes to the
                        // caller's array do not alter the body being sent.
                        byte[] contentCopy = new byte[content.length];
                        System.arraycopy(content, 0, contentCopy, 0,
                                content.length);
                        request.setContent(contentCopy, contentType);
                        new SdpContent(contentCopy, contentType);
                    }
                    
                    // The ACK goes out before the queued re-INVITE and the state change, so the
                    // re-INVITE follows an INVITE exchange that has been completed.
                    request.send();
                    
                    if (logger.isLoggable(Level.FINE)) {
                        logger.logp(Level.FINE, CNAME, "otherOfferAccept",
                            "Sending ACK>>>>\n" + request);
                        conferenceLogger.logp(Level.FINE, CNAME, "otherOfferAccept", "Sending ACK>>>>\n" + request, ConferenceLog.formatArg(conferenceInstance));
                    }
                    
                    if (ctxt != null) {
                        // XXX - fix this so we clean up the client if the
                        // initial offer
                        // is rejected
                        SipServletRequest pendingReinvite = getPendingReinvite();
                        // A re-INVITE queued on this state is cleared before it is sent, so it
                        // goes out only once, and the context then moves to
                        // StateInviteUserPending. With nothing queued, the context moves straight
                        // to StateMediaNegotiationComplete.
                        if (pendingReinvite != null) {
                            setPendingReinvite(null);
                            // Wait a bit before re-INVITE
                            try {
                                Thread.sleep(WAIT_BEFORE_REINVITE_MS);
                            } catch (Throwable t) {};
                            pendingReinvite.send();
                            if (logger.isLoggable(Level.FINEST)) {
                                logger.logp(Level.FINEST, CNAME, "otherOfferAccept", "for user " + userName + " sending pending re-INVITE>>>>\n" +pendingReinvite);
                                conferenceLogger.logp(Level.FINEST, CNAME, "otherOfferAccept", "for user " + userName + " sending pending re-INVITE>>>>\n" +pendingReinvite, ConferenceLog.formatArg(conferenceInstance));
                            }
                            StateInviteUserPending sState = new StateInviteUserPending(conferenceInstance, sipSession, userName, ctxt.getUri());
                            sState.setUserManagerResponseContext(userManagerResponseContext);
                            ctxt.setClientState(sState);
                        } else {
                            StateMediaNegotiationComplete sState = new StateMediaNegotiationComplete(conferenceInstance, sipSession);
                            sState.setUserManagerResponseContext(userManagerResponseContext);
                            ctxt.setClientState(sState);
                        }

                       	if (logger.isLoggable(Level.FINEST)) {
                            logger.logp(Level.FINEST, CNAME, "otherOfferAccept", "setting client state to " + ctxt.getClientState());
                            conferenceLogger.logp(Level.FINEST, CNAME, "otherOfferAccept", "setting client state to " + ctxt.getClientState(), ConferenceLog.formatArg(conferenceInstance));
                        }
                        // Success is reported once and the field is cleared, so a later BYE or
                        // error response handled by this instance sends no failure on the same
                        // context. The new state keeps its own reference to it.
                        if (userManagerResponseContext != null)
                        {
                            userManagerResponseContext.sendSuccessResponse();
                            userManagerResponseContext = null;
                        }
                        
                        // Server hosted: connect the user only if not yet connected
                        if (conferenceInstance.getPointToPoint() != true && conferenceInstance.getClientHosted() != true){
                        
                        if (logger.isLoggable(Level.FINE)) {
                            logger.logp(Level.FINE, CNAME, "otherOfferAccept", "Setting user connected in SERVER_HOSTED IF  NOT CONNECTED  " +ctxt.getUri());
                            conferenceLogger.logp(Level.FINE, CNAME, "otherOfferAccept", "Setting user connected SERVER_HOSTED IF  NOT CONNECTED " +ctxt.getUri(), ConferenceLog.formatArg(conferenceInstance));
                        }
                        // For a server-hosted conference, the user is marked connected only while
                        // its Connection property is Disconnected or Waiting, so a user who is
                        // already connected is not connected again. Point-to-point and
                        // client-hosted conferences take the else branch and are marked connected
                        // without that check.
                        com.ibm.telephony.conferencing.spi.DefaultUser user = ((com.ibm.telephony.conferencing.spi.DefaultConference)conferenceInstance.getConference()).getUserWithUri(ctxt.getUri());
                        
			if (user == null) {
                            user = ((com.ibm.telephony.conferencing.spi.DefaultConference)conferenceInstance.getConference()).getUserWithNormalizedUri(ctxt.getUri());
                        }
                        
                        if (null != user)
                        {   
                              String userConnectedProperty =  user.getProperty("com.ibm.telephony.conferencing.property.Connection").getValue();
                              if ("com.ibm.telephony.conferencing.property.Connection.Disconnected".equals(userConnectedProperty)  || "com.ibm.telephony.conferencing.property.Connection.Waiting".equals(userConnectedProperty) )
                              {
                                if (logger.isLoggable(Level.FINE)) 
                                {
                                    logger.logp(Level.FINE, CNAME, "otherOfferAccept", "User is  still DISCONNECTED or WAITING ..connect the user now" +ctxt.getUri() + "userConnectedProperty :  " + userConnectedProperty);
                                    conferenceLogger.logp(Level.FINE, CNAME, "otherOfferAccept", "User is  still DISCONNECTED or WAITING ..connect the user now " +ctxt.getUri() + "userConnectedProperty :  " + userConnectedProperty, ConferenceLog.formatArg(conferenceInstance));
                                }
                                conferenceInstance.setUserConnected(ctxt.getUri());
                              }
                              
                        }
                        else 
                        {
                            if (logger.isLoggable(Level.FINE)) 
                            {
                                logger.logp(Level.FINE, CNAME, "otherOfferAccept", "User is NULL..can't connect for the user");
                                conferenceLogger.logp(Level.FINE, CNAME, "otherOfferAccept", "User is NULL..can't connect for the user", ConferenceLog.formatArg(conferenceInstance));
                            }
                        }
                        
                        }
                        else
                        {
                            if (logger.isLoggable(Level.FINE)) 
                            {
                                logger.logp(Level.FINE, CNAME, "otherOfferAccept", "Setting user connected " +ctxt.getUri());
                                conferenceLogger.logp(Level.FINE, CNAME, "otherOfferAccept", "Setting user connected " +ctxt.getUri(), ConferenceLog.formatArg(conferenceInstance));
                            }
                            conferenceInstance.setUserConnected(ctxt.getUri());
                        }
                        
                        // The conference's hosting call id is cleared once the answer has been
                        // delivered in the ACK; the request branch below leaves it as it is.
                        conferenceInstance.setHostingCallId(null);
                    }
                }
            } else {
                // Got an INVITE, send 200 OK
                try {
	                SipServletResponse response = null;
	                // An INVITE request as hosting offer is answered with a 200 OK carrying a copy
	                // of the other client's SDP. The context then moves to StateAwaitingAck.
	                response = ((SipServletRequest) offerToUse).createResponse(SipServletResponse.SC_OK);
	                if (content != null) {
	                    byte[] contentCopy = new byte[content.length];
	                    System.arraycopy(content, 0, contentCopy, 0,
	                        content.length);
	                    response.setContent(contentCopy, contentType);
	                    response.send();
	                    if (logger.isLoggable(Level.FINEST)) {
	                        logger.logp(Level.FINEST, CNAME, "otherOfferAccept",
	                            "Sending OK Response>>>>\n" + response);
	                        conferenceLogger.logp(Level.FINEST, CNAME, "otherOfferAccept", "Sending OK Response>>>>\n" + response, ConferenceLog.formatArg(conferenceInstance));
	                    }
	                }
	                
	                if (ctxt != null) {
	                    // Defaults to 0 when the hosting offer's CSeq cannot be read. The error is
	                    // logged, and StateAwaitingAck is still created with 0.
	                    int cseq = 0;
	                    try {
	                        cseq = SipConstants.getCseq(offerToUse);
	                    } catch (Throwable e) {
	                        logger.logp(Level.SEVERE, CNAME, "doInvite", e
	                            .getMessage(), e);
	                        conferenceLogger.logp(Level.SEVERE, CNAME, "doInvite", e.getMessage(), ConferenceLog.formatThrowable(conferenceInstance, e));
	                    }
	                    
	                    // store the external sip call id and session with
	                    // the user context
	                    if (userName.startsWith("$xn$EXTSIP$")) {
	                        // For user names with this prefix, the state's session and Call-Id are
	                        // replaced by those of the 200 OK and the context is pointed at that
	                        // session. ConferenceManager then maps the new Call-Id to this
	                        // conference, so later messages on that call find it. The changed
	                        // callId is also the one the IllegalStateException handler below uses.
	                        sipSession = response.getSession();
	                        callId = response.getCallId();
	                        conferenceInstance.updateContextSessionForUser(ctxt, sipSession);
	                        
	                        if (logger.isLoggable(Level.FINEST)) {
	                            logger.logp(Level.FINEST, CNAME, "otherOfferAccept", "resetting context session to the one from original offer, callId=" + sipSession.getCallId());
	                            conferenceLogger.logp(Level.FINEST, CNAME, "otherOfferAccept", "resetting context session to the one from original offer, callId=" + sipSession.getCallId(), ConferenceLog.formatArg(conferenceInstance));
	                        }
	                        
	                        // add the call id to conferenceInstance map
	                        ConferenceManager.getInstance().addConferenceInstanceForExternalCallId(callId, conferenceInstance);
	                    } 
	                    
	                    // StateAwaitingAck receives the user, the possibly updated session and
	                    // Call-Id, and the CSeq of the answered INVITE. Unlike the ACK path, the
	                    // queued re-INVITE is handed over rather than sent, and the context is
	                    // passed on without a success report.
	                    StateAwaitingAck cState = new StateAwaitingAck(conferenceInstance, sipSession, userName, callId, cseq);
	                    
	                    if (logger.isLoggable(Level.FINEST)) {
	                        logger.logp(Level.FINEST, CNAME, "otherOfferAccept",
	                            "setting client state for user " + userName
	                                + " to " + cState);
	                        conferenceLogger.logp(Level.FINEST, CNAME, "otherOfferAccept", "setting client state for user " + userName
	                                        + " to " + cState, ConferenceLog.formatArg(conferenceInstance));
	                    }
	                    cState.setUserManagerResponseContext(userManagerResponseContext);
	                    cState.setPendingReinvite(getPendingReinvite());
	                    ctxt.setClientState(cState);
	                    
	                } else {
	                    if (logger.isLoggable(Level.FINE)) {
	                        logger.logp(Level.FINE, CNAME, "otherOfferAccept",
	                            "UAContext is null for user " + userName);
	                        conferenceLogger.logp(Level.FINEST, CNAME, "otherOfferAccept", "UAContext is null for user " + userName, ConferenceLog.formatArg(conferenceInstance));
	                    }
	                }
                } catch (IllegalStateException ex) {
                    // An IllegalStateException from creating or sending the 200 OK lands here. The
                    // user is disconnected only when exactly one client context matches the
                    // Call-Id; zero or several matches are left alone.
                    if (logger.isLoggable(Level.FINE)) {
                        logger.logp(Level.FINE, CNAME, "otherOfferAccept",
                            "IllegalStateException: " + ex.getMessage());
                        conferenceLogger.logp(Level.FINEST, CNAME, "otherOfferAccept", "IllegalStateException: " + ex.getMessage(), ConferenceLog.formatArg(conferenceInstance));
                    }
                    
                    Collection<UAContext> users = conferenceInstance.getClientContexts(callId);
                    // Disconnect the single user of this call
                    if (users.size() == 1) {
                        UAContext u = users.iterator().next();
                        if (u != null) {
                            conferenceInstance.disconnectUser(u.getUri());
                        }
                    }
                }
            }
        
        } catch (Throwable e) {
            // Any other failure, including one while sending, is logged and swallowed. The
            // callback below is still told of success, and true is returned.
            logger.logp(Level.SEVERE, CNAME, "otherOfferAccept", e.getMessage(), e);
            conferenceLogger.logp(Level.SEVERE, CNAME, "otherOfferAccept", e.getMessage(), ConferenceLog.formatThrowable(conferenceInstance, e));
        }
        
        // Notify the callback of success if there is one
        if (callback != null) {
            // The inherited callback hears success after every accept attempt that reaches this
            // point, whether or not the answer actually went out.
            callback.handleSuccess();
        }
        
        return success;
    }
    
    /**
     * Offer failed. Reject or inactivate the hosting offer and send a BYE
     * with a reason to the client.
     */
    protected void otherOfferFail(int statusCode, String reason) {
        // Also serves as the timeout path: timerExpired calls this with 408 and a null reason.
        if (logger.isLoggable(Level.FINE)) {
            logger.logp(Level.FINE, CNAME, "otherOfferFail", "Failure with statusCode="
                + statusCode + ", reason=" + (reason != null ? reason : ""));
            conferenceLogger.logp(Level.FINE, CNAME, "otherOfferFail", "Failure with statusCode="
                    + statusCode + ", reason=" + (reason != null ? reason : ""), ConferenceLog.formatArg(conferenceInstance));
        }
        
        // Stopping the timer mirrors the accept path. When this is called from timerExpired, the
        // field is already null and nothing more is cancelled.
        Timer timerToCancel = timer;
        if (timerToCancel != null) {
            timer = null;
            timerToCancel.cancel();
        }
        
        SipServletMessage offerToUse = null;
        
        synchronized(waitLock) {
            // One snapshot is taken under waitLock, so a later replacement by doInvite does not
            // change which message is rejected.
            offerToUse = hostingOffer;
        }
        
        try {
            // The context is fetched up front. It decides whether a BYE follows, and it is dropped
            // when the error response cannot be sent.
            UAContext ctxt = conferenceInstance.getContextForClientCallId(callId);
            boolean sentErrResponse = false;
            // With no hosting offer, nothing is answered, but a BYE still goes out if a context
            // exists.
            if (offerToUse != null) {
                if (offerToUse instanceof SipServletResponse) {
                    // A response offer is answered with an ACK carrying the hosting offer's own
                    // SDP with every media description set to inactive. The body is encoded as
                    // UTF-8 under the original content type.
                    SipServletRequest request = generateAck((SipServletResponse) offerToUse);
                    SessionDescription sdp = SessionDescription.create(offerToUse.getRawContent());
                    sdp.setMediaDescriptionsInactive();
                    request.setContent(sdp.toString().getBytes("UTF-8"),
                        offerToUse.getContentType());
                    request.send();
                    if (logger.isLoggable(Level.FINE)) {
                        logger.logp(Level.FINE, CNAME, "otherOfferAccept",
                            "Sending ACK with session descriptions inactive>>>>\n" + request);
                        conferenceLogger.logp(Level.FINE, CNAME, "otherOfferAccept", "Sending ACK with session descriptions inactive>>>>\n" + request, ConferenceLog.formatArg(conferenceInstance));
                    }
                    sentErrResponse = true;
                } else {
                    try {
                        SipServletResponse response = null;
                        
                        // A null reason, as on the timeout path, lets createResponse pick the
                        // phrase for the status code; otherwise the given text becomes the reason
                        // phrase.
                        if (reason != null) {
                            response = ((SipServletRequest) offerToUse)
                                .createResponse(statusCode, reason);
                        } else {
                            response = ((SipServletRequest) offerToUse)
                                .createResponse(statusCode);
                        }
                        
                        response.send();
                        if (logger.isLoggable(Level.FINE)) {
                            logger
                                .logp(Level.FINE, CNAME, "otherOfferFail",
                                    "Sent error response to original request >>>>\n"
                                        + response);
                            conferenceLogger
                                    .logp(Level.FINE, CNAME, "otherOfferFail", "Sent error response to original request >>>>\n"
                                                    + response, ConferenceLog.formatArg(conferenceInstance));
                        }
                        sentErrResponse = true;
                    } catch (IllegalStateException ise) {
                        if (logger.isLoggable(Level.FINE)) {
                            logger.logp(Level.FINE, CNAME, "otherOfferFail",
                                "Unable to send error response due to IllegalStateException");
                            conferenceLogger.logp(Level.FINE, CNAME, "otherOfferFail", "Unable to send error response due to IllegalStateException", ConferenceLog.formatArg(conferenceInstance));
                        }
                        
                        // null out the ctxt so we don't send a bye
                        ctxt = null;
                    }
                }
            }
            
            // Send a Bye and clean up the call
            if (ctxt != null) {
                // if we sent a response, then add a pause before sending BYE
                if (sentErrResponse) {
                    // The pause applies only after an error response or inactive ACK was sent,
                    // which spaces it from the BYE. The BYE itself goes through the base class
                    // with OFFER_FAIL_REASON.
                    try {
                        Thread.sleep(WAIT_BEFORE_BYE);
                    } catch (Throwable t) {};
                }
                super.sendByeWithReason(ctxt, OFFER_FAIL_REASON);
            }
        } catch (Throwable e) {
            // Errors from SDP parsing, encoding or sending are logged and end the method, so a
            // failure before the BYE means no BYE is sent.
            logger.logp(Level.SEVERE, CNAME, "otherOfferFail", e.getMessage(), e);
            conferenceLogger.logp(Level.SEVERE, CNAME, "otherOfferFail", e.getMessage(), ConferenceLog.formatThrowable(conferenceInstance, e));
        }
    }
    
    /**
     * Success responses are only logged in this state.
     */
    protected boolean doSuccessResponse(SipServletResponse response) {
        // Returns false, so the caller sees the response as not handled here; no state, timer or
        // context changes.
        boolean handled = false;
        if (logger.isLoggable(Level.FINE)) {
            logger.logp(Level.FINE, CNAME, "doSuccessResponse", "Received Response "
                + response.getStatus() + "for conferenceInstance "
                + conferenceInstance.getId() + " and SIP URI "
                + response.getTo().getURI() + "<<<<\n" + response);
            conferenceLogger.logp(Level.FINE, CNAME, "doSuccessResponse", "Received Response "
                    + response.getStatus() + "for conferenceInstance "
                    + conferenceInstance.getId() + " and SIP URI "
                    + response.getTo().getURI() + "<<<<\n" + response, ConferenceLog.formatArg(conferenceInstance));
        }
        
        return handled;
    }
    
    protected boolean doProvisionalResponse(SipServletResponse response) {
        // Provisional responses are treated the same way: logged, nothing in the state changes,
        // and false is returned.
        boolean handled = false;
        if (logger.isLoggable(Level.FINE)) {
            logger.logp(Level.FINE, CNAME, "doProvisionalResponse",
                "Received Provisional Response " + response.getStatus()
                    + "for conferenceInstance " + conferenceInstance.getId()
                    + " and SIP URI " + response.getTo().getURI()
                    + "<<<<\n" + response);
            conferenceLogger.logp(Level.FINE, CNAME, "doProvisionalResponse",
                "Received Provisional Response " + response.getStatus()
                    + "for conferenceInstance " + conferenceInstance.getId()
                    + " and SIP URI " + response.getTo().getURI()
                    + "<<<<\n" + response, ConferenceLog.formatArg(conferenceInstance));
        }
        
        return handled;
    }
    
    protected  boolean doErrorResponse(SipServletResponse response) {
        // Any error response is logged at SEVERE with a localized message bound to the status,
        // conference id and To URI. A waiting context receives a failure message and then a
        // failure response, but it is not cleared. The hosting offer and timer are left alone, and
        // false is returned.
        boolean handled = false;
        
        logger.logp(Level.SEVERE, CNAME, "doErrorResponse", NLS.bind(LogMessages.err_unexpected_sip_invite_rsp, new Object[]{Integer.toString(response.getStatus()),getConferenceInstance().getId(), response.getTo().getURI()}) + "<<<<\n" + response);
        conferenceLogger.logp(Level.SEVERE, CNAME, "doErrorResponse", NLS.bind(LogMessages.err_unexpected_sip_invite_rsp, new Object[]{Integer.toString(response.getStatus()),getConferenceInstance().getId(), response.getTo().getURI()}) + "<<<<\n" + response, ConferenceLog.formatArg(conferenceInstance));

        if(userManagerResponseContext!=null)
        {
            // send failure message to other user 
            userManagerResponseContext.sendFailureMessage("Unexpected Response in StateInviteOtherClientPending "+ response.getStatus());
            userManagerResponseContext.sendFailureResponse();
        }
        return handled;
    }

    /**
     * User sent us a BYE. Answer the hosting offer, remove the user or clean
     * up the conference, and respond with OK.
     */
    public boolean doBye(SipServletRequest request) {
        // The steps run in a fixed order: report failure on any waiting context, answer the
        // hosting offer, remove the user or tear down the conference, then answer the BYE with 200
        // OK. Each send error is logged and the next step still runs. hasHandledRequest is never
        // changed.
        boolean hasHandledRequest = true;
        if (logger.isLoggable(Level.FINE)) {
            logger.logp(Level.FINE, CNAME, "doBye", "URI "+request.getFrom().getURI() +"received BYE" + "for conferenceInstance " + conferenceInstance.getId() + "<<<<\n" + request);
            conferenceLogger.logp(Level.FINE, CNAME, "doBye", "URI "+request.getFrom().getURI() +"received BYE" + "for conferenceInstance " + conferenceInstance.getId() + "<<<<\n" + request, ConferenceLog.formatArg(conferenceInstance));
        }
        
        if(userManagerResponseContext!= null)
        {
            // A Reason header on the BYE is passed along with the sender's URI to
            // sendMessageForReason; without one, a fixed failure message is sent. Either way,
            // sendFailureResponse follows.
            String reason = request.getHeader("Reason");
            if (reason != null) {
                sendMessageForReason(reason, request.getFrom().getURI().toString(), userManagerResponseContext);
            }
            else {
                // send failure message to other user 
                userManagerResponseContext.sendFailureMessage("Received BYE in StateInviteOtherClientPending");
            }
            userManagerResponseContext.sendFailureResponse();
        }
        
        // ACK the offer we sent if we got a response
        if (hostingOffer instanceof SipServletResponse) {
            // A response offer is still ACKed, with no body, before the leg goes away.
            SipServletMessage message = generateAck((SipServletResponse) hostingOffer);
            if (message != null) {
                try {
                    message.send();
                    if (logger.isLoggable(Level.FINE)) {
                        logger.logp(Level.FINE, CNAME, "doBye", "Sending ACK for user" + userName
                            + ">>>>\n" + message);
                        conferenceLogger.logp(Level.FINE, CNAME, "doBye", "Sending ACK for user" + userName
                            + ">>>>\n" + message, ConferenceLog.formatArg(conferenceInstance));
                    }
                } catch (Throwable e) {
                    logger.logp(Level.SEVERE, CNAME, "doBye", e.getMessage(), e);
                    conferenceLogger.logp(Level.SEVERE, CNAME, "doBye", e.getMessage(), ConferenceLog.formatThrowable(conferenceInstance, e));
                }
            }
        } else if (hostingOffer instanceof SipServletRequest) {
            // If we haven't received a response on the hosting INVITE,
            // generate one now
            SipServletResponse response = ((SipServletRequest) hostingOffer).createResponse(SipServletResponse.SC_REQUEST_TERMINATED);
            // An INVITE offer that has not been answered gets 487 Request Terminated.
            if (response != null) {
                try {
                    response.send();
                    if (logger.isLoggable(Level.FINE)) {
                        logger.logp(Level.FINE, CNAME, "doBye", "Sending Terminate Response for user"
                            + userName + ">>>>\n" + response);
                        conferenceLogger.logp(Level.FINE, CNAME, "doBye", "Sending Terminate Response for user"
                                + userName + ">>>>\n" + response, ConferenceLog.formatArg(conferenceInstance));
                    }
                } catch (Throwable e) {
                    logger.logp(Level.SEVERE, CNAME, "doBye", e.getMessage(), e);
                    conferenceLogger.logp(Level.SEVERE, CNAME, "doBye", e.getMessage(), ConferenceLog.formatThrowable(conferenceInstance, e));
                }
            }
        }
        
        ConferenceInstance instance = getConferenceInstance();
        // The conference is torn down when at most one user is counted and no non-SIP user exists.
        // For example, one remaining user leads to cleanupConference(false), while two users only
        // remove the entry for this BYE's Call-Id.
        if (instance.getCurrentUsers() <= 1 && !instance.anyNonSipUsers()) {
          if (logger.isLoggable(Level.FINE)) {
              logger.logp(Level.FINE, CNAME, "doBye", "For conference with ID " + instance.getId() + " no other user. Cleaning up conference");
              conferenceLogger.logp(Level.FINE, CNAME, "doBye", "For conference with ID " + instance.getId() + " no other user. Cleaning up conference", ConferenceLog.formatArg(instance));
          }
          instance.cleanupConference(false);
        } else {
           if (logger.isLoggable(Level.FINE)) {
              logger.logp(Level.FINE, CNAME, "doBye", "For conference with ID " + instance.getId() + " other user(s) found. Just removing user with URI " + request.getFrom().getURI());
              conferenceLogger.logp(Level.FINE, CNAME, "doBye", "For conference with ID " + instance.getId() + " other user(s) found. Just removing user with URI " + request.getFrom().getURI(), ConferenceLog.formatArg(instance));
           }
           instance.removeUser(request.getCallId());
        }
        
        try {
            // The 200 OK to the BYE is sent last, after the conference bookkeeping; a failure to
            // send it is only logged.
            SipServletResponse response = request.createResponse(SipServletResponse.SC_OK);
            
            response.send();
            if (logger.isLoggable(Level.FINE)) {
                logger.logp(Level.FINE, CNAME, "doBye", "For BYE from " + request.getFrom() + ", sending OK\n>>>>\n" + response.toString());
                conferenceLogger.logp(Level.FINE, CNAME, "doBye", "For BYE from " + request.getFrom() + ", sending OK\n>>>>\n" + response.toString(), ConferenceLog.formatArg(instance));
            }
        } catch (Throwable e) {
            logger.logp(Level.SEVERE, CNAME, "doBye", e.getMessage(), e);
            conferenceLogger.logp(Level.SEVERE, CNAME, "doBye", e.getMessage(), ConferenceLog.formatThrowable(instance, e));
        }
        
        return hasHandledRequest;
    }
    
    /**
     * User being asked to send BYE. Respond with BYE and continue with cleanup
     */
    public void sendBye(UAContext ctxt) {
        if (logger.isLoggable(Level.FINE)) {
            // Does the same wrap-up as doBye for the failure report and the hosting offer, but
            // with a fixed failure message and no user removal here. The base class's sendBye then
            // sends the BYE for the context.
            logger.logp(Level.FINE, CNAME, "sendBye", "URI "+ctxt.getUri() +", being asked to send BYE" + "for conferenceInstance " + conferenceInstance.getId());
            conferenceLogger.logp(Level.FINE, CNAME, "sendBye", "URI "+ctxt.getUri() +", being asked to send BYE" + "for conferenceInstance " + conferenceInstance.getId(), ConferenceLog.formatArg(conferenceInstance));
        }
        
        if(userManagerResponseContext!= null)
        {
            // send failure message to other user 
            userManagerResponseContext.sendFailureMessage("Received BYE request in StateInviteOtherClientPending");
            userManagerResponseContext.sendFailureResponse();
        }
        
        // ACK the offer we sent if we got a response
        if (hostingOffer instanceof SipServletResponse) {
            // The ACK or 487 is sent first, so the pending offer is answered before the base class
            // ends the leg.
            SipServletMessage message = generateAck((SipServletResponse) hostingOffer);
            if (message != null) {
                try {
                    message.send();
                    if (logger.isLoggable(Level.FINE)) {
                        logger.logp(Level.FINE, CNAME, "sendBye", "Sending ACK for user" + userName
                            + ">>>>\n" + message);
                        conferenceLogger.logp(Level.FINE, CNAME, "sendBye", "Sending ACK for user" + userName
                                + ">>>>\n" + message, ConferenceLog.formatArg(conferenceInstance));
                    }
                } catch (Throwable e) {
                    logger.logp(Level.SEVERE, CNAME, "sendBye", e.getMessage(), e);
                    conferenceLogger.logp(Level.SEVERE, CNAME, "sendBye", e.getMessage(), ConferenceLog.formatThrowable(conferenceInstance, e));
                }
            }
        } else if (hostingOffer instanceof SipServletRequest) {
            // If we haven't received a response on the hosting INVITE,
            // generate one now
            SipServletResponse response = ((SipServletRequest) hostingOffer)
                .createResponse(SipServletResponse.SC_REQUEST_TERMINATED);
            if (response != null) {
                try {
                    response.send();
                    if (logger.isLoggable(Level.FINE)) {
                        logger.logp(Level.FINE, CNAME, "sendBye",
                            "Sending Terminate Response for user" + userName
                                + ">>>>\n" + response);
                        conferenceLogger.logp(Level.FINE, CNAME, "sendBye", "Sending Terminate Response for user" + userName + ">>>>\n" + response, ConferenceLog.formatArg(conferenceInstance));
                    }
                } catch (Throwable e) {
                    logger.logp(Level.SEVERE, CNAME, "sendBye", e.getMessage(), e);
                    conferenceLogger.logp(Level.SEVERE, CNAME, "sendBye", e.getMessage(), ConferenceLog.formatThrowable(conferenceInstance, e));
                }
            }
        }
        super.sendBye(ctxt);
    }
    
    /*
     * Generate an ACK for the given response
     */
    private SipServletRequest generateAck(SipServletResponse response) {
        // A null response yields null; otherwise the result is the ACK the container builds for
        // that response.
        SipServletRequest request = null;
        
        if (response != null) {
            request = response.createAck();
        }
        return request;
    }
    
    /**
     * Called periodically while waiting for the other client. Once the wait
     * timeout is reached, the offer is failed with a request timeout.
     */
    public void timerExpired(Timer timer) {
        
        // getPeriod returns milliseconds, so the 2000 ms period adds 2 seconds per tick; the int
        // cast drops any fraction.
        int period = (int) (timer.getPeriod() / 1000);
        secondsWaiting += period;
        
        // Example: with waitTimeout 10, the ticks bring secondsWaiting to 2, 4, 6, 8 and 10, and
        // the fifth tick stops the timer.
        if (secondsWaiting >= waitTimeout) {
            // The passed timer is cancelled first so no further ticks arrive, even when another
            // path has already dropped the field.
            timer.cancel();
            // The timeout fails the offer only while the field is still set; if an accept or fail
            // already nulled it, the tick ends quietly. The field is nulled before otherOfferFail
            // runs, so that method finds nothing left to cancel.
            if (this.timer != null) {
                this.timer = null;
                String conferenceId = conferenceInstance.getId(); 
                if (logger.isLoggable(Level.FINE)) {
                    logger.logp(Level.FINE, CNAME, "timerExpired", "Conference with Id " + conferenceId + " wait timer expired after " + waitTimeout + " seconds. Cleaning up conference");
                    conferenceLogger.logp(Level.FINE, CNAME, "timerExpired", "Conference with Id " + conferenceId + " wait timer expired after " + waitTimeout + " seconds. Cleaning up conference", ConferenceLog.formatArg(conferenceInstance));
                }
                
                // Fails the hosting offer with 408 Request Timeout and no reason phrase. A request
                // offer gets the 408, a response offer gets an inactive ACK, and then a BYE is
                // sent when a context exists.
                otherOfferFail(SipServletResponse.SC_REQUEST_TIMEOUT, null);
            }
            
        }
    }
    
    /**
     * Counterpart of otherOfferAccept that works on the context's MCU state. It finds the context
     * with getContextForCallId and sets new states with setMcuState. It updates the conference
     * media flag only for calls that are not point-to-point and sends no bandwidth refusal. It
     * leaves the ACK's Contact header alone and marks users in such calls connected without
     * checking their Connection property.
     */
    protected boolean otherOfferAcceptForMCU( String contentType, int length,
            byte[] content) {
        // As in otherOfferAccept, success is never changed, so true is returned.
        boolean success = true;
        if (logger.isLoggable( Level.FINE)) {
            logger.logp( Level.FINE, CNAME, "otherOfferAcceptForMCU",
                    "Received offer acceptance from other client with content of length "
                            + length + ", my Call-Id is " + callId);
            conferenceLogger
                    .logp(Level.FINE, CNAME, "otherOfferAcceptForMCU",
                            "Received offer acceptance from other client with content of length "
                                    + length + ", my Call-Id is " + callId, ConferenceLog
                                    .formatArg(conferenceInstance));
        }

        // The timer stop and the hosting offer snapshot follow the same order, for the same
        // reasons, as in otherOfferAccept.
        Timer timerToCancel = timer;
        if (timerToCancel != null) {
            timer = null;
            timerToCancel.cancel();
        }

        try {
            SipServletMessage offerToUse = null;
            synchronized (waitLock) {
                offerToUse = hostingOffer;
            }
            if (logger.isLoggable(Level.FINEST)) {
                logger.logp(Level.FINEST, CNAME, "otherOfferAcceptForMCU",
                        "Hosting offer being used is " + offerToUse);
                conferenceLogger.logp(Level.FINEST, CNAME,
                        "otherOfferAcceptForMCU", "Hosting offer being used is "
                                + offerToUse, ConferenceLog
                                .formatArg(conferenceInstance));
            }
            // Uses getContextForCallId rather than the client-side lookup used by
            // otherOfferAccept.
            UAContext ctxt = conferenceInstance.getContextForCallId(callId);

            if (content != null && contentType != null) {
                SdpContent originalOfferAccept = new SdpContent(content,
                        contentType);
                // store the MCU media flag to the conference instance
                int newMediaFlag = originalOfferAccept.getActiveMediaFlag();
                if (newMediaFlag != 0) {
                    int currentMediaFlag = conferenceInstance.getMediaFlag();
                    if (logger.isLoggable( Level.FINE)) {
                        logger.logp( Level.FINE, CNAME,
                                "otherOfferAcceptForMCU",
                                "For conference with id "
                                        + conferenceInstance.getId()
                                        + ", current mediaFlag="
                                        + currentMediaFlag + ", SDP mediaFlag="
                                        + newMediaFlag);
                        conferenceLogger.logp(Level.FINE, CNAME,
                                "otherOfferAcceptForMCU",
                                "For conference with id "
                                        + conferenceInstance.getId()
                                        + ", current mediaFlag="
                                        + currentMediaFlag + ", SDP mediaFlag="
                                        + newMediaFlag, ConferenceLog
                                        .formatArg(conferenceInstance));
                    }
                    if (newMediaFlag != currentMediaFlag) {
                        String sessionUri = ctxt.getUri();
                        if (logger.isLoggable( Level.FINE)) {
                            logger.logp( Level.FINE, CNAME,
                                    "otherOfferAcceptForMCU",
                                    "For conference with id "
                                            + conferenceInstance.getId()
                                            + ", mediaFlag changed since start to "
                                            + newMediaFlag + " for uri "
                                            + sessionUri);
                            conferenceLogger
                                    .logp(
                                            Level.FINE,
                                            CNAME,
                                            "otherOfferAcceptForMCU",
                                            "For conference with id "
                                                    + conferenceInstance.getId()
                                                    + ", mediaFlag changed since start to "
                                                    + newMediaFlag
                                                    + " for uri " + sessionUri,
                                            ConferenceLog
                                                    .formatArg(conferenceInstance));
                        }
                        com.ibm.telephony.conferencing.spi.DefaultUser user = ((com.ibm.telephony.conferencing.spi.DefaultConference) conferenceInstance
                                .getConference())
                                .getUserWithUri(sessionUri);
                        if (user == null) {
                            user = ((com.ibm.telephony.conferencing.spi.DefaultConference) conferenceInstance
                                    .getConference())
                                    .getUserWithNormalizedUri(sessionUri);
                        }
                        if (user != null) {
                            StringBuffer buff = new StringBuffer();
                            buff.append( Integer.toString( newMediaFlag));
                            buff.append( ',');
                            buff.append( Integer.toString( currentMediaFlag));
                            String changeVal = buff.toString();
                            if (logger.isLoggable( Level.FINE)) {
                                logger.logp( Level.FINE, CNAME,
                                        "otherOfferAcceptForMCU",
                                        "For conference with id "
                                                + conferenceInstance.getId()
                                                + ", for uri " + sessionUri
                                                + " setting media change property to "
                                                + changeVal);
                                conferenceLogger.logp(Level.FINE, CNAME,
                                        "otherOfferAcceptForMCU",
                                        "For conference with id "
                                                + conferenceInstance.getId()
                                                + ", for uri " + sessionUri
                                                + " setting media change property to "
                                                + changeVal, ConferenceLog
                                                .formatArg(conferenceInstance));
                            }
                            user
                                    .setProperty(new com.ibm.telephony.conferencing.Property(
                                            "com.ibm.telephony.conferencing.property.MediaChange",
                                            changeVal));

                            // The video and bandwidth flags are worked out as in otherOfferAccept,
                            // but here they only feed the log line; no failure is sent on their
                            // account.
                            SdpContent hostingOfferSdp = new SdpContent(
                                    offerToUse.getRawContent(), offerToUse
                                            .getContentType());
                            boolean isOfferInResponse = (offerToUse instanceof SipServletResponse);
                            // True when the video user is stopping video
                            boolean isVideoUserStoppingVideo = (isOfferInResponse == false && ((hostingOfferSdp.isVideoDeclined() && hostingOfferSdp.isVideoMediaDescribed() != true) || hostingOfferSdp.isVideoInactive() )) ;
                            boolean isVideoRemoved = ((hostingOfferSdp.isVideoMediaPresent()) && (newMediaFlag == 1) && (originalOfferAccept.isVideoInactive() || originalOfferAccept.isVideoDeclined() || originalOfferAccept.isVideoMediaPresent() == false) );
                            boolean isCDAContextNull = (userManagerResponseContext == null);
                            boolean isBWMManaged = originalOfferAccept.isBandwidthManaged();
                            boolean isP2PCall = conferenceInstance.getPointToPoint();
                            if ((isBWMManaged != true) && (isP2PCall != true )){
                                logger.logp(Level.FINEST, CNAME, "otherOfferAcceptForMCU", "Before check in original offer ,  isBWMManaged=" + isBWMManaged);
                                isBWMManaged = hostingOfferSdp.isBandwidthManaged();
                                logger.logp(Level.FINER, CNAME, "otherOfferAcceptForMCU", "After check in original offer .  isBWMManaged=" + isBWMManaged);
                            }else
                            {
                                logger.logp(Level.FINEST, CNAME, "otherOfferAcceptForMCU", "Else of !isBWMManaged && !isP2PCall");
                            }
                            logger.logp(Level.FINE, CNAME, "otherOfferAcceptForMCU", "isOfferInResponse : " +isOfferInResponse + " isUserStoppingVideo : " + isVideoUserStoppingVideo +" isVideoRemoved : " + isVideoRemoved + " userManagerResponseContextIsNull " + isCDAContextNull + " isBWMManaged " + isBWMManaged + " isP2PCall : " + isP2PCall);
                            // The conference media flag follows the answer only for conferences
                            // that are not point-to-point, which is the reverse of
                            // otherOfferAccept.
                            if (conferenceInstance.getPointToPoint() != true) {
                                conferenceInstance.setMediaFlag(newMediaFlag);
                                if (logger.isLoggable( Level.FINE)) {
                                    logger.logp(Level.FINE, CNAME,
                                            "otherOfferAcceptForMCU",
                                            "For conference with id "
                                                    + conferenceInstance.getId()
                                                    + " setting mediaFlag to "
                                                    + newMediaFlag);
                                    conferenceLogger.logp(Level.FINE, CNAME,
                                            "otherOfferAcceptForMCU",
                                            "For conference with id "
                                                    + conferenceInstance.getId()
                                                    + " setting mediaFlag to "
                                                    + newMediaFlag, ConferenceLog
                                                    .formatArg(conferenceInstance));
                                }
                            }
                        } else {
                            if (logger.isLoggable( Level.FINE)) {
                                logger.logp(Level.FINE, CNAME,
                                        "otherOfferAcceptForMCU",
                                        "For conference with id "
                                                + conferenceInstance.getId()
                                                + ", for uri " + sessionUri
                                                + ", user not found in conference");
                                conferenceLogger.logp(Level.FINE, CNAME,
                                        "otherOfferAcceptForMCU",
                                        "For conference with id "
                                                + conferenceInstance.getId()
                                                + ", for uri " + sessionUri
                                                + ", user not found in conference",
                                        ConferenceLog
                                                .formatArg(conferenceInstance));
                            }
                        }
                    }
                }
            }

            // A response offer is ACKed with a copy of the answer; unlike otherOfferAccept, the
            // Contact header is not rewritten.
            if (offerToUse instanceof SipServletResponse) {
                SipServletRequest request = generateAck(
                        (SipServletResponse) offerToUse);
                if (request != null) {
                    if (content != null) {
                        byte[] contentCopy = new byte[content.length];
                        System.arraycopy( content, 0, contentCopy, 0,
                                content.length);
                        request.setContent( contentCopy, contentType);
                        new SdpContent( contentCopy, contentType);
                    }

                    request.send();

                    if (logger.isLoggable( Level.FINE)) {
                        logger.logp( Level.FINE, CNAME,
                                "otherOfferAccept", "Sending ACK>>>>\n"
                                        + request);
                        conferenceLogger.logp(Level.FINE, CNAME,
                                "otherOfferAccept", "Sending ACK>>>>\n"
                                        + request, ConferenceLog
                                        .formatArg(conferenceInstance));
                    }

                    if (ctxt != null) {
                        // XXX - fix this so we clean up the client if the
                        // initial offer
                        // is rejected
                        SipServletRequest pendingReinvite = getPendingReinvite();
                        // The queued re-INVITE is cleared, sent once after the pause, and the
                        // context's MCU state becomes StateInviteUserPending; with nothing queued
                        // it becomes StateMediaNegotiationComplete.
                        if (pendingReinvite != null) {
                            setPendingReinvite( null);
                            // Wait a bit before re-INVITE
                            try {
                                Thread.sleep( WAIT_BEFORE_REINVITE_MS);
                            }
                            catch (Throwable t) {
                            };
                            pendingReinvite.send();
                            if (logger.isLoggable( Level.FINEST)) {
                                logger.logp( Level.FINEST, CNAME,
                                        "otherOfferAccept", "for user "
                                                + userName
                                                + " sending pending re-INVITE>>>>\n"
                                                + pendingReinvite);
                                conferenceLogger.logp(Level.FINEST, CNAME,
                                        "otherOfferAccept", "for user "
                                                + userName
                                                + " sending pending re-INVITE>>>>\n"
                                                + pendingReinvite, ConferenceLog
                                                .formatArg(conferenceInstance));
                            }
                            StateInviteUserPending sState = new StateInviteUserPending(
                                    conferenceInstance, sipSession, userName,
                                    ctxt.getUri());
                            sState
                                    .setUserManagerResponseContext(userManagerResponseContext);
                            ctxt.setMcuState( sState);
                        }
                        else {
                            StateMediaNegotiationComplete sState = new StateMediaNegotiationComplete(
                                    conferenceInstance, sipSession);
                            sState
                                    .setUserManagerResponseContext(userManagerResponseContext);
                            ctxt.setMcuState( sState);
                        }

                        if (logger.isLoggable( Level.FINEST)) {
                            logger.logp(Level.FINEST, CNAME,
                                    "otherOfferAccept", "setting client state to "
                                            + ctxt.getClientState());
                            conferenceLogger.logp(Level.FINEST, CNAME,
                                    "otherOfferAccept", "setting client state to "
                                            + ctxt.getClientState(), ConferenceLog
                                            .formatArg(conferenceInstance));
                        }
                        // Success is reported once and the context cleared, as in
                        // otherOfferAccept.
                        if (userManagerResponseContext != null) {
                            userManagerResponseContext.sendSuccessResponse();
                            userManagerResponseContext = null;
                        }

                        // If p2p, the user is not set connected here
                        if (conferenceInstance.getPointToPoint() != true) {

                            if (logger.isLoggable( Level.FINE)) {
                                logger.logp(Level.FINE, CNAME,
                                        "otherOfferAccept", "Setting user connected "
                                                + ctxt.getUri());
                                conferenceLogger.logp(Level.FINE, CNAME,
                                        "otherOfferAccept", "Setting user connected "
                                                + ctxt.getUri(),ConferenceLog
                                        .formatArg(conferenceInstance));
                            }

                            // Users in calls that are not point-to-point are marked connected here
                            // without looking at their Connection property; point-to-point users
                            // are not marked connected by this method.
                            conferenceInstance.setUserConnected(ctxt.getUri());
                        }

                        // The hosting call id is cleared on the ACK path, as in otherOfferAccept.
                        conferenceInstance.setHostingCallId( null);
                    }
                }
            }
            else {
                // Got an INVITE, send 200 OK
                try {
                    SipServletResponse response = null;
                    // An INVITE request offer gets a 200 OK with a copy of the answer, as in
                    // otherOfferAccept.
                    response = ((SipServletRequest) offerToUse)
                            .createResponse( SipServletResponse.SC_OK);
                    if (content != null) {
                        byte[] contentCopy = new byte[content.length];
                        System.arraycopy( content, 0, contentCopy, 0,
                                content.length);
                        response.setContent( contentCopy, contentType);
                        response.send();
                        if (logger.isLoggable( Level.FINEST)) {
                            logger.logp( Level.FINEST, CNAME,
                                    "otherOfferAccept", "Sending OK Response>>>>\n"
                                            + response);
                            conferenceLogger.logp(Level.FINEST, CNAME,
                                    "otherOfferAccept", "Sending OK Response>>>>\n"
                                            + response, ConferenceLog
                                            .formatArg(conferenceInstance));
                        }
                    }

                    if (ctxt != null) {
                        int cseq = 0;
                        try {
                            // The CSeq defaults to 0 if it cannot be read.
                            cseq = SipConstants.getCseq( offerToUse);
                        }
                        catch (Throwable e) {
                            logger.logp( Level.SEVERE, CNAME, "doInvite", e
                                    .getMessage(), e);
                            conferenceLogger.logp(Level.SEVERE, CNAME,
                                    "doInvite", e.getMessage(), ConferenceLog
                                            .formatThrowable(conferenceInstance,
                                                    e));
                        }

                        // store the external sip call id and session with
                        // the user context
                        if (userName
                                .startsWith( "$xn$EXTSIP$")) {
                            // The same rebinding applies for prefixed user names: the session,
                            // Call-Id, context and ConferenceManager call map all move to the 200
                            // OK's dialog.
                            sipSession = response.getSession();
                            callId = response.getCallId();
                            conferenceInstance.updateContextSessionForUser(
                                    ctxt, sipSession);

                            if (logger.isLoggable( Level.FINEST)) {
                                logger.logp(Level.FINEST, CNAME,
                                        "otherOfferAccept", "resetting context session to the one from original offer, callId="
                                                + sipSession.getCallId());
                                conferenceLogger.logp(Level.FINEST, CNAME,
                                        "otherOfferAccept", "resetting context session to the one from original offer, callId="
                                                + sipSession.getCallId(), ConferenceLog
                                                .formatArg(conferenceInstance));
                            }

                            // add the call id to conferenceInstance map
                            ConferenceManager.getInstance()
                                    .addConferenceInstanceForExternalCallId(
                                            callId, conferenceInstance);
                        }

                        // StateAwaitingAck becomes the context's MCU state and takes over the
                        // response context and the queued re-INVITE.
                        StateAwaitingAck cState = new StateAwaitingAck(
                                conferenceInstance, sipSession, userName,
                                callId, cseq);

                        if (logger.isLoggable( Level.FINEST)) {
                            logger.logp(Level.FINEST, CNAME,
                                    "otherOfferAccept", "setting client state for user "
                                            + userName + " to " + cState);
                            conferenceLogger.logp(Level.FINEST, CNAME,
                                    "otherOfferAccept", "setting client state for user "
                                            + userName + " to " + cState, ConferenceLog
                                            .formatArg(conferenceInstance));
                        }
                        cState.setUserManagerResponseContext(
                                userManagerResponseContext);
                        cState.setPendingReinvite( getPendingReinvite());
                        ctxt.setMcuState( cState);

                    }
                    else {
                        if (logger.isLoggable( Level.FINE)) {
                            logger.logp(Level.FINE, CNAME,
                                    "otherOfferAccept",
                                    "UAContext is null for user " + userName);
                            conferenceLogger.logp(Level.FINEST, CNAME,
                                    "otherOfferAccept",
                                    "UAContext is null for user " + userName,
                                    ConferenceLog
                                            .formatArg(conferenceInstance));
                        }
                    }
                }
                catch (IllegalStateException ex) {
                    if (logger.isLoggable( Level.FINE)) {
                        logger.logp( Level.FINE, CNAME,
                                "otherOfferAccept", "IllegalStateException: "
                                        + ex.getMessage());
                        conferenceLogger.logp(Level.FINEST, CNAME,
                                "otherOfferAccept", "IllegalStateException: "
                                        + ex.getMessage(), ConferenceLog
                                        .formatArg(conferenceInstance));
                    }

                    // As in otherOfferAccept, the client contexts for the Call-Id are listed, and
                    // a single match is disconnected.
                    Collection<UAContext> users = conferenceInstance
                            .getClientContexts(callId);
                    // Disconnect the single user of this call
                    if (users.size() == 1) {
                        UAContext u = users.iterator().next();
                        if (u != null) {
                            conferenceInstance.disconnectUser(u.getUri());
                        }
                    }
                }
            }

        }
        catch (Throwable e) {
            // Other failures are logged, and the callback below still hears success.
            logger.logp( Level.SEVERE, CNAME, "otherOfferAccept", e
                    .getMessage(), e);
            conferenceLogger.logp(Level.SEVERE, CNAME, "otherOfferAccept", e
                    .getMessage(), ConferenceLog.formatThrowable(
                    conferenceInstance, e));
        }

        // Notify the callback of success if there is one
        if (callback != null) {
            callback.handleSuccess();
        }

        return success;
    }

}
