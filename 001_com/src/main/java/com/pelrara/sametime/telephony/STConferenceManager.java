package com.pelrara.sametime.telephony;

import com.ibm.sametime.anon.token.auth.TokenVerifier;
import com.ibm.telephony.conferencing.AbstractConferenceManager;
import com.ibm.telephony.conferencing.Conference;
import com.ibm.telephony.conferencing.ConferenceException;
import com.ibm.telephony.conferencing.Login;
import com.ibm.telephony.conferencing.Property;
import com.ibm.telephony.conferencing.SipConference;
import com.ibm.telephony.conferencing.event.ConferenceResponse;
import com.ibm.telephony.conferencing.event.ConferenceResponseAdapter;
import com.ibm.telephony.conferencing.event.ConferenceResponseHandler;
import com.ibm.telephony.conferencing.log.CallSummaryFilter;
import com.ibm.telephony.conferencing.log.CallSummaryFormatter;
import com.ibm.telephony.conferencing.log.ConferenceLogFilter;
import com.ibm.telephony.conferencing.log.ConferenceLogFormatter;
import com.ibm.telephony.conferencing.spi.AbstractConferenceService;
import com.ibm.telephony.conferencing.spi.AbstractSipConferenceService;
import com.ibm.telephony.conferencing.spi.ConferenceService;
import com.ibm.telephony.conferencing.spi.DefaultConference;
import com.ibm.telephony.conferencing.util.CommandDispatcher;
import com.ibm.telephony.conferencing.util.CommandDispatcherManager;
import com.ibm.telephony.conferencing.util.ConferenceDocument;
import com.ibm.telephony.conferencing.util.IClusterInfoProvider;
import com.ibm.vmgrconnector.core.ProvisioningService;
import com.ibm.vmgrconnector.exception.ProvisioningServiceException;
import com.ibm.wasconfigutil.ConfigAccessor;
import com.pelrara.sametime.telephony.security.KeyGenerator;
import com.pelrara.sametime.telephony.security.KeyGeneratorException;
import com.pelrara.sametime.telephony.sipfocus.ConferenceInstance;
import com.pelrara.sametime.telephony.sipfocus.ConferenceManager;
import com.pelrara.sametime.telephony.sipfocus.StateChangeCallback;
import com.pelrara.sametime.telephony.sipfocus.StateSipRegisterPending;
import com.pelrara.sametime.telephony.strings.LogMessages;

import commonj.timers.TimerManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Filter;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.servlet.sip.SipApplicationSession;
import javax.servlet.sip.SipFactory;
import javax.servlet.sip.SipURI;
import javax.servlet.sip.TimerService;
import javax.servlet.sip.URI;

import org.eclipse.osgi.util.NLS;

public class STConferenceManager extends AbstractConferenceManager {

	// Support for Enabling TURN Session based Token Authentication
	private static final String TURN_AUTH_TOKEN = "TURN_AUTH_TOKEN";
	/**
	 * Key under which getTurnAuthProperties stores the caller's original expiry string, next to
	 * the token stored under TURN_AUTH_TOKEN.
	 */
	private static final String TOKEN_EXPIRY_TIME = "TOKEN_EXPIRY_TIME";
	/**
	 * System property names read by the single-argument getTurnAuthProperties: the secret key file
	 * path, and the token lifetime in minutes, which is parsed as a long.
	 */
	private static final String SYSTEM_PROPERTY_SECRET_KEY_PATH = "SECRET_KEY_PATH";
	private static final String SYSTEM_PROPERTY_EXPIRY_TIME = "EXPIRY_TIME";
	
	/**
	 * Both subdirectories sit under the server.root system property: the first holds the internal
	 * service's manager properties, the second is the root scanned for external adapters.
	 */
	public static final String INTERNAL_ADAPTER_CONTEXT_SUBDIR = "sametime_internal_av";
	public static final String EXTERNAL_ADAPTER_CONTEXT_SUBDIR = "sametime_tcspi";
	/**
	 * Resolved against the internal adapter's base context path; buildinfo.txt is read out of this
	 * jar during init.
	 */
	public static final String COMMUNITY_SERVER_TOOLKIT_PATH = "WEB-INF/lib/stcommsrvrtk.jar";
	/**
	 * Names of the JVM system properties that init reads; each is optional and has a fallback in
	 * init.
	 */
	public static final String JAVA_PROPERTY_SIP_PROXY = "SIP_PROXY";
	public static final String JAVA_PROPERTY_SIP_SESSION_EXPIRY = "SIP_SESSION_EXPIRY";
	public static final String JAVA_PROPERTY_REGISTRAR_HEARTBEAT_INTERVAL = "SIP_PROXY_REGISTRAR_HEARTBEAT";
	public static final String JAVA_PROPERTY_REGISTRAR_HEARTBEAT_FAILURE_LIMIT = "SIP_PROXY_REGISTRAR_HEARTBEAT_FAILURE_LIMIT";
	public static final String JAVA_PROPERTY_EXTERNAL_SIP_INBOUND_TRUNK_INVITE_TIMEOUT = "EXTERNAL_SIP_INBOUND_TRUNK_INVITE_TIMEOUT";
	public static final String JAVA_PROPERTY_CONFERENCE_LOG_SIZE = "CONFERENCE_LOG_SIZE";
	public static final String JAVA_PROPERTY_CALL_SUMMARY_LOG_SIZE = "CALL_SUMMARY_LOG_SIZE";
	public static final String JAVA_PROPERTY_ALL_CALLS_USE_MCU = "ALL_CALLS_USE_MCU";
	public static final String JAVA_PROPERTY_EARLY_MEDIA_SUPPORTED = "EARLY_MEDIA_SUPPORTED";
	public static final String JAVA_PROPERTY_EARLY_MEDIA_ALLOW_MEDIA_CHANGE = "EARLY_MEDIA_ALLOW_MEDIA_CHANGE";
	public static final String JAVA_PROPERTY_CF_REGION = "ST_CONFERENCE_FOCUS_REGION";
	public static final String JAVA_PROPERTY_CF_INSTANCE = "ST_CONFERENCE_FOCUS_INSTANCE";
	public static final String JAVA_PROPERTY_PRIVATE_SUBNET = "PRIVATE_SUBNET";
	public static final String JAVA_PROPERTY_SERVER_CONTACT = "HOST_SERVER_CONTACT";
	public static final String JAVA_PROPERTY_SIP_DEFAULT_PORT = "SIP_DEFAULT_PORT";
	public static final String JAVA_PROPERTY_ENCRYPTION_TYPE = "ST_ENCRYPTION_TYPE";
	public static final String JAVA_PROPERTY_WAS_SERVER_NAME = "WAS_SERVER_NAME";
	public static final String JAVA_PROPERTY_SIP_AUTHENTICATION_TYPE = "SIP_AUTHENTICATION_TYPE";
	public static final String JAVA_PROPERTY_COMMUNITY_SERVER_TOOLKIT_BUILD_INFO = "ST_COMMUNITY_SERVER_TOOLKIT_BUILD_INFO";
	/**
	 * Used when SIP_SESSION_EXPIRY is unset or is not an integer; a parsed value replaces it as
	 * is, zero and negative values included.
	 */
	public static final int DEFAULT_SESSION_EXPIRY = 150;
	/**
	 * When a conference document's STMeetingRoomId equals this value, startConferenceControl
	 * forces point-to-point off and removes the property instead of setting a meeting room id.
	 */
	public static final String PSEUDO_MEETING_ROOM_ID_FOR_SERVER_HOSTED = "*";

	// Used to create property key for overriding TCSPI specific default value for 'CF_TRANSPORT_TYPE'
	private static final String JAVA_PROPERTY_TRANSPORT_PROTOCOL = "CF_TRANSPORT_TYPE";

    /**
     * File names created under the log directory chosen by addHandler and addCallSummaryLogger;
     * FileHandler rotates each across LOGGER_FILE_COUNT files.
     */
    public static final String CONFERENCE_LOG_FILE_NAME = "conference.log";
    public static final String CALL_SUMMARY_LOG_FILE_NAME = "callsummary.log";
    /**
     * Service property that sets the audio user name handed to TelephonyServiceContextHandler;
     * DEFAULT_AUDIO_NAME_PREFIX is used when it is absent.
     */
    private static final String AUDIO_USER_NAME_PROPERTY = "AudioUserName";
    private static final String DEFAULT_AUDIO_NAME_PREFIX = "*Audio User";
    /**
     * The configuration key can name another manager properties file; the default name is also the
     * file looked up in every external adapter directory.
     */
    private static final String CONFERENCE_MANAGER_PROPERTIES = "ConferenceManagerProperties";
    private static final String DEFAULT_CONFERENCE_MANAGER_PROPERTIES = "ConferenceManager.properties";
    /**
     * System property giving the root directory under which the internal and external adapter
     * subdirectories are resolved; with it unset, no external adapters are loaded.
     */
    private static final String PROPERTY_SERVER_CONTEXT_ROOT = "server.root";
    /**
     * Keys read from each service's properties: the class to instantiate, a display name that is
     * only logged, the logger to attach handlers to, a provider id used to target a service in
     * getConfiguration, and the default-service flag.
     */
    private static final String PROPERTY_SERVICE_CLASS = "ConferenceServiceClass";
    private static final String PROPERTY_SERVICE_NAME = "ConferenceServiceName";
    private static final String PROPERTY_SERVICE_LOGGER = "ConferenceServiceLogger";
    private static final String PROPERTY_SERVICE_PROVIDER_ID = "ConferenceServiceProviderId";
    private static final String PROPERTY_DEFAULT_SERVICE = "DefaultService";
    /**
     * Localized file names are the prefix, one search string suffix from createSearchStrings, then
     * this suffix, for example AudioConference_fr_CA.properties.
     */
    private static final String LOCALIZED_CONFERENCE_MANAGER_PROPERTIES_PREFIX = "AudioConference";
    private static final String LOCALIZED_CONFERENCE_MANAGER_PROPERTIES_SUFFIX = ".properties";
    /**
     * Subdirectory that holds localized property files; NonPropertiesDirFilter also skips it when
     * scanning for adapter directories.
     */
    private static final String SUBDIR_PROPERTIES = "properties";
    private static final String EXTENSION_JAR = ".jar";
    /**
     * Kept as a string and parsed by getTimeout, giving 60000 milliseconds.
     */
    private static final String DEFAULT_TIMEOUT = "60000";
	/**
	 * Two loggers are used: diagnostics for developer tracing, and conferenceLogger, whose records
	 * go to conference.log through a filter and formatter added in init.
	 */
	private static final Logger diagnostics = Logger.getLogger(STConferenceManager.class.getName());
	private static final Logger conferenceLogger = Logger.getLogger("TelephonyConferencing");
	private static final String CNAME = "STConferenceManager";

	/**
	 * Platform line separator appended after each line of the toolkit build info.
	 */
	private static final String s_nl = System.getProperty("line.separator");

	/**
	 * Passed to FileHandler as the byte limit per file with three rotating files, so one log holds
	 * at most about 6,000,000 bytes before the oldest file is reused.
	 */
	private static final int LOGGER_MAX_COUNT = 2000000;
	private static final int LOGGER_FILE_COUNT = 3;
	/**
	 * Value returned by getRegisterExpires.
	 */
	private static final int DEFAULT_REGISTER_EXPIRES = 600;
	
	private String sipUserName;
	/**
	 * Contact address in the form host, then an optional ":port", then an optional ";transport=X"
	 * copied from the proxy URI; the WithTransport variant always ends in ";transport=" plus
	 * CF_TRANSPORT_TYPE.
	 */
	private String contactAddress = null;
	private String contactAddressWithTransport = null;
	/**
	 * Starts as sipUserName, and init appends the local host name with dots turned into
	 * underscores.
	 */
	private String conferenceIdPrefix;
	private String sipProxy;
	private URI sipProxyUri;
	/**
	 * One service manager per instance, created in the constructor and shared with UserManager and
	 * ConferenceInstance through their static setters.
	 */
	private ConferenceServiceManager serviceManager = null;
	private ConferenceService internalService = null;
	/**
	 * Properties of the internal service, kept so WrappedListener can serve them, with localized
	 * values merged in, when the internal service's configuration is requested.
	 */
	private Properties internalServiceProperties;
	// ConferenceResponseHandlers waiting for their response
	private List<ConferenceResponseHandler> activeListeners = new ArrayList<ConferenceResponseHandler>();
	// Single shared Timer instance responsible for timeout processing.
	private Timer sharedTimer = null;
	private TimerManager timerManager = null;
	private TimerService sipTimerService = null;
	private CommandDispatcherManager commandDispatcherManager = null;
	/**
	 * Default SIP port; init appends ":port" to the contact address only when the configured port
	 * is not 5060.
	 */
	private int sipPort = 5060;
	/**
	 * File size limits in bytes for conference.log and callsummary.log, overridden in init by
	 * positive values from CONFERENCE_LOG_SIZE and CALL_SUMMARY_LOG_SIZE.
	 */
	private int logFileSize = LOGGER_MAX_COUNT;
	private int summaryLogFileSize = LOGGER_MAX_COUNT;
	/**
	 * Set through setUserNameAtEncoding; init passes it to ConferenceInstance only when it is
	 * non-null.
	 */
	private String userNameAtEncoding = null;
	/**
	 * When false, loadExternalAdapters loads only the properties in the adapter root itself and
	 * skips the per-directory scan.
	 */
	private boolean supportMultipleExternalAdapters = true;
	/**
	 * Set only from ALL_CALLS_USE_MCU in init; when true, startConferenceControl never marks a
	 * conference point-to-point.
	 */
	private boolean allCallsUseMcu = false;
	/**
	 * Display settings that init copies into ConferenceInstance, so their setters take effect only
	 * when called before init.
	 */
	private boolean allowTcspiDisplayNameForSipDisplay = true;
	private boolean allowSipUserInfoForSipDisplay = true;
	/**
	 * Raised by stop and cleared by start; loadExternalAdapters, its directory loop and each
	 * LoadExternalServiceThread check it before loading.
	 */
	private boolean loadingStopped = false;

	/**
	 * Creates the service manager before anything else so that UserManager and ConferenceInstance
	 * share the same registry of services that this manager fills in loadService.
	 */
	public STConferenceManager() {
		
		serviceManager = new ConferenceServiceManager();
		UserManager.setServiceManager(serviceManager);
		ConferenceInstance.setServiceManager(serviceManager);
	}
	

	/**
	 * @param timerManager the timerManager to set
	 */
	protected void setTimerManager(TimerManager timerManager) {
		// Shares the timer manager with the ConferenceManager singleton and with
		// DefaultConference; stop later calls timerManager.stop on this same instance.
		this.timerManager = timerManager;
		ConferenceManager.getInstance().setTimerManager(this.timerManager);
		DefaultConference.setTimerManager(this.timerManager);
	}


	/**
	 * Sets the SIP Servlet TimerService instance
	 * @param sipTimerService the SIP Servlet TimerService instance to set
	 */
	protected void setSipTimerService(TimerService sipTimerService) {
		// Passed on to the ConferenceManager singleton only; this class does not use it otherwise.
		this.sipTimerService = sipTimerService;
		ConferenceManager.getInstance().setSipTimerService(this.sipTimerService);
	}


	/**
	 * Read when loadExternalAdapters runs, so it must be set before init to change which adapters
	 * load.
	 */
	public void setSupportMultipleExternalAdapters(
			boolean supportMultipleExternalAdapters) {
		this.supportMultipleExternalAdapters = supportMultipleExternalAdapters;
	}


	/**
	 * Copied into ConferenceInstance during init; calling this after init leaves
	 * ConferenceInstance unchanged.
	 */
	public void setAllowTcspiDisplayNameForSipDisplay(
			boolean allowTcspiDisplayNameForSipDisplay) {
		this.allowTcspiDisplayNameForSipDisplay = allowTcspiDisplayNameForSipDisplay;
	}


	public void setAllowSipUserInfoForSipDisplay(
			boolean allowSipUserInfoForSipDisplay) {
		this.allowSipUserInfoForSipDisplay = allowSipUserInfoForSipDisplay;
	}


	public void setUserNameAtEncoding(String userNameAtEncoding) {
		this.userNameAtEncoding = userNameAtEncoding;
	}


	/**
	 * @see com.ibm.telephony.conferencing.AbstractConferenceManager#init(java.util.Properties)
	 */
	public void init(Properties properties) {
		// Ignores the given Properties and runs the full init with no configuration and no adapter
		// context, so the default manager properties file name is used and no internal adapter
		// context path is known.
		init(null, null);
	}

	/**
	 * Initialize the ConferenceManager; a configuration of null results in defaults.
	 * @param configuration The configuration
	 * @param adapterContext The context for an application that wishes to make use of the Audio Conference Service as a library.
	 */
	public void init(TelephonyServiceConfiguration configuration, Object adapterContext) {

		// Level ALL lets every record reach the handlers, so what actually reaches conference.log
		// is decided by ConferenceLogFilter.
		conferenceLogger.setLevel(Level.ALL);

		// Base SIP user name; a region and an instance are appended when set, for example region
		// "east" and instance "2" give "stcf_east_2".
		sipUserName = "stcf";

		String cfRegion = System.getProperty(JAVA_PROPERTY_CF_REGION);
		if (null != cfRegion && cfRegion.length() > 0) {
			sipUserName += '_' + cfRegion;
		}

		String cfInstance = System.getProperty(JAVA_PROPERTY_CF_INSTANCE);
		if (null != cfInstance && cfInstance.length() > 0) {
			sipUserName += '_' + cfInstance;
		}

		// The conference id prefix starts from the finished user name and gets the host name
		// appended further down.
		conferenceIdPrefix = sipUserName;
		// An explicit HOST_SERVER_CONTACT wins; the network interface scan below runs only when it
		// is absent.
		contactAddress = System.getProperty(JAVA_PROPERTY_SERVER_CONTACT);
		String portStr = System.getProperty(JAVA_PROPERTY_SIP_DEFAULT_PORT);

		// A value that is not a number is logged as SEVERE and zero or negative values are
		// ignored; in both cases sipPort stays 5060.
		if (null != portStr) {
			try {
				int port = Integer.parseInt(portStr);
				if (port > 0)
					sipPort = port;
			} catch (Exception ex) {
				diagnostics.logp(Level.SEVERE, CNAME, "init", ex.getMessage(), ex);
			}
		}

		if (diagnostics.isLoggable(Level.FINER)) {
			diagnostics.logp(Level.FINER, CNAME, "init", "sipPort=" + sipPort);
		}

		// portStr is reused for the log size; a parse failure logs the error and restores the
		// default, and a value of zero or less keeps the current size.
		portStr = System.getProperty(JAVA_PROPERTY_CONFERENCE_LOG_SIZE);
		if (portStr != null) {
			try {
				int logSize = Integer.parseInt(portStr);
				if (logSize > 0) {
					logFileSize = logSize;
				}
			} catch (Exception ex) {
				diagnostics.log(Level.SEVERE, ex.getMessage(), ex);
				logFileSize = LOGGER_MAX_COUNT;
			}
		}

		if (diagnostics.isLoggable(Level.FINER)) {
			diagnostics.logp(Level.FINER, CNAME, "init", "logFileSize is " + logFileSize);
		}

		portStr = System.getProperty(JAVA_PROPERTY_CALL_SUMMARY_LOG_SIZE);
		if (portStr != null) {
			try {
				int summaryLogSize = Integer.parseInt(portStr);
				if (summaryLogSize > 0) {
					summaryLogFileSize = summaryLogSize;
				}
			} catch (Exception ex) {
				diagnostics.log(Level.SEVERE, ex.getMessage(), ex);
				summaryLogFileSize = LOGGER_MAX_COUNT;
			}
		}

		if (diagnostics.isLoggable(Level.FINER)) {
			diagnostics.logp(Level.FINER, CNAME, "init", "Call Summary log file size is " + summaryLogFileSize);
		}

		// Only the exact lowercase string "true" enables this; "TRUE" or "yes" leave it false, and
		// the same holds for the two early media flags below.
		String useMcu = System.getProperty(JAVA_PROPERTY_ALL_CALLS_USE_MCU);
		if (useMcu != null && useMcu.equals(Boolean.TRUE.toString())) {
			allCallsUseMcu = true;
		}

		if (diagnostics.isLoggable(Level.FINER)) {
			diagnostics.logp(Level.FINER, CNAME, "init", "allCallsUseMcu is " + allCallsUseMcu);
		}
		
		// Checking whether local authentication type is configured
		String localAuthType = System.getProperty(JAVA_PROPERTY_SIP_AUTHENTICATION_TYPE);
		// The authentication type is only logged here; nothing else in this method uses it.
		if (null != localAuthType && diagnostics.isLoggable(Level.FINER)) {	
			diagnostics.logp(Level.FINER, CNAME, "init", "SIP Authentication Type is " + localAuthType);
		}
		
		boolean earlyMediaSupported = false;
		String earlyMediaStr = System.getProperty(JAVA_PROPERTY_EARLY_MEDIA_SUPPORTED);
		if (earlyMediaStr != null && earlyMediaStr.equals(Boolean.TRUE.toString())) {
			earlyMediaSupported = true;
		}

		if (diagnostics.isLoggable(Level.FINER)) {
			diagnostics.logp(Level.FINER, CNAME, "init", "earlyMediaSupported is " + earlyMediaSupported);
		}

		boolean earlyMediaAllowMediaChange = false;
		earlyMediaStr = System.getProperty(JAVA_PROPERTY_EARLY_MEDIA_ALLOW_MEDIA_CHANGE);
		if (earlyMediaStr != null && earlyMediaStr.equals(Boolean.TRUE.toString())) {
			earlyMediaAllowMediaChange = true;
		}

		if (diagnostics.isLoggable(Level.FINER)) {
			diagnostics.logp(Level.FINER, CNAME, "init", "earlyMediaAllowMediaChange is " + earlyMediaAllowMediaChange);
		}

		// SIP_PROXY may carry a ";transport=" parameter, which the URI building below reads; with
		// it unset the local host name becomes the proxy.
		sipProxy = System.getProperty(JAVA_PROPERTY_SIP_PROXY);
		String localHost = null;

		// If the local host lookup fails, localHost stays null, so there is no proxy fallback and
		// no host suffix on the conference id prefix.
		try {
			InetAddress inetAddr = InetAddress.getLocalHost();
			localHost = inetAddr.getHostName();
		} catch (Exception ex) {
			localHost = null;
		}

		if (null != localHost) {
			if (null == sipProxy)
				sipProxy = localHost;
			// Dots are replaced so the host can be embedded in an identifier, for example
			// "node1.site" adds "_node1_site".
			conferenceIdPrefix += '_' + localHost.replace('.','_');
		}

		// These static settings are shared by every ConferenceInstance, so each call of init
		// overwrites them for all conferences.
		ConferenceInstance.setSipProxy(sipProxy);
		ConferenceInstance.setSipUserName(sipUserName);
		ConferenceInstance.setAllowTcspiDisplayNameForSipDisplay(allowTcspiDisplayNameForSipDisplay);
		ConferenceInstance.setAllowSipUserInfoForSipDisplay(allowSipUserInfoForSipDisplay);
		ConferenceInstance.setEarlyMediaSupported(earlyMediaSupported);
		ConferenceInstance.setEarlyMediaAllowMediaChange(earlyMediaAllowMediaChange);
		if (userNameAtEncoding != null) {
			ConferenceInstance.setUserNameAtEncoding(userNameAtEncoding);
		}
		ConferenceManager.getInstance().setSipUserName(sipUserName);

		// An unparsable value is silently ignored and DEFAULT_SESSION_EXPIRY is kept; the value in
		// use is always logged at INFO.
		String sessionExpiryStr = System.getProperty(JAVA_PROPERTY_SIP_SESSION_EXPIRY);

		int sessionExpiry = DEFAULT_SESSION_EXPIRY;

		if (null != sessionExpiryStr) {
			try {

				sessionExpiry = Integer.parseInt(sessionExpiryStr);

			} catch (NumberFormatException ex) {

				// ignore exception and use DEFAULT_SESSION_EXPIRY

			}
		}

		if (diagnostics.isLoggable(Level.INFO)) {
			diagnostics.logp(Level.INFO, CNAME, "init", NLS.bind(
					LogMessages.info_session_expiry,
					Integer.toString(sessionExpiry)));
		}

		ConferenceInstance.setSipSessionExpiry(sessionExpiry);

		if (diagnostics.isLoggable(Level.FINER)) {
			diagnostics.logp(Level.FINER, CNAME, "init", "sipUserName="
					+ sipUserName + ", conferenceIdPrefix=" + conferenceIdPrefix
					+ ", sipProxy=" + sipProxy);

		}

		// Contact address selection: with more than one local address and a PRIVATE_SUBNET, the
		// first address whose text starts with the subnet string wins; otherwise the first
		// non-loopback IPv4 address is used.
		if (contactAddress == null) {
			String privateSubnet = System.getProperty(JAVA_PROPERTY_PRIVATE_SUBNET);

			// If we have more than one non-localhost address and there is a private subnet configured
			// then use the private subnet to determine the contact address. Otherwise just use the
			// first non-loopback IPV4 address.

			List<InetAddress> localAddresses = getLocalAddresses();
			if (null != localAddresses && localAddresses.size() > 0) {
				// A single local address, or no configured subnet, goes straight to the plain
				// first non-loopback IPv4 search in the else branch.
				if (localAddresses.size() != 1 && privateSubnet != null) {
					for (int i = 0; null == contactAddress && i < localAddresses.size(); i++) {
						InetAddress inetAddress = localAddresses.get(i);
						String address = inetAddress.getHostAddress();
						// The match is a plain text prefix test, so a subnet value without a
						// trailing dot also matches addresses whose next octet merely starts with
						// the same digits; it does not skip loopback or IPv6 addresses.
						if (address.startsWith(privateSubnet)) {
							contactAddress = address;
						}
					}
					// No address matched the subnet, so fall back to the same first non-loopback
					// IPv4 rule used when no subnet is configured.
					if (null == contactAddress) {
						for (int i = 0; null == contactAddress && i < localAddresses.size(); i++) {
							InetAddress inetAddress = localAddresses.get(i);
							if (inetAddress instanceof java.net.Inet4Address
									&& !inetAddress.isLoopbackAddress()) {
								contactAddress = inetAddress.getHostAddress();
							}
						}
					}
				} else {
					for (int i = 0; null == contactAddress && i < localAddresses.size(); i++) {
						InetAddress inetAddress = localAddresses.get(i);
						if (inetAddress instanceof java.net.Inet4Address
								&& !inetAddress.isLoopbackAddress()) {
							contactAddress = inetAddress.getHostAddress();
						}
					}
				}
			}
		}

		// Builds the proxy URI from SIP_PROXY; any exception in this block is logged as SEVERE and
		// init carries on with the statics below left unset.
		SipFactory sipFactory = ConferenceManager.getInstance().getSipFactory();
		try {

			String scheme = "sip";
			String transport = null;
			String proxy = sipProxy;
			// transPos must be above zero, so a value that begins with ";transport=" is treated as
			// having no transport parameter.
			int transPos = sipProxy.indexOf(";transport=");
			if (transPos > 0) {
				// Looks for a following parameter after the transport value; with none, the
				// transport runs to the end of the string, for example "pxhost;transport=TCP"
				// gives "TCP".
				int paramPos = sipProxy.indexOf(';',transPos + ";transport=".length());
				if (paramPos > transPos) {
					transport = sipProxy.substring(transPos + ";transport=".length(), paramPos);
				} else {
					transport = sipProxy.substring(transPos + ";transport=".length());
				}

				// A TLS transport is expressed by the sips scheme rather than a parameter:
				// "pxhost;transport=TLS" becomes the URI "sips:pxhost" with no transport parameter
				// left.
				if (transport.equalsIgnoreCase("TLS")) {
					// For TLS, drop the transport parameter and use the sips scheme
					if(paramPos > 0) {
						proxy = sipProxy.substring(0, transPos) + sipProxy.substring(paramPos+1);
					} else {
						proxy = sipProxy.substring(0, transPos);
					}
					scheme="sips";
					transport = null;
				}
			}

			// Non-TLS values are kept whole, so "pxhost;transport=TCP" becomes
			// "sip:pxhost;transport=TCP".
			sipProxyUri = sipFactory.createURI(scheme + ":" + proxy);

			if (diagnostics.isLoggable(Level.FINE)) {
				diagnostics.logp(Level.FINE, CNAME, "init",
						"From original sipProxy value=" + sipProxy
								+ ", generated SIP Proxy URI is " + sipProxyUri);
			}

			// The proxy URI and the SIP factory are only handed out when the URI was created.
			if (sipProxyUri != null) {

				ConferenceManager.getInstance().setSipProxyUri(sipProxyUri);
				ExternalConference.setSipProxyUri(sipProxyUri);
				DefaultConference.setSipFactory(sipFactory);
				DefaultConference.setSystemSipProxyUri(sipProxyUri);
			}

		} catch (Exception ex) {
			diagnostics.log(Level.SEVERE, "init", ex);
		}

		// For example, SIP_DEFAULT_PORT 5070 turns the contact address "host" into "host:5070";
		// the default 5060 is left implicit.
		if (sipPort != 5060) {
			contactAddress += ':' + Integer.toString(sipPort);
		}
		// The copy is taken after the port but before any proxy transport is added, so the two
		// contact forms differ only in their transport parameter.
		contactAddressWithTransport = contactAddress;

		/*
		 * The transport of the contact address with transport comes from the
		 * CF_TRANSPORT_TYPE Java property.
		 */
		String tcspiTransportProtocol = System.getProperty(JAVA_PROPERTY_TRANSPORT_PROTOCOL);
		// If CF_TRANSPORT_TYPE is unset, this appends "transport=null", and the sip scheme is used.
		contactAddressWithTransport += ";transport=" + tcspiTransportProtocol;
		
		ConferenceManager.getInstance().setContactAddressWithTransport(contactAddressWithTransport);
		
		// The scheme follows CF_TRANSPORT_TYPE, compared ignoring case, and not the proxy's
		// transport.
		if("TLS".equalsIgnoreCase(tcspiTransportProtocol)){
			ConferenceManager.getInstance().setSipScheme("sips");
		}else{
			ConferenceManager.getInstance().setSipScheme("sip");
		}
		
		// The transport is read back from the built proxy URI, so after the TLS rewrite it is null
		// and the contact address gets no parameter, while TCP adds ";transport=TCP"; UDP is left
		// implicit.
		String transportParam = ((SipURI)sipProxyUri).getTransportParam();
		
		// Include the SIP proxy transport if it is not UDP
		if (null != transportParam && !transportParam.equalsIgnoreCase("UDP")) {
			contactAddress += ";transport=" + transportParam;
		}

		if (diagnostics.isLoggable(Level.INFO)) {
			diagnostics.log(Level.INFO, NLS.bind(LogMessages.info_cf_contact_addr, contactAddress));
		}

		ConferenceManager.getInstance().setContactAddress(contactAddress);

		String adapterContextPath = null;
		// The instanceof test already rejects null; only an InternalAdapterContext supplies a base
		// path.
		if (adapterContext != null && adapterContext instanceof InternalAdapterContext) {
			adapterContextPath = ((InternalAdapterContext)adapterContext).getBaseContextPath();
		}

		// An absolute file name is used as given; a relative one is tried under server.root's
		// internal subdirectory, then under the adapter context path, and is otherwise left
		// relative to the working directory.
		try {
			String mgrPropsFileName;

			if (configuration != null) {
				mgrPropsFileName = configuration.getProperty(CONFERENCE_MANAGER_PROPERTIES,
							DEFAULT_CONFERENCE_MANAGER_PROPERTIES);
			} else {
				mgrPropsFileName = DEFAULT_CONFERENCE_MANAGER_PROPERTIES;
			}

			File mgrPropsFile = new File(mgrPropsFileName);
			if (!mgrPropsFile.isAbsolute()) {
				StringBuffer sb = new StringBuffer();
				sb.append(System.getProperty(PROPERTY_SERVER_CONTEXT_ROOT));
				sb.append(File.separator);
				sb.append(INTERNAL_ADAPTER_CONTEXT_SUBDIR);
				sb.append(File.separator);
				sb.append(mgrPropsFileName);
				File tempFile = new File(sb.toString());
				if (tempFile.exists()) {
					mgrPropsFileName = sb.toString();
				} else {
					if (adapterContextPath != null) {
						sb = new StringBuffer();
						sb.append(adapterContextPath);
						sb.append(File.separator);
						sb.append(mgrPropsFileName);
						tempFile = new File(sb.toString());
						if (tempFile.exists()) {
							mgrPropsFileName = sb.toString();
						}
					}
				}
			}

			if (diagnostics.isLoggable(Level.FINE)) {
				diagnostics.fine("Internal ConferenceService manager properties file path is " + mgrPropsFileName);
			}

			// The internal service's base directory is always the server.root internal
			// subdirectory, whichever location the properties file was read from.
			StringBuffer sb = new StringBuffer();
			sb.append(System.getProperty(PROPERTY_SERVER_CONTEXT_ROOT));
			sb.append(File.separator);
			sb.append(INTERNAL_ADAPTER_CONTEXT_SUBDIR);
			File baseDir = new File(sb.toString());

			// A missing or unreadable file throws into the outer catch, so the internal service is
			// skipped, while external adapters and log handlers are still set up after the try.
			internalServiceProperties = new Properties();
			FileInputStream dataIn = null;
			try {
				dataIn = new FileInputStream(mgrPropsFileName);
				internalServiceProperties.load(dataIn);
			} finally {
				if (dataIn != null) {
					dataIn.close();
				}
			}

			// A non-null adapterContext makes loadService use Class.forName and skip service
			// logger setup; a null context is treated like an external adapter.
			internalService = loadService(internalServiceProperties, adapterContext, baseDir);

			// The internal provider id is recorded in both the service manager and
			// DefaultConference; startConferenceControl compares against it when deciding on
			// point-to-point.
			if (internalService != null) {
				String internalServiceProviderId = serviceManager.getServiceProviderIdFor(internalService);
				if (internalServiceProviderId != null) {
					serviceManager.setInternalServiceProviderId(internalServiceProviderId);
					DefaultConference.setInternalServiceProviderId(internalServiceProviderId);
					if (diagnostics.isLoggable(Level.FINE)) {
						diagnostics.logp(Level.FINE, CNAME, "init", "InternalServiceProviderId set to  " + internalServiceProviderId);
					}
				}

				// Internal adapter, load build info for Community Server Toolkit
				if (adapterContextPath != null) {
					// The build info is read through a fresh URLClassLoader that sees only this
					// jar, created in a privileged block; each line of buildinfo.txt is joined
					// with the platform separator and published as a system property.
					File stcommsrvrtk = new File(adapterContextPath + File.separator + COMMUNITY_SERVER_TOOLKIT_PATH);
					if (stcommsrvrtk.exists()) {
						InputStream inputStream = null;
						BufferedReader reader = null;
						try {
							final URL serverToolkitUrl = stcommsrvrtk.toURI().toURL();
							if (null != serverToolkitUrl) {
								inputStream = AccessController
										.doPrivileged(new PrivilegedAction<URLClassLoader>() {
											public URLClassLoader run() {
												return new URLClassLoader(
														new URL[] { serverToolkitUrl });
											}
										}).getResourceAsStream("buildinfo.txt");
								// An absent buildinfo.txt yields a null stream, and the system
								// property is then left unset.
								if (null != inputStream) {
									reader = null;
									StringBuffer buffer = new StringBuffer();
									reader = new BufferedReader(
											new InputStreamReader(inputStream));
									String line;
									while ((line = reader.readLine()) != null) {
										buffer.append(line);
										buffer.append(s_nl);
									}
									// Closing and clearing here on success keeps the finally block
									// from closing the reader and stream a second time.
									reader.close();
									reader = null;
									inputStream.close();
									inputStream = null;

									String buildInfo =  buffer.toString();
									if (diagnostics.isLoggable(Level.FINE)) {
										diagnostics.logp(Level.FINE, CNAME, "init",
												"Community Server Toolkit build info is: " + buildInfo);
									}

									System.setProperty(JAVA_PROPERTY_COMMUNITY_SERVER_TOOLKIT_BUILD_INFO,buildInfo);
								}

							}
						} catch (Exception ex) {
							diagnostics.logp(Level.WARNING, CNAME,
									"init", ex.getMessage(), ex);
						} finally {
							if (null != reader) {
								try {
									reader.close();
									reader = null;
								} catch (Exception ex) {

								}
							}
							if (null != inputStream) {
								try {
									inputStream.close();
									reader = null;
								} catch (Exception ex) {

								}
							}
						}
					} else {
						if (diagnostics.isLoggable(Level.FINE)) {
							diagnostics.logp(Level.FINE, CNAME, "init",
									"Did not find " + stcommsrvrtk.getAbsolutePath());
						}
					}
				}
			}

		} catch (Exception ex) {
			diagnostics.log(Level.SEVERE, "init", ex);
		}

		// These run after the internal service whatever its outcome; external loads proceed on
		// their own threads while the log handlers are attached, and each call of init adds
		// another pair of file handlers.
		loadExternalAdapters();
		addHandler(conferenceLogger, CONFERENCE_LOG_FILE_NAME, logFileSize,
					new ConferenceLogFormatter(),
					new ConferenceLogFilter());
		addCallSummaryLogger(summaryLogFileSize);
	}

	/**
	 * Does nothing without server.root. The adapter root's own ConferenceManager.properties is
	 * loaded when non-empty, then each non-properties subdirectory is loaded when
	 * supportMultipleExternalAdapters is set; each load runs on its own thread, so services
	 * register in no fixed order.
	 */
	protected void loadExternalAdapters() {
		if (loadingStopped) {
			return;
		}

		if (System.getProperty(PROPERTY_SERVER_CONTEXT_ROOT) != null) {
			File baseDir = null;
			Properties baseProps;
			try {
				StringBuffer sb = new StringBuffer();
				sb.append(System.getProperty(PROPERTY_SERVER_CONTEXT_ROOT));
				sb.append(File.separator);
				sb.append(EXTERNAL_ADAPTER_CONTEXT_SUBDIR);
				baseDir = new File(sb.toString());

				// A null locale means no localized merge; a missing file yields an empty
				// Properties and no thread is started for the root.
				baseProps = loadConferenceManagerProperties(baseDir, null);
				if (baseProps != null && baseProps.size() > 0) {
					if (diagnostics.isLoggable(Level.FINER)) {
						diagnostics.finer("Attempting to load ConferenceService");
					}

					LoadExternalServiceThread thread = new LoadExternalServiceThread(baseProps, null, baseDir);
					thread.start();
				}

				if (supportMultipleExternalAdapters) {
					NonPropertiesDirFilter dirFilter = new NonPropertiesDirFilter();
					File[] adapterDirs = baseDir.listFiles(dirFilter);
					if (adapterDirs != null) {
						if (diagnostics.isLoggable(Level.FINER)) {
							diagnostics.finer("Number of external adapter subdirectories found is " + adapterDirs.length);
						}

						// The loop ends early once stop has raised loadingStopped, so
						// subdirectories not reached yet get no thread.
						for (int i = 0; loadingStopped == false && i < adapterDirs.length; i++) {

							if (diagnostics.isLoggable(Level.FINER)) {
								diagnostics.finer("Attempting to load Conference Service properties from " + adapterDirs[i].getAbsolutePath());
							}

							// Unlike the root, a subdirectory gets a thread even when its
							// properties are empty; loadService then finds no class name and
							// returns null without registering anything.
							Properties serviceProps = loadConferenceManagerProperties(adapterDirs[i], null);

							if (diagnostics.isLoggable(Level.FINER)) {
								diagnostics.finer("Attempting to load ConferenceService");
							}
							LoadExternalServiceThread thread = new LoadExternalServiceThread(serviceProps, null, adapterDirs[i]);
							thread.start();
						}
					} else {
						if (diagnostics.isLoggable(Level.FINER)) {
							diagnostics.finer("No external adapter subdirectory root found");
						}
					}
				}
			} catch (Exception ex) {
				diagnostics.log(Level.SEVERE, ex.getMessage(), ex);
			}
		}
	}

	/**
	 * Returns null when ConferenceServiceClass is missing. Otherwise it loads and instantiates the
	 * class, attaches service loggers for external services, builds the service context, supplies
	 * a SIP factory, settles the default-service flag, calls init on the service and registers it
	 * with the service manager; any exception along the way is logged and the service is not
	 * registered.
	 */
	protected ConferenceService loadService(Properties configProps,
			Object adapterContext, File baseDir) {

		TelephonyServiceContextHandler serviceContext;
		String className;
		String audioUserName;
		Object realContext = adapterContext;
		ConferenceService service = null;
		className = configProps.getProperty(PROPERTY_SERVICE_CLASS);

		if (className != null) {
			// The audio user name defaults to DEFAULT_AUDIO_NAME_PREFIX when the service
			// properties do not set AudioUserName.
			audioUserName = configProps.getProperty(AUDIO_USER_NAME_PROPERTY, DEFAULT_AUDIO_NAME_PREFIX);
			try {
				File currentDir = new File("./");

				if (diagnostics.isLoggable(Level.FINER)) {
					diagnostics.finer("Current directory is " + currentDir.getAbsolutePath());
				}

				if (diagnostics.isLoggable(Level.FINER)) {
					diagnostics.finer("Creating Conference Service " + className);
				}
				URLClassLoader serviceClassLoader = null;
				// A null context marks an external provider, whose classes come from its own
				// directory and jars through createServiceClassLoader.
				if (adapterContext == null) {
					// loading external provider
					serviceClassLoader = createServiceClassLoader(baseDir);

					if (diagnostics.isLoggable(Level.INFO)) {
						// Log the list of URLs found
						StringBuffer urlList = new StringBuffer();
						URL[] urls = serviceClassLoader.getURLs();
						for (int i = 0; i < urls.length; i++) {
							urlList.append('\n');
							urlList.append(urls[i].toString());
						}
						diagnostics.logp(Level.INFO, CNAME, "loadService", NLS.bind(LogMessages.info_external_provider_urls, className, urlList.toString()));
					}
				}

				if (diagnostics.isLoggable(Level.FINER)) {
					diagnostics.finer("Instantiating Conference Service " + className);
				}

				Class<?> serviceClazz;
				if (serviceClassLoader != null) {
					serviceClazz = serviceClassLoader.loadClass(className);
				} else {
					serviceClazz = Class.forName(className);
				}

				// Requires an accessible no-argument constructor; a failure here or a class that
				// is not a ConferenceService is caught and logged below.
				service = (ConferenceService) serviceClazz.newInstance();

				// Loggers are first looked for right after class loading; if none exist yet, the
				// lookup is repeated after service.init, when the service may have created them.
				boolean loggerUpdated = false;
				if (adapterContext == null) {
					// loading external provider
					loggerUpdated = updateServiceLoggers(configProps, className);
				}

				{
					serviceContext = new TelephonyServiceContextHandler(audioUserName,
							commandDispatcherManager, realContext);
				}

				if (diagnostics.isLoggable(Level.FINER)) {
					diagnostics.finer("Done Instantiating Conference Service " + className);
				}

				// Only fills in a SIP factory the service lacks, so a factory the service set for
				// itself is kept.
				if (service instanceof AbstractSipConferenceService) {
					AbstractSipConferenceService sipService = (AbstractSipConferenceService) service;
					if (sipService.getSipFactory() == null) {
						sipService.setSipFactory(ConferenceManager.getInstance().getSipFactory());
					}
				}

				boolean isDefaultService = false;
				// Any capitalization of "true" counts; absent or anything else means not default.
				String defaultService = configProps.getProperty(PROPERTY_DEFAULT_SERVICE, "false");

				isDefaultService = defaultService.equalsIgnoreCase(Boolean.TRUE.toString());

				if (diagnostics.isLoggable(Level.FINER)) {
					diagnostics.finer("Conference Service with class name" + className + " isDefaultService="
							+ isDefaultService);
				}

				// If property says this is default but we already have a default
				if (isDefaultService) {
					// The first service to claim default keeps it; a later claimant is demoted,
					// and its configProps are rewritten to "false" before service.init sees them.
					if (serviceManager.hasDefaultService()) {
						isDefaultService = false;
						configProps.setProperty(PROPERTY_DEFAULT_SERVICE, "false");
						String existingDefaultServiceClassName = serviceManager.getDefaultService().getClass().getName();
						diagnostics.logp(Level.WARNING, CNAME, "loadService", NLS.bind(LogMessages.warn_already_a_default_service,
								service.getClass().getName(), existingDefaultServiceClassName));
					}
				}

				if (diagnostics.isLoggable(Level.FINER)) {
					diagnostics.finer("Initializing Conference Service " + className);
				}

				// Called with the possibly rewritten configProps, after the SIP factory is in
				// place and before the service is registered.
				service.init(serviceContext, configProps);

				if (diagnostics.isLoggable(Level.FINER)) {
					diagnostics.finer("Done Initializing Conference Service " + className);
				}

				if (adapterContext == null && loggerUpdated == false) {
					// loading external provider
					updateServiceLoggers(configProps, className);
				}

				if (diagnostics.isLoggable(Level.FINE)) {
					if (service instanceof AbstractConferenceService) {
						diagnostics.logp(Level.FINE, CNAME, "loadService",
								"Conference Service serviceProviderId is " +
								((AbstractConferenceService)service).getId());
					} else {
						diagnostics.logp(Level.FINE, CNAME, "loadService",
								"Conference Service with class name" + className
								+ " is not an instance of AbstractConferenceService");
					}
				}

				// The name is only used for logging; a service without one is warned about but
				// still registered.
				String serviceName = configProps.getProperty(PROPERTY_SERVICE_NAME);

				if (serviceName != null) {
					if (diagnostics.isLoggable(Level.FINE)) {
						diagnostics.logp(Level.FINE, CNAME, "loadService",
								"Conference Service with class name" + className
								+ " has name " + serviceName);
					}
				} else {
					diagnostics.logp(Level.WARNING, CNAME, "loadService", NLS.bind(LogMessages.warn_conference_service_name_missing, baseDir.getAbsolutePath()));
				}

				// Registered with its base directory, which WrappedListener later uses through
				// getPropertiesDirFor to find its properties.
				serviceManager.addService(service, baseDir, isDefaultService);

			} catch (Exception e) {
				diagnostics.log(Level.SEVERE, "loadService", e);
			}
		}

		return service;
	}

	/**
	 * @see com.ibm.telephony.conferencing.ConferenceManager#start()
	 */
	public void start() {

		if (diagnostics.isLoggable(Level.FINER)) {
			diagnostics.finer("Starting Conference Services...");
		}

		// Clearing the flag does not reload adapters; loading only happens in init, and start just
		// starts the services already registered.
		loadingStopped = false;
		serviceManager.startServices();

		if (diagnostics.isLoggable(Level.FINER)) {
			diagnostics.finer("Started Conference Services");
		}
	}

	/**
	 * @see com.ibm.telephony.conferencing.ConferenceManager#stop()
	 */
	public void stop() {

		if (diagnostics.isLoggable(Level.FINER)) {
			diagnostics.finer("Stopping Conference Services...");
		}

		// The flag is raised first so loader threads not yet run skip loadService, then pending
		// response timeouts and the timer manager are stopped before the services themselves, and
		// DefaultConference timers last.
		loadingStopped = true;
		cancelSharedTimer();
		if (timerManager != null) {
			timerManager.stop();
		}

		serviceManager.stopServices();

		if (diagnostics.isLoggable(Level.FINER)) {
			diagnostics.finer("Stopped Conference Services");
		}

		DefaultConference.stopTimers();
	}

	/**
	 * Gets a list of currently available service providers
	 *
	 * @param aHandler
	 *            The listener that will receive the responses
	 */
	public void getServiceProviders(ConferenceResponseHandler aHandler) {
		ConferenceResponseHandler handler;
		// A zero timeout registers the wrapper without a timer; registering is needed because
		// deliverResponseEvent only delivers to handlers found in activeListeners.
		handler = processListener(aHandler, 0, "getServiceProviders");

		List<String> providerIds = serviceManager.getServiceProviders();
		// The provider id list comes straight from the service manager and is empty when no
		// service has registered.
		ConferenceResponse response = new ConferenceResponse(17);
		response.setServiceProviderIds(providerIds);
		deliverResponseEvent(response, handler);
	}
	
	private Properties getTurnAuthProperties(ConferenceResponseHandler handler) {
		diagnostics.entering(CNAME, "getTurnAuthProperties()");
		Properties turnAuthProperties;
		// Each call uses two fresh random UUIDs as the login id and session id, and it passes a
		// null handler, so failures are only logged and yield an empty Properties.
		String sipUserID = UUID.randomUUID().toString();
		String fromURI = UUID.randomUUID().toString();
		String secretKeyPath = System.getProperty(SYSTEM_PROPERTY_SECRET_KEY_PATH);
		String expirationTime = System.getProperty(SYSTEM_PROPERTY_EXPIRY_TIME);
		
		turnAuthProperties = getTurnAuthProperties(sipUserID, fromURI, secretKeyPath, expirationTime, null);
		
		// Only the key names are logged, never the token value.
		diagnostics.exiting(CNAME, "getTurnAuthProperties()", "Turn properties : "+turnAuthProperties.keySet());
		
		return turnAuthProperties;
	}
	
private String getKey1File() {
		
		String filePath = "";
		diagnostics.entering(CNAME, "getKey1File()");
		
		// The key file path is built from user.install.root; with that property unset the
		// concatenation gives a path that starts with "null".
		String userInstallRootPath = System.getProperty("user.install.root");
		filePath = userInstallRootPath+"/properties/sharedEncKey1.txt";
						
		diagnostics.exiting(CNAME, "getKey1File()", "getKey1File : "+filePath);
		
		return filePath;
	}

private String getKey2File() {
	
	String filePath = "";
	diagnostics.entering(CNAME, "getKey2File()");
	
	// Same rule as getKey1File but under the etc directory with the second key file name.
	String userInstallRootPath = System.getProperty("user.install.root");
	filePath = userInstallRootPath+"/etc/sharedEncKey2.txt";
					
	diagnostics.exiting(CNAME, "getKey2File()", "getKey1File : "+filePath);
	
	return filePath;
	}

	/**
	 * A null path counts as present; the first path that does not exist is logged as a WARNING and
	 * makes the result true without checking the rest.
	 */
	private boolean isFileMissing(String secretFilePath, String key1FilePath, String key2FilePath) {
		diagnostics.logp(Level.FINEST, CNAME, "isFileMissing", "Enter : isFileMissing");
		if (null != secretFilePath) {
			File secretFile = new File(secretFilePath);
			if (!secretFile.exists()) {
				diagnostics.logp(Level.WARNING, CNAME, "isFileMissing", "secretFile : isFileMissing");
				return true;
			}
		}

		if (null != key1FilePath) {
			File key1File = new File(key1FilePath);
			if (!key1File.exists()) {
				diagnostics.logp(Level.WARNING, CNAME, "isFileMissing", "key1File : isFileMissing");
				return true;
			}
		}

		if (null != key2FilePath) {
			File key2File = new File(key2FilePath);
			if (!key2File.exists()) {
				diagnostics.logp(Level.WARNING, CNAME, "isFileMissing", "key2File : isFileMissing");
				return true;
			}
		}

		diagnostics.logp(Level.FINEST, CNAME, "isFileMissing", "All shared secret files present ...");
		return false;
	}
	
	/**
	 * Returns an empty Properties when any key file is missing or token generation fails. A
	 * failure response is also sent to the handler in the error cases, when a handler is given.
	 */
	private Properties getTurnAuthProperties(String sipUserID, String fromURI, String secretKeyPath, String expirationTime, ConferenceResponseHandler handler) { 
		diagnostics.entering(CNAME, "getTurnAuthProperties");

		TokenVerifier tokenVerifier = null;
		Properties turnAuthProperties = new Properties();
		long expirationTimeInMinutes = 0;
		
		try {
			// A bad or null expiry returns empty properties, with a failure response when a
			// handler is given.
			expirationTimeInMinutes = Long.parseLong(expirationTime);
		} catch (NumberFormatException ne) {
			diagnostics.logp(Level.SEVERE, CNAME, "getTurnAuthProperties", ne.getMessage(), ne);
			if (handler != null) {
				deliverFailureResponse("com.ibm.telephony.conferencing.error.InvalidExpirationTimeForToken", "Error with Turn Authentication Token Configuration ", handler);
			}
			return turnAuthProperties;
		}
		
		// The lifetime is in minutes and the multiplication is done in long, for example "30"
		// gives now plus 1,800,000 milliseconds.
		long expirationTimeInEpoch = System.currentTimeMillis() + expirationTimeInMinutes * 60 * 1000;
		
		try {
			String key1File = getKey1File();
			String key2File = getKey2File();
			 // The attempt count of 10 is passed to TokenVerifier.init and is only logged here
			 // otherwise.
			 int attempts = 10;
			 
			 diagnostics.logp(Level.FINER, CNAME, "getTurnAuthProperties", "sessionId : " + fromURI
						+ "loginId : " + sipUserID + "expirationTimeFromNow : "
						+ expirationTimeInEpoch + "secretKeyPath : " + secretKeyPath + "Attempts : "+attempts+"Key1File : " + key1File + "Key2File : " + key2File);
			
			 // Do not generate token in case either Sharedsecret.txt or shared key files are missing.
			 if(isFileMissing(secretKeyPath, key1File, key2File)){
				 diagnostics.logp(Level.WARNING, CNAME, "getTurnAuthProperties", "One or all files of secret files are missing ... returning empty token ");
				 return turnAuthProperties;
			 }
			 
			// The verifier is set up with the secret and key file paths on every call, just before
			// the token is generated from the session id, login id and absolute expiry time.
			tokenVerifier = TokenVerifier.getInstance();
			
			TokenVerifier.init(secretKeyPath, key1File, key2File, attempts, 0);
			
			turnAuthProperties.put(TURN_AUTH_TOKEN, tokenVerifier.generateToken(fromURI, sipUserID, expirationTimeInEpoch));
			// The stored expiry is the caller's minutes string, not the epoch value the token was
			// built with.
			turnAuthProperties.put(TOKEN_EXPIRY_TIME, expirationTime);
		} catch (Exception ex) {
			// The token is stored before the expiry, so a failure inside generateToken leaves both
			// keys out of the returned Properties.
			diagnostics.logp(Level.SEVERE, CNAME, "getTurnAuthProperties", ex.getMessage(), ex);
			if (handler != null) {
				deliverFailureResponse("com.ibm.telephony.conferencing.error.TokenGenerationFailed", "Turn Authentication Token Failure ", handler);
			}
		}
		
		diagnostics.exiting(CNAME, "getTurnAuthProperties", "Token Properties ; " + turnAuthProperties.keySet());
		return turnAuthProperties;
	}
	
	/**
	 * Null and the empty string are both invalid; whitespace-only strings pass.
	 */
	private boolean isValidString(String keyString) {
		if (null == keyString || keyString.isEmpty()) {
			return false;
		}
		return true;
	}
	
	private void validateArgs(String secretKeyPath, String expirationTime, ConferenceResponseHandler handler) {
		// Sends a MissingConfigForToken failure response to the handler when either the secret key
		// path or the expiry is null or empty.
		if (!isValidString(secretKeyPath) || !isValidString(expirationTime)) {
			diagnostics.logp(Level.SEVERE, CNAME, "getTurnAuthToken:validateArgs", "Invalid arguments : secretKeyPath = " + secretKeyPath + " expirationTime : " + expirationTime);
			deliverFailureResponse("com.ibm.telephony.conferencing.error.MissingConfigForToken", "Invalid arguments : secretKeyPath = " + secretKeyPath + " expirationTime : " + expirationTime, handler);
		}
	}
	
	/**
	 * Gets turn auth token for the given arguments
	 * @param sipUserID
	 * @param fromURI
	 * @param secretKeyPath
	 * @param expirationTime
	 * @param aHandler
	 * */
	public void getTurnAuthToken(String sipUserID, String fromURI, String secretKeyPath, String expirationTime, ConferenceResponseHandler aHandler) {	
		diagnostics.entering(CNAME, "getTurnAuthToken");
		validateArgs(secretKeyPath, expirationTime, aHandler);
		
		ConferenceResponseHandler handler;
		// The wrapper is registered with no timeout; the token Properties are attached to the
		// response even when empty.
		handler = processListener(aHandler, 0, "getTurnAuthToken");
		ConferenceResponse response = new ConferenceResponse(20);
		response.setTurnAuthToken(getTurnAuthProperties(sipUserID, fromURI, secretKeyPath, expirationTime, aHandler));
		deliverResponseEvent(response, handler);
	}
	

	/**
	 * Gets the Configuration for the service provider
	 *
	 * @param configProps the configProps to use to identify service provider to target
	 * @param listener
	 *            The listener that will receive the responses
	 */
	public void getConfiguration(Properties configProps, ConferenceResponseHandler listener) {
		// The target service is chosen by provider id first, then by class name, then the default
		// service.
		ConferenceService service = null;
		String targetProviderId = configProps.getProperty(PROPERTY_SERVICE_PROVIDER_ID);

		if (targetProviderId != null) {
			service = serviceManager.getServiceForProviderId(targetProviderId);
		}else {
			String className = configProps.getProperty(PROPERTY_SERVICE_CLASS);

			if (className != null) {
				service = serviceManager.getServiceForClassName(className);
			} else {
				service = serviceManager.getDefaultService();
			}
		}

		if (service != null) {
			service.getConfiguration(listener);
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.ibm.telephony.conferencing.ConferenceManager#getConfiguration(com.ibm.telephony.conferencing.event.ConferenceResponseHandler)
	 */
	public void getConfiguration(ConferenceResponseHandler listener) {
		// A null provider id selects the default service, and a null locale means only base
		// properties are merged.
		getConfiguration(null, listener, null);
	}

	public void getConfiguration(ConferenceResponseHandler listener, String locale) {
		getConfiguration(null, listener, locale);
	}

	public void getConfiguration(String targetProviderId,
			ConferenceResponseHandler listener) {
		getConfiguration(targetProviderId, listener, null);
	}

	public void getConfiguration(String targetProviderId,
			ConferenceResponseHandler listener, String locale) {
		ConferenceService service = null;

		// The listener is wrapped so the configuration reply is merged with the manager
		// properties, localized values and TURN token properties before the caller sees it; an
		// unknown provider id produces a ServiceUnavailable failure.
		if (targetProviderId == null) {
			service = serviceManager.getDefaultService();
		} else {
			service = serviceManager
					.getServiceForProviderId(targetProviderId);
		}

		if (service != null) {
			WrappedListener wrappedListener;
			wrappedListener = new WrappedListener(service,
					listener);
			wrappedListener.setLocaleString(locale);
			service.getConfiguration(wrappedListener);

		} else {
			deliverFailureResponse(
					"com.ibm.telephony.conferencing.error.ServiceUnavailable",
					"cannot get ConferenceService", listener);
		}
	}

	protected Properties loadConferenceManagerProperties(File baseDir,
			String locale) {

		// Returns an empty Properties when the directory has no readable
		// ConferenceManager.properties; an IOException while reading is logged and whatever was
		// read is returned.
		Properties properties = new Properties();
		FileInputStream dataIn = null;
		File propFile;
		String propFileName;

		try {
			StringBuffer sb = new StringBuffer();
			sb.append(baseDir.getAbsolutePath());
			sb.append(File.separator);
			sb.append(DEFAULT_CONFERENCE_MANAGER_PROPERTIES);
			propFileName = sb.toString();

			propFile = new File(propFileName);
			if (propFile.exists() && propFile.canRead()) {
				try {
					dataIn = new FileInputStream(propFile);
					properties.load(dataIn);
				} finally {
					if (dataIn != null)
						dataIn.close();
				}

				// Check for localized properties
				if (locale != null) {
					loadLocalizedConferenceManagerProperties(properties,
							baseDir, locale);
				}
			}
		} catch (IOException e) {
			diagnostics.log(Level.SEVERE, "processActivityRequested", e);
		}

		return properties;
	}

	/**
	 * Walks the createSearchStrings order under baseDir's properties subdirectory and merges the
	 * first existing non-empty file over the base properties; empty or unreadable files are
	 * skipped and the search goes on.
	 */
	protected void loadLocalizedConferenceManagerProperties(
			Properties baseProperties, File baseDir, String locale) {

		if (diagnostics.isLoggable(Level.FINE)) {
			diagnostics.logp(Level.FINE, CNAME, "loadLocalizedConferenceManagerProperties",
					"Entered with baseDir=" + baseDir.getAbsolutePath()
							+ ", locale=" + locale);
		}

		StringBuffer sb = new StringBuffer();
		sb.append(baseDir.getAbsolutePath());
		sb.append(File.separator);
		sb.append(SUBDIR_PROPERTIES);

		String propertiesDirPath = sb.toString();

		boolean done = false;
		List<String> searchStrings = createSearchStrings(LOCALIZED_CONFERENCE_MANAGER_PROPERTIES_PREFIX,
				locale);

		Iterator<String> iter = searchStrings.iterator();
		while (!done && iter.hasNext()) {
			sb = new StringBuffer();
			sb.append(propertiesDirPath);
			sb.append(File.separator);
			sb.append(iter.next());
			sb.append(LOCALIZED_CONFERENCE_MANAGER_PROPERTIES_SUFFIX);

			String localizedPropFilePath = sb.toString();

			if (diagnostics.isLoggable(Level.FINE)) {
				diagnostics.logp(Level.FINE, CNAME, "loadLocalizedConferenceManagerProperties",
						"Searching for " + localizedPropFilePath);
			}

			File propFile = new File(localizedPropFilePath);
			if (propFile.exists()) {
				FileInputStream dataIn = null;
				Properties localizedProps = new Properties();
				try {
					dataIn = new FileInputStream(propFile);
					localizedProps.load(dataIn);
					if (localizedProps.size() > 0) {
						baseProperties.putAll(localizedProps);
						done = true;
					}
				} catch (IOException e) {
					diagnostics.log(Level.SEVERE, "loadLocalizedConferenceManagerProperties",
							e);
				} finally {
					if (dataIn != null) {
						try {
							dataIn.close();
						} catch (Exception e) {
							diagnostics.log(Level.SEVERE,
									"loadLocalizedConferenceManagerProperties", e);
						}
					}
				}
			}
		}
	}
	/**
	 * Same search as the directory form, but each candidate is looked up as a class loader
	 * resource under the package path, and the loop breaks at the first non-empty file.
	 */
	protected void loadLocalizedConferenceManagerProperties(
			Properties baseProperties, Package pkg, String locale) {

		String packageName = pkg.getName();
		if (diagnostics.isLoggable(Level.FINE)) {
			diagnostics.logp(Level.FINE, CNAME, "loadLocalizedConferenceManagerProperties",
					"Entered with packageName=" + packageName
							+ ", locale=" + locale);
		}

		StringBuffer sb = new StringBuffer();
		// A package "a.b.c" becomes the resource prefix "a/b/c/".
		sb.append(packageName.replace('.', '/'));
		sb.append('/');

		String packagePath = sb.toString();

		List<String> searchStrings = createSearchStrings(LOCALIZED_CONFERENCE_MANAGER_PROPERTIES_PREFIX,
				locale);

		Iterator<String> iter = searchStrings.iterator();
		while (iter.hasNext()) {
			sb = new StringBuffer();
			sb.append(packagePath);
			sb.append(iter.next());
			sb.append(LOCALIZED_CONFERENCE_MANAGER_PROPERTIES_SUFFIX);

			String propResourceName = sb.toString();

			if (diagnostics.isLoggable(Level.FINE)) {
				diagnostics.logp(Level.FINE, CNAME, "loadLocalizedConferenceManagerProperties",
						"Searching for resource " + propResourceName);
			}

			InputStream propStream = null;
			try {

				// Resources are looked up through this class's loader, so they must be visible to
				// it rather than to the service's own loader.
				ClassLoader cl = this.getClass().getClassLoader();
				propStream = cl.getResourceAsStream(propResourceName);
				if (diagnostics.isLoggable(Level.FINEST)) {
					diagnostics.logp(Level.FINEST, CNAME, "loadLocalizedConferenceManagerProperties",
							"For resource " + propResourceName + " stream is " + propStream);
				}

				if (propStream != null) {
					Properties localizedProps = new Properties();
					localizedProps.load(propStream);
					if (localizedProps.size() > 0) {
						baseProperties.putAll(localizedProps);
						break;
					}
				}
			} catch (Exception ex) {
				diagnostics.logp(Level.SEVERE, CNAME, "loadLocalizedConferenceManagerProperties", ex.getMessage(), ex);
			} finally {
				try {
					if (propStream != null) {
						propStream.close();
					}
				} catch (Exception ex) {
					diagnostics.logp(Level.SEVERE, CNAME, "loadLocalizedConferenceManagerProperties", ex.getMessage(), ex);
				}
			}
		}
	}

	/**
	 * Builds candidate names from most to least specific, then the base name, then an English
	 * fallback. For "fr_CA_X" it gives AudioConference_fr_CA_X, AudioConference_fr_CA,
	 * AudioConference_fr, AudioConference, AudioConference_en; a null locale gives only the base
	 * name and the _en name.
	 */
	protected List createSearchStrings(String basename, String locale) {
		if (diagnostics.isLoggable(Level.FINE)) {
			diagnostics.logp(Level.FINE, CNAME, "createSearchStrings",
					"basename=" + basename
							+ ", locale is " + locale);
		}

		List<String> searchStrings = new ArrayList<String>();
		String localeLang = "";
		if (locale != null) {
			// StringTokenizer skips empty tokens, so "fr__X" yields language "fr" and country "X"
			// with no variant.
			StringTokenizer localeTokenizer = new StringTokenizer(locale, "_");
			String localeCountry = "";
			String localeVariant = "";

			if (localeTokenizer.hasMoreTokens()) {
				localeLang = localeTokenizer.nextToken();
			}

			if (localeTokenizer.hasMoreTokens()) {
				localeCountry = localeTokenizer.nextToken();
			}

			if (localeTokenizer.hasMoreTokens()) {
				localeVariant = localeTokenizer.nextToken();
			}

			if (!"".equals(localeLang) && !"".equals(localeCountry)
					&& !"".equals(localeVariant)) {
				StringBuffer sb = new StringBuffer();
				sb.append(basename);
				sb.append('_');
				sb.append(localeLang);
				sb.append('_');
				sb.append(localeCountry);
				sb.append('_');
				sb.append(localeVariant);
				searchStrings.add(sb.toString());
			}

			if (!"".equals(localeLang) && !"".equals(localeCountry)) {
				StringBuffer sb = new StringBuffer();
				sb.append(basename);
				sb.append('_');
				sb.append(localeLang);
				sb.append('_');
				sb.append(localeCountry);
				searchStrings.add(sb.toString());
			}

			if (!"".equals(localeLang)) {
				StringBuffer sb = new StringBuffer();
				sb.append(basename);
				sb.append('_');
				sb.append(localeLang);
				searchStrings.add(sb.toString());
			}
		}

		searchStrings.add(basename);

		// For "en_US" the list is AudioConference_en_US, AudioConference_en, AudioConference, with
		// no second English entry added.
		if (!localeLang.equals("en")) {
			StringBuffer sb = new StringBuffer();
			sb.append(basename);
			sb.append('_');
			sb.append("en");
			searchStrings.add(sb.toString());
		}

		if (diagnostics.isLoggable(Level.FINEST)) {
			StringBuffer sb = new StringBuffer();
			boolean firstTime = true;
			sb.append("{");
			for (int i = 0; i < searchStrings.size(); i++) {
				if (firstTime) {
					firstTime = false;
				} else {
					sb.append(", ");
				}
				sb.append(searchStrings.get(i));
			}
			sb.append("}");
			diagnostics.logp(Level.FINEST, CNAME, "createSearchStrings",
					"searchStrings=" + sb.toString());
		}

		return searchStrings;
	}

	public void validateConference(Login login, String documentStr,
			ConferenceResponseHandler listener) {

		// The service is picked from the content of the document string by the service manager; no
		// match gives an InvalidConference failure.
		ConferenceService service = serviceManager.getServiceForConferenceDocument(documentStr);

		if (service != null) {
			service.validateConference(login, documentStr, listener);

		} else {
			deliverFailureResponse(
					"com.ibm.telephony.conferencing.error.InvalidConference", "",
					listener);
		}
	}

	/**
	 * Validate a Conference with the given service provider
	 *
	 * @param targetProviderId
	 *            The service provider to use
	 * @param login
	 *            The login credentials of the Conference owner
	 * @param documentStr
	 *            The Conference document to validate
	 * @param listener
	 *            The listener that will receive the responses
	 */
	public void validateConference(String targetProviderId, Login login, String documentStr,
			ConferenceResponseHandler listener) {

		// A null or unknown provider id gives the same ServiceUnavailable failure.
		if (targetProviderId != null) {
			ConferenceService service = serviceManager.getServiceForProviderId(targetProviderId);
			if (service != null) {
				service.validateConference(login, documentStr, listener);
			} else {
				deliverFailureResponse(
						"com.ibm.telephony.conferencing.error.ServiceUnavailable",
						"Cannot get ConferenceService", listener);
			}
		} else {
			deliverFailureResponse(
					"com.ibm.telephony.conferencing.error.ServiceUnavailable",
					"Cannot get ConferenceService", listener);
		}
	}

	/**
	 * Create a Conference
	 *
	 * @param login
	 *            The login credentials of the Conference owner
	 * @param documentXml
	 *            The Conference creation XML
	 * @param listener
	 *            The listener that will receive the responses
	 */
	public void createConference(Login login, String documentXml,
			ConferenceResponseHandler listener) {

		// The listener is wrapped so the conference id in the reply gets the provider id encoded
		// into it, which later calls by conference id rely on to find this service.
		ConferenceService service = serviceManager.getServiceForConferenceDocument(documentXml);

		if (service != null) {
			if (diagnostics.isLoggable(Level.FINE)) {
				diagnostics.fine("createConference using service "
						+ service);
			}

			WrappedListener wrappedListener;
			wrappedListener = new WrappedListener(service, listener);
			service.createConference(login, documentXml, wrappedListener);
		} else {
			deliverFailureResponse(
					"com.ibm.telephony.conferencing.error.InvalidConference",
					"Cannot determine ConferenceService", listener);
		}
	}

	/**
	 * Create a Conference with the given service provider
	 *
	 * @param targetProviderId
	 *            The service provider to use
	 * @param login
	 *            The login credentials of the Conference owner
	 * @param documentXml
	 *            The Conference creation XML
	 * @param listener
	 *            The listener that will receive the responses
	 */
	public void createConference(String targetProviderId, Login login, String documentXml,
			ConferenceResponseHandler listener) {

		if (targetProviderId != null) {
			ConferenceService service = serviceManager.getServiceForProviderId(targetProviderId);
			if (service != null) {
				if (diagnostics.isLoggable(Level.FINE)) {
					diagnostics.fine("createConference using service "
							+ service);
				}

				// Here the caller's listener is passed unwrapped, so the returned conference id is
				// not rewritten with the provider id.
				service.createConference(login, documentXml, listener);

			} else {
				deliverFailureResponse(
						"com.ibm.telephony.conferencing.error.ServiceUnavailable",
						"Cannot determine ConferenceService for providerId "
								+ targetProviderId, listener);
			}
		} else {
			deliverFailureResponse(
					"com.ibm.telephony.conferencing.error.ServiceUnavailable",
					"Cannot determine ConferenceService for unknown Service Provider",
					listener);
		}
	}

	/**
	 * Update an existing Conference
	 *
	 * @param login
	 *            The login credentials of the Conference owner
	 * @param conferenceId
	 *            The Conference to change
	 * @param documentXml
	 *            The Conference change XML
	 * @param listener
	 *            The listener that will receive the responses
	 */
	public void editConference(Login login, String conferenceId,
			String documentXml, ConferenceResponseHandler listener) {
		// The service is found from the provider id encoded in the conference id, and the encoding
		// is stripped before the service sees the id.
		ConferenceService service = serviceManager.getServiceForConferenceId(conferenceId);

		if (service != null) {
			service.editConference(login,
					serviceManager.getOriginalConferenceId(conferenceId),
					documentXml, listener);
		} else {
			deliverFailureResponse(
					"com.ibm.telephony.conferencing.error.InvalidConferenceId",
					"Cannot determine ConferenceService for conferenceId "
							+ conferenceId, listener);
		}
	}

	/**
	 * Delete an existing Conference
	 *
	 * @param login
	 *            The login credentials of the Conference owner
	 * @param conferenceId
	 *            The Conference to delete
	 * @param listener
	 *            The listener that will receive the responses
	 */
	public void deleteConference(Login login, String conferenceId,
			ConferenceResponseHandler listener) {
		ConferenceService service = serviceManager.getServiceForConferenceId(conferenceId);

		if (service != null) {
			service.deleteConference(login,
					serviceManager.getOriginalConferenceId(conferenceId),
					listener);
		} else {
			deliverFailureResponse(
					"com.ibm.telephony.conferencing.error.InvalidConferenceId",
					"Cannot determine ConferenceService for conferenceId "
							+ conferenceId, listener);
		}
	}

	/**
	 * Start control of an existing Conference
	 *
	 * @param login
	 *            The login credentials of the Conference owner
	 * @param conferenceId
	 *            The Conference to start
	 * @param initialProperties
	 *            Name value pairs used to set the Conference properties at Conference activation
	 * @param listener
	 *            The listener that will receive the responses
	 */
	public void startConferenceControl(Login login, String conferenceId,
			List initialProperties, ConferenceResponseHandler listener) {
		// Non-SIP conferences are passed straight to the service. A SIP-enabled conference first
		// gets an encryption key, a ConferenceInstance, point-to-point and meeting room settings
		// and a conference URI, then is registered with the SIP proxy; the service's
		// startConferenceControl runs later from RegisterConferenceCallback.handleSuccess.
		ConferenceService service = serviceManager.getServiceForConferenceId(conferenceId);

		if (service != null) {
			if (diagnostics.isLoggable(Level.FINE)) {
				diagnostics.fine("startConferenceControl found service " + service);
			}

			String encryptionKey = null;
			// The document is parsed from the ConferenceDocument entry in initialProperties; only
			// the SIP path writes the changed document back into that entry.
			ConferenceDocument conferenceDocument = getConferenceDocument(initialProperties);

			// Check if we generate the key or not.
			Property keyProp = conferenceDocument.getProperty("com.ibm.telephony.conferencing.property.EncryptionKey");
			if (null != keyProp){
				encryptionKey = keyProp.getValue();
			}

			// An empty key string counts as no key, so a new one is generated.
			if ((null != encryptionKey) && (encryptionKey.length() > 0)) {
				// Key is provided,so we don't generate a key but just use it.
				if (diagnostics.isLoggable(Level.FINE)) {
					diagnostics.logp(Level.FINE, CNAME, "startConferenceControl",
							"For conference with ID " + conferenceId + ", encryption key property found in Conference Document");
				}
			} else {
				// No key provided, generate one and store it in the Conference Document
				encryptionKey = generateKey();
				if (diagnostics.isLoggable(Level.FINE)) {
					diagnostics.logp(Level.FINE, CNAME, "startConferenceControl",
							"For conference with ID " + conferenceId + ", No encryption key property found in Conference Document. Generated a new key");
				}
				if (encryptionKey != null) {
					if ( keyProp == null ) {
						conferenceDocument.setConferenceProperty(new Property("com.ibm.telephony.conferencing.property.EncryptionKey", encryptionKey));
					} else {
						keyProp.setValue(encryptionKey);
					}
				}
			}

			// SIPControl set to "true" in any case, or to "1", enables the SIP path.
			boolean sipEnabled = isSipEnabled(conferenceDocument);
			if (sipEnabled) {
				String meetingId = null;
				String communityId = null;
				Property prop = conferenceDocument.getProperty("com.ibm.telephony.conferencing.property.STMeetingId");
				if (prop != null) {
					meetingId = prop.getValue();
				}
				prop = conferenceDocument.getProperty("com.ibm.telephony.conferencing.property.STCommunityId");
				if (prop != null) {
					communityId = prop.getValue();
				}

				if (diagnostics.isLoggable(Level.INFO)) {
					diagnostics.logp(Level.INFO, CNAME, "startConferenceControl",
							NLS.bind(LogMessages.info_placeid_for_conference, serviceManager.getOriginalConferenceId(conferenceId), meetingId));
					diagnostics.logp(Level.INFO, CNAME,
							"startConferenceControl", NLS.bind(
									LogMessages.info_communityid_for_conference, serviceManager
											.getOriginalConferenceId(conferenceId), communityId));
					conferenceLogger
							.logp(Level.INFO,
									"STConferenceManager",
									"startConferenceControl",
									NLS.bind(
											LogMessages.info_placeid_for_conference,
											serviceManager
													.getOriginalConferenceId(conferenceId),
											meetingId),
									ConferenceLog
											.formatArg(meetingId));
					conferenceLogger.logp(
							Level.INFO,
							"STConferenceManager",
							"startConferenceControl",
							NLS.bind(
									LogMessages.info_communityid_for_conference,
									serviceManager
											.getOriginalConferenceId(conferenceId),
									communityId),
							ConferenceLog
									.formatArg(meetingId));
				}

				// A SIP enabled document without both a meeting id and a community id gets a
				// failure response.
				if (meetingId != null && communityId != null) {
					SipFactory sipFactory = ConferenceManager.getInstance()
							.getSipFactory();
					try {

						// The conference instance is created with the document title, meeting,
						// community and conference ids and the chosen encryption key; any
						// exception in this block sends a failure and disposes the conference.
						ConferenceInstance sipConferenceInstance = ConferenceManager
								.getInstance().createConference(
										conferenceDocument.getTitle(),
										meetingId, communityId, conferenceId,
										sipEnabled, encryptionKey);

						if (diagnostics.isLoggable(Level.FINE)) {
							diagnostics.logp(Level.FINE, CNAME, "startConferenceControl",
									"ConferenceInstance for new conference is " + sipConferenceInstance);
						}

						// The promotion service must be an AbstractSipConferenceService, because
						// it is cast to that type; an unknown provider id leaves the instance
						// without one.
						keyProp = conferenceDocument.getProperty("com.ibm.telephony.conferencing.property.PromoteServiceProviderId");
						if (keyProp != null) {
							String promoteServiceProviderId = keyProp.getValue();
							if ((promoteServiceProviderId != null)
									&& (promoteServiceProviderId.length() > 0)) {

								if (diagnostics.isLoggable(Level.FINE)) {
									diagnostics.logp(Level.FINE,
											CNAME,
											"startConferenceControl",
											"PromoteServiceProviderId is "
													+ promoteServiceProviderId);
								}

								ConferenceService promotionService = serviceManager.getServiceForProviderId(promoteServiceProviderId);

								if (promotionService != null) {
									sipConferenceInstance.setPromotionConferenceService((AbstractSipConferenceService)promotionService);
									if (diagnostics.isLoggable(Level.FINE)) {
										diagnostics.logp(Level.FINE,
												CNAME,
												"startConferenceControl",
												"PromotionConferenceService set to  " + promotionService);
									}
								}
							}
						}

						try {
							// Any exception in this block sets the expected user count to 0 and
							// skips adding the point-to-point property, but registration still
							// goes ahead.
							int expectedUsers = conferenceDocument.getExpectedUsers();
							if (diagnostics.isLoggable(Level.FINE)) {
								diagnostics.logp(Level.FINE, CNAME, "startConferenceControl", "Expected users is " + expectedUsers);
								conferenceLogger.logp(Level.FINE, CNAME, "startConferenceControl", "Expected users is " + expectedUsers, ConferenceLog.formatArg(meetingId));
							}

							sipConferenceInstance.setExpectedUsers(expectedUsers);
							boolean pointToPoint = (expectedUsers == 2);

							// if meetingRoomId is not set and expectedUsers is 2,
							// assume this is a point-to-point call
							String meetingRoomId = STConferenceManager.getMeetingRoomId(conferenceDocument);

							// For example, 2 expected users with no room id gives point-to-point;
							// a real room id such as "R1" is set on the instance and forces false;
							// the pseudo id "*" also forces false and is removed from the
							// document.
							if (meetingRoomId == null) {
								pointToPoint = (expectedUsers == 2);
							} else {
								pointToPoint = false;

								// The pseudo meeting room ID only marks a server hosted call
								if (!meetingRoomId.equals(STConferenceManager.PSEUDO_MEETING_ROOM_ID_FOR_SERVER_HOSTED)) {

									sipConferenceInstance.setMeetingRoomId(meetingRoomId);

									if (diagnostics.isLoggable(Level.FINE)) {
										diagnostics.logp(Level.FINE, CNAME,
												"startConferenceControl", "For conference with conferenceId "
														+ conferenceId + ", set MeetingRoomId to " + meetingRoomId);
										conferenceLogger.logp(Level.FINE, CNAME, "startConferenceControl", "For conference with conferenceId "
														+ conferenceId + ", set MeetingRoomId to " + meetingRoomId, ConferenceLog.formatArg(meetingId));
									}
								} else {
									if (diagnostics.isLoggable(Level.FINE)) {
										diagnostics.logp(Level.FINE, CNAME, "startConferenceControl",
												"Found pseudo meetingRoomId used to indicate call should be server hosted");
										conferenceLogger.logp(Level.FINE, CNAME, "startConferenceControl", "Found pseudo meetingRoomId used to indicate call should be server hosted", ConferenceLog.formatArg(meetingId));
									}
									try {
										conferenceDocument.removeConferencePropertyNode("com.ibm.telephony.conferencing.property.STMeetingRoomId");
									} catch(Exception excp) {
										diagnostics.logp(Level.SEVERE, CNAME, "startConferenceControl", excp.getMessage(), excp);
									}

								}

							}

							// if all calls use mcu is enabled and all calls are intended to be
							// point to point, use mcu anyway
							if (pointToPoint && allCallsUseMcu) {
								pointToPoint = false;
							}

							// don't point to point if a service provider other than the internal service is involved
							if (pointToPoint) {
								pointToPoint = false;
								// Point-to-point survives only when the instance's provider id
								// equals the internal service's provider id; a null id on either
								// side makes it false.
								String promoteServiceProviderId = sipConferenceInstance.getServiceProviderId();

								if (promoteServiceProviderId != null) {
									String internalServiceProviderId = serviceManager.getInternalServiceProviderId();
									if (internalServiceProviderId !=null && promoteServiceProviderId.equals(internalServiceProviderId)) {
										pointToPoint = true;
									}
								}
							}

							sipConferenceInstance.setPointToPoint(pointToPoint);

							if (diagnostics.isLoggable(Level.INFO)) {
								diagnostics.logp(Level.INFO, CNAME, "startConferenceControl",
										NLS.bind(LogMessages.info_point_to_point, sipConferenceInstance.getUri(), Boolean.toString(pointToPoint)));
								conferenceLogger.logp(Level.INFO, CNAME, "startConferenceControl",
										NLS.bind(LogMessages.info_point_to_point, sipConferenceInstance.getUri(), Boolean.toString(pointToPoint)),
										ConferenceLog.formatArg(meetingId));
							}

							// The decision travels to the service inside initialProperties, which
							// is passed on to startConferenceControl after registration.
							initialProperties.add(
									new Property(
											"com.ibm.telephony.conferencing.property.SystemPropertyType",
											"com.ibm.telephony.conferencing.property.ConferenceIsPointToPoint", Boolean.toString(pointToPoint)));

						} catch (Exception e) {
							sipConferenceInstance.setExpectedUsers(0);
						}

						// The conference URI is stored in the document, and the whole document is
						// then serialized back into the ConferenceDocument entry of
						// initialProperties.
						conferenceDocument.setConferenceProperty(new Property(
								"com.ibm.telephony.conferencing.property.ConferenceURI", sipConferenceInstance
										.getUri()));
						setConferenceDocument(initialProperties,
								conferenceDocument);

						// The registration state uses the proxy URI and plain contact address set
						// up in init, together with the instance's session, URI and user name.
						StateSipRegisterPending state = new StateSipRegisterPending(
								sipFactory,
								sipConferenceInstance
										.getSipApplicationSession(),
								sipConferenceInstance, sipProxyUri,
								contactAddress, conferenceId,
								sipConferenceInstance.getUri(),
								sipConferenceInstance.getConferenceUserName());

						sipConferenceInstance.setProxyState(state);
						RegisterConferenceCallback cb = new RegisterConferenceCallback(
								sipConferenceInstance
										.getSipApplicationSession(), service,
								login, conferenceId, initialProperties,
								sipConferenceInstance, listener);
						// The callback is attached before registration starts, and that order is
						// kept here.
						state.setStateChangeCallback(cb);
						state.startRegistration();
					} catch (Exception ex) {
						diagnostics.logp(
								Level.SEVERE,
								CNAME,
								"startConferenceControl",
								NLS.bind(LogMessages.err_unable_to_register_conf,
										conferenceId), ex);
						deliverFailureResponse(
								"com.ibm.telephony.conferencing.error.StartConferenceControlFailure",
								"Unable to register conference " + conferenceId, listener);
						// A failed setup releases the conference held by the ConferenceManager
						// singleton under this conference id.
						ConferenceManager.getInstance().disposeConference(conferenceId);
					}
				} else {
					deliverFailureResponse(
							"com.ibm.telephony.conferencing.error.StartConferenceControlFailure",
							"Missing meeting id or community id for conference " + conferenceId, listener);
				}
			} else {
				// Non-SIP conferences go straight to the service with the provider prefix removed
				// from the id.
				service.startConferenceControl(login, serviceManager
								.getOriginalConferenceId(conferenceId),
						initialProperties, listener);
			}

		} else {
			deliverFailureResponse(
					"com.ibm.telephony.conferencing.error.InvalidConferenceId",
					"Cannot determine ConferenceService for conferenceId "
							+ conferenceId, listener);
		}
	}

	/**
	 * Returns null when the document is null or the property is missing or empty, which
	 * startConferenceControl reads as no meeting room.
	 */
	protected static String getMeetingRoomId(ConferenceDocument conferenceDocument) {
		String meetingRoomId = null;
		if (conferenceDocument != null) {
			Property prop = conferenceDocument.getProperty("com.ibm.telephony.conferencing.property.STMeetingRoomId");
			if (prop != null) {
				String value = prop.getValue();
				if (value != null && value.length() > 0) {
					meetingRoomId = value;
				}
			}
		}

		if (diagnostics.isLoggable(Level.FINE)) {
			diagnostics.logp(Level.FINE, CNAME, "getMeetingRoomId", "value is " + meetingRoomId);
		}

		return meetingRoomId;
	}

	/**
	 * Registers a Conference user
	 *
	 * @param login
	 *            The login credentials of the Conference owner
	 * @param conferenceId
	 *            The Conference to update
	 * @param toJoinUserId
	 *            The user Id to Join the Conference
	 * @param toJoinUserName
	 *            The user name to Join the Conference
	 * @param userInfo
	 *            Any extra info to associate with this user
	 * @param listener
	 *            The listener that will receive the responses
	 */
	public void registerUser(Login login, String conferenceId,
			String toJoinUserId, String toJoinUserName, String userInfo,
			ConferenceResponseHandler listener) {
		// The service is found from the provider id encoded in the conference id; the service
		// receives the id with that encoding removed.
		ConferenceService service = serviceManager.getServiceForConferenceId(conferenceId);

		if (service != null) {
			if (diagnostics.isLoggable(Level.FINE)) {
				diagnostics.fine("registerUser found service " + service);
			}

			service.registerUser(login,
					serviceManager.getOriginalConferenceId(conferenceId),
					toJoinUserId, toJoinUserName, userInfo, listener);
		} else {
			if (diagnostics.isLoggable(Level.FINE)) {
				diagnostics.fine("registerUser found no service for conferenceId " + conferenceId);
			}

			deliverFailureResponse(
					"com.ibm.telephony.conferencing.error.InvalidConferenceId",
					"Cannot determine ConferenceService for conferenceId "
							+ conferenceId, listener);
		}
	}

	/**
	 * Unregisters a Conference user
	 *
	 * @param login
	 *            The login credentials of the Conference owner
	 * @param conferenceId
	 *            The Conference to update
	 * @param userId
	 *            The user Id to remove from the Conference
	 * @param listener
	 *            The listener that will receive the responses
	 */
	public void unregisterUser(Login login, String conferenceId,
			String userId, ConferenceResponseHandler listener) {

		// Same routing as registerUser; an unknown conference id gives an InvalidConferenceId
		// failure.
		ConferenceService service = serviceManager.getServiceForConferenceId(conferenceId);

		if (service != null) {
			service.unregisterUser(login, serviceManager.getOriginalConferenceId(conferenceId), userId, listener);
		} else {
			deliverFailureResponse(
					"com.ibm.telephony.conferencing.error.InvalidConferenceId",
					"Cannot determine ConferenceService for conferenceId "
							+ conferenceId, listener);
		}
	}

	public void setCommandDispatcherManager(
			CommandDispatcherManager commandDispatcherManager) {
		this.commandDispatcherManager = commandDispatcherManager;
	}

	/**
	 * Requires setCommandDispatcherManager to have been called first.
	 */
	protected CommandDispatcher getNextCommandDispatcher() {
		return commandDispatcherManager.getCommandDispatcher();
	}

	/**
	 * Wraps the handler with ConferenceResponseWithTimer and adds it to the
	 * active listeners list. ConferenceResponseWithTimer sets up a timer task
	 * when a positive timeout is given.
	 *
	 * @param handler
	 *            the handler to wrap
	 * @param timeout
	 *            the timeout period in milliseconds
	 * @param name
	 *            the name of the calling method
	 * @return the wrapped listener
	 */
	protected synchronized ConferenceResponseHandler processListener(ConferenceResponseHandler handler, long timeout, String name) {
		// Synchronized together with disposeActiveListener, so the shared ArrayList of active
		// listeners is changed by one thread at a time; each call site in this class passes a zero
		// timeout.
		ConferenceResponseHandler wrapped;

		diagnostics.finest("Creating handler wrapper " + name);
		wrapped = new ConferenceResponseWithTimer(handler, timeout, name);
		activeListeners.add(wrapped);
		return wrapped;
	}

	/**
	 * Delivers the response through the handler, removing the handler from
	 * the active listeners list and releasing its thread.
	 *
	 * @param response
	 *            the ConferenceResponse to deliver to the application
	 * @param handler
	 *            the ConferenceResponseHandler to receive the response via the callback
	 */
	protected void deliverResponseEvent(ConferenceResponse response,
			ConferenceResponseHandler handler) {
		// If the handler was not registered through processListener, disposeActiveListener throws,
		// the exception is logged and the response is not delivered; the finally block still marks
		// the handler processed and releases its thread, which requires a
		// ConferenceResponseAdapter.
		try {
			disposeActiveListener(handler);
			diagnostics.finest("deliver response " + response + " " + handler);
			response.deliver(handler);
		} catch (Exception ex) {
			diagnostics.log(Level.SEVERE, ex.getMessage(), ex);
		} finally {
			((ConferenceResponseAdapter)handler).setProcessed(true);
			handler.releaseThread();
		}
	}

	/**
	 * Disposes a listener, removes the listener from the active listeners list
	 * and cancels the associated timeout task.
	 *
	 * @param handler
	 *            the ConferenceResponseHandler to dispose
	 * @throws ConferenceException
	 *             if the listener is not in the active listener list
	 */
	protected synchronized void disposeActiveListener(
			ConferenceResponseHandler handler) throws ConferenceException {
		// Only wrappers made by processListener are ever in the list, so the cast to
		// ConferenceResponseWithTimer holds for any handler found there.
		if (listenerIsActive(handler)) {
			diagnostics.finest("disposeActiveListener " + handler);
			((ConferenceResponseWithTimer) handler).cancelTimer();
			activeListeners.remove(handler);
		} else {
			throw new ConferenceException("Listener inactive exception "
					+ handler);
		}
	}

	/**
	 * Determines if the handler is in the active listeners list
	 *
	 * @param handler
	 *            the handler to look for
	 * @return true if the handler is in the active listeners list
	 */
	public boolean listenerIsActive(ConferenceResponseHandler handler) {
		return activeListeners.contains(handler);
	}

	/**
	 * Returns the default timeout value
	 *
	 * @param name
	 *            the name of the service for which to find the timeout value
	 * @return the timeout value in milliseconds
	 */
	protected long getTimeout(String name) {
		// Ignores the name; every caller gets 60000 milliseconds.
		return new Long(DEFAULT_TIMEOUT).longValue();
	}

	/**
	 * Retrieves the shared Timer instance for ConferenceResponseListener
	 * timeouts, creating it on first use
	 *
	 * @return the shared Timer
	 */
	protected synchronized Timer getSharedTimer() {
		if (sharedTimer == null) {
			// This is a daemon timer, so pending timeouts do not keep the JVM alive. After
			// cancelSharedTimer the field is cleared, and a new timer is created here.
			sharedTimer = new Timer(true);
		}
		return sharedTimer;
	}

	/*
	 * Cancels the Timer instance on Conference Manager shutdown
	 */
	protected synchronized void cancelSharedTimer() {
		// Clearing the field lets a later getSharedTimer create a new timer, since a cancelled
		// Timer accepts no further tasks.
		if (sharedTimer != null) {
			sharedTimer.cancel();
			sharedTimer = null;
		}
	}

	/**
	 * Delivers failure response through the listener. Creates a
	 * ConferenceResponse with the error codes passed in and delivers it
	 * through a wrapped listener without a timeout.
	 *
	 * @param errorCode
	 *            the error code for the response
	 * @param errorMessage
	 *            the error message to be delivered in the response
	 * @param aHandler
	 *            the handler to receive the response
	 */

	public void deliverFailureResponse(String errorCode, String errorMessage,
			ConferenceResponseHandler aHandler) {
		ConferenceResponseHandler handler;

		// Wrap the handler so deliverResponseEvent finds it in the active listeners list
		handler = processListener(aHandler, 0, "deliverFailure");

		deliverResponseEvent(new ConferenceResponse(
				15,
				errorCode, errorMessage), handler);
	}

	/**
	 * Treated as the only node unless the internal service is an IClusterInfoProvider that says
	 * otherwise.
	 */
	protected boolean isOnlyNode() {
		boolean isOnlyNode = true;
		if (internalService != null && internalService instanceof IClusterInfoProvider) {
			isOnlyNode = ((IClusterInfoProvider)internalService).isOnlyNode();
		}

		return isOnlyNode;
	}

	/**
	 * Collects every address of every interface, loopback and IPv6 included, in enumeration order;
	 * a failure is logged and the addresses gathered so far are returned.
	 */
	protected synchronized List<InetAddress> getLocalAddresses() {
		ArrayList<InetAddress> localAddresses = new ArrayList<InetAddress>();

		try {
			// Enumerate the IP addresses for this host
			Enumeration<NetworkInterface> nics = NetworkInterface
					.getNetworkInterfaces();

			while (nics.hasMoreElements()) {
				NetworkInterface nic = nics.nextElement();
				// A NIC may be associated with more than one IP address
				// if virtual interfaces have been created.
				Enumeration<InetAddress> ips = nic.getInetAddresses();
				while (ips.hasMoreElements()) {
					InetAddress ip = ips.nextElement();
					localAddresses.add(ip);
				}
			}
		} catch (Exception e) {
			String msg = LogMessages.err_cannot_gen_own_addresses;
			diagnostics.log(Level.SEVERE, msg, e);
		}

		return localAddresses;
	}

	/**
	 * Returns the first ConferenceDocument entry, parsed, or null when initialProperties has none.
	 */
	protected ConferenceDocument getConferenceDocument(List initialProperties) {
		ConferenceDocument document = null;
		boolean conferenceDocPropertyFound = false;
		for (int j = 0; !conferenceDocPropertyFound && j < initialProperties.size(); j++) {
			Object item = initialProperties.get(j);
			if (item instanceof Property) {
				Property p = (Property) item;
				if (p.getName().equals("com.ibm.telephony.conferencing.property.ConferenceDocument")) {
					document = new ConferenceDocument(p.getValue());
					conferenceDocPropertyFound = true;
				}
			}
		}

		return document;
	}

	/**
	 * The stop flag is never set inside the loop, so every ConferenceDocument entry is overwritten
	 * with the serialized document.
	 */
	protected void setConferenceDocument(List initialProperties,
			ConferenceDocument document) {
		boolean conferenceDocPropertyFound = false;
		for (int j = 0; !conferenceDocPropertyFound && j < initialProperties.size(); j++) {
			Object item = initialProperties.get(j);
			if (item instanceof Property) {
				Property p = (Property) item;
				if (p.getName().equals("com.ibm.telephony.conferencing.property.ConferenceDocument")) {
					p.setValue(document.toXmlString());
				}
			}
		}
	}

	/**
	 * A null document or a missing SIPControl property means SIP is off.
	 */
	protected boolean isSipEnabled(ConferenceDocument document) {
		boolean sipEnabled = false;
		if (document != null) {
			Property prop = document.getProperty("com.ibm.telephony.conferencing.property.SIPControl");
			String value;
			if (prop != null) {
				value = prop.getValue();
				if (diagnostics.isLoggable(Level.FINE)) {
					diagnostics.logp(Level.FINE, CNAME, "isSipEnabled", "SIPControl property found, value is " + value);
				}

				if ((value.equalsIgnoreCase("true")) || (value.equals("1"))) {
					sipEnabled = true;
				}
			}
		}

		return sipEnabled;
	}

	/**
	 * Returns an empty string when ST_ENCRYPTION_TYPE is unset or key generation throws; a
	 * generated key is wrapped in double quotes, so abc becomes "abc".
	 */
	protected String generateKey() {
		String encryptionType = System.getProperty(JAVA_PROPERTY_ENCRYPTION_TYPE);
		String key = "";
		if (encryptionType != null) {
			try {
				key = KeyGenerator.generateKey(encryptionType);
				if (key != null) {
					// wrap the key in quotes, needs to be string when passed to Community Server
					StringBuffer sb = new StringBuffer(key.length()+1);
					sb.append('"');
					sb.append(key);
					sb.append('"');
					key = sb.toString();
				}
			} catch (KeyGeneratorException e) {
				diagnostics.log(Level.SEVERE, "generateKey ", e);
			}
		}
		if (diagnostics.isLoggable(Level.FINE)) {
			diagnostics.fine("Key generated for the conference: " + (key != null && key.length() > 0));
		}

		return key;
	}

	protected int getRegisterExpires() {
		return DEFAULT_REGISTER_EXPIRES;
	}

	/**
	 * The base directory comes first, then its jar files in the order listFiles returns; with this
	 * class's loader as parent, classes visible to the parent are taken from it, so the shared
	 * interfaces resolve to the same types.
	 */
	private URLClassLoader createServiceClassLoader(File baseDir) {

		ArrayList<URL> urls = new ArrayList<URL>();
		try {
			urls.add(baseDir.toURI().toURL());
		} catch (Exception e) {
			diagnostics.logp(Level.SEVERE, CNAME, "createServiceClassLoader", e.getMessage(), e);
		}

		File[] jars = baseDir.listFiles(new JarFileFilter());
		if (jars != null && jars.length > 0) {
			for (int i = 0; i < jars.length; i++) {
				try {
					urls.add(jars[i].toURI().toURL());
				} catch (Exception e) {
					diagnostics.logp(Level.SEVERE, CNAME, "createServiceClassLoader", e.getMessage(), e);
				}
			}
		}

		URL[] urlsArray = new URL[0];
		urlsArray = urls.toArray(urlsArray);

		return new URLClassLoader(urlsArray, STConferenceManager.class.getClassLoader());
	}

	/**
	 * Handlers are compared by identity; when the service logger passes records to its parent, the
	 * missing handlers are added to the parent rather than to the logger itself.
	 */
	private void addMissingHandlers(Logger serviceLogger, Handler[] handlers) {

		Handler[] serviceHandlers = serviceLogger.getHandlers();
		Logger logger = serviceLogger;

		// When the logger uses its parent's handlers, check and update the parent instead
		if (serviceLogger.getUseParentHandlers()) {
			Logger parentLogger = serviceLogger.getParent();
			if (parentLogger != null) {
				logger = parentLogger;
				serviceHandlers = parentLogger.getHandlers();
			}
		}

		// Determine what defaultHandlers need to be added
		ArrayList<Handler> toBeAddedHandlers = new ArrayList<Handler>();
		for (int i = 0; i < handlers.length; i++) {
			Handler handler = handlers[i];
			boolean isMissing = true;
			for (int j = 0; j < serviceHandlers.length; j++) {
				if (handler == serviceHandlers[j]) {
					isMissing = false;
				}
			}

			if (isMissing) {
				toBeAddedHandlers.add(handler);
			}
		}

		// Add any missing handlers
		for (int i = 0; i < toBeAddedHandlers.size(); i++) {
			if (logger.isLoggable(Level.FINER)) {
				logger.logp(Level.FINER, "STConferenceManager", "addMissingHandlers",
						"adding handler to service logger or parent " + toBeAddedHandlers.get(i));
			}
			logger.addHandler(toBeAddedHandlers.get(i));
		}
	}

	/**
	 * The log directory is the log root from ConfigAccessor plus the server name when known, else
	 * java.io.tmpdir. A formatter means a dedicated log, so parent handlers are turned off;
	 * without one SimpleFormatter is used and parent handlers stay on. If the FileHandler cannot
	 * be opened, a ConsoleHandler is used instead.
	 */
	private static Handler addHandler(Logger logger, String logFileName,
					int logFileSize, Formatter formatter, Filter filter) {
		Handler handler = null;

		String logDirectoryName = System.getProperty("java.io.tmpdir");
		String logRoot = ConfigAccessor.getLogRoot();
		if (logRoot != null) {
			logDirectoryName = logRoot;
			String serverName = System.getProperty(JAVA_PROPERTY_WAS_SERVER_NAME);
			if (serverName != null) {
				logDirectoryName += File.separatorChar + serverName;
			}
		}

		if (diagnostics.isLoggable(Level.FINE)) {
			diagnostics.logp(Level.FINE, CNAME, "addHandler",
					"Log directory for " + CONFERENCE_LOG_FILE_NAME + " is "
					+ logDirectoryName);
		}

		// The directory is null only when there is no log root and java.io.tmpdir is unset; then
		// no handler is added and null is returned.
		if (logDirectoryName != null) {
			if (formatter != null) {
				logger.setUseParentHandlers(false);
			}

			String logFileFullName = logDirectoryName + File.separatorChar
					+ logFileName;

			try {
				handler = new FileHandler(logFileFullName, logFileSize,
						LOGGER_FILE_COUNT);
			} catch (Exception ex) {
				diagnostics.logp(Level.WARNING, CNAME, "addHandler", logFileName,
						ex);
				handler = new ConsoleHandler();
			}

			if (formatter != null) {
				handler.setFormatter(formatter);
			} else {
				handler.setFormatter(new SimpleFormatter());
			}

			if (filter != null) {
				handler.setFilter(filter);
			}

			logger.addHandler(handler);

			if (diagnostics.isLoggable(Level.FINEST)) {
				diagnostics.logp(Level.FINEST, CNAME, "addHandler",
						"Log Level for " + logFileName + " is "
								+ logger.getLevel());
			}
		}

		return handler;
	}

	/**
	 * Uses the same directory rule as addHandler for callsummary.log, but leaves the logger's
	 * parent handlers on, so summary records also reach them.
	 */
	private static void addCallSummaryLogger(int logFileSize) {

		Handler handler = null;

		String logDirectoryName = System.getProperty("java.io.tmpdir");
		String logRoot = ConfigAccessor.getLogRoot();
		if (logRoot != null) {
			logDirectoryName = logRoot;
			String serverName = System.getProperty(JAVA_PROPERTY_WAS_SERVER_NAME);
			if (serverName != null) {
				logDirectoryName += File.separatorChar + serverName;
			}
		}

		if (diagnostics.isLoggable(Level.FINE)) {
			diagnostics.logp(Level.FINE, CNAME, "addCallSummaryLogger",
					"Log directory for CallSummary logger is " + logDirectoryName);
		}

		if (logDirectoryName != null) {

			Logger logger = Logger.getLogger("CallSummaryLog");
			Formatter formatter = new CallSummaryFormatter();

			String logFileFullName = logDirectoryName + File.separatorChar
					+ CALL_SUMMARY_LOG_FILE_NAME;

			try {
				handler = new FileHandler(logFileFullName, logFileSize, LOGGER_FILE_COUNT);
			} catch (Exception ex) {
				diagnostics.logp(Level.WARNING, CNAME, "addCallSummaryLogger", CALL_SUMMARY_LOG_FILE_NAME, ex);
				handler = new ConsoleHandler();
			}

			// The formatter is always created above, so the CallSummaryFilter is always attached.
			if (formatter != null) {
				handler.setFormatter(formatter);
				handler.setFilter(new CallSummaryFilter());
			}

			logger.addHandler(handler);

			if (diagnostics.isLoggable(Level.FINEST)) {
				diagnostics.logp(Level.FINEST, CNAME, "addCallSummaryLogger",
						"Log Level for " + CALL_SUMMARY_LOG_FILE_NAME + " is "
								+ logger.getLevel());
			}
		}

	}

	/**
	 * Matches by text prefix, so a prefix such as com.a.b also selects loggers named com.a.bx.
	 */
	private ArrayList<Logger> getServiceLoggers(String packagePrefix) {
		ArrayList<Logger> serviceLoggers = new ArrayList<Logger>();
		LogManager logManager = LogManager.getLogManager();

		Enumeration<String> iter = logManager.getLoggerNames();
		while (iter.hasMoreElements()) {
			String name = iter.nextElement();
			if (name.equals(packagePrefix)) {
				Logger logger = logManager.getLogger(name);
				serviceLoggers.add(logger);
			} else if (name.startsWith(packagePrefix)) {
				Logger logger = logManager.getLogger(name);
				serviceLoggers.add(logger);
			}
		}

		return serviceLoggers;
	}

	/**
	 * Gives the service's loggers this manager's handlers plus a telephony.log file. Returns false
	 * when no logger is named or found. A named logger that does not exist is skipped.
	 */
	private boolean updateServiceLoggers(Properties properties, String className) {
		boolean foundServiceLogger = false;
		String loggerName = properties.getProperty(PROPERTY_SERVICE_LOGGER);
		ArrayList<Logger> serviceLoggers = new ArrayList<Logger>();

		if (loggerName != null) {
			Logger serviceLogger = LogManager.getLogManager().getLogger(
					loggerName);
			if (serviceLogger != null) {
				serviceLoggers.add(serviceLogger);
			}
		} else {
			// A class in the default package has no dot, so no package prefix is searched and only
			// the named logger route can find loggers.
			int pos = className.lastIndexOf('.');
			if (pos > 0) {
				String packageName = className.substring(0, pos);
				if (diagnostics.isLoggable(Level.FINER)) {
					diagnostics.logp(Level.FINER, CNAME, "updateServiceLoggers",
							"Looking for service loggers with names starting with package name " + packageName);
				}
				serviceLoggers = getServiceLoggers(packageName);
			}
		}

		if (serviceLoggers.size() > 0) {
			foundServiceLogger = true;

			if (diagnostics.isLoggable(Level.FINER)) {
				diagnostics.logp(Level.FINER, CNAME, "updateServiceLoggers",
						"Found " + serviceLoggers.size()
								+ " service logger(s)");
			}

			// The handlers to copy are those of diagnostics, or of its parent when diagnostics
			// passes records to it.
			Handler[] defaultHandlers = diagnostics.getHandlers();
			if (diagnostics.getUseParentHandlers()) {
				Logger parentLogger = diagnostics.getParent();
				if (parentLogger != null) {
					defaultHandlers = parentLogger.getHandlers();
				}
			}

			for (int i = 0; i < serviceLoggers.size(); i++) {
				Logger serviceLogger = serviceLoggers.get(i);
				// The service logger's own level is captured first and then set on its new
				// telephony.log handler.
				Level defaultLevel = serviceLogger.getLevel();

				if (diagnostics.isLoggable(Level.FINER)) {
					diagnostics.finer("Adding missing handlers to service logger with name " + serviceLogger.getName());
				}

				addMissingHandlers(serviceLogger, defaultHandlers);

				// Each matched service logger gets its own telephony.log FileHandler, opened with
				// the conference log size.
				Handler defaultFileHandler = addHandler(serviceLogger,
						"telephony.log", logFileSize, null, null);
				if (defaultFileHandler != null) {
					defaultFileHandler.setLevel(defaultLevel);
					if (diagnostics.isLoggable(Level.FINE)) {
						diagnostics.logp(Level.FINE, CNAME,
								"updateServiceLogger",
								"Added telephony log file handler to "
										+ serviceLogger.getName() + " logger");
					}
				}
			}
		}

		return foundServiceLogger;
	}

	class NonPropertiesDirFilter implements FileFilter {

		/**
		 * Accepts directories whose last path segment is not "properties"; plain files are always
		 * rejected.
		 */
		public boolean accept(File file) {
			boolean selected = false;
			if (file.isDirectory()) {
				String pathName = file.getPath();
				int pos = pathName.lastIndexOf(File.separatorChar);
				if (pos >= 0) {
					String baseName = pathName.substring(pos+1);
					if (!baseName.equals(SUBDIR_PROPERTIES)) {
						selected = true;
					}
				}
			}
			return selected;
		}

	}

	class JarFileFilter implements FileFilter {

		public boolean accept(File file) {
			boolean selected = false;

			// The test is case-sensitive, so a file ending in ".JAR" is not put on the class path.
			if (!file.isDirectory() && file.getName().endsWith(EXTENSION_JAR)) {
				selected = true;
			}
			return selected;
		}
	}

	/**
	 * Loads one external service off the init thread; the context is always null, so loadService
	 * takes the external path with its own class loader.
	 */
	class LoadExternalServiceThread extends Thread {

		private Properties properties;
		private Object context;
		private File baseDir;

		LoadExternalServiceThread(Properties properties, Object context, File baseDir) {
			this.properties = properties;
			this.context = context;
			this.baseDir = baseDir;
		}

		public void run() {
			// Re-checks the flag when the thread actually runs, so a stop that comes before the
			// run skips the load.
			if (!loadingStopped) {
				loadService(properties, context, baseDir);
			}
		}
	}

	class TimeoutHandler extends TimerTask {

		private ConferenceResponseWithTimer listener = null;

		public TimeoutHandler(ConferenceResponseWithTimer listener) {
			this.listener = listener;
		}

		public void run() {
			// Handle a timeout exception
			listener.cancelTimer();
			try {
				diagnostics.finest("Timeout for " + listener);
			} catch (Exception ex) {
				diagnostics.log(Level.SEVERE, ex.getMessage(), ex);
				deliverFailureResponse(
						"com.ibm.telephony.conferencing.error.GeneralException",
						"Failure processing request timeout",
						listener);
			}
		}
	}

	/**
	 * ConferenceResponseWithTimer wrapper for the ConferenceResponseHandler callback
	 * interface. When a positive timeout is given, the wrapper schedules a
	 * timeout task on the shared Timer; the task is canceled with cancelTimer.
	 */
	class ConferenceResponseWithTimer extends ConferenceResponseAdapter {

		/**
		 * Stays null when the timeout is zero or negative, and cancelTimer then does nothing.
		 */
		private TimerTask task = null;

		public ConferenceResponseWithTimer(
				ConferenceResponseHandler handler, long timeout,
				String callerName) {

			super(callerName, handler);

			if (timeout > 0) {
				task = new TimeoutHandler(this);
				// All wrappers share one daemon Timer, created on first use by getSharedTimer.
				getSharedTimer().schedule(task, timeout);
			}
		}

		public void cancelTimer() {
			if (task != null) {
				task.cancel();
			}
		}
	}

	/**
	 * Rewrites two reply kinds before they are handed on through the superclass: configuration
	 * replies get manager, localized and TURN properties merged in, and create replies get the
	 * provider id encoded into the conference id.
	 */
	class WrappedListener extends ConferenceResponseAdapter {

		private ConferenceService service;
		private String localeString;

		public WrappedListener(ConferenceService service,
				ConferenceResponseHandler listener) {
			super("STConferenceManager.WrappedListener",
					listener);
			this.service = service;
		}

		public void setLocaleString(String value) {
			localeString = value;
		}

		public void getConfiguration(ConferenceResponse response) {
			diagnostics.entering(CNAME, "getConfiguration", "response : "+response.getConfiguration().toString());
			
			String serviceProviderId;
			File baseDir = null;
			Properties serviceProps = null;
			Properties mgrProps = null;

			baseDir = serviceManager.getPropertiesDirFor(service);

			// The internal service's stored properties are used and localized values from its
			// package are merged into that same stored object, so they remain for later calls;
			// other services reload their file on each call.
			if (service == internalService) {
				mgrProps = internalServiceProperties;
				Package pkg = service.getClass().getPackage();
				loadLocalizedConferenceManagerProperties(mgrProps, pkg,
						localeString);
			} else {
				mgrProps = loadConferenceManagerProperties(baseDir,
						localeString);
			}

			serviceProps = response.getConfiguration();
			if (mgrProps != null) {
				// Manager properties overwrite any keys of the same name that the service
				// returned.
				serviceProps.putAll(mgrProps);
			}

			// A provider id the service already reported is kept; otherwise the service manager's
			// id is filled in.
			if (serviceProps.getProperty("ServiceProviderId") == null) {
				serviceProviderId = serviceManager
						.getServiceProviderIdFor(service);
				if (serviceProviderId != null) {
					serviceProps.setProperty("ServiceProviderId",
							serviceProviderId);
				}
			}

			// The DefaultService value is made to match the service manager: a service claiming
			// true that is not the actual default, or when there is no default, is reset to false,
			// and the actual default is set to true.
			if (serviceProps.getProperty(PROPERTY_DEFAULT_SERVICE, "false").equalsIgnoreCase(Boolean.TRUE.toString())) {
				boolean removePropertyValue = false;
				if (serviceManager.hasDefaultService()) {
					ConferenceService defaultService = serviceManager
							.getDefaultService();
					if (service != defaultService) {
						removePropertyValue = true;
					}
				} else {
					removePropertyValue = true;
				}
				if (removePropertyValue) {
					serviceProps.setProperty(PROPERTY_DEFAULT_SERVICE, "false");
				}
			} else {
				ConferenceService defaultService = serviceManager
						.getDefaultService();
				if (service == defaultService) {
					serviceProps.setProperty(PROPERTY_DEFAULT_SERVICE, "true");
				}
			}

			serviceProps
					.setProperty(
							"com.ibm.telephony.conferencing.property.ConferenceServerInstalled",
							Boolean.toString(true));

			// Empty when the token cannot be made, for example when a key file is missing, and the
			// configuration is then sent without token properties.
			Properties turnAuthProperties = getTurnAuthProperties(this);
			
			if (null != turnAuthProperties && !turnAuthProperties.isEmpty()) {
				diagnostics.finest("turnAuthProperties received : "+turnAuthProperties.keySet());
				serviceProps.putAll(turnAuthProperties);
				diagnostics.finest("After adding turun auth token to config properties : "+serviceProps.keySet());
			} else {
				diagnostics.warning("Empty turn properties received , so not adding in get Configuration...");
			}
			
			super.getConfiguration(response);
		}

		public void createConference(ConferenceResponse response) {
			// A null conference id passes through unchanged; otherwise the provider id is encoded
			// in so later calls by conference id find this service.
			String conferenceId = response.getConferenceId();
			if (conferenceId != null) {
				String prefixedConferenceId = serviceManager
						.encodeProviderIdIntoConferenceId(service,
								conferenceId);
				if (diagnostics.isLoggable(Level.FINER)) {
					diagnostics.finer("Prefixed conferenceId is "
							+ prefixedConferenceId);
				}

				response.setConferenceId(prefixedConferenceId);

			}

			super.createConference(response);
		}
	}

	/**
	 * Checks the service's start reply for a SIP enabled conference before it reaches the caller's
	 * wrapped listener, and disposes the conference when the request fails.
	 */
	class StartConferenceHandler extends ConferenceResponseAdapter {

		private ConferenceResponseHandler listener;
		private SipApplicationSession sipAppSession;
		private String serviceProviderId;
		private String conferenceId;
		private ConferenceInstance conferenceInstance;

		public StartConferenceHandler(ConferenceResponseHandler listener,
				SipApplicationSession sipAppSession, String serviceProviderId,
				String conferenceId, ConferenceInstance conferenceInstance) {

			this.listener = listener;
			this.sipAppSession = sipAppSession;
			this.serviceProviderId = serviceProviderId;
			this.conferenceId = conferenceId;
			this.conferenceInstance = conferenceInstance;
		}

		public void startConferenceControl(ConferenceResponse response) {
			String errMsg = null;

			// A missing Conference in the reply is an error.
			Conference conference = response.getConference();

			if (conference != null) {
				SipConference sipConf = response.getSipConference();

				String mcuUri = null;

				if (diagnostics.isLoggable(Level.FINE)) {
					diagnostics.logp(Level.FINE,
							"STConferenceManager.StartConferenceHandler",
							"startConferenceControl",
							"For conferenceId=" + conferenceId
									+ ", sipConference is " + sipConf);
					conferenceLogger.logp(
							Level.FINE,
							"STConferenceManager.StartConferenceHandler",
							"startConferenceControl",
							"For conferenceId=" + conferenceId
									+ ", sipConference is " + sipConf,
							ConferenceLog.formatArg(conferenceInstance));
				}

				// A SipConference in the reply is preferred; otherwise the Conference itself is
				// used when it is a SipConference.
				if (sipConf != null) {
					conferenceInstance.setConference(sipConf);
					mcuUri = sipConf.getSipMcuUri();
					if (diagnostics.isLoggable(Level.FINE)) {
						diagnostics.logp(
								Level.FINE,
								"STConferenceManager.StartConferenceHandler",
								"startConferenceControl",
								"For conferenceId=" + sipConf.getId()
										+ ", mcuUri=" + mcuUri);
						conferenceLogger.logp(
								Level.FINE,
								"STConferenceManager.StartConferenceHandler",
								"startConferenceControl",
								"For conferenceId=" + sipConf.getId()
										+ ", mcuUri=" + mcuUri,
								ConferenceLog
										.formatArg(conferenceInstance));
					}
				}
				else if (conference instanceof SipConference) {
					sipConf = (SipConference) conference;
					conferenceInstance.setConference(sipConf);
					mcuUri = sipConf.getSipMcuUri();

					if (diagnostics.isLoggable(Level.FINE)) {
						diagnostics.logp(
								Level.FINE,
								"STConferenceManager.StartConferenceHandler",
								"startConferenceControl",
								"For conferenceId=" + sipConf.getId()
										+ ", mcuUri=" + mcuUri);
						conferenceLogger
								.logp(Level.FINE,
										"STConferenceManager.StartConferenceHandler",
										"startConferenceControl", "For conferenceId="
												+ sipConf.getId() + ", mcuUri="
												+ mcuUri, ConferenceLog
												.formatArg(conferenceInstance));
					}
				}

				if (diagnostics.isLoggable(Level.FINE)) {
					diagnostics.logp(Level.FINE,
							"STConferenceManager.StartConferenceHandler",
							"startConferenceControl", "sipConference is " + sipConf
									+ ", mcuUri=" + mcuUri);
					conferenceLogger.logp(Level.FINE,
							"STConferenceManager.StartConferenceHandler",
							"startConferenceControl", "sipConference is " + sipConf
									+ ", mcuUri=" + mcuUri, ConferenceLog
									.formatArg(conferenceInstance));
				}

				// An MCU URI is required unless exactly 2 users are expected, for example 3
				// expected users with no MCU URI is rejected.
				if (sipConf != null) {
					if (mcuUri == null &&
							(conferenceInstance.getExpectedUsers() != 2)) {

						errMsg = "SipConference object returned from processStartConferenceControl for SIP enabled Conference must have Conference URI and MCU URI set";
					} else {
						// Conference and SipConference objects were returned
						if (diagnostics.isLoggable(Level.FINE)) {
							diagnostics.logp(
									Level.FINE,
									"STConferenceManager.StartConferenceHandler",
									"startConferenceControl",
									"calling startConferenceControl on listener "
											+ this.listener);
							conferenceLogger
									.logp(Level.FINE,
											"STConferenceManager.StartConferenceHandler",
											"startConferenceControl",
											"calling startConferenceControl on listener "
													+ this.listener, ConferenceLog
													.formatArg(conferenceInstance));
						}
						// The reply is passed on first; the registration's SIP application session
						// is then attached to the conference if it has none, which requires a
						// DefaultConference.
						listener.startConferenceControl(response);

						if (((DefaultConference)sipConf).getSipApplicationSession() == null) {
							((DefaultConference)sipConf).setSipApplicationSession(sipAppSession);
						}
					}
				} else {
					errMsg = "Conference object returned from processStartConferenceControl for SIP enabled Conference is not SipConference";
				}
			} else {
				errMsg = "No Conference object returned from processStartConferenceControl";
			}

			// Each of the three error cases is reported with the InvalidConferenceId code and its
			// own message.
			if (errMsg != null) {
				deliverFailureResponse(
						"com.ibm.telephony.conferencing.error.InvalidConferenceId",
						errMsg, this.listener);
			}
		}

		/**
		 * The failure is forwarded first, then the conference is released from the
		 * ConferenceManager singleton.
		 */
		public void requestFailed(ConferenceResponse response) {
			this.listener.requestFailed(response);
			ConferenceManager.getInstance().disposeConference(conferenceId);
		}
	}

	/**
	 * Callback for the SIP registration of a conference. Method handleFailure
	 * is called if registration fails. Method handleSuccess is called once the
	 * conference is registered and starts conference control on the service.
	 */
	class RegisterConferenceCallback implements StateChangeCallback {

		/**
		 * Holds everything startConferenceControl had at hand, so handleSuccess can repeat the
		 * service call after registration completes.
		 */
		private SipApplicationSession sipAppSession;
		private ConferenceService service;
		private Login login;
		private String conferenceId;
		private List initialProperties;
		private ConferenceInstance conferenceInstance;
		private ConferenceResponseHandler listener;

		public RegisterConferenceCallback(
				SipApplicationSession sipAppSession, ConferenceService service,
				Login login, String conferenceId, List initialProperties,
				ConferenceInstance conferenceInstance,
				ConferenceResponseHandler listener) {
			this.sipAppSession = sipAppSession;
			this.service = service;
			this.login = login;
			this.conferenceId = conferenceId;
			this.initialProperties = initialProperties;
			this.conferenceInstance = conferenceInstance;
			this.listener = listener;
		}

		/**
		 * Delivers a failure response to the listener and disposes the conference.
		 */
		public void handleFailure(String message) {
			if (diagnostics.isLoggable(Level.FINE)) {
				diagnostics.logp(Level.FINE, "STConferenceManager.RegisterConferenceCallback",
						"handleFailure", "for " + conferenceId);
				conferenceLogger.logp(Level.FINE, "STConferenceManager.RegisterConferenceCallback",
						"handleFailure", "for " + conferenceId, ConferenceLog.formatArg(conferenceInstance));
			}
			// Return Error
			deliverFailureResponse(
					"com.ibm.telephony.conferencing.error.StartConferenceControlFailure", message,
					this.listener);
			ConferenceManager.getInstance().disposeConference(conferenceId);
		}

		/**
		 * Starts conference control on the service with a StartConferenceHandler.
		 */
		public void handleSuccess() {
			if (diagnostics.isLoggable(Level.FINE)) {
				diagnostics.logp(Level.FINE, "STConferenceManager.RegisterConferenceCallback",
					"handleSuccess", "for " + conferenceId);
				conferenceLogger.logp(Level.FINE, "STConferenceManager.RegisterConferenceCallback",
						"handleSuccess", "for " + conferenceId,
						ConferenceLog.formatArg(conferenceInstance));
			}

			// The reply then travels from the service through StartConferenceHandler and
			// WrappedListener before reaching the caller's listener.
			WrappedListener wrappedHandler;
			wrappedHandler = new WrappedListener(service, this.listener);
			StartConferenceHandler handler = new StartConferenceHandler(
					wrappedHandler, sipAppSession, serviceManager
							.getServiceProviderIdFor(service), conferenceId,
							conferenceInstance);

			// The service gets the conference id with the provider encoding removed, and the
			// initialProperties that carry the updated document and point-to-point flag.
			service.startConferenceControl(login, serviceManager
					.getOriginalConferenceId(conferenceId),
					initialProperties, handler);
		}
	}

	public void getMediaRooms(String ur, String action, String val,
			ConferenceResponseHandler handler) {
		// The three arguments are only logged and passed to the provisioning service unchanged.
		diagnostics.fine("Room Provisioning UUID : " + ur);
		diagnostics.fine("Room Provisioning Action Type : " + action);
		diagnostics.fine("Room Provisioning Template List : " + val);
		ConferenceResponseHandler aHandler;
		aHandler = processListener(handler, 0, "getVideoRooms");
		try {
			String resObj = ProvisioningService.getInstance().doProvisioning(
					ur, action, val);
			// The provisioning result string is delivered as the room list; a provisioning
			// exception instead sends a failure carrying its own error code and message.
			ConferenceResponse response = new ConferenceResponse(21);
			response.setUserRoomList(resObj);
			deliverResponseEvent(response, aHandler);
		} catch (ProvisioningServiceException p) {
			diagnostics
					.logp(Level.SEVERE, CNAME, "getMediaRooms",
							"ProvisioningServiceException : " + p.getMessage());
			deliverFailureResponse(p.getProvisioningErrorCode(),
					p.getMessage(), aHandler);
			return;
		}
	}
}
