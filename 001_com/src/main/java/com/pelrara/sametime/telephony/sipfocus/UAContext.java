/*
 * Tracks one conference participant's SIP user agent, holding its client-side and MCU-side dialog
 * states, sessions and pending requests, and keeps the client dialog alive with periodic UPDATE
 * requests. Entering StateMediaNegotiationComplete through setClientState arms a SIP servlet
 * timer. timeout sends an UPDATE on the client session and re-arms. doUpdateSuccessResponse
 * records a heartbeat and re-arms again, while doUpdateErrorResponse or an unanswered UPDATE tears
 * the user out of the conference. The servlet timer, the two UPDATE flags and the heartbeat time
 * are shared by all of these methods, so they must stay consistent. createOfferFromOriginal builds
 * outgoing INVITE offers from a received offer.
 */
package com.pelrara.sametime.telephony.sipfocus;

import com.pelrara.sametime.telephony.ConferenceLog;
import com.pelrara.sametime.telephony.strings.LogMessages;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.sip.Address;
import javax.servlet.sip.ServletTimer;
import javax.servlet.sip.SipApplicationSession;
import javax.servlet.sip.SipFactory;
import javax.servlet.sip.SipServletMessage;
import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipServletResponse;
import javax.servlet.sip.SipSession;
import javax.servlet.sip.SipURI;
import javax.servlet.sip.TelURL;
import javax.servlet.sip.TimerService;
import javax.servlet.sip.URI;

import org.eclipse.osgi.util.NLS;

public class UAContext implements StateContext {
	
	private static final String CNAME = UAContext.class.getName();
	private static final Logger logger = Logger.getLogger(CNAME);
	/**
	 * Every event is logged twice: once to the class logger, and once to this shared conferencing
	 * logger, tagged with the log id or conference.
	 */
	private static final Logger conferenceLogger = Logger.getLogger("TelephonyConferencing");
	/**
	 * Sent as the Alert-Info header value only on INVITEs whose target equals the conference
	 * moderator URI.
	 */
	private static final String AUTO_ANSWER = "http://www.example.com/us.ringtone.beep,info=alert-autoanswer";
	/**
	 * Session expiry in seconds, shared by every context. The timer interval is derived from it,
	 * and timeout compares the heartbeat age against it.
	 */
	private static int s_sessionExpiry;

	private SipFactory sipFactory;
	private ConferenceState clientState;
	private ConferenceState mcuState;
	private SipSession clientSession;
	private SipSession mcuSession;
	private String clientContact;
	private String mcuContact;
	private SipServletRequest clientPendingRequest;
	private SipServletRequest mcuPendingRequest;
	private String userName;
	private String sipUri;
	private String clientCallId;
	private String mcuConfUri;
	/**
	 * At most one refresh timer per context is tracked here; every path that replaces it cancels
	 * the old one first, except doUpdateSuccessResponse when no timer was set.
	 */
	private ServletTimer servletTimer = null;
	private String logId;
	/**
	 * Null means the client's allowed methods are unknown; see getClientAllowsMethod for how that
	 * case is answered.
	 */
	private List<String> clientAllowMethods = null;
	private boolean clientHosted = false;
	/**
	 * True from sending an UPDATE until a response arrives or timeout gives up; a timeout seen
	 * while true decides between resending and tearing down.
	 */
	private boolean awaitingUpdateResponse = false;
	/**
	 * True while the next timer firing should send an UPDATE rather than check for an overdue
	 * response.
	 */
	private boolean waitingToSendUpdateRequest = true;
	/**
	 * Milliseconds time of the last successful UPDATE response; 0 means none yet, and timeout
	 * seeds it when it sends the first UPDATE.
	 */
	private long lastHeartbeatReceivedTime = 0;

	/**
	 * States, sessions and the conference URI start null and are filled in later by the setters.
	 */
	public UAContext(final String inUserName, final String inUri, final String inClientCallId, final String logId) {
		this.userName = inUserName;
		this.sipUri = inUri;
		this.clientCallId = inClientCallId;
		this.logId = logId;
	}

	/**
	 * A value of zero or less makes setClientState start no refresh timer; the value is read on
	 * each timer creation, so a change applies from the next interval on.
	 */
	public static void setSipSessionExpiry(int sessionExpiry) {
	    s_sessionExpiry = sessionExpiry;
	}

	public String getUserName() {
		return this.userName;
	}
	
	public String getUri() {
		return this.sipUri;
	}

	public ConferenceState getClientState() {
		return this.clientState;
	}
	
	protected String getClientCallId() {
	    return this.clientCallId;
	}
	
	/**
	 * The call ID also names each refresh timer and is the key passed to removeUser on teardown,
	 * so changing it redirects both.
	 */
	protected void setClientCallId(String newCallId) {
	    this.clientCallId = newCallId;
	}

	/**
	 * Besides storing the state, this is the only place the refresh cycle starts: moving into
	 * StateMediaNegotiationComplete arms the first UPDATE timer.
	 */
	public void setClientState(final ConferenceState newClientState) {
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CNAME, "setClientState", "UAContext for user " + this.userName + " being set to client state " + newClientState
					+ " for CallId " + this.getClientCallId());
			conferenceLogger.logp(Level.FINE, CNAME, "setClientState", "UAContext for user " + this.userName + " being set to client state " + newClientState
					+ " for CallId " + this.getClientCallId(), ConferenceLog.formatArg(this.logId));
		}
		this.clientState = newClientState;
		// Gives the state a back-reference to this context unless another context already owns it;
		// a null state is stored without this step.
		if (newClientState != null && newClientState.getStateContext() == null) {
			newClientState.setStateContext(this);
		}
		
		// start the timer if client has moved to media state negotiated
		if (clientInMediaNegotiatedState()) {
		    // cancel existing timer if there is one
		    if (servletTimer != null) {
		        servletTimer.cancel();
		        servletTimer = null;
		    }
		    
		    // Do we support the UPDATE method with the client?  
		    // This check also insures that clientAllowMethods has some content
		    if (getClientAllowsMethod("UPDATE")) {
		        
                // UPDATE requests are only sent if the SIP session expiration is > 0
	            if (s_sessionExpiry > 0) {
	                if (logger.isLoggable(Level.FINEST)) {
	                    logger.logp(Level.FINEST, CNAME, "setClientState", "For user "+ this.userName + " trying to start delay timer for sending UPDATE request");
	                    conferenceLogger.logp(Level.FINEST, CNAME, "setClientState", "For user "+ this.userName + " trying to start delay timer for sending UPDATE request", ConferenceLog.formatArg(this.logId));
	                }

	                // start the timer
	                servletTimer = createTimer();
	                
	                // Flag that we are waiting for the server to time out and send an UPDATE request
	                if (servletTimer != null) {
		                waitingToSendUpdateRequest = true;
	                }
	            }
	            
		    } else if (logger.isLoggable(Level.FINE)) {
		        logger.logp(Level.FINE, CNAME, "setClientState", "For user "+ this.userName + " client does not support UPDATE request" + newClientState);
		        conferenceLogger.logp(Level.FINE, CNAME, "setClientState", "For user "+ this.userName + " client does not support UPDATE request", ConferenceLog.formatArg(this.logId));
		    }
		}
	}

	protected ConferenceState getMcuState() {
		return this.mcuState;
	}

	/**
	 * Unlike setClientState, the new state is dereferenced without a null check, so a null
	 * argument throws here.
	 */
	public void setMcuState(final ConferenceState newmcuState) {
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CNAME, "setMcuState", "UAContext for user " + this.userName + " being set to MCU state " + newmcuState);
			conferenceLogger.logp(Level.FINE, CNAME, "setMcuState", "UAContext for user " + this.userName + " being set to MCU state " + newmcuState, ConferenceLog.formatArg(this.logId));
		}
		this.mcuState = newmcuState;
		if (newmcuState.getStateContext() == null) {
			newmcuState.setStateContext(this);
		}
	}

	public SipSession getClientSession() {
		return this.clientSession;
	}

	public void setClientSession(final SipSession newClientSession) {
		this.clientSession = newClientSession;
	}

	public SipSession getMcuSession() {
		return this.mcuSession;
	}

	public void setMcuSession(final SipSession newMcuSession) {
		this.mcuSession = newMcuSession;
	}

	public String getMcuConferenceUri() {
		return this.mcuConfUri;
	}

	public void setMcuConferenceUri(final String mcuURI) {
		this.mcuConfUri = mcuURI;
	}

	public boolean getClientHosted() {
		return this.clientHosted;
	}
	
	/**
	 * Ends both dialog states and stops the refresh cycle; the SIP sessions themselves are left as
	 * they are. Later calls to getClientState return null, which stops
	 * clientInMediaNegotiatedState from re-arming anything.
	 */
	public void terminate() {
		if (this.clientState != null) {
			this.clientState.terminate();
			this.clientState = null;
		}
		if (this.mcuState != null) {
			this.mcuState.terminate();
			this.mcuState = null;
		}
		this.clientPendingRequest = null;
		this.mcuPendingRequest = null;
		
		// cancel timers
		if (this.servletTimer != null) {
			this.servletTimer.cancel();
			this.servletTimer = null;
		}
	}

	public void setClientHosted(boolean clientHosted) {
		this.clientHosted = clientHosted;
	}

	/**
	 * Returns true if the client supports the method passed in
	 * @param method - SIP method to check if clients supports
	 * @return true if the method is allowed for the client
	 */
	public boolean getClientAllowsMethod(String method) {
	    boolean result = true;

	    if (clientAllowMethods != null) {
	        result = clientAllowMethods.contains(method);
	    } else {
            // if not set, just return false if they are looking for UPDATE
	        if (method.equals("UPDATE")) {
	            result = false;
	        }
	    }

	    return result;
	    
	}
	
	/**
	 * The list is stored as given, not copied, so later changes to it by the caller change the
	 * answers of getClientAllowsMethod.
	 */
	public void setClientAllowMethods(List<String> methods) {
	    this.clientAllowMethods = methods;
	}
	
    /**
     * Any client traffic counts as proof of life, pushing the next UPDATE a full interval out. It
     * only applies before an UPDATE is outstanding, because waitingToSendUpdateRequest is false
     * while one awaits a response.
     */
    public void receivedMessageFromClient() {
        
        // if client has moved to media state negotiated and we have started timer
        if (clientInMediaNegotiatedState() && waitingToSendUpdateRequest && servletTimer != null) {
            
            // cancel current timer and start a new one
            servletTimer.cancel();
            servletTimer = null;
            servletTimer = createTimer();
            
            if (logger.isLoggable(Level.FINEST)) {
                logger.logp(Level.FINEST, CNAME, "receivedMessageFromClient", "Got message from client. Resetting time until send new UPDATE for user "+ getUserName());
                conferenceLogger.logp(Level.FINEST, CNAME, "receivedMessageFromClient", "Got message from client. Resetting time until send new UPDATE for user "+ getUserName(), ConferenceLog.formatArg(this.logId));
            }

        }
    }


	/**
	 * Always returns true; the response itself is used only for logging.
	 */
	public boolean doUpdateSuccessResponse(SipServletResponse response) throws ServletException, IOException {
		boolean result = true;
		
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CNAME, "doUpdateSuccessResponse", "Received Success response to UPDATE request for user "+ getUserName() + " <<<\n" + response.toString());
			conferenceLogger.logp(Level.FINE, CNAME, "doUpdateSuccessResponse", "Received Success response to UPDATE request for user "+ getUserName() + " <<<\n" + response.toString(), ConferenceLog.formatArg(this.logId));
		}
		
		// Refreshing the heartbeat restarts the window that timeout measures against
		// s_sessionExpiry.
		lastHeartbeatReceivedTime = System.currentTimeMillis();
		this.awaitingUpdateResponse = false;

		// make sure timer is cancelled
		if (servletTimer != null) {
		    servletTimer.cancel();
		}
		
		if (clientInMediaNegotiatedState()) {
			servletTimer = createTimer();

			// indicate that we are waiting to send UPDATE
			waitingToSendUpdateRequest = true;
		} else {
			// client no longer in media state negotiated so clear the timer so don't send another UPDATE
			servletTimer = null;
		}
		
		return result;
	}

	/**
	 * Stops the refresh cycle for any error response. For 501 and 405 it only stops sending
	 * UPDATEs and leaves the call up; every other status removes the user and ends this context.
	 * Always returns true.
	 */
	public boolean doUpdateErrorResponse(SipServletResponse response) throws ServletException, IOException {
		boolean result = true;
		
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CNAME, "doUpdateErrorResponse", "Received Error response to UPDATE<<<\n" + response.toString());
			conferenceLogger.logp(Level.FINE, CNAME, "doUpdateErrorResponse", "Received Error response to UPDATE<<<\n" + response.toString(), ConferenceLog.formatArg(this.logId));
		}
		
		if (servletTimer != null) {
			servletTimer.cancel();
			servletTimer = null;
		}
		
		this.awaitingUpdateResponse = false;
		waitingToSendUpdateRequest = false;
		
		
		// A client that rejects UPDATE as not implemented or not allowed stays in the conference,
		// with no further refreshes.
		if (response.getStatus() == SipServletResponse.SC_NOT_IMPLEMENTED || response.getStatus() == SipServletResponse.SC_METHOD_NOT_ALLOWED) {
		    // if response is not implemented or method not allowed we won't send any more update requests
            if (logger.isLoggable(Level.FINE)) {
	            logger.logp(Level.FINE, CNAME, "doUpdateErrorResponse", "Received Not Implemented or Method Not Allowed response to UPDATE request for user "+ getUserName() + ". Will stop sending");
	            conferenceLogger.logp(Level.FINE, CNAME, "doUpdateErrorResponse", "Received Not Implemented or Method Not Allowed response to UPDATE request for user "+ getUserName() + ". Will stop sending", ConferenceLog.formatArg(this.logId));
            }
		    
		} else {
		    
		    // log all kinds of errors
	        logger.logp(Level.SEVERE, CNAME, "doUpdateErrorResponse", NLS.bind(LogMessages.err_error_rsp_to_update_request, getUserName(), response.getReasonPhrase()));
	        conferenceLogger.logp(Level.SEVERE, CNAME, "doUpdateErrorResponse", NLS.bind(LogMessages.err_error_rsp_to_update_request, getUserName(), response.getReasonPhrase()), ConferenceLog.formatArg(this.logId));
	        
	        // The conference is taken from the client state before any state change below, because
	        // setClientState and terminate replace or clear that state.
	        ConferenceInstance conferenceToDelete = null;
	        
            // get the conference UA is in
            ConferenceState clientConferenceState = getClientState();
            if (clientConferenceState != null) {
                conferenceToDelete = clientConferenceState.getConferenceInstance();
            }
	        
            // Only 408 and 481 make this side send a BYE, on the session the error response
            // arrived on; other errors skip straight to the conference cleanup.
            if (response.getStatus() == SipServletResponse.SC_REQUEST_TIMEOUT || response.getStatus() == SipServletResponse.SC_CALL_LEG_DONE) {
                // trigger BYE request to the UA
                SipSession currentClientSession = response.getSession();
                if (currentClientSession != null) {
                    try {
                        SipServletRequest byeRequest = currentClientSession.createRequest("BYE");
                        byeRequest.send();
                        
                        if (logger.isLoggable(Level.FINE)) {
                            logger.logp(Level.FINE, CNAME, "doUpdateErrorResponse", "Sending BYE based on error response>>>>\n" + byeRequest);
                            conferenceLogger.logp(Level.FINE, CNAME, "doUpdateErrorResponse", "Sending BYE based on error response>>>>\n" + byeRequest, ConferenceLog.formatArg(this.logId));
                        }
                        
                        // With a conference, the BYE's success response is expected to end the
                        // session through StateByeUserPending; without one there is nothing to
                        // wait for, so the session is invalidated at once.
                        if (conferenceToDelete != null) {
                            // set state to be StateByeUserPending so will terminate session when receive successful response to BYE
                            StateByeUserPending byePendingState = new StateByeUserPending(conferenceToDelete, getClientSession(), getUserName(), getClientCallId());
                            setClientState(byePendingState);
                            if (logger.isLoggable(Level.FINE)) {
                                logger.logp(Level.FINE, CNAME, "doUpdateErrorResponse", "ConferenceInstance with URI " + conferenceToDelete.getUri() + " for user " + getUserName() + " set state to " + byePendingState);
                                conferenceLogger.logp(Level.FINE, CNAME, "doUpdateErrorResponse", "ConferenceInstance with URI " + conferenceToDelete.getUri() + " for user " + getUserName() + " set state to " + byePendingState, ConferenceLog.formatArg(conferenceToDelete));
                            }
                            
                        } else {
                            // there is no conference to delete, so just invalidate this session
                            try {
                                currentClientSession.invalidate();
                            } catch (IllegalStateException e) {
                                // already invalidated - no-op.
                            } catch (Throwable t) {
                                logger.logp(Level.SEVERE, CNAME, "doUpdateErrorResponse", t.getMessage(), t);
                                conferenceLogger.logp(Level.SEVERE, CNAME, "doUpdateErrorResponse", t.getMessage(), ConferenceLog.formatThrowable(this.logId, t));
                            }
                            // Cleared even when invalidation failed, so later code cannot reuse a
                            // dead session.
                            setClientSession(null);
                        }
                    } catch (Throwable t) {
                        logger.logp(Level.SEVERE, CNAME, "doUpdateErrorResponse", t.getMessage(), t);
                        conferenceLogger.logp(Level.SEVERE, CNAME, "doUpdateErrorResponse", t.getMessage(), ConferenceLog.formatThrowable(this.logId, t));
                    }
                }
            } 
            
            // For a point-to-point call, only the first context returned for this call ID is
            // checked, and a BYE is sent through its state only if its URI is a SIP trunking
            // endpoint.
            if (conferenceToDelete != null) {
                if (conferenceToDelete.getPointToPoint()) {
                	
                	// we need to clean up the other side of the call if it's a SIPTrunking endpoint
                	Collection<UAContext> endpoints = conferenceToDelete.getClientContexts(response.getCallId());
                	Iterator<UAContext> endpointIt = null;
                	if (endpoints != null) {
                		endpointIt = endpoints.iterator();
                	}
                	if (endpointIt != null && endpointIt.hasNext()) {
        				UAContext remoteUAC = endpointIt.next();
        		        String remoteUri = remoteUAC.getUri();
        		        if (logger.isLoggable(Level.FINE)) {
        		        	logger.logp(Level.FINE, CNAME, "doUpdateErrorResponse", "Other UAContext is for URI " + remoteUri + ", isSipTrunkingUri is " + conferenceToDelete.getSipTrunkingEndpoint(remoteUri));
        		        	conferenceLogger.logp(Level.FINE, CNAME, "doUpdateErrorResponse", "Other UAContext is for URI " + remoteUri + ", isSipTrunkingUri is " + conferenceToDelete.getSipTrunkingEndpoint(remoteUri), ConferenceLog.formatArg(this.logId));
        		        }
        		        if (conferenceToDelete.getSipTrunkingEndpoint(remoteUri)) {
        		        	ConferenceState sipTrunkingState = remoteUAC.getClientState();
        		        	if (sipTrunkingState != null) {
        		        		if (logger.isLoggable(Level.FINE)) {
        		        			logger.logp(Level.FINE, CNAME, "doUpdateErrorResponse", "SIPTrunking state is " + sipTrunkingState + ", will try to send BYE");
        		        			conferenceLogger.logp(Level.FINE, CNAME, "doUpdateErrorResponse", "SIPTrunking state is " + sipTrunkingState + ", will try to send BYE", ConferenceLog.formatArg(this.logId));
        		        		}
        		        		sipTrunkingState.sendBye(remoteUAC);
        		        	}
        		        }
                	}
                }
            	
                // The user is marked disconnected by URI before being removed by client call ID.
                conferenceToDelete.setUserDisconnected(getUri());
                conferenceToDelete.removeUser(getClientCallId());
            }
            
            // clean up the MCU session
            ConferenceState mcuState = getMcuState();
            if (mcuState != null) {
            	ConferenceInstance mcuConference = mcuState.getConferenceInstance();
            	if (mcuConference != null) {
            		mcuConference.cleanupMcuSession(this);
            	}
            }
            
            // Runs last because it nulls both states, which the steps above still read.
            terminate();
		}
		
		return result;
	}

    public SipServletRequest getClientPendingRequest() {
        return this.clientPendingRequest;
    }

    public void setClientPendingRequest(SipServletRequest newClientPendingRequest) {
        this.clientPendingRequest = newClientPendingRequest;
    }

    public SipServletRequest getMcuPendingRequest() {
        return this.mcuPendingRequest;
    }

    public void setMcuPendingRequest(SipServletRequest newMcuPendingRequest) {
        this.mcuPendingRequest = newMcuPendingRequest;
    }

    /**
     * Builds an INVITE carrying the original offer's body. A null session starts a new dialog in
     * the conference's application session; a given session yields a re-INVITE in that dialog.
     * useF6Contact selects the header set. Any failure is logged and the request built so far, or
     * null, is returned, so callers must check the result.
     */
    protected SipServletRequest createOfferFromOriginal(SipSession sessionToUse, SipServletMessage origOffer, ConferenceInstance conference, String toUri, boolean useF6Contact) {
        SipServletRequest request = null;

        try {
            // initial setup of outgoing request
            if (sessionToUse == null) {
            	
				ConferenceManager conferenceManager = ConferenceManager.getInstance();
				conferenceManager.getSipFactory();
				SipApplicationSession sas = conference.getSipApplicationSession();
				
				// set up the from
				StringBuffer fromUri = new StringBuffer();
				// The From URI is the user's own URI plus MCU parameters in the useF6Contact case,
				// otherwise the conference URI plus client parameters; the whole is wrapped in
				// angle brackets.
				if (useF6Contact) {
	                fromUri.append(getUri());
	                fromUri.append(conference.getUriConferenceParametersMcu());
				} else {
				    fromUri.append(conference.getUri());
				    fromUri.append(conference.getUriConferenceParametersClient());
				}
				String fromString = fromUri.toString();
				
				// create the request to the given URI
            	request = ConferenceInstance.createSipRequest(sas, "INVITE", "<" + fromString + ">", toUri);

                // add header of events we will notify
                request.setHeader("Allow-Events", "stconf-event");
                
				// add headers to indicate what methods we are allowed to receive from client
				if (useF6Contact) {
					// Produces the header value "BYE, INFO, UPDATE", which tells the client UPDATE
					// may be sent to it and so feeds the client's view of the refresh cycle.
					StringBuffer methods = new StringBuffer("BYE");
					methods.append(", ");
					methods.append("INFO");
					methods.append(", ");
					methods.append("UPDATE");
					request.setHeader("Allow", methods.toString());
				}
            } else {
                // session already exists (re-invite scenario), so use it
                request = sessionToUse.createRequest("INVITE");
            }
            
            if (logger.isLoggable(Level.FINEST)) {
            	logger.logp(Level.FINEST, CNAME, "createOfferFromOriginal", "moderatorUri=" + conference.getModeratorUri());
            	conferenceLogger.logp(Level.FINEST, CNAME, "createOfferFromOriginal", "moderatorUri=" + conference.getModeratorUri(), ConferenceLog.formatArg(conference));
            }
            
            // set auto answer header if moderator
            if (toUri.equals(conference.getModeratorUri())) {
            	request.setHeader("Alert-Info", AUTO_ANSWER);
            }
            
            if (logger.isLoggable(Level.FINE)) {
            	logger.logp(Level.FINE, CNAME, "createOfferFromOriginal", "Request URI for SIP INVITE is " + toUri);
            	conferenceLogger.logp(Level.FINE, CNAME, "createOfferFromOriginal", "Request URI for SIP INVITE is " + toUri, ConferenceLog.formatArg(conference));
            }

            // add the MRD header to the request
            if (origOffer.getHeader("MRD") != null && !origOffer.getHeader("MRD").isEmpty()) {
            	request.setHeader("MRD", origOffer.getHeader("MRD"));
            }
            
            if (!useF6Contact) {
            	// Contact Header - marked with ;isfocus
				if (origOffer.getHeader("Contact") != null && !origOffer.getHeader("Contact").isEmpty()) {
					ConferenceManager conferenceManager = ConferenceManager.getInstance();
					SipFactory factory = conferenceManager.getSipFactory();
					// Transport is taken from the target URI, then from the proxy URI's transport
					// parameter, then from the proxy scheme: "sips" gives TLS and anything else
					// TCP. For example, a target without a transport and a proxy of sip:proxy with
					// no transport parameter gives TCP. The result is only logged.
					String sipContactTransport = getParameter(factory.createAddress(toUri), "transport");
					if (sipContactTransport == null || sipContactTransport.equalsIgnoreCase("")) {
						URI sipProxyUri = conferenceManager.getSipProxyUri();
						String scheme = sipProxyUri.getScheme();
						// This cast assumes the configured proxy URI is a SipURI; a tel URL here
						// throws and lands in the catch-all below.
						SipURI sipURI = (SipURI) sipProxyUri;
						sipContactTransport = sipURI.getTransportParam();
						if (sipContactTransport == null) {
							if ("sips".equalsIgnoreCase(scheme))
								sipContactTransport = "TLS";
							else {
								sipContactTransport = "TCP";
							}
						}
					}
					conferenceLogger.logp(Level.FINE, CNAME, "createOfferFromOriginal", "Transport Type in SIP URI is " + sipContactTransport);
					// A Contact the container already put on the request is kept and just marked
					// ";isfocus".
					String encodedSipContact = request.getHeader("Contact");
					if (encodedSipContact != null) {
						StringBuffer contactHeader = new StringBuffer(encodedSipContact);
						contactHeader.append(";isfocus");
						logger.logp(Level.FINER, CNAME, "createOfferFromOriginal", "Existing Encoded SIP URI  " + contactHeader.toString());
						request.setHeader("Contact", contactHeader.toString());
					} else {
						// Otherwise a Contact of scheme:user@address is built; scheme "sip", user
						// "room" and address "host:5060" give "sip:room@host:5060".
						StringBuffer newSipContactHeader = new StringBuffer("");
						String contactAddress = ConferenceManager.getInstance().getContactAddressWithTransport();
						String sipScheme = ConferenceManager.getInstance().getSipScheme();
						String contactUser = conference.getConferenceUserName();
						String contactAddressString = sipScheme + ":" + contactUser + "@" + contactAddress;
						logger.finest("CONTACT ADDRESS " + contactAddressString);
						newSipContactHeader.append(contactAddressString);
						SipURI newSipURI = (SipURI) factory.createURI(newSipContactHeader.toString());
						SipApplicationSession sas = conference.getSipApplicationSession();
						// Encoding the URI into the conference's application session makes
						// requests sent to this Contact route back to that session.
						sas.encodeURI(newSipURI);
						logger.logp(Level.FINER, CNAME, "createOfferFromOriginal", "Encoded SIP URI  " + newSipURI);
						request.setAddressHeader("Contact", factory.createAddress("<" + newSipURI.toString() + ">" + ";isfocus"));
					}
				}

				// Allow-Events header
				if (origOffer.getHeader("Allow-Events") != null && !origOffer.getHeader("Allow-Events").isEmpty()) {
					origOffer.getHeaders("Allow-Events");
					request.setHeader("Allow-Events", "conference");
				}
				
	            // set Supported header on outgoing INVITE to tdialog
				if (origOffer.getHeader("Supported") != null && !origOffer.getHeader("Supported").isEmpty()) {
					request.setHeader("Supported", "tdialog");
					
					logger.logp(Level.FINE, CNAME, "createOfferFromOriginal", "Added header -- Supported");
				}
            }
            
			// add the content if any in the original offer to the new offer
			Object content = origOffer.getContent();
			if (content != null) {
				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, CNAME, "createOfferFromOriginal", "classname of original offer is " + content.getClass().getName());
					conferenceLogger.logp(Level.FINE, CNAME, "createOfferFromOriginal", "classname of original offer is " + content.getClass().getName(), ConferenceLog.formatArg(conference));
				}
				byte[] clientContent = origOffer.getRawContent();
				// The body is copied into a fresh array so the outgoing request does not share the
				// original message's byte buffer, and it keeps the original content type.
				byte[] newContent = new byte[clientContent.length];
				System.arraycopy(clientContent, 0, newContent, 0, clientContent.length);
				request.setContent(newContent, origOffer.getContentType());
			} 
        } catch (Throwable t) {
			// catches all: ClassCast, IOExceptions, etc
			logger.logp(Level.SEVERE, CNAME, "createOfferFromOriginal", t.getMessage(), t);
			conferenceLogger.logp(Level.SEVERE, CNAME, "createOfferFromOriginal", t.getMessage(), ConferenceLog.formatThrowable(this.logId, t));
        }

        return request;
    }

    /**
     * The null test is redundant with instanceof but harmless; subclasses of
     * StateMediaNegotiationComplete also count.
     */
    protected boolean clientInMediaNegotiatedState() {
        ConferenceState clientStateTemp = getClientState();
        return clientStateTemp != null && clientStateTemp instanceof StateMediaNegotiationComplete;
    }

	/**
	 * Routes a response to the INVITE sent for a hosted client to the pending-invite state. 200
	 * goes to success, 1xx to provisional, and every other status, including other 2xx codes such
	 * as 202, goes to the error handler.
	 */
	protected void handleHostedClientOfferResponse(SipServletResponse response) {
		
		ConferenceState clientStateTemp = getClientState();
		if (clientStateTemp instanceof StateInviteOtherClientPending) {
			if (response.getStatus() == 200) {
				clientStateTemp.doSuccessResponse(response);

			} else if (response.getStatus() < 200) {
				clientStateTemp.doProvisionalResponse(response);
			} else {
				// only other option is an error
				clientStateTemp.doErrorResponse(response);
			}
			
		} else {
			// shouldn't happen
			logger.logp(Level.SEVERE, CNAME, "handleHostedClientOffer", NLS.bind(LogMessages.err_unexpected_hosted_state, clientStateTemp.getStateName()));
			conferenceLogger.logp(Level.SEVERE, CNAME, "handleHostedClientOffer", NLS.bind(LogMessages.err_unexpected_hosted_state, clientStateTemp.getStateName()), ConferenceLog.formatArg(this.logId));
		}
	}
	
	/**
	 * Unlike terminate, this drops the states without calling their terminate methods and leaves
	 * the refresh timer and sessions untouched.
	 */
	public void clear() {
		this.clientState = null;
		this.mcuState = null;
		this.clientContact = null;
		this.mcuContact = null;

		this.clientPendingRequest = null;
		this.mcuPendingRequest = null;
		
	}
	
	/**
	 * Creates a one-shot, non-persistent timer in the client session's application session, named
	 * by the client call ID. The container then delivers its expiry, which is expected to reach
	 * timeout. Returns null when there is no timer service, client session or application session.
	 */
	private ServletTimer createTimer() {
	    ServletTimer timer = null;
        ConferenceManager conferenceManager = ConferenceManager.getInstance();
        TimerService sipTimerService = conferenceManager.getSipTimerService();
        
        // make sure we have a SIP timer service and client session
        if (sipTimerService != null && clientSession != null) {
        	
            SipApplicationSession timerAppSession = clientSession.getApplicationSession();
            
            // make sure we have a SIP application session
            if (timerAppSession != null) {
                
                // send our UPDATE at one third of the session expiration
                long timerCycle = ((s_sessionExpiry * 1000L) / 3L);
                
                timer = sipTimerService.createTimer(timerAppSession, timerCycle, false, getClientCallId() );
                
                if (logger.isLoggable(Level.FINEST)) {
                    logger.logp(Level.FINEST, CNAME, "createTimer", "For user "+ this.userName + " created timer with delay " + Long.toString(timerCycle));
                    conferenceLogger.logp(Level.FINEST, CNAME, "createTimer", "For user "+ this.userName + " created timer with delay " + Long.toString(timerCycle), ConferenceLog.formatArg(this.logId));
                }
            }
        }

        return timer;
	}
	

    /**
     * Each firing either sends an UPDATE, resends one that went unanswered, or tears the user
     * down. With a 90 s expiry and a 30 s timer, and no response at all: the first firing at T
     * seeds the heartbeat to T and sends an UPDATE. Firings at T+30 and T+60 see ages 30 and 60,
     * below 90, so they resend. The firing at T+90 sees 90, not below 90, and disconnects the
     * user.
     */
    public void timeout(ServletTimer timer) {
        long now = System.currentTimeMillis();

        // make sure this timer gets removed
        try {
            // Cancelled defensively; a failure here is logged and does not stop the refresh logic.
            timer.cancel();
        } catch (Throwable t) {
            logger.logp(Level.SEVERE, CNAME, "timeout", t.getMessage(), t);
            conferenceLogger.logp(Level.SEVERE, CNAME, "timeout", t.getMessage(), ConferenceLog.formatThrowable(this.logId, t));
        }

        // make sure we are still in media negotiated state
        if (clientInMediaNegotiatedState()) {
		    
	        // if we are waiting for a response to the previous UPDATE see if we have timed out or should
	        // just re-send the UPDATE
	        if (this.awaitingUpdateResponse) {
		        
	            // see how much time has gone by since last success response
	            long millisSinceLastUpdate = now - lastHeartbeatReceivedTime;
                long secondsSinceLastUpdate = millisSinceLastUpdate / 1000;
                
                if (logger.isLoggable(Level.FINE)) {
                    logger.logp(Level.FINE, CNAME, "timeout", "Seconds since successful update request for "+ getUserName() + " is " + secondsSinceLastUpdate + ". sessionExpiry is " + s_sessionExpiry);
                    conferenceLogger.logp(Level.FINE, CNAME, "timeout", "Seconds since successful update request for "+ getUserName() + " is " + secondsSinceLastUpdate + ". sessionExpiry is " + s_sessionExpiry, ConferenceLog.formatArg(this.logId));
                }
		        
	            // we haven't hit the overall timeout, but are just waiting for the interval
	            if (secondsSinceLastUpdate < s_sessionExpiry ) {
	                // reset the waiting to send UPDATE state
	                waitingToSendUpdateRequest = true;
		    
	                // clear awaiting success response to UPDATE so sending a new one 
	                this.awaitingUpdateResponse = false;
	            }
	        }
	        
	        if (waitingToSendUpdateRequest) {
	        	
	        	 waitingToSendUpdateRequest = false;
	        	 
	        	 // Starting the heartbeat at the first send gives the client a full expiry window
	        	 // to answer, instead of measuring from time 0.
	        	 if (this.lastHeartbeatReceivedTime == 0) {
                     // set to current time to start the session timeout timers
                     lastHeartbeatReceivedTime = System.currentTimeMillis();
                     
                     if (logger.isLoggable(Level.FINE)) {
                         logger.logp(Level.FINE, CNAME, "timeout", "Set initial last successful update time for "+ getUserName());
                         conferenceLogger.logp(Level.FINE, CNAME, "timeout", "Set initial last successful update time for "+ getUserName(), ConferenceLog.formatArg(this.logId));
                     }
	        	 }
		        
	            // Time to send an UPDATE for the RFC 4028 session refresh
	            try {
                    SipSession session = getClientSession();
                    if (session != null) {
                    	
                    	// create the UPDATE request
                    	SipServletRequest request = session.createRequest("UPDATE");
                        request.send();
                        
                        // set awaiting update response to true so don't send a new UPDATE right away
                        this.awaitingUpdateResponse = true;
                        
                        // start the timer again to send another UPDATE
                        this.servletTimer = createTimer();

                        this.awaitingUpdateResponse = true;
                        
                        if (logger.isLoggable(Level.FINE)) {
                            logger.logp(Level.FINE, CNAME, "timeout", "Sending UPDATE request for "+ getUserName() + ">>>>\n" + request);
                            conferenceLogger.logp(Level.FINE, CNAME, "timeout", "Sending UPDATE request for "+ getUserName() + ">>>>\n" + request, ConferenceLog.formatArg(this.logId));
                        }
                    }
                } catch (Throwable t) {
                    logger.logp(Level.SEVERE, CNAME, "timeout", t.getMessage(), t);
                    conferenceLogger.logp(Level.SEVERE, CNAME, "timeout", t.getMessage(), ConferenceLog.formatThrowable(this.logId, t));
                }
		        
	        } else if (this.awaitingUpdateResponse) {
                // no response to the UPDATE in time, kill the conference connection with this user.
                this.awaitingUpdateResponse = false;

                // client isn't responding to periodic UPDATE
                logger.logp(Level.SEVERE, CNAME, "timeout", NLS.bind(LogMessages.err_timeout_to_update_request, getUserName()));
                conferenceLogger.logp(Level.SEVERE, CNAME, "timeout", NLS.bind(LogMessages.err_timeout_to_update_request, getUserName()), ConferenceLog.formatArg(this.logId));

                // clean up the client SIP session (INVITE) 
                SipSession clientSession = getClientSession();
                if (clientSession != null) {
                    try {
                        // read the call id before the session becomes invalid
                        String sessionCallId = clientSession.getCallId();
                        clientSession.invalidate();
                        setClientSession(null);
                        if (logger.isLoggable(Level.FINE)) {
                            logger.logp(Level.FINE, CNAME, "timeout", "Invalidated session for "+ getUserName() + " and session CallId "+ sessionCallId + " after timeout on UPDATE");
                            conferenceLogger.logp(Level.FINE, CNAME, "timeout", "Invalidated session for "+ getUserName() + " and session CallId "+ sessionCallId + " after timeout on UPDATE", ConferenceLog.formatArg(this.logId));
                        }
                    } catch (IllegalStateException e) {
                        setClientSession(null);
                        if (logger.isLoggable(Level.FINE)) {
                            logger.logp(Level.FINE, CNAME, "timeout", "Unable to invalidate session for "+ getUserName() + " after timeout on UPDATE. IllegalStateException");
                            conferenceLogger.logp(Level.FINE, CNAME, "timeout", "Unable to invalidate session for "+ getUserName() + " after timeout on UPDATE. IllegalStateException", ConferenceLog.formatArg(this.logId));
                        }
                    }
                } else {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.logp(Level.FINE, CNAME, "timeout", "Unable to clean up session for "+ getUserName() + " after timeout on UPDATE. Client session is null");
                        conferenceLogger.logp(Level.FINE, CNAME, "timeout", "Unable to clean up session for "+ getUserName() + " after timeout on UPDATE. Client session is null", ConferenceLog.formatArg(this.logId));
                    }
                }
		        
                // clean up the actual conference state
                ConferenceState clientState = getClientState();
                if (clientState != null) {
                    ConferenceInstance currentConference = clientState.getConferenceInstance();
                    if (currentConference != null) {
                        currentConference.setUserDisconnected(getUri());
                        currentConference.removeUser(getClientCallId());
                    }
                }
	            
	            // No new timer is armed after teardown, which ends the refresh cycle for this
	            // context.
	            if (servletTimer != null) {
	                servletTimer.cancel();
	                servletTimer = null;
	            }
	        }

        } else {
	    
    	    this.awaitingUpdateResponse = false;
    	    waitingToSendUpdateRequest = false;
    	    
    	    // make sure the timer has been canceled
	        if (servletTimer != null) {
	            servletTimer.cancel();
	            servletTimer = null;
	        }
        }
	}
	
	/**
	 * Reads a URI parameter from a SIP URI or tel URL; a null address, a null URI or any other URI
	 * type gives null.
	 */
	protected static String getParameter(Address address, String name) {
		String result = null;
		if (address != null) {
			URI addrURI = address.getURI();
			if (addrURI != null) {
				if (addrURI instanceof SipURI)
					result = ((SipURI) addrURI).getParameter(name);
				else if (addrURI instanceof TelURL)
					result = ((TelURL) addrURI).getParameter(name);
			}
		}
		return result;
	}
	
}
