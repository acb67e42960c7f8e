/*
 * Keeps a conference registered with a SIP proxy or gateway by sending REGISTER requests for it
 * and renewing them on a repeating timer. startRegistration sends the first REGISTER and starts a
 * timer that fires at 80% of the expiry; each firing that matches the stored timer sends a fresh
 * REGISTER unless the state is done. A 200 OK reports success to the state-change callback and
 * other 2xx codes report failure; the callback is then dropped, so later renewals notify no one.
 * terminate marks the state done, sends a REGISTER with expiry zero and cancels the timer. The
 * methods that read or change the pending flag, the done flag and the timer are synchronized on
 * the instance.
 */
package com.pelrara.sametime.telephony.sipfocus;

import com.pelrara.sametime.telephony.ConferenceLog;
import com.pelrara.sametime.telephony.strings.LogMessages;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.sip.Address;
import javax.servlet.sip.ServletTimer;
import javax.servlet.sip.SipApplicationSession;
import javax.servlet.sip.SipFactory;
import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipServletResponse;
import javax.servlet.sip.SipURI;
import javax.servlet.sip.TimerService;
import javax.servlet.sip.URI;

import org.eclipse.osgi.util.NLS;

/**
 * This class handles registration of this conferencingSP with a SIP gateway
 *
 */

public class StateSipRegisterPending extends ConferenceState {

	/**
	 * Prefix of the info object attached to the renewal timer, so a timer can be traced back to a
	 * conference, e.g. "reg:42" for conference ID 42.
	 */
	public static final String TIMER_INFO_PREFIX = "reg:"; 
	
	// A logger for this class
	private static final Logger logger = Logger.getLogger(StateSipRegisterPending.class.getName());
  	private static final Logger conferenceLogger = Logger.getLogger("TelephonyConferencing");
	
	private static final String CNAME = "StateSipRegisterPending";
	
	/**
	 * Expiry in seconds put on each REGISTER; subclasses may supply another value by overriding
	 * getRegisterExpires.
	 */
	private static final int DEFAULT_REGISTER_EXPIRES = 300; // 5 minutes
		
  	//  A reference to the sip Factory
	private SipFactory sipFactory;
	
	//  A reference to the sip Application Session
	private SipApplicationSession sipAppSession;
	
	//  A reference to the sip timer service needed to create sip timers
	private TimerService sipTimerService;

	//  A reference to the sip timer 
	private ServletTimer sipRegTimer = null;
	
	//  The SIP Proxy or Gateway URI
	private URI sipProxyUri;
	
	private String conferenceId;
	
	// The SIP URI of the conference
	private String confUri;
	
	// The Conference Contact URI of the resource that is registering
	private String contact;
	//  a flag indicating if we are waiting of a response.
	private boolean registerResponsePending = false;

	/**
	 * Set by terminate or by a failed send; once true, timer firings no longer send REGISTER
	 * requests.
	 */
	private boolean done = false;

	private String timerInfo;
	
	// The interval in milliseconds to redo the registration
	private long redoTime; 

	/**
	 * Builds the contact URI and timer period up front; nothing is sent until startRegistration is
	 * called.
	 */
	public StateSipRegisterPending(SipFactory sipFactory, 
			SipApplicationSession sipAppSession,
			ConferenceInstance instance,
			URI sipProxyUri,
			String domain,
			String conferenceId,
			String confUri,
			String registerLoginId) 
	{
		super(instance, null, CNAME);
		
		this.sipFactory = sipFactory;
		this.sipAppSession = sipAppSession;
		this.sipProxyUri = sipProxyUri;
		this.conferenceId = conferenceId;
		this.confUri = confUri;
		
		// Timers come from the shared conference manager's timer service rather than from the SIP
		// factory.
		sipTimerService = ConferenceManager.getInstance().getSipTimerService();
		
		String scheme = sipProxyUri.getScheme();
		// The contact reuses the proxy URI's scheme, so a proxy scheme "sip", login "conf" and
		// domain "d" give "sip:conf@d".
		contact = scheme + ':' + registerLoginId + "@" + domain;
		timerInfo = TIMER_INFO_PREFIX + conferenceId;
		// Period in milliseconds at 80% of the expiry: 300 * 8 * 100 = 240000 ms, i.e. 240 of the
		// 300 seconds, so renewal happens before the binding lapses.
		redoTime = getRegisterExpires() * 8 * 100;  // make it 80% of possible expiration
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CNAME, "ctor", "Conference URI for SIP REGISTER is " + confUri
					+ ", Contact is " + contact + ", redoTime is " + redoTime);
			conferenceLogger.logp(Level.FINE, CNAME, "ctor", "Conference URI for SIP REGISTER is " + confUri
					+ ", Contact is " + contact + ", redoTime is " + redoTime, ConferenceLog.formatArg(instance));
		}
	}
	
	/**
	 * Sends first and then starts the timer, so the first renewal happens one period after the
	 * initial REGISTER.
	 */
	public void startRegistration() 
	{
		sendRegistration(getRegisterExpires());
		createRegTimer();
	}
	
	/**
	 * Sets done first and clears the callback so that neither a late timer firing nor a late
	 * response can re-register or notify after shutdown.
	 */
	@Override
	public synchronized void terminate() {
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CNAME, "terminate", "Terminating SIP registration for conference with ID " + this.conferenceId);
			conferenceLogger.logp(Level.FINE, CNAME, "terminate", "Terminating SIP registration for conference with ID " + this.conferenceId, ConferenceLog.formatArg(conferenceInstance));
		}
		
		done = true;
		setStateChangeCallback(null);
		
		// An Expires value of zero asks the registrar to remove the binding for this contact.
		sendRegistration(0);
		// The field is cleared before cancelling, so a firing already queued no longer matches in
		// timeout and is ignored.
		ServletTimer t = sipRegTimer;
		if (t != null) {
			sipRegTimer = null;
			t.cancel();
			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CNAME, "terminate", "Stopped registration timer for conference with ID " + this.conferenceId);
				conferenceLogger.logp(Level.FINE, CNAME, "terminate", "Stopped registration timer for conference with ID " + this.conferenceId, ConferenceLog.formatArg(conferenceInstance));
			}
		}
	}
	
	/**
	 * Creates a REGISTER with the conference URI as both From and To, points it at the proxy and
	 * sends it. On success it records the request's SIP session and marks a response as pending. A
	 * failure other than IllegalStateException marks the state done, which stops any further
	 * renewals.
	 */
	protected synchronized void sendRegistration(int expires) {
		try{
			SipServletRequest req = sipFactory.createRequest(sipAppSession, "REGISTER", confUri, confUri);
			
			if (logger.isLoggable(Level.FINEST)) {
				logger.logp(Level.FINEST, CNAME, "sendRegistration", "Request URI for SIP REGISTER is " + sipProxyUri);
				conferenceLogger.logp(Level.FINEST, CNAME, "sendRegistration", "Request URI for SIP REGISTER is " + sipProxyUri, ConferenceLog.formatArg(conferenceInstance));
			}
			// The factory builds the request URI from the To address, so it is overwritten here to
			// address the proxy or gateway.
			req.setRequestURI(sipProxyUri);
			
			SipURI contactUri = (SipURI)sipFactory.createURI(contact);
			// Encodes the application session into the contact URI, so requests sent to that
			// contact can be routed back to this session.
			sipAppSession.encodeURI(contactUri);
			Address contactAddr = sipFactory.createAddress(contactUri);
			req.setAddressHeader("Contact", contactAddr);
			req.setExpires(expires);
			req.send();

			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CNAME, "sendRegistration", "Sending REGISTER>>>>\n" + req);
				conferenceLogger.logp(Level.FINE, CNAME, "sendRegistration","Sending REGISTER>>>>\n" + req, ConferenceLog.formatArg(conferenceInstance));
			}
			// Records the request's session as this state's SIP session, so this state can receive
			// the responses to this REGISTER.
			setSipSession(req.getSession());
			registerResponsePending = true;
		} catch (IllegalStateException e) {
			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CNAME, "sendRegistration", "IllegalStateException trying to create SIP Timer for SIP App Session" + sipAppSession);
				conferenceLogger.logp(Level.FINE, CNAME, "sendRegistration", "IllegalStateException trying to create SIP Timer for SIP App Session" + sipAppSession, ConferenceLog.formatArg(conferenceInstance));
			}
	    } catch (Exception e) {
	    	logger.logp(Level.SEVERE, CNAME, "sendRegistration", NLS.bind(LogMessages.err_unable_to_register_conf, this.conferenceId), e);
			conferenceLogger.logp(Level.SEVERE, CNAME, "sendRegistration", NLS.bind(LogMessages.err_unable_to_register_conf, this.conferenceId), ConferenceLog.formatThrowable(conferenceInstance, e));
		   	done = true;
	    }

	}

	/**
	 * Seconds used for both the Expires header and the timer period; renewals and the constructor
	 * both read it through this method.
	 */
	protected int getRegisterExpires() {
		return DEFAULT_REGISTER_EXPIRES;

	}

	/**
	 * Called when a success response occurs for a REGISTER request
	 */
	@Override
	protected synchronized boolean doSuccessResponse(SipServletResponse resp) {
		// The callback is captured before it is cleared at the end, so only the first response
		// after registration or a retry gets reported.
		boolean handled = true;
		StateChangeCallback callback = getStateChangeCallback();
		// Any 2xx other than 200 counts as failure: the callback hears of it and the conference
		// instance's proxy state is cleared.
		if (resp.getStatus() != SipServletResponse.SC_OK) {
			logger.logp(Level.SEVERE, CNAME, "doSuccessResponse", NLS.bind(LogMessages.err_unexpected_sip_reg_rsp, Integer.toString(resp.getStatus()), this.getConferenceInstance().getId()));
			conferenceLogger.logp(Level.SEVERE, CNAME, "doSuccessResponse", NLS.bind(LogMessages.err_unexpected_sip_reg_rsp, Integer.toString(resp.getStatus()), this.getConferenceInstance().getId()), ConferenceLog.formatArg(this.conferenceInstance));
			// Unexpected response - Fail
			if (callback != null) {
				callback.handleFailure("Unexpected Response from SIP REGISTER " + resp.getStatus());
			}
			this.conferenceInstance.setProxyState(null);
			
		} else {
            // Only a 200 OK clears the pending flag, so a later timer firing does not log a missed
            // response.
            registerResponsePending = false;
            ConferenceInstance conf = getConferenceInstance();
    		if (logger.isLoggable(Level.FINE)) {
    			logger.logp(Level.FINE, CNAME, "doSuccessResponse", "Received 200 OK for SIP REGISTER for ConferenceId" + conf.getId() + " and URI " + conf.getUri() + "<<<<\n" + resp);
    			conferenceLogger.logp(Level.FINE, CNAME, "doSuccessResponse", "Received 200 OK for SIP REGISTER for ConferenceId" + conf.getId() + " and URI " + conf.getUri() + "<<<<\n" + resp, ConferenceLog.formatArg(conf));
    		}
		    if (callback != null) {
		    	callback.handleSuccess();
		    }
		}
		// Cleared on both paths; renewals sent from timeout still run but report to no callback.
		setStateChangeCallback(null);
        return handled;
	}

	/**
	 * Called when an error response occurs for a REGISTER request
	 */
	@Override
	protected synchronized boolean doErrorResponse(SipServletResponse resp) {
        // Every error response counts as handled; it is logged and reported as a failure, and the
        // pending flag and timer are left as they were.
        boolean handled = true;
		
		logger.logp(Level.SEVERE, CNAME, "doErrorResponse", NLS.bind(LogMessages.err_unexpected_sip_reg_rsp, Integer.toString(resp.getStatus()), this.getConferenceInstance().getId()) + "<<<<\n" + resp);
		conferenceLogger.logp(Level.SEVERE, CNAME, "doErrorResponse", NLS.bind(LogMessages.err_unexpected_sip_reg_rsp, Integer.toString(resp.getStatus()), this.getConferenceInstance().getId()) + "<<<<\n" + resp, ConferenceLog.formatArg(conferenceInstance));
		// Error response - Fail
		if (callback != null) {
			callback.handleFailure("Unexpected Response from SIP REGISTER " + resp.getStatus());
		}
        return handled;
	}

	/**
	 * Starts a repeating, non-persistent timer on the application session whose first firing and
	 * period both equal redoTime; timeout tells it apart from other timers by identity.
	 */
	protected synchronized void createRegTimer() {
		try {
	    	// The arguments are delay, period, fixed-delay scheduling (true) and persistence
	    	// (false), then the info string used to identify the conference.
	    	sipRegTimer = sipTimerService.createTimer(sipAppSession, redoTime, redoTime, true, false, timerInfo);
			if (logger.isLoggable(Level.FINER)) {
				logger.logp(Level.FINER, CNAME, "createRegTimer", "created SipRegTimer " + sipRegTimer);
				conferenceLogger.logp(Level.FINER, CNAME, "createRegTimer", "created SipRegTimer " + sipRegTimer, ConferenceLog.formatArg(conferenceInstance));
			}
		} catch (IllegalStateException e) {
			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CNAME, "createRegTimer", "IllegalStateException trying to create SIP Timer for SIP App Session" + sipAppSession);
				conferenceLogger.logp(Level.FINE, CNAME, "createRegTimer", "IllegalStateException trying to create SIP Timer for SIP App Session" + sipAppSession, ConferenceLog.formatArg(conferenceInstance));
			}
	    } catch (Exception e) {
	    	logger.logp(Level.SEVERE, CNAME, "createRegTimer", e.getMessage(), e);
			conferenceLogger.logp(Level.SEVERE, CNAME, "createRegTimer", e.getMessage(), ConferenceLog.formatThrowable(conferenceInstance, e));
	    }
		
	}
	/**
	 * Called if the sip timer expires
	 */
	public synchronized void timeout(ServletTimer timer) {
		
		// Compares by reference, so only the live timer counts; after terminate has cleared the
		// field, every firing takes the ignore branch.
		if (timer == this.sipRegTimer) {					
			if (logger.isLoggable(Level.FINER)) {
				logger.logp(Level.FINER, CNAME, "timeout", "Timeout on REGISTER timer for conference with ID " + this.conferenceId);
				conferenceLogger.logp(Level.FINER, CNAME, "timeout", "Timeout on REGISTER timer for conference with ID " + this.conferenceId, ConferenceLog.formatArg(conferenceInstance));
			}
			
			if (!done) {
		        // A response still pending means the previous REGISTER went unanswered for a full
		        // period; this is only logged, and the same resend follows.
		        if (registerResponsePending) {
		            registerResponsePending = false;
					if (logger.isLoggable(Level.FINE)) {
						logger.logp(Level.FINE, CNAME, "timeout", "Did not get response to REGISTER request for conference with ID " + this.conferenceId + ". Retrying");
						conferenceLogger.logp(Level.FINE, CNAME, "timeout", "Did not get response to REGISTER request for conference with ID " + this.conferenceId + ". Retrying", ConferenceLog.formatArg(conferenceInstance));
					}
		        }
		        // Sends a REGISTER on each matching firing whether or not the previous one was
		        // answered, which both renews the binding and retries a lost request.
		        sendRegistration(getRegisterExpires());
			}
		} else {
			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CNAME, "timeout", "Timeout on REGISTER timer for conference with ID " + this.conferenceId + " but does not match variable. Ignoring");
				conferenceLogger.logp(Level.FINE, CNAME, "timeout", "Timeout on REGISTER timer for conference with ID " + this.conferenceId + " but does not match variable. Ignoring", ConferenceLog.formatArg(conferenceInstance));
			}
		}
	}

}
