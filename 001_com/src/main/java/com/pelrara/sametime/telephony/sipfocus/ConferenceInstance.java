/*
 * Tracks the state of one conference on a SIP focus: its own conference URI and SIP application
 * session, the client legs keyed by client Call-ID, the MCU legs keyed by MCU Call-ID, and event
 * subscribers keyed by user URI or by the Call-ID of a forwarded SUBSCRIBE. Static setters for
 * proxy, scheme, user name, session expiry and trunk host mappings must run before any instance is
 * built, because the constructor derives the conference URI from them. Incoming CANCEL, MESSAGE,
 * SUBSCRIBE, NOTIFY and NOTIFY responses are routed to the matching context or state object, and
 * outgoing INVITE, MESSAGE and BYE requests are built here. A commonj timer disposes of a
 * conference with no meeting room after a stretch with no users, and cleanupConference ends the
 * client and MCU legs before terminate clears every map.
 */
package com.pelrara.sametime.telephony.sipfocus;

import com.ibm.telephony.conferencing.Property;
import com.ibm.telephony.conferencing.SipConference;
import com.ibm.telephony.conferencing.event.ConferenceResponseAdapter;
import com.ibm.telephony.conferencing.spi.AbstractConferenceService;
import com.ibm.telephony.conferencing.spi.AbstractSipConferenceService;
import com.ibm.telephony.conferencing.spi.ConferenceService;
import com.ibm.telephony.conferencing.spi.DefaultConference;
import com.ibm.telephony.conferencing.spi.DefaultUser;
import com.pelrara.sametime.telephony.ConferenceLog;
import com.pelrara.sametime.telephony.ExternalConference;
import com.pelrara.sametime.telephony.IConferenceServiceManager;
import com.pelrara.sametime.telephony.TelephonyService;
import com.pelrara.sametime.telephony.strings.LogMessages;

import commonj.timers.Timer;
import commonj.timers.TimerListener;
import commonj.timers.TimerManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.sip.Address;
import javax.servlet.sip.SipApplicationSession;
import javax.servlet.sip.SipFactory;
import javax.servlet.sip.SipServletMessage;
import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipServletResponse;
import javax.servlet.sip.SipSession;
import javax.servlet.sip.SipURI;
import javax.servlet.sip.URI;

import org.eclipse.osgi.util.NLS;

/**
 * This class is used by SIP Conferencing SPI to track state about a conference.
 */
public class ConferenceInstance implements TimerListener {

	/**
	 * Event package name; subscribe compares the Event header with the same literal, and
	 * createInitialInvite puts it in the Allow-Events header of each INVITE it builds.
	 */
	public static final String SIP_EVENT_PACKAGE = "stconf-event";
	
	/**
	 * Response sent by subscribe and doNotify when a request cannot be tied to a subscription; 489
	 * is the SIP Bad Event status.
	 */
	public static final int STATUS_BAD_EVENT = 489;

	/**
	 * Base name of the user-facing message bundles, loaded per locale by getMessageBundleForLocale
	 * and cached in messageBundleMap.
	 */
	public static final String MESSAGES = "com.pelrara.sametime.telephony.strings.messages";
	/**
	 * Base name of the log message bundles, loaded per locale by getLogMessageBundleForLocale and
	 * cached in logmessageBundleMap.
	 */
	public static final String LOGMESSAGES = "com.ibm.vmgrconnector.strings.logmessages";

	public static final String SIP_USER_NAME_PREFIX = "stcf";

	/**
	 * Placed between the configured SIP user name and a millisecond clock value to form the user
	 * part of the conference URI, so a user name "focus" yields something like "focus_cnf12345".
	 */
	public static final String CONF_INSTANCE_PREFIX = "_cnf";

	/**
	 * Capability label used by getMediaFlagString for flag bits 1 and 3, and always returned by
	 * getCapability.
	 */
	public static final String STATS_CAPABILITY_AUDIO = "Audio";

	public static final String STATS_CAPABILITY_AUDIO_VIDEO = "AV";

	/**
	 * Platform line separator, used only to put one user URI per line in the lookup-failure logs
	 * of setUserConnected and setUserDisconnected.
	 */
	private static final String s_nl = System.getProperty("line.separator");
	
	/**
	 * Period of the inactivity timer in milliseconds; timerExpired turns the timer period back
	 * into whole seconds, 10 per tick.
	 */
	private static final long TIMER_INTERVAL = 10000;

	/**
	 * Idle limit in seconds; since idle time grows by 10 per tick and must exceed this value, the
	 * 31st consecutive empty tick (310 seconds) disposes of the conference.
	 */
	private static final int INACTIVE_CLEANUP_INTERVAL = 300;

	/**
	 * Client version reported in the TelephonyInvite body built by sendTelephonyInviteMessage.
	 */
	private static final String CLIENT_VERSION_EXTERNAL_CALLER = "8.5.2";

	/**
	 * Value of the Subject header on TelephonyInvite MESSAGE requests.
	 */
	private static final String SUBJECT_TELEPHONY_INVITE = "TelephonyInvite";

	/**
	 * Status lines a peer may return as message/sipfrag content; doMessage tests the declined,
	 * no-answer and error lines by prefix and maps them to 486, 408 and 488.
	 */
	public static final String TELEPHONY_INVITE_RESPONSE_ACCEPTED = "SIP/2.0 200 OK";

	public static final String TELEPHONY_INVITE_RESPONSE_NONE = "SIP/2.0 408 Request Timeout";

	public static final String TELEPHONY_INVITE_RESPONSE_DECLINED = "SIP/2.0 486 Busy Here";

	public static final String TELEPHONY_INVITE_RESPONSE_ERROR = "SIP/2.0 488 Not Acceptable Here";

	/**
	 * Keys of the Properties that getConferenceProperties serializes as XML into the pre-INVITE
	 * MESSAGE body.
	 */
	public static final String CONF_PARAM_COMMUNITY_ID = "communityId";

	public static final String CONF_PARAM_MODERATOR_ID = "moderatorId";

	public static final String CONF_PARAM_EXPECTED_USERS = "ExpectedConferenceUsers";

	public static final String CONF_PARAM_MEDIA_FLAG = "CallMedia";

	public static final String CONF_PARAM_SERVICE_PROVIDER_ID = "ServiceProviderId";

	public static final String CONF_PARAM_MEETING_ROOM_ID = "MeetingRoomId";

	public static final String CONF_PARAM_ENCRYPTION_KEY = "EncryptionKey";

	protected static final String GENERIC_CONFERENCE_DISPLAY_NAME = "Sametime";

	/**
	 * Class name passed to every logp call; conferenceLogger receives the same messages plus a
	 * ConferenceLog-formatted argument that ties them to this conference.
	 */
	private static final String CNAME = ConferenceInstance.class.getName();

	private static final Logger logger = Logger.getLogger(CNAME);

	private static final Logger conferenceLogger = Logger.getLogger("TelephonyConferencing");

	/**
	 * Shared service manager used to map conference ids to services and to rewrite the provider in
	 * an id; getIdWithinService, getService and completePromotionConferenceService all need it set
	 * beforehand.
	 */
	private static IConferenceServiceManager s_serviceManager = null;

	/**
	 * Maps a SIP user-name prefix to a host specification
	 * "[sip:|sips:]host[:port][;name=value...]"; createInitialInvite rewrites the To URI of trunk
	 * INVITEs when the callee user name starts with a key.
	 */
	private static Properties s_sipTrunkingMapHosts = null;

	/**
	 * Host part of every conference URI; setSipProxy stores it without a ";transport=TLS"
	 * parameter.
	 */
	private static String s_sipProxy = null;

	/**
	 * Scheme of conference URIs; setSipProxy switches it to "sips" when the proxy carries
	 * transport TLS, and nothing shown sets it back to "sip".
	 */
	private static String s_scheme = "sip";

	/**
	 * Base of the conference user name; must be set before any instance is constructed, since the
	 * constructor reads it.
	 */
	private static String s_sipUserName = null;

	/**
	 * Text that replaces a "%40" found before the '@' of a trunk From URI in createInitialInvite;
	 * null turns the replacement off.
	 */
	private static String s_sipUserNameAtEncoding = null;

	/**
	 * Session expiry in seconds, written by addSessionTimerHeaders into Min-SE and Session-Expires
	 * and also handed to UAContext.
	 */
	private static int s_sessionExpiry;

	/**
	 * When true, getDisplayName validates and uses the given display name and then the user name;
	 * when false it skips both and goes straight to the URI user part.
	 */
	private static boolean s_allowTcspiDisplayNameForSipDisplay = true;
  /**
   * When false, getDisplayName never falls back to the user part of the URI and returns null
   * instead.
   */
  private static boolean s_allowSipUserInfoForSipDisplay = true;

  private static boolean s_earlyMediaSupported = false;
  private static boolean s_earlyMediaAllowMediaChange = false;
	
	/**
	 * Application session created for this conference; outgoing INVITE, MESSAGE and SUBSCRIBE
	 * requests are created in it, and it carries the STConferenceInfo attribute.
	 */
	private SipApplicationSession sipAppSession;

	private String title;
	
	private String placeId;
	
	private String confUserName;
	
	/**
	 * Conference URI of the form scheme:confUserName@proxy, built once in the constructor.
	 */
	private String uri;

	private String communityId = null;

	private String conferenceId = null;

	private String meetingRoomId = null;

	private String moderatorName = null;

	private String moderatorDisplayName = null;

	private String moderatorUri = null;

  private String originatingUri = null;
	
	/**
	 * Call-ID of the client that won the right to host; the first non-null setHostingCallId call
	 * sets it and getMoveToServerPending clears it.
	 */
	private String hostingCallId = null;
	
	/**
	 * Parameter suffix appended to the conference URI, starting as ";placeid=<placeId>" and edited
	 * by updateParameterInUriParameters; the Client, SipTrunk and Mcu getters add an endpoint
	 * parameter to it.
	 */
	private String uriAppendParameters;

	private int periodSum = 0;

	/**
	 * The state for handling a proxy service.
	 */
	private ConferenceState proxyState = null;

	/**
	 * The SIP Conference associated with this conference instance.
	 */
	private SipConference sipConference;

	/**
	 * The SIP Conference service into which we are currently promoting.
	 */
	private AbstractSipConferenceService promotionConferenceService = null;

	/**
	 * Bundle cache keyed by the raw locale string; all access is synchronized on the map itself.
	 */
	private static Map<String, ResourceBundle> messageBundleMap = new HashMap<String, ResourceBundle>();

	private static Map<String, ResourceBundle> logmessageBundleMap = new HashMap<String, ResourceBundle>();

	/**
	 * The contexts of the clients. The key is the Call-Id for the session
	 * between the client and JS-IBMMC.
	 */
	private Map<String, UAContext> sipClientCallIdToContextMap;

	/**
	 * The contexts between JS-IBMMC and the DMA. The key is actually the Call-Id
	 * for the interaction between JS-IBMMC and the mCU.
	 */
	private Map<String, UAContext> sipMcuCallIdToContextMap;

	/**
	 * The subscriber contexts
	 */
	private Map<String, SubscriberContext> eventSubscriberMap;
	
	/**
	 * Normalized URIs of SIP trunking endpoints; getSipTrunkingEndpoint normalizes its argument
	 * the same way before calling contains.
	 */
	private List<String> sipTrunkingUris;

	/**
	 * Offer from the hosting client, pushed by setHostingOffer into every client state waiting for
	 * one and cleared when a pending move is consumed.
	 */
	private SipServletMessage hostingOffer = null;

	/**
	 * Offer from the MCU, pushed into waiting client states in the same way as the hosting offer.
	 */
	private SipServletMessage mcuOffer = null;

	private int expectedUsers;

	/**
	 * Number of client contexts counted in; changed only while holding the
	 * sipClientCallIdToContextMap lock and reset to 0 by terminate.
	 */
	private int currentUsers;

	/**
	 * Highest value currentUsers has reached, reported as the participant count in the statistics
	 * that terminate logs.
	 */
	private int maxUsers;

	/**
	 * Accumulated idle seconds; timerExpired resets it to 0 on any tick that sees users.
	 */
	private int secondsWithNoUsers = 0;

	/**
	 * Creation time in milliseconds; getDuration measures from here and terminate stamps the
	 * statistics with it.
	 */
	private long startTime;

	/**
	 * End time in milliseconds; 0 until terminate or getDuration sets it.
	 */
	private long endTime = 0;

	/**
	 * The timer used to fire events for this conference.
	 */
	private Timer timer;

	/**
	 * Lock for the one-shot flags: the media negotiation flag, the pending move to server hosting,
	 * and the first set of hostingCallId.
	 */
	private Object waitLock = new Object();

	/**
	 * Media bits as decoded by getMediaFlagString: 1 is audio, 2 is video, 3 is both; sent as
	 * CallMedia and in the TelephonyInvite body.
	 */
	private int mediaFlag = 0;

	/**
	 * Becomes true on the first setMediaNegotiationStarted call; nothing shown resets it.
	 */
	private boolean mediaNegotiationStarted = false;

	/**
	 * If the conference is hosted by the client, or is internal PTP.
	 */
	private boolean clientHosted = false;

	/**
	 * If false then this conference should be hosted server-side.
	 */
	private boolean pointToPoint = false;

	/**
	 * If the conference is SIP or not
	 */
	private boolean isSip = true;

	/**
	 * Set to true after the conference statistics have been reported.
	 */
	private boolean statsReported = false;

	/**
	 * Flag if move is to pending or not.
	 */
	private boolean moveToServerPending = false;

	/**
	 * Flag if we are changing service providers.
	 */
	private boolean changeServiceProviderPending = false;

	private String errorDuringInitiation = null;

	private String errorDuringInitiationReason = null;

	/**
	 * Encryption key given at construction; sent as the EncryptionKey property and in the
	 * TelephonyInvite body when non-null.
	 */
	private String key = null;

	/**
	 * External conference tied to this place; removeUser disposes of the whole conference when the
	 * last user of an external conference leaves, and cleanupConference cleans it up and drops it.
	 */
	private ExternalConference externalConference = null;

	/**
	 * Forwarded subscriptions keyed by the Call-ID of the SUBSCRIBE sent to the MCU or trunk, so
	 * doNotify can find the subscriber for an incoming NOTIFY; it is a ConcurrentHashMap, so
	 * lookups take no lock.
	 */
	private Map<String, SubscriberContext> dmaCallIDToSubscriberMap;
	
	/**
	 * Tag pair "local-tag=...;remote-tag=..." set by setTargetDialogTag; subscribe uses it in
	 * Target-Dialog only when it did not build tags from a leg.
	 */
	private String targetDialogTag = null;
	
	/**
	 * Becomes true once addSipTrunkingUri accepts a URI; subscribe then forwards non-conference
	 * SUBSCRIBEs to the first trunk endpoint rather than the MCU.
	 */
	private boolean isSipTrunking = false;
		
	/**
	 * Creates a conference instance.
	 * 
	 * @param title
	 *            The title for the conference.
	 * @param placeId
	 *            The place id for the conference
	 * @param communityId
	 *            The community id for the conference
	 * @param conferenceId
	 *            The conference id.
	 * @param isSip
	 *            If the call is SIP or not
	 * @param key
	 *            encryption key
	 */
	public ConferenceInstance(String title, String placeId, String communityId,
			String conferenceId, boolean isSip,String key) {
		
		// The construction order matters: the conference URI needs the static scheme, proxy and
		// user name, the session attribute needs the URI, and the timer is scheduled last so that
		// timerExpired sees fully built maps.
		this.title = title;

		this.placeId = placeId;
		
		this.communityId = communityId;
		
		this.conferenceId = conferenceId;
			
		moderatorUri = null;
		
		currentUsers = 0;
		
		this.isSip = isSip;
		
        this.key = key;
		
		// Start of the conference for getDuration and the statistics timestamp.
		startTime = System.currentTimeMillis();
		
		// Builds the initial URI parameter suffix; placeId "p1" gives ";placeid=p1", which becomes
		// uriAppendParameters after the session is set up.
		StringBuffer sb = new StringBuffer();
		sb.append(';');
		sb.append("placeid");
		sb.append('=');
		sb.append(placeId);
		
		maxUsers = 0;
		
		// One application session per conference instance; it can be null, which is why the
		// attribute below is guarded.
		sipAppSession = ConferenceManager.getInstance().getSipFactory().createApplicationSession();
		
        // Now we need to set a user and URI for the conference.
        confUserName = s_sipUserName + CONF_INSTANCE_PREFIX + getConferenceUriSuffix();
        // With scheme "sip", user "focus" and proxy "proxyhost", this gives
        // "sip:focus_cnf12345@proxyhost".
        uri = createConferenceUri(confUserName);
        
        // Record the conference information in the SipApplicationSession
        if (sipAppSession != null) {
            // Records the ids and URI in the session under STConferenceInfo, in the form
            // {confId=..., confUri=..., placeId=...}.
            StringBuffer conferenceInfo = new StringBuffer();
            conferenceInfo.append("{confId=");
            conferenceInfo.append(conferenceId);
            conferenceInfo.append(", confUri=");
            conferenceInfo.append(uri);
            conferenceInfo.append(", placeId=");
            conferenceInfo.append(placeId);
            conferenceInfo.append("}");
            //  Stored as: {confId=..., confUri=..., placeId=...}
            sipAppSession.setAttribute("STConferenceInfo", conferenceInfo.toString());	
        	if (logger.isLoggable(Level.FINE)) {
        		logger.logp(Level.FINE, CNAME, "ConferenceInstance", "Sip application session " + sipAppSession.getId()
        				+ " created for confernce with place id " + placeId + " , conference id " +
        				conferenceId);
        	}
        }
		
		// Add Conference URI parameters
		uriAppendParameters = sb.toString();
		
		// The client and MCU maps are plain HashMaps; every access in this class synchronizes on
		// the map itself.
		sipClientCallIdToContextMap = new HashMap<String, UAContext>();
		
		sipMcuCallIdToContextMap = new HashMap<String, UAContext>();
		
		// The subscriber map is wrapped as a synchronized map, so single put, get, remove and
		// clear calls need no explicit lock.
		eventSubscriberMap = Collections.synchronizedMap(new HashMap<String, SubscriberContext>());
		
		sipTrunkingUris = new ArrayList<String>();
		
	    dmaCallIDToSubscriberMap = new ConcurrentHashMap<String, SubscriberContext>();
	    
		// Schedules this instance as a repeating listener every 10 seconds; if there is no
		// TimerManager or scheduling throws, the error is only logged and the conference never
		// ends for inactivity.
		try {
			TimerManager theTimerManager = ConferenceManager.getInstance()
					.getTimerManager();

			if (theTimerManager != null) {
				timer = theTimerManager.schedule(this, TIMER_INTERVAL,
						TIMER_INTERVAL);
			}

		} catch (Exception e) {
			logger.logp(Level.SEVERE, CNAME, "ConferenceInstance", e
					.getMessage(), e);
		}
	}

	/**
	 * Stores the proxy address and, when its transport parameter is TLS, strips that parameter and
	 * switches the URI scheme to sips. For "proxyhost;transport=TLS;lr" the transport value is
	 * "TLS", s_sipProxy becomes "proxyhost;lr" and s_scheme becomes "sips". Any other transport
	 * value is left in the stored address and the scheme is not changed.
	 */
	public static void setSipProxy(String sipProxy) {
		s_sipProxy = sipProxy;
		
		String transport = null;
		
		final String HAS_TRANSPORT = ";transport=";
		
		int posTransport = sipProxy.indexOf(HAS_TRANSPORT);
		
		// The parameter must follow at least one character of host; an address that begins with
		// ";transport=" is kept unchanged.
		if (posTransport > 0) {
			// Copy off information before transport too.
			int nextParamPos = sipProxy.indexOf(';', posTransport + HAS_TRANSPORT.length());
			// Ends the transport value at the next ';'; when no parameter follows, it runs to the
			// end of the string.
			if (nextParamPos > posTransport) {
				transport = sipProxy.substring(posTransport + HAS_TRANSPORT.length(), nextParamPos);
			}
			else {
				transport = sipProxy.substring(posTransport + HAS_TRANSPORT.length());
			}
			
			if (transport.equalsIgnoreCase("TLS")) {
				//There will be some information before "transport" that we need to copy off
				if (nextParamPos > 0) {
					s_sipProxy = sipProxy.substring(0, posTransport) + sipProxy.substring(nextParamPos);
				}
				else {
					s_sipProxy = sipProxy.substring(0, posTransport);
				}
				s_scheme = "sips";
			}
		}
		if ( logger.isLoggable( Level.FINE ) ) {
			logger.logp( Level.FINE, CNAME, "setSipProxy", "scheme is  " + s_scheme + ", SIP Proxy address is " + s_sipProxy );
		}
	}

	/**
	 * Keys are user-name prefixes, values are host specifications; createInitialInvite reads this
	 * table for trunk calls.
	 */
	public static void setSipTrunkingHostMappings( Properties mapHosts ) {
		s_sipTrunkingMapHosts = mapHosts;
	}
	
	public static void setSipUserName(String userName) {
		s_sipUserName = userName;
	}

    public static void setAllowTcspiDisplayNameForSipDisplay( boolean allow ) {
        s_allowTcspiDisplayNameForSipDisplay = allow;
    }
    
  public static void setAllowSipUserInfoForSipDisplay( boolean allow ) {
      s_allowSipUserInfoForSipDisplay = allow;
  }
    
  public static String getUserNameAtEncoding() {
  	return s_sipUserNameAtEncoding;
  }

  public static void setUserNameAtEncoding( String userNameAtEnc ) {
  	
  	s_sipUserNameAtEncoding = userNameAtEnc;
  	
  }
  	
	/**
	 * The expiry goes both to this class for its session timer headers and to UAContext, which
	 * keeps its own copy.
	 */
	public static void setSipSessionExpiry(int sessionExpiry) {
		
		s_sessionExpiry = sessionExpiry;
		
		UAContext.setSipSessionExpiry(sessionExpiry);
		
	}

	public static void setEarlyMediaSupported(boolean earlyMediaSupported) {
	  s_earlyMediaSupported = earlyMediaSupported;
	}
	
	public static boolean getEarlyMediaSupported() {
	  return s_earlyMediaSupported;
	}

	public static void setEarlyMediaAllowMediaChange(boolean earlyMediaAllowMediaChange) {
	  s_earlyMediaAllowMediaChange = earlyMediaAllowMediaChange;
	}
	
	public static boolean getEarlyMediaAllowMediaChange() {
	  return s_earlyMediaAllowMediaChange;
	}

	/**
	 * URL-decodes a URI as UTF-8, so "%20" and '+' both become a space; on a decoding error it
	 * logs and returns the input unchanged.
	 */
	public static String decodeStringUri( String stringUri ) {
		String result = null;
		
		try {
		  result = URLDecoder.decode( stringUri, "UTF-8" );
		}
		catch( Exception e ) {
			logger.logp(Level.SEVERE, CNAME, "decodeStringUri", e
					.getMessage(), e);
			result = stringUri;
		}
		
		return result;
	}
	
	/**
	 * Get the ExternalConference associated with this ConferenceInstance
	 * 
	 * @return The External Conference.
	 */
	public ExternalConference getExternalConference() {
		return externalConference;
	}

	/**
	 * Set the ExternalConference associated with this ConferenceInstance
	 * 
	 * @param externalConference
	 *            The external conference.
	 */
	public void setExternalConference(ExternalConference externalConference) {
		this.externalConference = externalConference;
	}

	/**
	 * Same as the two-argument form with no display name.
	 */
	public Address createAddressFromUri(String stringUri) {
		return createAddressFromUri(stringUri, null);
	}

	/**
	 * Builds a SIP Address and decodes escaped characters in the user part on the way. For
	 * "sip:John%20Doe@host" the user info "John%20Doe" is lowercased to "john%20doe", decoded to
	 * "john doe", the URI is created from "sip:host" and the decoded user is set back. The user
	 * part is always lowercased, even without escapes. Returns null when the factory throws, so
	 * callers must check.
	 */
	public Address createAddressFromUri(String stringUri, String displayName) {
		Address address = null;

		SipFactory sipFactory = ConferenceManager.getInstance()
				.getSipFactory();

		try {
			// Handle UserInfo in the SIP URI:
			// 1) lastIndexOf('@') gives the end of the UserInfo
			// 2) indexOf(':') gives the end of the scheme (sip, sips, etc)
			// 3) The UserInfo lies between the two
			// 4) Decode the UserInfo because it may contain escaped characters
			// 5) Set the UserInfo back into the SipURI after the URI has been created
			int posAtSign = stringUri.lastIndexOf('@');
			
			int posColon = stringUri.indexOf(':');
			
			// Both an '@' and a ':' past position 0 are needed to split out the user info;
			// otherwise the factory parses the whole string.
			if ((posAtSign > 0) && (posColon > 0)) {
				String decodedUserInfo = null;
				String scheme = stringUri.substring(0, posColon + 1);
				String userInfo = stringUri.substring(posColon + 1, posAtSign).toLowerCase(Locale.ENGLISH);
			
				if (userInfo.indexOf('%') >= 0) {
					try {
						decodedUserInfo = URLDecoder.decode( userInfo, "UTF-8" );
					}
					catch( Exception e ) {
						logger.logp(Level.SEVERE, CNAME, "createAddressFromUri", e
								.getMessage(), e);
						decodedUserInfo = userInfo;
					}
				}
				else {
					decodedUserInfo = userInfo;
				}
				
				
				URI userURI = sipFactory.createURI(scheme + stringUri.substring(posAtSign + 1));
				
				if (logger.isLoggable(Level.FINEST)) {
					logger.logp(Level.FINEST, CNAME, "createAddressFromUri", "URI without userInfo is " + userURI.toString());
					conferenceLogger.logp(Level.FINEST, CNAME, "createAddressFromUri", "URI without userInfo is " + userURI.toString(), ConferenceLog.formatArg(this));	
				}
			
				// Only a SipURI takes the user back; for any other URI type the user info is
				// dropped from the address.
				if (userURI instanceof SipURI) {
					((SipURI)userURI).setUser(decodedUserInfo);
				}
			
				if (logger.isLoggable(Level.FINEST)) {
					logger.logp(Level.FINEST, CNAME, "createAddressFromUri", "URI with userInfo is " + userURI.toString());
					conferenceLogger.logp(Level.FINEST, CNAME, "createAddressFromUri", "URI with userInfo is " + userURI.toString(), ConferenceLog.formatArg(this));	
				}			
			
				if (displayName != null) {
					address = sipFactory.createAddress(userURI, displayName);
				}
				else {
					address = sipFactory.createAddress(userURI);
				}
			}
			else {
				// No user info to decode, so the string is parsed as a complete address.
				address = sipFactory.createAddress(stringUri);
			}
			
			if (logger.isLoggable(Level.FINER)) {
				logger.logp(Level.FINER, CNAME, "createAddressFromUri",
						"Address created from String URI=" + stringUri + " is "
								+ address );
				conferenceLogger.logp(Level.FINER, CNAME, "createAddressFromUri",
						"Address created from String URI=" + stringUri + " is "
								+ address , ConferenceLog.formatArg(this));
			}

		} catch (Exception e) {
			logger.logp(Level.SEVERE, CNAME, "createAddressFromUri", e
					.getMessage(), e);
			conferenceLogger.logp(Level.SEVERE, CNAME, "createAddressFromUri", e
					.getMessage(), ConferenceLog.formatThrowable(this, e));
		}

		return address;
	}
	
	/**
	 * Add a URI to the list of SIP Trunking URIs. 
	 * @param trunkingUri The URI to be added to the list.
	 */
	public void addSipTrunkingUri(String trunkingUri) { 
		// Null is ignored; the same URI added twice is stored twice, which does not change what
		// getSipTrunkingEndpoint returns.
		if (trunkingUri != null) {
			String normalizedUri = DefaultConference.normalizeUri(trunkingUri);
			sipTrunkingUris.add(normalizedUri);
			isSipTrunking = true;
			if (logger.isLoggable(Level.FINEST)) {
				logger.logp(Level.FINEST, CNAME, "addSipTrunkingUri",
						"Added " + normalizedUri + " to list of SIP Trunking URIs");
				conferenceLogger.logp(Level.FINEST, CNAME, "addSipTrunkingUri",
						"Added " + normalizedUri + " to list of SIP Trunking URIs", 
						ConferenceLog.formatArg(this));
			}
		}
	}

	/**
	 * Terminate a conference instance after it has ended.
	 */
	private void terminate() {
		
		//Set the end time first before ending the conference for statistics
		endTime = System.currentTimeMillis();
		
		// Clear proxy state.
		ConferenceState clearState = proxyState;

		// The field is cleared before the state is terminated, so anything reached from
		// clearState.terminate() that reads proxyState sees null.
		if (clearState != null) {
			proxyState = null;

			clearState.terminate();
		}

		// Terminates each client context and resets the user count under the map lock, so no other
		// thread sees a count that does not match the emptied map.
		synchronized (sipClientCallIdToContextMap) {
			Iterator<String> iter = sipClientCallIdToContextMap.keySet()
					.iterator();

			while (iter.hasNext()) {
				UAContext uaContext = sipClientCallIdToContextMap.get(iter.next());
				if (uaContext != null) {
					uaContext.terminate();
				}
			}

			sipClientCallIdToContextMap.clear();
			currentUsers = 0;
		}

		// MCU contexts are only dropped here; cleanupConference sends their BYE or CANCEL before
		// it calls terminate.
		synchronized (sipMcuCallIdToContextMap) {
			sipMcuCallIdToContextMap.clear();
		}

		eventSubscriberMap.clear();

		// Each forwarded subscription has its own application session, which ConferenceManager
		// cleans up before the map is cleared.
		for (SubscriberContext subscriberContex : dmaCallIDToSubscriberMap.values()) {
			SipApplicationSession asession = subscriberContex.getSession().getApplicationSession();
			ConferenceManager.getInstance().cleanupAppSession(asession);
		}

		dmaCallIDToSubscriberMap.clear();

		try {
			// The flag makes the statistics block run once even if terminate is called again.
			if (!statsReported) {
				statsReported = true;
				
				Date date = new Date(startTime);
				String moderator = getModeratorName();
				
				if (moderator == null) {
					moderator = "";
				}
				
				if (logger.isLoggable(Level.FINEST)) {
					logger.logp(Level.FINEST, CNAME, "terminate", 
									"Conference statistics:"
											+ "\nconfId=" + getIdWithinService()
											+ "\n"
											+ "confTitle=" + getTitle()
											+ "\n"
											+ "confOwner=" + moderator
											+ "\n"
											+ "noOfParticipants=" + getMaximumUsers()
											+ "\n"
											+ "duration=" + getDuration()
											+ "\n"
											+ "timeStamp=" + date
									);
				}
			}
		} catch (Exception e) {
			logger.logp(Level.SEVERE, CNAME, "terminate", e.getMessage(), e);
		}
	}

	/**
	 * Removes the client context for a Call-ID and ends its legs: if the context also owns an MCU
	 * leg, only that leg is cleaned up; otherwise the context is terminated, or, when it was the
	 * last user of an external conference, the whole conference is disposed of instead. An unknown
	 * Call-ID only logs a warning.
	 */
	public void removeUser(String callId) {
		if (logger.isLoggable(Level.FINER)) {
			logger.logp(Level.FINER, CNAME, "removeUser",
					"ConferenceInstance with URI " + uri
							+ " removing user with CallId " + callId);
			conferenceLogger.logp(Level.FINER, CNAME, "removeUser",
					"ConferenceInstance with URI " + uri
							+ " removing user with CallId " + callId, ConferenceLog.formatArg(this));
		}
		UAContext uaContext = null;
		// First we remove the client context.
		synchronized (sipClientCallIdToContextMap) {
			// The count drops only when a context was really removed, so removing the same Call-ID
			// twice does not push currentUsers below the real number.
			uaContext = sipClientCallIdToContextMap.remove(callId);

			if (uaContext != null) currentUsers--;
		}

		if (uaContext != null) {
			// The subscriber map is keyed by the client URI, not the Call-ID, so the URI from the
			// removed context is used.
			eventSubscriberMap.remove(uaContext.getUri());
			
			// We need to see if we have an MCU call leg.
			boolean hasMCULeg = false;
			Iterator<String> iter;
			synchronized (sipMcuCallIdToContextMap) {
				iter = sipMcuCallIdToContextMap.keySet().iterator();

				// Matches by object identity: an MCU entry belongs to this user when it points to
				// the same UAContext instance.
				while (hasMCULeg == false && iter.hasNext()) {
					String mcuCallId = iter.next();

					UAContext callIdContext = sipMcuCallIdToContextMap.get(mcuCallId);
					if (callIdContext != null && callIdContext == uaContext) {
						hasMCULeg = true;
					}
				}
			}
			// cleanupMcuSession sends BYE or CANCEL to the MCU depending on its state; the client
			// context itself is not terminated on this path.
			if (hasMCULeg) {
				// Remove the leg to the mcU
				cleanupMcuSession(uaContext);
			} else {
				boolean needToCleanupConference = false;
				// currentUsers was already decremented above, so 0 here means the removed user was
				// the last one.
				if ((currentUsers == 0) && (externalConference != null)) {
					// No users left in an external conference, so it is disposed of
					needToCleanupConference = true;
					if (logger.isLoggable(Level.FINER)) {
						logger.logp(Level.FINER, CNAME, "removeUser",
								"ConferenceInstance with URI " + uri
										+ " disposing conference because no users left in external conference" + callId);
						conferenceLogger.logp(Level.FINER, CNAME, "removeUser",
								"ConferenceInstance with URI " + uri
										+ " disposing conference because no users left in external conference"
										, ConferenceLog.formatArg(this));
					}
					ConferenceManager.getInstance().disposeConference(conferenceId, placeId, true);
				}
				
				if (!needToCleanupConference) {
					uaContext.terminate();
				}
			}
		}
		else {
			logger.logp(Level.WARNING, CNAME, "removeUser", NLS.bind(LogMessages.warn_user_not_found, uri,
					callId));
			conferenceLogger.logp(Level.WARNING, CNAME, "removeUser", NLS.bind(LogMessages.warn_user_not_found, uri,
					callId), ConferenceLog.formatArg(this));
		}
	}

	/**
	 * Ends the MCU leg of a context according to its MCU state: an established or
	 * inviting-other-client leg gets a BYE and moves to StateByeMcuPending; a leg still waiting on
	 * its INVITE gets a CANCEL and moves to StateCancelMcuPending; any other state, or a missing
	 * state or session, sends nothing. An IllegalStateException, thrown when the session can no
	 * longer send, is logged only at FINE.
	 */
	protected void cleanupMcuSession(UAContext uaContext) {
		String invalidateReq = null;

		SipSession session = null;

		try {
			ConferenceState mcuState = uaContext.getMcuState();

			if (mcuState != null) {
				session = uaContext.getMcuSession();

				if (session != null) {
					if (mcuState instanceof StateMediaNegotiationComplete
							|| mcuState instanceof StateInviteOtherClientPending) {
						invalidateReq = "BYE";

						// need to send BYE
						SipServletRequest request = session
								.createRequest(invalidateReq);

						request.send();

						if (logger.isLoggable(Level.FINE)) {
							logger.logp(Level.FINE, CNAME, "cleanupMcuSession",
									"ConferenceInstance with URI " + uri
											+ " sending BYE to MCU" + "\n>>>\n"
											+ request.toString());
							conferenceLogger.logp(Level.FINE, CNAME, "cleanupMcuSession",
									"ConferenceInstance with URI " + uri
									+ " sending BYE to MCU" + "\n>>>\n"
									+ request.toString(), ConferenceLog.formatArg(this));
						}

						StateByeMcuPending state = new StateByeMcuPending(this,
								session, uaContext.getClientCallId(),
								uaContext.getMcuConferenceUri());

						uaContext.setMcuState(state);

						if (logger.isLoggable(Level.FINE)) {
							logger.logp(Level.FINE, CNAME,
									"cleanupMcuSession",
									"ConferenceInstance with URI " + getUri()
											+ " setting state to "
											+ state.getStateName());
							conferenceLogger.logp(Level.FINE, CNAME,
									"cleanupMcuSession",
									"ConferenceInstance with URI " + getUri()
											+ " setting state to "
											+ state.getStateName(), ConferenceLog.formatArg(this));
						}
					} else if (mcuState instanceof StateInviteMcuPending) {
						invalidateReq = "CANCEL";

						// need to send CANCEL
						SipServletRequest request = session
								.createRequest(invalidateReq);

						request.send();

						if (logger.isLoggable(Level.FINE)) {
							logger.logp(Level.FINE, CNAME, "cleanupMcuSession",
									"ConferenceInstance with URI " + uri
											+ " sending CANCEL to MCU"
											+ "\n>>>\n" + request.toString());
							conferenceLogger.logp(Level.FINE, CNAME, "cleanupMcuSession",
									"ConferenceInstance with URI " + uri
									+ " sending CANCEL to MCU"
									+ "\n>>>\n" + request.toString(), ConferenceLog.formatArg(this));
						}

						StateCancelMcuPending state = new StateCancelMcuPending(
								this, session, uaContext.getClientCallId(),
								uaContext.getMcuConferenceUri());

						uaContext.setMcuState(state);

						if (logger.isLoggable(Level.FINE)) {
							logger.logp(Level.FINE, CNAME,
									"cleanupMcuSession",
									"ConferenceInstance with URI " + getUri()
											+ " setting state to "
											+ state.getStateName());
							conferenceLogger.logp(Level.FINE, CNAME,
									"cleanupMcuSession",
									"ConferenceInstance with URI " + getUri()
									+ " setting state to "
									+ state.getStateName(), ConferenceLog.formatArg(this));
						}
					}
				}
			}
		} catch (IllegalStateException e) {
			if (logger.isLoggable(Level.FINE)) {
				String invalidateCallId = null;

				if (session != null) {
					invalidateCallId = session.getCallId();
				}

				logger.logp(Level.FINE, CNAME, "cleanupMcuSession",
						"IllegalStateException trying to send " + invalidateReq
								+ " for to MCU for ConferenceInstance with URI "
								+ uri + " and CallId " + invalidateCallId);
				conferenceLogger.logp(Level.FINE, CNAME, "cleanupMcuSession",
						"IllegalStateException trying to send " + invalidateReq
						+ " for to MCU for ConferenceInstance with URI "
						+ uri + " and CallId " + invalidateCallId, ConferenceLog.formatArg(this));
			}
		} catch (Exception e) {
			logger.logp(Level.SEVERE, CNAME, "cleanupMcuSession", e.getMessage(), e);
			conferenceLogger.logp(Level.SEVERE, CNAME, "cleanupMcuSession", e.getMessage(), ConferenceLog.formatThrowable(this, e));
		}
	}

	public static IConferenceServiceManager getServiceManager() {
		return s_serviceManager;
	}

	public static void setServiceManager(
			IConferenceServiceManager serviceManager) {
		s_serviceManager = serviceManager;
	}

	public SipApplicationSession getSipApplicationSession() {
		return sipAppSession;
	}

	public boolean getIsSip() {
		return isSip;
	}
	
	public String getTitle() {
		return title;
	}
	
	public String getUri() {
		return uri;
	}

	public String getUriWithSchemePortTransport() {
		String conferenceUri = uri;

		if (conferenceUri != null) {
			// Check if scheme is there. if not put it in for the requested
			// transport
			URI proxyUri = ConferenceManager.getInstance()
					.getSipProxyUri();
			
			String defaultScheme = proxyUri.getScheme();

			if ((!conferenceUri.startsWith(defaultScheme + ':'))) {
				int posFirstColon = conferenceUri.indexOf(':');

				if (posFirstColon > 0) {
					conferenceUri = defaultScheme
							+ conferenceUri.substring(posFirstColon);
				} else {
					conferenceUri = defaultScheme + ':' + conferenceUri;
				}
			}
			
			int posLastColon = conferenceUri.lastIndexOf(':');

			if (posLastColon <= "sips".length()) {
				int port = ((SipURI) proxyUri)
						.getPort();

				if (port <= 0) {
					port = 5060;
				}

				int posUriStart = conferenceUri.indexOf(':');

				posUriStart = conferenceUri.indexOf(':', ++posUriStart);

				if (posUriStart > 0) {
					StringBuffer sb = new StringBuffer();

					// Copy off the scheme
					int nextParamStart = conferenceUri.indexOf(';',
							posUriStart + 1);

					if (port != 5060) {
						sb.append(conferenceUri.substring(0, posUriStart + 1));

						sb.append(port);
					} else {
						sb.append(conferenceUri.substring(0, posUriStart));
					}

					if (nextParamStart > posUriStart) {
						sb
								.append(conferenceUri
										.substring(nextParamStart));
					}

					conferenceUri = sb.toString();
				} else {
					// No port
					if (port != 5060) {
						conferenceUri = conferenceUri + ':' + port;
					}
				}
			}

			// Now is there a transport
			if (conferenceUri.indexOf(";transport=") < 0) {
				// put in the transport
				String scheme = proxyUri
						.getScheme();

				String transport = null;

				if (scheme
						.equalsIgnoreCase("sips")) {
					transport = "TLS";
				} else {
					transport = "UDP";
				}

				String routeTransport = ((SipURI) proxyUri)
						.getTransportParam();

				if (routeTransport == null) {
					routeTransport = transport;
				}

				if (routeTransport
						.equalsIgnoreCase(transport) == false) {
					conferenceUri = conferenceUri
							+ ";transport="
							+ routeTransport;
				}
			}
		}

		return conferenceUri;
	}

	public String getConferenceUserName() {
		return confUserName;
	}

	public String getModeratorUri() {
		return moderatorUri;
	}

	public String getPlaceId() {
		return placeId;
	}

	public String getKey() {
		return key;
	}

	public SipConference getConference() {
		return sipConference;
	}

	public String getId() {
		return conferenceId;
	}

	public long getStartTime() {
		return startTime;
	}

	/**
	 * Asks the service manager for the conference id as the service knows it; s_serviceManager
	 * must be set.
	 */
	protected String getIdWithinService() {
		String conferenceId = getId();

		return s_serviceManager.getOriginalConferenceId(conferenceId);
	}

	/**
	 * Looks up the conference service through the shared service manager by this conference's
	 * current id, which completePromotionConferenceService may have rewritten.
	 */
	protected ConferenceService getService() {
		ConferenceService result = null;

		String conferenceId = getId();

		result = s_serviceManager.getServiceForConferenceId(conferenceId);

		return result;
	}

	public Collection<UAContext> getClientContexts() {
		return getClientContexts(null);
	}

	/**
	 * Returns a snapshot list, so callers can iterate it without the map lock; a non-null
	 * excludeCallId leaves that client out.
	 */
	public Collection<UAContext> getClientContexts(String excludeCallId) {
		ArrayList<UAContext> result = new ArrayList<UAContext>();

		synchronized (sipClientCallIdToContextMap) {
			Iterator<String> iter = sipClientCallIdToContextMap.keySet()
					.iterator();

			while (iter.hasNext()) {
				String callId = iter.next();

				if ((excludeCallId != null) && (callId.equals(excludeCallId)))
					continue;

				UAContext clientContext = sipClientCallIdToContextMap
						.get(callId);

				if (clientContext != null) {
					result.add(clientContext);
				}
			}
		}

		return result;
	}

	public void setConference(SipConference conference) {
		sipConference = conference;
	}

	public AbstractSipConferenceService getPromotionConferenceService() {
		return promotionConferenceService;
	}

	public void setPromotionConferenceService(
			AbstractSipConferenceService promotionConferenceService) {
		this.promotionConferenceService = promotionConferenceService;
	}

	/**
	 * Moves the conference over to the promotion conference service, if one
	 * has been set.
	 */
	public void completePromotionConferenceService() {
		// The ConferenceManager mapping is updated with the old id before the field is
		// overwritten, since the update needs both ids. The conference then counts as server
		// hosted, and the pending provider change set by shouldMoveToServerHosted is cleared even
		// when no new id could be derived.
		if (promotionConferenceService != null) {
			String newServiceId = promotionConferenceService.getId();

			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CNAME,
						"completePromotionConferenceService",
						"Promoting conference service to " + newServiceId);
				conferenceLogger.logp(Level.WARNING, CNAME,
						"completePromotionConferenceService",
						"Promoting conference service to " + newServiceId, ConferenceLog.formatArg(this));
			}

			String newConferenceId = s_serviceManager
					.replaceServiceProviderInConferenceId(conferenceId,
							newServiceId);

			if (newConferenceId != null) {
				// now let's update the service provider ID in the conference
				// manager
				ConferenceManager.getInstance()
						.updateServiceProviderIdForConference(conferenceId,
								newConferenceId);
				conferenceId = newConferenceId;
			} else {
				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, CNAME,
							"completePromotionConferenceService",
							"Unable to get new conferenceId for old Id "
									+ conferenceId + " and service "
									+ newServiceId);
					conferenceLogger.logp(Level.FINE, CNAME,
							"completePromotionConferenceService",
							"Unable to get new conferenceId for old Id "
									+ conferenceId + " and service "
									+ newServiceId, ConferenceLog.formatArg(this));
				}
			}

			setClientHosted(false);
			setPointToPoint(false);

			changeServiceProviderPending = false;
		}
	}

	public void setModeratorUri(String moderatorUri) {
		this.moderatorUri = moderatorUri;
		
		// Clearing the moderator logs a warning because getConferenceProperties will then leave
		// out the moderator id.
		if (moderatorUri == null) {
			if (logger.isLoggable(Level.WARNING)) {
				logger.logp(Level.WARNING, CNAME, "setModeratorUri",
						NLS.bind(LogMessages.warn_moderator_cleared, getId()));
				conferenceLogger.logp(Level.WARNING, CNAME, "setModeratorUri",
						NLS.bind(LogMessages.warn_moderator_cleared, getId()), 
						ConferenceLog.formatArg(this));
			}
		}
		else {
			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CNAME, "setModeratorUri",
					"For conferenceId " + conferenceId + " setting moderatorUri to " + moderatorUri);
				
				conferenceLogger.logp(Level.FINE, CNAME, "setModeratorUri",
						"For conferenceId " + conferenceId + " setting moderatorUri to " + moderatorUri, 
						ConferenceLog.formatArg(this));
				
			}
		}
	}

	public String getModeratorName() {
		return moderatorName;
	}

	public void setModeratorName(String moderatorName) {
		this.moderatorName = moderatorName;
	}

	public String getModeratorDisplayName() {
		return moderatorDisplayName;
	}

	public void setModeratorDisplayName(String moderatorDisplayName) {
		this.moderatorDisplayName = moderatorDisplayName;
	}

	/**
	 * Set the state for handling a client trying to create a proxy session.
	 * 
	 * @param proxyState
	 *            The state for handling a client trying to create a proxy
	 *            session.
	 */
	public void setProxyState(ConferenceState proxyState) {
		this.proxyState = proxyState;

		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CNAME, "setProxyState",
					"ConferenceInstance with SIP URI " + uri + " set to state "
							+ proxyState.stateName);
			conferenceLogger.logp(Level.FINE, CNAME, "setProxyState",
					"ConferenceInstance with SIP URI " + uri + " set to state "
							+ proxyState.stateName, ConferenceLog.formatArg(this));
		}
	}

	/**
	 * Return the state for proxied clients.
	 * 
	 * @return The state for proxied clients.
	 */
	public ConferenceState getProxyState() {
		return proxyState;
	}

	/**
	 * Set a flag indicating media negotiation has begun.
	 * 
	 * @return True if setting the media negotiation flag had changed the state.
	 *         This indicates that the conference can start.
	 */
	public boolean setMediaNegotiationStarted() {
		// The test-and-set runs under waitLock, so among concurrent callers exactly one gets true.
		boolean result = false;

		synchronized (waitLock) {
			if (!mediaNegotiationStarted) {
				mediaNegotiationStarted = true;
				result = true;
			}
		}

		return result;
	}

	/**
	 * Get the flag indicating that this is a point-to-point call.
	 * 
	 * @return If this is point-to-point.
	 */
	public boolean getPointToPoint() {
		return pointToPoint;
	}

	/**
	 * Set the flag indicating if this is a point-to-point call.
	 * 
	 * @param pointToPoint
	 *            If this is point-to-point.
	 */
	public void setPointToPoint(boolean pointToPoint) {
		this.pointToPoint = pointToPoint;

		// The flag is mirrored onto the conference object, which is cast to DefaultConference.
		if (sipConference != null) {
			((DefaultConference) sipConference).setIsPointToPoint(pointToPoint);
		}
	}

	/**
	 * Return whether the conference is client hosted.
	 * 
	 * @return True if the conference is hosted by the client(s).
	 */
	public boolean getClientHosted() {
		return clientHosted;
	}

	/**
	 * Set if the conference is client hosted.
	 * 
	 * @param clientHosted
	 *            True if the conference is hosted by the client(s).
	 */
	public void setClientHosted(boolean clientHosted) {
		this.clientHosted = clientHosted;
	}

	/**
	 * Reads and clears the pending move in one step under waitLock: true is returned once per move
	 * set by shouldMoveToServerHosted, and the hosting offer and hosting Call-ID are reset so the
	 * next hosting round starts empty.
	 */
	public boolean getMoveToServerPending() {
		synchronized (waitLock) {
			boolean result = this.moveToServerPending;

			// If the move did happen reset the state.
			if (result) {
				this.moveToServerPending = false;
				hostingOffer = null;
				hostingCallId = null;
			}

			return result;
		}
	}

	public boolean getChangeServiceProviderPending() {
		return changeServiceProviderPending;
	}

	public String getErrorDuringInitiation() {
		return errorDuringInitiation;
	}

	public void setErrorDuringInitiation(String errorDuringInitiation) {
		this.errorDuringInitiation = errorDuringInitiation;
	}

	public String getErrorDuringInitiationReason() {
		return errorDuringInitiationReason;
	}

	public void setErrorDuringInitiationReason(
			String errorDuringInitiationReason) {
		this.errorDuringInitiationReason = errorDuringInitiationReason;
	}

	public String getMeetingRoomId() {
		return meetingRoomId;
	}

	public void setMeetingRoomId(String meetingRoomId) {
		this.meetingRoomId = meetingRoomId;
	}

	public String getOriginatingUri() {
		return originatingUri;
	}
	
	public void setOriginatingUri(String originatingUri) {
		this.originatingUri = originatingUri;
	}

	public String getHostingCallId() {
		return hostingCallId;
	}
	
	/**
	 * A non-null Call-ID is stored only if none is set, and true is returned only to that first
	 * caller; later callers get false until it is cleared. Passing null clears the field, outside
	 * waitLock, and returns false.
	 */
	public boolean setHostingCallId(String hostingCallId) {
	  logger.entering(CNAME, "setHostingCallId", "Call id : " + hostingCallId);
	  boolean result = false;
	  
	  if (hostingCallId != null) {
	  	synchronized (waitLock) {
	  		if (this.hostingCallId == null) {
	  			this.hostingCallId = hostingCallId;
	  			result = true;
	  		}
	  	}
	  }
	  else {
	  	this.hostingCallId = (String) null;
	  }
	  
	  logger.exiting(CNAME, "setHostingCallId", "result: " + result);
	  
	  return result;
	}

	/**
	 * Looks up an MCU leg by its Call-ID and returns its MCU state, or null when the Call-ID is
	 * unknown.
	 */
	public ConferenceState getStateForCallId(String callId) {
		ConferenceState result = null;

		synchronized (sipMcuCallIdToContextMap) {
			UAContext dmaContext = sipMcuCallIdToContextMap.get(callId);

			if (dmaContext != null) {
				result = dmaContext.getMcuState();
			}
		}

		return result;
	}

	/**
	 * Runs every timer period. Idle time only grows when there are no SIP clients and no
	 * conference users without a URI; after more than 300 idle seconds, a conference with no
	 * meeting room is stopped and disposed of. The period is read from the field timer, not the
	 * argument, so a 10000 ms period adds 10 seconds per tick.
	 */
	public void timerExpired(Timer timer) {
		int seconds = (int)(this.timer.getPeriod() / 1000);
		
		if (  (getCurrentUsers() == 0) && (anyNonSipUsers() == false)  ) {
			secondsWithNoUsers += seconds;

			// Idle time grows in steps of 10, so this logs once every 60 seconds, on every sixth
			// empty tick.
			if (logger.isLoggable(Level.FINEST) && (secondsWithNoUsers % 60 == 0)) {
				logger.logp(Level.FINEST, CNAME, "timerExpired",
						"Conference with URI " + getUri()
								+ " received timer alert, secondsWithNoUsers=" + secondsWithNoUsers);
				conferenceLogger.logp(Level.FINEST, CNAME, "timerExpired",
						"Conference with URI " + getUri()
						+ " received timer alert, secondsWithNoUsers=" + secondsWithNoUsers, 
						ConferenceLog.formatArg(this));
			}

			// Meeting room conferences are not ended for inactivity.
			if (secondsWithNoUsers > INACTIVE_CLEANUP_INTERVAL && getMeetingRoomId() == null) {
				if (logger.isLoggable(Level.INFO)) {
					logger.logp(Level.INFO, CNAME, "timerExpired", NLS.bind(LogMessages.info_end_due_to_inactivity, getTitle()));
					conferenceLogger.logp(Level.INFO, CNAME, "timerExpired", 
							NLS.bind(LogMessages.info_end_due_to_inactivity, getTitle()), 
							ConferenceLog.formatArg(this));
				}
				
				// The timer is cancelled and cleared before disposal, so no further tick can
				// dispose of the same conference again and endConference skips its own cancel.
				this.timer.cancel();
				this.timer = null;
				SipConference sipConference = getConference();
				if (sipConference != null) {
					sipConference.stopControl(null);
				}
				ConferenceManager.getInstance().disposeConference(getId(), placeId, false);
			}
		} else {
			// Any tick with users starts the idle count over, so the 300 seconds must be
			// consecutive.
			secondsWithNoUsers = 0;
		}
	}

	/**
	 * Stores a context under its client Call-ID; increment is true for a new user and false when a
	 * context is only being re-keyed. Putting an existing Call-ID again replaces the old context
	 * without counting twice only when increment is false.
	 */
	protected void setContextForUser(UAContext uaContext, boolean increment) {
		synchronized (sipClientCallIdToContextMap) {
			if (increment) {
			  currentUsers++;
			  // Keeps the high-water mark reported as the participant count in the statistics.
			  if (maxUsers<currentUsers) maxUsers = currentUsers;
			}
			
			sipClientCallIdToContextMap.put(uaContext.getClientCallId(), uaContext);
		}			
	}

	/**
	 * Re-keys a context after its client dialog changes: the entry under the old Call-ID must be
	 * removed before the session and Call-ID are swapped, because the key is read from the
	 * context. The lock is reentrant, so setContextForUser can take it again.
	 */
	protected void updateContextSessionForUser(UAContext uaContext,
			SipSession session) {
		synchronized (sipClientCallIdToContextMap) {
			// We remove from the map based upon the old CallId associated
			// with UAContext
			sipClientCallIdToContextMap.remove(uaContext.getClientCallId());

			uaContext.setClientSession(session);
			uaContext.setClientCallId(session.getCallId());

			setContextForUser(uaContext, false);
		}
	}

	public UAContext getContextForClientCallId(String callId) {
		UAContext uaContext = null;

		synchronized (sipClientCallIdToContextMap) {
			uaContext = sipClientCallIdToContextMap.get(callId);
		}

		return uaContext;
	}

	public UAContext getContextForClientUri(String uri) { 
	  return getContextForClientUri(uri, true);
	}
	
	/**
	 * Finds the first client whose URI equals the given one; with exactMatchOnly false it also
	 * accepts looser matches. Example: looking for "sip:alice@host:5061;transport=tls" against a
	 * context "sips:alice@host:5061", both are cut at the second colon to "sip:alice@host" and
	 * "sips:alice@host"; they differ and have no parameters, but the context scheme is sips and
	 * "sips:alice@host" equals it, so this context is returned.
	 */
	public UAContext getContextForClientUri(String uri, boolean exactMatchOnly) {
		UAContext uaContext = null;

		synchronized (sipClientCallIdToContextMap) {
			Iterator<UAContext> iter = sipClientCallIdToContextMap.values()
					.iterator();

			// The loop ends as soon as a context is found, so the continue below also leaves it.
			while (uaContext == null && iter.hasNext()) {
				UAContext context = iter.next();

				if (uri.equals(context.getUri())) {
					uaContext = context;
				}
				else if (exactMatchOnly == false) {
					String contextUri = context.getUri();
					
					int posColon = -1;
					
					if ( uri != null ) { 
						posColon = uri.indexOf(':');
					}
					if (posColon > 0) {
						// Cut the looked up URI at a second colon ("scheme:user@host:port");
						// the shortened URI is used for the remaining contexts too
						int posSecondColon = uri.indexOf(':', posColon + 1);
						if (posSecondColon > 0) {
							uri = uri.substring(0, posSecondColon);
						}
					}

					posColon = contextUri.indexOf(':');

					if (posColon > 0) {
						String contextCompare = contextUri;

						int posSecondColon = contextUri.indexOf(':', posColon + 1);
						if (posSecondColon > 0) {
							contextCompare = contextUri.substring(0, posSecondColon);

							if (uri.equals(contextCompare)) {
								uaContext = context;//We have a match
								continue;
							}
						}

						// Compare again without the URI parameters
						boolean stripped = false;
						String uriStripped = null;

						// Parameters are removed from both sides; "sip:bob@host;x=1" matches a
						// context "sip:bob@host" because stripping happened and the bare URIs are
						// equal.
						int posSemis = uri.indexOf(';');
						if (posSemis > 0) {
							uriStripped = uri.substring(0, posSemis);
							stripped = true;
						} else {
							uriStripped = uri;
						}

						posSemis = contextCompare.indexOf(';');
						if (posSemis > 0) {
							contextCompare = contextCompare.substring(0, posSemis);
							stripped = true;
						}

						// Equal strings with nothing stripped were already caught by the earlier
						// comparisons, so this test only counts when a parameter was removed.
						if (stripped && uriStripped.equals(contextCompare)) {
							uaContext = context;
						}

						// A sips context also matches the same URI given with the sip scheme
						if (uaContext == null) {
							// contextCompare always keeps its first colon, since it is cut only at
							// the second colon or at a ';' after the scheme.
							String contextScheme = contextCompare.substring(0, contextCompare.indexOf(':'));

							if ("sips".equals(contextScheme.trim())
									&& uriStripped.replaceFirst("sip:", "sips:").equals(contextCompare)) {
								uaContext = context;
							}
						}
					}
				}
			}
		}

		return uaContext;
	}

	/**
	 * The MCU map is keyed by the Call-ID of the leg toward the MCU; several entries may point to
	 * the same client context.
	 */
	public void setContextForCallId(String callId, UAContext uaContext) {
		synchronized (sipMcuCallIdToContextMap) {
			sipMcuCallIdToContextMap.put(callId, uaContext);
		}
	}

	public UAContext getContextForCallId(String callId) {
		UAContext uaContext = null;

		synchronized (sipMcuCallIdToContextMap) {
			uaContext = sipMcuCallIdToContextMap.get(callId);
		}

		return uaContext;
	}

	/**
	 * Returns the existing context for the Call-ID unchanged, even if the other arguments differ;
	 * only a new context is stored and counted as a user.
	 */
	public UAContext createContextForUser(String clientId, String sipUri,
			String clientCallId) {
		UAContext uaContext = getContextForClientCallId(clientCallId);

		if (uaContext == null) {
		  uaContext = new UAContext(clientId, sipUri,
				clientCallId, getPlaceId());

		  setContextForUser(uaContext, true);
	
			if (logger.isLoggable(Level.FINER)) {
				logger.logp(Level.FINER, CNAME, "createContextForUser",
						"Conference with Id " + getId()
								+ "created UAContext for user " + clientId
								+ ",sipUri=" + sipUri + ", callId="
								+ clientCallId);
				conferenceLogger.logp(Level.FINER, CNAME, "createContextFoUser",
						"Conference with Id " + getId()
						+ "created UAContext for user " + clientId
						+ ",sipUri=" + sipUri + ", callId="
						+ clientCallId, ConferenceLog.formatArg(this));
			}
		}

		return uaContext;
	}

	public int getExpectedUsers() {
		return expectedUsers;
	}

	public void setExpectedUsers(int expectedUsers) {
		this.expectedUsers = expectedUsers;
	}

	public int getCurrentUsers() {
		return currentUsers;
	}
	
	public int getMaximumUsers() {
		return maxUsers;
	}
	

	public int getMediaFlag() {
		return mediaFlag;
	}

	/**
	 * Maps the media bits to a label: 1 gives "Audio", 2 gives "Video", 3 gives "Audio, Video",
	 * and any other value, 0 included, gives "Unknown".
	 */
	public String getMediaFlagString() {
		String result = "Unknown";

		switch (mediaFlag) {
		default:
			break;
		case 1:
			result = STATS_CAPABILITY_AUDIO;
			break;
		case 2:
			result = "Video";
			break;
		case 3:
			result = STATS_CAPABILITY_AUDIO + ", " + "Video";
			break;
		}

		return result;
	}

	public void setMediaFlag(int mediaFlag) {
		this.mediaFlag = mediaFlag;
	}

	public SipServletMessage getHostingOffer() {
		return hostingOffer;
	}

	/**
	 * Stores the offer and hands it to every client whose state implements
	 * AwaitingHostingOfferMixin. The states are collected under the map lock and called after it
	 * is released, so a state that reaches back into this conference does not run while the lock
	 * is held.
	 */
	public void setHostingOffer(SipServletMessage hostingOffer) {
		if (logger.isLoggable(Level.FINER)) {
			logger.logp(Level.FINER, CNAME, "setHostingOffer", "Conference with Id " + getId()
					+ "received hosting offer");
			conferenceLogger.logp(Level.FINER, CNAME, "setHostingOffer", "Conference with Id " + getId()
					+ "received hosting offer", ConferenceLog.formatArg(this));
		}
		this.hostingOffer = hostingOffer;

		ArrayList<AwaitingHostingOfferMixin> pendingUsers = new ArrayList<AwaitingHostingOfferMixin>();

		synchronized (sipClientCallIdToContextMap) {
			Iterator<UAContext> iter = sipClientCallIdToContextMap.values()
					.iterator();

			while (iter.hasNext()) {
				UAContext clientContext = iter.next();

				ConferenceState clientState = clientContext.getClientState();

				if (clientState instanceof AwaitingHostingOfferMixin) {
					AwaitingHostingOfferMixin awaitingState = (AwaitingHostingOfferMixin) clientState;

					pendingUsers.add(awaitingState);
				}
			}
		}

		Iterator<AwaitingHostingOfferMixin> iter = pendingUsers.iterator();

		while (iter.hasNext()) {
			AwaitingHostingOfferMixin awaitingUser = iter.next();

			awaitingUser.setHostingOffer(hostingOffer);
		}
	}

	public SipServletMessage getMcuOffer() {
		return mcuOffer;
	}

	public void setMcuOffer(SipServletMessage mcuOffer) {
		this.mcuOffer = mcuOffer;

		// NOTE: this is basically the same as when a hosting offer is received.
		//       In this case we are pushing the mcuOffer into the user's session.
		// The awaiting states are collected first so they are not called
		// while holding the lock.
		ArrayList<AwaitingHostingOfferMixin> pendingUsers = new ArrayList<AwaitingHostingOfferMixin>();

		synchronized (sipClientCallIdToContextMap) {
			Iterator<UAContext> iter = sipClientCallIdToContextMap.values()
					.iterator();

			while (iter.hasNext()) {
				UAContext clientContext = iter.next();

				ConferenceState clientState = clientContext.getClientState();

				if (clientState instanceof AwaitingHostingOfferMixin) {
					AwaitingHostingOfferMixin awaitingState = (AwaitingHostingOfferMixin) clientState;
					pendingUsers.add(awaitingState);
				}
			}
		}

		Iterator<AwaitingHostingOfferMixin> iter = pendingUsers.iterator();

		while (iter.hasNext()) {
			AwaitingHostingOfferMixin awaitingUser = iter.next();

			awaitingUser.setHostingOffer(mcuOffer);
		}
	}

	/**
	 * Creates a request from Address objects and copies the To URI's port and transport into the
	 * request URI. For a To of "sip:bob@host:5070;transport=tcp" the request URI gets port 5070
	 * and transport tcp; port 5060 and transport UDP are left out. Returns null when there is no
	 * factory or creation fails.
	 */
	public static SipServletRequest createSipRequest(SipApplicationSession appSession,
			String method, Address fromAddress, Address toAddress) {
		SipServletRequest request = null;

		SipFactory sipFactory = ConferenceManager.getInstance()
				.getSipFactory();

		if (sipFactory != null) {
			try {
				request = sipFactory.createRequest(appSession, method,
						fromAddress, toAddress);

				String scheme = toAddress.getURI()
						.getScheme();

				// We need to set the port in the request URI.
				if (scheme.equals("sip")
						|| scheme
								.equals("sips")) {
					// For a URI with scheme sip or sips the factory returns a SipURI, so this cast
					// holds.
					int port = ((SipURI) toAddress.getURI()).getPort();

					if (port > 0) {//Creating the request above may set the port even though the port is not present in the "To" address
						if (port != 5060) {
							((SipURI) request.getRequestURI()).setPort(port);
						}
					}
					
					// Carry over the transport into the request URI.
					String transport = ((SipURI) toAddress.getURI()).getTransportParam();

					if (transport != null && !transport.equalsIgnoreCase("UDP")) {
						((SipURI) request.getRequestURI()).setTransportParam(transport);
					}
				
				}
			} catch (Exception e) {
				logger.logp(Level.SEVERE, CNAME,
						"createSipRequest", e.getMessage(), e);
			}
		}

		return request;
	}

	/**
	 * Creates a request from URI strings. The To address is "<toUri;endpoint=client>", so the
	 * endpoint parameter belongs to the To URI; it is set again as an Address after creation. The
	 * To URI is parsed as a SipURI, and a URI that is not one fails the cast, which is caught and
	 * leads to a null return.
	 */
	public static SipServletRequest createSipRequest(SipApplicationSession appSession,
			String method, String fromUri, String toUri) {
		SipServletRequest request = null;

		SipFactory sipFactory = ConferenceManager.getInstance()
				.getSipFactory();

		if (sipFactory != null) {
			try {
				SipURI toUriSipUri = (SipURI)sipFactory.createURI(toUri);

				String toAddString = "<" + toUri
					+ ";endpoint=client>";
				
				request = sipFactory.createRequest(appSession, method,
						fromUri, toAddString);

				request.setAddressHeader("To", sipFactory.createAddress(toAddString));
				
				// We need to set the port in the request URI.
				int port = toUriSipUri.getPort();

				if (port > 0) {//Creating the request above may set the port even though the port is not present in the "To" address
					if (port != 5060) {
						((SipURI) request.getRequestURI()).setPort(port);
					}
				}

				// Carry over the transport into the request URI.
				String transport = toUriSipUri.getTransportParam();

				if (transport != null && !transport.equalsIgnoreCase("UDP")) {
					((SipURI) request.getRequestURI()).setTransportParam(transport);
				}
			
			} catch (Exception e) {
				logger.logp(Level.SEVERE, CNAME,
						"createSipRequest", e.getMessage(), e);
			}
		}

		return request;
	}
	
	/**
	 * Builds the first INVITE from the conference toward a client or trunk endpoint. The From is
	 * the conference URI with its client or trunk endpoint parameter. For a trunk endpoint the
	 * From becomes the moderator URI with a display name, and a host mapping may rewrite the To.
	 * Every INVITE gets Allow-Events and a Contact encoded into the conference session, and a copy
	 * of clientSession's body when it has one. Errors are logged and whatever request was built is
	 * returned, possibly null.
	 */
	public SipServletRequest createInitialInvite(SipServletMessage clientSession, String to) {
		SipServletRequest request = null;
		
		try {
			SipFactory sipFactory = ConferenceManager.getInstance()
				.getSipFactory();
			SipApplicationSession appSession = getSipApplicationSession();
			String displayName = null;

			boolean sipTrunkingEndpoint = getSipTrunkingEndpoint( to );
			
			// Only trunk endpoints get a display name, taken from the moderator's URI, name and
			// display name.
			if (sipTrunkingEndpoint) {
				displayName = getDisplayName(getModeratorUri(), moderatorName, moderatorDisplayName);
			}
			
			// Example: "<sip:focus_cnf12345@proxyhost;placeid=p1;endpoint=client>" for a client,
			// or the same with endpoint=trunk for a trunk endpoint.
			String fromUri = "<" + getUriWithSchemePortTransport()
					+ ((sipTrunkingEndpoint == false) ? getUriConferenceParametersClient() : getUriConferenceParametersSipTrunk())
					+ ">";

			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CNAME, "createInitialInvite",
					"From URI for SIP INVITE is " + fromUri);
				logger.logp(Level.FINE, CNAME, "createInitialInvite",
					"To URI for SIP INVITE is " + to + ", SIP Trunk is " + getSipTrunkingEndpoint(to));
				conferenceLogger.logp(Level.FINE, CNAME, "createInitialInvite",
						"From URI for SIP INVITE is " + fromUri, ConferenceLog.formatArg(this));
					conferenceLogger.logp(Level.FINE, CNAME, "createInitialInvite",
						"To URI for SIP INVITE is " + to + ", SIP Trunk is " + getSipTrunkingEndpoint(to), ConferenceLog.formatArg(this));
			}
			
			Address fromAddress = null;
			Address toAddress = null;

	        // see to use display name or not
			if ( displayName != null || sipTrunkingEndpoint == true ) {
				
				// Create from/to Addresses (only when absolutely necessary)
				if (displayName != null) {
					if (sipTrunkingEndpoint == true) {
						String sipTrunkFromUri = getModeratorUri();
						
						// Copies the conference parameters onto the moderator URI, skipping a
						// leading transport parameter. From
						// "<sips:c@h:5061;transport=tcp;placeid=p1;endpoint=trunk>" it appends
						// ";placeid=p1;endpoint=trunk>"; the trailing '>' is removed further down.
						int posSemi = fromUri.indexOf(';');
						if (posSemi > 0) {
							String params = fromUri.substring(posSemi);
							if (params.startsWith(";transport=") == true) {
								int nextSemi = fromUri.indexOf(';', posSemi + 1);
								
								if (nextSemi > 0) {
									sipTrunkFromUri = sipTrunkFromUri + fromUri.substring(nextSemi);
								}
							}
							else {
								sipTrunkFromUri += params;
							}
						}						
						
			            String userNameAtEncoding = getUserNameAtEncoding();
			            
			            if ( userNameAtEncoding != null ) {
			            	
			            	// Replaces an encoded '@' in the user part; with the encoding set to
			            	// "-at-", "sip:a%40b@h" becomes "sip:a-at-b@h". A "%40" after the real
			            	// '@' is left alone.
			            	int posAtSign3Per = sipTrunkFromUri.indexOf( "%40" );
			            	
			            	if ( posAtSign3Per > 0 ) {
			            		int posAtSign = sipTrunkFromUri.indexOf( '@' );
			            		
			            		if ( posAtSign3Per < posAtSign ) {
			            			sipTrunkFromUri = sipTrunkFromUri.substring( 0, posAtSign3Per ) + userNameAtEncoding
			            				+ sipTrunkFromUri.substring( posAtSign3Per + "%40".length() );
			            		}
			            	}
			            }
			            
			            if (sipTrunkFromUri.endsWith(">") == true) {
			            	sipTrunkFromUri = sipTrunkFromUri.substring(0, sipTrunkFromUri.length() - 1);
			            }

			            conferenceLogger.logp(Level.FINER, CNAME, "createInitialInvite",
						      "For outgoing SIP Trunking call, original fromUri= " + fromUri
						      + ", generated fromUri=" + sipTrunkFromUri, ConferenceLog.formatArg(this));
			            				
						fromAddress = createAddressFromUri(sipTrunkFromUri, displayName);
					}
					else {
						fromAddress = createAddressFromUri(fromUri, displayName);
					}
				} else {
					fromAddress = createAddressFromUri(fromUri);
				}
				toAddress = createAddressFromUri( to);
			}
			

			// Now see if we need to swap out the toAddress so it contains the
			// host specific SIP server information, if not, the generic
			// SIP proxy information can be used. Note, we only check for 
			// this if both addresses were created
			if ( fromAddress != null && toAddress != null ) {
				
				// The To URI is changed in place, so the rewritten host, port and parameters go
				// into the request created from toAddress.
				URI internalNodeToUri = toAddress.getURI();
				SipURI sipUri = (SipURI)internalNodeToUri;

				if ( logger.isLoggable( Level.FINER ) ) {
					logger.logp( Level.FINER, CNAME, "createInitialInvite", "userName from " + toAddress + " is "
							 + sipUri.getUser() );
					conferenceLogger.logp( Level.FINER, CNAME, "createInitialInvite", "userName from " + toAddress + " is "
							 + sipUri.getUser(), ConferenceLog.formatArg(this));
				}
				if( s_sipTrunkingMapHosts != null ) {
				// First see if we can find if this user name has a matching prefix to possibly use
				// a specific hostname
					String hostToUse = null;
					
					Iterator<Object> iter = s_sipTrunkingMapHosts.keySet().iterator();
					
					// The first prefix found wins; Properties key order is hash order, so
					// overlapping prefixes have no defined priority.
					while (hostToUse == null && iter.hasNext()) {
						String userNamePrefix = (String)iter.next();
						
						String sipUriUser = sipUri.getUser();
						
						if (sipUriUser != null && sipUriUser.startsWith(userNamePrefix)) {
							//Check to see if we have a host mapping for our user name prefix 
							hostToUse = s_sipTrunkingMapHosts.getProperty(userNamePrefix);
							
							if ( logger.isLoggable( Level.FINER ) ) {
								logger.logp( Level.FINER, CNAME, "createInitialInvite", "Matched username with prefix " + 
										userNamePrefix + ". Host to use is " + hostToUse );
								conferenceLogger.logp( Level.FINER, CNAME, "createInitialInvite", "Matched username with prefix " + 
										userNamePrefix + ". Host to use is " + hostToUse , ConferenceLog.formatArg(this));
							}
						}
					}
					
					// Parses the mapped host. For "sips:gw1:5071;transport=tcp" the rest is
					// "gw1:5071;transport=tcp", the default port 5061 is replaced by 5071, the
					// host is "gw1" and the transport parameter becomes tcp. The sip or sips
					// prefix only picks the default port of 5060 or 5061.
					if (hostToUse != null) {
						// Put the endpoint information in the SipURI
						
						int port = 5060;
						String scheme = "sip";
						
						String hostAndOptions = hostToUse;
						
						if (hostToUse.startsWith("sip" + ':')) {
							hostAndOptions = hostToUse.substring("sip".length() + 1);
						}
						else if (hostToUse.startsWith("sips" + ':')) {
							hostAndOptions = hostToUse.substring("sips".length() + 1);
							scheme = "sips";
							port = 5061;
						}
						
						String host = null;
						String scratch = null;
						String options = null;
							
						int posPort = hostAndOptions.indexOf(':');
						
						if (posPort > 0) {
							int posOpt = hostAndOptions.indexOf(';');
							if (posOpt > posPort) {
								options = hostAndOptions.substring(posOpt + 1);
								
								scratch = hostAndOptions.substring(posPort + 1, posOpt);
							}
							else {
								//No options
								scratch = hostAndOptions.substring(posPort + 1);
							}
						}
						
						if (scratch != null) {
							//Found port
							try {
								// A port that is not a number is logged at FINER and the default
								// port for the scheme stays.
								port = Integer.parseInt(scratch);
							}
							catch (NumberFormatException e) {
								// Not a number, keep the default port
								logger.logp( Level.FINER, CNAME, "createInitialInvite", e.getMessage(), e  );
							}
						}
						
						host = hostAndOptions;
						if (posPort > 0) {
							host = hostAndOptions.substring(0, posPort);
						}

						sipUri.setHost(host);
						if (port > 0) {
							sipUri.setPort(port);
						}
						
						if (options != null) {
							StringTokenizer stOptions = new StringTokenizer(options, ";");
							
							while (stOptions.hasMoreTokens()) {
								String optionName = stOptions.nextToken();
								
								int posEquals = optionName.indexOf('=');
								
								// An option without '=' is ignored; "transport" goes to the
								// transport parameter and every other name becomes a plain URI
								// parameter.
								if (posEquals > 0) {
									String value = optionName.substring(posEquals + 1);
									optionName = optionName.substring(0, posEquals);
									
									if (optionName.equalsIgnoreCase("transport")) {
										sipUri.setTransportParam(value);
									}
									else {
										sipUri.setParameter(optionName, value);
									}
								}
							}
						}
					
						if (logger.isLoggable(Level.FINE)) {
							logger.logp(Level.FINE, CNAME, "createInitialInvite",
								"Converted toAddress to " + toAddress);
							conferenceLogger.logp(Level.FINE, CNAME, "createInitialInvite",
									"Converted toAddress to " + toAddress, ConferenceLog.formatArg(this));
						}
					}
				}
				
				request = createSipRequest(appSession, "INVITE", fromAddress, toAddress);
			}
			else {
				//We do not really need to create the To/From addresses
				request = createSipRequest(appSession, "INVITE", fromUri, to);
			}

			request.setHeader("Allow-Events", "stconf-event");
			
			StringBuffer sb = new StringBuffer("");

        // The Contact is scheme:conferenceUser@contactAddress, built from ConferenceManager's
        // contact address and scheme.
        String address = ConferenceManager.getInstance().getContactAddressWithTransport();
        String proto = ConferenceManager.getInstance().getSipScheme();

        String userName = getConferenceUserName();
        
        String aor = proto + ":" + userName + "@" + address;

        logger.finest("CONTACT ADDRESS " + aor);

        sb.append(aor);

    SipURI sipURI = (SipURI) sipFactory.createURI(sb.toString());
		// Encodes the application session into the Contact URI, as the SIP Servlet API defines, so
		// in-dialog requests sent to the Contact reach this conference's session.
		appSession.encodeURI(sipURI);
		
		logger.logp(Level.FINER, CNAME, "createInitialInvite", "Encoded SIP URI  " + sipURI);
		
		Address contactAddress = sipFactory.createAddress(sipURI);
		
		request.setAddressHeader("Contact", contactAddress);
			
			// Copy over content.
			if (clientSession != null) {
				if (clientSession.getContent() != null) {
					// The raw bytes are copied into a new array so the INVITE body does not share
					// the source message's array.
					byte[] rawContent = clientSession.getRawContent();

					byte[] copy = new byte[rawContent.length];
					System.arraycopy(rawContent, 0, copy, 0, rawContent.length);

					request.setContent(copy, clientSession.getContentType());
				}
			}
		} catch (Exception e) {
			logger.logp(Level.SEVERE, CNAME, "createInitialInvite", e.getMessage(),
					e);
			conferenceLogger.logp(Level.SEVERE, CNAME, "createInitialInvite", e.getMessage(),
					ConferenceLog.formatThrowable(this, e));
		}

		return request;
	}
	
	/**
	 * Validates the display and uses it if valid; if it is not valid, tries to use the user name (while not null).
	 * If the user name is invalid, tries using the URI (while not null).
	 * 
	 * @param uri			URI of the user to be included in partipant addition
	 * @param userName		Name of the user
	 * @param displayName	Display name, may be null
	 * @return				Display name that is valid in the SIP headers (no characters that are unacceptable)
	 */
    public String getDisplayName( String uri, String userName, String displayName ) {
    	
    	// Example: with both flags true, a display name that fails validation falls back to the
    	// user name; if that also fails, the URI "sip:jsmith@host" is decoded and its user part
    	// "jsmith" is used when valid, otherwise null. A valid display name is returned as is.
    	// When both the display name and the user name are null, null is returned without trying
    	// the URI.
    	String          result 			   = displayName;
    	boolean         displayNameValid   = false; 
    	    	
		// First try the display name...
    	if ( result != null ) {

            // check to see if display name valid to use
            if ( s_allowTcspiDisplayNameForSipDisplay ) {
            	
                displayNameValid = DisplayNameValidator.isValid( result );
                
                if ( displayNameValid == false ) {
                	if ( logger.isLoggable( Level.FINE ) ) {
						logger.logp( Level.FINE, CNAME, "sendSipInviteForUser", "Encoding for displayName"
							       + "\"" + result + "\"" + " for URI " + uri + " not valid. Will try using URI" );
						conferenceLogger.logp( Level.FINE, CNAME, "sendSipInviteForUser", "Encoding for displayName"
								       + "\"" + result + "\"" + " for URI " + uri + " not valid. Will try using URI",
								       ConferenceLog.formatArg(this));
                	}
                	result = userName;
                }
            }
    	}
    	else result = userName;
		
    	// after this the results are only from the userName which only needs to be decoded once
    	if ( result != null && displayNameValid == false ) {
    		
    		boolean userNameValid = true; 
   		
        if ( s_allowTcspiDisplayNameForSipDisplay ) userNameValid = DisplayNameValidator.isValid( userName );
        
    		if( !s_allowTcspiDisplayNameForSipDisplay || userNameValid == false ) {
    			
    			if ( userNameValid == false && logger.isLoggable( Level.FINE ) ) {
					logger.logp( Level.FINE, CNAME, "sendSipInviteForUser", "Encoding for name "
						     + "\"" + result + "\"" + " for URI " + uri + " not valid. Will try using URI" );
					conferenceLogger.logp( Level.FINE, CNAME, "sendSipInviteForUser", "Encoding for name "
							     + "\"" + "" + "\"" + " for URI " + uri + " not valid. Will try using URI",
							     ConferenceLog.formatArg(this));
    			}
    			
    			result = null;
    			
          boolean useSipUserInfoForDisplay = s_allowSipUserInfoForSipDisplay;
          if ( uri != null && useSipUserInfoForDisplay ) {
        			
    				try {
    					// Now need to decode the uri.
    					String decodeUri = URLDecoder.decode( uri, "UTF-8" );

    					// Drops the scheme and everything from the last '@', leaving the user part
    					// as the candidate display name.
    					int posColon = decodeUri.indexOf( ':' );
    					String nameAddrs = decodeUri;
    					
    					if ( posColon > 0 ) {
    						nameAddrs = decodeUri.substring( posColon + 1 );
    					}
    					
    					int posAtSign = nameAddrs.lastIndexOf( '@' );
    					
    					if ( posAtSign > 0 ) {
    						nameAddrs = nameAddrs.substring( 0, posAtSign );
    					}

    	                // check to see if URI(Name part only) valid to use
    	                boolean uriValid = DisplayNameValidator.isValid( nameAddrs );

    	                if ( uriValid ) result = nameAddrs;
    	                else if ( logger.isLoggable( Level.FINE ) )
    	                {
							logger.logp( Level.FINE, CNAME, "sendSipInviteForUser", "Encoding for name part"
								     + " of URI " + nameAddrs + " not valid. Will not include display name" );
							conferenceLogger.logp( Level.FINE, CNAME, "sendSipInviteForUser", "Encoding for name part"
									     + " of URI " + nameAddrs + " not valid. Will not include display name",
									     ConferenceLog.formatArg(this));
    	                }
    				}
    				catch (Exception e) {
                // A decoding failure leaves result null, so the request carries no display name.
                logger.logp(Level.SEVERE, CNAME, "getDisplayName", e.getMessage(), e);
    			}
        }
      }
    }
    	
    	return result;
    }
    
    /**
     * Builds, without sending, a MESSAGE from the conference URI to the given target whose body is
     * the conference Properties written as XML. Errors are logged and the request built so far, or
     * null, is returned.
     */
    public SipServletRequest createPreinviteMessage(String to) {
		SipServletRequest request = null;

		try {
			ConferenceManager.getInstance()
				.getSipFactory();
			
			String fromUri = "<" + getUriWithSchemePortTransport()
				+ getUriConferenceParametersClient()
				+ ">";

			//It's okay to pass fromUri and toUri, since this is not an INVITE
			request = createSipRequest(sipAppSession, "MESSAGE", fromUri, to);

			Properties props = getConferenceProperties();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			props.storeToXML(baos, "conference properties");

			request.setContent(baos.toString(), "text/xml");

			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CNAME, "sendPreinviteMessage",
						"ConferenceInstance with URI " + uri
								+ " sending pre-INVITE message to " + to + ">>>\n" + request.toString());
				conferenceLogger.logp(Level.FINE, CNAME, "sendPreinviteMessage",
						"ConferenceInstance with URI " + uri
						+ " sending pre-INVITE message to " + to + ">>>\n" + request.toString(), ConferenceLog.formatArg(this));
			}
		} catch (Exception e) {
			logger.logp(Level.SEVERE, CNAME, "sendPreinviteMessage", e
					.getMessage(), e);
			conferenceLogger.logp(Level.SEVERE, CNAME, "sendPreinviteMessage", e.getMessage(), 
					ConferenceLog.formatThrowable(this, e));
		}

		return request;
	}
    
    /**
     * Builds a MESSAGE from the conference URI carrying the TelephonyInvite XML and a Subject
     * header, and returns it without sending it. The body holds the place, moderator, expected
     * users, media flags, meeting room, provider id, key and display name, plus the community
     * cluster name and server hosts when the telephony service returns them.
     */
    public SipServletRequest sendTelephonyInviteMessage(String displayName, String to) {
		SipServletRequest request = null;

		try {
			ConferenceManager.getInstance()
				.getSipFactory();
			
			String fromUri = "<" + getUriWithSchemePortTransport()
				+ getUriConferenceParametersClient()
				+ ">";

			//It's okay to pass fromUri and toUri, since this is not an INVITE
			request = createSipRequest(sipAppSession, "MESSAGE", fromUri, to);

			TelephonyInviteInfo telephonyInviteInfo = new TelephonyInviteInfo(
				null, getPlaceId(), getModeratorUri(), getExpectedUsers(),
				CLIENT_VERSION_EXTERNAL_CALLER, mediaFlag, meetingRoomId,
				getServiceProviderId(), getModeratorName(), key);

			telephonyInviteInfo.setDisplayName(displayName);

			telephonyInviteInfo.setConferenceUri(fromUri);
		
			// Send the actual community cluster name.
			TelephonyService telephonyService = ConferenceManager.getTelephonyService();
			String communityClusterName = telephonyService.getCommunityClusterName();
			
			logger.logp(Level.FINE, CNAME, "sendTelephonyInviteMessage",
					"Sending community cluster name to TelephonyInvite if not null as : "	+ communityClusterName);		     				
			
			if(null != communityClusterName){
				telephonyInviteInfo.setCommunityClusterName(communityClusterName);
			}

			// Send the names of the server hosts to the client.
			Collection communityHosts = telephonyService.getServerHosts();
			if (communityHosts != null) {
				telephonyInviteInfo.setCommunityHosts(communityHosts);
			}
			
			request.setContent(telephonyInviteInfo.toXmlString(), "text/xml");
			
			request.setHeader("Subject", SUBJECT_TELEPHONY_INVITE);

			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CNAME,
						"sendTelephonyInviteMessage",
						"ConferenceInstance with URI " + uri
								+ " sending TelephonyInvite message to " + to + ">>>\n" + request.toString());
				conferenceLogger.logp(Level.FINE, CNAME,
						"sendTelephonyInviteMessage",
						"ConferenceInstance with URI " + uri
						+ " sending TelephonyInvite message to " + to + ">>>\n" + request.toString(), ConferenceLog.formatArg(this));
			}
		} catch (Exception e) {
			logger.logp(Level.SEVERE, CNAME,
					"sendTelephonyInviteMessage", e
							.getMessage(), e);
			conferenceLogger.logp(Level.SEVERE, CNAME,
					"sendTelephonyInviteMessage", e
					.getMessage(), ConferenceLog.formatThrowable(this, e));
		}

		return request;
	}
    
	/**
	 * Handles a SUBSCRIBE. For the conference's own event package it records a subscriber for a
	 * known client and answers 200. Any other event is forwarded to the MCU, or to the first trunk
	 * endpoint when trunking, with a Target-Dialog header naming that leg, and the client gets 200
	 * right after the forward is sent. A request not handled either way gets 489. It returns true
	 * unless an exception is thrown.
	 */
	protected boolean subscribe(SipServletRequest request) {
		
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CNAME, "subscribe", "SUBSCRIBE request is "
					+ request);
			conferenceLogger.logp(Level.FINE, CNAME, "subscribe", "SUBSCRIBE request is "
					+ request, ConferenceLog.formatArg(this));
		}
		
		boolean bHandled = false;

		try {

			// Check the user.
			String fromUri = request.getFrom().getURI().toString();

			String eventName = request
					.getHeader("Event");

			if (eventName != null) {
				if (eventName.equals("stconf-event")) {
					// The client is found by the SUBSCRIBE Call-ID first and, failing that, by an
					// exact match on the From URI.
					UAContext userContext = getContextForClientCallId(request.getCallId());

					if (userContext == null) {
						userContext = getContextForClientUri(fromUri);
					}

					if (userContext != null) {
						SubscriberContext subscriberContext = new SubscriberContext(
								userContext.getClientSession(), this, fromUri);

						// Keyed by the context's URI, the same key that removeUser,
						// sendNotifyToOtherUsers and the NOTIFY response handlers use.
						eventSubscriberMap.put(userContext.getUri(),
								subscriberContext);

						SipServletResponse response = request.createResponse(200);
						response.send();

						if (logger.isLoggable(Level.FINE)) {
							logger.logp(Level.FINE, CNAME, "subscribe",
									"Sending response to SUBSCRIBE request >>>>\n"
											+ response);
							conferenceLogger.logp(Level.FINE, CNAME, "subscribe",
									"Sending response to SUBSCRIBE request >>>>\n"
									+ response, ConferenceLog.formatArg(this));
						}

						bHandled = true;
					}
					else {
						logger.logp(Level.WARNING, CNAME, "subscribe", NLS.bind(LogMessages.warn_subscriber_not_in_conf, 
								getId(), fromUri));
						conferenceLogger.logp(Level.WARNING, CNAME, "subscribe", NLS.bind(LogMessages.warn_subscriber_not_in_conf, 
								getId(), fromUri), ConferenceLog.formatArg(this));
					}
				}
				else {
					logger.finest("Orginal Subscribe Request : " + request);
				    
				    String mcuConfUri = sipConference.getSipMcuUri(); 
				   
				    logger.finest("Orginal Subscribe mcuConfUri : " + mcuConfUri);				    
				    String fromURI = request.getFrom().getURI().toString();
				    logger.finest("Orginal Subscribe from uri : " + fromURI);
				    UAContext userContext = getContextForClientUri(fromURI,false);
				    String targetCallId = null;
				    String trunkEndPoint = null;
				    String remoteTag = null;
				    String localTag = null;
				    String tag = null;
				    boolean useCustomTag = false;
				    String trunkCallId = null;
				    if(userContext!=null){
				        if(isSipTrunking == true){
				            logger.finest("SIP Trunk call ");
				            // The trunk leg is the client context whose URI loosely matches the
				            // first registered trunk URI.
				            UAContext trunkContext = getContextForClientUri(sipTrunkingUris.get(0),false);
				            trunkEndPoint = trunkContext.getUri();
				            targetCallId = trunkContext.getClientSession().getCallId();
				            logger.finest("SIP Trunk call. Trunk Call ID : "+trunkCallId+ "Trunk End Point : "+ trunkEndPoint);
				            remoteTag = trunkContext.getClientSession().getRemoteParty().getParameter("tag");
	                        localTag = trunkContext.getClientSession().getLocalParty().getParameter("tag");
	                        // Target-Dialog tags are named from the recipient's side, so the
	                        // remote party's tag goes into local-tag and ours into remote-tag.
	                        tag = "local-tag=" + remoteTag + ";remote-tag=" + localTag;
	                        useCustomTag = true;
				        }
				        else {
				          targetCallId = userContext.getMcuSession().getCallId();
				          logger.finest("Mcu session call id for target dialog "+ targetCallId);
				          remoteTag = userContext.getMcuSession().getRemoteParty().getParameter("tag");
                          localTag = userContext.getMcuSession().getLocalParty().getParameter("tag");
			              tag = "local-tag=" + remoteTag + ";remote-tag=" + localTag;
			              useCustomTag = true;
				        }			            
				    }
				    else {
				    	logger.warning("uacontext is null. We are in trouble");
				    }
				    SubscriberContext mySubscriberContext = getSubscriberContext(request.getCallId());
				    
					SipServletRequest req = null;
				    
				    // A SUBSCRIBE whose Call-ID matches no known subscriber session starts a new
				    // forwarded subscription; otherwise it is a refresh sent in the existing
				    // forwarded dialog.
				    if (mySubscriberContext == null) {
				    	// The session lifetime follows the Expires header; a missing or
				    	// non-numeric header throws, which skips the 489 and returns false.
				    	request.getApplicationSession().setExpires(
								Integer.parseInt(request.getHeader("Expires")));
				    	
				    	SubscriberContext subscriberContext = new SubscriberContext(request.getSession(), this,
				    		fromUri);
				    	
				    	logger.logp(Level.FINEST, CNAME, "subscribe", "New subscribe session created");
				    	
				    	// Send the SUBSCRIBE on
				    	if(isSipTrunking == true) {
				    	    req = createSipRequest(sipAppSession, "SUBSCRIBE",
                 	          "<" + uri + ";placeid=" + getPlaceId() +">", trunkEndPoint);
				    	    // Trunk subscriptions are routed explicitly through the configured SIP
				    	    // proxy.
				    	    req.pushRoute((SipURI)ConferenceManager.getInstance().getSipProxyUri()); 
				    	}
				    	else				    	  
				    	  req = createSipRequest(sipAppSession, "SUBSCRIBE",
				    			"<" + fromURI + ";placeid=" + getPlaceId() +">", mcuConfUri);
		    			
				    	subscriberContext.setMcuSession(req.getSession());
                 	    // Keyed by the forwarded request's Call-ID so doNotify can find this
                 	    // subscriber for NOTIFYs coming back on that dialog.
                 	    dmaCallIDToSubscriberMap.put(req.getCallId(), subscriberContext);
				    }
					else {	
						req = mySubscriberContext.getMcuSession().createRequest( "SUBSCRIBE" );
					}
					
					if(useCustomTag){
                        req.setHeader("Target-Dialog", targetCallId + ";" + tag);					    
					}
                    else
                        req.setHeader("Target-Dialog", targetCallId + ";" + targetDialogTag);
					
					req.setHeader( "Event", request.getHeader( "Event" ) );
					req.setHeader( "Accept", request.getHeader( "Accept" ) );		                        
					req.setHeader( "Expires", request.getHeader( "Expires" ) );
					req.setHeader( "Allow", "INVITE,ACK,BYE,CANCEL,OPTIONS,INFO,MESSAGE,SUBSCRIBE,NOTIFY,PRACK,UPDATE,REFER" ); 
					req.send();
					
					// The client's 200 repeats its own Expires and does not wait for the far end
					// to accept the forwarded SUBSCRIBE.
					SipServletResponse response = request.createResponse(200);
					response.setHeader("Expires", request.getHeader("Expires"));
					response.send();
												
					bHandled = true;
				}
				
			} else {
				logger.logp( Level.WARNING, CNAME, "subscribe", NLS.bind( LogMessages.warn_no_subscribe_event, getId(), fromUri ) );
				conferenceLogger.logp( Level.WARNING, CNAME, "subscribe", NLS.bind( LogMessages.warn_no_subscribe_event, getId(), fromUri ), ConferenceLog.formatArg(this));
			}

			if (!bHandled) {
				SipServletResponse response = request
						.createResponse(STATUS_BAD_EVENT);
				response.send();

				bHandled = true;
			}
		} catch (Exception e) {
			logger.logp(Level.SEVERE, CNAME, "subscribe", e.getMessage(), e);
			conferenceLogger.logp(Level.SEVERE, CNAME, "subscribe", e.getMessage(), ConferenceLog.formatThrowable(this, e));
		}

		return bHandled;
	}

	/**
	 * Relays a NOTIFY arriving on a forwarded subscription to the subscriber that asked for it,
	 * matched by the NOTIFY Call-ID; an unknown Call-ID is answered with 489.
	 */
	protected boolean doNotify(SipServletRequest request) {
		
		logger.fine("Notify Request : " + request);
		logger.fine("Notify Request : " + request.getCallId());
		SubscriberContext mySubscriberContext = dmaCallIDToSubscriberMap.get(request.getCallId());

		boolean bHandled = false;

		try {
						
			if(mySubscriberContext != null) {
				mySubscriberContext.sendNotify(request);
				bHandled = true;
			}	
			
			if (!bHandled) {
				SipServletResponse response = request
						.createResponse(STATUS_BAD_EVENT);
				response.send();

				bHandled = true;
			}
		} catch (Exception e) {
			logger.logp(Level.SEVERE, CNAME, "subscribe", e.getMessage(), e);
			conferenceLogger.logp(Level.SEVERE, CNAME, "subscribe", e.getMessage(), ConferenceLog.formatThrowable(this, e));
		}

		return bHandled;
	}

		
	
	/**
	 * Example: tags "a" and "b" give "local-tag=a;remote-tag=b".
	 */
	public void setTargetDialogTag(String localTag, String remoteTag){
		targetDialogTag = "local-tag=" + localTag + ";remote-tag=" + remoteTag;
	}
	
	/**
	 * Collects the properties sent in the pre-INVITE body. communityId and the service provider id
	 * must not be null, since Properties rejects null values; the moderator id, key and meeting
	 * room are added only when set.
	 */
	protected Properties getConferenceProperties() {
		Properties props = new Properties();

		props.setProperty(CONF_PARAM_COMMUNITY_ID, communityId);

		// Moderator id may not be set up when this is initially called.
		// It's an optional property.
		if (moderatorUri != null) {
			props.setProperty(CONF_PARAM_MODERATOR_ID,
					moderatorUri);
		} else {
			logger.logp(Level.WARNING, CNAME, "getConferenceProperties", NLS.bind(LogMessages.warn_moderator_not_set, 
					conferenceId));
			conferenceLogger.logp(Level.WARNING, CNAME, "getConferenceProperties", NLS.bind(LogMessages.warn_moderator_not_set, 
					conferenceId), ConferenceLog.formatResult(getConference()));
		}

		
		props.setProperty(CONF_PARAM_EXPECTED_USERS, Integer
				.toString(expectedUsers));
		props.setProperty(CONF_PARAM_MEDIA_FLAG, Integer
				.toString(mediaFlag));
		props.setProperty(CONF_PARAM_SERVICE_PROVIDER_ID,
				getServiceProviderId());

		if (getKey() != null) {
			props.setProperty(CONF_PARAM_ENCRYPTION_KEY,
					getKey());
		}

		if (meetingRoomId != null) {
			props.setProperty(CONF_PARAM_MEETING_ROOM_ID,
					meetingRoomId);
		}

		return props;
	}

	/**
	 * Uses the service's id when it is an AbstractConferenceService and the service class name
	 * otherwise.
	 */
	public String getServiceProviderId() {
		String result = null;

		ConferenceService service = getService();

		if (service instanceof AbstractConferenceService) {
			result = ((AbstractConferenceService) service).getId();
		} else {
			result = service.getClass().getName();
		}

		return result;
	}

	/**
	 * True only when the provider id equals the internal provider id reported by the service
	 * manager.
	 */
	public boolean isUsingInternalServiceProvider() {
		boolean result = false;

		String 	serviceProviderID = getServiceProviderId();
		
		if (serviceProviderID != null) {
				if (serviceProviderID.equals(s_serviceManager.getInternalServiceProviderId())) {
					result = true;
				}
		}
		
		return result;
	}
	
	public String getUriConferenceParameters() {
		return uriAppendParameters;
	}
	
	/**
	 * Example: ";placeid=p1" becomes ";placeid=p1;endpoint=client"; the SipTrunk and Mcu variants
	 * differ only in the endpoint value.
	 */
	public String getUriConferenceParametersClient() {
		StringBuffer sb = new StringBuffer();
		
		sb.append(uriAppendParameters);
		
		sb.append(';');
		sb.append("endpoint");
		sb.append('=');
		sb.append("client");
		
		return sb.toString();
	}
	
	public String getUriConferenceParametersSipTrunk() {
		StringBuffer sb = new StringBuffer();
		
		sb.append(uriAppendParameters);
		
		// SIP URI to use when in trunking mode has ";endpoint=trunk" appended to it 
		sb.append(';');
		sb.append("endpoint");
		sb.append('=');
		sb.append("trunk");
		
		return sb.toString();
	}
	
	public String getUriConferenceParametersMcu() {
		StringBuffer sb = new StringBuffer();
		
		sb.append(uriAppendParameters);
		
		sb.append(';');
		sb.append("endpoint");
		sb.append('=');
		sb.append("mcu");
		
		return sb.toString();
	}

	/**
	 * Disconnects the client whose URI matches exactly or after normalization. An established leg
	 * gets a BYE; a trunk endpoint still being set up gets a CANCEL; the user is then removed from
	 * both the context map and the DefaultConference. When exactly two users were present, a trunk
	 * endpoint among the other clients is disconnected too, by a recursive call.
	 */
	public void disconnectUser(String userUri) {
		if (logger.isLoggable(Level.FINER)) {
			logger.logp(Level.FINER, CNAME, "disconnectUser",
					"Received disconnectUser for SIP URI " + userUri);
			conferenceLogger.logp(Level.FINER, CNAME, "disconnectUser",
					"Received disconnectUser for SIP URI " + userUri, ConferenceLog.formatArg(this));
		}

		try {
				UAContext matchingContext = null;
			// First we find the Call-Id of the user
			String matchingCallId = null;
			String url = "";
			String extraDisconnectUser = null;
			
			synchronized (sipClientCallIdToContextMap) {

				Iterator<String>iter = sipClientCallIdToContextMap.keySet().iterator();
				
				while (iter.hasNext()) {
					String callId = iter.next();

					UAContext uaContext = sipClientCallIdToContextMap
							.get(callId);

					// The loop does not stop at a match, so if several contexts match, the last
					// one visited wins.
					if (userUri.equals(uaContext.getUri())) {
						matchingContext = uaContext;
						matchingCallId = callId;
					} else {
						if (userUri.equals(DefaultConference.normalizeUri(uaContext.getUri()))) {
						    matchingContext = uaContext;
						    matchingCallId = callId;
						}
						else {
							// No match
							if (getCurrentUsers() == 2) {
								// see if we might be going trunk or external client
								if (extraDisconnectUser == null) {
									// Remembers the first non-matching trunk endpoint. In the
									// recursive call removeUser has already lowered the count from
									// 2, so that call does not pick a further extra user.
									String checkUri = uaContext.getUri();
									if (getSipTrunkingEndpoint(checkUri)) {
										extraDisconnectUser = checkUri;
									}
								}
							}
					    
						}
					}
				}

				// If we did not find the URL display what we looked at
				if (matchingCallId == null) {
					// Only for the log: lists every client URI that was checked without a match.
					iter = sipClientCallIdToContextMap.keySet().iterator();
					while (iter.hasNext()) {
						String callId = iter.next();
						UAContext uaContext = sipClientCallIdToContextMap.get(callId);
						if (url.length() == 0) {
							url += uaContext.getUri();
						} else {
							url += ", " + uaContext.getUri();
						}
					}
				}
			}

			if (matchingCallId != null) {

				if (matchingContext != null) {
					// Once media is negotiated send a BYE; a SIP Trunking
					// endpoint still being set up gets a CANCEL.
					ConferenceState clientState = matchingContext
							.getClientState();

					if ((clientState != null)
							&& (clientState instanceof StateMediaNegotiationComplete)) {
						// need to send BYE
						SipSession session = matchingContext.getClientSession();

						if (session != null) {
							try {
								SipServletRequest request = session
										.createRequest("BYE");
	
								request.send();
	
								if (logger.isLoggable(Level.FINE)) {
									logger.logp(Level.FINE, CNAME,
											"disconnectUser",
											"ConferenceInstance with URI "
													+ uri
													+ " for user URI "
													+ userUri
													+ " sending BYE to client"
													+ "\n>>>\n"
													+ request.toString());
									conferenceLogger.logp(Level.FINE, CNAME,
											"disconnectUser",
											"ConferenceInstance with URI "
											+ uri
											+ " for user URI "
											+ userUri
											+ " sending BYE to client"
											+ "\n>>>\n"
											+ request.toString(), ConferenceLog.formatArg(this));
								}
	
								StateByeUserPending state = new StateByeUserPending(
										this, session, matchingContext
												.getUserName(), matchingContext
												.getClientCallId());
	
								matchingContext.setClientState(state);
	
								if (logger.isLoggable(Level.FINE)) {
									logger.logp(Level.FINE, CNAME,
											"disconnectUser",
											"ConferenceInstance with URI "
													+ getUri() + " for user "
													+ matchingContext.getUserName()
													+ " set state to " + state);
									conferenceLogger.logp(Level.FINE, CNAME,
											"disconnectUser",
											"ConferenceInstance with URI "
											+ getUri() + " for user "
											+ matchingContext.getUserName()
											+ " set state to " + state, ConferenceLog.formatArg(this));
								}
							} catch (IllegalStateException e) {
								if (logger.isLoggable(Level.FINE)) {
									logger.logp(Level.FINE, CNAME,
											"disconnectUser",
											"IllegalStateException trying to send BYE for user "
													+ matchingContext
															.getUserName());
									conferenceLogger.logp(Level.FINE, CNAME,
											"disconnectUser",
											"IllegalStateException trying to send BYE for user "
											+ matchingContext
													.getUserName(), ConferenceLog.formatArg(this));
								}
								// If the BYE cannot be sent, the session is invalidated and the
								// reference dropped; the reference is dropped even if invalidation
								// also fails.
								try {
									session.invalidate();
									matchingContext.setClientSession(null);
								} catch (IllegalStateException e1) {
									matchingContext.setClientSession(null);			
								}
								
							} catch (Exception e) {
								logger.logp(Level.SEVERE, CNAME,
										"disconnectUser", e.getMessage(), e);
							}
						}
					} else if ((clientState != null) && (getSipTrunkingEndpoint(userUri))) {
					    // send Cancel to trunk endpoints that have not sent us a 200 OK
		                if (logger.isLoggable(Level.FINE)) {
		                    String matchingCallIdForLog = null;
		          	        SipSession session = matchingContext.getClientSession();
		          	        if (session != null) {
		          	    	    matchingCallIdForLog = session.getCallId();
		          	        }
		                    logger.logp(Level.FINE, CNAME,
							          "disconnectUser",
							          "ConferenceInstance with URI "
									  + uri
									  + " for user URI "
									  + userUri
									  + " going to try to send CANCEL for CallId " + matchingCallIdForLog);
		                    conferenceLogger.logp(Level.FINE, CNAME,
							          "disconnectUser",
							          "ConferenceInstance with URI "
									  + uri
									  + " for user URI "
									  + userUri
									  + " going to try to send CANCEL for CallId " + matchingCallIdForLog, ConferenceLog.formatArg(this));
					      }
				         // The state sends the CANCEL for the request still pending on this leg.
				         clientState.sendCancel(matchingContext, matchingContext.getClientPendingRequest());
					}
				}
				
				// if SIPTRUNK, then make sure Conf knows it is disconnected
				if (getSipTrunkingEndpoint(userUri)) {
			 	    if (logger.isLoggable(Level.FINE)) {
		                logger.logp(Level.FINE, CNAME,
			  	        "disconnectUser",
				        "ConferenceInstance with URI "
						+ uri
						+ " for SIP Trunking URI "
						+ userUri
						+ " calling setUserDisconnected");
		                conferenceLogger.logp(Level.FINE, CNAME,
				          "disconnectUser",
				          "ConferenceInstance with URI "
						  + uri
						  + " for SIP Trunking URI "
						  + userUri
						  + " calling setUserDisconnected", ConferenceLog.formatArg(this));
		     	    }
					// Marks a trunk user as disconnected in the conference model before it is
					// removed.
					setUserDisconnected(userUri);
				}
			
				// Here we simply remove the UAContext and then clean it
				// up without sending the BYE.
				removeUser(matchingCallId);
				
				// After the context is gone, the user is also removed from the conference's own
				// user list, looked up by the given URI.
				DefaultConference conference = (DefaultConference)getConference();
				
				conference.removeUser( conference.getUserWithUri( userUri ) );

				if (logger.isLoggable(Level.FINE)) {
                    logger.logp(Level.FINE, CNAME,
					        "disconnectUser",
					        "ConferenceInstance with URI "
							+ uri
							+ " after removing user with URI "
							+ userUri
							+ " number of remaining users is "
							+ getCurrentUsers());
                    conferenceLogger.logp(Level.FINE, CNAME,
			    	        "disconnectUser",
				        "ConferenceInstance with URI "
						+ uri
						+ " after removing user with URI "
						+ userUri
						+ " number of remaining users is "
						+ getCurrentUsers(), ConferenceLog.formatArg(this));
                }
			}
			else {
				// Without a match there is nothing to pair with, so no extra trunk endpoint is
				// disconnected.
				extraDisconnectUser = null;
				if (logger.isLoggable(Level.FINE)) {
				    logger.logp(Level.FINE, CNAME,
					        "disconnectUser",
					        "ConferenceInstance with URI "
							+ uri
							+ " for user URI "
							+ userUri
							+ " did not find matching UAContext. URIs found: "
							+ url);
				    conferenceLogger.logp(Level.FINE, CNAME,
				        "disconnectUser",
				        "ConferenceInstance with URI "
						+ uri
						+ " for user URI "
						+ userUri
						+ " did not find matching UAContext. URIs found: "
						+ url, ConferenceLog.formatArg(this));
				}
			}

			if (extraDisconnectUser != null) {
 				if (logger.isLoggable(Level.FINE)) {
                    logger.logp(Level.FINE, CNAME,
	 			    "disconnectUser",
					"ConferenceInstance with URI "
					+ uri
					+ " for user URI "
					+ userUri
					+ " calling disconnectUser for SIP Trunking endpoint "
					+ extraDisconnectUser);
                    conferenceLogger.logp(Level.FINE, CNAME,
						"disconnectUser",
						"ConferenceInstance with URI "
						+ uri
						+ " for user URI "
						+ userUri
						+ " calling disconnectUser for SIP Trunking endpoint "
						+ extraDisconnectUser, ConferenceLog.formatArg(this));
				}
				disconnectUser(extraDisconnectUser);
			}
			
		} catch (Exception e) {
			logger.logp(Level.SEVERE, CNAME, "disconnectUser", e.getMessage(), e);
			conferenceLogger.logp(Level.SEVERE, CNAME, "disConnectUser", e.getMessage(), ConferenceLog.formatThrowable(this, e));
		}
	}
	
	/**
	 * Finds the conference user by URI and sets its Connection property to Connecting and then to
	 * Connected, two updates in that order. A missing conference, a conference that is not a
	 * DefaultConference, or an unknown URI only produces a log entry.
	 */
	public void setUserConnected(String uri) {
		DefaultConference sipConferenceInstance = null;
		if (sipConference != null) {
			if (sipConference instanceof DefaultConference) {
				sipConferenceInstance = (DefaultConference) sipConference;
				String lookedUpUri = uri;
				DefaultUser matchingUser = sipConferenceInstance.getUserWithUri(lookedUpUri);
				if (matchingUser != null) {
					if (logger.isLoggable(Level.FINE)) {
						logger.logp(Level.FINE, CNAME, "setUserConnected",
							"ConferenceInstance with SIP URI " + getUri() + " for user with SIP URI "
								+ uri + " being set to connected");
						conferenceLogger.logp(Level.FINE, CNAME, "setUserConnected",
							"ConferenceInstance with SIP URI " + getUri() + " for user with SIP URI "
							+ uri + " being set to connected", ConferenceLog.formatArg(this));
					}
					
					matchingUser.setProperty(new Property(
							"com.ibm.telephony.conferencing.property.Connection",
							"com.ibm.telephony.conferencing.property.Connection.Connecting"));					
					
					matchingUser.setProperty(new Property(
						"com.ibm.telephony.conferencing.property.Connection",
						"com.ibm.telephony.conferencing.property.Connection.Connected"));
				}
				else {
					if (logger.isLoggable(Level.FINE)) {
						List userList = sipConferenceInstance.getUserList();
						StringBuffer sb = new StringBuffer();
						for (int i = 0; i < userList.size(); i++) {
							DefaultUser defUser = (DefaultUser)userList.get(i);
							sb.append(defUser.getUri());
							sb.append(s_nl);
						}
						logger.logp(Level.FINE, CNAME, "setUserConnected",
							"ConferenceInstance with SIP URI " + getUri() + " for user with SIP URI "
							+ uri + " cannot be set to connected because user not found in conference. URIs found follow" + s_nl + sb.toString());
						conferenceLogger.logp(Level.FINE, CNAME, "setUserConnected",
								"ConferenceInstance with SIP URI " + getUri() + " for user with SIP URI "
								+ uri + " cannot be set to connected because user not found in conference. URIs found follow" + s_nl + sb.toString(), ConferenceLog.formatArg(this));
					}
				}
			}
			else {
				logger.logp(Level.FINE, CNAME, "setUserConnected",
					"ConferenceInstance with SIP URI " + getUri() + " for user with SIP URI "
						+ uri + " cannot be set to connected because SipConference not instance of DefaultConference");
				conferenceLogger.logp(Level.FINE, CNAME, "setUserConnected",
						"ConferenceInstance with SIP URI " + getUri() + " for user with SIP URI "
						+ uri + " cannot be set to connected because SipConference not instance of DefaultConference", ConferenceLog.formatArg(this));
			}
		} else {
			logger.logp(Level.FINE, CNAME, "setUserConnected",
				"ConferenceInstance with SIP URI "
					+ getUri() + " for user with SIP URI "
					+ uri + " cannot be set to connected because SipConference is null");
			conferenceLogger.logp(Level.FINE, CNAME, "setUserConnected",
					"ConferenceInstance with SIP URI "
					+ getUri() + " for user with SIP URI "
					+ uri + " cannot be set to connected because SipConference is null", ConferenceLog.formatArg(this));
		}
	}

	/**
	 * Same lookup as setUserConnected; on a match the Connection property is set to Disconnected.
	 */
	public void setUserDisconnected(String uri) {
		DefaultConference sipConferenceInstance = null;
		if (sipConference != null) {
			if (sipConference instanceof DefaultConference) {
				sipConferenceInstance = (DefaultConference) sipConference;
				String lookedUpUri = uri;
				DefaultUser matchingUser = sipConferenceInstance.getUserWithUri(lookedUpUri);
				if (matchingUser != null) {
					if (logger.isLoggable(Level.FINE)) {
						logger.logp(Level.FINE, CNAME, "setUserDisconnected",
							"ConferenceInstance with SIP URI " + getUri() + " for user with SIP URI "
								+ uri + " being set to disconnected");
						conferenceLogger.logp(Level.FINE, CNAME, "setUserDisconnected",
							"ConferenceInstance with SIP URI " + getUri() + " for user with SIP URI "
							+ uri + " being set to disconnected", ConferenceLog.formatArg(this));
					}
					
					matchingUser.setProperty(new Property(
						"com.ibm.telephony.conferencing.property.Connection",
						"com.ibm.telephony.conferencing.property.Connection.Disconnected"));
				}
				else {
					if (logger.isLoggable(Level.FINE)) {
						List userList = sipConferenceInstance.getUserList();
						StringBuffer sb = new StringBuffer();
						for (int i = 0; i < userList.size(); i++) {
							DefaultUser defUser = (DefaultUser)userList.get(i);
							sb.append(defUser.getUri());
							sb.append(s_nl);
						}
						logger.logp(Level.FINE, CNAME, "setUserDisconnected",
							"ConferenceInstance with SIP URI " + getUri() + " for user with SIP URI "
								+ uri + " cannot be set to disconnected because user not found in conference. URIs found follow" + s_nl + sb.toString());
						conferenceLogger.logp(Level.FINE, CNAME, "setUserDisconnected",
								"ConferenceInstance with SIP URI " + getUri() + " for user with SIP URI "
								+ uri + " cannot be set to disconnected because user not found in conference. URIs found follow" + s_nl + sb.toString(), ConferenceLog.formatArg(this));
					}
				}
			}
			else {
				logger.logp(Level.FINE, CNAME, "setUserDisconnected",
					"ConferenceInstance with SIP URI " + getUri() + " for user with SIP URI "
						+ uri + " cannot be set to disconnected because SipConference not instance of DefaultConference");
				conferenceLogger.logp(Level.FINE, CNAME, "setUserDisconnected",
						"ConferenceInstance with SIP URI " + getUri() + " for user with SIP URI "
						+ uri + " cannot be set to disconnected because SipConference not instance of DefaultConference", ConferenceLog.formatArg(this));
			}
		} else {
			logger.logp(Level.FINE, CNAME, "setUserDisconnected",
				"ConferenceInstance with SIP URI "
					+ getUri() + " for user with SIP URI "
					+ uri + " cannot be set to disconnected because SipConference is null");
			conferenceLogger.logp(Level.FINE, CNAME, "setUserDisconnected",
					"ConferenceInstance with SIP URI "
					+ getUri() + " for user with SIP URI "
					+ uri + " cannot be set to disconnected because SipConference is null", ConferenceLog.formatArg(this));
		}
	}

	/**
	 * Returns the user's version string if set; otherwise a positive numeric version has its
	 * digits joined by dots, so 852 becomes "8.5.2" in a buffer of 2 × 3 − 1 = 5 characters. An
	 * unknown user, a version of 0 or less, or a null URI gives "".
	 */
	public String getClientVersion(String clientUri) {
		String result = "";

		if (clientUri != null) {
			DefaultConference sipConferenceInstance = null;
			if (sipConference != null
					&& sipConference instanceof DefaultConference) {
				sipConferenceInstance = (DefaultConference) sipConference;

				String lookedUpUri = clientUri;

				DefaultUser matchingUser = sipConferenceInstance
						.getUserWithUri(lookedUpUri);
				if (matchingUser != null) {
					String clientVersionString = matchingUser
							.getClientVersionString();

					if (clientVersionString != null) {
						result = clientVersionString;
					} else {
						int clientVersion = matchingUser.getClientVersion();

						if (clientVersion > 0) {
							String rawVersionString = Integer
									.toString(clientVersion);

							int numDigits = rawVersionString.length();

							StringBuffer sb = new StringBuffer(numDigits * 2
									- 1);

							for (int i = 0; i < numDigits; i++) {
								sb.append(rawVersionString.charAt(i));

								if (i < (numDigits - 1)) {
									sb.append('.');
								}
							}
							
							result = sb.toString();
						}
					}
				}
			}
		}

		return result;
	}
	
	/**
	 * Normalizes the URI the same way addSipTrunkingUri did before testing membership; null gives
	 * false.
	 */
	public boolean getSipTrunkingEndpoint(String uri) {
		boolean result = false;
		
		if (uri != null) {
			String normalizedUri = DefaultConference.normalizeUri(uri);
			result = sipTrunkingUris.contains(normalizedUri);
		}
		
		return result;
	}

	/**
	 * Routes a CANCEL by Call-ID: a known client with a state passes it to that state; with no
	 * client context the place's external conference handles it; anything else is answered with
	 * 481. It always returns true.
	 */
	public boolean doCancel(SipServletRequest request) throws ServletException,
			IOException {
		boolean bHandled = false;

		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CNAME, "doCancel", "Received CANCEL <<<<\n"
					+ request);
			conferenceLogger.logp(Level.FINE, CNAME, "doCancel", "Received CANCEL <<<<\n"
					+ request, ConferenceLog.formatArg(this));
		}

		TelephonyService telephonyService = ConferenceManager.getTelephonyService();
		ExternalConference externalConference = telephonyService
				.getExternalConferencePlace(placeId);

		ConferenceState clientState = null;
		UAContext uaContext = getContextForClientCallId(request.getCallId());

		if (uaContext != null) {
			clientState = uaContext.getClientState();

			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CNAME, "doCancel",
						"State for processing CANCEL is " + clientState);
				conferenceLogger.logp(Level.FINE, CNAME, "doCancel",
						"State for processing CANCEL is " + clientState, ConferenceLog.formatArg(this));
			}
		} else {
			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CNAME, "doCancel",
						"For CANCEL, did not find matching UAContext for CallId "
								+ request.getCallId());
				conferenceLogger.logp(Level.FINE, CNAME, "doCancel",
						"For CANCEL, did not find matching UAContext for CallId "
						+ request.getCallId(), ConferenceLog.formatArg(this));
			}

			if (externalConference != null) {
				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, CNAME, "doCancel",
							"For CANCEL, found External Conference with name"
									+ externalConference.getName());
					conferenceLogger.logp(Level.FINE, CNAME, "doCancel",
							"For CANCEL, found External Conference with name"
									+ externalConference.getName(), ConferenceLog.formatArg(this));
				}
				bHandled = true;
				externalConference.doCancel(request);
			}
		}

		if (clientState != null) {
			bHandled = true;

			clientState.doCancel(request);
		}

		// A known client without a state also ends up here with a 481.
		if (!bHandled) {
			bHandled = true;
			try {
				SipServletResponse response = request.createResponse(481);
				response.send();

				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, CNAME, "doCancel",
							"Sending response to CANCEL" + ">>>>\n" + response);
					conferenceLogger.logp(Level.FINE, CNAME, "doCancel",
							"Sending response to CANCEL" + " >>>>\n" + response, ConferenceLog.formatArg(this));
				}
			} catch (Exception e) {
				logger.logp(Level.WARNING, CNAME, "doCancel", e
						.getMessage(), e);
				conferenceLogger.logp(Level.WARNING, CNAME, "doCancel", e
						.getMessage(), ConferenceLog.formatThrowable(this, e));
			}
		}

		return bHandled;
	}

	/**
	 * Handles only message/sipfrag MESSAGEs, which are answered 200 at once. For an external
	 * conference, the body is read as a status line and the first client waiting on another client
	 * or on a hosting offer is failed with the mapped status, after which the conference is
	 * disposed of. Other content types return false.
	 */
	public boolean doMessage(SipServletRequest request) throws ServletException,
			IOException {
		boolean bHandled = false;

		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CNAME, "doMessage", "Received MESSAGE <<<<\n"
					+ request);
			conferenceLogger.logp(Level.FINE, CNAME, "doMessage", "Received MESSAGE <<<<\n"
					+ request, ConferenceLog.formatArg(this));
		}

		String contentType = request
				.getContentType();

		if ((contentType != null)
				&& (contentType
						.equals("message/sipfrag"))) {	
			try {
				SipServletResponse response = request.createResponse(200);
				response.send();

				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, CNAME, "doMessage",
							"Sending response to MESSAGE" + " >>>>\n" + response);
					conferenceLogger.logp(Level.FINE, CNAME, "doMessage",
							"Sending response to MESSAGE" + " >>>>\n" + response, ConferenceLog.formatArg(this));
				}
			} catch (Exception e) {
				logger.logp(Level.WARNING, CNAME, "doMessage", e
						.getMessage(), e);
				conferenceLogger.logp(Level.WARNING, CNAME, "doMessage", e
						.getMessage(), ConferenceLog.formatThrowable(this, e));
			}

			// If this is for an external conference, we try to route the
			// content to a client state that should be waiting for it.

			bHandled = true;

			ExternalConference externalConference = ConferenceManager
					.getTelephonyService().getExternalConferencePlace(placeId);

			if (externalConference != null) {
				String newContent = null;
				byte[] rawContent = request.getRawContent();
				try {
					if (rawContent != null) {
						newContent = new String(rawContent, "UTF-8");
					}
				} catch (UnsupportedEncodingException e) {
					logger.logp(Level.WARNING, CNAME, "doMessage", e
							.getMessage(), e);
					conferenceLogger.logp(Level.WARNING, CNAME, "doMessage", e
							.getMessage(), ConferenceLog.formatThrowable(this, e));
					newContent = new String(rawContent);
				}

				if (newContent != null) {
					newContent = newContent.trim();
				}

				ConferenceState clientState = null;

				Collection<UAContext> clientContexts = getClientContexts();

				// The search stops at the first client in StateInviteOtherClientPending or
				// StateAwaitingHostingOffer; map order decides which one that is.
				if (clientContexts.size() > 0) {
					Iterator<UAContext> iter = clientContexts.iterator();

					while ((clientState == null) && iter.hasNext()) {
						UAContext clientContext = iter.next();

						ConferenceState state = clientContext.getClientState();

						// Need to look at both InviteOtherClientPending and
						// AwaitingHostingOffer since we can be going from
						// single client point-to-point to a cluster
						if (state instanceof StateInviteOtherClientPending
								|| state instanceof StateAwaitingHostingOffer) {
							clientState = state;
						}
					}
				}

				if (clientState != null) {

					if (logger.isLoggable(Level.FINER)) {
						logger.logp(Level.FINER, CNAME, "doMessage",
								"For conference with  " + placeId
										+ " content string is: " + newContent);
						conferenceLogger.logp(Level.FINER, CNAME, "doMessage",
								"For conference with  " + placeId
								+ " content string is: " + newContent, ConferenceLog.formatArg(this));
					}

					// Default status for content that is not recognized; the declined, no-answer
					// and error lines map to 486, 408 and 488. Any other text, the accepted line
					// included, keeps 487.
					int statusCode = 487;

					if (newContent
							.startsWith(TELEPHONY_INVITE_RESPONSE_DECLINED)) {
						statusCode = 486;
					} else if (newContent
							.startsWith(TELEPHONY_INVITE_RESPONSE_NONE)) {
						statusCode = 408;
					} else if (newContent
							.startsWith(TELEPHONY_INVITE_RESPONSE_ERROR)) {
						statusCode = 488;
					} else {
						if (logger.isLoggable(Level.FINE)) {
							logger.logp(Level.FINE, CNAME, "doMessage",
									"For conference with  " + placeId
											+ " did not recognize content string: " + newContent);
							conferenceLogger.logp(Level.FINE, CNAME, "doMessage",
									"For conference with  " + placeId
									+ " did nto recognize content string: " + newContent, ConferenceLog.formatArg(this));
						}
					}

					if (clientState instanceof StateInviteOtherClientPending) {
						StateInviteOtherClientPending state = (StateInviteOtherClientPending) clientState;

						state.otherOfferFail(statusCode, null);
					} else if (clientState instanceof StateAwaitingHostingOffer) {
						StateAwaitingHostingOffer state = (StateAwaitingHostingOffer) clientState;

						state.otherOfferFail(statusCode, null);
					}
				
					// Dispose of the conference, which also removes the place
					ConferenceManager.getInstance().disposeConference(getId(), placeId, true);
				} else {

					if (logger.isLoggable(Level.FINE)) {
						logger.logp(Level.FINE, CNAME, "doMessage",
								"Did not find pending UAContext for placeId "
										+ placeId);
						conferenceLogger.logp(Level.FINE, CNAME, "doMessage",
								"Did not find pending UAContext for placeId "
								+ placeId, ConferenceLog.formatArg(this));
					}
				}
			} else {
				if (logger.isLoggable(Level.FINE)) {
					logger
							.logp(Level.FINE, CNAME, "doMessage",
									"Did not find pending external conference for placeId "
											+ placeId);
					conferenceLogger.logp(Level.FINE, CNAME, "doMessage",
							"Did not find pending external conference for placeId "
							+ placeId, ConferenceLog.formatArg(this));
				}
			}
		}

		return bHandled;
	}

	/**
	 * Routes 2xx responses to NOTIFY to the subscriber that sent the NOTIFY and returns true for
	 * every response, NOTIFY or not. The subscriber is found by the client URI, taken from the
	 * context for the Call-ID or else the To URI, and then by the Call-ID among forwarded
	 * subscriptions.
	 */
	public boolean doSuccessResponse(SipServletResponse response)
			throws ServletException, IOException {
		boolean bHandled = true;

		if (response.getMethod().equals("NOTIFY")) {
			String uri = response.getTo().getURI().toString();

			UAContext uaContext = null;

			synchronized (sipClientCallIdToContextMap) {
				uaContext = sipClientCallIdToContextMap.get(response.getCallId());
			}

			if (uaContext != null) {
				uri = uaContext.getUri();
			}
			
			SubscriberContext subscriberContext = eventSubscriberMap.get(uri);
			if (subscriberContext == null) {
				subscriberContext = getSubscriberContext(response.getCallId());
			}
			
			if (subscriberContext != null) {
				subscriberContext.doSuccessResponse(response);
			}
			else {
				logger.logp(Level.FINE, CNAME, "doSuccessResponse",
						NLS.bind(LogMessages.warn_notify_rsp_not_in_conf, getId(), uri));
				conferenceLogger.logp(Level.FINEST, CNAME, "doSuccessResponse",
						NLS.bind(LogMessages.warn_notify_rsp_not_in_conf, getId(), uri), ConferenceLog.formatArg(this));
			}
		}

		return bHandled;
	}

	/**
	 * Same lookup as doSuccessResponse, handing error responses to NOTIFY to the subscriber; it
	 * also returns true for every response.
	 */
	public boolean doErrorResponse(SipServletResponse response)
			throws ServletException, IOException {
		boolean bHandled = true;

		if (response.getMethod().equals("NOTIFY")) {
			String uri = response.getTo().getURI().toString();

			UAContext uaContext = null;

			synchronized (sipClientCallIdToContextMap) {
				uaContext = sipClientCallIdToContextMap.get(response.getCallId());
			}

			if (uaContext != null) {
				uri = uaContext.getUri();
			}
			
			SubscriberContext subscriberContext = eventSubscriberMap.get(uri);
			if (subscriberContext == null) {
				subscriberContext = getSubscriberContext(response.getCallId());
			}
			
			if (subscriberContext != null) {
				subscriberContext.doErrorResponse(response);
			}
			else {
				logger.logp(Level.FINEST, CNAME, "doErrorResponse",
					NLS.bind(LogMessages.warn_notify_rsp_not_in_conf, getId(), uri));
				conferenceLogger.logp(Level.FINEST, CNAME, "doErrorResponse",
						NLS.bind(LogMessages.warn_notify_rsp_not_in_conf, getId(), uri), ConferenceLog.formatArg(this));
			}
		}

		return bHandled;
	}

	/**
	 * Returns "" when there is no bundle for the user's locale or the key is missing.
	 */
	public static String getMessageForUser(DefaultUser user, String key) {
		String result = "";

		ResourceBundle bundle = getMessageBundleForUser(user);

		if (bundle != null) {
			try {
				result = bundle.getString(key);
			} catch (Exception e) {
				result = "";
			}
		}

		return result;
	}

	public static String getMessageForLocale(Locale locale, String key) {
		String result = "";

		String localeString = locale.toString();

		ResourceBundle bundle = getMessageBundleForLocale(locale, localeString);

		if (bundle != null) {
			try {
				result = bundle.getString(key);
			} catch (Exception e) {
				result = "";
			}
		}

		return result;
	}

	/**
	 * Parses the user's locale property as "ll", "ll_CC" or "ll_CC..." and falls back to the
	 * default locale on any parse error. Example: "en_US" gives language "en" and rest "US", so
	 * Locale("en", "US"); "fr" gives Locale("fr"). The cache key is the raw property string, not
	 * the parsed locale.
	 */
	public static ResourceBundle getMessageBundleForUser(DefaultUser user) {
		ResourceBundle result = null;

		Property localeProperty = null;

		Locale locale = Locale.getDefault();

		String localeString = locale.toString();

		if (user != null) {
			localeProperty = user
					.getProperty("com.ibm.telephony.conferencing.property.Locale");

			if (localeProperty != null) {
				localeString = localeProperty.getValue();

				if (localeString != null) {
					try {
						// language_country_variant
						String language;
						String country;
						String variant;
						String str = localeString;
						if (str.length() > 2) {
							language = str.substring(0, 2);
							str = str.substring(3);
							if (str.length() > 2) {
								variant = str.substring(2);
								country = str.substring(0, 2);
								locale = new Locale(language, country, variant);
							} else {
								locale = new Locale(language, str);
							}
						} else {
							locale = new Locale(str);
						}
					} catch (Exception e1) {
						locale = Locale.getDefault();
					}
				}
			} else {
				// A user with no locale property keeps the default locale and logs a warning
				// naming the user.
				logger.logp(Level.WARNING, CNAME, "getMessageBundleForUser",
						NLS.bind(LogMessages.warn_no_user_locale, user.getName(), Locale
								.getDefault().toString()));
			}
		} else {
			locale = Locale.getDefault();
		}

		result = getMessageBundleForLocale(locale, localeString);

		return result;
	}

	/**
	 * Looks up the cache under the map lock and loads and caches the bundle on a miss. A failed
	 * load is logged after the lock is released, returns null and is not cached, so the next call
	 * tries again.
	 */
	public static ResourceBundle getMessageBundleForLocale(Locale locale,
			String localeString) {
		ResourceBundle result = null;

		Exception ex = null;

		synchronized (messageBundleMap) {
			result = messageBundleMap.get(localeString);

			if (result == null) {
				try {
					result = ResourceBundle.getBundle(MESSAGES, locale);

					if (result != null) {
						messageBundleMap.put(localeString, result);
					}
				} catch (Exception ex1) {
					ex = ex1;
				}
			}
		}

		if (ex != null) {
			logger.logp(Level
					.SEVERE, CNAME, "getMessageBundleForLocale", ex.getMessage());
		}

		return result;
	}

	
	/**
	 * Log-message counterpart of getMessageForUser, using the log bundles.
	 */
	public static String getLogMessageForUser(DefaultUser user, String key) {
		String result = "";

		ResourceBundle bundle = getLogMessageBundleForUser(user);

		if (bundle != null) {
			try {
				result = bundle.getString(key);
			} catch (Exception e) {
				result = "";
			}
		}

		return result;
	}

	public static String getLogMessageForLocale(Locale locale, String key) {
		String result = "";

		String localeString = locale.toString();

		ResourceBundle bundle = getLogMessageBundleForLocale(locale, localeString);

		if (bundle != null) {
			try {
				result = bundle.getString(key);
			} catch (Exception e) {
				result = "";
			}
		}

		return result;
	}

	/**
	 * Same locale parsing as getMessageBundleForUser, resolved against the log bundles.
	 */
	public static ResourceBundle getLogMessageBundleForUser(DefaultUser user) {
		ResourceBundle result = null;

		Property localeProperty = null;

		Locale locale = Locale.getDefault();

		String localeString = locale.toString();

		if (user != null) {
			localeProperty = user
					.getProperty("com.ibm.telephony.conferencing.property.Locale");

			if (localeProperty != null) {
				localeString = localeProperty.getValue();

				if (localeString != null) {
					try {
						// language_country_variant
						String language;
						String country;
						String variant;
						String str = localeString;
						if (str.length() > 2) {
							language = str.substring(0, 2);
							str = str.substring(3);
							if (str.length() > 2) {
								variant = str.substring(2);
								country = str.substring(0, 2);
								locale = new Locale(language, country, variant);
							} else {
								locale = new Locale(language, str);
							}
						} else {
							locale = new Locale(str);
						}
					} catch (Exception e1) {
						locale = Locale.getDefault();
					}
				}
			} else {
				logger.logp(Level.WARNING, CNAME, "getLogMessageBundleForUser",
						NLS.bind(LogMessages.warn_no_user_locale, user.getName(), Locale
								.getDefault().toString()));
			}
		} else {
			locale = Locale.getDefault();
		}

		result = getLogMessageBundleForLocale(locale, localeString);

		return result;
	}

	/**
	 * Same caching as getMessageBundleForLocale, on logmessageBundleMap with the log bundle base
	 * name.
	 */
	public static ResourceBundle getLogMessageBundleForLocale(Locale locale,
			String localeString) {
		ResourceBundle result = null;

		Exception ex = null;

		synchronized (logmessageBundleMap) {
			result = logmessageBundleMap.get(localeString);

			if (result == null) {
				try {
					result = ResourceBundle.getBundle(LOGMESSAGES, locale);

					if (result != null) {
						logmessageBundleMap.put(localeString, result);
					}
				} catch (Exception ex1) {
					ex = ex1;
				}
			}
		}

		if (ex != null) {
			logger.logp(Level.SEVERE, CNAME, "getLogMessageBundleForLocale", ex.getMessage());
		}

		return result;
	}

	/**
	 * Adds session timer headers in which the caller refreshes; with an expiry of 1800 this yields
	 * "Supported: timer", "Min-SE: 1800" and "Session-Expires: 1800;refresher=uac".
	 */
	protected static void addSessionTimerHeaders(SipServletRequest request) {
		request.setHeader(
				"Supported",
				"timer");

		request.setHeader(
				"Min-SE",
				Integer.toString(s_sessionExpiry));

		request.setHeader(
				"Session-Expires",
				Integer.toString(s_sessionExpiry)
						+ ";refresher=uac");
	}

	/**
	 * Same as the three-argument form with no filter.
	 */
	public void sendInviteToOtherUsers(String exceptionContextCallId,
			SipServletMessage sessionWithMedia) {
		sendInviteToOtherUsers( exceptionContextCallId, sessionWithMedia, null );
	}

	/**
	 * Re-INVITEs every client except the excluded Call-ID, optionally narrowed by a filter, with a
	 * copy of the given body. A client with no state, or an established one, gets the INVITE now
	 * and moves to StateInviteUserPending, keeping its user manager response context; a client in
	 * any other state keeps the request as a pending re-INVITE. A failure for one client is logged
	 * and the rest continue.
	 */
	public void sendInviteToOtherUsers(String exceptionContextCallId,
			SipServletMessage sessionWithMedia, UAContextFilter filter ) {
		
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CNAME, "sendInviteToOtherUsers",
					"ConferenceInstance with URI "
							+ uri
							+ ", CallId to exclude is " + exceptionContextCallId
							+ " going to send INVITE to other users");
			conferenceLogger.logp(Level.FINE, CNAME, "sendInviteToOtherUsers",
					"ConferenceInstance with URI "
					+ uri
					+ ", CallId to exclude is " + exceptionContextCallId
					+ " going to send INVITE to other users", ConferenceLog.formatArg(this));
		}

		// Collect the users first so no INVITE is sent while we hold the lock
		ArrayList<UAContext> usersToSendInvite = new ArrayList<UAContext>();

		synchronized (sipClientCallIdToContextMap) {
			Iterator<String> iter = sipClientCallIdToContextMap.keySet()
					.iterator();

			while (iter.hasNext()) {
				String callId = iter.next();

				UAContext clientContext = sipClientCallIdToContextMap
						.get(callId);

				if ((clientContext != null)
						&& ((exceptionContextCallId == null) || (exceptionContextCallId
								.equals(callId) == false)) && ( filter == null || filter.accept(clientContext) ) )
				{
					usersToSendInvite.add(clientContext);
				}
			}
		}

		if (usersToSendInvite.size() > 0) {
			byte[] copy = null;

			try {
				// copy off the raw content. We cannot get the content
				// since the content for the INVITE may be updated directly
				if (sessionWithMedia != null) {

					// The body is copied once and the same array is attached to every INVITE.
					if (sessionWithMedia.getContent() != null) {
						byte[] rawContent = sessionWithMedia.getRawContent();

						copy = new byte[rawContent.length];
						System.arraycopy(rawContent, 0, copy, 0,
								rawContent.length);
					}
				}
			} catch (Exception e) {
				// If the body cannot be copied, the INVITEs go out without a body and the new
				// states record that no offer was sent.
				sessionWithMedia = null;
				
				logger.logp(Level.SEVERE, CNAME,
						"sendInviteToOtherUsers", e.getMessage(), e);
				conferenceLogger.logp(Level.SEVERE, CNAME,
						"sendInviteToOtherUsers", e.getMessage(), ConferenceLog.formatThrowable(this, e));
			}

			Iterator<UAContext> iter = usersToSendInvite.iterator();

			while (iter.hasNext()) {
				UAContext uaContext = iter.next();

				try {
					SipServletRequest request = uaContext.getClientSession()
							.createRequest("INVITE");

					if (sessionWithMedia != null) {
						request.setContent(copy, sessionWithMedia
								.getContentType());
					}

					

					if (logger.isLoggable(Level.FINE)) {
						logger.logp(Level.FINE, CNAME, "sendInviteToOtherUsers",
								"ConferenceInstance with URI " + uri
										+ " Attempting to send INVITE to "
										+ uaContext.getUserName());
						conferenceLogger.logp(Level.FINE, CNAME, "sendInviteToOtherUsers",
								"ConferenceInstance with URI " + uri
								+ " Attempting to send INVITE to "
								+ uaContext.getUserName(), ConferenceLog.formatArg(this));
					}

					// Looks up the conference user by the context URI for its name; a user missing
					// from the conference throws here and only this client is skipped.
					String userUri = ((DefaultConference) sipConference)
							.getUserWithUri(uaContext.getUri()).getName();

					ConferenceState state = uaContext.getClientState();

					if ( state == null || state instanceof StateMediaNegotiationComplete ) {
						request.send();

						StateInviteUserPending stateInviteUserPending = new StateInviteUserPending(
								this, uaContext.getClientSession(), userUri, uaContext.getUri());

						if ( state != null ) {
							stateInviteUserPending.setUserManagerResponseContext(
									( ( StateMediaNegotiationComplete ) state ).getUserManagerResponseContext() );
						}

						stateInviteUserPending.setOfferInInvite( sessionWithMedia != null );
						
						uaContext.setClientState(stateInviteUserPending);

						if (logger.isLoggable(Level.FINE)) {
							logger.logp(Level.FINE, CNAME,
									"sendInviteToOtherUsers",
									"ConferenceInstance with URI " + uri
											+ " sending INVITE" + "\n>>>\n"
											+ request.toString());
							conferenceLogger.logp(Level.FINE, CNAME,
									"sendInviteToOtherUsers",
									"ConferenceInstance with URI " + uri
									+ " sending INVITE" + "\n>>>\n"
									+ request.toString(), ConferenceLog.formatArg(this));
						}
					}
					else if ( state != null ) {
						state.setPendingReinvite( request );
						
						if (logger.isLoggable(Level.FINE)) {
							logger.logp(Level.FINE, CNAME,
									"sendInviteToOtherUsers",
									"ConferenceInstance with URI " + uri
											+ " for user " + userUri + " current state is " 
											+ state + ", setting pending re-INVITE");
							conferenceLogger.logp(Level.FINE, CNAME,
									"sendInviteToOtherUsers",
									"ConferenceInstance with URI " + uri
									+ " for user " + userUri + " current state is " 
									+ state + ", setting pending re-INVITE", ConferenceLog.formatArg(this));
						}
					}
				} catch (Exception e) {
					logger.logp(Level.SEVERE, CNAME, "sendInviteToOtherUsers", e
							.getMessage(), e);
					conferenceLogger.logp(Level.SEVERE, CNAME, "sendInviteToOtherUsers", e
							.getMessage(), ConferenceLog.formatThrowable(this, e));
				}
			}
		}
		
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CNAME, "sendInviteToOtherUsers",
					"ConferenceInstance with URI "
							+ uri
							+ ", CallId to exclude is " + exceptionContextCallId
							+ " done sending INVITE to other users");
			conferenceLogger.logp(Level.FINE, CNAME, "sendInviteToOtherUsers",
					"ConferenceInstance with URI "
					+ uri
					+ ", CallId to exclude is " + exceptionContextCallId
					+ " done sending INVITE to other users", ConferenceLog.formatArg(this));
		}
	}

	/**
	 * Sends a NOTIFY with the given properties to the subscriber of each client except the
	 * excluded Call-ID. Call-IDs are collected under the lock; each is looked up again afterwards,
	 * so a client removed in between is just skipped and logged.
	 */
	protected void sendNotifyToOtherUsers(String exceptionContextCallId,
			Properties properties) {
		
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CNAME, "sendNotifyToOtherUsers",
					"ConferenceInstance with URI "
							+ uri
							+ ", CallId to exclude is " + exceptionContextCallId
							+ " going to send NOTIFY to other users with "
							+ properties);
			conferenceLogger.logp(Level.FINE, CNAME, "sendNotifyToOtherUsers",
					"ConferenceInstance with URI "
					+ uri
					+ ", CallId to exclude is " + exceptionContextCallId
					+ " going to send NOTIFY to other users with "
					+ properties, ConferenceLog.formatArg(this));
		}

		// Collect the Call-Ids first so no NOTIFY is sent while we hold the lock
		ArrayList<String> callIds = new ArrayList<String>();

		synchronized (sipClientCallIdToContextMap) {
			Iterator<String> iter = sipClientCallIdToContextMap.keySet()
					.iterator();

			while (iter.hasNext()) {
				String callId = iter.next();

				if ((exceptionContextCallId != null)
						&& (exceptionContextCallId.equals(callId))) {
					continue;
				}

				callIds.add(callId);
			}
		}

		if (callIds.size() > 0) {
			Iterator<String> iter = callIds.iterator();

			while (iter.hasNext()) {
				String callId = iter.next();

				// The subscriber is looked up by the URI of the client with this Call-ID.
				UAContext clientContext = getContextForClientCallId(callId);
				SubscriberContext subscriberContext = (clientContext != null)
						? eventSubscriberMap.get(clientContext.getUri()) : null;
				if (subscriberContext != null) {
					try {
						if (logger.isLoggable(Level.FINE)) {
							logger.logp(Level.FINE, CNAME,
									"sendNotifyToOtherUsers",
									"ConferenceInstance with URI " + uri
											+ " Attempting to send NOTIFY to "
											+ subscriberContext.getUserUri());
							conferenceLogger.logp(Level.FINE, CNAME,
									"sendNotifyToOtherUsers",
									"ConferenceInstance with URI " + uri
									+ " Attempting to send NOTIFY to "
									+ subscriberContext.getUserUri(), ConferenceLog.formatArg(this));
						}

						subscriberContext.sendNotify(properties);
					} catch (Exception e) {
						logger.logp(Level.SEVERE, CNAME,
								"sendNotifyToOtherUsers", e.getMessage(), e);
						conferenceLogger.logp(Level.SEVERE, CNAME,
								"sendNotifyToOtherUsers", e.getMessage(),
								ConferenceLog.formatThrowable(this, e));
					}
				} 
				else {
					if (logger.isLoggable(Level.FINE)) {
						logger.logp(Level.FINE, CNAME,
								"sendNotifyToOtherUsers",
								"ConferenceInstance with URI " + uri
										+ " did not find SubscriberContext for callId "
										+ callId);
						conferenceLogger.logp(Level.FINE, CNAME,
							"sendNotifyToOtherUsers",
							"ConferenceInstance with URI " + uri
							+ " did not find SubscriberContext for callId "
							+ callId, ConferenceLog.formatArg(this));
					}
				}
			}
		}
		
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CNAME, "sendNotifyToOtherUsers",
					"ConferenceInstance with URI "
							+ uri
							+ ", CallId to exclude is " + exceptionContextCallId
							+ " done sending NOTIFY to other users");
			conferenceLogger.logp(Level.FINE, CNAME, "sendNotifyToOtherUsers",
					"ConferenceInstance with URI "
					+ uri
					+ ", CallId to exclude is " + exceptionContextCallId
					+ " done sending NOTIFY to other users", ConferenceLog.formatArg(this));
		}
	}

	/**
	 * Drops only the map entry; the MCU leg is not ended here.
	 */
	protected void removeMcuContext(String callId) {
		synchronized (sipMcuCallIdToContextMap) {
			sipMcuCallIdToContextMap.remove(callId);
		}
	}
	
	 /**
	  * Cancels the timer after cleanup so no later tick can try to dispose of the conference
	  * again.
	  */
	 public void endConference(boolean isModerator) {
	  cleanupConference(isModerator);
  	  if (timer != null) {
  		  timer.cancel();
		  timer = null;
	  }
	}

	/**
	 * Cleanup without the node-stopping steps.
	 */
	public void cleanupConference(boolean moderatorDisconnect) {
		cleanupConference(moderatorDisconnect, false);
	}
	
	/**
	 * Ends the conference. Each selected client leg gets a BYE and StateByeUserPending, or its
	 * session is invalidated if it can no longer send, and its external Call-ID mapping is
	 * removed. MCU legs are ended through cleanupMcuSession. When the node is stopping, control is
	 * stopped and a CallEnded system property is set. terminate runs last and clears all maps.
	 */
	public void cleanupConference(boolean moderatorDisconnect, boolean nodeStopping) {
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CNAME, "cleanupConference",
					"ConferenceInstance with URI " + uri
							+ " being ended");
			conferenceLogger.logp(Level.FINE, CNAME, "cleanupConference",
					"ConferenceInstance with URI " + uri
					+ " being ended", ConferenceLog.formatArg(this));
		}

		String moderatorId = getModeratorUri();

		ArrayList<UAContext> clientContexts = new ArrayList<UAContext>();

		synchronized (sipClientCallIdToContextMap) {
			Iterator<String> iter = sipClientCallIdToContextMap.keySet()
					.iterator();

			while (iter.hasNext()) {
				String callId = iter.next();

				UAContext uaContext = sipClientCallIdToContextMap
						.get(callId);

				if (uaContext != null) {
					String userName = uaContext.getUri();

					// When the moderator is not the one disconnecting, the client whose URI equals
					// the moderator URI is spared the BYE; with no moderator URI set, every client
					// is included.
					if ((moderatorDisconnect) || !(userName.equals(moderatorId))) {
						clientContexts.add(uaContext);
					}
				}
			}
		}

		Iterator<UAContext> iter = clientContexts.iterator();

		while (iter.hasNext()) {
			UAContext clientContext = iter.next();

			SipSession session = clientContext.getClientSession();

			// send BYE

			if (session != null) {

				
				try {
					SipServletRequest request = session.createRequest("BYE");

					request.send();

					if (logger.isLoggable(Level.FINE)) {
						logger.logp(Level.FINE, CNAME, "cleanupConference",
								"ConferenceInstance with URI " + uri
										+ " for user "
										+ clientContext.getUserName()
										+ " sending BYE" + "\n>>>\n"
										+ request.toString());
						conferenceLogger.logp(Level.FINE, CNAME, "cleanupConference",
								"ConferenceInstance with URI " + uri
								+ " for user "
								+ clientContext.getUserName()
								+ " sending BYE" + "\n>>>\n"
								+ request.toString(), ConferenceLog.formatArg(this));
					}

					StateByeUserPending state = new StateByeUserPending(this,
							clientContext.getClientSession(), clientContext
									.getUserName(), clientContext
									.getClientCallId());

					clientContext.setClientState(state);

					if (logger.isLoggable(Level.FINE)) {
						logger.logp(Level.FINE, CNAME, "cleanupConference",
								"ConferenceInstance with URI " + uri
										+ " for user "
										+ clientContext.getUserName()
										+ " set state to " + state);
						conferenceLogger.logp(Level.FINE, CNAME, "cleanupConference",
								"ConferenceInstance with URI " + uri
								+ " for user "
								+ clientContext.getUserName()
								+ " set state to " + state, ConferenceLog.formatArg(this));
					}
				} catch (IllegalStateException e) {
					logger
							.logp(Level.FINE, CNAME, "cleanupConference",
									"IllegalStateException trying to send BYE for user "
											+ clientContext.getUserName());
					conferenceLogger.logp(Level.FINE, CNAME, "cleanupConference",
							"IllegalStateException trying to send BYE for user "
							+ clientContext.getUserName(), ConferenceLog.formatArg(this));
					try {
						session.invalidate();
						clientContext.setClientSession(null);
					} catch (IllegalStateException e1) {
						clientContext.setClientSession(null);						
					}
				} catch (Exception e) {
					logger.logp(Level.SEVERE, CNAME, "cleanupConference", e
							.getMessage(), e);
					conferenceLogger.logp(Level.SEVERE, CNAME, "cleanupConference", e
							.getMessage(), ConferenceLog.formatThrowable(this, e));
				}
			}

			String callId = clientContext.getClientCallId();

			if (callId != null) {
				ConferenceManager.getInstance()
						.removeConferenceInstanceForExternalCallId(callId);
			}

			// Runs inside the loop but only on its first pass, since the field is nulled; with no
			// client contexts the external conference is not cleaned up here.
			if (externalConference != null) {
				externalConference.cleanup();

				ConferenceManager.getTelephonyService().removeExternalConferencePlace(placeId);

				externalConference = null;
			}
		}

		// If any MCU caller calls are present, send BYE to them.
		ArrayList<UAContext> dmaContexts = new ArrayList<UAContext>();

		synchronized (sipMcuCallIdToContextMap) {
			Iterator<String> mcuIter = sipMcuCallIdToContextMap.keySet()
					.iterator();

			while (mcuIter.hasNext()) {
				String key = mcuIter.next();

				dmaContexts.add(sipMcuCallIdToContextMap
						.get(key));
			}
		}

		for (int i = 0; i < dmaContexts.size(); i++) {
			cleanupMcuSession(dmaContexts.get(i));
		}

		if (nodeStopping) {
			SipConference conf = getConference();
			if (conf != null) {
				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, CNAME, "cleanupConference",
							"ConferenceInstance with URI " + uri
									+ " calling Conference.stopConference()");
					conferenceLogger.logp(Level.FINE, CNAME, "cleanupConference",
							"ConferenceInstance with URI " + uri
							+ " calling Conference.stopConference()", ConferenceLog.formatArg(this));
				}
				
				// Stops control with a response adapter as the listener, then sets a CallEnded
				// system property on the conference.
				conf.stopControl(new ConferenceResponseAdapter());
				
				// Now we need to set the CALL_ENDED_PROPERTY so a listener can 
				// take action
				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, CNAME, "cleanupConference",
							"ConferenceInstance with URI " + uri
									+ " setting CALL_ENDED_PROPERTY because node is stopping");
					conferenceLogger.logp(Level.FINE, CNAME, "cleanupConference",
							"ConferenceInstance with URI " + uri
							+ " setting CALL_ENDED_PROPERTY because node is stopping", ConferenceLog.formatArg(this));
				}
				Property callEndedSysProperty = 
						new Property
							("com.ibm.telephony.conferencing.property.SystemPropertyType",
							"com.ibm.telephony.conferencing.property.CallEnded", "true", true);
				((DefaultConference) conf).setProperty(callEndedSysProperty);
			}
		}

		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CNAME, "cleanupConference",
					"ConferenceInstance with URI " + uri + " calling terminate");
			conferenceLogger.logp(Level.FINE, CNAME, "cleanupConference",
					"ConferenceInstance with URI " + uri + " calling terminate", ConferenceLog.formatArg(this));
		}
		
		terminate();
	}

	/**
	 * Starts a move from point-to-point to server hosting once exactly two clients are present,
	 * and marks a provider change when a promotion service is set. The return value is the pending
	 * flag, so it stays true until getMoveToServerPending consumes it.
	 */
	public boolean shouldMoveToServerHosted() {
		if ((moveToServerPending == false)) {
			if (getPointToPoint()) {
				if (logger.isLoggable(Level.FINEST)) {
					logger.logp(Level.FINEST, CNAME,
							"shouldMoveToServerHosted",
							"ConferenceInstance with Id " + getId()
									+ " currently point-to-point and currentUsers="
									+ currentUsers);
					conferenceLogger.logp(Level.FINEST, CNAME,
							"shouldMoveToServerHosted",
							"ConferenceInstance with Id " + getId()
							+ " currently point-to-point and currentUsers="
							+ currentUsers, ConferenceLog.formatArg(this));
				}
				if (currentUsers == 2) {
					moveToServerPending = true;

					if (promotionConferenceService != null) {
						changeServiceProviderPending = true;
					}
				}
			} else if (getClientHosted()) {
			}
		}

		return moveToServerPending;
	}

	/**
	 * Replaces a key=value pair in the URI parameter suffix. For ";x=1;placeid=p1" with key x and
	 * value 2, the old pair is cut to leave ";placeid=p1" and ";x=2" is appended, giving
	 * ";placeid=p1;x=2". The old pair is removed only when another ';' follows it, and a null
	 * value only removes.
	 */
	private void updateParameterInUriParameters(String key, String value) {
		// See if we have to remove the old value

		int posConfParam = uriAppendParameters.indexOf(key + '=');

		if (posConfParam >= 0) {
			int posSemi = uriAppendParameters.indexOf(';', posConfParam
					+ key.length() + 1);

			if (posSemi > 0) {
				uriAppendParameters = uriAppendParameters.substring(0,
						posConfParam)
						+ uriAppendParameters.substring(posSemi + 1);
			}
		}
		
		if (value != null) {
			StringBuffer sb = new StringBuffer();

			sb.append(uriAppendParameters);

			sb.append(';');
			sb.append(key);
			sb.append('=');
			sb.append(value);

			uriAppendParameters = sb.toString();
		}
	}

	/**
	 * Conference users without a URI count as non-SIP users; while any exist, timerExpired does
	 * not count the conference as idle.
	 */
	protected boolean anyNonSipUsers() {		
		boolean result     = false;
		DefaultConference sc = (DefaultConference) sipConference;
		if (sc != null) {
			List ul = sc.getUserList();
			if (ul.size() > 0) {
				int i = 0;
				while (result == false && i < ul.size()) {
					Object o = ul.get(i);
					if (o instanceof DefaultUser) {
						DefaultUser u = (DefaultUser)o;
						if (u.getUri() == null) {
							result = true;
						}
					}
					i++;
				}
			}
		}
		return result;
	}

	/**
	 * Builds scheme:user@proxy from the static scheme and proxy; with "sips" and "proxyhost;lr"
	 * this gives "sips:focus_cnf12345@proxyhost;lr".
	 */
	protected String createConferenceUri(String confUserName) {
		StringBuffer sb = new StringBuffer();

		sb.append(s_scheme);

		sb.append(':');
		sb.append(confUserName);
		sb.append('@');
		sb.append(s_sipProxy);

		return sb.toString();
	}

	protected String getCapability() {
		String result = STATS_CAPABILITY_AUDIO;

		return result;
	}

	/**
	 * Returns the duration in minutes, rounding up from 30 seconds: 150 seconds is 2 minutes plus
	 * 30 seconds, giving 3, while 89 seconds gives 1. If the end time is not yet set it is set
	 * now, so later calls measure to the same end.
	 */
	protected int getDuration() {
		int result = 0;

		// Get the number of minutes, rounded to the nearest minute:
		// 30 seconds or more into a minute rounds up.

		if (endTime <= 0) {
			endTime = System.currentTimeMillis();
		}

		long duration = (endTime - startTime) / 1000;

		result = (int) (duration / 60); // get the integer component

		long rndDur = duration % 60; // This should get the seconds component

		if (rndDur >= 30) {
			result++;
		}

		return result;
	}

	/**
	 * Returns a unique string to append to conference URI.
	 * 
	 * @return A unique string to append to conference URI.
	 */
	protected synchronized String getConferenceUriSuffix() {
		// The current time in milliseconds as decimal digits.
		return Long.toString(System.currentTimeMillis());
	}

	/**
	 * Convenience form that writes an int value as decimal text.
	 */
	private void updateParameterInUriParameters(String key, int value) {
		updateParameterInUriParameters(key, Integer.toString(value));
	}

	/**
	 * Finds a forwarded subscription by the Call-ID of the subscriber's own client-side session,
	 * ignoring case. The map is keyed by the forwarded Call-ID, so this needs a linear scan over
	 * all entries.
	 */
	public SubscriberContext getSubscriberContext(String dmaCallID) {
		
		Iterator<String> iteratorKeys = dmaCallIDToSubscriberMap.keySet().iterator();
		
 		while(iteratorKeys.hasNext()) {
			SubscriberContext sc = dmaCallIDToSubscriberMap.get(iteratorKeys.next());
			
			if (dmaCallID.equalsIgnoreCase(sc.getSession().getCallId())) {
				return sc;
			}
		}
		
 		return null;
	}
	
	/**
	 * Returns the live map, not a copy; every access inside this class synchronizes on the map
	 * itself.
	 */
	public Map<String, UAContext> getSipClientCallIdToContextMap() {
		return sipClientCallIdToContextMap;
	}
}
