/*
 * Implements the call-leg state that applies once media negotiation has finished. It reacts to
 * later SIP INVITE, BYE and INFO requests, and to responses, on either the client leg or the MCU
 * leg; the forMcu flag picks which. A re-INVITE either fans out new offers to the other clients
 * (point-to-point, client-hosted, or an INVITE marked as coming back from the MCU) or is relayed
 * to the MCU. Where a matching UAContext is found, it is moved to a new state object that inherits
 * this state's user manager response context. BYE removes the user and the per-call mappings, and
 * for SIP Trunking calls with at most two clients it also ends the remaining leg. INFO requests
 * are answered at once and their bodies are forwarded between client, peer and MCU, using the
 * conferenceInstance and sipSession inherited from ConferenceState.
 */
package com.pelrara.sametime.telephony.sipfocus;

import com.ibm.telephony.conferencing.Property;
import com.ibm.telephony.conferencing.SipConference;
import com.ibm.telephony.conferencing.event.ConferenceResponseAdapter;
import com.ibm.telephony.conferencing.spi.DefaultConference;
import com.ibm.telephony.conferencing.spi.DefaultUser;
import com.pelrara.sametime.telephony.ConferenceLog;
import com.pelrara.sametime.telephony.strings.LogMessages;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.sip.Address;
import javax.servlet.sip.SipServletMessage;
import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipServletResponse;
import javax.servlet.sip.SipSession;
import javax.servlet.sip.SipURI;
import javax.servlet.sip.TelURL;
import javax.servlet.sip.URI;

import org.eclipse.osgi.util.NLS;

/**
 * Media negotiation is complete and now we will monitor the call.
 */
public class StateMediaNegotiationComplete extends ConferenceState {

	/**
	 * Class logger. Almost every message here is written both to it and to conferenceLogger with
	 * the same text, so new logging should normally go to both to keep the two logs in step.
	 */
	private static final Logger logger = Logger.getLogger(StateMediaNegotiationComplete.class.getName());
    /**
     * Shared logger named TelephonyConferencing. Each call to it passes
     * ConferenceLog.formatArg(conferenceInstance), or formatThrowable for exceptions, as the log
     * parameter next to the text also given to logger.
     */
    private static final Logger conferenceLogger = Logger.getLogger("TelephonyConferencing");
    
	/**
	 * Source class name handed to every logp call in this class.
	 */
	private static final String CNAME = StateMediaNegotiationComplete.class
			.getName();
	
	/* The user manager response context, handed on to the states created from this one. */
	private UserManagerResponseContext userManagerResponseContext = null;
	
	/**
	 * Tells callers which leg this state instance serves; the meaning of the flag is described at
	 * the field.
	 */
	protected boolean getForMcu() {
		return forMcu;
	}

	/**
	 * Set by whoever creates the state, after construction. The constructor does not take the
	 * flag, so until this is called the state behaves as a client-leg state.
	 */
	protected void setForMcu(boolean forMcu) {
		this.forMcu = forMcu;
	}

	/**
	 * True when this state handles the leg toward the MCU. In that case doBye reads the user from
	 * the To header and finds the context by the MCU dialog's call id, doInfo forwards MCU INFO
	 * bodies to the client, and doSuccessResponse ignores INFO replies. False, the default, means
	 * the client leg. doInvite's relay path also reads it and sends MediaChange notifications only
	 * on the client leg.
	 */
	private boolean forMcu; 
	
	// Pending INFO request
	private SipServletRequest pendingInfoFromMcu;	// pending INFO request (from MCU) 
	
    // Constants
    public static final String SIP_URI_PARAM_ENDPOINT_TYPE_MCU   = "mcu";
    /**
     * Name of the To-URI parameter that doInvite reads. When its value equals
     * SIP_URI_PARAM_ENDPOINT_TYPE_MCU, the INVITE is treated as an offer coming back from the MCU
     * and the MCU branch of doInvite runs.
     */
    public static final String SIP_URI_PARAM_ENDPOINT			= "endpoint";
    
    /**
     * Line delimiter used by modifySDP. StringTokenizer treats each character of it as a separate
     * delimiter, so a lone CR or a lone LF also splits lines, and empty lines produce no token at
     * all.
     */
    public static final String CRLF = "\r\n";

	/**
	 * Builds the state for one leg of the conference. forMcu and the user manager response context
	 * are not constructor arguments, so a creator that needs them sets them through setForMcu and
	 * setUserManagerResponseContext afterwards.
	 */
	public StateMediaNegotiationComplete(ConferenceInstance conferenceInstance,
			SipSession session) {
		super(conferenceInstance, session, "StateMediaNegotiationComplete");
		
		// Prepare for a new host
		logger.logp(Level.FINEST, CNAME,
                "StateMediaNegotiationComplete:constructor", "Setting host call id to null");
		// Resets the conference's hosting call id each time a state of this kind is built.
		// doInvite later calls setHostingCallId(callId), and in the hosted path its boolean result
		// decides whether a re-INVITE becomes the hosting offer or is refused with 491 Request
		// Pending.
		conferenceInstance.setHostingCallId(null);
	}
	
	/**
	 * Set the user manager response context for states which will require
	 * this to send a response from the JMS MessagingListener.
	 * 
	 * @param userManagerResponseContext
	 */
	public void setUserManagerResponseContext(UserManagerResponseContext userManagerResponseContext) {
		// Stored so that every state created by doInvite and generateReinviteFromOther can be
		// handed the same context, and so that doBye on another state can fetch it for Reason
		// handling. A null value is accepted and simply passed along.
		this.userManagerResponseContext = userManagerResponseContext;
	}
	
	/**
	 * Read by doBye when the client leg's current state is of this class, to send the message
	 * derived from a BYE Reason header through this context.
	 */
	protected UserManagerResponseContext getUserManagerResponseContext() {
		return this.userManagerResponseContext;
	}
    
    /**
     * Handles a re-INVITE on an established leg in up to two phases. If the To URI carries
     * endpoint=mcu, the MCU leg's context moves to a new state and the matching client still in
     * this state is re-INVITEd; control then falls through to the second phase. For point-to-point
     * or client-hosted calls, a re-INVITE accepted by setHostingCallId becomes the hosting offer
     * sent to the other clients, and a refused one gets 491. Otherwise the offer is relayed to the
     * MCU. Always returns true; failures are logged, not thrown.
     */
    @Override
    protected boolean doInvite(SipServletRequest request) {

        boolean result = true;
        
        // Guarded by isLoggable because each message prints the whole request, so the request is
        // only turned into text when FINE logging is enabled.
        if (logger.isLoggable(Level.FINE)) {
            logger.logp(Level.FINE, 
                            CNAME, 
                            "doInvite", 
                            "Received INVITE request for conferenceInstance " + conferenceInstance.getId() + " and SIP URI " + request.getFrom().getURI() + "<<<<\n" + request
            );
            conferenceLogger.logp(Level.FINE, 
                            CNAME, 
                            "doInvite", 
                            "Received INVITE request for conferenceInstance " + conferenceInstance.getId() + " and SIP URI " + request.getFrom().getURI() + "<<<<\n" + request
                            , ConferenceLog.formatArg(conferenceInstance)
            );
            conferenceLogger.logp(Level.FINE, 
                            CNAME, 
                            "doInvite", 
                            " is PointToPoint " + conferenceInstance.getPointToPoint() + "<<<<\n" + request
                            , ConferenceLog.formatArg(conferenceInstance)
            );
            conferenceLogger.logp(Level.FINE, 
                            CNAME, 
                            "doInvite", 
                            " is ClientHosted " + conferenceInstance.getClientHosted() + "<<<<\n" + request
                            , ConferenceLog.formatArg(conferenceInstance)
            );
        }
        
        // look for call id, etc.
        String callId = request.getCallId();
        logger.logp(Level.FINEST, CNAME, "doInvite", "Call id : " + callId);
        // The endpoint marker comes from the To URI (SIP or Tel URL), while the dialog tags come
        // from header parameters of To and From. The tags are recorded on the conference before
        // any branch runs, so every path below already sees them.
        String endpoint = getParameter(request.getTo(), SIP_URI_PARAM_ENDPOINT);
        String toTag = getAddressParameter(request.getTo(), "tag");
        String fromTag = getAddressParameter(request.getFrom(), "tag");
        
        conferenceInstance.setTargetDialogTag(fromTag, toTag);

        // Are we getting our offer back from the MCU?
        if ((endpoint != null) && endpoint.equals(SIP_URI_PARAM_ENDPOINT_TYPE_MCU))
        {
            // find the context for this call id
            UAContext context = 
                conferenceInstance.getContextForCallId(callId);
            // No context mapped to this call id means no MCU-leg state changes, but the client
            // loop below still runs. Here the boolean returned by setHostingCallId is ignored, so
            // an MCU INVITE records its call id as host without the first-come check used in the
            // hosted path.
            if (context != null)
            {
                // set the hosting call id
                conferenceInstance.setHostingCallId(callId);
                
                // If our client has now sent us an offer, then we 
                // must now send an offer to other clients
                ConferenceState state;
                // Content length picks the next MCU-leg state. With a body, the MCU has already
                // supplied an offer, so StateInviteOtherClientPending takes the request together
                // with the MCU session and its call id. An empty INVITE is parked in
                // StateAwaitingHostingOffer, through setEmptyInvite, until a client offer arrives.
                if (request.getContentLength() > 0) {
                    // we have already received an offer
                    state = new StateInviteOtherClientPending(
                                    conferenceInstance,
                                    context.getMcuSession(),
                                    request,
                                    context.getUserName(),
                                    context.getMcuSession().getCallId()
                    );				
                    ((StateInviteOtherClientPending)state).setUserManagerResponseContext(this.userManagerResponseContext);
                } else {
                    // we have already received an offer from the mcu
                    // but not an offer from a client. Wait until an offer 
                    // arrives from the client before sending an INVITE to other clients
                    state = new StateAwaitingHostingOffer(
                                conferenceInstance,
                                context.getMcuSession(),
                                context,
                                context.getUserName(),
                                context.getUri()
                    );				
                    ((StateAwaitingHostingOffer)state).setUserManagerResponseContext(this.userManagerResponseContext);
                    // keep track of the INVITE (without SDP) we just 
                    // received from the MCU
                    ((StateAwaitingHostingOffer)state).setEmptyInvite(request);
                    
                    if (logger.isLoggable(Level.FINE))
                    {
                        logger.logp(Level.FINE, 
                                        CNAME, 
                                        "doInvite", 
                                        "For conferenceInstance " + conferenceInstance.getId() + " and SIP URI " + context.getUri() + " saving empty INVITE in state");
                        conferenceLogger.logp(Level.FINE,
                                        CNAME, 
                                        "doInvite", 
                                        "For conferenceInstance " + conferenceInstance.getId() + " and SIP URI " + context.getUri() + " saving empty INVITE in state"
                                        , ConferenceLog.formatArg(conferenceInstance)
                        );				
                    }
                    
                }
                // Installed only after the new state is fully configured, with its response
                // context and, in the empty case, the saved INVITE, so the next message on the MCU
                // leg meets a ready state.
                context.setMcuState(state);
            }
            
            // Send a re-INVITE to the client whose URI matches the request URI (to URI),
            // or report an unexpected state
            Collection clientContextSet = 
                conferenceInstance.getClientContexts(callId);
            // Walks every client context returned for this call id. Each one is logged, but at
            // most the contexts that pass both the URI match and the state check below receive a
            // re-INVITE.
            Iterator iter = clientContextSet.iterator();
            while (iter.hasNext())
            {
                UAContext other = (UAContext) iter.next();
                ConferenceState otherState = other.getClientState();
                
                // Is the message for this client?
                // check based on the request URI (to URI), which will be same for a given client
                String sipUri = ((SipURI) request.getTo().getURI()).toString();
                String otherUri = other.getUri();
                // The To URI of the MCU's INVITE names the client it is meant for. It is compared
                // with each context's stored URI through SipUriComparator rather than plain string
                // equality, so only the matching client is selected.
                boolean bClientMatch = SipUriComparator.matches(sipUri, otherUri);
                
                // Found another user in this conference
                if (otherState instanceof StateMediaNegotiationComplete)
                {
                    // A client in this state whose URI does not match is skipped without logging.
                    // generateReinviteFromOther is called on the other client's own state object,
                    // so the states it creates carry that client's response context, not this
                    // one's.
                    if (bClientMatch) 
                    {
                        if (logger.isLoggable(Level.FINE))
                        {
                            logger.logp(Level.FINE, 
                                            CNAME, 
                                            "doInvite", 
                                            "For conferenceInstance " + conferenceInstance.getId() + " and SIP URI " + request.getFrom().getURI() + " attempting to generate re-INVITE to " + other.getUri());
                            conferenceLogger.logp(Level.FINE, 
                                            CNAME, 
                                            "doInvite", 
                                            "For conferenceInstance " + conferenceInstance.getId() + " and SIP URI " + request.getFrom().getURI() + " attempting to generate re-INVITE to " + other.getUri()
                                            , ConferenceLog.formatArg(conferenceInstance)
                            );
                        }
                        ((StateMediaNegotiationComplete)otherState).generateReinviteFromOther(other, request);
                    }
                }
                else {
                    // A client in any other state class gets no re-INVITE; only a FINE log records
                    // the state it was found in.
                    if (logger.isLoggable(Level.FINE))
                    {
                        logger.logp(Level.FINE, 
                                        CNAME, 
                                        "doInvite", 
                                        "For conferenceInstance " + conferenceInstance.getId() + " and SIP URI " + request.getFrom().getURI() + " unexpected state to generate re-INVITE to " + other.getUri() + ": " + otherState);
                        conferenceLogger.logp(Level.FINE, 
                                        CNAME, 
                                        "doInvite", 
                                        "For conferenceInstance " + conferenceInstance.getId() + " and SIP URI " + request.getFrom().getURI() + " unexpected state to generate re-INVITE to " + other.getUri() + ": " + otherState
                                        , ConferenceLog.formatArg(conferenceInstance)
                        );
                    }
                }
                
                // Written once for every context visited, whether or not a re-INVITE was sent to
                // it.
                if (logger.isLoggable(Level.FINE))
                {
                    logger.logp(Level.FINE, 
                                    CNAME, 
                                    "doInvite", 
                                    "First to receive re-INVITE in hosted conference for conferenceInstance " + conferenceInstance.getId() + " and SIP URI " + request.getFrom().getURI());
                    conferenceLogger.logp(Level.FINE, 
                                    CNAME, 
                                    "doInvite", 
                                    "First to receive re-INVITE in hosted conference for conferenceInstance " + conferenceInstance.getId() + " and SIP URI " + request.getFrom().getURI()
                                    , ConferenceLog.formatArg(conferenceInstance)
                    );
                }
            }
        } 
        
        // Is the call point to point or client hosted?
        if (conferenceInstance.getPointToPoint() ||
                conferenceInstance.getClientHosted()) 
        {
            // Reached for point-to-point and client-hosted calls whether or not the MCU branch
            // above ran. The setHostingCallId(callId) result just below splits the path: true lets
            // this re-INVITE become the hosting offer, and false answers it with 491 Request
            // Pending.
            logger.logp(Level.FINEST,
                    CNAME,
                    "doInvite",
                    "Inside P2P or client hosted ");
            
            // If this is the first client to receive a re-invite in a 
            // non-MCU call then send invite to all other clients.
            if (conferenceInstance.setHostingCallId(callId)) {
                if (logger.isLoggable(Level.FINE))
                {
                    logger.logp(Level.FINE, 
                                    CNAME, 
                                    "doInvite", 
                                    "First to receive re-INVITE in hosted conference for conferenceInstance " + conferenceInstance.getId() + " and SIP URI " + request.getFrom().getURI());
                    conferenceLogger.logp(Level.FINE, 
                                    CNAME, 
                                    "doInvite", 
                                    "First to receive re-INVITE in hosted conference for conferenceInstance " + conferenceInstance.getId() + " and SIP URI " + request.getFrom().getURI()
                                    , ConferenceLog.formatArg(conferenceInstance)
                    );
                }
                // Check if this invite changed media state. This can happen
                // if the user put the call on, e.g. Hold
                
                try {
                    // Media-flag check for hosted calls. Any failure to read or parse the body is
                    // caught below, and processing still goes on to choose the host's next state.
                    byte[] rawContent = request.getRawContent();
                        
                    // Both a body and a content type are needed to build SdpContent. An INVITE
                    // without a body skips the flag update entirely.
                    if (rawContent != null &&
                            request.getContentType() != null) {
                        SdpContent sdpContent = new SdpContent(
                                        rawContent, 
                                        request.getContentType());
                        int newFlag = sdpContent.getMediaFlag();
                        // The stored flag can only gain the bit with value 2 here, never lose it.
                        // For example, stored 1 and new 3 gives 1&2=0 and 3&2=2, so 3 is stored.
                        // Stored 3 with new 1 leaves 3 in place, and a new flag of 0 is ignored.
                        if (newFlag != 0 &&
                                ((conferenceInstance.getMediaFlag() & 2) == 0) &&
                                ((newFlag & 2) != 0)) {
                            conferenceInstance.setMediaFlag(newFlag);
                            if (logger.isLoggable(Level.FINEST)) {
                                logger.logp(Level.FINEST,
                                                CNAME,
                                                "doInvite",
                                                "For conference with id " +
                                                conferenceInstance.getId() +
                                                ", mediaFlag set to " +
                                                newFlag);
                                conferenceLogger.logp(Level.FINEST,
                                                CNAME,
                                                "doInvite",
                                                "For conference with id " +
                                                conferenceInstance.getId() +
                                                ", mediaFlag set to " +
                                                newFlag
                                                , ConferenceLog.formatArg(conferenceInstance)
                                );
                            }
                        }
                    }
                } catch (Exception e) {
                    // A malformed body only costs the media-flag update. The exception is logged
                    // at SEVERE and the hosting logic below still runs.
                    logger.logp(Level.SEVERE,
                                    CNAME,
                                    "doInvite",
                                    e.getMessage(),
                                    e);
                    conferenceLogger.logp(Level.SEVERE,
                                    CNAME,
                                    "doInvite",
                                    e.getMessage(),
                                    ConferenceLog.formatThrowable(conferenceInstance, e)
                    );
                }
                
                // Get host's context
                UAContext context = 
                    conferenceInstance.getContextForClientCallId(callId);
                // The host's context is found by the client call id. If none exists,
                // setHostingCallId has already been called, but no state changes and no offers are
                // sent to other clients.
                if (context != null)
                {
                            
                    // If our client has now sent us an offer, then we 
                    // must now send an offer to other clients
                    ConferenceState state;
                    // As in the MCU branch, a body means the client's re-INVITE carries the new
                    // offer, so StateInviteOtherClientPending forwards it on the client session
                    // with the client call id. Without a body, the INVITE is saved in
                    // StateAwaitingHostingOffer to wait for the offer.
                    if (request.getContentLength() > 0) {
                        // we have already received an offer from a client
                        state = new StateInviteOtherClientPending(
                                        conferenceInstance,
                                        context.getClientSession(),
                                        request,
                                        context.getUserName(),
                                        context.getClientCallId()
                        );				
                        ((StateInviteOtherClientPending)state).setUserManagerResponseContext(this.userManagerResponseContext);
                    } else {
                        // no offer from the client yet. Wait until an offer 
                        // arrives from the client before sending an INVITE to other clients
                        state = new StateAwaitingHostingOffer(
                                    conferenceInstance,
                                    context.getClientSession(),
                                    context,
                                    context.getUserName(),
                                    context.getUri()
                        );				
                        ((StateAwaitingHostingOffer)state).setUserManagerResponseContext(this.userManagerResponseContext);
                        // keep track of the INVITE (without SDP) we just received
                        ((StateAwaitingHostingOffer)state).setEmptyInvite(request);
                        
                        if (logger.isLoggable(Level.FINE))
                        {
                            logger.logp(Level.FINE, 
                                            CNAME, 
                                            "doInvite", 
                                            "For conferenceInstance " + conferenceInstance.getId() + " and SIP URI " + context.getUri() + " saving empty INVITE in state");
                            conferenceLogger.logp(Level.FINE,
                                            CNAME, 
                                            "doInvite", 
                                            "For conferenceInstance " + conferenceInstance.getId() + " and SIP URI " + context.getUri() + " saving empty INVITE in state"
                                            , ConferenceLog.formatArg(conferenceInstance)
                            );				
                        }
                        
                    }
                    // The host's client state is replaced before any other client is contacted, so
                    // the host leg is already in its pending state when the re-INVITEs below go
                    // out.
                    context.setClientState(state);

                    // Send INVITE to all other clients
                    Collection clientContextSet = 
                        conferenceInstance.getClientContexts(callId);
                    // Unlike the MCU branch, no URI match is applied here. Every returned client
                    // still in this state gets a re-INVITE built from this request, and clients in
                    // other states are only logged.
                    Iterator iter = clientContextSet.iterator();
                    while (iter.hasNext())
                    {
                        UAContext other = (UAContext) iter.next();
                        
                        ConferenceState otherState = other.getClientState();
                        
                        // Found another user in this conference
                        if (otherState instanceof StateMediaNegotiationComplete)
                        {
                            if (logger.isLoggable(Level.FINE))
                            {
                                logger.logp(Level.FINE, 
                                                CNAME, 
                                                "doInvite", 
                                                "For conferenceInstance " + conferenceInstance.getId() + " and SIP URI " + request.getFrom().getURI() + " attempting to generate re-INVITE to " + other.getUri());
                                conferenceLogger.logp(Level.FINE, 
                                                CNAME, 
                                                "doInvite", 
                                                "For conferenceInstance " + conferenceInstance.getId() + " and SIP URI " + request.getFrom().getURI() + " attempting to generate re-INVITE to " + other.getUri()
                                                , ConferenceLog.formatArg(conferenceInstance)
                                );
                            }
                            ((StateMediaNegotiationComplete)otherState).generateReinviteFromOther(other, request);
                        }
                        else {
                            if (logger.isLoggable(Level.FINE))
                            {
                                logger.logp(Level.FINE, 
                                                CNAME, 
                                                "doInvite", 
                                                "For conferenceInstance " + conferenceInstance.getId() + " and SIP URI " + request.getFrom().getURI() + " unexpected state to generate re-INVITE to " + other.getUri() + ": " + otherState);
                                conferenceLogger.logp(Level.FINE, 
                                                CNAME, 
                                                "doInvite", 
                                                "For conferenceInstance " + conferenceInstance.getId() + " and SIP URI " + request.getFrom().getURI() + " unexpected state to generate re-INVITE to " + other.getUri() + ": " + otherState
                                                , ConferenceLog.formatArg(conferenceInstance)
                                );
                            }
                        }
                        
                        if (logger.isLoggable(Level.FINE))
                        {
                            logger.logp(Level.FINE, 
                                            CNAME, 
                                            "doInvite", 
                                            "First to receive re-INVITE in hosted conference for conferenceInstance " + conferenceInstance.getId() + " and SIP URI " + request.getFrom().getURI());
                            conferenceLogger.logp(Level.FINE, 
                                            CNAME, 
                                            "doInvite", 
                                            "First to receive re-INVITE in hosted conference for conferenceInstance " + conferenceInstance.getId() + " and SIP URI " + request.getFrom().getURI()
                                            , ConferenceLog.formatArg(conferenceInstance)
                            );
                        }
                    }
                }
                } else {
                // We already received a re-invite so reject this one
                // with REQUEST_PENDING
                if (logger.isLoggable(Level.FINE))
                {
                    logger.logp(Level.FINE, 
                                    CNAME, 
                                    "doInvite", 
                                    "Not first to receive re-INVITE in hosted conference for conferenceInstance " + conferenceInstance.getId() + " and SIP URI " + request.getFrom().getURI() + ". Sending REQUEST_PENDING response");
                    conferenceLogger.logp(Level.FINE, 
                                    CNAME, 
                                    "doInvite", 
                                    "Not first to receive re-INVITE in hosted conference for conferenceInstance " + conferenceInstance.getId() + " and SIP URI " + request.getFrom().getURI() + ". Sending REQUEST_PENDING response"
                                    , ConferenceLog.formatArg(conferenceInstance)
                    );
                }
                // Refusal path, taken when setHostingCallId returned false. The re-INVITE is
                // answered with 491 Request Pending and no state changes. A failure to build or
                // send that response is logged and swallowed.
                try {
                    SipServletResponse response = 
                        request.createResponse(SipServletResponse.SC_REQUEST_PENDING);						
                    response.send();
                    
                    if (logger.isLoggable(Level.FINE))
                    {
                        logger.logp(Level.FINE, 
                                        CNAME, 
                                        "doInvite", 
                                        "sending reequest pending response>>>>\n" + response);
                        conferenceLogger.logp(Level.FINE, 
                                        CNAME, 
                                        "doInvite", 
                                        "sending request pending response>>>>\n" + response
                                        , ConferenceLog.formatArg(conferenceInstance)
                        );
                    }
                    
                } catch (Exception e) {
                    logger.logp(Level.SEVERE, 
                                    CNAME, 
                                    "doInvite", 
                                    e.getMessage(), e);
                    conferenceLogger.logp(Level.SEVERE, 
                                    CNAME, 
                                    "doInvite", 
                                    e.getMessage()
                                    , ConferenceLog.formatThrowable(conferenceInstance, e)
                    );
                }
                    
            }
        }
        
        else {
            // Check if this invite changed media state. This can happen
            // if the user put the call on, e.g. Hold
            boolean mustReinvite = false;
            // bandwidthManaged records whether the client's SDP is bandwidth-managed, so the copy
            // relayed to the MCU is rewritten below. mustReinvite records whether any other user
            // needs a re-INVITE instead of the MediaChange property.
            boolean bandwidthManaged = false;
            try {
                byte[] rawContent = request.getRawContent();
                    
                if (rawContent != null &&
                        request.getContentType() != null) {
                    SdpContent sdpContent = new SdpContent(
                                    rawContent, 
                                    request.getContentType());
                    // This path uses the active media flag, where the hosted path uses
                    // getMediaFlag. A result of 0 skips all media-change handling, but the
                    // bandwidth check further down still runs.
                    int mediaFlag = sdpContent.getActiveMediaFlag();
                    if (mediaFlag != 0) {
                        int clientFlag;
                        boolean mediaFlagChanged = false;
                        // The conference flag is read and conditionally updated under the
                        // conferenceInstance lock, with the old value kept in clientFlag. Two
                        // re-INVITEs arriving together therefore cannot both see the bit with
                        // value 2 clear and both announce the change.
                        synchronized (conferenceInstance) {
                            clientFlag = conferenceInstance.getMediaFlag();
                            // Example: stored 1 and active 3 gives 1&2=0 and 3&2=2, so 3 is stored
                            // and the change is announced. Stored 3 and active 1 changes nothing,
                            // so this only ever adds the bit.
                            if (((clientFlag & 2) == 0) &&
                                ((mediaFlag & 2) != 0)) {
                                mediaFlagChanged = true;
                                conferenceInstance.setMediaFlag(mediaFlag);
                            }
                        }
                        if (mediaFlagChanged) {
                            if (logger.isLoggable(Level.FINER)) {
                                logger.logp(Level.FINER,
                                                CNAME,
                                                "doInvite",
                                                "For conference with id " +
                                                conferenceInstance.getId() +
                                                ", mediaFlag set to " +
                                                mediaFlag +
                                                ", forMcu is " + forMcu +
                                                ", UAContext is " + conferenceInstance.getContextForClientCallId(callId));
                                conferenceLogger.logp(Level.FINER,
                                                CNAME,
                                                "doInvite",
                                                "For conference with id " +
                                                conferenceInstance.getId() +
                                                ", mediaFlag set to " +
                                                mediaFlag +
                                                ", forMcu is " + forMcu +
                                                ", UAContext is " + conferenceInstance.getContextForClientCallId(callId)
                                                , ConferenceLog.formatArg(conferenceInstance)
                                );
                            }
                            // Only the client leg notifies other users. On the MCU leg the
                            // conference flag is still updated, but no MediaChange property is set
                            // and mustReinvite stays false.
                            if (!forMcu) {
                                UAContext context = conferenceInstance.getContextForClientCallId(callId);
                                if (context != null) {
                                    // audioChange is the new active flag, a comma, then the
                                    // previous conference flag. For example, stored 1 and active 3
                                    // gives the string 3,1.
                                    StringBuffer buffer = new StringBuffer();
                                    buffer.append(Integer.toString(mediaFlag));
                                    buffer.append(',');
                                    buffer.append(Integer.toString(clientFlag));
                                    String audioChange = buffer.toString();
                                    DefaultConference conference = 
                                        (DefaultConference) conferenceInstance.getConference();
                                    String tmpUri = context.getUri();
                                    List users = conference.getUserList();
                                    for (int i = 0; i < users.size(); i++) {
                                        DefaultUser user = (DefaultUser) users.get(i);
                                        // Every user except the one whose URI equals the sender
                                        // context's URI is considered. If that URI is null, no
                                        // user is excluded and the sender is considered too.
                                        if ((tmpUri == null) || !tmpUri.equals(user.getUri())) {
                                            if (logger.isLoggable(Level.FINER)) {
                                                logger.logp(Level.FINER,
                                                                CNAME,
                                                                "doInvite",
                                                                "For conference with id " + 
                                                                conferenceInstance.getId() + 
                                                                ", for userUri " +
                                                                user.getUri() +
                                                                ", clientVersion is " +
                                                                user.getClientVersion());
                                                conferenceLogger.logp(Level.FINER,
                                                                CNAME,
                                                                "doInvite",
                                                                "For conference with id " + 
                                                                conferenceInstance.getId() + 
                                                                ", for userUri " +
                                                                user.getUri() +
                                                                ", clientVersion is " +
                                                                user.getClientVersion()
                                                                , ConferenceLog.formatArg(conferenceInstance)
                                                );
                                            }
                                            // For a client version below 851, no property is set
                                            // and mustReinvite becomes true instead; it is later
                                            // handed to StateInviteMcuPending. One such user is
                                            // enough, and nothing in the loop resets the flag to
                                            // false.
                                            if (user.getClientVersion() < 851) {
                                                // older clients need a re-INVITE instead of
                                                // the MediaChange property
                                                mustReinvite = true;
                                            } else {
                                                // send MediaChange property
                                                if (logger.isLoggable(Level.FINER)) {
                                                    logger.logp(Level.FINER,
                                                                    CNAME,
                                                                    "doInvite",
                                                                    "For conference with id " + 
                                                                    conferenceInstance.getId() + 
                                                                    ", for userUri " +
                                                                    user.getUri() +
                                                                    ", setting MediaChange property to " +
                                                                    audioChange);
                                                    conferenceLogger.logp(Level.FINER,
                                                                    CNAME,
                                                                    "doInvite",
                                                                    "For conference with id " + 
                                                                    conferenceInstance.getId() + 
                                                                    ", for userUri " +
                                                                    user.getUri() +
                                                                    ", setting MediaChange property to " +
                                                                    audioChange
                                                                    , ConferenceLog.formatArg(conferenceInstance)
                                                    );
                                                }
                                                // Users at version 851 or above get the MediaChange
                                                // property carrying the new,old string, set on that
                                                // user's object in the conference.
                                                user.setProperty(
                                                    new Property(
                                                        "com.ibm.telephony.conferencing.property.MediaChange", 
                                                        audioChange
                                                    )
                                                );
                                            }
                                        }
                                    }
                                } else if (logger.isLoggable(Level.FINE)) {
                                    logger.logp(Level.FINE,
                                                    CNAME,
                                                    "doInvite",
                                                    "For conference with id " +
                                                    conferenceInstance.getId() +
                                                    ", no client context found for callId " + callId);
                                    conferenceLogger.logp(Level.FINE,
                                                    CNAME,
                                                    "doInvite",
                                                    "For conference with id " +
                                                    conferenceInstance.getId() +
                                                    ", no client context found for callId " + callId
                                                    , ConferenceLog.formatArg(conferenceInstance)
                                    );
                                }
                            }
                        }
                    }
                    // Checked whenever the body was parsed, even when the media flag was 0. The
                    // result only affects the body relayed to the MCU below.
                    if  (sdpContent.isBandwidthManaged()) {
                        // the BWM session id must be stripped before forwarding to the MCU
                        bandwidthManaged = true;
                    }
                }
            } catch (Exception e) {
                logger.logp(Level.SEVERE,
                                CNAME,
                                "doInvite",
                                e.getMessage(),
                                e);
                conferenceLogger.logp(Level.SEVERE,
                                CNAME,
                                "doInvite",
                                e.getMessage()
                                , ConferenceLog.formatThrowable(conferenceInstance, e)
                );
            }

            // Send a re-INVITE to the MCU for this user
            try 
            {
                // The relay step runs even if parsing failed above, using whatever flags were set
                // before the exception. If the conference has no MCU URI, nothing is sent and no
                // state changes.
                SipConference conference = conferenceInstance.getConference();
                String mcuUri = conference.getSipMcuUri();				
                if (mcuUri != null)
                {
                    UAContext context = conferenceInstance.getContextForClientCallId(callId);
                    if (context != null) {
                        // The MCU re-INVITE is built on the context's MCU session from the
                        // client's request, addressed to the MCU URI. The final argument is true
                        // here, while generateReinviteFromOther passes false when building
                        // client-bound offers.
                        SipServletRequest mcuRequest = context.createOfferFromOriginal(
                                        context.getMcuSession(),
                                        request,
                                        conferenceInstance,
                                        mcuUri, 
                                        true);
                        // modifySDP drops every body line that starts with a=bwmsessionid. The
                        // stripped body then replaces the copy in mcuRequest, keeping the client's
                        // content type. This has to happen before send() to affect what the MCU
                        // receives.
                        if (bandwidthManaged) {
                            // We need to modify the request SDP so that
                            // MCU does not raise error while processing

                            // Get raw data
                            byte[] oldSDP = request.getRawContent();
                            // Remove session id parameter from raw data
                            byte[] sdp = modifySDP(oldSDP, "a=bwmsessionid");
                            // Update request
                            mcuRequest.setContent(
                                            sdp, 
                                            request.getContentType());
                        }
                        // Sent before any state is switched. If building or sending throws, the
                        // catch below logs it, and neither the pending request nor the MCU or
                        // client state is updated.
                        mcuRequest.send();
                        
                        if (logger.isLoggable(Level.FINER))
                        {
                            logger.logp(Level.FINER, 
                                            CNAME, 
                                            "handleSuccess", 
                                            "For endpoint " + context.getUri() + ", sending re-INVITE based on re-INVITE from client>>>\n" + mcuRequest);
                            conferenceLogger.logp(Level.FINER, 
                                            CNAME, 
                                            "handleSuccess", 
                                            "For endpoint " + context.getUri() + ", sending re-INVITE based on re-INVITE from client>>>\n" + mcuRequest
                                            , ConferenceLog.formatArg(conferenceInstance)
                            );
                        }
                        
                        // we want to keep the request in order to know the request method
                        context.setMcuPendingRequest(mcuRequest);
                        // The pending MCU state is bound to the session of the request just sent
                        // and remembers the client call id and the MCU URI. mustReinvite from the
                        // notification loop is handed to it through setIsReinvite.
                        ConferenceState state = new StateInviteMcuPending(
                                        conferenceInstance,
                                        mcuRequest.getSession(),
                                        callId,
                                        mcuUri
                        );
                        ((StateInviteMcuPending)state).setIsReinvite(mustReinvite);
                        context.setMcuState(state);
                        if (logger.isLoggable(Level.FINER))
                        {
                            logger.logp(Level.FINER, 
                                            CNAME, 
                                            "handleSuccess", 
                                            "For endpoint " + context.getUri() + ", setting MCU state to " + state.getStateName() + " with isReinvite set to " + mustReinvite);
                            conferenceLogger.logp(Level.FINER, 
                                            CNAME, 
                                            "handleSuccess", 
                                            "For endpoint " + context.getUri() + ", setting MCU state to " + state.getStateName() + " with isReinvite set to " + mustReinvite
                                            , ConferenceLog.formatArg(conferenceInstance)
                            );
                        }
                        // The conference user record is looked up by the context's URI to obtain
                        // the user name for the client leg's new state.
                        DefaultConference dc = (DefaultConference) conference;
                        DefaultUser user = dc.getUserWithUri(context.getUri());
                        // If no user exists for that URI, the client state is left unchanged and
                        // only a SEVERE message is logged, even though the MCU side has already
                        // moved to StateInviteMcuPending.
                        if (user != null) {
                            String userName = user.getName();
                            // The client leg waits in StateInviteOtherClientPending on the
                            // request's own session and call id, sharing this state's response
                            // context.
                            state = new StateInviteOtherClientPending(
                                conferenceInstance,
                                request.getSession(),
                                request,
                                userName,
                                request.getCallId()
                            );
                            ((StateInviteOtherClientPending)state).setUserManagerResponseContext(this.userManagerResponseContext);
                            if (logger.isLoggable(Level.FINER))
                            {
                                logger.logp(Level.FINER, 
                                                CNAME, 
                                                "doInvite", 
                                                "For endpoint " + context.getUri() + ", setting client state to " + state.getStateName());
                                conferenceLogger.logp(Level.FINER, 
                                                CNAME, 
                                                "doInvite", 
                                                "For endpoint " + context.getUri() + ", setting client state to " + state.getStateName()
                                                , ConferenceLog.formatArg(conferenceInstance)
                                );
                            }
                            context.setClientState(state);
                        } else {
                            logger.logp(Level.SEVERE,
                                            CNAME,
                                            "doInvite",
                                            NLS.bind(LogMessages.err_error_invite_no_user,
                                                            conferenceInstance.getId(),
                                                            context.getUri()));
                            conferenceLogger.logp(Level.SEVERE,
                                            CNAME,
                                            "doInvite",
                                            NLS.bind(LogMessages.err_error_invite_no_user,
                                                            conferenceInstance.getId(),
                                                            context.getUri())
                                            , ConferenceLog.formatArg(conferenceInstance)
                            );
                        }
                    }
                }
            } catch (Exception e) {
                logger.logp(Level.SEVERE, 
                                CNAME, 
                                "doInvite", 
                                e.getMessage(), e);
                conferenceLogger.logp(Level.SEVERE, 
                                CNAME, 
                                "doInvite", 
                                e.getMessage()
                                , ConferenceLog.formatThrowable(conferenceInstance, e)
                );
            }
        }
		
		return result;
	}
	
	/**
	 * This method is used to generate a new INVITE from another existing client's
	 * call leg.
	 * 
	 * Note that this method does not throw an exception. Presently the caller
	 * does not need to know whether this operation was successful.
	 * 
	 * @param other    the context of the client to re-INVITE
	 * @param message   the original request or response message
	 */
	protected void generateReinviteFromOther(UAContext other, SipServletMessage message) {
		// Called by doInvite for each selected client. The message may be a request or a response,
		// since here it is only read through createOfferFromOriginal and getContentLength.
		if (logger.isLoggable(Level.FINE))
		{
			logger.logp(Level.FINE, 
							CNAME, 
							"generateReinviteFromOther", 
							"Received request to generate re-INVITE for conferenceInstance " + conferenceInstance.getId() + " and SIP URI " + other.getUri());
			conferenceLogger.logp(Level.FINE, 
			                CNAME, 
			                "generateReinviteFromOther", 
			                "Received request to generate re-INVITE for conferenceInstance " + conferenceInstance.getId() + " and SIP URI " + other.getUri()
			                , ConferenceLog.formatArg(conferenceInstance)
			);
		}  
	
	        try 
	        {
	            // The offer goes out on the other client's session, addressed to that client's
	            // stored URI. The final argument is false, where the MCU relay in doInvite passes
	            // true.
	            SipServletRequest request = other.createOfferFromOriginal(
                                    other.getClientSession(),
                                    message,
                                    conferenceInstance,
                                    other.getUri(), 
                                	false);
	            // Sent first; if building or sending fails, the catch below logs it and the other
	            // client's state and pending request stay as they were.
	            request.send();
	            
                if (logger.isLoggable(Level.FINER))
                {
                    logger.logp(Level.FINER, 
                                    CNAME, 
                                    "generateReinviteFromOther", 
                                    "Generated re-INVITE for conferenceInstance " + conferenceInstance.getId() + " and SIP URI " + other.getUri() + "\n" + ">>>>\n" + request.toString()
                    );
                    conferenceLogger.logp(Level.FINER, 
                                    CNAME, 
                                    "generateReinviteFromOther", 
                                    "Generated re-INVITE for conferenceInstance " + conferenceInstance.getId() + " and SIP URI " + other.getUri() + "\n" + ">>>>\n" + request.toString()
                                    , ConferenceLog.formatArg(conferenceInstance)
                    );
                }
	            ConferenceState state = null;
	            // A source message with a body leads to StateOfferUserPending. An empty one leads
	            // to StateInviteUserPending, marked as both first user and hosting client. Both
	            // take the other client's session, user name and client call id, not the sender's.
	            if (message.getContentLength() > 0) {
	                state = new StateOfferUserPending(
	                            conferenceInstance, 
	                            other.getClientSession(), 
	                            other.getUserName(), 
	                            other.getClientCallId());
	                ((StateOfferUserPending)state).setUserManagerResponseContext(this.userManagerResponseContext);
	            } else {
	                state = new StateInviteUserPending(
	                            conferenceInstance, 
	                            other.getClientSession(), 
	                            other.getUserName(), 
	                            other.getClientCallId());	
	                ((StateInviteUserPending)state).setUserManagerResponseContext(this.userManagerResponseContext);
	                ((StateInviteUserPending)state).setFirstUser(true);
	                ((StateInviteUserPending)state).setHostingClient(true);
	            }
                if (logger.isLoggable(Level.FINE))
                {
                    logger.logp(Level.FINE, 
                                    CNAME, 
                                    "generateReinviteFromOther", 
                                    "For conferenceInstance " + conferenceInstance.getId() + " and SIP URI " + other.getUri() + " setting state to " + state.getStateName()
                    );
                    conferenceLogger.logp(Level.FINE, 
                                    CNAME, 
                                    "generateReinviteFromOther", 
                                    "For conferenceInstance " + conferenceInstance.getId() + " and SIP URI " + other.getUri() + " setting state to " + state.getStateName()
                                    , ConferenceLog.formatArg(conferenceInstance)
                    );
                }
	            // The state and the pending request are stored together, and only after a
	            // successful send, so the reply to this re-INVITE finds the new state with the
	            // request it answers.
	            other.setClientState(state);
	            other.setClientPendingRequest(request);
	        } catch (Exception e) {
	            // No exception leaves this method. doInvite calls it inside loops over clients, so
	            // one failure does not stop the remaining clients from being re-INVITEd.
	            logger.logp(Level.SEVERE, 
	                            CNAME, 
	                            "generateReinviteFromOther", 
	                            e.getMessage(), e);
	            conferenceLogger.logp(Level.SEVERE, 
	                            CNAME, 
	                            "generateReinviteFromOther", 
	                            e.getMessage()
	                            , ConferenceLog.formatThrowable(conferenceInstance, e)
	            );
	        }
	}

    /**
     * Handles BYE methods.
     * 
     * @param msg	the message
     */
    @Override
    protected boolean doBye(SipServletRequest msg) 
    {   
        // Get the user's uri from the request
        String uri = null;
        // clientCallId stays null on the MCU leg unless the context still holds a client session.
        // It later decides whether the conference instance can drop the user by client call id.
        String clientCallId = null;
        UAContext userContext = null;
        // On the MCU leg the departing user is the To party and the context is found by the MCU
        // dialog's call id. On the client leg the user is the From party and the context is found
        // by the client call id.
        if (forMcu)
        {
            uri = msg.getTo().getURI().toString();
            // need to adjust here since this may be for the MCU or 
            // for a SIP client
            userContext = conferenceInstance.getContextForCallId(msg.getCallId());
        }
        else
        {
            // the BYE comes from the client
            uri = msg.getFrom().getURI().toString();
            clientCallId = msg.getCallId();
            userContext = conferenceInstance.getContextForClientCallId(clientCallId);
        }
        
        // Drops the ending leg's session from the context so nothing more is sent on it. The URI
        // is then replaced with the one the context holds, so the later lookups by URI use that
        // form rather than the header's.
        if (userContext != null) {
            // Adjust references
            if (forMcu)
            {
                userContext.setMcuSession(null);
                // For an MCU-leg BYE, the client call id is recovered from the client session if
                // one remains, so the conference instance can still remove the user further down.
                SipSession session = userContext.getClientSession();
                if (session != null) {
                    clientCallId = session.getCallId();
                }
            } else {
                userContext.setClientSession(null);
            }
            uri = userContext.getUri();
        }

        // Send an OK response to the message
        if (logger.isLoggable(Level.FINE))
        {
            logger.logp(Level.FINE, 
                            CNAME, 
                            "doBye", 
                            "Received BYE for ConferenceId" + getConferenceInstance().getId() + " and user SIP URI " + uri + ", forMcu=" + forMcu + ", clientCallId=" + clientCallId + "<<<<\n" + msg
            );
            conferenceLogger.logp(Level.FINE, 
                            CNAME, 
                            "doBye", 
                            "Received BYE for ConferenceId" + getConferenceInstance().getId() + " and user SIP URI " + uri + ", forMcu=" + forMcu + ", clientCallId=" + clientCallId + "<<<<\n" + msg
                            , ConferenceLog.formatArg(conferenceInstance)
            );
        }

        // Did the BYE carry a Reason header?
        try {
            // A Reason header is acted on only when a context exists. The response context is
            // taken from the client state, which must be this class, StateInviteOtherClientPending
            // or StateAwaitingAck; any other state, or a null context there, means no message is
            // sent.
            String reason = msg.getHeader("Reason");
            if ((reason != null) && (userContext != null)) {
                // Get user manager response context of the client state
                ConferenceState clientState = userContext.getClientState();
                if (clientState != null) {
                    UserManagerResponseContext umContext = null;
                    if (clientState instanceof StateMediaNegotiationComplete) {
                        umContext = ((StateMediaNegotiationComplete)clientState).getUserManagerResponseContext();
                    } else if (clientState instanceof StateInviteOtherClientPending) {
                        umContext = ((StateInviteOtherClientPending)clientState).getUserManagerResponseContext();
                    } else if (clientState instanceof StateAwaitingAck) {
                        umContext = ((StateAwaitingAck)clientState).getUserManagerResponseContext();
                    }
                    if (umContext != null) {
                        // Translate message, parameters and send message to user
                        sendMessageForReason(reason, uri, umContext);
                    }
                }
            }

            // The 200 OK is sent after the Reason handling but inside the same try, so an
            // exception there skips the OK. The outer catch logs it and teardown continues below.
            SipServletResponse response = msg.createResponse(SipServletResponse.SC_OK);
            response.send();
            
            if (logger.isLoggable(Level.FINE))
            {
                logger.logp(Level.FINE, 
                                CNAME, 
                                "doBye", 
                                "sending OK>>>>\n" + response);
                conferenceLogger.logp(Level.FINE, 
                                CNAME, 
                                "doBye", 
                                "sending OK>>>>\n" + response
                                , ConferenceLog.formatArg(conferenceInstance)
                );
            }
            
            // Invalidates this state's own sipSession field. An IllegalStateException is logged
            // only at INFO, and any other exception at SEVERE; neither stops the teardown.
            try {	                    
                if ((userContext != null) && logger.isLoggable(Level.FINE))
                {
                    logger.logp(Level.FINE, 
                                    CNAME, 
                                    "doBye", 
                                    "Attempting to invalidate session for " + userContext.getUserName());
                    conferenceLogger.logp(Level.FINE, 
                                    CNAME, 
                                    "doBye", 
                                    "Attempting to invalidate session for " + userContext.getUserName()
                                    , ConferenceLog.formatArg(conferenceInstance)
                    );
                }
                sipSession.invalidate();
            } catch (IllegalStateException ise) {
                logger.logp(Level.INFO, 
                                CNAME, 
                                "doBye", 
                                ise.getMessage());
                conferenceLogger.logp(Level.INFO, 
                                CNAME, 
                                "doBye", 
                                ise.getMessage()
                                , ConferenceLog.formatArg(conferenceInstance)
                );
            } catch (Exception e) {
                logger.logp(Level.SEVERE, 
                                CNAME, 
                                "doBye", 
                                e.getMessage(), e);
                conferenceLogger.logp(Level.SEVERE, 
                                CNAME, 
                                "doBye", 
                                e.getMessage()
                                , ConferenceLog.formatThrowable(conferenceInstance, e)
                );
            }
        } catch (Exception e) {
            logger.logp(Level.SEVERE, 
                            CNAME, 
                            "doBye", 
                            e.getMessage(), e);
            conferenceLogger.logp(Level.SEVERE, 
                            CNAME, 
                            "doBye", 
                            e.getMessage()
                            , ConferenceLog.formatThrowable(conferenceInstance, e)
            );
        }
        
        // Remove the user from the conference
        DefaultConference conference = (DefaultConference) conferenceInstance.getConference();	
        // Removal from the conference runs whatever happened above. The user is found by URI,
        // asked to disconnect through a response adapter, and removed from the user list even if
        // disconnect threw.
        DefaultUser user = conference.getUserWithUri(uri);		
        if (user != null)
        {		
            try {
                user.disconnect(new ConferenceResponseAdapter());
            } catch (Exception e) {
                logger.logp(Level.SEVERE, 
                                CNAME, 
                                "doBye", 
                                e.getMessage(), e);
                conferenceLogger.logp(Level.SEVERE, 
                                CNAME, 
                                "doBye", 
                                e.getMessage()
                                , ConferenceLog.formatThrowable(conferenceInstance, e)
                );
            }
            conference.removeUser(user);
        }
        
        if (logger.isLoggable(Level.INFO))
        {
            logger.logp(Level.INFO, 
                            CNAME, 
                            "doBye", 
                            NLS.bind(
                                                    LogMessages.info_leave_due_to_bye,
                                                    uri, 
                                                    getConferenceInstance().getTitle()));
            conferenceLogger.logp(Level.INFO, 
                            CNAME, 
                            "doBye", 
                            NLS.bind(
                                                    LogMessages.info_leave_due_to_bye,
                                                    uri, 
                                                    getConferenceInstance().getTitle())
                                                    , ConferenceLog.formatArg(conferenceInstance)
            );
        }
        
        // Without a client call id (an MCU-leg BYE with no context or no remaining client
        // session), the conference instance keeps its per-call entry and only a FINE message is
        // written.
        if (clientCallId != null) {
            getConferenceInstance().removeUser(clientCallId);
        } else {
            if (logger.isLoggable(Level.FINE)) {
                logger.logp(Level.FINE, 
                                CNAME, 
                                "doBye", 
                                "Received BYE for ConferenceId" + getConferenceInstance().getId() + " and user SIP URI " + uri + ", forMcu=" + forMcu + ", unable to determine clientCallId"
                );
                conferenceLogger.logp(Level.FINE, 
                                CNAME, 
                                "doBye", 
                                "Received BYE for ConferenceId" + getConferenceInstance().getId() + " and user SIP URI " + uri + ", forMcu=" + forMcu + ", unable to determine clientCallId"
                                , ConferenceLog.formatArg(conferenceInstance)
                );
            }
        }
        
        // Are we dealing with a SIP Trunking endpoint?
        // It is possible this is a POTS user connected via 
        // SIP Trunking
        boolean myEndpointIsTrunking = false;
        String otherEndpointCallId = null;
        // Trunking check, done in two steps: first on the departing URI itself. If it is not a
        // trunking endpoint and exactly one other client remains for this call id, that client's
        // URI is checked instead, and its client call id is kept for removing the external
        // mapping.
        boolean isSipTrunkingEndpoint = conferenceInstance.getSipTrunkingEndpoint(uri);
        if (logger.isLoggable(Level.FINE))
        {
            logger.logp(Level.FINE, CNAME, "doBye", "For conferenceInstance " + conferenceInstance.getId() + " and SIP URI " + uri + ", isSipTrunkingEndpoint=" + isSipTrunkingEndpoint);
            conferenceLogger.logp(Level.FINE, CNAME, "doBye", "For conferenceInstance " + conferenceInstance.getId() + " and SIP URI " + uri + ", isSipTrunkingEndpoint=" + isSipTrunkingEndpoint
                            , ConferenceLog.formatArg(conferenceInstance)
            );
        }
        
        // The BYE's own call id. On the MCU leg this is the MCU dialog's id rather than a client
        // call id, and it is used both for the lookup below and for skipping the sender later.
        String myEndpointCallId = msg.getCallId();
        if (!isSipTrunkingEndpoint) {
            Collection otherContexts = conferenceInstance.getClientContexts(myEndpointCallId);
            // Only a single remaining client is examined. With zero, or with two or more other
            // contexts, myEndpointIsTrunking stays false and no peer mapping is removed.
            if (otherContexts.size() == 1) {
                Iterator contextIter = otherContexts.iterator();                
                if (contextIter.hasNext()) {
                    UAContext otherContext = (UAContext) contextIter.next();
                    String otherUri = otherContext.getUri();
                    
                    myEndpointIsTrunking = conferenceInstance.getSipTrunkingEndpoint(otherUri);
                    if (logger.isLoggable(Level.FINE))
                    {
                        logger.logp(Level.FINE, CNAME, "doBye", "For conferenceInstance " + conferenceInstance.getId() + " and other SIP URI " + otherUri + ", isSipTrunkingEndpoint=" + myEndpointIsTrunking);
                        conferenceLogger.logp(Level.FINE, CNAME, "doBye", "For conferenceInstance " + conferenceInstance.getId() + " and other SIP URI " + otherUri + ", isSipTrunkingEndpoint=" + myEndpointIsTrunking
                                        , ConferenceLog.formatArg(conferenceInstance)
                        );
                    }
                    if (myEndpointIsTrunking) {
                        // save off client call id from the other endpoint
                        otherEndpointCallId = otherContext.getClientCallId();                        
                    }
                }
            }
        }
        
        // remove conference mapping from conference manager
        // so that we handle the next call correctly

        if (isSipTrunkingEndpoint || myEndpointIsTrunking) {
            // The external call id mapping that is removed is the BYE's own id when the sender is
            // the trunking endpoint. Otherwise it is the trunking peer's client call id saved
            // above.
            if (isSipTrunkingEndpoint) {
                if (logger.isLoggable(Level.FINE))
                {
                    logger.logp(Level.FINE, CNAME, "doBye", "For conferenceInstance " + conferenceInstance.getId() + " and SIP URI " + ("received BYE from SIP Trunking endpoint"));
                    conferenceLogger.logp(Level.FINE, CNAME, "doBye", "For conferenceInstance " + conferenceInstance.getId() + " and SIP URI " + ("received BYE from SIP Trunking endpoint")
                                    , ConferenceLog.formatArg(conferenceInstance)
                    );
                }
                ConferenceManager.getInstance().removeConferenceInstanceForExternalCallId(myEndpointCallId);

            } else  {
                if (logger.isLoggable(Level.FINE))
                {
                    logger.logp(Level.FINE, CNAME, "doBye", "For conferenceInstance " + conferenceInstance.getId() + " and SIP URI " + ("received BYE from client connected to SIP Trunking endpoint"));
                    conferenceLogger.logp(Level.FINE, CNAME, "doBye", "For conferenceInstance " + conferenceInstance.getId() + " and SIP URI " + ("received BYE from client connected to SIP Trunking endpoint")
                                    , ConferenceLog.formatArg(conferenceInstance)
                    );
                }
                ConferenceManager.getInstance().removeConferenceInstanceForExternalCallId(otherEndpointCallId);
            }

            // Tell the other endpoints that they should also send a BYE
            
            // The offering client context can be null, e.g. in state
            // StateInviteOtherClientPending
            if (userContext != null) {

                // Get contexts for other clients
                Collection chats = conferenceInstance.getClientContexts();
                // With at most two clients, each client other than the sender gets a BYE if it is
                // still in this state and is marked disconnected in any state; the conference then
                // gets the CallEnded system property. With more clients, only a WARNING is logged
                // and nothing else is ended.
                if (chats.size() <= 2) {
                    Iterator iter = chats.iterator();
                    while (iter.hasNext()) {
                        UAContext otherClient = (UAContext) iter.next();
                        // Skip the client that sent the BYE
                        if (!myEndpointCallId.equals(otherClient.getClientCallId())) {
                            // sendBye is called on the other client's own state with its context,
                            // so the BYE is sent on that client's leg.
                            ConferenceState otherClientState = otherClient.getClientState();
                            if (otherClientState instanceof StateMediaNegotiationComplete) {
                                if (logger.isLoggable(Level.FINE))
                                {
                                    logger.logp(Level.FINE, 
                                                    CNAME, 
                                                    "doBye", 
                                                    "For conferenceInstance " + conferenceInstance.getId() + " and SIP URI " + msg.getFrom().getURI() + " attempting to send BYE to " + otherClient.getUri());
                                    conferenceLogger.logp(Level.FINE, 
                                                    CNAME, 
                                                    "doBye", 
                                                    "For conferenceInstance " + conferenceInstance.getId() + " and SIP URI " + msg.getFrom().getURI() + " attempting to send BYE to " + otherClient.getUri()
                                                    , ConferenceLog.formatArg(conferenceInstance)
                                    );
                                }
                                otherClientState.sendBye(otherClient);
                            } else {
                                if (logger.isLoggable(Level.FINE))
                                {
                                    logger.logp(Level.FINE, 
                                                    CNAME, 
                                                    "doBye", 
                                                    "For conferenceInstance " + conferenceInstance.getId() + " and SIP URI " + msg.getFrom().getURI() + " unexpected state to send BYE to " + otherClient.getUri() + ": " + otherClientState);
                                    conferenceLogger.logp(Level.FINE, 
                                                    CNAME, 
                                                    "doBye", 
                                                    "For conferenceInstance " + conferenceInstance.getId() + " and SIP URI " + msg.getFrom().getURI() + " unexpected state to send BYE to " + otherClient.getUri() + ": " + otherClientState
                                                    , ConferenceLog.formatArg(conferenceInstance)
                                    );
                                }
                            }
                            // Set the other client as disconnected
                            if (logger.isLoggable(Level.FINE))
                            {
                                logger.logp(Level.FINE, CNAME, "doBye", "For conferenceInstance " + conferenceInstance.getId() + " and SIP URI " + msg.getFrom().getURI() + " setting disconnected for " + otherClient.getUri());
                                conferenceLogger.logp(Level.FINE, CNAME, "doBye", "For conferenceInstance " + conferenceInstance.getId() + " and SIP URI " + msg.getFrom().getURI() + " setting disconnected for " + otherClient.getUri()
                                                , ConferenceLog.formatArg(conferenceInstance)
                                );
                            }
                            // Marked disconnected by URI even when its state was not this class
                            // and no BYE was sent to it.
                            conferenceInstance.setUserDisconnected(otherClient.getUri());
                        }
                    }

                    // Mark the call as ended through the conference system property
                    if (logger.isLoggable(Level.FINE))
                    {
                        logger.logp(Level.FINE, CNAME, "doBye", "For conferenceInstance " + conferenceInstance.getId() + " and SIP URI " + msg.getFrom().getURI() + " setting CALL_ENDED property");
                        conferenceLogger.logp(Level.FINE, CNAME, "doBye", "For conferenceInstance " + conferenceInstance.getId() + " and SIP URI " + msg.getFrom().getURI() + " setting CALL_ENDED property"
                                        , ConferenceLog.formatArg(conferenceInstance)
                        );
                    }
                    ((DefaultConference) conferenceInstance.getConference()).setProperty(
                        new Property(
                            "com.ibm.telephony.conferencing.property.SystemPropertyType", 
                            "com.ibm.telephony.conferencing.property.CallEnded",
                            "true",
                            true
                        )
                    );
                } else {
                    if (logger.isLoggable(Level.WARNING))
                    {
                        logger.logp(Level.WARNING, CNAME, "doBye", "For conferenceInstance " + conferenceInstance.getId() + " and SIP URI " + msg.getFrom().getURI() + " found more than 2 participants. Need to add support for SIP Trunking clean-up for multipoint");
                        conferenceLogger.logp(Level.WARNING, CNAME, "doBye", "For conferenceInstance " + conferenceInstance.getId() + " and SIP URI " + msg.getFrom().getURI() + " found more than 2 participants. Need to add support for SIP Trunking clean-up for multipoint"
                                        , ConferenceLog.formatArg(conferenceInstance)
                        );
                    }
                }
            }
        }
        
        // Invalidates the BYE's own session, which may differ from the sipSession field
        // invalidated earlier. An IllegalStateException here is dropped without logging.
        try {
            SipSession session = msg.getSession();
            if (session != null) {
                session.invalidate();
            }
        } catch (IllegalStateException ise) {
            // session already terminated
        }
        
        if ((userContext != null) && !forMcu) {
            userContext.setClientSession(null);
        }
        
        // BYE is always reported as handled, whatever failed along the way.
        return true;
    }
    
	/**
	 * Acknowledges every INFO with 200 OK, then forwards its body. From the MCU it goes to that
	 * user's client. From a client, when the conference uses the internal service provider, it
	 * goes to the other party of a point-to-point call, or to the MCU otherwise; with an external
	 * provider nothing is forwarded. Each forward is a new INFO on the target session with the
	 * same body and content type, sent without waiting for its reply. Always returns true.
	 */
	@Override
	public boolean doInfo(SipServletRequest request) {
		boolean result = true;
		
        if (logger.isLoggable(Level.FINE))
        {
            logger.logp(Level.FINE, 
                            CNAME, 
                            "doInfo", 
                            "Received INFO request, forMcu is " + forMcu + "<<<\n" + request.toString());
            conferenceLogger.logp(Level.FINE, 
                            CNAME, 
                            "doInfo", 
                            "Received INFO request, forMcu is " + forMcu + "<<<\n" + request.toString()
                            , ConferenceLog.formatArg(conferenceInstance)
            );
        }
		
        // The OK is sent first, so a forwarding failure below cannot leave the sender without a
        // response. An IllegalStateException while replying is logged only at FINE.
        try {
            // return OK right away
            SipServletResponse response = 
                request.createResponse(SipServletResponse.SC_OK);
            response.send();
            
            if (logger.isLoggable(Level.FINE))
            {
                logger.logp(Level.FINE, 
                                CNAME, 
                                "doInfo", 
                                "Sending OK response to INFO request >>>>\n" + response);
                conferenceLogger.logp(Level.FINE, 
                                CNAME, 
                                "doInfo", 
                                "Sending OK response to INFO request >>>>\n" + response
                                , ConferenceLog.formatArg(conferenceInstance)
                );
            }
        } catch (IllegalStateException ise) {
            if (logger.isLoggable(Level.FINE))
            {
                logger.logp(Level.FINE, 
                                CNAME, 
                                "doInfo", 
                                "IllegalStateException trying to send OK response to INFO");
                conferenceLogger.logp(Level.FINE, 
                                CNAME, 
                                "doInfo", 
                                "IllegalStateException trying to send OK response to INFO"
                                , ConferenceLog.formatArg(conferenceInstance)
                );
            }
        } catch (Exception e) {
            logger.logp(Level.SEVERE, 
                            CNAME, 
                            "doInfo", 
                            e.getMessage(), e);
            conferenceLogger.logp(Level.SEVERE, 
                            CNAME, 
                            "doInfo", 
                            e.getMessage()
                            , ConferenceLog.formatThrowable(conferenceInstance, e)
            );
        }
		
		// If we get an INFO message from the MCU then forward 
		// the INFO message to the client
		if (forMcu) {
            // An MCU INFO without a body is acknowledged but not forwarded; the client branches
            // below forward without checking length.
            if (request.getContentLength() > 0) {
                try {
                    // The context is found by the MCU dialog's call id. With no context, or no
                    // client session, the body is dropped without logging.
                    UAContext context = conferenceInstance.getContextForCallId(request.getCallId());
                    if (context != null) {
                        SipSession clientSession = context.getClientSession();
                        // Check if client session is gone
                        if (clientSession != null) {
                            SipServletRequest sipRequest = 
                                clientSession.createRequest("INFO");
                            sipRequest.setContent(
                                            request.getContent(), 
                                            request.getContentType());
                            sipRequest.send();
                            
                            if (logger.isLoggable(Level.FINE))
                            {
                                logger.logp(Level.FINE, 
                                                CNAME, 
                                                "doInfo", 
                                                "Sending INFO request for MCU to user URI " + (SipURI) request.getTo().getURI() + ">>>>\n" + sipRequest.toString());
                                conferenceLogger.logp(Level.FINE, 
                                                CNAME, 
                                                "doInfo", 
                                                "Sending INFO request for MCU to user URI " + (SipURI) request.getTo().getURI() + ">>>>\n" + sipRequest.toString()
                                                , ConferenceLog.formatArg(conferenceInstance)
                                );
                            }
                        }
                    }
                } catch (IllegalStateException ise) {
                    if (logger.isLoggable(Level.FINE))
                    {
                        logger.logp(Level.FINE, 
                                        CNAME, 
                                        "doInfo", 
                                        "IllegalStateException trying send INFO request for MCU to user");
                        conferenceLogger.logp(Level.FINE, 
                                        CNAME, 
                                        "doInfo", 
                                        "IllegalStateException trying send INFO request for MCU to user"
                                        , ConferenceLog.formatArg(conferenceInstance)
                        );
                    }
                } catch (Exception e) {
                    logger.logp(Level.SEVERE, 
                                    CNAME, 
                                    "doInfo", 
                                    e.getMessage(), e);
                    conferenceLogger.logp(Level.SEVERE, 
                                    CNAME, 
                                    "doInfo", 
                                    e.getMessage()
                                    , ConferenceLog.formatThrowable(conferenceInstance, e)
                    );
                }
            }
		} else if (conferenceInstance.isUsingInternalServiceProvider()) {
            // If the INFO was from a client and we are using our internal 
			// service provider then forward it.

			// With an external service provider we do nothing.
			
			UAContext fromContext = null;
			String fromURI = request.getFrom().getURI().toString();
			String fromCallId = request.getCallId();
            // Context of the sending client. In point-to-point calls it only affects logging,
            // while for MCU calls it supplies the MCU session.
            fromContext = conferenceInstance.getContextForClientCallId(fromCallId);

			//if point to point - forward to other client
			if(conferenceInstance.getPointToPoint()) {
                if (fromContext != null) {
					if(logger.isLoggable(Level.FINE))
                    {
                        logger.logp(Level.FINE, 
                                        CNAME, 
                                        "doInfo", 
						"Received INFO request from client " + fromURI + " in a p2p call. We should forward to another user in call ");
                        conferenceLogger.logp(Level.FINE, 
                                        CNAME, 
                                        "doInfo", 
												"Received INFO request from client " + fromURI + " in a p2p call. We should forward to another user in call "
                                        , ConferenceLog.formatArg(conferenceInstance)
                        );
                    }	
				}

				// Point-to-point forwarding walks the conference's whole client call id map and
				// sends a copy to every entry whose key differs from the sender's call id,
				// compared ignoring case. A null client session skips that entry, and failures are
				// caught per entry so the others still receive the INFO.
				Map map = conferenceInstance.getSipClientCallIdToContextMap();
				Set keys = map.keySet();
				Iterator iter = keys.iterator();
				while(iter.hasNext()){
					String key = (String) iter.next();
					logger.fine("Call ID for users in p2p call " + key);
					if(!key.equalsIgnoreCase(fromCallId))
					{
						logger.fine("Found context for other user in p2p call " + key);
						UAContext uaContext = (UAContext) map.get(key);
						SipSession clientSession = uaContext.getClientSession();
                        // Check if client session is gone
						if (clientSession != null) {
                            try {
                                SipServletRequest sipRequest = 
                                    clientSession.createRequest("INFO");
                                sipRequest.setContent(
                                                request.getContent(), 
                                                request.getContentType());
                                sipRequest.send();
                                
                                if (logger.isLoggable(Level.FINE))
                                {
                                    logger.logp(Level.FINE, 
                                                    CNAME, 
                                                    "doInfo", 
                                                    "Sending INFO request to Client with user URI " + uaContext.getUri() + ">>>>\n" + sipRequest.toString());
                                    conferenceLogger.logp(Level.FINE, 
                                                    CNAME, 
                                                    "doInfo", 
                                                    "Sending INFO request to Client with user URI " + uaContext.getUri() + ">>>>\n" + sipRequest.toString()
                                                    , ConferenceLog.formatArg(conferenceInstance)
                                    );
                                }
                            } catch (IllegalStateException ise) {
                                if (logger.isLoggable(Level.FINE))
                                {
                                    logger.logp(Level.FINE, 
                                                    CNAME, 
                                                    "doInfo", 
                                                    "IllegalStateException trying send INFO request to client for user URI " + fromURI);
                                    conferenceLogger.logp(Level.FINE, 
                                                    CNAME, 
                                                    "doInfo", 
                                                    "IllegalStateException trying send INFO request to client for user URI " + fromURI
                                                    , ConferenceLog.formatArg(conferenceInstance)
                                    );
                                }
                            } catch (Exception e) {
                                logger.logp(Level.SEVERE, 
                                                CNAME, 
                                                "doInfo", 
                                                e.getMessage(), e);
                                conferenceLogger.logp(Level.SEVERE, 
                                                CNAME, 
                                                "doInfo", 
                                                e.getMessage()
                                                , ConferenceLog.formatThrowable(conferenceInstance, e)
                                );
                            }
						}
					}
				}
			}
			else { 
                // Both checks guard the MCU session taken from the sender's context. With either
                // missing, the INFO is answered but dropped without logging.
                SipSession mcuSession = 
                    (fromContext != null) ? fromContext.getMcuSession() : null;
                // Check if MCU session is gone
                if ((mcuSession != null) && (fromContext != null)) {
                    if (logger.isLoggable(Level.FINE))
                    {
                        logger.logp(Level.FINE, 
                                        CNAME, 
                                        "doInfo", 
                                        "Received INFO request for client we should forward to MCU for user " + fromURI);
                        conferenceLogger.logp(Level.FINE, 
                                        CNAME, 
                                        "doInfo", 
                                        "Received INFO request for client we should forward to MCU for user " + fromURI
                                        , ConferenceLog.formatArg(conferenceInstance)
                        );
                    }
                    
                    // Send an INFO to the MCU (without waiting for an OK)
                    try {
                        SipServletRequest sipRequest = 
                            mcuSession.createRequest("INFO");
                        sipRequest.setContent(
                                        request.getContent(), 
                                        request.getContentType());
                        sipRequest.send();
                        
                        if (logger.isLoggable(Level.FINE))
                        {
                            logger.logp(Level.FINE, 
                                            CNAME, 
                                            "doInfo", 
                                            "Sending INFO request to MCU for user URI " + fromURI + ">>>>\n" + sipRequest.toString());
                            conferenceLogger.logp(Level.FINE, 
                                            CNAME, 
                                            "doInfo", 
                                            "Sending INFO request to MCU for user URI " + fromURI + ">>>>\n" + sipRequest.toString()
                                            , ConferenceLog.formatArg(conferenceInstance)
                            );
                        }
                    } catch (IllegalStateException ise) {
                        if (logger.isLoggable(Level.FINE))
                        {
                            logger.logp(Level.FINE, 
                                            CNAME, 
                                            "doInfo", 
                                            "IllegalStateException trying send INFO request to MCU for user URI " + fromURI);
                            conferenceLogger.logp(Level.FINE, 
                                            CNAME, 
                                            "doInfo", 
                                            "IllegalStateException trying send INFO request to MCU for user URI " + fromURI
                                            , ConferenceLog.formatArg(conferenceInstance)
                            );
                        }
                    } catch (Exception e) {
                        logger.logp(Level.SEVERE, 
                                        CNAME, 
                                        "doInfo", 
                                        e.getMessage(), e);
                        conferenceLogger.logp(Level.SEVERE, 
                                        CNAME, 
                                        "doInfo", 
                                        e.getMessage()
                                        , ConferenceLog.formatThrowable(conferenceInstance, e)
                        );
                    }
                }
			}

		} else {
            if (logger.isLoggable(Level.FINE)) {
                logger.logp(Level.FINE,
                                CNAME, 
                                "doInfo", 
                                "Received INFO request from client, but using external service provider. Ignoring");
                conferenceLogger.logp(Level.FINE,
                                CNAME, 
                                "doInfo", 
                                "Received INFO request from client, but using external service provider. Ignoring"
                                , ConferenceLog.formatArg(conferenceInstance)
                );
            }
        }
		
		
		return result;
	}
	
	
    /**
     * Only 2xx responses to INFO have an effect. On the client leg, the matching context is told
     * through receivedMessageFromClient that its client answered. Responses to other methods, and
     * all MCU-leg responses, are only logged. Always returns true.
     */
    @Override
    public boolean doSuccessResponse(SipServletResponse response) {
        boolean result = true;
        
        if (logger.isLoggable(Level.FINE))
        {
            logger.logp (Level.FINE, 
                            CNAME, 
                            "doSuccessResponse", 
                            "Received Success Response, forMcu is " + forMcu + "<<<\n" + response.toString()
            );
            conferenceLogger.logp(Level.FINE, 
                            CNAME, 
                            "doSuccessResponse", 
                            "Received Success Response, forMcu is " + forMcu + "<<<\n" + response.toString()
                            , ConferenceLog.formatArg(conferenceInstance)
            );
        }
        
        if (response.getMethod().equals("INFO")) {
            result = true;
            // Response from a client 
            if (!forMcu) {
                UAContext context = conferenceInstance.getContextForClientCallId(response.getCallId());
                if (context != null) {
                    // A response whose call id maps to no client context is ignored.
                    context.receivedMessageFromClient();
                }
            }
        }
        
        return result;
    }
	
    /**
     * Error responses are only logged at FINER. The state does not change, and true is always
     * returned.
     */
    @Override
    public boolean doErrorResponse(SipServletResponse response) {
        boolean result = true;
        
        if (logger.isLoggable(Level.FINER))
        {
            logger.logp(Level.FINER, 
                            CNAME, 
                            "doErrorResponse", 
                            "Received Error Response, forMcu is " + forMcu + "<<<\n" + response.toString()
            );
            conferenceLogger.logp(Level.FINER, 
                            CNAME, 
                            "doErrorResponse", 
                            "Received Error Response, forMcu is " + forMcu + "<<<\n" + response.toString()
                            , ConferenceLog.formatArg(conferenceInstance)
            );
        }
        
        return result;
    }
    
	
	
	/**
	 * This gets a SIP URI parameter.
	 * 
	 * @param addr	the address
	 * @param param	the name of the parameter
	 * @return		the parameter value or null if the parameter does not exist.
	 */
	protected static String getParameter(Address addr, String param)
	{
		// Returns a named URI parameter for SIP URIs and Tel URLs only. A null address, a null URI
		// or any other URI type yields null, so doInvite can compare the result without a type
		// check.
		String val = null;
		if (addr != null)
		{
			URI uri = addr.getURI();
			if (uri != null)
			{
				if (uri instanceof SipURI)
				{
					val = ((SipURI) uri).getParameter(param);
				}
				else if (uri instanceof TelURL)
				{
					val = ((TelURL) uri).getParameter(param);
				}
			}
		}
		return val;
	}	
	
	/**
	 * This gets an address parameter.
	 * 
	 * @param addr	the address
	 * @param param	the name of the parameter
	 * @return		the parameter value or null if the parameter does not exist.
	 */
	protected static String getAddressParameter(Address addr, String param)
	{
		// Reads a parameter of the address header itself, such as the tag, not a parameter of its
		// URI. A null address yields null.
		String val = null;
		if (addr != null)
		{
			val = addr.getParameter(param);
		}
		return val;
	}	

    /**
     * Modify SDP by removing the lines starting with the given
     * session ID attribute generated by BWMeterService.
     * 
     * @param sdp   the original SDP
     * @param sessionString the session id parmeter that needs to be removed
     * @return the modified SDP
     */
    public byte[] modifySDP(byte[] sdp, String sessionString) {
        
        // Splits the body into lines, drops each line that starts with sessionString, and joins
        // the rest with CRLF. The input is decoded, and the result encoded, with the platform
        // default charset. sdp must not be null, since new String(sdp) is built first.
        logger.finest("Removing BWM session ID attribute while forwarding INVITE to MCU");
        String sdpString = new String(sdp);
        logger.finest("orignal SDP");
        logger.finest("*******");
        logger.finest(sdpString);
        logger.finest("*******");
        byte[] content = null;
        
        StringBuffer buffer = new StringBuffer();
        
        String str = null;
        // Tokens never include the delimiter characters, and empty lines produce no token, so
        // blank lines in the input are missing from the output.
        StringTokenizer tokenizer = new StringTokenizer(
                        new String(sdp), CRLF);
        // lastLine counts the tokens still to read and reaches 0 on the final token, which gets no
        // CRLF. Example: lines v=0, a=bwmsessionid:x and m=audio give 3. v=0 at 2 gets a CRLF, the
        // second line is dropped at 1, and m=audio at 0 gets none, so the result is v=0, CRLF,
        // m=audio.
        int lastLine = tokenizer.countTokens();
        while (tokenizer.hasMoreTokens()) {
            lastLine--;
            str = tokenizer.nextToken();
            // Prefix match, so any line that begins with the given text is removed, including
            // attributes whose longer names share that prefix.
            if (!str.startsWith(sessionString)) { 
                buffer.append(str);
                if (lastLine != 0) {
                    buffer.append(CRLF);
                }
            }
        }
        // The result ends without CRLF unless the last input line was one of those removed, in
        // which case the last kept line keeps its trailing CRLF.
        content = buffer.toString().getBytes();
        logger.finest("Printing modified SDP after removing paramter " + sessionString);
        String modifiedSdp = new String(content);
        logger.finest("*******");
        logger.finest(modifiedSdp);
        logger.finest("*******");
        
        return content;
    }

}
