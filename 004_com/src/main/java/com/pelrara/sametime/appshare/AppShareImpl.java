/*
 * Meeting component that runs application sharing for one place. start reads the server version.
 * On newer servers it watches three community attributes whose values set the viewing, hosting and
 * driving flags; on older ones it fixes the flags itself. startActivity opens a second connection
 * and an STConference, and connect stores them. Once all three flags and a conference exist,
 * setAvailable builds the host controller, the native window factory and the viewer controller,
 * and announces the state to listeners. dispose shuts those three down in that order.
 */
package com.pelrara.sametime.appshare;

import com.ibm.collaboration.realtime.ui.util.SwtUtils;
import com.pelrara.sametime.appshare.event.AppShareAdapter;
import com.pelrara.sametime.appshare.event.AppShareEvent;
import com.pelrara.sametime.appshare.event.AppShareListener;
import com.pelrara.sametime.appshare.host.STShareController;
import com.pelrara.sametime.appshare.host.STShareWindowFactoryProxy;
import com.pelrara.sametime.appshare.viewer.STAppShareController;
import com.pelrara.sametime.appshare.viewer.STAppShareViewer;
import com.pelrara.sametime.appshare.viewer.ViewerController;
import com.pelrara.sametime.appshare.viewer.event.STAppShareViewerAdapter;
import com.pelrara.sametime.appshare.viewer.event.STAppShareViewerEvent;
import com.pelrara.sametime.auth.AccessToken;
import com.pelrara.sametime.auth.SametimeConnection;
import com.pelrara.sametime.awareness.AttributeAdapter;
import com.pelrara.sametime.awareness.AttributeEvent;
import com.pelrara.sametime.awareness.AttributeListener;
import com.pelrara.sametime.awareness.AwarenessService;
import com.pelrara.sametime.awareness.WatchList;
import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.community.Login;
import com.pelrara.sametime.conference.ConferenceManager;
import com.pelrara.sametime.conference.MeetingComponentImpl;
import com.pelrara.sametime.conference.STConference;
import com.pelrara.sametime.conference.event.STConferenceEvent;
import com.pelrara.sametime.conference.event.STConferenceListener;
import com.pelrara.sametime.connection.STAccessToken;
import com.pelrara.sametime.connection.STConnection;
import com.pelrara.sametime.connection.STConnectionAuto;
import com.pelrara.sametime.connection.STConnectionFactory;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STExtendedAttribute;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STServer;
import com.pelrara.sametime.diagnostics.STDiagnostics;
import com.pelrara.sametime.gdk.services.STServiceManager;
import com.pelrara.sametime.places.Activity;
import com.pelrara.sametime.places.MyselfInPlace;
import com.pelrara.sametime.places.Place;
import com.pelrara.sametime.util.STProperties;
import com.pelrara.sametime.util.STResourceBundle;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AppShareImpl extends MeetingComponentImpl implements AppShare,
    STConferenceListener {
    
  /**
   * Receives attribute changes from the watch list set up in start and maps each known key to its
   * flag setter. Each setter calls checkForAvailable, so the last of the three keys to arrive can
   * make the component available. Unknown keys are only traced.
   */
  class CommunityAttributeHandler extends AttributeAdapter {
    public void attrChanged(AttributeEvent evt) {
      STExtendedAttribute[] attributeList = evt.getAttributeList();

      for (int i = 0; i < attributeList.length; i++) {
        switch (attributeList[i].getKey()) {
          case APPSHARE_VIEWING_ENABLED:
            boolean viewer = attributeList[i].getBoolean();
            setViewerAvailable(viewer);
            Diagnostics
                .traceOutput("CommunityAttributeHandler - APPSHARE_VIEWING_ENABLED["
                    + viewer + "]");
            break;
          case APPSHARE_HOSTING_ENABLED:
            boolean host = attributeList[i].getBoolean();
            setSharingAvailable(host);
            Diagnostics
                .traceOutput("CommunityAttributeHandler - APPSHARE_HOSTING_ENABLED["
                    + host + "]");
            break;
          case APPSHARE_DRIVING_ENABLED:
            boolean drive = attributeList[i].getBoolean();
            setRemoteControlAvailable(drive);
            Diagnostics
                .traceOutput("CommunityAttributeHandler - APPSHARE_DRIVING_ENABLED["
                    + drive + "]");
            break;
          default:
            Diagnostics
                .traceOutput("CommunityAttributeHandler unhandled attribute #"
                    + attributeList[i].getKey());
        }
      }
    }
  };

  private final static STDiagnostics Diagnostics;

  // attributes used for AppShare in the STCommunity.
  protected final static int APPSHARE_VIEWING_ENABLED = 9006;

  protected final static int APPSHARE_HOSTING_ENABLED = 9007;

  protected final static int APPSHARE_DRIVING_ENABLED = 9008;

  private final static String BUNDLE_NAME = "AppShare";

  private STAppShareViewer AppShare_Viewer = null;
  private STAppShareController Viewer_Controller = null;

  private STShareWindowFactoryProxy Window_Factory = null;
  private STShareController Share_Controller = null;

  private Vector AppShare_Listeners = new Vector();

  private STResourceBundle Resource_Bundle = null;

  private STConference Conference = null;
  private STProperties Conference_Properties = null;

  /**
   * Null until setAvailable is first called, which lets the one-time setup in setAvailable run
   * only on the first true; isAvailable reads null as false.
   */
  private Boolean Available = null;

  /**
   * A null flag means the server has not reported it yet; checkForAvailable waits until none of
   * the three is null.
   */
  private Boolean Drive_Enabled = null;
  private Boolean Host_Enabled = null;
  private Boolean Viewer_Enabled = null;

  /**
   * Set by setScaled and cleared when getAppShareViewerPanel first fetches the default viewer.
   */
  private boolean setScaledRequired = false;
  private boolean scaled = false;

  /**
   * Local user in the place, or null when the constructor got a null place; handed to both
   * controllers.
   */
  private MyselfInPlace Local_Place_User = null;

  private Object AppShare_Component = null;

  /**
   * Created only on the attribute-driven path in start; dispose closes the watch list only when it
   * exists.
   */
  private WatchList Watch_List = null;
  private AttributeListener Attribute_Listener = null;
  
  private final STServiceManager serviceManager;

  /**
   * Passed to the share controller in setAvailable only when non-empty, so it must be set before
   * availability is reached to have any effect.
   */
  private String Compression_Type = null;


  private final Logger logger = Logger.getLogger("com.ibm.collaboration.realtime.appshare.vp");
  
  static {
    Diagnostics = STDiagnostics.createDiagnostics("AppShareImpl");
  }


  /**
   * Registers the app-share activity type with the base class and loads the AppShare resource
   * bundle that both controllers receive.
   */
  public AppShareImpl(Place place, STSession session, STServiceManager serviceManager) {
    super(place, session);
    
    this.serviceManager = serviceManager;
    
    this.addActivityType(APPSHARE_ACTIVITY_TYPE);

	Resource_Bundle = STResourceBundle.getBundle(BUNDLE_NAME, this.getResourceNamespace2());

    if (place != null) {
      Local_Place_User = place.getMyselfInPlace();
    }
  }


  /**
   * Forwards each conference event to whichever controllers exist; before availability both are
   * null and events are dropped.
   */
  public void handleConferenceEvent(STConferenceEvent evt) {
    if (Viewer_Controller != null) {
      Viewer_Controller.handleConferenceEvent(evt);
    }

    if (Share_Controller != null) {
      Share_Controller.handleConferenceEvent(evt);
    }
  }


  public void start() {
    super.start();

    CommunityService comm = (CommunityService) getSession().getCompApi(
        "com.pelrara.sametime.community.STBase");

    // On servers at version 30.25 or above, the flags come from community attributes. On older
    // ones they are fixed here: hosting and viewing on, driving off. Availability still waits for
    // a conference.
    if (isWatsonServer(comm.getLogin())) {
      int[] attrsNeeded = { APPSHARE_VIEWING_ENABLED, APPSHARE_HOSTING_ENABLED,
          APPSHARE_DRIVING_ENABLED, };

      AwarenessService awareness = (AwarenessService) getSession()
          .getCompApi("com.pelrara.sametime.awareness.AwarenessComp");

      // register attribute filter with awareness
      awareness.addToAttrFilter(attrsNeeded);
      Watch_List = awareness.createWatchList();

      Attribute_Listener = new CommunityAttributeHandler();

      Watch_List.addAttrListener(Attribute_Listener);

      String community = comm.getLogin().getMyUserInstance()
          .getCommunityName();
      STServer server = comm.getLogin().getConnectingServer();
      Diagnostics.notifyOutput("AppShareImpl community name: " + community);

      // Watches the connecting server itself, and, for a named community, also a copy of that
      // server whose id carries the community name.
      Watch_List.addItem(server);

      // An empty community name skips the second watch item.
      if (!community.equals("")) {
        server = new STServer(new STId(server.getId().getId(), community),
            server.getName(), server.getDesc());
        Watch_List.addItem(server);
      }
    } else {
      setSharingAvailable(true);
      setViewerAvailable(true);
      setRemoteControlAvailable(false);
    }
  }


  public void setCompressionType(String compressionType) {
    Compression_Type = compressionType;
  }


  /**
   * Decides from the login's packed server version whether start takes the attribute-driven path.
   */
  private boolean isWatsonServer(Login login) {
    boolean watsonServer = false;

    // The major version is in the high 16 bits, the minor version in the low 16 bits;
    // at least version 30.25 is required.
    int serverVersion = login.getServerVersion();
    // For example, 0x001E0019 gives major 30 and minor 25, which passes, while 0x001E0018 gives 30
    // and 24, which fails.
    short serverMajorVer = (short) (serverVersion >> 16);
    short serverMinorVer = (short) (serverVersion & 0xffff);

    if (serverMajorVer > 30
        || (serverMajorVer == 30 && serverMinorVer >= 25)) {
      watsonServer = true;
    }

    return watsonServer;
  }


  /**
   * Shuts down the viewer, then the host, then the native window factory, clearing each reference
   * so later calls see null. An exception skips the rest of that sequence, but the watch list is
   * still closed and the base class still disposed.
   */
  public synchronized void dispose() {
    Diagnostics.traceOutput("AppShareImpl.stop() TOP");
    logger.fine("AppshareImpl.stop() TOP");

    try {
      if (Viewer_Controller != null) {
        Diagnostics.traceOutput(10,
            "AppShareImpl - shutting down viewer...");
        logger.fine("AppShareImpl - shutting down viewer...");
        Viewer_Controller.shutdown();
        Viewer_Controller = null;
      }

      if (Share_Controller != null) {
        Diagnostics.traceOutput(10,
            "AppShareImpl - shutting down host...");
        logger.fine("AppShareImpl - shutting down host...");
        Share_Controller.shutdown();
        Share_Controller = null;
      }

      if (Window_Factory != null) {
        Diagnostics.traceOutput(10,
            "AppShareImpl - shutting down JNI...");
        logger.fine("AppShareImpl - shutting down JNI...");
        Window_Factory.shutdown();
        Window_Factory = null;
      }
    } catch (Exception e) {
      Diagnostics.exceptionOutput("stop()", e);
      logger.severe("stop()" + e.fillInStackTrace());
    }

    if (Watch_List != null) {
      Watch_List.close();

      if (Attribute_Listener != null) {
        Watch_List.removeAttrListener(Attribute_Listener);
      }
    }

    super.dispose();

    Diagnostics.traceOutput("AppShareImpl.stop() BOTTOM");
    logger.fine("AppShareImpl.stop() BOTTOM");
  }


  /**
   * The sharing engine works on an STConference: it joins the meeting of the given conference over
   * a connection of its own, to the same server with the same access token. The meeting factory's
   * connection holds the server's direct host and port in its proxy slots.
   */
  protected void startActivity(Activity activity, ConferenceManager meeting) throws Exception {
    SametimeConnection meetingConnection = meeting.getConnection();
    Map properties = new HashMap();
    properties.put(STConnectionAuto.CONNECTION_LIST_PROPERTY, "direct://"
        + meetingConnection.getProxyHost() + ":" + meetingConnection.getProxyPort() + ":5000");
    STConnection connection = new STConnectionFactory().createConnection(null);
    connection.setProperties(properties);
    // The new connection reuses the meeting connection's token type and value instead of logging
    // in again.
    AccessToken token = meetingConnection.getAccessToken();
    connection.openConnection(null, null, new STAccessToken(token.getToken(), token.getType()));
    STConference conference = new STConference(connection, getPlace());
    // Passes this component, which implements STConferenceListener, to the conference before
    // connect stores it and may trigger availability.
    conference.initialize(this);
    connect(activity, conference);
  }


  protected void onConnectionChanged(boolean connected) {
  }


  protected void onStateChanged(int state, boolean moderator) {
  }


  /**
   * Stores the conference and its activity properties before checkForAvailable, because
   * setAvailable reads both through getConference and getConferenceProperties.
   */
  protected void connect(Activity conferenceType, STConference conf) {
    logger.info("connect()");
    
    Conference = conf;
    Conference_Properties = getActivityProperties(conferenceType);

    checkForAvailable();
  }


  /**
   * Marks the component available only when all three flags have been reported and a conference is
   * set. It only ever passes true, and repeated calls are absorbed by setAvailable.
   */
  protected synchronized void checkForAvailable() {
    
    if( logger.isLoggable(Level.FINER) ) {
      logger.finer("checkForAvailable() Host_Enabled: " + Host_Enabled 
                 + ", DriveEnabled: " + Drive_Enabled
                 + ", ViewerEnabled: " + Viewer_Enabled);
  
    }
  

    if (Host_Enabled != null && Drive_Enabled != null
        && Viewer_Enabled != null && getConference() != null) {
      setAvailable(true);
    }
  }


  public synchronized boolean isAvailable() {
    boolean available = false;

    if (Available != null) {
      available = Available.booleanValue();
    }

    return available;
  }


  /**
   * The first call with true does the one-time setup; later calls, or any false, only overwrite
   * Available, so a second true does not rebuild the controllers. If setup throws partway,
   * Available is already true and the fields assigned after the failure stay null.
   */
  protected synchronized void setAvailable(boolean available) {
    if (logger.isLoggable(Level.FINER)) {
      logger.finer("setAvailable(" + available + ")");
    }
    
    if (Available == null && available) {
      Available = new Boolean(available);

      try {
        STConference conf = getConference();
        STProperties confProperties = getConferenceProperties();

        // The returned conflet id is handed to both the share controller and the viewer
        // controller.
        int graphicsPortID = conf.registerConflet(this, (byte) 4,
            BUNDLE_NAME, false);

        // isSharingAvailable is read before Window_Factory exists, so here it reflects only the
        // hosting flag.
        Share_Controller = new STShareController(Resource_Bundle, conf,
            confProperties, graphicsPortID, new AppShareHandler(),
            isSharingAvailable(), Local_Place_User);

        if (Compression_Type != null && !Compression_Type.isEmpty()) {
          Share_Controller.setCompressionType(Compression_Type);
        }

        // The factory must be built and initialized before setSharingStrings, which calls it
        // without a null check.
        Window_Factory = new STShareWindowFactoryProxy(Share_Controller);
        Window_Factory.initialize(getResourceNamespace2());
        
        setSharingStrings();

        Viewer_Controller = new STAppShareController(Resource_Bundle,
            Local_Place_User);
        Viewer_Controller.addAppShareListener(new ViewerHandler());

        String ASInstanceID = "as instance id";
        Viewer_Controller.setInstanceID(ASInstanceID);
        Viewer_Controller.setConferenceInfo(conf, confProperties, graphicsPortID);

        // Runs only after both controllers exist, since setModeratorPermission uses both.
        setModeratorPermission(true);

        // Announces capabilities, including whether the native library loaded, to listeners
        // already registered; the next event reports whether a host is present. Listeners added
        // later get the same pair from addAppShareListener.
        fireAppShareEvent(new AppShareEvent(isViewerAvailable(),
            isSharingAvailable(), isRemoteControlAvailable(),
            Window_Factory.isLibraryLoaded(), 1,
            this));

        fireAppShareEvent(new AppShareEvent(Share_Controller.isHostPresent(),
            2, this));
      } catch (Exception e) {
        Diagnostics.exceptionOutput("connect()", e);
        logger.severe("connect() - " + e.fillInStackTrace());
      }
    } else {
      Available = new Boolean(available);
    }
  }


  /**
   * Fetches the default viewer once the viewer controller exists and caches it; before
   * availability it returns null.
   */
  protected STAppShareViewer getAppShareViewerPanel() {
    if (AppShare_Viewer == null && Viewer_Controller != null) {
      AppShare_Viewer = Viewer_Controller.getDefaultViewer();

        if (setScaledRequired) {
            setScaledRequired = false;
        }
    }

    return AppShare_Viewer;
  }


  /**
   * True means only that the request was passed to the viewer controller.
   */
  public boolean controlRemoteApp(boolean enabled) {
    boolean remoteControlSuccess = false;

    // The drive flag can become true before availability creates Viewer_Controller, so both are
    // required.
    if (isRemoteControlAvailable() == true && Viewer_Controller != null) {
      Viewer_Controller.setDriveMode(enabled);
      remoteControlSuccess = true;
    }

    return remoteControlSuccess;
  }


  /**
   * Each window factory method here returns null until setAvailable has created Window_Factory,
   * and again after dispose clears it.
   */
  public ShareWindow createDesktopWindow() {
    logger.info("createDesktopWindow");
    
    ShareWindow window = null;

    if (Window_Factory != null) {
      window = Window_Factory.createDesktopWindow();
    }
    return window;
  }


  public ShareWindow createSharedFrame(String sharedFrameKey) {
    logger.info("createSharedFrame");
    
    ShareWindow window = null;

    if (Window_Factory != null) {
      window = Window_Factory.createSharedFrame(sharedFrameKey);
    }

    return window;
  }


  public List createWindowList() {
    List windows = null;

    if (Window_Factory != null) {
      windows = Window_Factory.createWindowList();
    }

    return windows;
  }


  public ShareWindow createWindowFromHandle(int handle) {
    ShareWindow window = null;

    if (Window_Factory != null) {
      window = Window_Factory.createWindowByHandle(handle);
    }

    return window;
  }


  /**
   * Both controllers must exist; setAvailable calls this only after building them.
   */
  protected void setModeratorPermission(boolean enabled) {
    Share_Controller.setPermissionEnabled(enabled);
    Viewer_Controller.setPermissionEnabled(enabled);
  }


  /**
   * Hosting needs the server's hosting flag and, once the window factory exists, a loaded native
   * library. Before the factory exists only the flag counts.
   */
  public boolean isSharingAvailable() {
    boolean available = false;

    if (Host_Enabled != null) {
      available = Host_Enabled.booleanValue();
    }

    if (Window_Factory != null && !Window_Factory.isLibraryLoaded()) {
      available = false;
    }

    return available;
  }


  /**
   * Each flag setter records its value and rechecks availability, so whichever flag arrives last
   * can complete the set.
   */
  protected void setSharingAvailable(boolean available) {
    Host_Enabled = new Boolean(available);

    checkForAvailable();
  }


  public boolean isFrameSharingAvailable() {
    boolean supportframeSharing = false;

    if (Window_Factory != null) {
      supportframeSharing = Window_Factory.isFrameSharingAvailable();
    }

    return supportframeSharing;
  }


  public boolean isRemoteControlAvailable() {
    boolean available = false;

    if (Drive_Enabled != null) {
      available = Drive_Enabled.booleanValue();
    }

    return available;
  }


  protected void setRemoteControlAvailable(boolean available) {
    Drive_Enabled = new Boolean(available);
    checkForAvailable();
  }


  public boolean isViewerAvailable() {
    boolean available = false;

    if (Viewer_Enabled != null) {
      available = Viewer_Enabled.booleanValue();
    }

    return available;
  }


  protected void setViewerAvailable(boolean available) {
    Viewer_Enabled = new Boolean(available);
    checkForAvailable();
  }


    public void setScaled(boolean scaled) {
        setScaledRequired = true;
        this.scaled = scaled;
    }


    public ControlIndicator getControlIndicator() {
    ControlIndicator controlIndicator = null;

    if (Share_Controller != null) {
      controlIndicator = Share_Controller.getControlIndicator();
    }

    return controlIndicator;
  }


  /**
   * Setting the conference here does not run checkForAvailable; only connect does.
   */
  protected void setConference(STConference conference) {
    Conference = conference;
  }


  protected STConference getConference() {
    return Conference;
  }


  protected void setConferenceProperties(STProperties resources) {
    Conference_Properties = resources;
  }


  protected STProperties getConferenceProperties() {
    return Conference_Properties;
  }


  /**
   * An already-available component sends the new listener the capability event at once and, when a
   * host controller exists, the host-present event. A late listener thus sees the same state as
   * earlier ones.
   */
  public void addAppShareListener(AppShareListener appShareListener) {
    getAppShareListeners().addElement(appShareListener);

    if (isAvailable() == true) {
      AppShareEvent evt = new AppShareEvent(isViewerAvailable(),
          isSharingAvailable(), isRemoteControlAvailable(),
          Window_Factory.isLibraryLoaded(),
          1, this);

      evt.deliver(appShareListener);

      if (Share_Controller != null) {
        evt = new AppShareEvent(Share_Controller.isHostPresent(),
            2, this);

        evt.deliver(appShareListener);
      }
    }
  }


  public void removeAppShareListener(AppShareListener appShareListener) {
    getAppShareListeners().removeElement(appShareListener);
  }


  public ViewerController getViewerController() {
    return Viewer_Controller;
  }


  /**
   * Returns the live vector, so callers that change it change who receives events.
   */
  public Vector getAppShareListeners() {
    return AppShare_Listeners;
  }


  /**
   * Iterates over a clone, so listeners may add or remove listeners during delivery. A listener
   * that throws is logged without stopping delivery to the rest.
   */
  protected void fireAppShareEvent(AppShareEvent evt) {
    Vector listenerVector = (Vector) getAppShareListeners().clone();
    Enumeration appShareListenerEnum = listenerVector.elements();

    while (appShareListenerEnum.hasMoreElements()) {
      try {
        evt.deliver((AppShareListener) appShareListenerEnum.nextElement());
      } catch (Exception e) {
        Diagnostics.exceptionOutput("fireAppShareEvent", e);
      }
    }
  }


  /**
   * Turns the viewer's host-language updates into an AppShareEvent with code 3 and an empty
   * vector; the event source is this handler, not the enclosing AppShareImpl.
   */
  class ViewerHandler extends STAppShareViewerAdapter {

    public void hostLanguageUpdate(STAppShareViewerEvent evt) {
      int hostLanguage = evt.getHostLanguage();

      fireAppShareEvent(new AppShareEvent(hostLanguage, new Vector(),
          3, this));

    }
  }


  /**
   * Relays host-side events from the share controller to this component's listeners.
   * Control-permission changes pass only while remote control is allowed.
   */
  class AppShareHandler extends AppShareAdapter {

    public void hostLocaleChanged(AppShareEvent evt) {
      fireAppShareEvent(evt);
    }


    public void currentHostChanged(AppShareEvent evt) {
      fireAppShareEvent(evt);
    }


    public void controlPermissionChanged(AppShareEvent evt) {
      if (isRemoteControlAvailable() == true) {
        fireAppShareEvent(evt);
      }
    }
  }


  /**
   * Without a service manager the palette labels fall back to the fixed English strings below.
   * With one, every label stays null when passed to the factory. The last argument is true unless
   * the UI runs in bidirectional mode.
   */
  protected void setSharingStrings() {
      String paletteString = null;
    String stopString = null;
    String chooseApplicationString = null;
    String allowRemoteControlString = null;
    String takeRemoteControlString = null;
    String launchSharedFrameString = null;
    String fullScreenHighlightString = null;
    String closeQuery = null;
    
        if( serviceManager == null ) {
            paletteString = "Palette";
            stopString = "Stop Sharing";
            chooseApplicationString = "Switch to ...";
            allowRemoteControlString = "Allow Control";
            takeRemoteControlString = "Reclaim Control";
            launchSharedFrameString = "Shared Frame";
            fullScreenHighlightString = "Highlight";
            closeQuery = "Are you sure you want to close the palette?";
        }

        
    Window_Factory.setSharingStrings(paletteString, stopString,
        chooseApplicationString, allowRemoteControlString, 
        takeRemoteControlString, launchSharedFrameString, 
        fullScreenHighlightString, closeQuery, !SwtUtils.isRunningBidiUI());
  }
  
  /**
   * The monitor calls likewise return null or do nothing until the window factory exists.
   */
  public List createMonitorList() {
    List monitorList = null;

    if (Window_Factory != null) {
      monitorList = Window_Factory.createMonitorList();
    }

    return monitorList;
  }
  
  public void highlightMonitor(int index, boolean palette) {
    if (Window_Factory != null) {
      Window_Factory.highlightMonitor(index, palette);
    }
  }
  
  public void unHighlightMonitor(int index) {
    if (Window_Factory != null) {
      Window_Factory.unHighlightMonitor(index);
    }
  }
}
