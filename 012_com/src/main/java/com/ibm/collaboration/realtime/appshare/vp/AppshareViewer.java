/*
 * Adapts a meeting's application-sharing tool to the Viewer interface; init finds or creates the
 * tool in a Meeting, and the tool's callbacks, relayed by ToolEventHandler, drive everything after
 * that. When the tool reports available, initializeViewer fetches the AppShare component and
 * attaches AppshareEventHandler. Its availability callback readies the viewer controller and hooks
 * ViewerEventHandler, which sends image, cursor and host events to data listeners and resize
 * events to event listeners. The inner handlers share the availability flags, the host-present
 * flag, the last not-available reason and the progress count, and the state is replayed to event
 * listeners added after the first. init must run before any add-listener call because it creates
 * both lists, and destroy detaches the handlers and clears the availability and host flags.
 */
package com.ibm.collaboration.realtime.appshare.vp;

import com.ibm.collaboration.realtime.appshare.RemoteController;
import com.ibm.collaboration.realtime.appshare.Viewer;
import com.ibm.collaboration.realtime.appshare.ViewerDataListener;
import com.ibm.collaboration.realtime.appshare.ViewerEventListener;
import com.ibm.collaboration.realtime.meeting.MediaInfo;
import com.ibm.collaboration.realtime.meeting.Meeting;
import com.ibm.collaboration.realtime.meeting.Tool;
import com.ibm.collaboration.realtime.meeting.ToolFactory;
import com.pelrara.sametime.appshare.AppShare;
import com.pelrara.sametime.appshare.event.AppShareAdapter;
import com.pelrara.sametime.appshare.event.AppShareEvent;
import com.pelrara.sametime.appshare.viewer.event.STAppShareViewerAdapter;
import com.pelrara.sametime.appshare.viewer.event.STAppShareViewerEvent;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.ListenerList;

public class AppshareViewer implements Viewer
{
  /**
   * Set on the first AppshareEventHandler.appshareAvailable callback and cleared by notAvailable
   * and destroy; it stops repeat handling of availability and decides what later event listeners
   * are told.
   */
  private boolean isAppshareAvailable = false;
  private boolean isHostPresent = false;
  /**
   * Last reason passed to notAvailable; zero means none has been reported, so addEventListener
   * replays nothing for it.
   */
  private int notAvailableReason = 0;
  /**
   * Counts progressUpdate callbacks and is not reset by destroy, so listeners see a running total
   * against the tool's expected number of updates.
   */
  private int progressCount = 0;
  /**
   * Found in or created for the meeting by init; it supplies the AppShare component, the host name
   * and the progress total.
   */
  private AppshareMeetingTool appshareTool = null;
  /**
   * Stays null until the tool reports available, and getRemoteController refuses to run while it
   * is null.
   */
  private AppShare appshareComponent = null;
  private ListenerList _dataListenerList = null;	// the listeners
  private ListenerList _eventListenerList = null;
  private ViewerEventHandler viewerEventHandler = null;
  private AppshareEventHandler appshareEventHandler = null;
  private ToolEventHandler toolEventHandler = null;
  /**
   * Media name that init and isAppshareMeeting match tools against, and that init uses to create a
   * tool when none matches.
   */
  private static String APPSHARE_TOOL_NAME = "Appshare Toolkit Meeting Tool";
  static final Logger logger = Logger.getLogger("com.ibm.collaboration.realtime.appshare.vp");
  
  public AppshareViewer()
  {}

  /**
   * Creates both listener lists first, so calling init again drops listeners already added. Throws
   * IllegalArgumentException unless connectionObjects[0] is a Meeting. Reuses the first tool with
   * the matching media name, or creates one through ToolFactory, and in both cases attaches
   * ToolEventHandler and calls initialize(false).
   */
  public void init(Object[] connectionObjects)
  {
    if (logger.isLoggable(Level.FINER)) logger.entering(AppshareViewer.class.getName(), "init");
    _dataListenerList = new ListenerList();
    _eventListenerList = new ListenerList();
    
    if ((connectionObjects == null) || (connectionObjects.length == 0) || (connectionObjects[0] == null) || !(connectionObjects[0] instanceof Meeting))
    {
      IllegalArgumentException e = new IllegalArgumentException("Illegal connectionObjects argument.");
      e.fillInStackTrace();
      throw(e);
    }
    Meeting meeting = (Meeting) connectionObjects[0];
		Tool[] tools = meeting.getTools();
		for (int i=0; i < tools.length; i++) {
		   if (tools[i].getMediaInfo().getMediaName().equals(APPSHARE_TOOL_NAME)) {
		     // The cast requires the matching tool to be an AppshareMeetingTool.
		     appshareTool = (AppshareMeetingTool)tools[i];
		     break;
		   }
		}
		
    toolEventHandler = new ToolEventHandler();
		if (appshareTool != null) {
		  // The listener is attached before initialize, as for a newly created tool, so progress or
		  // availability callbacks fired during initialize are seen here.
	  	appshareTool.addListener(toolEventHandler);
		  appshareTool.initialize(false);
		} else {
	    appshareTool = (AppshareMeetingTool) ToolFactory.createTool(new MediaInfo(APPSHARE_TOOL_NAME), meeting, "Sametime");
	  	appshareTool.addListener(toolEventHandler);
	    appshareTool.initialize(false);
    }
    
	  if (logger.isLoggable(Level.FINER)) logger.exiting(AppshareViewer.class.getName(), "init");
  }
  
  /**
   * Clears the data listeners, detaches the tool listener and disposes of the tool, then detaches
   * both AppShare handlers and drops the component. Event listeners are kept and progressCount is
   * left as it is.
   */
  public void destroy()
  {
    if (logger.isLoggable(Level.FINER)) logger.entering(AppshareViewer.class.getName(), "destroy");
	  if (_dataListenerList != null) {
  		logger.fine("Destroying Listener List");
  		_dataListenerList.clear();
  		_dataListenerList = null;
  	}
  	
  	if (toolEventHandler != null) {
  	  if (appshareTool != null) {
  	    appshareTool.removeListener(toolEventHandler);
  	  }
  	  appshareTool.dispose();
  	  appshareTool = null;
    }
	  if (appshareComponent != null) {
  	  // The viewer controller is fetched fresh and may be null; the handler is only detached when
  	  // a controller exists.
  	  if ((viewerEventHandler != null) && (appshareComponent.getViewerController() != null)) {
  	    appshareComponent.getViewerController().removeAppShareListener(viewerEventHandler);
  	  }
  	  if (appshareEventHandler != null) {
  	    appshareComponent.removeAppShareListener(appshareEventHandler);
  	  }
  	  appshareComponent = null;
    }
  	viewerEventHandler = null;
  	appshareEventHandler = null;
	  toolEventHandler = null;
    
    isAppshareAvailable = false;
    isHostPresent = false;
    notAvailableReason = 0;
	  if (logger.isLoggable(Level.FINER)) logger.exiting(AppshareViewer.class.getName(), "destroy");
  }
  
  /**
   * Applies the same argument check as init and returns true if any tool in the meeting has the
   * appshare media name, without creating or initializing a tool.
   */
  public boolean isAppshareMeeting(Object[] connectionObjects)
  {
    if ((connectionObjects == null) || (connectionObjects.length == 0) || (connectionObjects[0] == null) || !(connectionObjects[0] instanceof Meeting))
    {
      IllegalArgumentException e = new IllegalArgumentException("Illegal connectionObjects argument.");
      e.fillInStackTrace();
      throw(e);
    }
    boolean result = false;
    Meeting meeting = (Meeting)connectionObjects[0];
		Tool[] tools = meeting.getTools();
		for (int i=0; i < tools.length; i++) {
		   if (tools[i].getMediaInfo().getMediaName().equals(APPSHARE_TOOL_NAME)) {
		     result = true;
		     break;
		   }
		}
    return result;
  }
  
  /**
   * Builds a new controller on each call from the tool and the current viewer controller; it
   * throws IllegalStateException until the available() callback has set appshareComponent.
   */
  public RemoteController getRemoteController()
  {
    if (appshareComponent == null) {
      IllegalStateException e = new IllegalStateException("Viewer is not ready.  Wait for available() callback.");
      e.fillInStackTrace();
      throw(e);
    }
    if (logger.isLoggable(Level.FINER)) logger.finer("getRemoteController");
		return new AppShareRemoteController(appshareTool, appshareComponent.getViewerController());
  }
  
  /**
   * When the list is empty, adding a listener also creates the two AppShare handlers and attaches
   * them if the component already exists, and that listener gets no state replay. Each later
   * listener is told the current state at once: available if it is, otherwise the stored
   * not-available reason when that reason is nonzero. init must have created the list first.
   */
  public void addEventListener( ViewerEventListener listener )
  {
    if (_eventListenerList.getListeners().length == 0) {
      _eventListenerList.add(listener);

      // the handlers are created once and kept until destroy
      if (viewerEventHandler != null) {
        // Reached when removeEventListener emptied the list and a listener is added again; the
        // handlers are still attached, so they are not registered twice.
        return;
      }
	    viewerEventHandler = new ViewerEventHandler();
	    // Before the tool is available, appshareComponent is null; the viewer handler is then
	    // attached in appshareAvailable instead.
	    if ((appshareComponent != null) && (appshareComponent.getViewerController() != null)) {
        appshareComponent.getViewerController().addAppShareListener(viewerEventHandler); 
      }
      
  		appshareEventHandler = new AppshareEventHandler();
	  	if (appshareComponent != null) {
		  	appshareComponent.addAppShareListener(appshareEventHandler);
      }
    } else {
      _eventListenerList.add(listener);
      if (isAppshareAvailable) {
	      listener.appshareAvailable();
      } else if (notAvailableReason != 0) {
        listener.appshareNotAvailable(notAvailableReason);
      }
    }
  }
  
  /**
   * init must have created the list; the new listener only receives viewer events that arrive
   * afterwards.
   */
  public void addDataListener( ViewerDataListener listener )
  {
    _dataListenerList.add(listener);
  }
  
  public void removeEventListener( ViewerEventListener listener )
  {
    if(_eventListenerList != null && listener != null) {
	  	logger.fine("Removing Listener");
	    _eventListenerList.remove(listener);
    }
  }
  
  public void removeDataListener( ViewerDataListener listener )
  {
    if(_dataListenerList != null && listener != null)
    {
      _dataListenerList.remove(listener);
    }
  }
	
  /**
   * Called from ToolEventHandler.available. It fetches the component only once and attaches
   * AppshareEventHandler if the first event listener has already created it, so repeat calls do
   * nothing.
   */
  private void initializeViewer() 
  {
    if (appshareComponent == null) {
      appshareComponent = appshareTool.getAppshareComponent();
	    if (appshareEventHandler != null) {
		    appshareComponent.addAppShareListener(appshareEventHandler);
      }
    }
  }

	/**
	 * Receives viewer-controller events and forwards them by type to data listeners;
	 * imageSizeChange also reaches event listeners.
	 */
	class ViewerEventHandler extends STAppShareViewerAdapter
	{
    /**
     * Dispatches on getType for each data listener: type 5 resizes, 7 draws the repaint region
     * with its raw data, 8 updates the cursor, and 3 reports the host joining, changing or
     * leaving; other types are ignored. Returns early once destroy has cleared the list.
     */
    private void deliver(STAppShareViewerEvent viewerEvent)
    {
      if (_dataListenerList == null) {
        return;
      }
      Object[] listeners = _dataListenerList.getListeners();
      boolean hostWasPresent = isHostPresent;
      for(int i=0; i < listeners.length; i++)
      {
         ViewerDataListener listener = (ViewerDataListener)listeners[i];
         switch (viewerEvent.getType())
         {
            case 5  :
               listener.resizeContainer(viewerEvent.getImageWidth(), viewerEvent.getImageHeight());
               break; 
            case 7  :
							listener.drawImage(viewerEvent.getRepaintImage(), viewerEvent.getRepaintX(), viewerEvent.getRepaintY(), viewerEvent.getRepaintWidth(), viewerEvent.getRepaintHeight(), viewerEvent.getRawImageData());
               break; 
            case 8  :
              Object cursorImage =  viewerEvent.getCursorMemoryImageSource();
              if (cursorImage != null) {
                 listener.setCursor(cursorImage);
              }
              // The position is sent on every type 8 event, whether or not a new cursor image came
              // with it.
              listener.moveCursor(viewerEvent.getCursorPosX(), viewerEvent.getCursorPosY());
              break;
            case 3 :
	             // The first presence event reports hostJoined and later ones report hostChanged.
	             // The state before this event is used, so every data listener gets the same call.
	             if (viewerEvent.getHostPresent()) {
                 if (hostWasPresent) {
	                 listener.hostChanged(appshareTool.getHostName());
                 } else {
                   isHostPresent = true;
                   listener.hostJoined(appshareTool.getHostName());
	               }
	             } else {
                 isHostPresent = false;
                 listener.hostLeft();
               }
               break;
	          default  :
               break; 
         }
      }
    }
    
    public void imageSizeChange(STAppShareViewerEvent viewerEvent)
    {
      if (logger.isLoggable(Level.FINEST)) logger.finest("AppshareViewer::imageSizeChange");
      deliver(viewerEvent);
      // Data listeners get the resize first, then event listeners get the same width and height.
      deliverImageChange(viewerEvent);
    }
    
    private void deliverImageChange(STAppShareViewerEvent viewerEvent)
    {
       // destroy keeps the event listeners, so this list still exists after destroy.
       Object[] listeners = _eventListenerList.getListeners();
       for(int i=0; i < listeners.length; i++)
       {
          ViewerEventListener listener = (ViewerEventListener)listeners[i];
          listener.resizeContainer(viewerEvent.getImageWidth(), viewerEvent.getImageHeight());
       }      
    }

    public void repaintRequest(STAppShareViewerEvent viewerEvent)
    {
      if (logger.isLoggable(Level.FINEST)) logger.finest("AppshareViewer::repaintRequest");
      deliver(viewerEvent);
    }

    public void hostPresent(STAppShareViewerEvent viewerEvent)
    {
      if (logger.isLoggable(Level.FINEST)) logger.finest("AppshareViewer::hostPresent");
      deliver(viewerEvent);  
    }

    public void setMemoryImageSource(STAppShareViewerEvent viewerEvent)
    {
      if (logger.isLoggable(Level.FINEST)) logger.finest("AppshareViewer::setMemoryImageSource");
      deliver(viewerEvent);
    }

    public void setCursor(STAppShareViewerEvent viewerEvent)
    {
      if (logger.isLoggable(Level.FINEST)) logger.finest("AppshareViewer::setCursor");
      deliver(viewerEvent);
    }

    /**
     * Errors go through deliver, which acts only on types 3, 5, 7 and 8, so error events of any
     * other type reach no listener.
     */
    public void handleError(STAppShareViewerEvent viewerEvent)
    {
      if (logger.isLoggable(Level.FINER)) logger.finer("AppshareViewer::handleError");
      deliver(viewerEvent);
    }
  }
  
  class AppshareEventHandler extends AppShareAdapter
  {
    /**
     * Runs on the first availability after start, or after notAvailable has cleared the flag. It
     * marks the viewer ready, attaches ViewerEventHandler to the controller if the first event
     * listener created it, and then tells every event listener.
     */
    public void appshareAvailable( AppShareEvent appshareEvent )
    {
      if (!isAppshareAvailable) {
      	if (logger.isLoggable(Level.FINER)) logger.finer("appshareAvailable.");
  		  isAppshareAvailable = true;
  		  // Without a viewer controller the event listeners are still notified, but
  		  // ViewerEventHandler is not attached here.
  		  if (appshareComponent.getViewerController() != null) {
  		    appshareComponent.getViewerController().setViewerReady(true);
      		if (viewerEventHandler != null) {
      		  appshareComponent.getViewerController().addAppShareListener(viewerEventHandler);
          }
        }
        if (_eventListenerList != null) {
		  	  logger.fine("Sending AppshareAvailable to Listener List");

 		      Object[] listeners = _eventListenerList.getListeners();
	  	    for( int i = 0; i < listeners.length; i++ )
		  	  {
		  		logger.fine("Sending message to listener["+i+"]");
		  		
		  		ViewerEventListener listener = (ViewerEventListener)listeners[i];
		  		listener.appshareAvailable();
		  	  }
        }
      }
    }
  }
  
  class ToolEventHandler implements AppshareMeetingToolListener
  {
    /**
     * Increments the shared count and sends it with the tool's expected total to each event
     * listener; for example, the third callback with a total of 10 sends progressUpdate(3, 10).
     */
    public void progressUpdate()
    {
      if (logger.isLoggable(Level.FINER)) logger.finer("progressUpdate");
      progressCount++;
      if (_eventListenerList != null) {
	  	  logger.fine("Sending progress Update to Listener List");

		    Object[] listeners = _eventListenerList.getListeners();
   	    for( int i = 0; i < listeners.length; i++ )
		    {
		  		logger.fine("Sending message to listener["+i+"]");
		  		
		  		ViewerEventListener listener = (ViewerEventListener)listeners[i];
		  		listener.progressUpdate(progressCount,appshareTool.getNumberOfProgressUpdates());
		    }
      }
    }

    public void available()
    {
      if (logger.isLoggable(Level.FINER)) logger.finer("available");
      // Only fetches the component and hooks AppshareEventHandler; event listeners learn of
      // availability through AppShare's own appshareAvailable callback.
      initializeViewer();
      return;
    }

    /**
     * Stores the reason for replay to later event listeners and clears the availability and host
     * flags, so the next appshareAvailable is handled again and the next host event reports
     * hostJoined. Then it notifies every current event listener.
     */
    public void notAvailable(int reason)
    {
      logger.warning("notAvailable");

      notAvailableReason = reason;
      isAppshareAvailable = false;
      isHostPresent = false;
      
      if (_eventListenerList != null) {
	  	  logger.fine("sending Not Available to Listener List");

		    Object[] listeners = _eventListenerList.getListeners();
   	    for( int i = 0; i < listeners.length; i++ )
		    {
   	      ViewerEventListener listener = (ViewerEventListener)listeners[i];
		  		listener.appshareNotAvailable(reason);
		    }
      }
    }

    /**
     * Only forwards the reason to event listeners; no viewer state changes.
     */
    public void left(int reason)
    {
      if (_eventListenerList != null) {
				Object[] listeners = _eventListenerList.getListeners();
		  	for( int i = 0; i < listeners.length; i++ )
				{
		  		ViewerEventListener listener = (ViewerEventListener)listeners[i];
		  		listener.left(reason);
				}
			}
    }

    /**
     * The viewer ignores both of these tool callbacks.
     */
    public void remoteViewerDriving(boolean isDriving) {}

    public void keyEventReceived(int keyCode, char keyChar, int modifiers) {}
  }
}
