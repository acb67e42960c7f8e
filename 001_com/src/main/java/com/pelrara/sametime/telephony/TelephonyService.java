/*
 * Connects an audio conference manager to one or more community servers and serves remote
 * conference requests and activities from those servers. initialize creates a pool of command
 * dispatchers, wraps this object in a ThreadSwitcher proxy on one retained dispatcher, and
 * constructs the configured plugins; startService and stopService then go through that proxy to
 * processStart and processStop. processStart builds the conference manager reflectively from
 * properties and starts the cluster configuration read, whose callbacks set up services and
 * listeners on each server session as it logs in. Activity requests record a place-to-server
 * mapping and are handed to every plugin; messages on remote-message channels are decoded,
 * dispatched to the conference manager by type string, and answered through a per-request
 * RemoteRequestListener. Awareness attributes advertise availability per server, and the
 * SIP-enabled sessions form a list that getAvailableSession walks round-robin.
 */
package com.pelrara.sametime.telephony;

import com.ibm.telephony.conferencing.Conference;
import com.ibm.telephony.conferencing.event.ConferenceResponse;
import com.ibm.telephony.conferencing.event.ConferenceResponseAdapter;
import com.ibm.telephony.conferencing.spi.DefaultUser;
import com.ibm.telephony.conferencing.util.CommandDispatcher;
import com.ibm.telephony.conferencing.util.CommandDispatcherManager;
import com.ibm.telephony.conferencing.util.DefaultCommandDispatcherManager;
import com.ibm.telephony.conferencing.util.ThreadSwitcher;
import com.pelrara.sametime.community.Channel;
import com.pelrara.sametime.community.ChannelAdapter;
import com.pelrara.sametime.community.ChannelEvent;
import com.pelrara.sametime.community.ChannelService;
import com.pelrara.sametime.community.ChannelServiceListener;
import com.pelrara.sametime.community.LoginAdapter;
import com.pelrara.sametime.community.LoginEvent;
import com.pelrara.sametime.community.STBase;
import com.pelrara.sametime.community.ServerAppService;
import com.pelrara.sametime.configuration.SystemConfig;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.types.STAttribute;
import com.pelrara.sametime.core.util.connection.Connection;
import com.pelrara.sametime.core.util.connection.SocketConnection;
import com.pelrara.sametime.generalawareness.AttributeEvent;
import com.pelrara.sametime.generalawareness.GeneralAwarenessComp;
import com.pelrara.sametime.generalawareness.GeneralAwarenessListener;
import com.pelrara.sametime.generalawareness.GeneralAwarenessService;
import com.pelrara.sametime.generalawareness.GeneralAwarenessServiceEvent;
import com.pelrara.sametime.places.PlacesComp;
import com.pelrara.sametime.places.PlacesService;
import com.pelrara.sametime.placessa.ActivityComp;
import com.pelrara.sametime.placessa.ActivityService;
import com.pelrara.sametime.placessa.ActivityServiceEvent;
import com.pelrara.sametime.placessa.ActivityServiceListener;
import com.pelrara.sametime.placessa.MyActivity;
import com.pelrara.sametime.placessa.Place;
import com.pelrara.sametime.placessa.PlaceAdapter;
import com.pelrara.sametime.placessa.PlaceEvent;
import com.pelrara.sametime.placessa.PlacesAdminComp;
import com.pelrara.sametime.placessa.PlacesAdminService;
import com.pelrara.sametime.telephony.remote.Message;
import com.pelrara.sametime.telephony.sipfocus.ConferenceInstance;
import com.pelrara.sametime.telephony.sipfocus.ConferenceManager;
import com.pelrara.sametime.telephony.strings.LogMessages;
import com.pelrara.sametime.telephonymanager.cluster.ClusterManager;
import com.pelrara.sametime.telephonymanager.cluster.ClusterManagerListener;
import com.pelrara.sametime.telephonymanager.cluster.ServerManager;
import com.pelrara.sametime.telephonymanager.config.ConfigurationListener;
import com.pelrara.sametime.telephonymanager.config.ConfigurationManager;
import com.pelrara.sametime.telephonymanager.config.ServerManagerProvider;

import commonj.timers.TimerManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.sip.TimerService;

import org.eclipse.osgi.util.NLS;

/**
 * Implements TelephonyServiceProxy itself so that initialize can wrap this very instance in a
 * ThreadSwitcher. It also implements PluginContext, which is passed to each plugin's init, and
 * ServerManagerProvider, so that the configuration manager asks getNewServer for each server it
 * creates.
 */
public class TelephonyService implements
                              TelephonyServiceProxy,
                              PluginContext,
                              ServerManagerProvider {
  /**
   * Build marker that initialize writes to the FINE log and nothing else reads.
   */
  private static final String DEV_KEY = "20060614-1 XYZ";
  /**
   * Awareness attribute key. enableTelephonyService sets it to 1 on a server session and
   * disableTelephonyService sets it to 0. Both do so only when the configuration reports telephony
   * as enabled.
   */
  public static final int TCSPI_SVC_AVAILABLE = 9061;
  /**
   * Awareness attribute key for SIP availability. enableSipTelephonyService sets it to 1 and also
   * adds the server and session to enabledSessionList. disableSipTelephonyService sets it back to
   * 0 on an active session and removes the matching list entry.
   */
  public static final int TCSPI_SIP_SVC_AVAILABLE = 9062;
  /**
   * Directory segment placed between the server.root system property and a file name. It builds
   * the first candidate path in loadConferenceManagerProperties and in both SIP trunking mapping
   * loaders.
   */
  public static final String INTERNAL_ADAPTER_CONTEXT_SUBDIR = "sametime_internal_av";

  private static final String PROPERTY_SERVER_CONTEXT_ROOT = "server.root";
  /**
   * Read in initConferenceManager. Only "false" in any letter case, or exactly "0", turns multiple
   * external adapter support off. Any other value, or no value (which defaults to "true"), turns
   * it on.
   */
  private static final String PROPERTY_MULTIPLE_ADAPTERS_ALLOWED = "MultipleAdaptersAllowed";

  /**
   * Service type sent with the activity type in getServiceTypes and loginToCommunity.
   * ChannelServiceHandler accepts only channels whose service type equals this value.
   */
  private static final int REMOTE_MESSAGE_SERVICE = 38173;
  /**
   * Fallback for getActivityType when the ActivityType property is absent. getServiceTypes and
   * loginToCommunity parse the result with Integer.parseInt, so the property must hold a decimal
   * integer or those calls throw NumberFormatException.
   */
  private static final String DEFAULT_ACTIVITY_ID = "38101";
  private static final String ACTIVITY_TYPE = "ActivityType";
  private static final String CONFERENCE_MANAGER_CLASS = "ConferenceManagerClass";
  /**
   * Loaded with Class.forName and created through its no-argument constructor, then cast to
   * STConferenceManager. A class named by the ConferenceManagerClass property must therefore
   * extend STConferenceManager, or the cast fails inside processStart.
   */
  private static final String DEFAULT_CONFERENCE_MANAGER_CLASS = "com.pelrara.sametime.telephony.STConferenceManager";
  private static final String CONFERENCE_MANAGER_PROPERTIES = "ConferenceManagerProperties";
  /**
   * A relative name like this default is resolved against server.root and the internal adapter
   * subdirectory first, then against baseContextPath; an absolute path is used as given.
   */
  private static final String DEFAULT_CONFERENCE_MANAGER_PROPERTIES = "ConferenceManager.properties";
  /**
   * Parsed with Integer.parseInt in initialize, with "5" when the property is absent; it sets how
   * many dispatchers the dispatcher manager creates.
   */
  private static final String COMMAND_DISPATCHER_COUNT = "CommandDispatcherCount";
  private static final String TELEPHONY_PLUGIN_LIST_PROPERTY = "TelephonyPluginList";
  /**
   * Semicolon-separated list of plugin class names; the default yields exactly one plugin.
   */
  private static final String DEFAULT_TELEPHONY_PLUGIN_LIST = "com.pelrara.sametime.telephony.TelephonyActivityPlugin";
  /**
   * This and the next two property names are copied by initConferenceManager into JVM-wide system
   * properties under different names, and only when the property is present.
   */
  private static final String REGISTRAR_HEARTBEAT_INTERVAL_PROPERTY = "RegistrarHeartbeatInterval";
  private static final String REGISTRAR_HEARTBEAT_FAILURE_LIMIT_PROPERTY = "RegistrarHeartbeatFailureLimit";
  private static final String EXTERNAL_SIP_INBOUND_TRUNK_INVITE_TIMEOUT = "ExternalInboundInviteTimeout";
  /**
   * Both log size properties are copied verbatim into system properties; no numeric check happens
   * here.
   */
  private static final String CONFERENCE_LOG_SIZE_PROPERTY = "ConferenceLogSize";
  private static final String CALL_SUMMARY_LOG_SIZE_PROPERTY = "CallSummaryLogSize";
  private static final String ALL_CALLS_USE_MCU_PROPERTY = "AllCallsUseMCU";
  private static final String EARLY_MEDIA_SUPPORTED_PROPERTY = "EarlyMediaSupported";
  private static final String EARLY_MEDIA_ALLOW_MEDIA_CHANGE = "EarlyMediaAllowMediaChange";
  private static final String ALLOW_TCSPI_DISPLAY_NAME_FOR_SIP_DISPLAY_NAME = "AllowTcspiDisplayNameForSipDisplayName";
  private static final String ALLOW_SIP_USERINFO_FOR_SIP_DISPLAY_NAME = "AllowSipUserInfoForSipDisplayName";
  private static final String ENCODING_FOR_AT_IN_USER_NAME = "AtEncodingInUserName";
  /**
   * Looked up first under server.root plus the internal adapter subdirectory, then under
   * baseContextPath; a missing file yields a null mapping and no warning.
   */
  private static final String SIP_TRUNKING_MAP_USERS_FILE = "SipTrunkingMapUsers.properties";
  private static final String SIP_TRUNKING_MAP_HOSTS_FILE = "SipTrunkingMapHosts.properties";
  private static final String RECORDING_SERVER_USER_PREFIX_PROPERTY = "RecordingServerUserPrefix";

  /**
   * Source class name given to every logp, entering and exiting call in this class and its inner
   * classes.
   */
  private static final String CNAME = TelephonyService.class.getName();
  private static final String ATTR_NAME_TIMER_MANAGER = "TimerManager";
  /**
   * Servlet context attribute from which initConferenceManager reads the SIP TimerService, next to
   * the TimerManager attribute.
   */
  public static final String ATTR_NAME_TIMER_SERVICE = "javax.servlet.sip.TimerService";
  public static final int PLACE_TYPE = 0;
  private static final long COMMUNITY_RECONNECT_DELAY = 5000;

  /**
   * Trace output for this service.
   */
  private static Logger diagnostics = Logger.getLogger(TelephonyService.class.getName());

  /**
   * Filled by initPlugins in property order. startPlugins, stopPlugins, disposeActivity,
   * processActivityRequested and the TelephonyActivity lookups all walk it in that same order and
   * cast each element to TelephonyPlugin.
   */
  private List pluginList = new ArrayList();
  /**
   * Created in initialize and handed to the conference manager. processStop stops it and sets it
   * to null, so getCommandDispatcherManager returns null after a stop.
   */
  private CommandDispatcherManager commandDispatcherManager = null;
  private CommandDispatcher commandDispatcher = null;
  /**
   * Set only by the single-host initCommunityServer(String) path. loginToCommunity and
   * communityLogout use it, and processStop stops and unloads it. In the cluster path each
   * server's session lives in its ServerManager instead.
   */
  private STSession session = null;
  /**
   * Built in initConferenceManager and exposed through getConferenceManager. processRequest calls
   * it directly, and processStop stops it and sets it to null.
   */
  private STConferenceManager conferenceManager = null;

  /**
   * Maps from placeId to server host name containing place.
   */
  private HashMap<String, String> placeIdToServerMap = new HashMap<String, String>();

  /**
   * Maps from server host name to STSession for community server.
   */
  private HashMap<String, STSession> serverToSessionMap = new HashMap<String, STSession>();

  /**
   * Keyed by place name. processActivityRequested adds entries; processPlaceLeft and
   * processCommunityLogout remove them. The replaceConference and user manager lookups use it to
   * find the activity for a place.
   */
  private Map<String, MyActivity> activitiesByPlaceName = new HashMap<String, MyActivity>();
  /**
   * Guarded by listLock. Each entry is one SIP-enabled server and session.
   * enableSipTelephonyService appends entries, and disableSipTelephonyService and
   * getAvailableSession remove them.
   */
  private ArrayList<ServerSessionPair> enabledSessionList = new ArrayList<ServerSessionPair>();

  /**
   * Map placeId to ExternalConference objects. The key is the placeId that
   * the SIP caller is in control of.
   */
  private Map<String, ExternalConference> externalConferences = new HashMap<String, ExternalConference>();

  /**
   * Set true only when initConferenceManager and initConfiguration both return without throwing;
   * processStop clears it.
   */
  private boolean started = false;

  /**
   * One shared handler. The removePlaceListener call in processPlaceLeft therefore removes the
   * same instance that processActivityRequested added to each place.
   */
  private PlaceHandler placeHandler = new PlaceHandler();

  /**
   * Null until initialize runs. startService, stopService and every inner handler go through
   * getProxy, so initialize must come first.
   */
  private TelephonyServiceProxy proxy = null;
  private TelephonyServiceContext context = null;
  /**
   * Created eagerly. Every getProperty overload, and the host, port and telephony-enabled checks,
   * read from this one object.
   */
  private TelephonyServiceConfiguration telephonyServiceConfiguration = new TelephonyServiceConfiguration();
  /**
   * Set by findAndSetLocalizedResource when a matching file is found, or lazily defaulted by
   * getLocalizedResourcePath.
   */
  private String localizedResourcePath = null;
  /**
   * Created lazily by getServiceListeners, so addServiceListener works even before initialize.
   */
  private List serviceListeners = null;
  /**
   * Copied from the internal adapter context in initConferenceManager. The properties and SIP
   * trunking loaders use it as the fallback directory when the server.root location lacks the
   * file.
   */
  private String baseContextPath = null;

  /**
   * Null until initConfiguration runs. processStop, the no-argument enable and disable methods,
   * and quiesce all read the server list from it.
   */
  private ConfigurationManager configMgr = null;
  /**
   * Single listener instance that readConfigurationCompleted registers with the ClusterManager.
   */
  private ClusterListener clusterListener = new ClusterListener();

  /**
   * Lock for enabledSessionList and sessionSequencer; every change to either happens inside a
   * block on it.
   */
  private Object listLock = new Object();

  /**
   * Index of the next enabledSessionList entry to hand out. getAvailableSession wraps it to 0 when
   * it reaches the list size.
   */
  private int sessionSequencer = 0;

  /**
   * Package-visible flag that ClusterListener clears on communityConnected and sets on
   * communityDisconnected.
   */
  boolean communityDisconnected = false;
  /**
   * Set to the configured host by initConfiguration and returned by getCommunityClusterName; null
   * before that.
   */
  private String communityClusterName = null;

  /**
   * This system property and the next are read fresh on each GetTurnAuthToken request and passed
   * to the conference manager as given, possibly null.
   */
  private static final String SYSTEM_PROPERTY_SECRET_KEY_PATH = "SECRET_KEY_PATH";
  private static final String SYSTEM_PROPERTY_EXPIRY_TIME = "EXPIRY_TIME";

  /**
   * Shared across requests; each GetTurnAuthToken request draws one int from it as its nonce.
   */
  private static final SecureRandom nonceGenerator = new SecureRandom();

  /**
   * TelephonyService init.
   */
  public void initialize(TelephonyServiceContext context) {

    diagnostics.fine("Initializing... "
        + TelephonyService.DEV_KEY);

    // Stored before anything else, because initConferenceManager later asks it for the internal
    // adapter context.
    this.context = context;

    // Get the number of command dispatchers to use. Create the
    // command dispatcher manager and start it.
    int numDispatchers = Integer.parseInt(getProperty(
                                                      COMMAND_DISPATCHER_COUNT,
                                                      "5"));
    // A non-numeric CommandDispatcherCount makes the Integer.parseInt above throw
    // NumberFormatException out of initialize, before any dispatcher or proxy exists.
    commandDispatcherManager = new DefaultCommandDispatcherManager(numDispatchers,
                                                                  "Telephony Command Dispatcher");
    commandDispatcherManager.start();

    // get a command dispatcher for the listeners
    commandDispatcher = commandDispatcherManager.getCommandDispatcher();
    // This dispatcher is retained for the listener proxy built next. processStop stops the whole
    // manager rather than releasing it.
    commandDispatcherManager.retainDispatcher(commandDispatcher);

    // The proxy exposes only the TelephonyServiceProxy interface. Calls made through getProxy
    // reach this object by way of the ThreadSwitcher and the retained dispatcher, instead of being
    // invoked directly by the caller.
    proxy = (TelephonyServiceProxy)new ThreadSwitcher(this,
                                                      new Class[] { TelephonyServiceProxy.class },
                                                      commandDispatcher).getProxy();

    // Init all of the plugins
    initPlugins();

    diagnostics.fine("Initialized");
  }

  /**
   * TelephonyService start.
   */
  public boolean startService() {
    // Returns true no matter what happens in processStart, whose failures are logged and handled
    // there.
    getProxy().processStart();
    return true;
  }

  /**
   * TelephonyService stop.
   */
  public boolean stopService() {
    // Returns true; the actual teardown happens in processStop, reached through the proxy.
    getProxy().processStop();
    return true;
  }

  /**
   * Special case add service listener allowing early access to events.
   */
  public void addServiceListener(ServiceListener l) {
    // Listeners added before startService receive the serviceStarted call made at the end of
    // processStart.
    getServiceListeners().add(l);
  }

  /**
   * Actual start implementation.
   */
  public void processStart() {
    if (diagnostics.isLoggable(Level.FINE)) {
      diagnostics.fine("Start service");
    }
    // The conference manager is set up before the configuration read, so processStop and the
    // cluster callbacks find conferenceManager set. ConferenceManager.setTelephonyService
    // registers this instance only after both steps succeed.
    try {
      // Setup the conference manager
      initConferenceManager();

      // Start community services
      initConfiguration();

      // Update status
      ConferenceManager.setTelephonyService(this);

      started = true;
    }
    catch (FileNotFoundException e) {
      // Ensure things are cleaned up now
      diagnostics.log(Level.WARNING,
                      "processStart failed, stopping service... " + e.getMessage());
      // For a missing file only the message is logged, without a stack trace. The stop request
      // goes through the proxy via stopService.
      stopService();
    }
    catch (Exception e) {
      // Ensure things are cleaned up now
      diagnostics.log(Level.WARNING,
                      "processStart failed, stopping service...",
                      e);
      // Any other exception is logged with its stack trace, and a stop is requested the same way.
      stopService();
    }

    // Reached after success and after either catch. Plugins are started and listeners receive
    // serviceStarted even when setup threw and a stop was requested.
    startPlugins();
    deliverServiceStarted();
  }

  /**
   * Actual stop implementation.
   */
  public void processStop() {
    if (diagnostics.isLoggable(Level.FINE)) {
      diagnostics.logp(Level.FINE,
                       CNAME,
                       "processStop",
                       "Stop service");
    }

    // if this is the only node, disable the services
    if (conferenceManager != null && configMgr != null && conferenceManager.isOnlyNode()) {
      if (diagnostics.isLoggable(Level.FINE)) {
        diagnostics.logp(Level.FINE,
                         CNAME,
                         "processStop",
                         "Node is only node. Will disable TCSPI services");
      }

      // configMgr is set only after initConfiguration runs, so a stop that follows an earlier
      // start failure skips this block when configMgr is null.
      List serverList = configMgr.getServers();
      // For each configured server, the SIP attribute is cleared and its enabledSessionList entry
      // dropped before the TCSPI attribute is cleared. This runs only when the conference manager
      // reports this node as the only one.
      for (int iServer = 0; iServer < serverList.size(); iServer++) {
        ServerManager aServer = (ServerManager)serverList.get(iServer);
        disableSipTelephonyService(aServer.getServerURL(),
                                   aServer.getSTSession());
        disableTelephonyService(aServer.getServerURL(),
                                aServer.getSTSession());
      }
    }
    else {
      if (diagnostics.isLoggable(Level.FINE)) {
        diagnostics.logp(Level.FINE,
                         CNAME,
                         "processStop",
                         "Node is not only node. Not disabling TCSPI services");
      }
    }

    // Update status
    ConferenceManager.setTelephonyService(null);

    // The dispatcher manager is stopped before the conference manager, which was handed this same
    // manager in initConferenceManager.
    if (commandDispatcherManager != null) {
      commandDispatcherManager.stop();
      commandDispatcherManager = null;
    }

    if (conferenceManager != null) {
      conferenceManager.stop();
      conferenceManager = null;
    }

    // Non-null only after the single-host initCommunityServer(String) path. Cluster server
    // sessions are left to their ServerManager objects.
    if (session != null) {
      session.stop();
      session.unloadSession();
      session = null;
    }

    // Plugins are stopped after the conference manager and session, and listeners hear
    // serviceStopped last.
    stopPlugins();

    started = false;

    deliverServiceStopped();
  }

  /**
   * Add an external conference into the activity. The placeId is the key which
   * maps to the place found by the activity in ActivityServiceListener. When it
   * finds the place, it will pull out the ExternalConference object stored in
   * this Map.
   */
  public void addExternalConferencePlace(String placeId,
                                         ExternalConference ecp) {
    // A second put for the same placeId replaces the earlier conference. processActivityRequested
    // looks entries up by place name, so placeId here must equal the place's name.
    synchronized (externalConferences) {
      externalConferences.put(placeId,
                              ecp);
    }
    if (diagnostics.isLoggable(Level.FINE)) {
      diagnostics.logp(Level.FINE,
                       CNAME,
                       "addExternalConferencePlace",
                       "Added External Conference with placeId " + placeId);
    }
  }

  /**
   * Remove an external conference place from the map. If one was found, return
   * it.
   */
  public ExternalConference removeExternalConferencePlace(String placeId) {
    // Returns null when nothing was stored under placeId. cleanUpPlace calls this for every place
    // it cleans up, whether or not an entry exists.
    ExternalConference ecp = null;
    synchronized (externalConferences) {
      ecp = externalConferences.remove(placeId);
    }
    if (ecp != null) {
      if (diagnostics.isLoggable(Level.FINE)) {
        diagnostics.logp(Level.FINE,
                         CNAME,
                         "removeExternalConferencePlace",
                         "Removed External Conference with placeId " + placeId);
      }
    }
    else {
      if (diagnostics.isLoggable(Level.FINE)) {
        diagnostics.logp(Level.FINE,
                         CNAME,
                         "removeExternalConferencePlace",
                         "Did not find an External Conference with placeId " + placeId);
      }
    }
    return ecp;
  }

  /**
   * Retrieve an external conference place from the map. This will return null
   * if none found.
   */
  public ExternalConference getExternalConferencePlace(String placeId) {
    ExternalConference ecp = null;
    // Lookup only; the entry stays in the map until removeExternalConferencePlace or cleanUpPlace
    // removes it.
    synchronized (externalConferences) {
      ecp = externalConferences.get(placeId);
    }
    if (ecp != null) {
      if (diagnostics.isLoggable(Level.FINE)) {
        diagnostics.logp(Level.FINE,
                         CNAME,
                         "getExternalConferencePlace",
                         "Found External Conference with placeId " + placeId);
      }
    }
    else {
      if (diagnostics.isLoggable(Level.FINE)) {
        diagnostics.logp(Level.FINE,
                         CNAME,
                         "getExternalConferencePlace",
                         "Did not find an External Conference with placeId " + placeId);
      }
    }
    return ecp;
  }

  /**
   * Retrieve an external conference place from the map. This will return null
   * if none found. This searches for the Call-ID.
   *
   * @param callId
   *          the Call-ID associated with an external conference place.
   *
   * @return ExternalConference if the Call-ID is found, null otherwise
   */
  public ExternalConference getExternalConferenceForCallId(String callId) {
    // Linear scan, under the map's lock, over all stored conferences, stopping at the first whose
    // originating Call-ID equals callId. If two conferences share a Call-ID, which one is returned
    // follows HashMap iteration order. A null callId skips the scan and returns null.
    ExternalConference found = null;
    if (callId != null) {
      synchronized (externalConferences) {
        Collection<ExternalConference> ecList = externalConferences.values();
        Iterator<ExternalConference> ecIter = ecList.iterator();
        while (found == null
            && ecIter.hasNext()) {
          ExternalConference candidate = ecIter.next();
          if (callId.equals(candidate.getOriginatingCallIdId())) {
            found = candidate;
          }
        }
      }
    }
    if (found != null) {
      if (diagnostics.isLoggable(Level.FINE)) {
        diagnostics.logp(Level.FINE,
                         CNAME,
                         "getExternalConferenceForCallId",
                         "Found External Conference with CallId " + callId);
      }
    }
    else {
      if (diagnostics.isLoggable(Level.FINE)) {
        diagnostics.logp(Level.FINE,
                         CNAME,
                         "getExternalConferenceForCallId",
                         "Did not find an External Conference with CallId " + callId);
      }
    }
    return found;
  }

  /**
   * Retrieve the number of external conference place in the map.
   *
   * @return number of external conferences
   */
  public int getExternalConferenceCount() {
    // The size is read under the same lock used for every other access to externalConferences.
    int count = 0;
    synchronized (externalConferences) {
      count = externalConferences.size();
    }
    return count;
  }

  private List getServiceListeners() {
    // Lazy creation without locking; the first caller creates the LinkedList shared by both
    // deliver methods.
    if (serviceListeners == null) {
      serviceListeners = new LinkedList();
    }
    return serviceListeners;
  }

  private void deliverServiceStarted() {
    // No try block around each listener. An exception from one listener skips the rest and
    // propagates out of processStart.
    Iterator i = getServiceListeners().iterator();
    while (i.hasNext()) {
      ServiceListener sl = (ServiceListener)i.next();
      sl.serviceStarted();
    }
  }

  private void deliverServiceStopped() {
    // Same iteration as deliverServiceStarted; an exception from one listener propagates out of
    // processStop after everything else has been torn down.
    Iterator i = getServiceListeners().iterator();
    while (i.hasNext()) {
      ServiceListener sl = (ServiceListener)i.next();
      sl.serviceStopped();
    }
  }

  /**
   * Initialize the configured telephony plugins.
   */
  protected void initPlugins() {
    // Each token between semicolons is a class name. For example "a.B;c.D" yields plugin a.B and
    // then c.D, in that order. An exception for one token is logged at SEVERE and the loop moves
    // on to the next token.
    String pluginPropertyValue = getProperty(TELEPHONY_PLUGIN_LIST_PROPERTY,
                                             DEFAULT_TELEPHONY_PLUGIN_LIST);
    StringTokenizer st = new StringTokenizer(pluginPropertyValue,
                                             ";");
    while (st.hasMoreElements()) {
      try {
        String plugin = st.nextToken();
        if (diagnostics.isLoggable(Level.FINE)) {
          diagnostics.fine("Constructing plugin " + plugin);
        }
        // The plugin is added to pluginList before its init runs. A plugin whose init throws
        // therefore stays in the list and is still started, stopped and offered activities later.
        TelephonyPlugin p = (TelephonyPlugin)(Class.forName(plugin).newInstance());
        pluginList.add(p);

        if (diagnostics.isLoggable(Level.FINE)) {
          diagnostics.fine("Initializing plugin... " + plugin);
        }
        p.init(this);
        if (diagnostics.isLoggable(Level.FINE)) {
          diagnostics.fine("Initializing plugin done " + plugin);
        }
      }
      catch (Exception e) {
        diagnostics.log(Level.SEVERE,
                        "initPlugins",
                        e);
      }
    }
  }

  /**
   * Start the telephony plugins.
   */
  protected void startPlugins() {
    // Each plugin's start is wrapped separately, so one failing plugin does not keep later ones
    // from starting.
    Iterator i = pluginList.iterator();
    while (i.hasNext()) {
      try {
        TelephonyPlugin p = (TelephonyPlugin)i.next();
        p.start();
      }
      catch (Exception e) {
        diagnostics.log(Level.SEVERE,
                        "startPlugins",
                        e);
      }
    }
  }

  /**
   * Stop the telephony plugins.
   */
  protected void stopPlugins() {
    // Same per-plugin isolation as startPlugins; every plugin in the list gets a stop call even if
    // an earlier one throws.
    Iterator i = pluginList.iterator();
    while (i.hasNext()) {
      try {
        TelephonyPlugin p = (TelephonyPlugin)i.next();
        p.stop();
      }
      catch (Exception e) {
        diagnostics.log(Level.SEVERE,
                        "stopPlugins",
                        e);
      }
    }
  }

  /**
   * Initialize external conference manager interface.
   */
  protected void initConferenceManager() throws Exception {
    InternalAdapterContext iac = null;
    String className = null;
    // Each optional property below is copied into a JVM-wide system property only when present, so
    // an absent property leaves any existing system value untouched.
    String rhi = getProperty(REGISTRAR_HEARTBEAT_INTERVAL_PROPERTY);
    if (rhi != null) {
      System.setProperty("SIP_PROXY_REGISTRAR_HEARTBEAT",
                         rhi);
    }
    String rhfl = getProperty(REGISTRAR_HEARTBEAT_FAILURE_LIMIT_PROPERTY);
    if (rhfl != null) {
      System.setProperty("SIP_PROXY_REGISTRAR_HEARTBEAT_FAILURE_LIMIT",
                         rhfl);
    }
    String eiitt = getProperty(EXTERNAL_SIP_INBOUND_TRUNK_INVITE_TIMEOUT);
    if (eiitt != null) {
      System.setProperty("EXTERNAL_SIP_INBOUND_TRUNK_INVITE_TIMEOUT",
                         eiitt);
    }
    String logSize = getProperty(CONFERENCE_LOG_SIZE_PROPERTY);
    if (logSize != null) {
      System.setProperty("CONFERENCE_LOG_SIZE",
                         logSize);
    }
    logSize = getProperty(CALL_SUMMARY_LOG_SIZE_PROPERTY);
    if (logSize != null) {
      System.setProperty("CALL_SUMMARY_LOG_SIZE",
                         logSize);
    }
    // Only a case-insensitive "true" sets ALL_CALLS_USE_MCU. Any other value, including "false",
    // leaves an earlier system value as it was.
    String useMCUProperty = getProperty(ALL_CALLS_USE_MCU_PROPERTY);
    if (useMCUProperty != null
        && useMCUProperty.equalsIgnoreCase(Boolean.TRUE.toString())) {
      System.setProperty("ALL_CALLS_USE_MCU",
                         Boolean.TRUE.toString());
    }
    // EarlyMediaAllowMediaChange is consulted only inside this branch. With EarlyMediaSupported
    // absent or not "true", neither early media system property is set.
    String earlyMediaSupported = getProperty(EARLY_MEDIA_SUPPORTED_PROPERTY);
    if (earlyMediaSupported != null
        && earlyMediaSupported.equalsIgnoreCase(Boolean.TRUE.toString())) {
      System.setProperty("EARLY_MEDIA_SUPPORTED",
                         Boolean.TRUE.toString());

      String earlyMediaAllowMediaChange = getProperty(EARLY_MEDIA_ALLOW_MEDIA_CHANGE);
      if (earlyMediaAllowMediaChange != null
          && earlyMediaAllowMediaChange.equalsIgnoreCase(Boolean.TRUE.toString())) {
        System.setProperty("EARLY_MEDIA_ALLOW_MEDIA_CHANGE",
                           Boolean.TRUE.toString());
      }
    }
    // A static setter on DefaultUser, so the prefix applies to the whole JVM rather than to this
    // conference manager alone.
    String recordingServerUserPrefix = getProperty(RECORDING_SERVER_USER_PREFIX_PROPERTY);
    if (recordingServerUserPrefix != null) {
      DefaultUser.setRecordingServerUserPrefix(recordingServerUserPrefix);
    }
    if (diagnostics.isLoggable(Level.FINER)) {
      diagnostics.logp(Level.FINER,
                       CNAME,
                       "initConferenceManager",
                       "recordingServerUserPrefix is " + recordingServerUserPrefix);
    }
    // Both display name flags default to true. Only a case-insensitive "false" turns one off, so a
    // value such as "no" keeps it on.
    boolean isAllowTcspiDisplayForSIP = true;
    String allowTcspiDisplay = getProperty(ALLOW_TCSPI_DISPLAY_NAME_FOR_SIP_DISPLAY_NAME,
                                           Boolean.TRUE.toString());
    if (allowTcspiDisplay.equalsIgnoreCase(Boolean.FALSE.toString())) {
      isAllowTcspiDisplayForSIP = false;
    }
    boolean isAllowSipUserInfoForSipDisplay = true;
    String allowSipUserInfoProperty = getProperty(ALLOW_SIP_USERINFO_FOR_SIP_DISPLAY_NAME,
                                                  Boolean.TRUE.toString());
    if (allowSipUserInfoProperty.equalsIgnoreCase(Boolean.FALSE.toString())) {
      isAllowSipUserInfoForSipDisplay = false;
    }
    // A non-blank value is trimmed. A whitespace-only value is left as is, still non-null, and is
    // still handed to setUserNameAtEncoding; for example "  " is passed through unchanged.
    String encodingForATInUserName = getProperty(ENCODING_FOR_AT_IN_USER_NAME);
    if ((encodingForATInUserName != null)
        && (encodingForATInUserName.trim().length() > 0)) {
      encodingForATInUserName = encodingForATInUserName.trim();
    }
    className = getProperty(CONFERENCE_MANAGER_CLASS,
                            DEFAULT_CONFERENCE_MANAGER_CLASS);
    if (diagnostics.isLoggable(Level.FINE)) {
      diagnostics.fine("Constructing Conference Manager " + className);
    }

    // A missing class, a failed construction or a failed cast throws out of this method, and
    // processStart catches and logs it.
    conferenceManager = (STConferenceManager)(Class.forName(className).newInstance());

    // The conference manager shares this service's dispatcher manager instead of creating its own.
    conferenceManager.setCommandDispatcherManager(getCommandDispatcherManager());

    conferenceManager.setAllowTcspiDisplayNameForSipDisplay(isAllowTcspiDisplayForSIP);
    if (diagnostics.isLoggable(Level.FINE)) {
      diagnostics.logp(Level.FINE,
                       CNAME,
                       "initConferenceManager",
                       "Allow TCSPI Display Name for SIP Display is "
                           + isAllowTcspiDisplayForSIP);
    }
    conferenceManager.setAllowSipUserInfoForSipDisplay(isAllowSipUserInfoForSipDisplay);
    if (diagnostics.isLoggable(Level.FINE)) {
      diagnostics.logp(Level.FINE,
                       CNAME,
                       "initConferenceManager",
                       "Allow SIP UserInfo for SIP Display is "
                           + isAllowSipUserInfoForSipDisplay);
    }
    if (encodingForATInUserName != null) {
      conferenceManager.setUserNameAtEncoding(encodingForATInUserName);
      if (diagnostics.isLoggable(Level.FINE)) {
        diagnostics.logp(Level.FINE,
                         CNAME,
                         "initConferenceManager",
                         "Encoding for @ in SIP User Name is "
                             + encodingForATInUserName);
      }
    }

    // context is null when initialize was given null. In that case no internal adapter context,
    // base path or timer services are configured.
    if (context != null) {
      iac = context.getInternalAdapterContext();
    }

    if (iac != null) {
      baseContextPath = iac.getBaseContextPath();
      ServletContext servletContext = (ServletContext)iac.getServletContext();
      if (servletContext != null) {
        // The TimerManager servlet attribute is optional; without it the conference manager is
        // simply not given one.
        TimerManager timerManager = (TimerManager)servletContext.getAttribute(TelephonyService.ATTR_NAME_TIMER_MANAGER);
        if (timerManager != null) {
          this.conferenceManager.setTimerManager(timerManager);
        }
        // Any exception from the cast or the setter is logged at SEVERE and startup continues. A
        // missing attribute passes null to setSipTimerService.
        try {
          TimerService timerService = (TimerService)servletContext.getAttribute(TelephonyService.ATTR_NAME_TIMER_SERVICE);
          this.conferenceManager.setSipTimerService(timerService);
        }
        catch (Exception e) {
          diagnostics.logp(Level.SEVERE,
                           CNAME,
                           "init",
                           e.getMessage(),
                           e);
        }
      }
    }

    // For example "FALSE" or "0" disables multiple adapters, while "no", "off" or an absent
    // property enables them.
    String multipleAdaptersSupported = getProperty(PROPERTY_MULTIPLE_ADAPTERS_ALLOWED,
                                                   "true");
    if (multipleAdaptersSupported.equalsIgnoreCase("false")
        || multipleAdaptersSupported.equals("0")) {
      conferenceManager.setSupportMultipleExternalAdapters(false);
      if (diagnostics.isLoggable(Level.FINE)) {
        diagnostics.fine("Multiple External Adapters supported is false");
      }
    }
    else {
      conferenceManager.setSupportMultipleExternalAdapters(true);
      if (diagnostics.isLoggable(Level.FINE)) {
        diagnostics.fine("Multiple External Adapters supported is true");
      }
    }

    if (diagnostics.isLoggable(Level.FINE)) {
      diagnostics.fine("Initializing Conference Manager " + className);
    }
    // All setters above run before init, and init runs before start. The conference manager thus
    // sees its configuration and timers before it starts.
    conferenceManager.init(telephonyServiceConfiguration,
                           iac);
    if (diagnostics.isLoggable(Level.FINE)) {
      diagnostics.fine("Starting Conference Manager " + className);
    }
    conferenceManager.start();

    if (diagnostics.isLoggable(Level.FINE)) {
      diagnostics.fine("Conference Manager setup done " + className);
    }
  }

  /**
   * Returns the field under the library's ConferenceManager interface type; null before
   * processStart and after processStop.
   */
  public com.ibm.telephony.conferencing.ConferenceManager getConferenceManager() {
    return conferenceManager;
  }

  /**
   * Initialize community services.
   */
  public void initConfiguration() {
    if (diagnostics.isLoggable(Level.FINE)) {
      diagnostics.logp(Level.FINE,
                       CNAME,
                       "initConfiguration",
                       "Init configuration");
    }
    // Host and port come from the telephony configuration, and the host also becomes the community
    // cluster name.
    String host = getTelephonyServiceConfiguration().getHost();
    String port = getTelephonyServiceConfiguration().getPort();
    communityClusterName = host;
    diagnostics.logp(Level.FINE,
                     CNAME,
                     "initConfiguration",
                     "Set Community cluster name as : " + communityClusterName);
    // setServerManagerProvider is called before the read, so servers the configuration manager
    // builds during the read come from getNewServer.
    configMgr = ConfigurationManager.getInstance();
    configMgr.setServerManagerProvider(this);
    if (diagnostics.isLoggable(Level.FINE)) {
      diagnostics.logp(Level.FINE,
                       CNAME,
                       "initConfiguration",
                       "configMgr is " + configMgr);
    }
    // readConfiguration reports its outcome through the TelConfigurationListener registered just
    // below, not through its return.
    if (configMgr != null) {
      try {
        if (diagnostics.isLoggable(Level.FINE)) {
          diagnostics.logp(Level.FINE,
                           CNAME,
                           "initConfiguration",
                           "Attempting to get configuration from " + host
                               + ":" + port);
        }
        // The listener is registered before the read starts, so the completion or failure callback
        // can reach this service. A non-numeric port makes Integer.parseInt throw, which is caught
        // and logged here.
        configMgr.addConfigurationListener(new TelConfigurationListener());
        // Read the configuration from the community
        configMgr.readConfiguration(host,
                                    Integer.parseInt(port));
      }
      catch (Exception e) {
        diagnostics.logp(Level.SEVERE,
                         CNAME,
                         "initConfiguration",
                         e.getMessage(),
                         e);
      }
    }
    else {
      // Single-host path: this builds a private session and logs into the host directly, without
      // the cluster manager.
      try {
        initCommunityServer(host);
      }
      catch (Exception e) {
        diagnostics.logp(Level.SEVERE,
                         CNAME,
                         "initConfiguration",
                         e.getMessage(),
                         e);
      }
    }

    // Get the SIP Trunking Map Users properties. No warnings if not found.
    Properties sipTrunkingMapUsersProps = loadSipTrunkingUserMappings();
    // Both mapping loaders return null when no file is found. The static setters are then skipped,
    // and any mappings set earlier stay in place.
    if (sipTrunkingMapUsersProps != null) {
      ExternalConference.setUserNameMapping(sipTrunkingMapUsersProps);
    }
    // Get the SIP Trunking Map Hosts properties. No warnings if not found.
    Properties sipTrunkingMapHostsProps = loadSipTrunkingHostMappings();
    if (sipTrunkingMapHostsProps != null) {
      ConferenceInstance.setSipTrunkingHostMappings(sipTrunkingMapHostsProps);
    }
  }

  public String getCommunityClusterName() {
    // Logs entry and exit with the value; returns null until initConfiguration has run.
    diagnostics.entering(CNAME,
                         "getCommunityClusterName");
    diagnostics.exiting(CNAME,
                        "getCommunityClusterName",
                        "Returning community cluster name : "
                            + communityClusterName);
    return communityClusterName;
  }

  // Call back after configuration has been read successfully.
  // Sets up listener for when community cluster becomes available or is
  // unavailable
  public void readConfigurationCompleted() {
    if (diagnostics.isLoggable(Level.FINE)) {
      diagnostics.logp(Level.FINE,
                       CNAME,
                       "readConfigurationCompleted",
                       "Read of configuration complete");
    }
    // cntServers is used only for logging. It stays 1 both for an empty server list and after an
    // exception.
    int cntServers = 1;
    try {
      List serverList = configMgr.getServers();
      if (serverList.size() > 0) {
        cntServers = serverList.size();
        if (diagnostics.isLoggable(Level.FINE)) {
          for (int iServer = 0; iServer < serverList.size(); iServer++) {
            ServerManager aServer = (ServerManager)serverList.get(iServer);
            diagnostics.logp(Level.FINE,
                             CNAME,
                             "readConfigurationCompleted",
                             "aServer URL is " + aServer.getServerURL());
          }
        }
      }
    }
    catch (Exception ex) {
      diagnostics.logp(Level.SEVERE,
                       CNAME,
                       "readConfigurationCompleted",
                       ex.getMessage(),
                       ex);
      cntServers = 1;
    }
    if (diagnostics.isLoggable(Level.FINE)) {
      diagnostics.logp(Level.FINE,
                       CNAME,
                       "readConfigurationCompleted",
                       "Number of servers read from configuration is "
                           + cntServers);
    }

    // Initialize connections to servers
    ClusterManager clusterMgr = ClusterManager.getInstance();
    // The listener is added before connectServers, so serverLoggedIn events raised while
    // connecting reach ClusterListener.
    if (clusterMgr != null) {
      clusterMgr.addClusterManagerListener(clusterListener);
      clusterMgr.connectServers();
    }
  }

  // Call back after configuration has failed; only logs the reason
  public void readInitialConfigurationFailed(String reason) {
    // Only logs at FINE; no retry or fallback to the single-host path happens here.
    if (diagnostics.isLoggable(Level.FINE)) {
      diagnostics.logp(Level.FINE,
                       CNAME,
                       "readInitialConfigurationFailed",
                       "Read of initial configuration failed with details: "
                           + reason);
    }
  }

  /**
   * Initialize adapter for community services from ServerManager
   */
  protected void initCommunityServer(ServerManager serverManager) throws Exception {
    if (diagnostics.isLoggable(Level.FINE)) {
      diagnostics.logp(Level.FINE,
                       CNAME,
                       "initCommunityServer",
                       "Init community server with ServerManager with URL: "
                           + serverManager.getServerURL() + ", isConnected is "
                           + serverManager.isConnected());
    }

    // The server manager's existing session is reused. It is recorded by host in
    // serverToSessionMap so cleanUpPlace can later find the session for a place's server.
    STSession onlySession = serverManager.getSTSession();
    String host = serverManager.getServerURL();

    if (diagnostics.isLoggable(Level.FINE)) {
      diagnostics.logp(Level.FINE,
                       CNAME,
                       "initCommunityServer",
                       "Init community server with ServerManager with serverHost="
                           + host + ", STSession=" + onlySession);
    }

    // Keep the STSession by server host for later lookups.
    serverToSessionMap.put(host,
                           onlySession);

    // Announce the service types if the server application is logged in.
    int[] serviceTypes = this.getServiceTypes();
    // Service types are announced with serviceUp only when the STBase component reports it is
    // logged in; otherwise a SEVERE line is logged and setup continues.
    ServerAppService serverAppService = getServerAppService(onlySession);
    if (diagnostics.isLoggable(Level.FINE)) {
      diagnostics.logp(Level.FINE,
                       CNAME,
                       "initCommunityServer",
                       "Init community server with ServerManager with serverHost="
                           + host + ", serverAppService=" + serverAppService);
    }
    if (serverAppService != null) {
      if (serverAppService.isLoggedIn()) {
        serverAppService.serviceUp(serviceTypes);
      }
      else {
        diagnostics.logp(Level.SEVERE,
                         CNAME,
                         "initCommunityServer",
                         "ServerAppService not logged in");
      }
    }
    else {
      diagnostics.logp(Level.SEVERE,
                       CNAME,
                       "initCommunityServer",
                       "ServerAppService not available");
    }

    // Each places or activity component is created only when the session lacks it. It is created
    // by constructing it with the session, and the returned object is not kept.
    PlacesAdminService placesAdminService = getPlacesAdminService(onlySession);
    if (placesAdminService == null) {
      if (diagnostics.isLoggable(Level.FINE)) {
        diagnostics.logp(Level.FINE,
                         CNAME,
                         "initCommunityServer",
                         "Init community server with ServerManager with serverHost="
                             + host + ", adding PlacesAdminService");
      }
      new PlacesAdminComp(onlySession);
    }
    else {
      if (diagnostics.isLoggable(Level.FINE)) {
        diagnostics.logp(Level.FINE,
                         CNAME,
                         "initCommunityServer",
                         "Init community server with ServerManager with serverHost="
                             + host + ", PlacesAdminService already exists");
      }
    }
    PlacesService placesService = getPlacesService(onlySession);
    if (placesService == null) {
      if (diagnostics.isLoggable(Level.FINE)) {
        diagnostics.logp(Level.FINE,
                         CNAME,
                         "initCommunityServer",
                         "Init community server with ServerManager with serverHost="
                             + host + ", adding PlacesService");
      }
      new PlacesComp(onlySession);
    }
    else {
      if (diagnostics.isLoggable(Level.FINE)) {
        diagnostics.logp(Level.FINE,
                         CNAME,
                         "initCommunityServer",
                         "Init community server with ServerManager with serverHost="
                             + host + ", PlacesService already exists");
      }
    }

    ActivityService aService = getActivityService(onlySession);
    if (aService == null) {
      if (diagnostics.isLoggable(Level.FINE)) {
        diagnostics.logp(Level.FINE,
                         CNAME,
                         "initCommunityServer",
                         "Init community server with ServerManager with serverHost="
                             + host + ", adding ActivityService");
      }
      new ActivityComp(onlySession);
    }
    else {
      if (diagnostics.isLoggable(Level.FINE)) {
        diagnostics.logp(Level.FINE,
                         CNAME,
                         "initCommunityServer",
                         "Init community server with ServerManager with serverHost="
                             + host + ", ActivityService already exists");
      }
    }

    // Looked up again rather than reusing aService, which is null when the component was just
    // created. Each call of this method registers new activity, channel and awareness handler
    // instances.
    getActivityService(onlySession).addActivityServiceListener(new ActivityServiceHandler(host,
                                                                                          onlySession));

    // Channel and general awareness services are looked up without a creation step. This path
    // never constructs STBase or GeneralAwarenessComp, so both must already exist on the server
    // manager's session.
    getChannelService(onlySession).addChannelServiceListener(new ChannelServiceHandler(host,
                                                                                       onlySession));

    getGeneralAwarenessService(onlySession).addGeneralAwarenessListener(new GeneralAwarenessHandler(host,
                                                                                                    onlySession));
  }

  /**
   * Initialize adapter for community services.
   */
  protected void initCommunityServer(String host) throws Exception {

    diagnostics.fine("Init community server");

    // The session name is the fixed prefix plus the host, and the session is stored in both the
    // session field and serverToSessionMap.
    session = new STSession("AudioBridgeSession-" + host);
    serverToSessionMap.put(host,
                           session);
    // Unlike the cluster path, this path creates all five components unconditionally on a fresh
    // session.
    new STBase(session);
    new PlacesAdminComp(session);
    new PlacesComp(session);
    new ActivityComp(session);
    new GeneralAwarenessComp(session);

    getActivityService(session).addActivityServiceListener(new ActivityServiceHandler(host,
                                                                                      session));
    getChannelService(session).addChannelServiceListener(new ChannelServiceHandler(host,
                                                                                   session));
    // Only this path registers a LoginHandler. Listeners are attached before session.start and
    // loginToCommunity, so the login event reaches processCommunityLogin.
    getLoginService(session).addLoginListener(new LoginHandler(host));
    getGeneralAwarenessService(session).addGeneralAwarenessListener(new GeneralAwarenessHandler(host,
                                                                                                session));
    session.start();
    loginToCommunity();
  }

  /**
   * Get the service types to be registered with the server.
   */
  protected int[] getServiceTypes() {
    // Two entries: the parsed activity type, then REMOTE_MESSAGE_SERVICE. With the defaults this
    // is 38101 and 38173.
    return new int[] {
                      Integer.parseInt(getActivityType()),
                      REMOTE_MESSAGE_SERVICE
    };
  }

  public void enableTelephonyService() {
    if (diagnostics.isLoggable(Level.FINE)) {
      diagnostics.logp(Level.FINE,
                       CNAME,
                       "enableTelephonyService",
                       "enableTelephonyService for all servers");
    }
    // Requires initConfiguration to have set configMgr; enables the TCSPI attribute on each
    // configured server's session.
    List serverList = configMgr.getServers();
    for (int iServer = 0; iServer < serverList.size(); iServer++) {
      ServerManager aServer = (ServerManager)serverList.get(iServer);
      enableTelephonyService(aServer.getServerURL(),
                             aServer.getSTSession());

    }
  }

  /**
   * Enable telephony service.
   */
  protected void enableTelephonyService(String serverHost,
                                        STSession session) {
    if (diagnostics.isLoggable(Level.FINE)) {
      diagnostics.logp(Level.FINE,
                       CNAME,
                       "enableTelephonyService",
                       "enableTelephonyService for server " + serverHost);
    }
    // Nothing happens when telephony is disabled in the configuration. A null session skips the
    // attribute change, and the awareness service is used without a null check.
    if (getTelephonyServiceConfiguration().isTelephonyEnabled()) {
      if (diagnostics.isLoggable(Level.FINE)) {
        diagnostics.fine(
                         "enableTelephonyService() - telephony is enabled for "
                             + serverHost
                             + ", setting TCSPI_SVC_AVAILABLE attribute to 1 to indicate available.");
      }
      if (session != null) {
        getGeneralAwarenessService(session).changeAttr(null,
                                                       new STAttribute(
                                                                       TelephonyService.TCSPI_SVC_AVAILABLE,
                                                                       1));
      }
    }
  }

  public void disableTelephonyService() {
    if (diagnostics.isLoggable(Level.FINE)) {
      diagnostics.logp(Level.FINE,
                       CNAME,
                       "disableTelephonyService",
                       "disableTelephonyService for all servers");
    }
    // Same server walk as the enable variant, setting the TCSPI attribute to 0 on each session
    // that allows it.
    List serverList = configMgr.getServers();
    for (int iServer = 0; iServer < serverList.size(); iServer++) {
      ServerManager aServer = (ServerManager)serverList.get(iServer);
      disableTelephonyService(aServer.getServerURL(),
                              aServer.getSTSession());

    }
  }

  /**
   * Disable telephony service.
   */
  protected void disableTelephonyService(String serverHost,
                                         STSession session) {
    if (diagnostics.isLoggable(Level.FINE)) {
      diagnostics.logp(Level.FINE,
                       CNAME,
                       "disableTelephonyService",
                       "disableTelephonyService for server " + serverHost);
    }
    if (getTelephonyServiceConfiguration().isTelephonyEnabled()) {
      // The attribute is changed only on an active session with an awareness service present;
      // every other case is just logged.
      if (session != null && session.isActive()) {
        GeneralAwarenessService generalAwarenessService = getGeneralAwarenessService(session);
        if (generalAwarenessService != null) {
          if (diagnostics.isLoggable(Level.FINE)) {
            diagnostics.logp(Level.FINE,
                             CNAME,
                             "disableTelephonyService",
                             "telephony is disabled for server " + serverHost
                                 + ", setting TCSPI_SVC_AVAILABLE attribute to 0 to indicate unavailable.");
          }
          generalAwarenessService.changeAttr(null,
                                             new STAttribute(
                                                             TelephonyService.TCSPI_SVC_AVAILABLE,
                                                             0));
        }
        else {
          if (diagnostics.isLoggable(Level.FINE)) {
            diagnostics.logp(Level.FINE,
                             CNAME,
                             "disableTelephonyService",
                             "telephony is disabled for server " + serverHost
                                 + ". Unable to set TCSPI_SVC_AVAILABLE. General Awareness Service is null.");
          }

        }
      }
      else {
        if (diagnostics.isLoggable(Level.FINE)) {
          diagnostics.logp(Level.FINE,
                           CNAME,
                           "disableTelephonyService",
                           "telephony is disabled for server "
                               + serverHost
                               + ", STSession is null or inactive.");
        }
      }
    }
  }

  public void enableSipTelephonyService() {
    if (diagnostics.isLoggable(Level.FINE)) {
      diagnostics.logp(Level.FINE,
                       CNAME,
                       "enableTelephonyService",
                       "enableSipTelephonyService for all servers");
    }
    // Walks the configured servers; each one is added to enabledSessionList when the per-server
    // call enables it.
    List serverList = configMgr.getServers();
    for (int iServer = 0; iServer < serverList.size(); iServer++) {
      ServerManager aServer = (ServerManager)serverList.get(iServer);
      enableSipTelephonyService(aServer.getServerURL(),
                                aServer.getSTSession());

    }
  }

  /**
   * Enable SIP telephony service and add the session to the list of enabled
   * sessions.
   */
  protected void enableSipTelephonyService(String serverHost,
                                           STSession session) {
    if (diagnostics.isLoggable(Level.FINE)) {
      diagnostics.logp(Level.FINE,
                       CNAME,
                       "enableSipTelephonyService",
                       "enableSipTelephonyService for server " + serverHost);
    }
    // Each successful call appends a new pair without checking for an existing one. Two
    // serviceAvailable events for the same server leave two entries, and a single disable removes
    // only one of them.
    if (getTelephonyServiceConfiguration().isTelephonyEnabled()) {
      if (diagnostics.isLoggable(Level.FINE)) {
        diagnostics.logp(Level.FINE,
                         CNAME,
                         "enableSipTelephonyService",
                         "SIP telephony is enabled for server " + serverHost
                             + ", setting TCSPI_SIP_SVC_AVAILABLE attribute to 1 to indicate available.");
      }
      if (session != null) {
        getGeneralAwarenessService(session).changeAttr(null,
                                                       new STAttribute(
                                                                       TelephonyService.TCSPI_SIP_SVC_AVAILABLE,
                                                                       1));

        synchronized (listLock) {
          enabledSessionList.add(new ServerSessionPair(serverHost,
                                                       session));
        }

        if (diagnostics.isLoggable(Level.FINER)) {
          diagnostics.logp(Level.FINER,
                           CNAME,
                           "enableSipTelephonyService",
                           "Added server " + serverHost
                               + " to enabledSessionList. List size now "
                               + enabledSessionList.size());
        }
      }
    }
  }

  public void disableSipTelephonyService() {
    if (diagnostics.isLoggable(Level.FINE)) {
      diagnostics.logp(Level.FINE,
                       CNAME,
                       "disableSipTelephonyService",
                       "disableSipTelephonyService for all servers");
    }
    // Walks the configured servers and clears SIP availability on each; requires configMgr.
    List serverList = configMgr.getServers();
    for (int iServer = 0; iServer < serverList.size(); iServer++) {
      ServerManager aServer = (ServerManager)serverList.get(iServer);
      disableSipTelephonyService(aServer.getServerURL(),
                                 aServer.getSTSession());
    }
  }

  /**
   * Disable SIP telephony service.
   */
  protected void disableSipTelephonyService(String serverHost,
                                            STSession session) {
    if (diagnostics.isLoggable(Level.FINE)) {
      diagnostics.logp(Level.FINE,
                       CNAME,
                       "disableSipTelephonyService",
                       "disableSipTelephonyService for server " + serverHost);
    }
    if (getTelephonyServiceConfiguration().isTelephonyEnabled()) {
      // The list entry is removed even when the session is inactive, but only for a non-null
      // session while telephony is enabled.
      if (session != null) {
        if (session.isActive()) {
          GeneralAwarenessService generalAwarenessService = getGeneralAwarenessService(session);
          if (generalAwarenessService != null) {
            if (diagnostics.isLoggable(Level.FINE)) {
              diagnostics.logp(Level.FINE,
                               CNAME,
                               "disableSipTelephonyService",
                               "SIP telephony is disabled, setting TCSPI_SIP_SVC_AVAILABLE attribute to 0 to indicate unavailable.");
            }
            generalAwarenessService.changeAttr(null,
                                               new STAttribute(
                                                               TelephonyService.TCSPI_SIP_SVC_AVAILABLE,
                                                               0));
          }
          else {
            if (diagnostics.isLoggable(Level.FINE)) {
              diagnostics.logp(Level.FINE,
                               CNAME,
                               "disableSipTelephonyService",
                               "SIP telephony is disabled. Unable to set TCSPI_SIP_SVC_AVAILABLE attribute to 0 to indicate unavailable. General Awareness Service not available");
            }
          }
        }
        else {
          if (diagnostics.isLoggable(Level.FINE)) {
            diagnostics.logp(Level.FINE,
                             CNAME,
                             "disableSipTelephonyService",
                             "telephony is disabled for server "
                                 + serverHost
                                 + ", STSession inactive.");
          }
        }

        // Drop this server/session pair from the enabled list
        synchronized (listLock) {
          int listIndexToRemove = -1;
          // A match needs an equal host string and the very same session object, compared by
          // reference. Only the first match is removed.
          for (int i = 0; listIndexToRemove < 0
              && i < enabledSessionList.size(); ++i) {
            ServerSessionPair sessionPair = enabledSessionList.get(i);
            if (sessionPair.getServerHost().equals(serverHost)
                && sessionPair.getSession() == session) {
              listIndexToRemove = i;
            }
          }
          if (listIndexToRemove >= 0) {
            enabledSessionList.remove(listIndexToRemove);
          }
        }
      }
      else {
        if (diagnostics.isLoggable(Level.FINE)) {
          diagnostics.logp(Level.FINE,
                           CNAME,
                           "disableSipTelephonyService",
                           "telephony is disabled for server " + serverHost
                               + ", STSession is null.");
        }
      }
    }
  }

  /**
   * Get a property from the properties file. If the property is not found, the
   * default value is returned.
   *
   * @see java.util.Properties
   * @return java.lang.String
   */
  public String getProperty(String key,
                            String defaultValue) {
    // Both getProperty overloads delegate to the configuration object created with this service.
    return getTelephonyServiceConfiguration().getProperty(key,
                                                          defaultValue);
  }

  /**
   * Get a property from the properties file.
   *
   * @see java.util.Properties
   * @return java.lang.String
   */
  public String getProperty(String key) {
    return getTelephonyServiceConfiguration().getProperty(key);
  }

  /**
   * Logout from Sametime Community.
   */
  public void communityLogout() {
    if (diagnostics.isLoggable(Level.FINE)) {
      diagnostics.logp(Level.FINE,
                       CNAME,
                       "communityLogout",
                       "Community Logout");
    }
    // Uses the session field, which only the single-host initCommunityServer(String) path sets.
    getLoginService(session).logout();
  }

  /**
   * Log into Sametime Community.
   */
  protected void loginToCommunity() {
    if (diagnostics.isLoggable(Level.FINE)) {
      diagnostics.logp(Level.FINE,
                       CNAME,
                       "loginToCommunity",
                       "Login to community");
    }
    String host = getTelephonyServiceConfiguration().getHost();
    String port = getTelephonyServiceConfiguration().getPort();
    if (diagnostics.isLoggable(Level.FINE)) {
      diagnostics.logp(Level.FINE,
                       CNAME,
                       "loginToCommunity",
                       "Attempting to connect to Community server " + host + ":"
                           + port);
    }

    // One socket connection on the configured port. A non-numeric port makes Integer.parseInt
    // throw out of loginToCommunity and initCommunityServer.
    Connection[] connectionList = { new SocketConnection(
                                                         Integer.parseInt(port),
                                                         17000L)};
    getLoginService(session).setConnectivity(connectionList);
    // The service type array is built here separately from getServiceTypes but holds the same two
    // values; a change to one must be mirrored in the other.
    getLoginService(session).loginAsServerApp(
                                              host,
                                              // login type
                                              (short) 8192,
                                              "AudioConferenceActivity",
                                              new int[] {
                                                         Integer.parseInt(getActivityType()),
                                                         REMOTE_MESSAGE_SERVICE
                                              });
  }

  /**
   * Handle Community login.
   * <p>
   *
   * @param host
   *          the host logged into.
   */
  public void processCommunityLogin(String host) {
    if (diagnostics.isLoggable(Level.INFO)) {
      // Only logs at INFO; the services for the server are set up in initCommunityServer, not
      // here.
      diagnostics.logp(Level.INFO,
                       CNAME,
                       "processCommunityLogin",
                       NLS.bind(LogMessages.info_server_logged_in, host));
    }
  }

  /**
   * Handle Community logout.
   * <p>
   *
   * @param host
   *          the host logging out.
   * @param reason
   *          the reason for the logout
   */
  public void processCommunityLogout(String host,
                                     int reason) {
    if (diagnostics.isLoggable(Level.WARNING)) {
      diagnostics.logp(Level.WARNING,
                       CNAME,
                       "processCommunityLogout",
                       NLS.bind(LogMessages.warn_server_logged_out, host,
                                Integer.toHexString(reason)));
    }
    // Remove all place entries associated with this server
    // that way, when cleanUpPlace gets called, it won't
    // find the place associated with the server and won't
    // attempt to destroy the place
    List placeIdsForHost = new ArrayList();
    // Matching keys are collected and removed under the map's lock, and the activities are
    // disposed after the lock is released. For example, with p1 and p3 on host A and p2 on host B,
    // a logout of A disposes p1 and p3 and leaves p2.
    synchronized (placeIdToServerMap) {
      Iterator iter = placeIdToServerMap.keySet().iterator();
      while (iter.hasNext()) {
        String key = (String)iter.next();
        String value = placeIdToServerMap.get(key);
        if (value.equals(host)) {
          placeIdsForHost.add(key);
        }
      }

      // Remove place associated with server from maps
      for (int iKey = 0; iKey < placeIdsForHost.size(); iKey++) {
        placeIdToServerMap.remove(placeIdsForHost.get(iKey));
      }
    }

    for (int iKey = 0; iKey < placeIdsForHost.size(); iKey++) {
      // activitiesByPlaceName and placeIdToServerMap share the place name as key, so the collected
      // ids find the activities directly.
      MyActivity activity = activitiesByPlaceName.remove(placeIdsForHost.get(iKey));
      if (activity != null) {
        disposeActivity(activity);
      }
      else {
        if (diagnostics.isLoggable(Level.FINE)) {
          diagnostics.logp(Level.SEVERE,
                           CNAME,
                           "processCommunityLogout",
                           "processCommunityLogout",
                           "Did not find activity for place " + placeIdsForHost.get(iKey));
        }
      }
    }
    // The session is then dropped from serverToSessionMap, so a later cleanUpPlace for this host
    // finds no session.
    placeIdsForHost.clear();

    // remove STSession from map by server host
    serverToSessionMap.remove(host);
  }

  /**
   * Handle the incoming channel message.
   * <p>
   *
   * @param channel
   *          the channel the message came in on.
   * @param data
   *          the data for that channel.
   */
  public void processChannelMessage(Channel channel,
                                    byte[] data) {
    if (diagnostics.isLoggable(Level.FINER)) {
      diagnostics.finer("Channel Message received ");
    }
    try {
      // A decoding failure is logged at SEVERE and dropped; no response goes back on the channel.
      Message m = Message.createFromByteArray(data);
      processRequest(m,
                     channel);
    }
    catch (IOException ioe) {
      diagnostics.log(Level.SEVERE,
                      "Error decoding response",
                      ioe);
    }
  }

  /**
   * Return a response from the conference manager to the client.
   * <p>
   *
   * @param message
   *          the response message to return.
   * @param channel
   *          the channel on which the response needs to be sent.
   */
  public void processRemoteResponse(Message message,
                                    Channel channel) {
    try {
      // Sent as message type 1, the same type ChannelHandler accepts, so replies and requests
      // share one message type.
      channel.sendMsg((short) 1,
                      message.encodeToByteArray(),
                      true);
    }
    catch (IOException ioe) {
      diagnostics.log(Level.SEVERE,
                      "Error processing remote response",
                      ioe);
    }
  }

  /**
   * Process the requests from the client and send it off to the conference
   * manager.
   * <p>
   *
   * @param message
   *          the request message to process.
   * @param channel
   *          the channel from which the request is to be processed.
   */
  protected void processRequest(Message message,
                                Channel channel) {
    // One listener per request carries a copy of the request's identifying fields and the channel,
    // so each response is routed back to the channel it came from.
    RemoteRequestListener listener = new RemoteRequestListener(
                                                               message,
                                                               channel);

    if (diagnostics.isLoggable(Level.FINER)) {
      diagnostics.finer("Message received of type "
          + message.getType());
    }

    // Dispatch is by exact type string. A type that matches none of the branches gets no reply at
    // all.
    if (message.getType().equals(
                                 "com.pelrara.sametime.telephony.remote.ValidateConference")) {
      String serviceProviderId = message.getServiceProviderId();
      // A null service provider id selects the overload without one, leaving the provider choice
      // to the conference manager; the same rule applies to GetConfiguration below.
      if (serviceProviderId != null) {
        conferenceManager.validateConference(serviceProviderId,
                                             message.getLogin(),
                                             message.getConferenceDocument(),
                                             listener);
      }
      else {
        conferenceManager.validateConference(
                                             message.getLogin(),
                                             message.getConferenceDocument(),
                                             listener);
      }
    }
    else if (message.getType().equals(
                                      "com.pelrara.sametime.telephony.remote.CreateConference")) {
      conferenceManager.createConference(message.getLogin(),
                                         message.getConferenceDocument(),
                                         listener);
    }
    else if (message.getType().equals(
                                      "com.pelrara.sametime.telephony.remote.EditConference")) {
      conferenceManager.editConference(message.getLogin(),
                                       message.getConferenceId(),
                                       message.getConferenceDocument(),
                                       listener);
    }
    else if (message.getType().equals(
                                      "com.pelrara.sametime.telephony.remote.DeleteConference")) {
      conferenceManager.deleteConference(message.getLogin(),
                                         message.getConferenceId(),
                                         listener);
    }
    else if (message.getType().equals(
                                      "com.pelrara.sametime.telephony.remote.GetConfiguration")) {
      String locale = message.getLocale();
      String serviceProviderId = message.getServiceProviderId();
      if (diagnostics.isLoggable(Level.FINER)) {
        diagnostics.finer("Message received of type "
            + "GET_CONFIGURATION "
            + "with provided serviceProviderId " + serviceProviderId
            + " and locale string " + locale);
      }
      if (serviceProviderId != null) {
        conferenceManager.getConfiguration(serviceProviderId,
                                           listener,
                                           locale);
      }
      else {
        conferenceManager.getConfiguration(listener,
                                           locale);
      }
    }
    else if (message.getType().equals(
                                      "com.pelrara.sametime.telephony.remote.RegisterUser")) {
      conferenceManager.registerUser(message.getLogin(),
                                      message.getConferenceId(),
                                      message.getUserName(),
                                      message.getUserRole(),
                                      message.getUserPin(),
                                      listener);
    }
    else if (message.getType().equals(
                                      "com.pelrara.sametime.telephony.remote.UnregisterUser")) {
      conferenceManager.unregisterUser(message.getLogin(),
                                        message.getConferenceId(),
                                        message.getUserName(),
                                        listener);
    }
    else if (message.getType().equals(
                                      "com.pelrara.sametime.telephony.remote.GetServiceProviders")) {
      conferenceManager.getServiceProviders(listener);
    }
    else if (message.getType().equals(
                                      "com.pelrara.sametime.telephony.remote.GetVideoRooms")) {
      // The answer arrives through RemoteRequestListener.getVideoRooms, which returns the room
      // list in the provRoomList property.
      conferenceManager.getMediaRooms(message.getUUID(), message.getProvisionActionType(),
          message.getTemplateList(), listener);
    }
    else if ("com.pelrara.sametime.telephony.remote.GetTurnAuthToken".equals(message.getType())) {
      // Both system properties may be absent and are passed on as null. The user name here comes
      // from getLoginId, not getLogin as in the other branches.
      String secretKeyPath = System.getProperty(SYSTEM_PROPERTY_SECRET_KEY_PATH);
      String expiryTime = System.getProperty(SYSTEM_PROPERTY_EXPIRY_TIME);

      String userName = message.getLoginId();
      // The nonce is the decimal form of one random int and may be negative; for example -12345
      // becomes "-12345".
      String nonce = Integer.toString(nonceGenerator.nextInt());
      conferenceManager.getTurnAuthToken(userName,nonce,secretKeyPath,expiryTime,listener);
    }
  }

  /**
   * Log a remote message channel accepted from a server.
   * <p>
   *
   * @param serverHost
   *          the server the channel came from.
   * @param session
   *          the session of that server.
   * @param channel
   *          the accepted channel.
   * @param data
   *          the data for that channel.
   */
  public void processChannelReceived(String serverHost,
                                     STSession session,
                                     Channel channel,
                                     byte[] data) {
    if (diagnostics.isLoggable(Level.FINE)) {
      // Only logs; the channel listener and acceptance were already set up by
      // ChannelServiceHandler before this call.
      diagnostics.fine("Channel received "
          + channel.getServiceType()
          + " from server " + serverHost);
    }
  }

  /**
   * Generic dispose call letting plugins do any disposeActivity they need.
   */
  protected void disposeActivity(MyActivity activity) {
    // Each plugin is told separately; an exception from one is logged and the rest still run.
    Iterator i = pluginList.iterator();
    while (i.hasNext()) {
      // Tell each plugin to dispose the activity
      try {
        TelephonyPlugin p = (TelephonyPlugin)i.next();
        p.disposeActivity(activity);
      }
      catch (Exception e) {
        diagnostics.log(Level.SEVERE,
                        "disposeActivity",
                        e);
      }
    }
  }

  /**
   * Handle removing the associated places when they are closed and remove the
   * place listener.
   */
  public void processPlaceLeft(Place place) {
    if (diagnostics.isLoggable(Level.FINE)) {
      diagnostics.logp(Level.FINE,
                       CNAME,
                       "processPlaceLeft",
                       "Place left " + place.getName());
    }

    // The shared handler is removed first, so no further place events from this place reach
    // processPlaceLeft.
    place.removePlaceListener(placeHandler);
    String placeName = place.getName();
    MyActivity activity = activitiesByPlaceName.get(placeName);
    if (activity != null) {
      // The plugins dispose the activity before it is removed from the map, so a plugin still
      // finds it there while disposing.
      disposeActivity(activity);
      if (activitiesByPlaceName.remove(placeName) != null) {
        if (diagnostics.isLoggable(Level.FINEST)) {
          diagnostics.logp(Level.FINEST,
                           CNAME,
                           "processPlaceLeft",
                           "Place left "
                               + place.getName()
                               + " successfully removed from activity map. Map size now is "
                               + activitiesByPlaceName.size());
        }
      }
      else {
        if (diagnostics.isLoggable(Level.FINE)) {
          diagnostics.logp(Level.FINEST,
                           CNAME,
                           "processPlaceLeft",
                           "Place left "
                               + place.getName()
                               + " not found in activity map. Map size now is "
                               + activitiesByPlaceName.size());
        }
      }
    }
    String serverHost = null;
    synchronized (placeIdToServerMap) {
      // The server mapping is removed here even when no activity was stored for the place.
      serverHost = placeIdToServerMap.remove(placeName);
    }

    if (serverHost != null) {
      if (diagnostics.isLoggable(Level.FINEST)) {
        diagnostics.logp(Level.FINEST,
                         CNAME,
                         "processPlaceLeft",
                         "Place left "
                             + place.getName()
                             + " successfully removed place from placeIdToServerMap. Map size now is "
                             + placeIdToServerMap.size());
      }
    }
    else {
      if (diagnostics.isLoggable(Level.FINEST)) {
        diagnostics.logp(Level.FINEST,
                         CNAME,
                         "processPlaceLeft",
                         "Place left "
                             + place.getName()
                             + " not found in placeIdToServerMap. Map size now is "
                             + placeIdToServerMap.size());
      }
    }
  }

  /**
   * Handle activity requests by the client and fire up conferences for them.
   * <p>
   *
   * @param serverHost
   *          the name of the server that the activity request came from.
   * @param activity
   *          the activity that the client requested.
   */
  public void processActivityRequested(String serverHost,
                                       MyActivity activity) {
    if (diagnostics.isLoggable(Level.FINE)) {
      diagnostics.logp(Level.FINE,
                       CNAME,
                       "processActivityRequested",
                       "Server Host " + serverHost);
    }
    // The place name is used as the key everywhere: for the server map, the activity map and the
    // external conference lookup.
    Place place = activity.getPlace();
    synchronized (placeIdToServerMap) {
      placeIdToServerMap.put(place.getName(),
                             serverHost);
    }
    // The listener is added before the plugins run, so a place left during processing still
    // reaches processPlaceLeft.
    place.addPlaceListener(placeHandler);

    if (diagnostics.isLoggable(Level.FINE)) {
      diagnostics.fine("Server: " + serverHost);
      diagnostics.fine("Place: " + place.getName());
      diagnostics.fine("Activity: " + activity.getActivityType());
    }

    activitiesByPlaceName.put(place.getName(),
                              activity);

    // The properties file is read from disk on every request. On a read error an empty Properties
    // object is passed to the plugins.
    Properties props = loadConferenceManagerProperties();

    // Check to see if this activity belongs to an external conference
    ExternalConference ecp = null;
    synchronized (externalConferences) {
      ecp = externalConferences.get(place.getName());
    }

    // Each plugin receives the same properties and the possibly-null external conference; an
    // exception in one plugin does not stop the next.
    Iterator i = pluginList.iterator();
    while (i.hasNext()) {
      // Tell each plugin to process the activity
      try {
        TelephonyPlugin p = (TelephonyPlugin)i.next();
        p.processActivity(activity,
                          props,
                          ecp);
      }
      catch (Exception e) {
        diagnostics.log(Level.SEVERE,
                        "processActivityRequested",
                        e);
      }
    }

    // Only after every plugin has processed the activity is the external user added, with an id of
    // "@E " plus the originating user id. processConferenceReady is then called on the external
    // conference.
    if (ecp != null) {
      if (diagnostics.isLoggable(Level.FINE)) {
        diagnostics.logp(Level.FINE,
                         CNAME,
                         "processActivityRequested",
                         "Server: " + serverHost + ", "
                             + "Place: " + place.getName() + ", found external conference for "
                             + "id " + ecp.getOriginatingUserId() + " and name "
                             + ecp.getOriginatingUserDisplayName()
                             + ", adding external user: "
                             + "@E "
                             + ecp.getOriginatingUserId());
      }
      // Add the external participant so it can be
      // matched up to the in-space participant later
      // during processConferenceReady
      place.addExternalUser("@E "
          + ecp.getOriginatingUserId(),
                            ecp.getOriginatingUserDisplayName(),
                            true);
      if (diagnostics.isLoggable(Level.FINE)) {
        diagnostics.logp(Level.FINE,
                         CNAME,
                         "processActivityRequested",
                         "Server: " + serverHost + ", "
                             + "Place: " + place.getName() + ", found external conference for "
                             + "id " + ecp.getOriginatingUserId() + " and name "
                             + ecp.getOriginatingUserDisplayName()
                             + ", calling processConferenceReady");
      }
      ecp.processConferenceReady();
    }
  }

  protected Properties loadConferenceManagerProperties() {
    // Returns an empty Properties object rather than null when the file cannot be read.
    Properties props = new Properties();
    FileInputStream fis = null;
    try {
      // Find properties file
      String path = getProperty(CONFERENCE_MANAGER_PROPERTIES,
                                DEFAULT_CONFERENCE_MANAGER_PROPERTIES);
      File pathFile = new File(path);
      // Resolution order for a relative path: server.root plus the internal adapter subdirectory
      // if that file exists, else baseContextPath, else the bare relative name. For example, with
      // server.root R and the default name, R/sametime_internal_av/ConferenceManager.properties is
      // tried first.
      if (!pathFile.isAbsolute()) {
        String rootContext = System.getProperty(PROPERTY_SERVER_CONTEXT_ROOT);
        String rootPath = rootContext
            + File.separator
            + INTERNAL_ADAPTER_CONTEXT_SUBDIR
            + File.separator
            + path;
        pathFile = new File(rootPath);
        if (pathFile.exists()) {
          path = rootPath;
        }
        else if (baseContextPath != null) {
          path = baseContextPath + File.separator
              + path;
        }
      }

      if (diagnostics.isLoggable(Level.FINE)) {
        diagnostics.fine("Internal Conference Manager properties path being used is "
            + path);
      }
      fis = new FileInputStream(path);
      props.load(fis);
      // Closed and nulled in the try block, so the finally block closes the stream only when an
      // exception interrupted the read.
      fis.close();
      fis = null;
    }
    catch (IOException ioe) {
      diagnostics.log(Level.SEVERE,
                      "loadConferenceManagerProperties",
                      ioe);
    }
    finally {
      if (fis != null) {
        try {
          fis.close();
        }
        catch (IOException e) {
        }
      }
    }
    return props;
  }

  protected Properties loadSipTrunkingUserMappings() {
    // Stays null when neither candidate file exists. A Properties object is created only once a
    // file has been opened.
    Properties props = null;
    FileInputStream fis = null;
    try {
      String path = null;
      // Find properties file
      String rootContext = System.getProperty(PROPERTY_SERVER_CONTEXT_ROOT);
      path = rootContext
          + File.separator
          + INTERNAL_ADAPTER_CONTEXT_SUBDIR + File.separator
          + SIP_TRUNKING_MAP_USERS_FILE;
      if (diagnostics.isLoggable(Level.FINEST)) {
        diagnostics.logp(Level.FINEST,
                         CNAME,
                         "loadSipTrunkingUserMappings",
                         "Looking for SIP Trunking Map Users file at " + path);
      }

      File pathFile = new File(path);
      // If the server.root candidate is missing and baseContextPath is null, path ends up null and
      // no file is read.
      if (!pathFile.exists()) {
        path = null;
        if (baseContextPath != null) {
          path = baseContextPath + File.separator
              + SIP_TRUNKING_MAP_USERS_FILE;

          if (diagnostics.isLoggable(Level.FINEST)) {
            diagnostics.logp(Level.FINEST,
                             CNAME,
                             "loadSipTrunkingUserMappings",
                             "Looking for SIP Trunking Map Users file at " + path);
          }
          pathFile = new File(path);
          if (!pathFile.exists()) {
            path = null;
          }
        }
      }

      if (path != null) {
        if (diagnostics.isLoggable(Level.FINE)) {
          diagnostics.logp(Level.FINE,
                           CNAME,
                           "loadSipTrunkingUserMappings",
                           "SIP Trunking Map Users file path being used is "
                           + path);
        }
        fis = new FileInputStream(path);
        props = new Properties();
        // If load throws, the Properties object created just above is still returned, possibly
        // partly filled.
        props.load(fis);
        fis.close();
        fis = null;
      }
      else {
        if (diagnostics.isLoggable(Level.FINE)) {
          diagnostics.fine("SIP Trunking Map Users file not found");
        }
      }
    }
    catch (IOException ioe) {
      diagnostics.log(Level.WARNING,
                      "loadSipTrunkingUserMappings",
                      ioe);
    }
    finally {
      if (fis != null) {
        try {
          fis.close();
        }
        catch (IOException e) {
        }
      }
    }
    return props;
  }

  protected Properties loadSipTrunkingHostMappings() {
    // Same two-step lookup as the user mappings, for the hosts file; null means no file was found.
    Properties props = null;
    FileInputStream fis = null;
    try {
      String path = null;
      // Find properties file
      String rootContext = System.getProperty(PROPERTY_SERVER_CONTEXT_ROOT);
      path = rootContext
          + File.separator
          + INTERNAL_ADAPTER_CONTEXT_SUBDIR + File.separator
          + SIP_TRUNKING_MAP_HOSTS_FILE;

      if (diagnostics.isLoggable(Level.FINEST)) {
        diagnostics.logp(Level.FINEST,
                         CNAME,
                         "loadSipTrunkingHostMappings",
                         "Looking for SIP Trunking Map Hosts file at " + path);
      }
      File pathFile = new File(path);
      // Falls back to baseContextPath only when the server.root candidate is missing, and gives up
      // when that is missing too.
      if (!pathFile.exists()) {
        path = null;
        if (baseContextPath != null) {
          path = baseContextPath + File.separator
              + SIP_TRUNKING_MAP_HOSTS_FILE;

          if (diagnostics.isLoggable(Level.FINEST)) {
            diagnostics.logp(Level.FINEST,
                             CNAME,
                             "loadSipTrunkingHostMappings",
                             "Looking for SIP Trunking Map Hosts file at " + path);
          }
          pathFile = new File(path);
          if (!pathFile.exists()) {
            path = null;
          }
        }
      }

      if (path != null) {
        if (diagnostics.isLoggable(Level.FINE)) {
          diagnostics.logp(Level.FINE,
                           CNAME,
                           "loadSipTrunkingHostMappings",
                           "SIP Trunking Map Hosts file path being used is "
                               + path);
        }
        fis = new FileInputStream(path);
        props = new Properties();
        // As with the user mappings, a read error after opening returns the Properties object
        // created here, possibly partly filled.
        props.load(fis);
        fis.close();
        fis = null;
      }
      else {
        if (diagnostics.isLoggable(Level.FINE)) {
          diagnostics.fine("SIP Trunking Map Hosts file not found");
        }
      }
    }
    catch (IOException ioe) {
      diagnostics.log(Level.WARNING,
                      "loadSipTrunkingUserMappings",
                      ioe);
    }
    finally {
      if (fis != null) {
        try {
          fis.close();
        }
        catch (IOException e) {
        }
      }
    }
    return props;
  }

  protected boolean findAndSetLocalizedResource(Vector pathList,
                                                String baseName) {
    boolean foundLocalized = false;
    if (pathList != null) {
      // Each Vector entry is split on the platform path separator. The break leaves only the inner
      // loop, so a later entry that also has a match overwrites localizedResourcePath.
      for (Iterator i = pathList.iterator(); i.hasNext();) {
        StringTokenizer st = new StringTokenizer((String)(i.next()),
                                                 File.pathSeparator);
        while (st.hasMoreTokens()) {
          // The separator is appended before the name is joined, and the stored path keeps that
          // trailing separator.
          String token = st.nextToken() + File.separator;
          File path = new File(token
              + baseName
              + ".properties");
          diagnostics.fine("Searching for " + path);
          if (path.exists()) {
            localizedResourcePath = token;
            foundLocalized = true;
            break;
          }
        }
      }
    }
    return foundLocalized;
  }

  protected String getLocalizedResourcePath(String rbName) {
    // When no search has set it, the path defaults to the install directory plus a separator, and
    // that value is then cached.
    if (localizedResourcePath == null) {
      localizedResourcePath = SystemConfig.getInstance().getInstallDirectory()
          + File.separator;
    }
    return localizedResourcePath;
  }

  /** Create the variations of the resource bundle name to search for. */
  protected List createSearchStrings(String rbName,
                                     String localeString) {

    // Most specific name first. For "en_US_POSIX" and base "Msgs" this gives Msgs_en_US_POSIX,
    // Msgs_en_US, Msgs_en, Msgs. StringTokenizer skips empty tokens, so "en__X" gives Msgs_en_X,
    // Msgs_en, Msgs, and an empty locale string gives only Msgs.
    List searchNames = new ArrayList();

    StringTokenizer st = new StringTokenizer(localeString,
                                             "_");
    String language = "";
    String country = "";
    String varient = "";
    if (st.hasMoreTokens()) language = st.nextToken();
    if (st.hasMoreTokens()) country = st.nextToken();
    if (st.hasMoreTokens()) varient = st.nextToken();

    if (!"".equals(language) && !"".equals(country) && !"".equals(varient))
      searchNames.add(rbName
          + "_"
          + language
          + "_"
          + country
          + "_"
          + varient);

    if (!"".equals(language) && !"".equals(country)) {
      searchNames.add(rbName
          + "_"
          + language
          + "_"
          + country);
    }

    if (!"".equals(language)) searchNames.add(rbName
        + "_"
        + language);

    searchNames.add(rbName);

    return searchNames;
  }

  /**
   * Returns the dispatcher retained in initialize for the proxy.
   */
  protected CommandDispatcher getCommandDispatcher() {
    return commandDispatcher;
  }

  public CommandDispatcherManager getCommandDispatcherManager() {
    return commandDispatcherManager;
  }

  protected TelephonyServiceProxy getProxy() {
    return proxy;
  }

  public String getActivityType() {
    // Returns the ActivityType property, or DEFAULT_ACTIVITY_ID when it is absent; callers parse
    // it as an int.
    return getProperty(ACTIVITY_TYPE,
                       DEFAULT_ACTIVITY_ID);
  }

  // Helper methods for service access

  protected ServerAppService getServerAppService(STSession session) {
    // The same STBase component object serves as ServerAppService here, as ChannelService and as
    // the login service below.
    Object compApi = session.getCompApi("com.pelrara.sametime.community.STBase");
    return (ServerAppService)compApi;
  }

  protected PlacesAdminService getPlacesAdminService(STSession session) {
    // Each accessor casts whatever the session returns for the component name; callers that check
    // for null treat null as the component being absent.
    Object compApi = session.getCompApi("com.pelrara.sametime.placessa.PlacesAdminComp");
    return (PlacesAdminService)compApi;
  }

  protected PlacesService getPlacesService(STSession session) {
    Object compApi = session.getCompApi("com.pelrara.sametime.places.PlacesComp");
    return (PlacesService)compApi;
  }

  protected ChannelService getChannelService(STSession session) {
    Object compApi = session.getCompApi("com.pelrara.sametime.community.STBase");
    return (ChannelService)compApi;
  }

  protected ActivityService getActivityService(STSession session) {
    Object compApi = session.getCompApi("com.pelrara.sametime.placessa.ActivityComp");
    return (ActivityService)compApi;
  }

  protected ServerAppService getLoginService(STSession session) {
    Object compApi = session.getCompApi("com.pelrara.sametime.community.STBase");
    return (ServerAppService)compApi;
  }

  protected GeneralAwarenessService getGeneralAwarenessService(STSession session) {
    Object compApi = session.getCompApi("com.pelrara.sametime.generalawareness.GeneralAwarenessComp");
    return (GeneralAwarenessService)compApi;
  }

  protected TelephonyServiceConfiguration getTelephonyServiceConfiguration() {
    return (this.telephonyServiceConfiguration);
  }

  /** Clean up a given inactive placeId */
  public void cleanUpPlace(String placeId) {
    if (diagnostics.isLoggable(Level.FINE)) {
      diagnostics.logp(Level.FINE,
                       CNAME,
                       "cleanUpPlace",
                       "Going to attempt to destroy place with placeId " + placeId);
    }
    // get serverHost associated with placeId
    String serverHost = null;
    synchronized (placeIdToServerMap) {
      // The server lookup happens under the map's lock, but the mapping is not removed here;
      // processPlaceLeft and processCommunityLogout remove it.
      serverHost = placeIdToServerMap.get(placeId);
    }
    if (diagnostics.isLoggable(Level.FINER)) {
      diagnostics.logp(Level.FINER,
                       CNAME,
                       "cleanUpPlace",
                       "ServerHost associated with placeId "
                           + placeId + " is " + serverHost);
    }
    // The place is destroyed only when it is still mapped to a server, that server still has a
    // session in serverToSessionMap, and the session has a places admin service.
    if (serverHost != null) {
      // Get STSession object associated with server
      STSession session = serverToSessionMap.get(serverHost);

      // Get PlacesAdminService
      if (session != null) {
        PlacesAdminService placesAdminService = getPlacesAdminService(session);
        if (diagnostics.isLoggable(Level.FINER)) {
          diagnostics.logp(Level.FINER,
                           CNAME,
                           "cleanUpPlace",
                           "PlacesAdminService associated with serverHost "
                               + serverHost + " is " + placesAdminService);
        }
        if (placesAdminService != null) {
          // Destroy the place
          if (diagnostics.isLoggable(Level.FINE)) {
            diagnostics.logp(Level.FINE,
                             CNAME,
                             "cleanUpPlace",
                             "Attempting to destroy place placeId "
                                 + placeId);
          }
          placesAdminService.destroyPlace(placeId,
                                          0);
        }
      }
      else {
        if (diagnostics.isLoggable(Level.FINE)) {
          diagnostics.logp(Level.FINE,
                           CNAME,
                           "cleanUpPlace",
                           "Did not find STSession associated with serverHost "
                               + serverHost
                               + ". Unable to destroy place.");
        }
      }
    }

    // Delete external conference custom state
    removeExternalConferencePlace(placeId);

  }

  public boolean replaceConference(String placeName,
                                   Conference conference) {
    boolean replaced = false;
    MyActivity activity = null;
    // Returns false when no activity is stored for the place, or when no TelephonyActivityPlugin
    // returns a TelephonyActivity for it.
    activity = activitiesByPlaceName.get(placeName);
    if (activity != null) {
      TelephonyActivity tpActivity = null;
      Iterator pluginIter = pluginList.iterator();
      // The first TelephonyActivityPlugin in list order that returns a non-null TelephonyActivity
      // wins. Plugins of other types are skipped, and exceptions are logged and skipped.
      while (tpActivity == null
          && pluginIter.hasNext()) {
        try {
          TelephonyPlugin aPlugin = (TelephonyPlugin)pluginIter.next();
          if (aPlugin instanceof TelephonyActivityPlugin) {
            tpActivity = ((TelephonyActivityPlugin)aPlugin).getTelephonyActivity(activity);
          }
        }
        catch (Exception e) {
          diagnostics.logp(Level.SEVERE,
                           CNAME,
                           "replaceConference",
                           e.getMessage(),
                           e);
        }
      }
      if (tpActivity != null) {
        tpActivity.replaceConference(conference);
        replaced = true;
        if (diagnostics.isLoggable(Level.FINE)) {
          diagnostics.logp(Level.FINE,
                           CNAME,
                           "replaceConference",
                           "Set conference in TelephonyActivity with confId "
                               + tpActivity.getConferenceId() + " to "
                               + conference);
        }
      }
    }
    return replaced;
  }

  public int getTelephonyActivityCount() {
    // The number of places that currently have a stored activity, not the number of conferences.
    return activitiesByPlaceName.size();
  }

  /**
   * Same plugin search as replaceConference; returns null when nothing matches.
   */
  protected TelephonyActivity getTelephonyActivityForPlace(String placeName) {
    TelephonyActivity tpActivity = null;
    MyActivity activity = null;
    activity = activitiesByPlaceName.get(placeName);
    if (activity != null) {
      Iterator pluginIter = pluginList.iterator();
      while (tpActivity == null
          && pluginIter.hasNext()) {
        try {
          TelephonyPlugin aPlugin = (TelephonyPlugin)pluginIter.next();
          if (aPlugin instanceof TelephonyActivityPlugin) {
            tpActivity = ((TelephonyActivityPlugin)aPlugin).getTelephonyActivity(activity);
          }
        }
        catch (Exception e) {
          diagnostics.logp(Level.SEVERE,
                           CNAME,
                           "getTelephonyActivityForPlace",
                           e.getMessage(),
                           e);
        }
      }
    }
    return tpActivity;
  }

  public UserManager getUserManagerForPlace(String placeName) {
    // Null when the place has no activity or no TelephonyActivityPlugin claims it.
    UserManager userManager = null;
    TelephonyActivity tpActivity = getTelephonyActivityForPlace(placeName);
    if (tpActivity != null) {
      userManager = tpActivity.getUserManager();
    }
    return userManager;
  }

  /**
   * Round-robin over enabledSessionList that prunes as it goes. For example, with list A, B, C and
   * sequencer 0, a call returns A and the sequencer becomes 1. If B is then inactive, the next
   * call removes B and returns C at index 1, leaving the sequencer at 2. The call after that wraps
   * to 0 and returns A.
   */
  public ServerSessionPair getAvailableSession() {
    ServerSessionPair result = null;
    int listIndexToMove = -1;
    int listSize = 0;
    synchronized (listLock) {
      listSize = enabledSessionList.size();
      while (listSize > 0
          && result == null) {
        listIndexToMove = -1;
        // The wrap is checked before each read, because a removal can shrink the list below the
        // current sequencer.
        if (sessionSequencer >= listSize) {
          sessionSequencer = 0;
        }
        result = enabledSessionList.get(sessionSequencer);
        STSession session = result.getSession();
        // An inactive session, or one without a places admin service, is removed for good; only
        // enableSipTelephonyService adds it back.
        if (!session.isActive()) {
          listIndexToMove = sessionSequencer;
          if (diagnostics.isLoggable(Level.FINE)) {
            diagnostics.logp(Level.FINE,
                             CNAME,
                             "getAvailableSession",
                             "At index " + listIndexToMove
                                 + " going to remove STSession "
                                 + session + " because session no longer active");
          }
        }
        else
          if (getPlacesAdminService(session) == null) {
            listIndexToMove = sessionSequencer;
            if (diagnostics.isLoggable(Level.FINE)) {
              diagnostics.logp(Level.FINE,
                               CNAME,
                               "getAvailableSession",
                               "At index " + listIndexToMove
                                   + " going to remove STSession "
                                   + session
                                   + " because no PlacesAdminService");
            }

          }
        // After a removal the sequencer stays put, so the next loop pass reads the entry that
        // moved into that slot. An empty list ends the loop with a null result.
        if (listIndexToMove >= 0) {
          result = null;
          // remove this server session pair from the list
          enabledSessionList.remove(listIndexToMove);
          listSize = enabledSessionList.size();
        }
        else {
          // increment the sequencer for next access
          sessionSequencer++;
        }

      }

    }
    if (diagnostics.isLoggable(Level.FINE)) {
      diagnostics.logp(Level.FINE,
                       CNAME,
                       "getAvailableSession",
                       "list size is " + listSize + ", "
                           + "sessionSequencer now " + sessionSequencer
                           + ", result is " + result);
    }
    return result;
  }

  public String getServerHostForPlace(String placeId) {
    String serverHost = null;
    synchronized (placeIdToServerMap) {
      // Returns null when the place was never recorded, or has already left, or its server logged
      // out.
      serverHost = placeIdToServerMap.get(placeId);
    }
    return serverHost;
  }

  public Collection<String> getServerHosts() {
    // The HashMap's live key set view: later logins and logouts show through it, and removing a
    // key through it removes the mapping.
    return serverToSessionMap.keySet();
  }

  // from ServerManagerProvider interface
  public ServerManager getNewServer(String aServerName,
                                    String aServerHost) {
    if (diagnostics.isLoggable(Level.FINE)) {
      diagnostics.logp(Level.FINE,
                       CNAME,
                       "getNewServer",
                       "Returning new ServerManager for server "
                           + aServerName + " and URL " + aServerHost);
    }
    // Every server the configuration manager builds through this provider is a TelServerManager,
    // so each cleans up its session on logout.
    TelServerManager serverManager = new TelServerManager(
                                                          aServerName,
                                                          aServerHost);
    serverManager.setInitSessionOnTimerTickIfSessionNull(true);
    return serverManager;
  }

  public boolean quiesce() {
    diagnostics.entering(CNAME,
                         "quiesce");
    boolean quiesceServer = false;
    // Requires configMgr. Every step below is logged at SEVERE regardless of its outcome.
    List serverList = configMgr.getServers();

    diagnostics.logp(Level.SEVERE,
                     CNAME,
                     "quiesce",
                     "server list : " + Arrays.toString(serverList.toArray()));

    Iterator iterator = serverList.iterator();
    while (iterator.hasNext()) {
      ServerManager aServer = (ServerManager)iterator.next();
      diagnostics.logp(Level.SEVERE,
                       CNAME,
                       "quiesce",
                       "ServerManager : " + aServer.toString());
      STSession aSession = aServer.getSTSession();
      String sessionStr = null != aSession ? aSession.toString() : null;

      diagnostics.logp(Level.SEVERE,
                       CNAME,
                       "quiesce",
                       "STSession : " + sessionStr);
      // serviceDown announces the same two service types that initCommunityServer sent with
      // serviceUp.
      int[] serviceTypes = this.getServiceTypes();
      if (null != aSession) {
        diagnostics.logp(Level.SEVERE,
                         CNAME,
                         "quiesce",
                         "STSession NOT NULL");
        ServerAppService serverAppService = getServerAppService(aSession);
        if (serverAppService != null
            && serverAppService.isLoggedIn()) {
          diagnostics.logp(Level.SEVERE,
                           CNAME,
                           "quiesce",
                           "Calling service down event");
          serverAppService.serviceDown(serviceTypes);
          // The result is true when at least one server was logged in and received serviceDown.
          quiesceServer = true;
        }
        else {
          diagnostics.logp(Level.SEVERE,
                           CNAME,
                           "quiesce",
                           "ServerAppService not available or server not logged in");
        }
      }
      else {
        diagnostics.logp(Level.SEVERE,
                         CNAME,
                         "quiesce",
                         "STSession IS NULL");
      }
    }

    diagnostics.exiting(CNAME,
                        "quiesce",
                        "quiesce : " + quiesceServer);
    return quiesceServer;
  }

  /**
   * Server manager that cleans up its STSession when logged out.
   */
  class TelServerManager extends ServerManager {

    /**
     * Constructor
     *
     * @param serverName
     * @param serverURL
     */
    public TelServerManager(String serverName,
                            String serverURL) {
      // Adds nothing to construction; the subclass exists to extend loggedOut.
      super(serverName,
            serverURL);
    }

    /**
     * Called to signal a server manager that it has logged out.
     */
    public void loggedOut(LoginEvent e) {
      String className = CNAME
          + ".TelServerManager";
      if (diagnostics.isLoggable(Level.FINE)) {
        diagnostics.logp(Level.FINE,
                         className,
                         "loggedOut",
                         "Cleaning up STSession");
      }
      // The session is cleaned up before the superclass handles the logout event.
      cleanUpSession();
      super.loggedOut(e);
    }
  }

  /** Event listener for clustering completion/disconnection */
  class ClusterListener implements ClusterManagerListener {

    public void communityConnected() {
      if (diagnostics.isLoggable(Level.FINE)) {
        diagnostics.logp(Level.FINE,
                         CNAME,
                         "communityConnected",
                         "ClusterManager reports community connected");
      }
      // Only records the state. No service is enabled or disabled here; that follows from server
      // login events and awareness events.
      communityDisconnected = false;
    }

    public void communityDisconnected() {
      if (diagnostics.isLoggable(Level.FINE)) {
        diagnostics.logp(Level.FINE,
                         CNAME,
                         "communityDisconnected",
                         "ClusterManager reports community disconnected");
      }
      communityDisconnected = true;
    }

    public void serverLoggedIn(final ServerManager serverManager) {
      if (diagnostics.isLoggable(Level.FINE)) {
        diagnostics.logp(Level.FINE,
                         CNAME,
                         "serverLoggedIn",
                         "ClusterManager reports server logged in: " + serverManager.getServerURL());
      }
      try {
        // Called directly rather than through the proxy. processCommunityLogin runs only after
        // initCommunityServer returns without throwing, and any exception is logged.
        initCommunityServer(serverManager);
        processCommunityLogin(serverManager.getServerURL());
      }
      catch (Exception e) {
        diagnostics.logp(Level.SEVERE,
                         CNAME,
                         "serverLoggedIn",
                         e.getMessage(),
                         e);
      }
    }

    public void serverLoggedOut(final ServerManager serverManager) {
      if (diagnostics.isLoggable(Level.FINE)) {
        diagnostics.logp(Level.FINE,
                         CNAME,
                         "serverLoggedOut",
                         "ClusterManager reports server logged out: " + serverManager.getServerURL());
      }
      // Called directly with reason 0, which processCommunityLogout only formats into its warning.
      processCommunityLogout(serverManager.getServerURL(),
                             0);
    }
  }

  /** Inner class to listen for updates. */
  class TelConfigurationListener implements ConfigurationListener {

    public void readConfigurationCompleted() {
      // Forwards to the outer service so the configuration callbacks run against its configMgr and
      // clusterListener.
      TelephonyService.this.readConfigurationCompleted();
    }

    public void readInitialConfigurationFailed(String reason) {
      TelephonyService.this.readInitialConfigurationFailed(reason);
    }
  }

  /** Remote request listener. */
  class RemoteRequestListener extends ConferenceResponseAdapter {
    private Message message = null;
    private Channel channel = null;

    public RemoteRequestListener(Message message,
                                 Channel channel) {
      // A fresh Message carries only the type, login, handler, conference id, locale and request
      // id. The request payload, such as the conference document, is not echoed unless the
      // response sets it.
      this.message = new Message(
                                 message.getType(),
                                 message.getLogin(),
                                 message.getConferenceHandler());

      this.message.setProperty(
                               "ConferenceId",
                               message.getConferenceId());
      this.message.setProperty(
                               "Locale",
                               message.getLocale());
      this.message.setRequestId(message.getRequestId());
      // The adapter's locale is taken from the request's locale.
      setLocale(message.getLocale());
      this.channel = channel;
    }

    public void getServiceProviders(ConferenceResponse response) {
      if (diagnostics.isLoggable(Level.FINER)) {
        // Dump list of declared service providers
        List serviceProviderList = response.getServiceProviderIds();
        // The provider ids are dumped only when FINER is loggable; the list is attached to the
        // reply in every case.
        if (serviceProviderList.size() > 0) {
          diagnostics.finer("Begin dump of serviceProviderIds returned for GET_SERVICE_PROVIDERS");
          for (int i = 0; i < serviceProviderList.size(); i++) {
            diagnostics.finer(serviceProviderList.get(i).toString());
          }
          diagnostics.finer("End dump of serviceProviderIds returned for GET_SERVICE_PROVIDERS");
        }
        else {
          diagnostics.finer("Empty list of serviceProviderIds returned for GET_SERVICE_PROVIDERS");
        }
      }
      message.setServiceProviderList(
                                     response.getServiceProviderIds());
      message.setResponseType(response.getType());
      // Every callback ends by sending the filled copy back through the proxy to the channel the
      // request arrived on.
      getProxy().processRemoteResponse(message,
                                       channel);
    }

    public void getConfiguration(ConferenceResponse response) {
      if (diagnostics.isLoggable(Level.FINER)) {
        // The returned configuration is dumped only at FINER; a null configuration is still set on
        // the reply.
        Properties props = response.getConfiguration();
        if (props != null) {
          diagnostics.finer("Begin dump of properties returned for GET_CONFIGURATION message");
          for (Enumeration en = props.propertyNames(); en.hasMoreElements();) {
            String key = (String)en.nextElement();
            diagnostics.finer(key + "=" + props.getProperty(key));
          }
          diagnostics.finer("End dump of properties returned for GET_CONFIGURATION message");
        }
        else {
          diagnostics.finer("Properties returned for GET_CONFIGURATION message is null");
        }
      }
      message.setConfiguration(response.getConfiguration());
      message.setResponseType(response.getType());
      getProxy().processRemoteResponse(message,
                                       channel);
    }

    public void getTurnAuthToken(ConferenceResponse response) {
      diagnostics.entering(CNAME, "RemoteRequestListener::getTurnAuthToken");

      // The token properties and response type are copied onto the reply before it is sent.
      Properties props = response.getTurnAuthToken();
      int responseType = response.getType();
      diagnostics.finer("Response type : " + responseType);
      diagnostics.finer("Turn Token authentication returned is : " + props.toString());

      message.setTurnAuthToken(props);
      message.setResponseType(responseType);

      diagnostics.exiting(CNAME, "RemoteRequestListener::getTurnAuthToken", "Exiting callling processRemoteRespons");
      getProxy().processRemoteResponse(message, channel);
    }

    public void validateConference(ConferenceResponse response) {
      // Validate, create and edit replies carry the same two fields: the conference id and the
      // conference document from the response.
      message.setResponseType(response.getType());
      message.setProperty(
                          "ConferenceId",
                          response.getConferenceId());
      message.setProperty(
                          "ConferenceDocument",
                          response.getConferenceDocument());
      getProxy().processRemoteResponse(message,
                                       channel);
    }

    public void createConference(ConferenceResponse response) {
      message.setResponseType(response.getType());
      message.setProperty(
                          "ConferenceId",
                          response.getConferenceId());
      message.setProperty(
                          "ConferenceDocument",
                          response.getConferenceDocument());
      getProxy().processRemoteResponse(message,
                                       channel);
    }

    public void editConference(ConferenceResponse response) {
      message.setResponseType(response.getType());
      message.setProperty(
                          "ConferenceId",
                          response.getConferenceId());
      message.setProperty(
                          "ConferenceDocument",
                          response.getConferenceDocument());
      getProxy().processRemoteResponse(message,
                                       channel);
    }

    public void cancelConference(ConferenceResponse response) {
      // Only the response type is returned; no conference fields are added.
      message.setResponseType(response.getType());
      getProxy().processRemoteResponse(message,
                                       channel);
    }

    public void registerUser(ConferenceResponse response) {
      // Registration replies carry the user name, pin and role from the response.
      message.setResponseType(response.getType());
      message.setProperty(
                          "UserName",
                          response.getUserName());
      message.setProperty(
                          "UserPin",
                          response.getUserPin());
      message.setProperty(
                          "UserRole",
                          response.getUserRole());
      getProxy().processRemoteResponse(message,
                                       channel);
    }

    public void unregisterUser(ConferenceResponse response) {
      // Unregistration replies carry only the user name.
      message.setResponseType(response.getType());
      message.setProperty(
                          "UserName",
                          response.getUserName());
      getProxy().processRemoteResponse(message,
                                       channel);
    }

    public void requestFailed(ConferenceResponse response) {
      // Any failed request gets the response type plus the error code and text, sent the same way
      // as a success.
      message.setResponseType(response.getType());
      message.setErrorCode(response.getErrorCode());
      message.setErrorText(response.getErrorText());
      getProxy().processRemoteResponse(message,
                                       channel);
    }

    public void getVideoRooms(ConferenceResponse response) {
      // The room list string is returned under the provRoomList property.
      String roomList = response.getUserRoomList();
      diagnostics.fine("Provision Response Room List " + roomList);
      message.setProperty("provRoomList", roomList);
      message.setResponseType(response.getType());
      getProxy().processRemoteResponse(message, channel);
    }

  }

  /** Custom handler for place event notification. */
  class PlaceHandler extends PlaceAdapter {

    public void placeLeft(PlaceEvent event) {
      // The place is taken from the event source and handed to processPlaceLeft through the proxy.
      getProxy().processPlaceLeft((Place)event.getSource());
    }
  }

  /** Forwards remote request messages received on a channel. */
  class ChannelHandler extends ChannelAdapter {

    public void channelMsgReceived(ChannelEvent event) {
      // Only type 1 messages that no other listener has consumed are handled, and each is marked
      // consumed after being passed on.
      if (event.getMessageType() == 1
          && !event.isConsumed()) {
        getProxy().processChannelMessage(event.getChannel(),
                                         event.getData());
        event.setConsumed(true);
      }
    }
  }

  /** Accept incoming remote message service channels. */
  class ChannelServiceHandler implements ChannelServiceListener {
    /**
     * Each handler is bound to one server and session, so channel arrivals are reported with the
     * server they came from.
     */
    private String serverHost = null;
    private STSession session = null;

    public ChannelServiceHandler(String serverHost,
                                 STSession session) {
      this.serverHost = serverHost;
      this.session = session;
    }

    public void channelReceived(ChannelEvent event) {
      // Only remote message service channels are handled; channels of other service types are left
      // unconsumed for other listeners.
      if (event.getChannel().getServiceType() == REMOTE_MESSAGE_SERVICE) {
        // The message listener is attached before accept, so messages arriving right after
        // acceptance reach ChannelHandler.
        event.getChannel().addChannelListener(new ChannelHandler());
        event.getChannel().accept(EncLevel.ENC_LEVEL_ALL,
                                  null);
        getProxy().processChannelReceived(serverHost,
                                          session,
                                          event.getChannel(),
                                          event.getData());
        event.setConsumed(true);
        if (diagnostics.isLoggable(Level.FINE)) {
          diagnostics.fine("ChannelServiceHandler: channelReceived for REMOTE_MESSAGE_SERVICE, reason=" + Integer.toHexString(event.getReason())
              + ", isEncrypted=" + event.isEncrypted()
              + ", adding ChannelListener for server " + serverHost);
        }

      }
    }
  }

  /** Handle clients requesting to join an activity. */
  class ActivityServiceHandler implements ActivityServiceListener {
    private String serverHost = null;
    private STSession session = null;

    public ActivityServiceHandler(String serverHost,
                                  STSession session) {
      this.serverHost = serverHost;
      this.session = session;
    }

    public void activityRequested(ActivityServiceEvent event) {
      // The activity is accepted on the originating server's activity service before the service
      // records it and hands it to the plugins.
      getActivityService(session).acceptActivity(event.getMyActivity(),
                                                 null);
      getProxy().processActivityRequested(serverHost,
                                          event.getMyActivity());
    }
  }

  /** Handle login and logout. */
  class LoginHandler extends LoginAdapter {

    /**
     * Created only on the single-host path, with the host that was logged into.
     */
    private String serverHost = null;

    LoginHandler(String serverHost) {
      this.serverHost = serverHost;
    }

    public void loggedIn(LoginEvent event) {
      getProxy().processCommunityLogin(serverHost);
    }

    public void loggedOut(LoginEvent event) {
      // The login event's reason is passed on, and processCommunityLogout formats it in hex.
      getProxy().processCommunityLogout(serverHost, event.getReason());
    }
  }

  /** Handle general awareness service notification. */
  class GeneralAwarenessHandler implements GeneralAwarenessListener {

    /**
     * One instance per server session; both availability callbacks act only on that server.
     */
    private String serverHost = null;
    private STSession session = null;

    public GeneralAwarenessHandler(String serverHost,
                                   STSession session) {
      this.session = session;
      this.serverHost = serverHost;
    }

    public void serviceAvailable(GeneralAwarenessServiceEvent e) {

      if (diagnostics.isLoggable(Level.FINE)) {
        diagnostics.logp(Level.FINE,
                         CNAME,
                         "serviceAvailable",
                         "GeneralAwarenessHandler: serviceAvailable for server " + serverHost);
      }

      // TCSPI availability is set on every serviceAvailable. SIP availability additionally needs
      // the ConferenceManager instance to exist and report SIP active; otherwise it is left off.
      enableTelephonyService(serverHost,
                             session);

      // The SIP service is not enabled until the SIP server is ready.
      ConferenceManager cm = ConferenceManager.getInstance();
      if (cm != null
          && cm.getSipActive()) {
        enableSipTelephonyService(serverHost,
                                  session);

        if (diagnostics.isLoggable(Level.FINE)) {
          diagnostics.logp(Level.FINE,
                           CNAME,
                           "serviceAvailable",
                           "Enabled SipTelephonyService for server " + serverHost);
        }

      }
      else {
        if (diagnostics.isLoggable(Level.FINE)) {
          diagnostics.logp(Level.FINE,
                           CNAME,
                           "serviceAvailable",
                           "Not enabling SipTelephonyService for server "
                               + serverHost + " yet because SIP Proxy/Registrar not ready");
        }
      }
    }

    public void serviceUnavailable(GeneralAwarenessServiceEvent e) {
      if (diagnostics.isLoggable(Level.FINE)) {
        diagnostics.logp(Level.FINE,
                         CNAME,
                         "serviceAvailable",
                         "GeneralAwarenessHandler: serviceUnavailable for server " + serverHost);
      }
      // If the service is unavailable, disable both the TCSPI and the SIP
      // service.
      disableTelephonyService(serverHost,
                              session);
      disableSipTelephonyService(serverHost,
                                 session);
    }

    /**
     * This and the other attribute callbacks below only log; no state changes.
     */
    public void attrChanged(AttributeEvent e) {
      if (diagnostics.isLoggable(Level.FINE)) {
        diagnostics.fine("GeneralAwarenessHandler: attrChanged");
      }
    }

    public void changeAttrFailed(AttributeEvent e) {
      if (diagnostics.isLoggable(Level.FINE)) {
        diagnostics.fine("GeneralAwarenessHandler: changeAttrFailed");
      }
    }

    public void attrRemoved(AttributeEvent e) {
      if (diagnostics.isLoggable(Level.FINE)) {
        diagnostics.fine("GeneralAwarenessHandler: attrRemoved");
      }
    }

    public void removeAttrFailed(AttributeEvent e) {
      if (diagnostics.isLoggable(Level.FINE)) {
        diagnostics.fine("GeneralAwarenessHandler: removeAttrFailed");
      }
    }
  }

  /**
   * Pair stored in enabledSessionList and returned by getAvailableSession.
   * disableSipTelephonyService compares its session by reference and its host with equals.
   */
  public static class ServerSessionPair {
    private String serverHost;
    private STSession session;

    public ServerSessionPair(String serverHost,
                             STSession session) {
      this.serverHost = serverHost;
      this.session = session;
    }

    public String getServerHost() {
      return serverHost;
    }

    public STSession getSession() {
      return session;
    }
  }

} // class TelephonyService
