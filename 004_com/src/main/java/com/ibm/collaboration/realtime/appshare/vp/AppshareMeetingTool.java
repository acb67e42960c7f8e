package com.ibm.collaboration.realtime.appshare.vp;

import com.ibm.collaboration.realtime.RtcSession;
import com.ibm.collaboration.realtime.Self;
import com.ibm.collaboration.realtime.meeting.CollaborationTool;
import com.pelrara.sametime.appshare.AppShare;
import com.pelrara.sametime.appshare.AppShareComp;
import com.pelrara.sametime.appshare.AppShareService;
import com.pelrara.sametime.conference.MeetingFactoryComp;
import com.pelrara.sametime.conference.MeetingFactoryService;
import com.pelrara.sametime.conference.event.MeetingFactoryAdapter;
import com.pelrara.sametime.conference.event.MeetingFactoryEvent;
import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.types.STExtendedAttribute;
import com.pelrara.sametime.places.MyMsgAdapter;
import com.pelrara.sametime.places.MyselfEvent;
import com.pelrara.sametime.places.Place;
import com.pelrara.sametime.places.PlaceAdapter;
import com.pelrara.sametime.places.PlaceEvent;
import com.pelrara.sametime.places.PlaceMemberEvent;
import com.pelrara.sametime.places.PlacesService;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import com.pelrara.sametime.core.constants.STError;

/**
 * Extension of {@link CollaborationTool} used to initialize
 * and dispose of all of the necessary application sharing services
 * 
 */

public class AppshareMeetingTool extends CollaborationTool
{
  // types of events that can be delivered to the application share listeners.
  private final static int APPSHARE_AVAILABLE_EVENT = 0x01;
  /**
   * These event codes are only interpreted by the switch in deliverEvent; an unknown code is
   * silently ignored.
   */
  private final static int APPSHARE_NOT_AVAILABLE_EVENT = 0x02;
  private final static int APPSHARE_PROGRESS_EVENT = 0x03;
  private final static int APPSHARE_VIEWER_REMOTE_EVENT = 0x04;
  private final static int APPSHARE_LEFT_EVENT = 0x05;
  /**
   * This fixed value is what getNumberOfProgressUpdates reports to callers.
   */
  private final static int NUMBER_OF_PROGRESS_UPDATES = 0x07;

  private List listeners = null;
  private boolean isMeetingIdAdded = false;
  private boolean isModeratorAdded = false;
  private boolean isActivityAvailable = false;
  private boolean isActivityAdded = false;
  private boolean isInitialized = false;
  private String hostName = null;
  private AppShareService appShareService = null;
  private Place place = null;
  private MeetingFactoryComp meeting_service = null;
  private STSession stsession = null;
  private boolean isHost = false;
  private PlaceEventHandler placeEventHandler = null;
  private AppShare appshareComponent = null;
  Logger logger = Logger.getLogger("com.ibm.collaboration.realtime.appshare.vp");

  private MeetingFactoryHandler meetingHandler = null;

  // to send remote control keyboard events to the host
  private final static String REMOTE_CONTROL_DELIMITER = "!~";

  /**
   * Initializes the place and registers the place listener.
   * 
   * @param isHost
   *          flag which is checked to see if the current user is the host of
   *          the meeting.
   */
  public void initialize(boolean isHost)
  {
    // Only the first call does anything, including taking isHost. Later calls are ignored until
    // dispose clears the flag.
    if (!isInitialized)
    {
      isInitialized = true;
      this.stsession = (STSession) _meeting.getSession().getProtocolSession();

      PlacesService placesService = (PlacesService) stsession
          .getCompApi("com.pelrara.sametime.places.PlacesComp");

      // the Meeting object can give you the meeting id and meeting name
      if (logger.isLoggable(Level.FINER))
        logger.finer("Get place: " + this.getMeeting().getMeetingId() + " "
            + this.getMeeting().getMeetingName());
     
      place = placesService.createPlace(this.getMeeting().getMeetingId(), this
          .getMeeting().getMeetingName(), EncLevel.ENC_LEVEL_RC2_40, 0,
          (short) 0x02);

      placeEventHandler = new PlaceEventHandler();
      // The listener is attached before the isInPlace check, so the real and the synthetic entered
      // events reach the same handler. Its haveEntered flag makes sure only one of them takes
      // effect.
      place.addPlaceListener(placeEventHandler);

      // This must be set before the synthetic entered call below, because that handler reads it to
      // decide whether to publish the meeting attributes.
      this.isHost = isHost;

      // if we are already in the place, then "fake" an entered
      // event since we will not
      // get one
      if (place.isInPlace())
        placeEventHandler.entered(null /* event not used in handler */);
    }
  }

  /**
   * Dispose of all of the services, listeners, and component used by this tool.
   */
  public void dispose()
  {
    if (logger.isLoggable(Level.FINER))
      logger.entering(AppshareMeetingTool.class.getName(), "dispose");

    // This shares the monitor with getAppshareComponent, so the lazy lookup cannot run in the
    // middle of teardown. The other methods are not synchronized.
    synchronized (this)
    {
      logger.info("Appsharetool is now disposing of instance variables..");
      // Remove the listeners if the list is not null.
      if (listeners != null)
      {
        // The list is nulled as well as cleared, so an addListener call after dispose starts a
        // fresh list.
        listeners.clear();
        listeners = null;
      }

      // Remove place listeners
      if (place != null && placeEventHandler != null)
      {
        place.removePlaceListener(placeEventHandler);
      }
      placeEventHandler = null;
      place = null;

      // Stop the Application sharing service
      logger.info("Stopping appshare service...");
      if (appShareService != null)
      {
        appShareService.stop();
        appShareService = null;
      }

      // Remove the listeners and stop the meeting service.
      logger.info("Stopping meeting services...");
      if (meeting_service != null)
      {
        // The listener is detached before stop.
        meeting_service.removeMeetingFactoryListener(meetingHandler);
        meeting_service.stop();
        meeting_service = null;
      }

      // dispose of all the instance variables
      isInitialized = false;
      isActivityAvailable = false;
      isHost = false;
      isMeetingIdAdded = false;
      isModeratorAdded = false;
      isActivityAdded = false;
      stsession = null;
      _info = null;
      _meeting = null;
      hostName = null;
      appshareComponent = null;
      meetingHandler = null;
    }

    if (logger.isLoggable(Level.FINER))
      logger.exiting(AppshareMeetingTool.class.getName(), "dispose");

  }

  /**
   * Add a listener for the application sharing events.
   * 
   * @param listener
   *          {@link AppshareMeetingToolListener}
   */
  public void addListener(AppshareMeetingToolListener listener)
  {
    if (listener != null)
    {
      if (listeners == null)
        listeners = new Vector();

      listeners.add(listener);

      // A listener that registers late is told available() at once. Progress events that were
      // already delivered are not replayed.
      if (isActivityAvailable)
        listener.available();
    }
  }

  /**
   * Remove a listener for a specific event.
   * 
   * @param listener
   *          {@link AppshareMeetingToolListener}
   */
  public void removeListener(AppshareMeetingToolListener listener)
  {
    if (listeners != null && listener != null)
    {
      listeners.remove(listener);
    }
  }

  /**
   * Gets the application sharing component for this place.
   * 
   * @return {@link AppShare}.
   */
  public synchronized AppShare getAppshareComponent()
  {
    // The component is fetched lazily and cached. It stays null until both the service and the
    // place exist, and it is only cleared by dispose.
    if (appshareComponent == null && appShareService != null && place != null)
    {
      appshareComponent = appShareService.getAppShareForPlace(place, null);
    }

    return appshareComponent;
  }

  /**
   * Get the number of events needed to be bubbled back and forth during
   * initialization.
   * 
   * @return <code>int</code>.
   */
  public int getNumberOfProgressUpdates()
  {
    return NUMBER_OF_PROGRESS_UPDATES;
  }

  // util methods
  /**
   * Gets the display name of the meeting host.
   * 
   * @return <code>String</code>.
   */
  public String getHostName()
  {
    return hostName;
  }

  /**
   * Sends text to the meeting place
   * 
   * @param text
   */
  public void sendText(String text)
  {
    // The place exists only between initialize and dispose. Calling this outside that window
    // throws a NullPointerException.
    place.sendText(text);
  }

  /**
   * Sets a place attribute value based on the key
   * 
   * @param key
   *          attribute key
   * @param value
   */
  public void setPlaceAttribute(int key, String value)
  {
    STExtendedAttribute attr = new STExtendedAttribute(key, value);

    // Members receive this change through attributeChanged. Key 14622 carries the remote-control
    // status built by AppShareRemoteController.controlHost.
    place.changeAttribute(attr);
  }

  // private methods
  /**
   * Initialize meeting services.
   */
  private void initializeMeetingServices()
  {

    // get reference to Meeting factory component
    meeting_service = (MeetingFactoryComp) stsession
        .getCompApi(MeetingFactoryService.COMP_NAME);
    
    logger.info("Initializing meeting services.");
    
    // Is the component null? If so, create a new one
    if (meeting_service == null)
    {
      logger.info("MeetingFactoryService is null.  Creating new Component.");
      // show progress update here while component starts up
      deliverEvent(APPSHARE_PROGRESS_EVENT, 0x00);
      // create a new meeting component
      try
      {
        // The handler is attached only to a component created here. A component found on the
        // session is reused without it, and dispose then removes a null handler.
        meetingHandler = new MeetingFactoryHandler();
        meeting_service = new MeetingFactoryComp(stsession, null,
            "/", null);
        // add listeners
        meeting_service.addMeetingFactoryListener(meetingHandler);
      }
      catch (DuplicateObjectException doe)
      {
        // should never happen because if the component is
        // null we can create a new one
        doe.printStackTrace();
      }

    }

    // is the meeting component active?  If NOT 
    // then make it active by calling the start method
    if (!meeting_service.isActive())
    {
      logger.info("MeetingFactoryService is not active... starting meeting service.");
      meeting_service.start();
    }
  }

  /**
   * Initializes the application share service for this tool.
   * 
   */
  private void initializeAppshareServices()
  {
    logger.info("Initializing Appshare services.");   
    // Get a reference to an appshare component
    appShareService = (AppShareComp) stsession
        .getCompApi("Sametime AppShare Service");

    if (appShareService == null)
    {
      logger.info("Appshare service is null... creating new service.");
      // create a new appshare component
      try
      {
        appShareService = new AppShareComp(stsession);
      }
      catch (DuplicateObjectException e)
      {
        e.printStackTrace();
      }
    }

    // notify the application sharing listeners that all the application
    // sharing services are available.
    isActivityAvailable = true;
    logger.info("Notify Tool listeners that appshare is available.");
    deliverEvent(APPSHARE_AVAILABLE_EVENT, 0x00);
  }

  /**
   * Deliver an appshareEvent to all the listeners.
   * 
   * @param eventType
   * @param reason
   */
  private void deliverEvent(int eventType, int reason)
  {
    if (listeners != null)
    {
      // This iterates the live Vector. A listener must not add or remove listeners from inside a
      // callback, or the iterator throws ConcurrentModificationException.
      Iterator itr = listeners.iterator();

      while (itr.hasNext())
      {
        AppshareMeetingToolListener listener = (AppshareMeetingToolListener) itr
            .next();

        switch (eventType)
        {
        case APPSHARE_AVAILABLE_EVENT:
          listener.available();
          break;
        case APPSHARE_NOT_AVAILABLE_EVENT:
          listener.notAvailable(reason);
          break;
        case APPSHARE_PROGRESS_EVENT:
          listener.progressUpdate();
          break;
        case APPSHARE_VIEWER_REMOTE_EVENT:
          // viewerControlChanged passes 1 for "true" and 0 for "false". Any value other than 1 is
          // treated as not driving.
          if (reason == 1)
          {
            listener.remoteViewerDriving(true);
          }
          else
          {
            listener.remoteViewerDriving(false);
          }
          break;
        case APPSHARE_LEFT_EVENT:
          listener.left(reason);
          break;
        default:
          break;
        }
      }
    }
  }

  /**
   * Represents a listener that gets attached to the appshare place.
   */
  private class PlaceEventHandler extends PlaceAdapter
  {
    /**
     * This flag is per handler instance. It makes the one-time setup in entered run once, even
     * when both a synthetic and a real entered event arrive.
     */
    private boolean haveEntered = false;

    public void activityAdded(PlaceEvent event)
    {
      // This must be the same activity type that attributeChanged requests with addActivity and
      // that addActivityFailed checks.
      if (37122 == event.getActivityType())
      {
        if (logger.isLoggable(Level.FINER))
          logger.finer("Appshare activity added.");

        // show an appshare progress bubble since the activity has been added
        deliverEvent(APPSHARE_PROGRESS_EVENT, 0x00);

        // we want to get the ST session object
        RtcSession session = _meeting.getSession();
        // The session is re-read here rather than relying on the one set in initialize, and the
        // services below are built on it.
        stsession = (STSession) session.getProtocolSession();

        // initialize the services
        initializeMeetingServices();
        // Meeting services start first. The appshare step ends by delivering available(), so
        // listeners see the progress events before it.
        initializeAppshareServices();
      }
    }

    public void left(PlaceEvent event)
    {
      // The place event id is forwarded as the id argument of left.
      deliverEvent(APPSHARE_LEFT_EVENT, event.getId());
    }

    public void addActivityFailed(PlaceEvent event)
    {
      if (event.getActivityType() == 37122)
      {
        if (event.getReason() == STError.ST_NO_RESOURCES)
        {
          logger.warning("No Resources Available.");          
        }
        else
        {
          logger.warning("reason = " + event.getReason());          
        }

        // The failure reason is forwarded unchanged as the notAvailable reason code.
        deliverEvent(APPSHARE_NOT_AVAILABLE_EVENT, event.getReason());
      }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.pelrara.sametime.places.PlaceAdapter#entered(com.pelrara.sametime
     * .places.PlaceEvent)
     */
    public void entered(PlaceEvent event)
    {
      if (logger.isLoggable(Level.FINER))
        logger.entering(AppshareMeetingTool.class.getName(), "entered");

      if (!haveEntered)
      {
        haveEntered = true;
        deliverEvent(APPSHARE_PROGRESS_EVENT, 0x00);

        if (isHost)
        {
          if (logger.isLoggable(Level.FINER))
            logger.finer("Setting Appshare attributes on the place.");

          // set all the proper attributes on the place
          Self self = _meeting.getSession().getSelf(); 

          // Key 9001 carries the meeting name. When attributeChanged sees it, it sets
          // isMeetingIdAdded.
          STExtendedAttribute meetingIdAttribute = new STExtendedAttribute(
        		  9001, getMeeting().getMeetingName());
          
          STExtendedAttribute moderatorAttribute = new STExtendedAttribute(
        		  9005, self.getDisplayName());
          place.changeAttribute(meetingIdAttribute);
          place.changeAttribute(moderatorAttribute);          
        }

        // my message handler needs to be attached at this point
        place.getMyselfInPlace().addMyMsgListener(new MyMsgEventHandler());
      }

      if (logger.isLoggable(Level.FINER))
        logger.exiting(AppshareMeetingTool.class.getName(), "entered");
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.pelrara.sametime.places.PlaceAdapter#enterFailed(com.pelrara.sametime
     * .places.PlaceEvent)
     */
    public void enterFailed(PlaceEvent event)
    {
      logger.warning("enter failed.");       
      deliverEvent(APPSHARE_NOT_AVAILABLE_EVENT, event.getReason());
    }

    public void attributeChanged(PlaceMemberEvent event)
    {
      STExtendedAttribute attribute = event.getAttribute();

      if (logger.isLoggable(Level.FINER))
        logger.finer("attribute changed: " + attribute.getKey() + ", "
            + attribute.getString());

      switch (attribute.getKey())
      {
      case 9001:
        isMeetingIdAdded = true;
        break;

      case 9005:
        isModeratorAdded = true;
        // The host fills key 9005 with its display name, so every member learns the host name
        // here.
        hostName = attribute.getString();
        break;

      case 14622:
        viewerControlChanged(attribute.getString());
        break;

      default:
        break;
      }

      // The activity is requested once, and only by the host, after both the 9001 and the 9005
      // attributes have been seen. Its activityAdded callback then starts the services.
      if (!isActivityAdded && isMeetingIdAdded && isModeratorAdded && isHost)
      {
        if (logger.isLoggable(Level.FINER))
          logger.finer("Add Appshare Activity to the Place");
        isActivityAdded = true;
        place.addActivity(37122, null);
      }
    }
  }

  /**
   * Delivers the remote control status, as received from the viewer, to the
   * listeners through
   * {@link AppshareMeetingToolListener#remoteViewerDriving(boolean)}.
   * 
   * @param value
   */
  // remote control attribute value: "RC!~true" or "RC!~false"
  private void viewerControlChanged(String value)
  {
    // The value must contain a part after the delimiter. A second part other than exactly "true"
    // or "false" delivers nothing.
    String remoteControl[] = value.split(REMOTE_CONTROL_DELIMITER);
    // param[0] = "RC"
    // param[1] = "true" or "false"
    if (remoteControl[0].equals("RC"))
    {
      if (remoteControl[1].equals("true"))
      {
        deliverEvent(APPSHARE_VIEWER_REMOTE_EVENT, 1);
      }
      else if (remoteControl[1].equals("false"))
      {
        deliverEvent(APPSHARE_VIEWER_REMOTE_EVENT, 0);
      }
    }
  }

  /**
   * Listens for text messages dispatched to this client.
   */
  private class MyMsgEventHandler extends MyMsgAdapter
  {
    /*
     * (non-Javadoc)
     * 
     * @see com.pelrara.sametime.places.MyMsgAdapter#textReceived(com.pelrara.sametime.places.MyselfEvent)
     */
    public void textReceived(MyselfEvent event)
    {
      if (logger.isLoggable(Level.FINER))
        logger.finer("Text Received:" + event.getText());

      // text has been received from another participant
      // mostly for sending and receiving keyboard events
      String keyEvent[] = event.getText().split(REMOTE_CONTROL_DELIMITER);

      // Key text is only acted on by the host; viewers ignore it.
      if (keyEvent[0].equals("key")
          && isHost)
      {
        if (logger.isLoggable(Level.FINER))
          logger.finer("Remote Control Key Received");

        // Precondition: the message needs four numeric fields. Example: "key!~1!~97!~65" gives
        // type 1, keyChar 'a' and keyCode 65. A non-numeric field throws NumberFormatException out
        // of this handler.
        int type = Integer.parseInt(keyEvent[1]);
        // The cast keeps only the low 16 bits of the parsed value.
        char keyChar = (char) Integer.parseInt(keyEvent[2]);
        int keyCode = Integer.parseInt(keyEvent[3]);

        // send events to the listeners
        if (listeners != null)
        {
          Iterator itr = listeners.iterator();
          while (itr.hasNext())
          {
            AppshareMeetingToolListener listener = (AppshareMeetingToolListener) itr
                .next();
            listener.keyEventReceived(type, keyChar, keyCode);
          }
        }
      }
    }
  }

  private class MeetingFactoryHandler extends MeetingFactoryAdapter
  {
    public void connectionFailed(MeetingFactoryEvent e)
    {
      // The MeetingFactoryEvent's details are not forwarded, so listeners always receive reason 0
      // from this handler.
      deliverEvent(APPSHARE_NOT_AVAILABLE_EVENT, 0x00);
    }

    public void meetingJoinFailed(MeetingFactoryEvent e)
    {
      deliverEvent(APPSHARE_NOT_AVAILABLE_EVENT, 0x00);
    }
  }
}
