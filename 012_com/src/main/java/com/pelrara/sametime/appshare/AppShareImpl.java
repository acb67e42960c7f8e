/*
 * Manages application sharing for one place through a host controller, a viewer controller and a
 * native window factory, none of which exist until sharing becomes available. Availability needs
 * three policy flags (viewing, hosting and driving) plus a conference. start() either sets the
 * flags directly or, for servers that pass isWatsonServer, watches community attributes that
 * arrive through CommunityAttributeHandler; connect() supplies the conference. Every flag setter
 * and connect() call checkForAvailable, and the first time all four are present setAvailable(true)
 * creates the controllers and fires the initial events to listeners. From then on, conference
 * events, host and viewer callbacks and window-factory requests go to these objects until stop()
 * shuts them down and nulls them.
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
import com.pelrara.sametime.awareness.AttributeAdapter;
import com.pelrara.sametime.awareness.AttributeEvent;
import com.pelrara.sametime.awareness.AttributeListener;
import com.pelrara.sametime.awareness.AwarenessService;
import com.pelrara.sametime.awareness.WatchList;
import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.community.Login;
import com.pelrara.sametime.conference.MeetingComponentImpl;
import com.pelrara.sametime.conference.STConference;
import com.pelrara.sametime.conference.event.STConferenceEvent;
import com.pelrara.sametime.conference.event.STConferenceListener;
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
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AppShareImpl extends MeetingComponentImpl implements AppShare, STConferenceListener
{
  private static STDiagnostics Diagnostics =
    STDiagnostics.createDiagnostics("AppShareImpl");

  /**
   * Community attribute key whose boolean value sets Viewer_Enabled; this key and the two below
   * are added to the awareness filter in start() and matched in CommunityAttributeHandler.
   */
  protected static final int APPSHARE_VIEWING_ENABLED = 9006;
  
  /**
   * Attribute key whose value reaches Host_Enabled through setSharingAvailable.
   */
  protected static final int APPSHARE_HOSTING_ENABLED = 9007;
  
  /**
   * Attribute key whose value reaches Drive_Enabled through setRemoteControlAvailable.
   */
  protected static final int APPSHARE_DRIVING_ENABLED = 9008;
  
  /**
   * The same name loads the resource bundle and is passed to registerConflet in setAvailable.
   */
  private final static String BUNDLE_NAME = "AppShare";

  /**
   * Cached default viewer, fetched lazily by getAppShareViewerPanel once Viewer_Controller exists.
   */
  private STAppShareViewer AppShare_Viewer = null;
  
  private STAppShareController Viewer_Controller = null;
  
  private STShareWindowFactoryProxy Window_Factory = null;
  
  private STShareController Share_Controller = null;

  /**
     Stores a list of listener objects to process AppShareEvents
  */
  private Vector AppShare_Listeners = new Vector();

  private STResourceBundle Resource_Bundle = null;

  private STConference Conference = null;

  private STProperties Conference_Properties = null;
  
  /**
   * Tri-state value: null until setAvailable first runs, and afterwards the last value passed to
   * it. Only the first change from null to true builds the controllers.
   */
  private Boolean Available = null;
  
  /**
   * The three policy flags stay null until a policy value arrives or start() sets defaults, and
   * checkForAvailable waits until none of them is null.
   */
  private Boolean Drive_Enabled = null;

  private Boolean Host_Enabled = null;

  private Boolean Viewer_Enabled = null;

  /**
   * Set by setScaled and cleared when getAppShareViewerPanel first obtains the default viewer.
   */
  private boolean setScaledRequired = false;
  
  private boolean scaled = false;
  
  /**
   * The local user's presence in the place, handed to both controllers; it stays null when the
   * constructor receives a null place.
   */
  private MyselfInPlace Local_Place_User = null;
  
  private Object AppShare_Component = null;

  /**
   * Created only on the attribute-driven path of start(), which is why stop() checks it for null.
   */
  private WatchList Watch_List = null;

  private AttributeListener Attribute_Listener = null;

  private final STServiceManager serviceManager;
  
  /**
   * Read only once, in setAvailable when Share_Controller is built, so a value set after sharing
   * becomes available is not applied.
   */
  private String Compression_Type = null;
  
  private final Logger logger = 
      Logger.getLogger("com.ibm.collaboration.realtime.appshare.vp");

  public AppShareImpl(Place place,
                      STSession session,
                      STServiceManager serviceManager) {
  super(place, session);
	this.serviceManager = serviceManager;
	addActivityType(37122);
	Resource_Bundle = STResourceBundle.getBundle(BUNDLE_NAME,
	    getResourceNamespace());
	// A null place leaves Local_Place_User null for the controllers built later.
	if (place != null) {
	Local_Place_User = place.getMyselfInPlace();
	}
  }

  /**
     Handle a SMeeting Conference event.
  */
  public void handleConferenceEvent(STConferenceEvent conferenceEvent)
  {
    // Conference events are dropped before setAvailable creates the controllers and after stop()
    // nulls them.
    if (Viewer_Controller != null)
	  Viewer_Controller.handleConferenceEvent(conferenceEvent);
    if (Share_Controller != null)
      Share_Controller.handleConferenceEvent(conferenceEvent);
  }
  
  public void start()
  {
	super.start();

	CommunityService communityService = (CommunityService) getSession().getCompApi("com.pelrara.sametime.community.STBase");
    // Servers that pass the version test supply the three policy flags as community attributes,
    // which arrive later through CommunityAttributeHandler; older servers get the fixed defaults
    // in the else branch.
    if (isWatsonServer(communityService.getLogin()))
    {
    	// These are the same three keys that CommunityAttributeHandler turns into the policy
    	// flags.
    	int[] attrList = {APPSHARE_VIEWING_ENABLED, APPSHARE_HOSTING_ENABLED, APPSHARE_DRIVING_ENABLED};

    	AwarenessService awarenessService = (AwarenessService)
    	getSession().getCompApi("com.pelrara.sametime.awareness.AwarenessComp");
    	awarenessService.addToAttrFilter(attrList);

    	Watch_List = awarenessService.createWatchList();
    	Attribute_Listener = new CommunityAttributeHandler();
    	Watch_List.addAttrListener(Attribute_Listener);

    	String communityName = communityService.getLogin().getMyUserInstance().getCommunityName();
    	STServer connectingServer = communityService.getLogin().getConnectingServer();

    	Diagnostics.notifyOutput("AppShareImpl community name: " + communityName);

    	// The connecting server is always watched. When the login reports a non-empty community
    	// name, a second entry is watched too, built from the server's id paired with that name;
    	// for example, community "sales" adds an id joining the server id with "sales".
    	Watch_List.addItem(connectingServer);
    	if (!communityName.equals(""))
    	{
    		STServer community = new STServer(new STId(connectingServer.getId().getId(), communityName), connectingServer.getName(), connectingServer.getDesc());
    		Watch_List.addItem(community);
    	}
    } else {
      // There should not be any policies checked.
      setSharingAvailable(true);
      setViewerAvailable(true);
      // Each of these setters re-runs checkForAvailable, so nothing is created until the last flag
      // is set and connect() has stored a conference.
      setRemoteControlAvailable(false);
    }
  }
  
  public void setCompressionType(String imageCompressionType)
  {
    // The value is only stored here; setAvailable passes it to Share_Controller when it builds the
    // controller.
    this.Compression_Type = imageCompressionType;
  }
  
  private boolean isWatsonServer(Login login) {
      boolean retval = false;
      // The major number is packed in the upper 16 bits and the minor in the lower 16. For
      // example, 0x001E0019 gives major 30 and minor 25 and returns true, 0x001E0018 gives minor
      // 24 and returns false, and 0x001F0000 gives major 31 and returns true whatever the minor
      // is.
      int serverVers = login.getServerVersion();
      // Check to see if the server version is 30.25 or greater.
      // Major is the upper short, minor is the lower short
      short major = (short)(serverVers >> 16);
      if (major > 30) {
          retval = true;
      } else if (major == 30) {
          // The cast to short is signed, so a minor field of 0x8000 or more becomes negative and
          // fails the test.
          short minor = (short)(serverVers & 0xFFFF);
          if (minor >= 25)
              retval = true;
      }
      return retval;
  }
  
  public synchronized void stop()
  {
    Diagnostics.traceOutput("AppShareImpl.stop() TOP");
    logger.fine("AppshareImpl.stop() TOP");
    try
    {
      // The viewer, then the host, then the window factory are shut down and nulled, so later
      // calls to the create and monitor methods return null or do nothing.
      if (Viewer_Controller != null)
      {
        Diagnostics.traceOutput(10,"AppShareImpl - shutting down viewer...");
        logger.fine("AppShareImpl - shutting down viewer...");
        Viewer_Controller.shutdown();
        Viewer_Controller = null;
      }
      
      if (Share_Controller != null)
	  {
        Diagnostics.traceOutput(10,"AppShareImpl - shutting down host...");
        logger.fine("AppShareImpl - shutting down host...");
        Share_Controller.shutdown();
        Share_Controller = null;
	  }
      
      if (Window_Factory != null)
	  {
        Diagnostics.traceOutput(10,"AppShareImpl - shutting down JNI...");
  logger.fine("AppShareImpl - shutting down JNI...");
        Window_Factory.shutdown();
        Window_Factory = null;
	  }
    }
    catch (Exception e)
    {
      // Shutdown failures are logged and swallowed, so the watch list is still closed and
      // super.stop() still runs.
      Diagnostics.exceptionOutput("stop()",e);
      logger.severe("stop()" + e.fillInStackTrace());
    }
    // Watch_List exists only when start() took the attribute-driven path.
    if (Watch_List != null) {
    	Watch_List.close();
    	if (Attribute_Listener != null)
    		Watch_List.removeAttrListener(Attribute_Listener);
    }
    
    super.stop();
    Diagnostics.traceOutput("AppShareImpl.stop() BOTTOM");
    logger.fine("AppShareImpl.stop() BOTTOM");
  }

  protected void connect(Activity activity, STConference conference)
  {
    logger.info("connect()");
    // The conference and its properties are stored before the check because checkForAvailable
    // needs the conference and setAvailable reads both. If the policy flags are already set, this
    // call is what makes sharing available.
    Conference = conference;

    Conference_Properties = getConferenceResources(activity);

    checkForAvailable();
  }
  /**
     Called when:
     no policies are being checked or,
     when policies are checked and APPSHARE_HOSTING_ENABLED arrives or,
     when policies are checked and APPSHARE_DRIVING_ENABLED arrives or,
     when policies are checked and APPSHARE_VIEWING arrives or,
     when policies are checked and connect() occurs.
  */
  protected synchronized void checkForAvailable()
  {
    if (logger.isLoggable(Level.FINER))
      logger.finer("checkForAvailable() Host_Enabled: " + Host_Enabled + ", DriveEnabled: "  + Drive_Enabled + ", ViewerEnabled: " + Viewer_Enabled);
    // The three flags need only be non-null, not true. For example, hosting false, viewing true
    // and driving false still makes the component available; the flag values only shape what is
    // offered.
    if (Host_Enabled != null && Drive_Enabled != null && Viewer_Enabled != null && getConference() != null)
      setAvailable( true );
  }
  
  public synchronized boolean isAvailable() 
  {
    // A null value and false both read as unavailable.
    boolean isAvailable = false;
    
    if (Available != null)
      isAvailable = Available.booleanValue();
    
    return isAvailable;
  }
  
  /**
     The first time this is set to true, the host and viewer controllers are created.
  */
  protected synchronized void setAvailable( boolean isAvailable )
  {
    if (logger.isLoggable(Level.FINER))
      logger.finer("setAvailable(" + isAvailable + ")");
    
    // Only the first true, while Available is still null, builds the controllers. Any later call
    // only replaces the stored value, so the controllers are never rebuilt.
    if (Available == null && isAvailable)
    {          
      Available = new Boolean(isAvailable);
      
      try
      {
        STConference conference = getConference();
        STProperties props = getConferenceProperties();
        
        // The conflet id returned here is handed to both the host controller and the viewer
        // controller.
        int confletID = conference.registerConflet( this, (byte) 4, BUNDLE_NAME,false );
		
        // isSharingAvailable() is read before Window_Factory exists, so at this point it reflects
        // the hosting policy alone.
        Share_Controller = new STShareController(Resource_Bundle,
                                                 conference, props, confletID, new AppShareHandler(),
                                                 isSharingAvailable(), Local_Place_User );
        
		if (this.Compression_Type != null && this.Compression_Type != "")
		{
			Share_Controller.setCompressionType(this.Compression_Type);
		}
        
		
        /**
           create the JNI AppShare.
          */
        Window_Factory = new STShareWindowFactoryProxy(Share_Controller);
        // The factory wraps Share_Controller and must exist before setSharingStrings runs, because
        // that method dereferences it.
        Window_Factory.initialize(getResourceNamespace());
        setSharingStrings();
        
        /**
           Create the viewer controller.
          */ 
        Viewer_Controller = new STAppShareController( Resource_Bundle, Local_Place_User );
        // ViewerHandler re-fires host language updates to this component's listeners.
        Viewer_Controller.addAppShareListener( new ViewerHandler());
        Viewer_Controller.setInstanceID( "as instance id" );
        Viewer_Controller.setConferenceInfo( conference, props, confletID );
        // This call must come after both controllers exist, since it calls into each of them.
        setModeratorPermission(true);

        /**
           Fire events for the SMeeting Referenced UI.
          */
        fireAppShareEvent( new AppShareEvent( isViewerAvailable(),
                                              isSharingAvailable(),
                                              isRemoteControlAvailable(),
                                              Window_Factory.isLibraryLoaded(),
                                              1,
                                              this
                                              ));
        
        // Listeners first receive the capability flags and the library state, then whether a host
        // is present; addAppShareListener replays the same two events to listeners added later.
        fireAppShareEvent(
                          new AppShareEvent( Share_Controller.isHostPresent(),
                                             2,
                                             this
                                           	 ));
      }
      catch( Exception e )
      {
        // Any exception during setup is logged and swallowed; Available stays true, so setup is
        // not retried.
        Diagnostics.exceptionOutput("connect()",e);
        logger.severe("connect() - " + e.fillInStackTrace());
      }
      
    }
    else
    {
      Available = new Boolean(isAvailable);
    }
    
  }
  
  protected STAppShareViewer getAppShareViewerPanel()
  {
    
    // The viewer is fetched once the viewer controller exists and is then cached; before
    // setAvailable this returns null.
    if (AppShare_Viewer == null && Viewer_Controller != null)
    {
        AppShare_Viewer = Viewer_Controller.getDefaultViewer();
      if (setScaledRequired) {
	setScaledRequired = false;
      }
    }
    
    return AppShare_Viewer;
  }
  
  public boolean controlRemoteApp( boolean drive )
  {
    boolean returnCode = false;
    
    // Needs Viewer_Controller to exist; a drive policy can arrive before availability creates it.
    if (isRemoteControlAvailable() && Viewer_Controller != null)
    {
      Viewer_Controller.setDriveMode( drive );
      
      returnCode = true;
    }
    
    return returnCode;
  }

  public ShareWindow createDesktopWindow()
  {
    logger.info("createDesktopWindow");
    ShareWindow sharedWindow = null;
    
    // Window_Factory is null before availability and after stop(); this method and the other
    // factory wrappers then return null or do nothing.
    if (Window_Factory != null)
	  sharedWindow = Window_Factory.createDesktopWindow();
    
    return sharedWindow;
  }

  public ShareWindow createSharedFrame(String title)
  {
    logger.info("createSharedFrame");
    ShareWindow frame = null;
    
    if (Window_Factory != null)
	  frame = Window_Factory.createSharedFrame(title);
    
    return frame;
  }

  public List createWindowList()
  {
    List windows = null;
    
    if (Window_Factory != null)
	  windows = Window_Factory.createWindowList();
    
    return windows;
  }

  /**
    Construct a ShareWindow from a platform GUI handle, eg HWND on Windows, Display* on X11R5 or XtWidget on Xt.
  */
  public ShareWindow createWindowFromHandle( int guiHandle )
  {
    ShareWindow window = null;
      
    if (Window_Factory != null)
	  window = Window_Factory.createWindowByHandle(guiHandle);

    return window;
  }

  protected void setModeratorPermission(boolean enabled)
  {
    // Both controllers must already exist; setAvailable calls this only after creating them.
    Share_Controller.setPermissionEnabled(enabled);
    Viewer_Controller.setPermissionEnabled(enabled);
  }

  public boolean isSharingAvailable()
  {
      boolean isSharingAvailable = false;
      if (Host_Enabled != null) isSharingAvailable = Host_Enabled.booleanValue();
      
      // Once the factory exists, a loaded native library is also required, so a hosting policy of
      // true with the library missing yields false.
      if (Window_Factory != null && !Window_Factory.isLibraryLoaded())
          isSharingAvailable = false;
      
    return isSharingAvailable;
  }
  
  protected void setSharingAvailable(boolean enabled)
  {
      Host_Enabled = new Boolean(enabled);
      // Each policy setter re-runs checkForAvailable, so whichever of the three flags or connect()
      // arrives last triggers availability.
      checkForAvailable();
  }

  public boolean isFrameSharingAvailable()
  {
      boolean isFrameSharingAvailable = false;
      
      if (Window_Factory != null)
          isFrameSharingAvailable = Window_Factory.isFrameSharingAvailable();

      return isFrameSharingAvailable;
  }
  
  public boolean isRemoteControlAvailable()
  {
    boolean isControlAvailable = false;
    if (Drive_Enabled != null) isControlAvailable = Drive_Enabled.booleanValue();
    return isControlAvailable;
  }

  protected void setRemoteControlAvailable(boolean enabled)
  {
      Drive_Enabled = new Boolean(enabled);
      checkForAvailable();
  }

  public boolean isViewerAvailable()
  {
      boolean isViewerAvailable = false;
      if (Viewer_Enabled != null) isViewerAvailable = Viewer_Enabled.booleanValue();
    return isViewerAvailable;
  }

  protected void setViewerAvailable(boolean enabled)
  {
      Viewer_Enabled = new Boolean(enabled);
      checkForAvailable();
  }

  public void setScaled(boolean scaled) {
      // Only the flags are stored here; the scale value is not passed to the viewer.
      setScaledRequired = true;
      this.scaled = scaled;
  }
  
  public ControlIndicator getControlIndicator()
  {
    ControlIndicator indicator = null;
    
    if (Share_Controller != null)
	  indicator = Share_Controller.getControlIndicator();
    
    return indicator;
  }

  protected void setConference( STConference conference )
  {
    Conference = conference;
  }
  
  protected STConference getConference()
  {
    return Conference;
  }
  
  protected void setConferenceProperties( STProperties properties )
  {
    Conference_Properties = properties;
  }
  
  protected STProperties getConferenceProperties()
  {
    return Conference_Properties;
  }
  
  public void addAppShareListener( AppShareListener listener )
  {
    // The listener is registered first. If sharing is already available, this listener alone is
    // sent the two setup events that setAvailable fired earlier, so late listeners start with the
    // same state.
    getAppShareListeners().addElement( listener );
    
    if (isAvailable())
    {
      (new AppShareEvent( isViewerAvailable(),
                          isSharingAvailable(),
                          isRemoteControlAvailable(),
                          Window_Factory.isLibraryLoaded(),
                          1,
                          this )).deliver( listener );
    
      if (Share_Controller != null)
	  {
        (new AppShareEvent( Share_Controller.isHostPresent(),
                            2,
                            this )).deliver( listener );
	  }
    }
  }
  
  public void removeAppShareListener( AppShareListener listener )
  {
    getAppShareListeners().removeElement( listener );
  }
  
  public ViewerController getViewerController()
  {
    return Viewer_Controller;
  }
  
  public Vector getAppShareListeners()
  {
    return AppShare_Listeners;
  }
  
  protected void fireAppShareEvent( AppShareEvent event )
  {
    // Delivery walks a copy of the list, so listeners may add or remove listeners while an event
    // is delivered. Each listener's exception is caught, so the remaining listeners still receive
    // the event.
    Enumeration enumeration = ((Vector)getAppShareListeners().clone()).elements();
    
    while (enumeration.hasMoreElements())
    {
      try
      {
        event.deliver( (AppShareListener) enumeration.nextElement() );
      } 
      catch( Exception e)
      {
        Diagnostics.exceptionOutput("fireAppShareEvent",e);
      }
    }
  }
  
  protected void setSharingStrings()
  {
    String stopSharing = null, switchTo = null, allowControl = null,
        reclaimControl = null, palette = null, sharedFrame = null,
        highlight = null, confirmPaletteClose = null;
    
    // The fixed English labels are used only when no service manager was supplied; otherwise every
    // label is passed as null.
    if (serviceManager == null) {
    	palette = "Palette";
    	stopSharing = "Stop Sharing";
    	switchTo = "Switch to ...";
    	allowControl = "Allow Control";
    	reclaimControl = "Reclaim Control";
    	sharedFrame = "Shared Frame";
    	highlight = "Highlight";
    	confirmPaletteClose = "Are you sure you want to close the palette?";
    }

    // The last argument is true unless the SWT UI runs in bidirectional mode.
    Window_Factory.setSharingStrings(palette, stopSharing,
                                     switchTo,
                                     allowControl,
                                     reclaimControl, sharedFrame,
                                     highlight,
                                     confirmPaletteClose,
				     !SwtUtils.isRunningBidiUI());
  }
  
  /**
   * Turns viewer host-language updates into AppShareEvents that carry the host locale and an empty
   * list.
   */
  class ViewerHandler extends STAppShareViewerAdapter
  {
    public void hostLanguageUpdate(STAppShareViewerEvent event)
    {
      int hostLocale = event.getHostLanguage();
      
      AppShareImpl.this.fireAppShareEvent(new AppShareEvent(hostLocale,new Vector(),
                                                            3, this));
    }
  }
  
  /**
   * Relays host controller events to this component's listeners.
   */
  class AppShareHandler extends AppShareAdapter
  {
    public void hostLocaleChanged( AppShareEvent appShareEvent )
    {
      AppShareImpl.this.fireAppShareEvent( appShareEvent );
    }
    
    public void currentHostChanged( AppShareEvent appShareEvent )
    {
      AppShareImpl.this.fireAppShareEvent( appShareEvent );
    }
    
    public void controlPermissionChanged( AppShareEvent appShareEvent )
    {
      // Control permission changes are dropped while the driving policy is off or has not yet been
      // received.
      if (isRemoteControlAvailable())
        AppShareImpl.this.fireAppShareEvent( appShareEvent );
    }
    
  }
  
  public List createMonitorList() {
    List monitorList = null;
    
    if (Window_Factory != null)
      monitorList = Window_Factory.createMonitorList();
    
    return monitorList;
  }
  
  public void highlightMonitor(int monitorID, boolean showHighlight) {
    if (Window_Factory != null) {
         Window_Factory.highlightMonitor(monitorID, showHighlight);
    }
  }
  
  public void unHighlightMonitor(int monitorID) {
    if (Window_Factory != null) {
      Window_Factory.unHighlightMonitor(monitorID);    
    }
  }   
  
  /**
   * Maps each received attribute to its policy setter; an empty list changes nothing, and unknown
   * keys are only traced.
   */
  class CommunityAttributeHandler extends AttributeAdapter
  {
	public void attrChanged(AttributeEvent attrEvent)
  	{
        STExtendedAttribute attributeList[] = attrEvent.getAttributeList();
        int numItems = attributeList.length;
        for (int i = 0; i < numItems; i++) {
            // One event may carry several keys, which are applied in order, and any setter may
            // trigger availability as soon as the last missing flag arrives.
            switch(attributeList[i].getKey()) {
                case AppShareImpl.APPSHARE_VIEWING_ENABLED:
                {
                    boolean value = attributeList[i].getBoolean();
                    setViewerAvailable(value);

                    Diagnostics.traceOutput("CommunityAttributeHandler - APPSHARE_VIEWING_ENABLED[" + value + "]");

                    break;
                }
                case AppShareImpl.APPSHARE_HOSTING_ENABLED:
                {
                    boolean value = attributeList[i].getBoolean();
                    setSharingAvailable(value);

                    Diagnostics.traceOutput("CommunityAttributeHandler - APPSHARE_HOSTING_ENABLED[" + value + "]");

                    break;
                }
                case AppShareImpl.APPSHARE_DRIVING_ENABLED:
                {
                    boolean value = attributeList[i].getBoolean();
                    setRemoteControlAvailable(value);
                    
                    Diagnostics.traceOutput("CommunityAttributeHandler - APPSHARE_DRIVING_ENABLED[" + value + "]");
                    break;
                }
                default:
                {
                    Diagnostics.traceOutput("CommunityAttributeHandler unhandled attribute #" + attributeList[i].getKey());
                }
            }
        }
  	}
  }
  
}
