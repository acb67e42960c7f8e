package com.pelrara.sametime.telephony.sipfocus;

import com.ibm.stavrecorder.protocol.STAVRecorderFactory;
import com.ibm.stavrecorder.protocol.STAVRecorderProtocolMessage;
import com.ibm.stavrecorder.protocol.URIMessage;
import com.ibm.telephony.conferencing.spi.ConferenceService;
import com.ibm.telephony.conferencing.spi.DefaultConference;
import com.pelrara.sametime.telephony.ConferenceLog;
import com.pelrara.sametime.telephony.ExternalConference;
import com.pelrara.sametime.telephony.IConferenceServiceManager;
import com.pelrara.sametime.telephony.TelephonyService;
import com.pelrara.sametime.telephony.security.KeyGenerator;
import com.pelrara.sametime.telephony.strings.LogMessages;

import commonj.timers.TimerManager;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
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

/**
 * Singleton class for managing conference lifecycle
 * 
 * 
 */
public class ConferenceManager {

	// logging infrastructure
	private static final Logger logger = Logger.getLogger(ConferenceManager.class.getName());
	/**
	 * This second logger is given the conference as an extra argument through
	 * ConferenceLog.formatArg.
	 */
	private static final Logger conferenceLogger = Logger.getLogger("TelephonyConferencing"); //$NON-NLS-1$
	private static final String CNAME = ConferenceManager.class.getName();

	// heartbeat times
	private static final int DEFAULT_SIP_PR_HEARTBEAT_TIME = 60; // 1 minute
	/**
	 * This is the smallest interval sipAvailable accepts for a positive property value.
	 */
	private static final int MINIMUM_SIP_PR_HEARTBEAT_TIME = 36; // 0.6 of one minute
	/**
	 * This is the default for getSipExternalInviteTimeout, in seconds.
	 */
	private static final int DEFAULT_EXTERNAL_INVITE_TIMEOUT = 60; // 1 minute
	/**
	 * This is the initial floor for the REGISTER Expires value; minSipProxyRegHeartbeatTime raises
	 * it later.
	 */
	private static final int SIP_PR_HEARTBEAT_MIN_EXPIRES = 60; // 1 minute
	/**
	 * Telephony is disabled when consecutive failures exceed this, which is the fourth failure
	 * with this default.
	 */
	private static final int DEFAULT_SIP_PR_HEARTBEAT_FAILURE_LIMIT = 3;

	// SIP URI parameter conventions
	public static final String SIP_URI_PARAM_CALL_ID = "tcspicallid"; //$NON-NLS-1$
	/**
	 * These parameter names are read by getParameter from the From or To URI.
	 */
	public static final String SIP_URI_PARAM_PLACE_ID = "placeid"; //$NON-NLS-1$
	public static final String SIP_URI_PARAM_CONF_ID = "confid"; //$NON-NLS-1$
	public static final String SIP_URI_PARAM_COMMUNITY_ID = "communityid"; //$NON-NLS-1$
	public static final String SIP_URI_PARAM_MODERATOR_ID = "moderatorid"; //$NON-NLS-1$
	public static final String SIP_URI_PARAM_ENDPOINT = "endpoint"; //$NON-NLS-1$
	public static final String SIP_URI_PARAM_EXPECTED_USERS = "users"; //$NON-NLS-1$
	public static final String SIP_URI_PARAM_MEDIA_FLAG = "media"; //$NON-NLS-1$
	public static final String SIP_URI_PARAM_MEETING_ROOM_ID = "roomId";
	// possible values for endpoint parameter
	public static final String SIP_URI_PARAM_ENDPOINT_TYPE_CLIENT = "client"; //$NON-NLS-1$
	public static final String SIP_URI_PARAM_ENDPOINT_TYPE_TRUNK = "trunk"; //$NON-NLS-1$
	public static final String SIP_URI_PARAM_ENDPOINT_TYPE_MCU = "mcu"; //$NON-NLS-1$
	public static final String SIP_URI_PARAM_ENDPOINT_TYPE_RECORDER = "recorder"; //$NON-NLS-1$

	// attribute name to uniquely identify SIP application sessions by confid
	public static final String SIP_APPSESSION_CONF_ID_ATTR = "conferenceId"; //$NON-NLS-1$

	// attribute to mark SIP application sessions
	public static final String ATTR_NAME_CONFERENCE_INFO = "STConferenceInfo"; //$NON-NLS-1$

	// the pseudo user name for the SIP Recorder client
	public static final String RECORDER_PSEUDO_USER_NAME = "<recorder>"; //$NON-NLS-1$

	// URI for SIP proxy
	private URI sipProxyUri;

	// address plus port of this entity
	private String contactAddress = null;

	// address plus port plus transport of this entity
	private String contactAddressWithTransport = null;

	// SIP scheme "sip" or "sips"
	private String sipScheme = null;

	// user name with which to register with Proxy
	private String sipUserName = null;

	// URI used for registration From
	private String registerFromUri = null;

	// URI used for registration Contact
	private String registerContact = null;

	// Asynchronous thread support
	private TimerManager timerManager = null;

	// SIP timer service
	private TimerService sipTimerService = null;
	private ServletTimer sipProxyRegTimer = null;

	// SIP Servlet API provides this
	private SipFactory sipFactory = null;

	// <String, ConferenceInstance>
	private Map<String, ConferenceInstance> idToConferenceMap = null;
	// <String, ConferenceInstance>
	private Map<String, ConferenceInstance> placeToConferenceMap = null;
	// <String, ConferenceInstance>
	private Map<String, ConferenceInstance> confUriToConferenceMap = null;
	// <String, ConferenceInstance>
	private Map<String, ConferenceInstance> confUserNameToConferenceMap = null;

	// for tracking external calls, map uses Outbound INVITE Call ID as key
	// and value is ConferenceInstance
	private Map<String, ConferenceInstance> externalCallIdToConferenceMap = null;

	// proxy heartbeat timer attributes
	private SipApplicationSession sipAppSession = null;
	/**
	 * Session of the last heartbeat REGISTER sent; timerExpired invalidates it when no response
	 * came.
	 */
	private SipSession heartbeatSipSession = null;
	private String sipProxyRegUri = null;
	private int sipProxyRegHeartbeatTime = DEFAULT_SIP_PR_HEARTBEAT_TIME; // seconds
	/**
	 * Field initialisers run in textual order, so this starts as 60 / 2 = 30. It has to be
	 * recomputed whenever the interval changes, as sipAvailable does.
	 */
	private int sipProxyRegHeartbeatAdder = sipProxyRegHeartbeatTime / 2;
	private int sipProxyRegHeartbeatFailureLimit = DEFAULT_SIP_PR_HEARTBEAT_FAILURE_LIMIT;
	/**
	 * This is the floor for the REGISTER Expires value. It starts at 60 and only grows, taking
	 * larger values from a registrar's Min-Expires header.
	 */
	private int minSipProxyRegHeartbeatTime = SIP_PR_HEARTBEAT_MIN_EXPIRES; // seconds
	private int externalInviteTimeoutSeconds =DEFAULT_EXTERNAL_INVITE_TIMEOUT;

	// flag on whether or not heartbeat request pending - set when a heartbeat
	// REGISTER is sent, cleared on its response or on timer expiry
	private volatile boolean sipProxyRegHeartbeatRequestPending = false;
	// object for synchronizing around heartbeat processing
	private Object sipProxyRegHeartbeatLock = new Object();

	// flag on whether or not we've been stopped - no new requests after
	// that point will be honored
	private boolean stopped = false;

	// to record if we shut down SIP Telephony - means we are waiting for proxy
	// to return
	private boolean sipStoppedDueToRegistrarFailure = false;
	/**
	 * sipActive and sipStarted change only under sipProxyRegHeartbeatLock, and getSipActive reads
	 * sipActive under the same lock. sipStarted becomes true only after the first successful
	 * heartbeat response. Telephony is enabled at that point, not when sipAvailable runs.
	 */
	private boolean sipActive = false;
	private boolean sipStarted = false;

	/**
	 * This is used as the heartbeat timer's info, so timeout() can tell this manager's heartbeat
	 * timer apart from any other Integer-tagged timer on the same session.
	 */
	private int hCode;

	// timestamp when last heartbeat event happened
	private long timestampLastHeartbeatEvent;

	/**
	 * Every successful heartbeat response resets this to zero. REGISTER error responses and ticks
	 * that find a request still unanswered both increment it. It is read and written under
	 * sipProxyRegHeartbeatLock.
	 */
	private long consecutiveHeartbeatFailures = 0;

	// singleton instance of ConferenceManager
	private static ConferenceManager s_conferenceManager = new ConferenceManager();
	/**
	 * This is static and shared. setTelephonyService sets it, and it is read without
	 * synchronization. disposeConference with disposeCompletely and doCancel both need it to be
	 * set.
	 */
	private static TelephonyService s_telephonyService = null;

	/**
	 * Constructor.
	 */
	public ConferenceManager() {

		// The ConferenceManager is the container for ConferenceInstance

		// we do have concurrent access for things such as create, dispose,
		// creation of new CallInstance, removal of CallInstance because
		// of call teardown, BYE from Proxy for one CallInstance or another,
		// etc.

		idToConferenceMap = Collections.synchronizedMap(new HashMap<String, ConferenceInstance>());
		placeToConferenceMap = Collections.synchronizedMap(new HashMap<String, ConferenceInstance>());
		confUriToConferenceMap = Collections.synchronizedMap(new HashMap<String, ConferenceInstance>());
		confUserNameToConferenceMap = Collections.synchronizedMap(new HashMap<String, ConferenceInstance>());
		externalCallIdToConferenceMap = Collections.synchronizedMap(new HashMap<String, ConferenceInstance>());

		// get our hash code for certain timer operations
		hCode = this.hashCode();
	}

	/**
	 * Get the sole singleton instance of ConferenceManager.
	 * 
	 * @return ConferenceManager, the ConferenceManager singleton
	 */
	public static final ConferenceManager getInstance() {
		// The instance is created eagerly in the static initialiser.
		return s_conferenceManager;
	}

	public static TelephonyService getTelephonyService() {
		return s_telephonyService;
	}

	public static void setTelephonyService(TelephonyService ts) {
		s_telephonyService = ts;
	}

	/**
	 * Queries whether or not we are currently in active communication with a SIP proxy
	 * 
	 * @return boolean, true if currently active with proxy.
	 */
	public boolean getSipActive() {
		synchronized (sipProxyRegHeartbeatLock) {
			return sipActive;
		}
	}

	/**
	 * callback to indicate that SIP has been started, and enables us to start SIP Proxy heartbeat if necessary.
	 */
	public void sipAvailable() {

		// get heartbeat time value from system property
		try {
			String propVal = System.getProperty("SIP_PROXY_REGISTRAR_HEARTBEAT"); //$NON-NLS-1$
			if (propVal != null) {
				int tmpSipProxyRegHeartbeatTime = Integer.parseInt(propVal);
				if (tmpSipProxyRegHeartbeatTime > 0) {
					// A positive value below 36 is raised to 36, and the adder becomes half the
					// result: a setting of 20 gives a 36-second interval and an 18-second adder.
					// Zero disables the heartbeat and leaves the adder as it was. A negative value
					// is ignored. A non-integer throws, and the catch below falls back to 60
					// seconds.
					if (tmpSipProxyRegHeartbeatTime < MINIMUM_SIP_PR_HEARTBEAT_TIME) {
						tmpSipProxyRegHeartbeatTime = MINIMUM_SIP_PR_HEARTBEAT_TIME;
					}
					this.sipProxyRegHeartbeatTime = tmpSipProxyRegHeartbeatTime;
					sipProxyRegHeartbeatAdder = sipProxyRegHeartbeatTime / 2;
				} else if (tmpSipProxyRegHeartbeatTime == 0) {
					// this value means "do not enable heartbeat"
					sipProxyRegHeartbeatTime = 0;
				}
			}
		} catch (Exception ex) {
			sipProxyRegHeartbeatTime = DEFAULT_SIP_PR_HEARTBEAT_TIME;
			sipProxyRegHeartbeatAdder = sipProxyRegHeartbeatTime / 2;
			logger.logp(Level.SEVERE, CNAME, "sipAvailable", ex.getMessage(), ex); //$NON-NLS-1$
		}

		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, "ConferenceManager", "sipAvailable", //$NON-NLS-1$ //$NON-NLS-2$
																	"Proxy/Registrar heartbeat time is  " + sipProxyRegHeartbeatTime); //$NON-NLS-1$
		}

		// get failure limit value from system property
		try {
			// Zero or a negative value falls back to 3. A non-integer also falls back to 3 and is
			// logged.
			String propVal = System.getProperty("SIP_PROXY_REGISTRAR_HEARTBEAT_FAILURE_LIMIT"); //$NON-NLS-1$
			if (propVal != null) {
				int tmpSipProxyRegHeartbeatFailureLimit = Integer.parseInt(propVal);
				if (tmpSipProxyRegHeartbeatFailureLimit > 0) {
					sipProxyRegHeartbeatFailureLimit = tmpSipProxyRegHeartbeatFailureLimit;
				} else {
					sipProxyRegHeartbeatFailureLimit = DEFAULT_SIP_PR_HEARTBEAT_FAILURE_LIMIT;
				}
			}
		} catch (Exception ex) {
			sipProxyRegHeartbeatFailureLimit = DEFAULT_SIP_PR_HEARTBEAT_FAILURE_LIMIT;
			logger.logp(Level.SEVERE, CNAME, "sipAvailable", ex.getMessage(), ex); //$NON-NLS-1$
		}

		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, "ConferenceManager", "sipAvailable", //$NON-NLS-1$ //$NON-NLS-2$
																	"Proxy/Registrar heartbeat failure limit is  " + sipProxyRegHeartbeatFailureLimit); //$NON-NLS-1$
		}

		// The heartbeat starts here only if setSipProxyUri was called before this method and the
		// interval is not zero. Setting the proxy URI later does not start it.
		if (sipProxyUri != null) {
			// we have a proxy URI, need to start SIP Proxy Registration timer
			if (sipProxyRegHeartbeatTime > 0) {
				startProxyRegHeartbeat();
			}
		}

		// generate encryption key via secret key provider if appropriate
		String encType = System.getProperty("ST_ENCRYPTION_TYPE"); //$NON-NLS-1$
		if (encType != null) {
			try {
				// A key generation failure is only logged; startup continues.
				KeyGenerator.generateKey(encType);
			} catch (Exception ex) {
				logger.logp(Level.SEVERE, CNAME, "sipAvailable", ex.getMessage(), ex); //$NON-NLS-1$
			}
		}

		// get timeout value from system property
		try {
			String propVal = System.getProperty("EXTERNAL_SIP_INBOUND_TRUNK_INVITE_TIMEOUT"); //$NON-NLS-1$
			if (propVal != null) {
				int tmpTimeout = Integer.parseInt(propVal);
				// Zero is accepted. A negative value keeps the current setting. A non-integer
				// resets the timeout to 60 seconds.
				if (tmpTimeout >= 0) {
					externalInviteTimeoutSeconds = tmpTimeout;
				}
			}
		} catch (Exception ex) {
			externalInviteTimeoutSeconds = DEFAULT_EXTERNAL_INVITE_TIMEOUT;
			logger.logp(Level.SEVERE, CNAME, "sipAvailable", ex.getMessage(), ex); //$NON-NLS-1$
		}

		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, "ConferenceManager", "sipAvailable", //$NON-NLS-1$ //$NON-NLS-2$
																	"SIP Inbound INVITE timeout is  " + externalInviteTimeoutSeconds + " seconds"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Halt all activity, called when Conferencing Service is stopped
	 * 
	 */
	public void stop() {

		// stop() runs only once, because stopped is never cleared. Conferences are disposed
		// completely before the heartbeat stops.
		if (!stopped) {
			stopped = true;

			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, "ConferenceManager", "stop", "Stop request received"); //$NON-NLS-1$ //$NON-NLS-2$
			}

			// issue dispose request to all conferences
			disposeAllConferences();

			// stop heartbeat timer
			stopProxyRegHeartbeat();
		}
	}

	/**
	 * Get the currently configured outbound proxy host setting.
	 * 
	 * @return URI, the current outbound proxy setting
	 */
	public URI getSipProxyUri() {
		return sipProxyUri;
	}

	/**
	 * Set the sip proxy URI.
	 * 
	 * @param uri
	 *          URI to the SIP proxy
	 */
	public void setSipProxyUri(URI uri) {
		this.sipProxyUri = uri;

		// A null URI stops the heartbeat, but a non-null URI does not start one; only sipAvailable
		// does.
		if (uri == null) {
			// stop SIP Proxy/Registrar heartbeat
			stopProxyRegHeartbeat();
		}
	}

	/**
	 * Get the sip registrar URI.
	 * 
	 * @return String, currently configured the sip registrar URI
	 */
	public String getSipProxyRegistrarURI() {
		return sipProxyRegUri;
	}

	/**
	 * Set the sip registrar URI.
	 * 
	 * @param uri
	 *          URI to the SIP registrar
	 */
	public void setSipProxyRegistrarURI(String uri) {
		this.sipProxyRegUri = uri;
	}

	/**
	 * Sets address plus port for this entity
	 * 
	 */
	public void setContactAddress(String contactAddress) {
		this.contactAddress = contactAddress;
	}

	/**
	 * gets address plus port plus transport for this entity
	 */
	public String getContactAddressWithTransport() {
		return contactAddressWithTransport;
	}

	/**
	 * sets address plus port plus transport for this entity
	 * 
	 */
	public void setContactAddressWithTransport(String contactAddressWithTransport) {
		this.contactAddressWithTransport = contactAddressWithTransport;
	}

	/**
	 * Get the sip scheme to use, "sip" or "sips".
	 * 
	 * @return URI scheme, sip|sips
	 */
	public String getSipScheme() {
		return sipScheme;
	}

	/**
	 * Set the sip scheme to use, "sip" or "sips"
	 * 
	 * @param s
	 *          URI scheme, sip|sips
	 */
	public void setSipScheme(String s) {
		sipScheme = s;
	}

	public void setSipUserName(String userName) {
		sipUserName = userName;
	}

	/**
	 * Return the Timer manager
	 * 
	 */
	public TimerManager getTimerManager() {
		return timerManager;
	}

	/**
	 * Set the Timer Manager
	 * 
	 */
	public void setTimerManager(TimerManager timerManager) {
		this.timerManager = timerManager;
	}

	/**
	 * get TimerService for SIP to use
	 */
	public TimerService getSipTimerService() {
		return sipTimerService;
	}

	/**
	 * set TimerService for SIP to use
	 */
	public void setSipTimerService(TimerService sipTimerService) {
		this.sipTimerService = sipTimerService;
	}

	/**
	 * Get the SIP Factory
	 * 
	 */
	public SipFactory getSipFactory() {
		return sipFactory;
	}

	/**
	 * Set the SIP Factory
	 * 
	 */
	public void setSipFactory(SipFactory sipFactory) {
		this.sipFactory = sipFactory;
		// The factory is also passed to SipUriComparator's static setter.
		SipUriComparator.setSipFactory(sipFactory);
	}

	public int getSipExternalInviteTimeout() {
		return externalInviteTimeoutSeconds;
	}

	public ConferenceInstance getConferenceInstanceForExternalCallId(String callId) {
		return externalCallIdToConferenceMap.get(callId);
	}

	public ConferenceInstance removeConferenceInstanceForExternalCallId(String callId) {
		ConferenceInstance ci = null;
		ci = externalCallIdToConferenceMap.remove(callId);
		if (ci != null && logger.isLoggable(Level.FINER)) {
			logger.logp(Level.FINER, "ConferenceManager", "removeConferenceInstanceForExternalCallId", //$NON-NLS-1$ //$NON-NLS-2$
																	"Removed ExternalConference with callId " + callId); //$NON-NLS-1$
			if (ci != null) {
				conferenceLogger.logp(Level.FINER, "ConferenceManager", "removeConferenceInstanceForExternalCallId", //$NON-NLS-1$ //$NON-NLS-2$
																		"Removed ExternalConference with callId " + callId, ConferenceLog.formatArg(ci)); //$NON-NLS-1$
			}
		}
		return ci;
	}

	public void addConferenceInstanceForExternalCallId(String callId, ConferenceInstance ci) {
		externalCallIdToConferenceMap.put(callId, ci);
	}

	/**
	 * creates and registers a ConferenceInstance for the passed conference data
	 * 
	 */
	public ConferenceInstance createConference(String communityId, String placeId, String moderatorId, String conferenceId, boolean isMediaFlag, String roomId) {

		// The conference id is written to the application session attribute before the instance
		// goes into the maps, and getInstanceForApplicationSession finds conferences through that
		// attribute. A second conference with the same place id, normalized URI or user name
		// replaces the earlier map entry without notice.
		ConferenceInstance conf = new ConferenceInstance(communityId, placeId, moderatorId, conferenceId, isMediaFlag, roomId);

		// now that we know the confid, marry it to the SipApplicationSession
		conf.getSipApplicationSession().setAttribute(SIP_APPSESSION_CONF_ID_ATTR, conferenceId);

		// The maps are updated one after another. Each put is atomic, but the group is not, so a
		// concurrent lookup can find the conference by id before it can be found by place or URI.
		idToConferenceMap.put(conferenceId, conf);
		placeToConferenceMap.put(placeId, conf);
		// hashmap will hold the reference to the normalized Uri
		confUriToConferenceMap.put(DefaultConference.normalizeUri(conf.getUri()), conf);
		// Only a URI containing '@' yields a user name. Without one, getInstanceForMessage cannot
		// find the conference by user name.
		String confUserName = getUserNameFromUri(conf.getUri());
		if (confUserName != null) {
			if (logger.isLoggable(Level.FINEST)) {
				logger.logp(Level.FINEST, "ConferenceManager", "createConference", //$NON-NLS-1$ //$NON-NLS-2$
																		"ConferenceManager adding entry for confUserName " + confUserName + ", instance is " + conf); //$NON-NLS-1$ //$NON-NLS-2$
				conferenceLogger.logp(Level.FINEST, "ConferenceManager", "createConference", //$NON-NLS-1$ //$NON-NLS-2$
																		"ConferenceManager adding entry for confUserName " + confUserName + ", instance is " + conf, ConferenceLog.formatArg(placeId)); //$NON-NLS-1$ //$NON-NLS-2$
			}
			confUserNameToConferenceMap.put(confUserName, conf);
		}

		if (logger.isLoggable(Level.FINEST)) {
			logger.logp(Level.FINEST, "ConferenceManager", "createConference", //$NON-NLS-1$ //$NON-NLS-2$
																	"Instance created for conferenceUri " + conf.getUri() + " is " + conf); //$NON-NLS-1$ //$NON-NLS-2$
			conferenceLogger.logp(Level.FINEST, "ConferenceManager", "createConference", //$NON-NLS-1$ //$NON-NLS-2$
																	"Instance created for conferenceUri " + conf.getUri() + " is " + conf, ConferenceLog.formatArg(placeId)); //$NON-NLS-1$ //$NON-NLS-2$
		}

		return conf;
	}

	/**
	 * dispose of all conferences
	 * 
	 */
	private void disposeAllConferences() {

		// get all confids into an array, so we aren't trying to iterate and
		// remove from iterator at the same time
		ArrayList<String> confIdArray = new ArrayList<String>(); // <String>

		// The keys are copied because disposeConference removes each entry from idToConferenceMap,
		// and that removal would break an iteration over the live key set.
		for (Object conferenceId: idToConferenceMap.keySet()) {
			confIdArray.add((String) conferenceId);
		}

		for (int i = 0; i < confIdArray.size(); i++) {
			String confid = confIdArray.get(i);
			try {
				// Each conference is disposed completely, so its place is also cleaned up through
				// the telephony service. If one conference fails, the failure is logged and the
				// rest are still disposed.
				disposeConference(confid, null, true);
			} catch (Exception e) {
				logger.logp(Level.SEVERE, CNAME, "disposeAllConferences", e.getMessage(), e); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Method called when a ConferenceService is closed (Conference creator hangs up, etc) disposeCompletely boolean value indicates whether we want to completely remove all
	 * resources, including place in CSS, or just do a non-creator hangup
	 * 
	 */
	public void disposeConference(ConferenceService conference, String conferenceId, boolean disposeCompletely) {

		if (logger.isLoggable(Level.FINER)) {
			logger.logp(Level.FINER, "disposeConference", CNAME, "Disposing conference for ConferenceService " + //$NON-NLS-1$ //$NON-NLS-2$
																	conference + " with ConferenceId " + conferenceId + ", disposeCompletely=" + disposeCompletely); //$NON-NLS-1$ //$NON-NLS-2$
		}

		ConferenceInstance ci = null;
		IConferenceServiceManager confMgr = ConferenceInstance.getServiceManager();
		if (confMgr != null) {
			// The stored key combines the provider id with the conference id, so callers holding a
			// ConferenceService must go through this overload. When there is no service manager,
			// nothing is disposed.
			String usingThisConfId = confMgr.encodeProviderIdIntoConferenceId(conference, conferenceId);
			ci = idToConferenceMap.get(usingThisConfId);
			if (ci != null) {
				conferenceLogger.logp(Level.FINER, CNAME, "disposeConference", "Disposing conference for ConferenceService " + //$NON-NLS-1$ //$NON-NLS-2$
																		conference + " with ConferenceId " + conferenceId + ", disposeCompletely=" + disposeCompletely, ConferenceLog.formatArg(ci)); //$NON-NLS-1$ //$NON-NLS-2$
			}

			// call the dispose routine, using the composed confid
			disposeConference(usingThisConfId, null, disposeCompletely);
		}
	}

	/**
	 * Method called when a ConferenceService is closed (Conference creator hangs up, etc)
	 * 
	 */
	public void disposeConference(String conferenceId) {
		disposeConference(conferenceId, null, false);
	}

	/**
	 * Method called when a ConferenceService is closed (Conference creator hangs up, etc) or directly to dispose of a stale conference disposeCompletely boolean value indicates whether we want
	 * to completely remove all resources, including place in CSS
	 * 
	 */
	public void disposeConference(String conferenceId, String placeId, boolean disposeCompletely) {

		ConferenceInstance ci = idToConferenceMap.get(conferenceId);

		if (logger.isLoggable(Level.FINER)) {
			logger.logp(Level.FINER, "disposeConference", CNAME, "Disposing conference with ConferenceId " + conferenceId + ", disposeCompletely=" + disposeCompletely); //$NON-NLS-1$ //$NON-NLS-2$
			if (ci != null) {
				conferenceLogger.logp(Level.FINER, CNAME, "disposeConference", "Disposing conference with ConferenceId " + conferenceId + ", disposeCompletely=" + disposeCompletely, ConferenceLog.formatArg(ci)); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}

		if (ci != null) {
			// set placeId in case its needed below
			if (placeId == null) {
				// The place id falls back to the instance's own, so a caller may pass null. The
				// maps are always cleared using the instance's place id, not the argument.
				placeId = ci.getPlaceId();
			}

			// keep local reference to app session
			SipApplicationSession appSession = ci.getSipApplicationSession();

			// The conference is ended while it is still registered in the maps. Its map entries
			// and its application session are removed only afterwards.
			ci.endConference(true);

			placeToConferenceMap.remove(ci.getPlaceId());
			confUriToConferenceMap.remove(DefaultConference.normalizeUri(ci.getUri()));
			idToConferenceMap.remove(conferenceId);
			String confUserName = getUserNameFromUri(ci.getUri());
			if (confUserName != null) {
				if (logger.isLoggable(Level.FINEST)) {
					logger.logp(Level.FINEST, CNAME, "disposeConference", //$NON-NLS-1$
							"ConferenceManager disposing entry for confUserName " + confUserName); //$NON-NLS-1$
					conferenceLogger.logp(Level.FINEST, CNAME, "disposeConference", //$NON-NLS-1$
							"ConferenceManager disposing entry for confUserName " + confUserName, ConferenceLog.formatArg(ci)); //$NON-NLS-1$
				}
				confUserNameToConferenceMap.remove(confUserName);
			}
			// get rid of the SipApplicationSession for this conference
			cleanupAppSession(appSession);

		} else {
			if (logger.isLoggable(Level.FINEST)) {
				logger.logp(Level.FINEST, "disposeConference", CNAME, "Cannot find conferenceInstance for conference with ID " + conferenceId); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}

		// if true, we have to throw the conference away completely
		// this is normally because the conference creator has closed
		// the conference
		if (disposeCompletely) {

			if (placeId != null) {
				// When no instance was found but a place id was passed, the place is still cleaned
				// up. s_telephonyService must be set by this point.
				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, "disposeConference", CNAME, "Cleaning up place for conference with ID " + conferenceId); //$NON-NLS-1$ //$NON-NLS-2$
				}

				// tell CSS to close the place for us
				s_telephonyService.cleanUpPlace(placeId);
			} else {
				if (logger.isLoggable(Level.FINEST)) {
					logger.logp(Level.FINEST, CNAME, "disposeConference", "ConferenceManager disposing entry for conferenceId " + conferenceId + " cannot dispose place because placeId null"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					conferenceLogger.logp(Level.FINEST, CNAME, "disposeConference", "ConferenceManager disposing entry for conferenceId " + conferenceId + " cannot dispose place because placeId null", ConferenceLog.formatArg(ci)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}
			}
		}
	}

	/**
	 * invalidate the sub-sessions and timers of the SIP Application Session, then the session itself
	 * 
	 */
	public void cleanupAppSession(SipApplicationSession appSession) {

		if (appSession != null) {
			if (logger.isLoggable(Level.FINEST)) {
				logger.logp(Level.FINEST, CNAME, "cleanupAppSession", "Cleaning up sip application session with id " + appSession.getId()); //$NON-NLS-1$ //$NON-NLS-2$
			}

			// get all sub-sessions for the application session, and if
			// they are SipSessions, then invalidate them
			try {
				// Cleanup runs in a fixed order: SIP sub-sessions, then timers, then the
				// application session itself. An IllegalStateException means the session or
				// sub-session is already invalid. It is ignored, so the remaining steps still run.
				Iterator<?> it = appSession.getSessions();
				Object session = null;
				while (it.hasNext()) {
					session = it.next();
					if (session instanceof SipSession) {
						SipSession subSession = (SipSession) session;
						try {
							subSession.invalidate();
						} catch (IllegalStateException ios) {
							// do nothing
						}
					}
				}
			} catch (IllegalStateException ios) {
				// do nothing
			} catch (Exception e) {
				logger.logp(Level.SEVERE, CNAME, "cleanupAppSession", e.getMessage(), e); //$NON-NLS-1$
			}

			// get any outstanding timers for the application session
			// and cancel them all
			try {
				// Every timer on the session is cancelled, including the heartbeat timer when this
				// is the manager's own session. A failing cancel is logged and the loop continues.
				Collection<?> timers = appSession.getTimers();
				for (Iterator<?> it = timers.iterator(); it.hasNext();) {
					ServletTimer timer = (ServletTimer) it.next();
					try {
						timer.cancel();
					} catch (Exception e) {
						logger.logp(Level.SEVERE, CNAME, "cleanupAppSession", e.getMessage(), e); //$NON-NLS-1$
					}
				}
			} catch (IllegalStateException ios) {
				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, CNAME, "cleanupAppSession", "IllegalStateException cleaning up Application Session " + appSession); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}

			// now invalidate the application session
			try {
				appSession.invalidate();
			} catch (IllegalStateException ios) {
				// do nothing
			} catch (Exception e) {
				logger.logp(Level.SEVERE, CNAME, "cleanupAppSession", e.getMessage(), e); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Updates references to ConferenceService for the old ConferenceId to use the new ConferenceId. This is required in order to handle the case where the ConferenceId changed since we
	 * first created the ConferenceInstance and we get an updated ConferenceId
	 * 
	 */
	protected boolean updateServiceProviderIdForConference(String oldConferenceId, String newConferenceId) {
		boolean updated = false;
		// attempt to retrieve ConferenceInstance for old conferenceId
		ConferenceInstance ci = idToConferenceMap.get(oldConferenceId);
		if (ci != null) {
			// if found, replace with New conferenceId
			idToConferenceMap.remove(oldConferenceId);
			// Only the id map is rekeyed. The place, URI and user-name maps use other keys and
			// keep pointing at the same instance. When nothing is registered under the old id,
			// nothing changes and false is returned.
			idToConferenceMap.put(newConferenceId, ci);
			updated = true;
			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, "ConferenceManager", "updateServiceProviderIdForConference", //$NON-NLS-1$ //$NON-NLS-2$
																		"Replaced old conferenceId  " + oldConferenceId + " with new conferenceId " + newConferenceId); //$NON-NLS-1$ //$NON-NLS-2$
			}
		} else {
			// if old id does not have instance for it, then update cannot
			// be performed
			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, "ConferenceManager", "updateServiceProviderIdForConference", //$NON-NLS-1$ //$NON-NLS-2$
																		"could not find instance for ConferenceId " + oldConferenceId); //$NON-NLS-1$
			}
		}

		return updated;
	}

	/**
	 * returns a ConferenceInstance for the passed conferenceID
	 * 
	 * @param id
	 *          the conferenceID
	 */
	public ConferenceInstance getInstanceForConferenceId(String id) {
		ConferenceInstance instance = null;
		if (id != null) {
			instance = idToConferenceMap.get(id);
		}
		return instance;
	}

	/**
	 * returns a ConferenceInstance for the passed place ID
	 * 
	 * @param placeId
	 *          the place ID
	 */
	public ConferenceInstance getInstanceForPlaceId(String placeId) {
		ConferenceInstance instance = null;
		if (placeId != null) {
			instance = placeToConferenceMap.get(placeId);
		}
		return instance;
	}

	/**
	 * returns a ConferenceInstance for the passed conference URI
	 * 
	 * @param conferenceUri
	 * 
	 * @return ConferenceInstance, ConferenceInstance for the given conference URI, or null if not found
	 */
	public ConferenceInstance getInstanceForConferenceUri(String conferenceUri) {
		ConferenceInstance instance = null;
		if (conferenceUri != null) {
			instance = confUriToConferenceMap.get(DefaultConference.normalizeUri(conferenceUri));
		}
		return instance;
	}

	/**
	 * Check to see if the passed SipApplicationSession is used by any ConferenceInstance.
	 * 
	 * @param sessId
	 *          String representing the application session id being searched for
	 * 
	 * @return boolean, true if the passed value matched any application session id
	 */
	public boolean containsApplicationSession(String sessId) {
		boolean found = false;
		if (sessId != null) {
			// The manager's heartbeat session counts as in use. So does the originating session of
			// an external conference that is still waiting for its INVITE answer.
			if (sipAppSession != null && sessId.equals(sipAppSession.getId())) {
				logger.logp(Level.FINEST, CNAME, "containsApplicationSession", //$NON-NLS-1$
																		"Checking SIP app session for Proxy registrar with id " + sessId); //$NON-NLS-1$
				found = true;
			} else {
				Collection<ConferenceInstance> confInstances = getConferences();
				for (Iterator<ConferenceInstance> it = confInstances.iterator(); it.hasNext() && !found;) {
					ConferenceInstance ci = it.next();
					SipApplicationSession appSess = ci.getSipApplicationSession();
					if (appSess != null) {
						if (sessId.equals(appSess.getId())) {
							logger.logp(Level.FINEST, CNAME, "containsApplicationSession", //$NON-NLS-1$
																					"Conference instance sip session found " + sessId); //$NON-NLS-1$
							found = true;
						} else {
							// this could be an ExternalConference instance if we
							// were waiting on SIP INVITE 200 OK and Client sent
							// us a CANCEL in response
							ExternalConference extConf = ci.getExternalConference();
							if (extConf != null) {
								SipApplicationSession origAppSession = extConf.getOriginatingSipApplicationSession();
								if (origAppSession != null) {
									if (sessId.equals(origAppSession.getId())) {
										found = true;
										if (logger.isLoggable(Level.FINER)) {
											logger.logp(Level.FINER, "ConferenceManager", "containsApplicationSession", //$NON-NLS-1$ //$NON-NLS-2$
																									"Found id in originating request in ExternalConference " + extConf); //$NON-NLS-1$
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return found;
	}

	/**
	 * retrieves the appropriate ConferenceInstance from the SipApplicationSession
	 */
	protected ConferenceInstance getInstanceForApplicationSession(SipApplicationSession appSession) {
		ConferenceInstance instance = null;
		if (appSession != null) {
			try {
				// An invalidated session throws IllegalStateException, which is treated as "no
				// conference".
				String confId = (String) appSession.getAttribute(SIP_APPSESSION_CONF_ID_ATTR);
				if (confId != null) {
					instance = idToConferenceMap.get(confId);
				}
			} catch (IllegalStateException ios) {
				instance = null;
			} catch (Exception e) {
				logger.logp(Level.SEVERE, CNAME, "getInstanceForApplicationSession", e.getMessage(), e); //$NON-NLS-1$
			}
		}

		return instance;
	}

	/**
	 * Parse out the User Name from the entire URI
	 */
	protected String getUserNameFromUri(String uri) {
		String userName = null;

		// A null uri throws NullPointerException. "sip:alice@host" gives "alice".
		// "alice@host:5060" gives "alice", because its only colon comes after the '@'. "@host" and
		// "host" give null, since the '@' must be at index 1 or later.
		int atIndex = uri.indexOf('@');
		if (atIndex > 0) {
			// see if we have a leading scheme
			int colonIndex = uri.indexOf(':');
			if (colonIndex > 0 && colonIndex < atIndex) {
				userName = uri.substring(colonIndex + 1, atIndex);
			} else {
				userName = uri.substring(0, atIndex);
			}
		}

		return userName;
	}

	/**
	 * Parse out the User Name from the address object
	 */
	String getUserNameFromUri(Address addr) {
		String userName = null;
		URI uri = addr.getURI();
		// Any URI that is not a SIP URI is assumed to be a tel URL; any other URI type throws
		// ClassCastException.
		if (uri.isSipURI()) {
			userName = ((SipURI) uri).getUser();
		} else {
			userName = ((TelURL) uri).getPhoneNumber();
		}
		return userName;
	}

	/**
	 * Parse out the Host from the address object
	 */
	String getHostFromUri(Address addr) {
		String host = null;
		URI uri = addr.getURI();
		if (uri.isSipURI()) {
			host = ((SipURI) uri).getHost();
		}
		return host;
	}

	/**
	 * parse out any parameter present in the given uri for the given key
	 * 
	 * @param addr
	 *          The Address we are looking to interrogate
	 * @param key
	 *          the parameter to retrieve from the URI
	 * 
	 * @return String, the matching parameter value, or null if not present.
	 */
	protected static String getParameter(Address addr, String key) {
		String value = null;

		if (addr != null) {
			URI uri = addr.getURI();
			if (uri != null) {
				// Returns null for a null address, a null URI, or a URI that is neither a SIP URI
				// nor a tel URL.
				if (uri instanceof SipURI) {
					SipURI sipUri = (SipURI) uri;
					value = sipUri.getParameter(key);
				} else if (uri instanceof TelURL) {
					TelURL telUri = (TelURL) uri;
					value = telUri.getParameter(key);
				}
			}
		}
		return value;
	}

	/**
	 * retrieves the appropriate ConferenceInstance for a given SipServletMessage
	 */
	protected ConferenceInstance getInstanceForMessage(SipServletMessage smsg) {
		ConferenceInstance instance = null;

		// first attempt to get client from place id
		// this approach works for a client side request
		String userName = null;
		String placeId = null;
		Address fromAdd = smsg.getFrom();
		// Lookup order: placeid on From, then placeid on To. Next comes the To user name if it
		// starts with "stcf", otherwise the From user name. Last comes the Call-ID of an external
		// call.
		placeId = getParameter(fromAdd, SIP_URI_PARAM_PLACE_ID);

		if (placeId == null) {
			// must be a server side request - try to get id from To Uri
			placeId = getParameter(smsg.getTo(), SIP_URI_PARAM_PLACE_ID);
		}

		if (logger.isLoggable(Level.FINER)) {
			logger.logp(Level.FINER, "ConferenceManager", "getInstanceForMessage", //$NON-NLS-1$ //$NON-NLS-2$
																	"PlaceId retrieved from From URI is " + placeId); //$NON-NLS-1$
		}
		// A place id decides on its own. When one is present but matches no conference, the
		// user-name and Call-ID lookups are not tried.
		if (placeId != null) {
			instance = getInstanceForPlaceId(placeId);
			if (logger.isLoggable(Level.FINER)) {
				logger.logp(Level.FINER, "ConferenceManager", "getInstanceForMessage", //$NON-NLS-1$ //$NON-NLS-2$
																		"Retrieved ConferenceInstance using placeid=" + placeId + "  from SipServletMessage. ConferenceInstance is " + instance); //$NON-NLS-1$ //$NON-NLS-2$
			}
		} else {

			// If this is a server side request, want to try to get the
			// conference creator's user name so we can use it
			// to look up the conference and get the state

			// 1st see if we have a user name in the To - this will be the case
			// for our OPTIONS querying the client
			userName = getUserNameFromUri(smsg.getTo());
			// next, if it starts with "stcf", then we have a conference ID
			if (userName == null || !userName.startsWith("stcf")) { //$NON-NLS-1$
				// otherwise try getting it from the user name in the from URI
				// - this will be the case for an INVITE from the client to
				// join a conference
				userName = getUserNameFromUri(smsg.getFrom());
			}

			if (logger.isLoggable(Level.FINER)) {
				logger.logp(Level.FINER, "ConferenceManager", "getInstanceForMessage", //$NON-NLS-1$ //$NON-NLS-2$
																		"confUserName retrieved from message is " + userName); //$NON-NLS-1$
			}
			if (userName != null) {
				instance = confUserNameToConferenceMap.get(userName);
				if (logger.isLoggable(Level.FINER) && instance != null) {
					logger.logp(Level.FINER, "ConferenceManager", "getInstanceForMessage", //$NON-NLS-1$ //$NON-NLS-2$
																			"Retrieved ConferenceInstance with conferenceId " + instance.getId() + " using userName from SipServletMessage"); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}

			if (instance == null) {
				instance = getConferenceInstanceForExternalCallId(smsg.getCallId());
				if (logger.isLoggable(Level.FINER)) {
					if (instance != null) {
						logger.logp(Level.FINER, "ConferenceManager", "getInstanceForMessage", //$NON-NLS-1$ //$NON-NLS-2$
																				"Retrieved ConferenceInstance with external CallId"); //$NON-NLS-1$
					} else {
						logger.logp(Level.FINER, "ConferenceManager", "getInstanceForMessage", //$NON-NLS-1$ //$NON-NLS-2$
																				"Unable to retrieve ConferenceInstance from SipServletMessage"); //$NON-NLS-1$
					}
				}
			}
		}

		return instance;
	}

	/**
	 * retrieves the appropriate ConferenceState for a given SipServletMessage
	 */
	protected ConferenceState getStateForMessage(SipServletMessage smsg) {
		ConferenceState state = null;

		ConferenceInstance ci = getInstanceForMessage(smsg);

		if (logger.isLoggable(Level.FINER)) {
			logger.logp(Level.FINER, "ConferenceManager", "getStateForMessage", "instance is " + ci); //$NON-NLS-1$ //$NON-NLS-2$
		}

		if (ci != null) {
			// A REGISTER response for a conference goes to that conference's proxy state, whatever
			// its headers carry.
			if (smsg instanceof SipServletResponse && smsg.getMethod().equals("REGISTER")) { //$NON-NLS-1$
				if (logger.isLoggable(Level.FINER)) {
					logger.logp(Level.FINER, "ConferenceManager", "getStateForMessage", "processing REGISTER response"); //$NON-NLS-1$ //$NON-NLS-2$
				}
				state = ci.getProxyState();
			} else {
				if (logger.isLoggable(Level.FINER)) {
					logger.logp(Level.FINER, "ConferenceManager", "getStateForMessage", "not processing REGISTER response"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}

				String placeId = null;
				Address matchAdd = smsg.getFrom();

				placeId = getParameter(matchAdd, SIP_URI_PARAM_PLACE_ID);
				// matchAdd follows whichever header carried the place id, so the endpoint
				// parameter below is read from that same header.
				if (placeId == null) {
					// must be a server side request - try to get id from To Uri
					placeId = getParameter(smsg.getTo(), SIP_URI_PARAM_PLACE_ID);
					matchAdd = smsg.getTo();
				}

				if (logger.isLoggable(Level.FINER)) {
					logger.logp(Level.FINER, "ConferenceManager", "getStateForMessage", "placeId extracted from message is " + placeId); //$NON-NLS-1$ //$NON-NLS-2$
				}
				if (placeId != null) {
					String callId = smsg.getCallId();
					// The MCU-side Call-ID is tried first, then the client-side one.
					UAContext uaContext = ci.getContextForCallId(callId);
					if (uaContext != null) {
						if (logger.isLoggable(Level.FINER)) {
							logger.logp(Level.FINER, "ConferenceManager", "getStateForMessage", //$NON-NLS-1$ //$NON-NLS-2$
																					"UAContext for MCU CallId " + callId + " is " + uaContext); //$NON-NLS-1$ //$NON-NLS-2$
						}
					} else {
						uaContext = ci.getContextForClientCallId(callId);
						if (logger.isLoggable(Level.FINER)) {
							logger.logp(Level.FINER, "ConferenceManager", "getStateForMessage", //$NON-NLS-1$ //$NON-NLS-2$
																					"UAContext for Client CallId " + callId + " is " + uaContext); //$NON-NLS-1$ //$NON-NLS-2$
						}
					}

					if (uaContext != null) {

						String endpointType = getParameter(matchAdd, SIP_URI_PARAM_ENDPOINT);
						// Request was sent by Sametime client or sent to Sametime client
						// if the 'endpoint' parameter is present and contains 'client' value
						// or is present and contains 'trunk' value
						if (logger.isLoggable(Level.FINER)) {
							logger.logp(Level.FINER, "ConferenceManager", "getStateForMessage", //$NON-NLS-1$ //$NON-NLS-2$
																					"endpoint type is " + endpointType + " from source " + matchAdd); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						}
						// Client and trunk endpoints both use the client state. A missing or
						// different endpoint value uses the MCU state.
						if (endpointType != null && (endpointType.equals(SIP_URI_PARAM_ENDPOINT_TYPE_CLIENT) || endpointType.equals(SIP_URI_PARAM_ENDPOINT_TYPE_TRUNK))) {
							state = uaContext.getClientState();
						} else {
							state = uaContext.getMcuState();
						}
					}

					if (logger.isLoggable(Level.FINER)) {
						logger.logp(Level.FINER, "ConferenceManager", "getStateForMessage", "state is " + state); //$NON-NLS-1$ //$NON-NLS-2$
					}
				} else {
					// attempt to get state using Call ID of the message
					// when we do not have a placeId

					String callId = smsg.getCallId();
					// Without a place id, only client Call-IDs are matched, and only a client
					// state can be returned.
					UAContext uaContext = ci.getContextForClientCallId(callId);
					if (logger.isLoggable(Level.FINER)) {
						logger.logp(Level.FINER, "ConferenceManager", "getStateForMessage", //$NON-NLS-1$ //$NON-NLS-2$
																				"UAContext for Client CallId " + callId + " is " + uaContext); //$NON-NLS-1$ //$NON-NLS-2$
					}

					if (uaContext != null) {
						state = uaContext.getClientState();
					}
				}
			}
		}

		return state;
	}

	/**
	 * retrieve all ConferenceInstances in a Collection
	 */
	protected Collection<ConferenceInstance> getConferences() {
		// live view of the current conferences

		Collection<ConferenceInstance> confColl = idToConferenceMap.values();

		// This is a live view. Later additions and removals show up in it, and iterating it does
		// not hold the map's lock.
		return confColl;
	}

	/** ------- ACK received, etc ------- **/

	/**
	 * doAck is a Proxy ACK for our 200 OK response
	 * 
	 */
	public boolean doAck(SipServletRequest ack) throws ServletException, IOException {
		boolean processed = false;
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, "ConferenceManager", "doAck", "<<<\n" + ack.toString()); //$NON-NLS-1$ //$NON-NLS-2$
		}

		// After stop(), an ACK is answered 503 and reported as processed. While running, false is
		// returned when no state matches.
		if (!stopped) {
			ConferenceState state = getStateForMessage(ack);
			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, "ConferenceManager", "doAck", "state for message is " + state); //$NON-NLS-1$ //$NON-NLS-2$
			}
			if (state != null) {
				processed = state.doAck(ack);
			}
		} else {
			// we have been stopped, and can't process anything
			sendResponse(ack, SipServletResponse.SC_SERVICE_UNAVAILABLE);
			processed = true;
		}

		return processed;
	}

	/** ------- OPTIONS received, etc ------- **/

	/**
	 * OPTIONS received, etc. Acknowledge success to test success of end to end conectivity.
	 * 
	 */
	public boolean doOptions(SipServletRequest options) throws ServletException, IOException {
		// This starts true, so a stopped manager still reports the OPTIONS as handled after
		// sending its 503. Only a failed 200 returns false.
		boolean processed = true;
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, "ConferenceManager", "doOptions", "<<<\n" + options.toString()); //$NON-NLS-1$ //$NON-NLS-2$
		}

		if (!stopped) {
			// Create an OK response listing the methods we allow

			try {
				SipServletResponse response = options.createResponse(SipServletResponse.SC_OK);
				response.setHeader("Allow", "ACK, BYE, CANCEL, INFO, INVITE, MESSAGE"); //$NON-NLS-1$ //$NON-NLS-2$
				response.send();
				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, CNAME, "doOptions", "Sending OK in response to OPTIONS request>>>>\n" + response.toString()); //$NON-NLS-1$ //$NON-NLS-2$
				}
			} catch (Exception e) {
				logger.logp(Level.SEVERE, CNAME, "doOptions", e.getMessage(), e); //$NON-NLS-1$
				processed = false;
			}
		} else {
			// we have been stopped, and can't process anything
			sendResponse(options, SipServletResponse.SC_SERVICE_UNAVAILABLE);
		}

		return processed;
	}

	/** ------- BYE received, etc ------- **/

	/**
	 * handle a BYE received, passing it to the appropriate state
	 */
	public boolean doBye(SipServletRequest bye) throws ServletException, IOException {
		boolean processed = false;
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, "ConferenceManager", "doBye", "<<<\n" + bye.toString()); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// After stop(), a BYE gets no response here and false is returned.
		if (!stopped) {
			ConferenceState state = getStateForMessage(bye);
			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, "ConferenceManager", "doBye", "state for message is " + state); //$NON-NLS-1$ //$NON-NLS-2$
			}
			if (state != null) {
				processed = state.doBye(bye);
			} else {
				// don't have state context - could be in the case of INBOUND
				// call to external trunk where the caller hangs up before we
				// create UAContext for that INBOUND call. In that case, we'll
				// just respond OK

				try {
					SipServletResponse resp = bye.createResponse(SipServletResponse.SC_OK);
					resp.send();
					processed = true;
					if (logger.isLoggable(Level.FINE)) {
						logger.logp(Level.FINE, CNAME, "doBye", //$NON-NLS-1$
								"Received BYE from " + bye.getFrom().getURI() + " but no state, sending OK anyway\n" + //$NON-NLS-1$ //$NON-NLS-2$
										">>>>\n" + resp.toString()); //$NON-NLS-1$
					}
				} catch (Exception e) {
					logger.logp(Level.SEVERE, CNAME, "doBye", e.getMessage(), e); //$NON-NLS-1$
				}
			}
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, "ConferenceManager", "doBye", "returning " + processed); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}

		return processed;
	}

	/** ------- CANCEL received, etc ------- **/

	/**
	 * doCancel received, passed to the ConferenceInstance for the message if one is found
	 * 
	 */
	public boolean doCancel(SipServletRequest cancel) throws ServletException, IOException {
		boolean processed = false;

		if (!stopped) {
			ConferenceInstance ci = getInstanceForMessage(cancel);
			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, "ConferenceManager", "doCancel", "ConferenceInstance for message is " + ci); //$NON-NLS-1$ //$NON-NLS-2$
			}

			// cover the corner case where we are canceling an already sent
			// TrunkInviteRequest but we haven't yet recorded the Inbound Invite callid
			if (ci == null) {
				// The external conference's name is used as the place id for this lookup.
				ExternalConference ec = getTelephonyService().getExternalConferenceForCallId(cancel.getCallId());
				if (ec != null) {
					ci = ConferenceManager.getInstance().getInstanceForPlaceId(ec.getName());
				}
			}

			if (ci != null) {
				processed = ci.doCancel(cancel);
				// When the conference cannot handle the CANCEL, the CANCEL is answered 503 and
				// counted as processed. When there is no conference at all, false is returned and
				// no response is sent.
				if (!processed) {
					// we couldn't complete the conference for the CANCEL,
					// so respond that the service is unavailable

					sendResponse(cancel, SipServletResponse.SC_SERVICE_UNAVAILABLE);
					processed = true;
				}
			} else {
				// Could not find a ConferenceInstance, so nothing to clean up

				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, "ConferenceManager", "doCancel", "returning false, <<<\n" + cancel.toString()); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}

		} else {
			// we have been stopped, and can't process anything
			sendResponse(cancel, SipServletResponse.SC_SERVICE_UNAVAILABLE);
			processed = true;
		}

		return processed;
	}

	/** ------- SUBSCRIBE messages -------- **/

	/**
	 * doSubscribe passes an incoming SUBSCRIBE to the ConferenceInstance for the message
	 * 
	 */
	public boolean doSubscribe(SipServletRequest subscribe) throws ServletException, IOException {
		boolean processed = false;

		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, "ConferenceManager", "doSubscribe", "<<<\n" + subscribe.toString()); //$NON-NLS-1$ //$NON-NLS-2$
		}

		if (!stopped) {
			ConferenceInstance ci = getInstanceForMessage(subscribe);
			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, "ConferenceManager", "doSubscribe", "ConferenceInstance for message is " + ci); //$NON-NLS-1$ //$NON-NLS-2$
			}
			if (ci != null) {
				// pass the message to the Conference Instance
				processed = ci.subscribe(subscribe);
			}
		} else {
			// we have been stopped, and can't process anything
			// send "unavailable" response
			sendResponse(subscribe, SipServletResponse.SC_SERVICE_UNAVAILABLE);
			processed = true;
		}

		return processed;
	}

	/** ------- NOTIFY messages -------- **/

	/**
	 * Process incoming NOTIFY message
	 * 
	 */
	public boolean doNotify(SipServletRequest notify) throws ServletException, IOException {
		boolean processed = false;
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, "ConferenceManager", "doNotify", "<<<\n" + notify.toString()); //$NON-NLS-1$ //$NON-NLS-2$
		}

		if (!stopped) {
			// notifications for the conference are processed by the
			// conference instance for the message
			ConferenceInstance ci = getInstanceForMessage(notify);
			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, "ConferenceManager", "doNotify", "ConferenceInstance for message is " + ci); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			if (ci != null) {
				processed = ci.doNotify(notify);
			}
		} else {
			// we have been stopped, and can't process anything
			// respond 503 "unavailable"
			sendResponse(notify, SipServletResponse.SC_SERVICE_UNAVAILABLE);
			processed = true;
		}

		return processed;
	}

	/** ------- MESSAGE messages -------- **/

	/**
	 * Process incoming MESSAGE message
	 * 
	 */
	public boolean doMessage(SipServletRequest message) throws ServletException, IOException {
		boolean processed = false;
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, "ConferenceManager", "doMessage", "<<<\n" + message.toString()); //$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-3$
		}

		if (!stopped) {

			String endpointType = getParameter(message.getTo(), ConferenceManager.SIP_URI_PARAM_ENDPOINT);

			// MESSAGE received from Remote Recorder
			if (endpointType != null && endpointType.equals(SIP_URI_PARAM_ENDPOINT_TYPE_RECORDER)) {
				// A recorder MESSAGE is recognised by endpoint=recorder on To and skips the
				// conference lookup. It is always reported as processed, even when handling failed
				// or sent no response.
				handleRecorderInviteRequest(message);
				processed = true;
			} else {
				ConferenceInstance ci = getInstanceForMessage(message);
				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, "ConferenceManager", "doMessage", "ConferenceInstance for message is " + ci); //$NON-NLS-1$ //$NON-NLS-2$
				}
				if (ci != null) {
					processed = ci.doMessage(message);

					if (!processed) {
						// something went wrong, but we must still respond to
						// this request, send an error condition
						sendResponse(message, SipServletResponse.SC_SERVICE_UNAVAILABLE);
						processed = true;
					}
				}
			}
		} else {
			// we have been stopped, and can't process anything
			// respond 503 "unavailable"
			sendResponse(message, SipServletResponse.SC_SERVICE_UNAVAILABLE);
			processed = true;
		}

		return processed;
	}

	/** ------- ErrorResponse received, etc ------- **/

	/**
	 * handle error response received
	 * 
	 */
	public boolean doErrorResponse(SipServletResponse errorResponse) throws ServletException, IOException {
		boolean processed = false;
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, "ConferenceManager", "doErrorResponse", "<<<\n" + errorResponse.toString()); //$NON-NLS-1$ //$NON-NLS-2$
		}

		// heartbeat REGISTER check
		SipURI fromSipUri = (SipURI) errorResponse.getFrom().getURI();

		ConferenceInstance ci = getInstanceForMessage(errorResponse);

		// Dispatch is by the method of the original request. The From URI was already cast to
		// SipURI above, so an error response whose From is a tel URL throws ClassCastException
		// before any branch runs.
		if (errorResponse.getMethod().equals("NOTIFY")) { //$NON-NLS-1$
			// subscription has failed, this needs to be notified to the originator
			if (ci != null) {
				processed = ci.doErrorResponse(errorResponse);
			}
		} else if (errorResponse.getMethod().equals("REGISTER") && fromSipUri.getUser().equals(sipUserName)) { //$NON-NLS-1$
			handleHeartbeatFailureResponse(errorResponse);
		} else if (errorResponse.getMethod().equals("INFO")) { //$NON-NLS-1$
			// get the appropriate UA context and pass the response to
			// the registered state
			processed = true;
			if (ci != null) {
				String cId = errorResponse.getCallId();
				UAContext uaContext = null;
				// Unlike getStateForMessage, this tries the client Call-ID before the MCU one.
				uaContext = ci.getContextForClientCallId(cId);
				if (uaContext == null) {
					uaContext = ci.getContextForCallId(cId);
				}
				if (uaContext != null) {

					// To is checked first, then From. Only endpoint=client selects the client
					// state here; trunk, a missing value or any other value goes to the MCU state.
					String endpointType = getParameter(errorResponse.getTo(), ConferenceManager.SIP_URI_PARAM_ENDPOINT);
					if (endpointType == null) {
						// the response may come without the endpoint parameter on To,
						// in which case we check the From for the endpoint field
						Address fromAddress = errorResponse.getFrom();
						String fromEndpointTye = getParameter(fromAddress, ConferenceManager.SIP_URI_PARAM_ENDPOINT);
						endpointType = fromEndpointTye;
					}
					// Request was sent by Sametime client or sent to Sametime client
					// if the 'endpoint' parameter is present and contains 'client' value
					if (endpointType != null && endpointType.equals(SIP_URI_PARAM_ENDPOINT_TYPE_CLIENT)) {
						ConferenceState clientState = uaContext.getClientState();
						if (clientState != null) {
							clientState.doErrorResponse(errorResponse);
						}
					} else {
						ConferenceState mcuState = uaContext.getMcuState();
						if (mcuState != null) {
							mcuState.doErrorResponse(errorResponse);
						}
					}
				}
			}
		} else if (errorResponse.getMethod().equals("UPDATE")) { //$NON-NLS-1$
			if (ci != null) {
				UAContext uaContext = null;
				// When no MCU Call-ID matches, the To URI is matched as a client URI instead.
				uaContext = ci.getContextForCallId(errorResponse.getCallId());
				if (uaContext == null) {
					uaContext = ci.getContextForClientUri(errorResponse.getTo().getURI().toString(), false);
				}
				if (uaContext != null) {
					processed = uaContext.doUpdateErrorResponse(errorResponse);
				} else {
					logger.logp(Level.WARNING, CNAME, "doErrorResponse", NLS.bind(LogMessages.warn_no_context_for_update_response, ci.getId(), //$NON-NLS-1$
																										errorResponse.getTo().getURI().toString()));
				}
			}
		} else {
			// get state based on the message
			ConferenceState state = getStateForMessage(errorResponse);
			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, "ConferenceManager", "doErrorResponse", "state for message is " + state); //$NON-NLS-1$ //$NON-NLS-2$
			}
			if (state != null) {
				processed = state.doErrorResponse(errorResponse);
			} else if (errorResponse.getMethod().equals("BYE")) { //$NON-NLS-1$
				// we didn't find a state for the error response we got to a BYE
				// request - lingering session - invalidate
				SipSession sess = errorResponse.getSession();
				// A failed BYE with no known state leaves its session behind, so the session is
				// invalidated here. An IllegalStateException means it was already gone.
				if (sess != null) {
					try {
						sess.invalidate();
						if (logger.isLoggable(Level.FINE)) {
							logger.logp(Level.FINE, CNAME, "timeout", //$NON-NLS-1$
									"Invalidated session for " + errorResponse.getTo().getURI() + " and session CallId " //$NON-NLS-1$ //$NON-NLS-2$
											+ sess.getCallId() + " after error response to BYE and no state found"); //$NON-NLS-1$
						}
					} catch (IllegalStateException e) {
						if (logger.isLoggable(Level.FINE)) {
							logger.logp(Level.FINE, CNAME, "timeout", //$NON-NLS-1$
									"Unable to invalidate session for " + errorResponse.getTo().getURI() + " and session CallId " //$NON-NLS-1$ //$NON-NLS-2$
											+ sess.getCallId() + " after error response to BYE and no state found. IllegalStateException"); //$NON-NLS-1$
						}
					}
				}
			}
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, "ConferenceManager", "doErrorResponse", "returning " + processed); //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
		}

		// if failed, we need to handle request timeout
		// this may occur either when we send INFO to inform client about
		// getting or losing a user or after Bye from client is getting failed

		if (!processed) {
			// A 408 or 481 that no handler processed is answered by sending a new BYE on the same
			// session. The response counts as processed whether or not the BYE goes out.
			if (errorResponse.getStatus() == SipServletResponse.SC_REQUEST_TIMEOUT
					|| errorResponse.getStatus() == SipServletResponse.SC_CALL_LEG_DONE) {
				// on request timeout or 481 we need to issue another Bye
				processed = true;
				SipSession sess = errorResponse.getSession();
				if (sess != null) {
					// get the UA Context based on the From or To value

					UAContext aContext = null;
					if (ci != null) {
						String clientCallId = errorResponse.getCallId();
						// Context lookup order: client Call-ID, then the To URI as a client URI,
						// then the MCU Call-ID.
						aContext = ci.getContextForClientCallId(clientCallId);

						if (null == aContext) {
							logger.logp(Level.FINE, CNAME, "doErrorResponse", "aContext is NULL from getContextForClientCallId..trying with URI"); //$NON-NLS-1$ //$NON-NLS-2$
							aContext = ci.getContextForClientUri(errorResponse.getTo().getURI().toString(), false);
							if(null == aContext){
								logger.logp(Level.FINE, CNAME, "doErrorResponse", "aContext is NULL from getContextForClientUri..trying with MCU context"); //$NON-NLS-1$ //$NON-NLS-2$
								aContext = ci.getContextForCallId(clientCallId);
								if(null == aContext){
									logger.logp(Level.FINE, CNAME, "doErrorResponse", "aContext is NULL from getContextForCallId.."); //$NON-NLS-1$ //$NON-NLS-2$
								}
							}
						}

					}

					try {
						SipServletRequest byeRequest = sess.createRequest("BYE"); //$NON-NLS-1$
						byeRequest.send();
						if (ci != null && aContext != null) {
							if (logger.isLoggable(Level.FINE)) {
								logger.logp(Level.FINE, CNAME, "doErrorResponse", //$NON-NLS-1$
										"ConferenceInstance with URI " + ci.getUri() + " for user " + aContext.getUserName() //$NON-NLS-1$ //$NON-NLS-2$
												+ " sending BYE to client\n>>>\n" + byeRequest.toString()); //$NON-NLS-1$
								conferenceLogger.logp(Level.FINE, CNAME, "doErrorResponse", //$NON-NLS-1$
										"ConferenceInstance with URI " + ci.getUri() + " for user " + aContext.getUserName() //$NON-NLS-1$ //$NON-NLS-2$
												+ " sending BYE to client\n>>>\n" + byeRequest.toString(), //$NON-NLS-1$
										ConferenceLog.formatArg(ci));
							}
							// The client moves to StateByeUserPending only when both the
							// conference and the context are known. Otherwise the BYE is sent with
							// no state tracking it.
							StateByeUserPending stateByeUserPending = new StateByeUserPending(ci, aContext.getClientSession(), aContext.getUserName(),
									aContext.getClientCallId());
							aContext.setClientState(stateByeUserPending);
							if (logger.isLoggable(Level.FINE)) {
								logger.logp(Level.FINE, CNAME, "doErrorResponse", //$NON-NLS-1$
										"ConferenceInstance with URI " + ci.getUri() + " for user " + aContext.getUserName() //$NON-NLS-1$ //$NON-NLS-2$
												+ " set state to " + stateByeUserPending); //$NON-NLS-1$
								conferenceLogger.logp(Level.FINE, CNAME, "doErrorResponse", //$NON-NLS-1$
										"ConferenceInstance with URI " + ci.getUri() + " for user " + aContext.getUserName() //$NON-NLS-1$ //$NON-NLS-2$
												+ " set state to " + stateByeUserPending, //$NON-NLS-1$
										ConferenceLog.formatArg(ci));
							}
						}

					} catch (IllegalStateException ios) {
						// cannot be recovered
						if (aContext != null) {
							logger.logp(Level.FINE, CNAME, "doErrorResponse", //$NON-NLS-1$
									"IllegalStateException trying to send BYE for user " + aContext.getUserName()); //$NON-NLS-1$
							if (ci != null) {
								conferenceLogger.logp(Level.FINE, CNAME, "doErrorResponse", //$NON-NLS-1$
										"IllegalStateException trying to send BYE for user " + aContext.getUserName(), //$NON-NLS-1$
										ConferenceLog.formatArg(ci));
							}
						}
						// The session can no longer create requests. It is invalidated, and the
						// context's client session reference is dropped whether or not invalidate
						// succeeds.
						try {
							sess.invalidate();
							if (aContext != null) {
								aContext.setClientSession(null);
							}
						} catch (IllegalStateException ios2) {
							if (aContext != null) {
								aContext.setClientSession(null);
							}
						}
					} catch (Exception e) {
						logger.logp(Level.SEVERE, CNAME, "doErrorResponse", e.getMessage(), e); //$NON-NLS-1$
					}
				}
			}
		}

		return processed;
	}

	/** ------- ProvisionalResponse received, etc ------- **/

	/**
	 * Provisional response, passed to the appropriate state
	 * 
	 */
	public boolean doProvisionalResponse(SipServletResponse response) throws ServletException, IOException {
		boolean processed = false;
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, "ConferenceManager", "doProvisionalResponse", "<<<\n" + response.toString()); //$NON-NLS-1$ //$NON-NLS-2$
		}

		// Provisional responses are dispatched even after stop().
		ConferenceState state = getStateForMessage(response);
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, "ConferenceManager", "doProvisionalResponse", "state for message is " + state); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (state != null) {
			processed = state.doProvisionalResponse(response);
		}

		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, "ConferenceManager", "doProvisionalResponse", "returning " + processed); //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
		}
		return processed;
	}

	/** ------- INFO messages -------- **/

	/**
	 * allow the appropriate State to process the INFO message
	 * 
	 */
	public boolean doInfo(SipServletRequest info) throws ServletException, IOException {
		boolean processed = false;

		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, "ConferenceManager", "doInfo", "<<<\n" + info.toString()); //$NON-NLS-1$ //$NON-NLS-2$
		}

		if (!stopped) {
			ConferenceState state = getStateForMessage(info);
			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, "ConferenceManager", "doInfo", "state for message is " + state); //$NON-NLS-1$ //$NON-NLS-2$
			}
			if (state != null) {
				processed = state.doInfo(info);
			}
		} else {
			// we have been stopped, and can't process anything
			// respond 503 "unavailable"
			sendResponse(info, SipServletResponse.SC_SERVICE_UNAVAILABLE);
			processed = true;
		}

		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, "ConferenceManager", "doInfo", "returning " + processed); //$NON-NLS-1$ //$NON-NLS-2$
		}

		return processed;
	}

	/**
	 * handle an INVITE received
	 * 
	 */
	public boolean doInvite(SipServletRequest invite) throws ServletException, IOException {
		boolean processed = false;
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, "ConferenceManager", "doInvite", "<<<\n" + invite.toString()); //$NON-NLS-1$ //$NON-NLS-2$
		}

		if (!stopped) {
			ConferenceState state = getStateForMessage(invite);

			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, "ConferenceManager", "doInvite", "state for message is " + state); //$NON-NLS-1$ //$NON-NLS-2$
			}

			if (state != null) {
				processed = state.doInvite(invite);
			} else {
				// we do not have state yet, either we are receiving
				// an INVITE from client:
				String placeId = getParameter(invite.getFrom(), ConferenceManager.SIP_URI_PARAM_PLACE_ID);

				// With no state, a placeid on From gets a 503 and a placeid on To gets a 404. Only
				// an INVITE carrying no placeid at all creates an ExternalConference. All three
				// paths report processed.
				if (placeId != null) {
					// reject this request, we have no state, and
					// will not create a potential place

					sendResponse(invite, SipServletResponse.SC_SERVICE_UNAVAILABLE);
				} else {
					placeId = getParameter(invite.getTo(), SIP_URI_PARAM_PLACE_ID);
					if (placeId != null) {
						// we have no UAContext and placeId is a place id that we
						// have no record of - reject the INVITE

						if (logger.isLoggable(Level.FINE)) {
							logger.logp(Level.FINE, "ConferenceManager", "doInvite", "INVITE has placeId=" + placeId + //$NON-NLS-1$ //$NON-NLS-2$
																					" but context not found. Returning USER_NOT_FOUND response"); //$NON-NLS-1$
						}
						sendResponse(invite, SipServletResponse.SC_NOT_FOUND);
					} else {
						// If construction or create() throws, the INVITE is answered 503.
						try {
							// we have a SIP client, most likely a phone
							// that wants to join a conference. We will
							// create an ExternalConference instance for it
							ExternalConference extConf = new ExternalConference(invite.getRequestURI(), invite.getFrom().getURI().toString(), invite.getTo().getURI()
								.toString(), invite.getCallId());
							extConf.setOriginatingRequest(invite);
							extConf.create();
						} catch (Exception ex) {
							if (logger.isLoggable(Level.WARNING)) {
								logger.logp(Level.WARNING, "ConferenceManager", "doInvite", ex.getMessage(), ex); //$NON-NLS-1$ //$NON-NLS-2$
							}
							sendResponse(invite, SipServletResponse.SC_SERVICE_UNAVAILABLE);
						}
					}
				}
				processed = true;
			}
		}

		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, "ConferenceManager", "doInvite", "returning " + processed); //$NON-NLS-1$ //$NON-NLS-2$
		}

		return processed;
	}

	/** ------- UPDATE messages -------- **/

	/**
	 * doUpdate is received from a session timer to indicate that the session timer should be updated. Only a request to the MCU endpoint is accepted: a success response is sent,
	 * echoing any Session-Expires header. Other requests are answered with Not Implemented.
	 * 
	 */
	public boolean doUpdate(SipServletRequest update) throws ServletException, IOException {
		// UPDATE is handled even after stop(). It always reports processed, including when the 200
		// could not be sent.
		boolean processed = true;
		// create a success context and send the response
		ConferenceInstance ci = getInstanceForMessage(update);
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CNAME, "doUpdate", "<<<\n" + update.toString()); //$NON-NLS-1$ //$NON-NLS-2$
			conferenceLogger.logp(Level.FINE, CNAME, "doUpdate", "<<<\n" + update.toString(), ConferenceLog.formatArg(ci)); //$NON-NLS-1$ //$NON-NLS-2$
		}

		String endpointType = getParameter(update.getTo(), ConferenceManager.SIP_URI_PARAM_ENDPOINT);
		// Only endpoint=mcu on To gets a 200, and Session-Expires is copied back verbatim when
		// present. Any other endpoint gets a 501.
		if (endpointType != null && endpointType.equals(SIP_URI_PARAM_ENDPOINT_TYPE_MCU)) {
			try {
				SipServletResponse response = update.createResponse(SipServletResponse.SC_OK);
				String seVal = update.getHeader("Session-Expires");
				if (logger.isLoggable(Level.FINER)) {
					logger.logp(Level.FINER, CNAME, "doUpdate", "Found Session-Expires Header: " + seVal); //$NON-NLS-1$ //$NON-NLS-2$
					conferenceLogger.logp(Level.FINER, CNAME, "doUpdate", "Found Session-Expires Header: " + seVal, ConferenceLog.formatArg(ci)); //$NON-NLS-1$ //$NON-NLS-2$
				}
				if (seVal != null) {
					response.setHeader("Session-Expires", seVal);
				}
				response.send();
				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, CNAME, "doUpdate", "Sending OK response to UPDATE request >>>\n" + response.toString()); //$NON-NLS-1$ //$NON-NLS-2$
					conferenceLogger.logp(Level.FINE, CNAME, "doUpdate", "Sending OK response to UPDATE request >>>\n" + response.toString(), ConferenceLog.formatArg(ci)); //$NON-NLS-1$ //$NON-NLS-2$
				}
			} catch (Exception e) {
				logger.logp(Level.WARNING, CNAME, "doUpdate", e.getMessage(), e); //$NON-NLS-1$
			}
		} else {
			sendResponse(update, SipServletResponse.SC_NOT_IMPLEMENTED);
		}

		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CNAME, "doUpdate", "returning " + processed); //$NON-NLS-1$ //$NON-NLS-2$
			conferenceLogger.logp(Level.FINE, CNAME, "doUpdate", "returning " + processed, ConferenceLog.formatArg(ci)); //$NON-NLS-1$ //$NON-NLS-2$
		}

		return processed;
	}

	/**
	 * handle success response received
	 * 
	 */
	public boolean doSuccessResponse(SipServletResponse response) throws ServletException, IOException {
		boolean processed = false;
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, "ConferenceManager", "doSuccessResponse", "<<<\n" + response.toString()); //$NON-NLS-1$ //$NON-NLS-2$
		}

		// heartbeat REGISTER check
		SipURI fromSipUri = (SipURI) response.getFrom().getURI();

		// A NOTIFY success goes to the conference. A SUBSCRIBE success is only logged and left
		// unprocessed. A MESSAGE success with no state is accepted.
		if (response.getMethod().equals("NOTIFY")) { //$NON-NLS-1$
			ConferenceInstance ci = getInstanceForMessage(response);
			if (ci != null) {
				processed = ci.doSuccessResponse(response);
			}
		} else if (response.getMethod().equals("REGISTER") && fromSipUri.getUser().equals(sipUserName)) { //$NON-NLS-1$
			// we received a 200 OK response to our Heartbeat REGISTER message

			handleHeartbeatSuccessResponse(response);
			processed = true;
		} else if (response.getMethod().equals("INFO")) { //$NON-NLS-1$
			// get the appropriate UA context and pass the response to
			// the registered state
			processed = true;
			ConferenceInstance ci = getInstanceForMessage(response);
			if (ci != null) {
				String cId = response.getCallId();
				UAContext uaContext = null;
				uaContext = ci.getContextForClientCallId(cId);
				if (uaContext == null) {
					uaContext = ci.getContextForCallId(cId);
				}
				if (uaContext != null) {

					// The endpoint is read from To first, then From. As with error responses, only
					// endpoint=client selects the client state.
					String endpointType = getParameter(response.getTo(), ConferenceManager.SIP_URI_PARAM_ENDPOINT);
					if (endpointType == null) {
						endpointType = getParameter(response.getFrom(), ConferenceManager.SIP_URI_PARAM_ENDPOINT);
					}
					// Request was sent by Sametime client or sent to Sametime client
					// if the 'endpoint' parameter is present and contains 'client' value
					if (endpointType != null && endpointType.equals(SIP_URI_PARAM_ENDPOINT_TYPE_CLIENT)) {
						ConferenceState clientState = uaContext.getClientState();
						if (clientState != null) {
							clientState.doSuccessResponse(response);
						}
					} else {
						ConferenceState mcuState = uaContext.getMcuState();
						if (mcuState != null) {
							mcuState.doSuccessResponse(response);
						}
					}
				}
			}
		} else if (response.getMethod().equals("UPDATE")) { //$NON-NLS-1$
			ConferenceInstance ci = getInstanceForMessage(response);
			if (ci != null) {
				UAContext uaContext = null;
				uaContext = ci.getContextForCallId(response.getCallId());
				if (uaContext == null) {
					uaContext = ci.getContextForClientUri(response.getTo().getURI().toString(), false);
				}
				if (uaContext != null) {
					processed = uaContext.doUpdateSuccessResponse(response);
				} else {
					logger.logp(Level.WARNING, CNAME, "doSuccessResponse", NLS.bind(LogMessages.warn_no_context_for_update_response, ci.getId(), //$NON-NLS-1$
																										response.getTo().getURI().toString()));
				}
			}
		} else if (response.getMethod().equals("SUBSCRIBE")) { //$NON-NLS-1$
			logger.fine("Recieved succcess response from dma for SUBSCRIBE");
		} else {
			ConferenceState state = getStateForMessage(response);
			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, "ConferenceManager", "doSuccessResponse", "state for message is " + state); //$NON-NLS-1$ //$NON-NLS-2$
			}
			if (state != null) {
				processed = state.doSuccessResponse(response);
			} else if (response.getMethod().equals("MESSAGE")) { //$NON-NLS-1$
				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, "ConferenceManager", "doSuccessResponse", "Accepting MESSAGE response by default without state"); //$NON-NLS-1$ //$NON-NLS-2$
				}
				processed = true;
			}
		}

		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, "ConferenceManager", "doSuccessResponse", "returning " + processed); //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
		}
		return processed;
	}

	/** ------- Timer Functions -------- **/

	/**
	 * Determine which timer has fired, handle application sessions, or retrieve the ConferenceInstance based on the application session
	 * 
	 */
	public void timeout(ServletTimer timer) {
		long theTimeMillis = System.currentTimeMillis();
		if (logger.isLoggable(Level.FINEST)) {
			logger.logp(Level.FINEST, CNAME, "timeout", "timer is " + timer + ", info is " + timer.getInfo()); //$NON-NLS-1$ //$NON-NLS-2$
		}
		Serializable info = timer.getInfo();

		// Heartbeat timers live on the manager's own application session, and this is a reference
		// comparison. After stopProxyRegHeartbeat has cleared sipAppSession, a late heartbeat
		// timer falls to the other branch. There it is cancelled, because its info is an Integer
		// rather than a String.
		if (timer.getApplicationSession() == sipAppSession) {
			// we use the Integer part of the TimerInfo for heartbeat. Only process this if it
			// matches our own ConferenceManager hash code

			if (info instanceof Integer) {
				// The Integer info is this instance's hash code, set in createSipProxyRegTimer. A
				// timer on this session carrying any other info is cancelled rather than acted on.
				if (((Integer) timer.getInfo()).intValue() == hCode) {
					// This is the whole seconds since the previous heartbeat tick or since timer
					// creation, truncated, so a tick at 60.9 seconds reports 60. timerExpired uses
					// it only in log text. The timestamp is reset before timerExpired runs, so the
					// next tick measures from this point.
					int timeout = (int) ((theTimeMillis - timestampLastHeartbeatEvent) / 1000);
					timestampLastHeartbeatEvent = System.currentTimeMillis();
					timerExpired(timer, timeout);
				} else {
					// cannot be our heartbeat timer
					if (logger.isLoggable(Level.FINE)) {
						logger.logp(Level.FINE, CNAME, "timeout", "Integer info is not hashCode of ConferenceManager. Ignoring"); //$NON-NLS-1$ //$NON-NLS-2$
					}
					try {
						timer.cancel();
					} catch (Exception e) {
						logger.logp(Level.SEVERE, CNAME, "cleanupAppSession", e.getMessage(), e); //$NON-NLS-1$
					}
				}
			} else {
				// our heartbeat timers use an Integer for the info, and the integer is our
				// hash code
				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, CNAME, "timeout", "Expected info to be Integer hashCode. Ignoring"); //$NON-NLS-1$ //$NON-NLS-2$
				}
				try {
					timer.cancel();
				} catch (Exception e) {
					logger.logp(Level.SEVERE, CNAME, "cleanupAppSession", e.getMessage(), e); //$NON-NLS-1$
				}
			}
		} else {
			// this is not a Proxy heartbeat timer
			// it could either be one from a ConferenceInstance app sess
			// or an expired REGISTER
			if (info instanceof String) {
				String sInfo = (String) info;
				// Info of the form "reg:<confid>" marks a per-conference REGISTER timer; "reg:abc"
				// yields the conference id "abc". Any other String is taken to be a client
				// Call-ID, and the conference is then found through the timer's application
				// session.
				if (sInfo.startsWith("reg:")) { //$NON-NLS-1$
					// for REGISTER, the info will be "reg:confid"
					String confId = sInfo.substring("reg:".length()); //$NON-NLS-1$
					ConferenceInstance ci = getInstanceForConferenceId(confId);
					if (ci != null) {
						ConferenceState proxyState = ci.getProxyState();
						// The REGISTER timer acts only while the conference's proxy state is still
						// StateSipRegisterPending. In any other proxy state, or when no conference
						// is found, the timer is cancelled.
						if (proxyState != null && proxyState instanceof StateSipRegisterPending) {
							((StateSipRegisterPending) proxyState).timeout(timer);
						} else {
							if (logger.isLoggable(Level.FINE)) {
								logger.logp(Level.FINE, CNAME, "timeout", "For REGISTER timeout for conferenceId " + confId + //$NON-NLS-1$ //$NON-NLS-2$
																						", proxyState is " + ci.getProxyState()); //$NON-NLS-1$
							}
							timer.cancel();
						}
					} else {
						if (logger.isLoggable(Level.FINE)) {
							logger.logp(Level.FINE, CNAME, "timeout", "Did not find instance for REGISTER timeout for conferenceId " + confId); //$NON-NLS-1$ //$NON-NLS-2$
						}
						timer.cancel();
					}
				} else {

					// otherwise the info is the client call id
					String clientCallId = sInfo;

					// pass the timeout to the UAContext for the client call id

					ConferenceInstance ci = getInstanceForApplicationSession(timer.getApplicationSession());
					// When the conference is found but no context matches the Call-ID, the timer
					// is left running. When the conference is not found, the timer is cancelled.
					if (ci != null) {
						UAContext uaContext = ci.getContextForClientCallId(clientCallId);
						if (uaContext != null) {
							uaContext.timeout(timer);
						}
					} else {
						timer.cancel();
					}
				}
			} else {
				// A timer that is neither on the heartbeat session nor carrying String info is
				// cancelled, so it does not keep firing.
				timer.cancel();
			}
		}
	}

	/** ------- Functions to support Recorder Client -------- **/

	/**
	 * Processing for a MESSAGE request from Remote Recorder
	 * 
	 */
	private void handleRecorderInviteRequest(SipServletRequest request) {

		try {
			// The content type must equal "text/xml" exactly, so a value with parameters such as a
			// charset is rejected without a response. A missing content type throws, and the catch
			// below handles it.
			if (request.getContentType().equals("text/xml")) { //$NON-NLS-1$
				if (request.getContentLength() > 0) {
					byte[] buf = request.getRawContent();
					// The bytes are decoded with the platform default charset.
					String strBuff = new String(buf);
					if (logger.isLoggable(Level.FINEST)) {
						logger.logp(Level.FINEST, CNAME, "handleRecorderInviteRequest", "XML URI message is " + strBuff); //$NON-NLS-1$ //$NON-NLS-2$
					}
					STAVRecorderProtocolMessage meetingRecorderMsg = STAVRecorderFactory.parseMessage(strBuff);
					// message type 1 is the URI message
					if (meetingRecorderMsg.getMessageType() == 1) {
						// Only message type 1 is handled. Other types are dropped silently, with
						// no response to the recorder.
						URIMessage uriMsg = (URIMessage) meetingRecorderMsg;

						String conferenceUri = uriMsg.getConferenceUri();

						if (logger.isLoggable(Level.FINEST)) {
							logger.logp(Level.FINEST, CNAME, "handleRecorderInviteRequest", "Conference URI is " + conferenceUri); //$NON-NLS-1$ //$NON-NLS-2$
						}
						if (conferenceUri != null) {
							ConferenceInstance conferenceInstance = getInstanceForConferenceUri(conferenceUri);

							if (conferenceInstance != null) {
								// get the recorder sip URI
								String recorderUri = uriMsg.getSTAVRecorderUri();
								if (logger.isLoggable(Level.FINEST)) {
									logger.logp(Level.FINEST, CNAME, "handleRecorderInviteRequest", "Recorder URI is  " + recorderUri); //$NON-NLS-1$ //$NON-NLS-2$
								}
								// The 200 OK goes to the recorder first. If it cannot be sent, no
								// INVITE is attempted.
								if (recorderUri != null) {
									// respond 200 OK to remote recorder

									if (sendResponse(request, SipServletResponse.SC_OK)) {
										// send INVITE for recorder to join Conference

										try {
											// create outbound INVITE request
											SipServletRequest outboundInvite = conferenceInstance.createInitialInvite(null, recorderUri);

											outboundInvite.send();

											// create new UAContext for Recorder to serve
											// as our client UAContext, starting in the
											// invite pending state
											
											ConferenceState clientState = null;

											// This is read before the recorder's context is added,
											// so the recorder counts as the first user when the
											// conference is empty.
											boolean firstUserIn = conferenceInstance.getCurrentUsers() == 0;

											String userName = RECORDER_PSEUDO_USER_NAME;
											String userUri = recorderUri;
											SipSession clientSession = outboundInvite.getSession();
											String clientCallId = outboundInvite.getCallId();

											// The recorder joins under a fixed pseudo user name,
											// keyed by the Call-ID of the outbound INVITE.
											UAContext recorderUAContext = conferenceInstance.createContextForUser(userName, userUri, clientCallId);
											recorderUAContext.setClientSession(clientSession);

											// The recorder is not the hosting client, takes its
											// first-user flag from above, and has no user manager
											// response context.
											clientState = new StateInviteUserPending(conferenceInstance, clientSession, userName, userUri);
											((StateInviteUserPending) clientState).setHostingClient(false);
											((StateInviteUserPending) clientState).setFirstUser(firstUserIn);
											((StateInviteUserPending) clientState).setUserManagerResponseContext(null);

											recorderUAContext.setClientState(clientState);
											recorderUAContext.setClientPendingRequest(outboundInvite);
										} catch (Exception ex) {
											logger.logp(Level.SEVERE, CNAME, "handleRecorderInviteRequest", ex.getMessage(), ex); //$NON-NLS-1$
										}
									}
								} else {
									// Recorder URI null
									if (logger.isLoggable(Level.FINE)) {
										logger.logp(Level.FINE, CNAME, "handleRecorderInviteRequest", "Recorder URI is null. Cannot process Recorder Invite Message"); //$NON-NLS-1$ //$NON-NLS-2$
									}
								}
							} else {
								// Conference URI not found
								if (logger.isLoggable(Level.FINEST)) {
									logger.logp(Level.FINEST, CNAME, "handleRecorderInviteRequest", "Unable to find conference for conference URI " + conferenceUri); //$NON-NLS-1$ //$NON-NLS-2$
								}
							}
						} else {
							// null conference URI
							if (logger.isLoggable(Level.FINE)) {
								logger.logp(Level.FINE, CNAME, "handleRecorderInviteRequest", "Conference URI is null. Cannot process Recorder Invite Message"); //$NON-NLS-1$ //$NON-NLS-2$
							}
						}
					}
				} else {
					if (logger.isLoggable(Level.FINE)) {
						logger.logp(Level.FINE, CNAME, "handleRecorderInviteRequest", "Expected message content but found content length 0"); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
			} else {
				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, CNAME, "handleRecorderInviteRequest", "Unexpected message content type: " + request.getContentType()); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		} catch (Exception ex) {
			logger.logp(Level.WARNING, CNAME, "handleRecorderInviteRequest", ex.getMessage(), ex); //$NON-NLS-1$
		}
	}

	/** ------- Functions to support SIP Proxy/Registrar REGISTER heartbeat -------- **/

	/**
	 * Respond to successful response to Outbound REGISTER request
	 * 
	 */
	private void handleHeartbeatSuccessResponse(SipServletResponse response) {
		// The REGISTER's session is invalidated before the lock is taken. Errors at this step are
		// only logged and do not stop the bookkeeping below.
		try {
			// get rid of the registration session
			SipSession sess = response.getSession();
			if (sess != null) {
				sess.invalidate();
			}
		} catch (Exception e) {
			// not much we can do anyway
			logger.logp(Level.WARNING, CNAME, "handleHeartbeatSuccess", e.getMessage()); //$NON-NLS-1$
		}

		synchronized (sipProxyRegHeartbeatLock) {
			// Any success clears the whole failure streak, so only consecutive failures can reach
			// the limit.
			consecutiveHeartbeatFailures = 0;
			// even if we are already processing a heartbeat timer expiration,
			// we can now clear this pending flag
			sipProxyRegHeartbeatRequestPending = false;
			if (logger.isLoggable(Level.FINER)) {
				logger.logp(Level.FINER, CNAME, "handleHeartbeatSuccess", //$NON-NLS-1$
						"ConferenceManager set sipProxyRegHeartbeatRequestPending=" + sipProxyRegHeartbeatRequestPending); //$NON-NLS-1$
			}

			// After a registrar loss, the first success re-enables telephony. The flags change
			// only after enableSipTelephonyService returns. If it throws, they stay as they were
			// and the next successful response tries again.
			if (sipStoppedDueToRegistrarFailure) {
				TelephonyService ts = getTelephonyService();
				if (ts != null) {
					if (logger.isLoggable(Level.FINE)) {
						logger.logp(Level.FINE, CNAME, "handleHeartbeatSuccess", //$NON-NLS-1$
								"Re-enabling SIP Telephony after return of Registrar"); //$NON-NLS-1$
					}
					try {
						ts.enableSipTelephonyService();
						sipStoppedDueToRegistrarFailure = false;
						sipActive = true;

						if (logger.isLoggable(Level.INFO)) {
							logger.logp(Level.INFO, CNAME, "handleHeartbeatSuccess", LogMessages.info_proxy_heartbeat_response); //$NON-NLS-1$
						}
					} catch (Exception e) {
						logger.logp(Level.SEVERE, CNAME, "handleHeartbeatSuccess", e.getMessage(), e); //$NON-NLS-1$
					}
				}
			} else if (!sipStarted) {
				// first successful response means we can now mark SIP Telephony as "started"
				TelephonyService ts = getTelephonyService();
				if (ts != null) {
					if (logger.isLoggable(Level.FINE)) {
						logger.logp(Level.FINE, CNAME, "handleHeartbeatSuccess", //$NON-NLS-1$
								"Enabling SIP Telephony after initial successful registration"); //$NON-NLS-1$
					}
					try {
						ts.enableSipTelephonyService();
						sipStarted = true;
						sipActive = true;
					} catch (Exception e) {
						logger.logp(Level.SEVERE, CNAME, "handleHeartbeatSuccess", e.getMessage(), e); //$NON-NLS-1$
					}
				}
			}

		}
	}

	/**
	 * handle Error Response to Outbound REGISTER request
	 * 
	 */
	private void handleHeartbeatFailureResponse(SipServletResponse errResponse) {
		try {
			// get rid of the registration session
			SipSession sess = errResponse.getSession();
			if (sess != null) {
				sess.invalidate();
			}
		} catch (Exception e) {
			// not much we can do anyway
			logger.logp(Level.WARNING, CNAME, "handleHeartbeatFailure", e.getMessage()); //$NON-NLS-1$
		}
		int returnStatus = errResponse.getStatus();
		synchronized (sipProxyRegHeartbeatLock) {
			// even if we are already processing a heartbeat timer expiration,
			// we can now clear this pending flag
			++consecutiveHeartbeatFailures;
			sipProxyRegHeartbeatRequestPending = false;
			if (logger.isLoggable(Level.FINER)) {
				logger.logp(Level.FINER, CNAME, "handleHeartbeatFailure", //$NON-NLS-1$
						"ConferenceManager set sipProxyRegHeartbeatRequestPending=" + sipProxyRegHeartbeatRequestPending); //$NON-NLS-1$
			}

			// Once telephony has been disabled for registrar loss, further errors are still
			// counted and still clear the pending flag. Nothing else changes until a success
			// response re-enables telephony.
			if (!sipStoppedDueToRegistrarFailure) {
				logger.logp(Level.SEVERE, CNAME, "handleHeartbeatFailure", //$NON-NLS-1$
						NLS.bind(com.pelrara.sametime.telephony.strings.LogMessages.err_error_proxy_heartbeat_response, Integer.toString(errResponse.getStatus()),
								errResponse.getReasonPhrase()));

				// A 401 disables telephony on its first occurrence, whatever the count. Any other
				// error disables it only once the consecutive count exceeds the configured limit.
				// That count is shared with unanswered timer ticks.
				if (returnStatus == SipServletResponse.SC_UNAUTHORIZED || consecutiveHeartbeatFailures > sipProxyRegHeartbeatFailureLimit) {
					// Min-Expires from a 423 is read only on this disabling path. A 423 that
					// arrives while the count is still under the limit is counted, but its header
					// is not looked at.
					if (errResponse.getStatus() == SipServletResponse.SC_INTERVAL_TOO_BRIEF) {
						// get Min Expires for our next REGISTER
						String minExpiresStr = errResponse.getHeader("Min-Expires"); //$NON-NLS-1$
						if (logger.isLoggable(Level.FINER)) {
							logger.logp(Level.FINER, CNAME, "handleHeartbeatFailure", "Minimum expires value from REGISTER failure response is " + minExpiresStr); //$NON-NLS-1$ //$NON-NLS-2$
						}
						if (minExpiresStr != null) {
							int minExpires = -1;
							try {
								minExpiresStr = minExpiresStr.trim();
								minExpires = Integer.parseInt(minExpiresStr);
								// The floor is only ever raised, and the raised value lasts for
								// the life of this manager. A value that is not larger, or not an
								// integer, leaves it unchanged.
								if (minExpires > minSipProxyRegHeartbeatTime) {
									minSipProxyRegHeartbeatTime = minExpires;
									if (logger.isLoggable(Level.FINE)) {
										logger.logp(Level.FINE, CNAME, "handleHeartbeatFailure", "Minimum expires value for heartbeat REGISTER set to " + //$NON-NLS-1$ //$NON-NLS-2$
																								minSipProxyRegHeartbeatTime);
									}
								} else {
									if (logger.isLoggable(Level.FINE)) {
										logger.logp(Level.FINE, CNAME, "handleHeartbeatFailure", "Minimum expires value from REGISTER failure response, " + minExpires + //$NON-NLS-1$ //$NON-NLS-2$
																								" is not greater than previous value of " + minSipProxyRegHeartbeatTime + //$NON-NLS-1$
																								". Cannot determine new expires value to REGISTER with"); //$NON-NLS-1$
									}
								}
							} catch (NumberFormatException nfe) {
								if (logger.isLoggable(Level.FINE)) {
									logger.logp(Level.FINE, CNAME, "handleHeartbeatFailure", "Minimum expires value from REGISTER failure response, " + minExpiresStr, //$NON-NLS-1$ //$NON-NLS-2$
																							" not a valid integer"); //$NON-NLS-1$
								}
							}
						}
					}
					// This runs with sipProxyRegHeartbeatLock held, so disposing every conference
					// happens under the lock, and getSipActive callers wait until it finishes.
					handleRegistryFailure();
				} else {
					if (logger.isLoggable(Level.FINE)) {
						logger.logp(Level.FINE, CNAME, "handleHeartbeatFailure", "SIP Proxy/Registrar Heartbeat failure: " + returnStatus + ". Consecutive failures is " + //$NON-NLS-1$ //$NON-NLS-2$
																				consecutiveHeartbeatFailures + ", Limit is " + sipProxyRegHeartbeatFailureLimit); //$NON-NLS-1$
					}
				}
			}
		}
	}

	/**
	 * start the SIP proxy/registrar heartbeat sending
	 * 
	 */
	private void startProxyRegHeartbeat() {
		// create ApplicationSession
		if (sipAppSession == null) {
			// sipFactory must already be set. The application session and the timer are each
			// created only once, so repeated calls while both exist do nothing.
			sipAppSession = sipFactory.createApplicationSession();
			addTraceInfo(sipAppSession);
		}
		if (sipProxyRegTimer == null && sipAppSession != null) {
			synchronized (sipProxyRegHeartbeatLock) {
				createSipProxyRegTimer();
			}
		}
	}

	/**
	 * stop the SIP proxy/registrar heartbeat gracefully
	 * 
	 */
	public void stopProxyRegHeartbeat() {

		// Both fields are cleared, so a later startProxyRegHeartbeat builds a fresh session and
		// timer.
		if (sipProxyRegTimer != null) {
			sipProxyRegTimer.cancel();
			sipProxyRegTimer = null;
		}
		// invalidate app session
		if (sipAppSession != null) {
			cleanupAppSession(sipAppSession);
			sipAppSession = null;
		}
	}

	/**
	 * handles the proxy/presence server register failures
	 * 
	 */
	private void handleRegistryFailure() {
		// If registry failure then, disable sip telephony enablement
		// it needs to be enabled again on a successful register operation.
		TelephonyService ts = getTelephonyService();
		// Without a telephony service nothing happens: the flags stay unchanged and no conference
		// is disposed. If disabling throws, the flags also stay unchanged, but all conferences are
		// still disposed.
		if (ts != null) {
			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, "ConferenceManager", "handleRegistryFailure", "Disabling SIP Telephony due to loss of Registrar"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			try {
				ts.disableSipTelephonyService();
				sipStoppedDueToRegistrarFailure = true;
				sipActive = false;
			} catch (Exception e) {
				logger.logp(Level.SEVERE, CNAME, "doErrorResponse", e.getMessage(), e); //$NON-NLS-1$
			}

			// issue dispose request to all conferences
			disposeAllConferences();
		}

	}

	/** ------- TimerBean Timer Interface implementation --------- **/

	public void timerExpired(ServletTimer timer, int timeout) {
		// Only the current heartbeat timer is served, matched by reference; any other timer that
		// arrives here is cancelled.
		if (timer == sipProxyRegTimer) {
			synchronized (sipProxyRegHeartbeatLock) {
				if (logger.isLoggable(Level.FINER)) {
					logger.logp(Level.FINER, CNAME, "timerExpired", //$NON-NLS-1$
							"ConferenceManager heartbeat timer expired after " + timeout + //$NON-NLS-1$
									" seconds, sipProxyRegHeartbeatRequestPending=" + sipProxyRegHeartbeatRequestPending); //$NON-NLS-1$
				}

				// need to check request pending flag
				// if still pending, that means we haven't got a response
				if (sipProxyRegHeartbeatRequestPending) {
					// A request still pending at this tick means the REGISTER sent one interval
					// earlier got no final response.
					logger.logp(Level.SEVERE, CNAME, "timerExpired", //$NON-NLS-1$
							NLS.bind(com.pelrara.sametime.telephony.strings.LogMessages.err_no_proxy_heartbeat_response, Integer.toString(timeout)));
					// reset the request pending flag
					sipProxyRegHeartbeatRequestPending = false;
					if (logger.isLoggable(Level.FINER)) {
						logger.logp(Level.FINER, CNAME, "timerExpired", //$NON-NLS-1$
								"ConferenceManager set sipProxyRegHeartbeatRequestPending=" + sipProxyRegHeartbeatRequestPending); //$NON-NLS-1$
					}

					// our heartbeat was not responded to; if we are still
					// running, count the failure and shut down the Telephony
					// service once the failure limit is exceeded
					if (!sipStoppedDueToRegistrarFailure) {

						// The session of the unanswered REGISTER is invalidated and released only
						// here. When a response does arrive, the response handlers invalidate its
						// session directly instead.
						if (heartbeatSipSession != null) {
							try {
								heartbeatSipSession.invalidate();
							} catch (Exception e) {
								logger.logp(Level.WARNING, CNAME, "timerExpired", e.getMessage()); //$NON-NLS-1$
							}
							heartbeatSipSession = null;
						}

						consecutiveHeartbeatFailures++;
						// The count must exceed the limit, so with the default limit of 3 it is
						// the fourth consecutive failure that disables telephony. A tick that
						// finds a request pending does not send a new one. A registrar that never
						// answers is therefore counted only every second tick: at 60 seconds the
						// sends go out at 60, 180, 300 and 420 seconds, and the fourth failure
						// comes at 480 seconds.
						if (consecutiveHeartbeatFailures > sipProxyRegHeartbeatFailureLimit) {
							handleRegistryFailure();
						} else {
							if (logger.isLoggable(Level.FINER)) {
								logger.logp(Level.FINER, CNAME, "timerExpired", //$NON-NLS-1$
										"Consecutive heartbeat failures is " + consecutiveHeartbeatFailures //$NON-NLS-1$
												+ ". Failure limit is " + sipProxyRegHeartbeatFailureLimit); //$NON-NLS-1$
							}
						}
					}
				} else { // request not pending
					// send a REGISTER request and set
					// sipProxyRegHeartbeatRequestPending == true
					// when we get REGISTER response that is successful,
					// sipProxyRegHeartbeatRequestPending==false
					try {
						// create a new REGISTER to send out
						SipServletRequest sipRequest = createHeartbeatRegisterMessage();

						// A null request means creation failed and has already been logged.
						// Nothing is marked pending, and the next tick tries again.
						if (sipRequest != null) {
							// The flag is set before sending, while sipProxyRegHeartbeatLock is
							// held. The response handlers take the same lock, so they always see
							// the flag already set. If send throws IOException, the flag is
							// cleared and the next tick sends again without counting a failure.
							sipProxyRegHeartbeatRequestPending = true;
							sipRequest.send();
							heartbeatSipSession = sipRequest.getSession();
							if (logger.isLoggable(Level.FINER)) {
								logger.logp(Level.FINER, CNAME, "timerExpired", "ConferenceManager sent heartbeat REGISTER request>>>>\n" + sipRequest); //$NON-NLS-1$ //$NON-NLS-2$
							}
							if (logger.isLoggable(Level.FINER)) {
								logger.logp(Level.FINER, CNAME, "timerExpired", //$NON-NLS-1$
										"ConferenceManager set sipProxyRegHeartbeatRequestPending=" + sipProxyRegHeartbeatRequestPending); //$NON-NLS-1$
							}
						}
					} catch (IOException io) {
						logger.logp(Level.WARNING, CNAME, "timerExpired", io.getMessage(), io); //$NON-NLS-1$
						// reset request pending flag
						sipProxyRegHeartbeatRequestPending = false;
						if (logger.isLoggable(Level.FINE)) {
							logger.logp(Level.FINE, CNAME, "timerExpired", //$NON-NLS-1$
									"ConferenceManager IOException trying to send REGISTER. Proxy may not be up. Will retry after interval"); //$NON-NLS-1$
						}

					} catch (Exception e) {
						logger.logp(Level.SEVERE, CNAME, "timerExpired", e.getMessage(), e); //$NON-NLS-1$
						// Any other failure cancels the repeating timer permanently.
						// sipProxyRegTimer still refers to the cancelled timer, so
						// startProxyRegHeartbeat will not create a new one until
						// stopProxyRegHeartbeat clears the field.
						sipProxyRegTimer.cancel();
					}
				}
			}
		} else {
			// unexpected - -is this our timer?
			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CNAME, "timerExpired", //$NON-NLS-1$
						"Unexpected! ConferenceManager heartbeat timer expired but does not match variable so will ignore. timer is " //$NON-NLS-1$
								+ timer);
			}
			timer.cancel();
		}
	}

	/** ------- Message creation support methods --------- **/

	/**
	 * Create a REGISTER request to heartbeat the SIP Proxy/Registrar
	 * 
	 */
	public SipServletRequest createHeartbeatRegisterMessage() {
		SipServletRequest reg = null;
		try {
			// create REGISTER
			if (sipAppSession == null) {
				sipAppSession = sipFactory.createApplicationSession();
				addTraceInfo(sipAppSession);
			}
			// The From URI and the Contact are computed on first use and then cached. Later
			// changes to the registrar URI, the user name or the contact address do not reach
			// heartbeat REGISTERs.
			if (registerFromUri == null) {
				registerFromUri = createConferenceFocusUri();

				if (logger.isLoggable(Level.FINEST)) {
					logger.logp(Level.FINEST, CNAME, "createHeartbeatRegisterMessage", //$NON-NLS-1$
							"For SIP Proxy/Registrar heartbeat messages, fromUri=" + registerFromUri + ", sipProxyUri=" + sipProxyUri); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}

			// The REGISTER asks for a lifetime longer than the send interval, so a registration
			// does not lapse between heartbeats. With the defaults this is 60 + 30 = 90 seconds.
			// With the clamped minimum interval it is 36 + 18 = 54 seconds, which is then raised
			// to the 60-second floor.
			int expires = sipProxyRegHeartbeatTime + sipProxyRegHeartbeatAdder;
			if (expires < minSipProxyRegHeartbeatTime) {
				expires = minSipProxyRegHeartbeatTime;
			}

			reg = sipFactory.createRequest(sipAppSession, "REGISTER", registerFromUri, registerFromUri); //$NON-NLS-1$

			if (registerContact == null) {
				// find how sipScheme string comes into the registerFromUri and use same scheme
				int colonIndex = registerFromUri.indexOf(':');

				// The Contact reuses the scheme of the From URI: a From of "sips:focus@reghost"
				// gives "sips:" + user name + "@" + contact address.
				String computedScheme = registerFromUri.substring(0, colonIndex);

				registerContact = computedScheme + ':' + sipUserName + '@' + contactAddress;
				if (logger.isLoggable(Level.FINEST)) {
					logger.logp(Level.FINEST, CNAME, "createHeartbeatRegisterMessage", //$NON-NLS-1$
							"For SIP Proxy/Registrar heartbeat messages, contact=" + registerContact); //$NON-NLS-1$
				}
			}
			reg.setHeader("Contact", registerContact); //$NON-NLS-1$
			reg.setExpires(expires);
			reg.setRequestURI(sipProxyUri);
		} catch (Exception e) {
			// Any failure here, including a registrar URI without a ':', is logged and returned as
			// null. timerExpired treats null as "send nothing this tick".
			reg = null;
			logger.logp(Level.SEVERE, CNAME, "createHeartbeatRegisterMessage", e.getMessage(), e); //$NON-NLS-1$
		}
		return reg;
	}

	protected String createConferenceFocusUri() {
		StringBuffer sb = new StringBuffer();

		// find how sipScheme string comes into the sipProxyRegUri and use same scheme
		int colonIndex = sipProxyRegUri.indexOf(':');

		// The scheme is everything before the first ':', and the rest is kept as the host part. A
		// registrar URI of "sip:reghost:5060" with user "focus" gives "sip:focus@reghost:5060". A
		// URI without a ':' throws StringIndexOutOfBoundsException.
		sb.append(sipProxyRegUri.substring(0, colonIndex));
		sb.append(':');
		sb.append(sipUserName);
		sb.append('@');
		sb.append(sipProxyRegUri.substring(colonIndex + 1));

		return sb.toString();
	}

	protected String createUserUri(String userAddress) {
		StringBuffer sb = new StringBuffer();
		// find how sipScheme string comes into the sipProxyRegUri and use the host name
		int colonIndex = sipProxyRegUri.indexOf(':');
		// This is the same split as in createConferenceFocusUri, but with a caller-supplied user
		// part: "sips:reghost" and "bob" give "sips:bob@reghost".
		sb.append(sipProxyRegUri.substring(0, colonIndex + 1));
		sb.append(userAddress);
		sb.append('@');
		sb.append(sipProxyRegUri.substring(colonIndex + 1));
		return sb.toString();
	}

	/**
	 * Send a response with indicated status code
	 * 
	 */
	protected static boolean sendResponse(SipServletRequest request, int status) {
		// Returns false if the response could not be created or sent. The failure is logged, not
		// thrown. handleRecorderInviteRequest relies on this result to decide whether to send the
		// INVITE.
		boolean responded = true;

		try {
			SipServletResponse response = request.createResponse(status);
			response.send();
			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CNAME, "sendResponse", "Sending response " + response.toString()); //$NON-NLS-1$ //$NON-NLS-2$
			}
		} catch (Exception e) {
			responded = false;
			logger.logp(Level.SEVERE, CNAME, "doBye", e.getMessage(), e); //$NON-NLS-1$
		}
		return responded;
	}

	/**
	 * create Timer to monitor SIP Proxy Registration
	 * 
	 */
	protected void createSipProxyRegTimer() {

		try {
			// The value is widened to long before the multiply so large settings do not overflow
			// int. For example, 3000000 seconds gives 3000000000 ms, which is past the int maximum
			// of 2147483647.
			long timeoutMillis = ((long) sipProxyRegHeartbeatTime) * 1000;
			// The timestamp starts at timer creation, so the first tick reports roughly one
			// interval.
			timestampLastHeartbeatEvent = System.currentTimeMillis();
			// The first expiry comes after one interval and then repeats every interval with fixed
			// delay; the timer is not persistent. Its info is this manager's hash code, which is
			// what timeout() checks for. With the default 60 seconds, both delay and period are
			// 60000 ms.
			sipProxyRegTimer = sipTimerService.createTimer(sipAppSession, timeoutMillis, timeoutMillis, true, false, new Integer(hCode));
			if (logger.isLoggable(Level.FINER)) {
				logger.logp(Level.FINER, CNAME, "createSipProxyRegTimer", //$NON-NLS-1$
						"created SipProxyRegTimer " + sipProxyRegTimer); //$NON-NLS-1$
			}
		} catch (Exception e) {
			logger.logp(Level.SEVERE, CNAME, "createSipProxyRegTimer", e.getMessage(), e); //$NON-NLS-1$
		}
	}

	/**
	 * Add Conference manager information to SipApplicationSession
	 * 
	 */
	protected void addTraceInfo(SipApplicationSession sipSess) {
		if (sipSess != null) {
			// This is a fixed label; within this class only the heartbeat session is given it.
			sipSess.setAttribute(ATTR_NAME_CONFERENCE_INFO, "Conference Manager SIP Heartbeat Session"); //$NON-NLS-1$
		}
	}
}
