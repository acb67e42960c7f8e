/*
 * Adapts a meeting's app-share tool to the Viewer interface. init finds the tool by media name in
 * the Meeting it is given, or creates one, then attaches a tool handler and initializes the tool.
 * When the tool reports available, initializeViewer fetches the AppShare component and attaches
 * the component handler. On first availability that handler readies the viewer controller and
 * attaches the viewer handler, which forwards repaint, resize, host and cursor events to data
 * listeners, while availability, progress and leave notices go to event listeners. The handlers
 * share the availability, host, reason and progress fields, and init must run before any add
 * method because it creates the listener lists.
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
	 * Set true by the component handler's first available event and cleared by notAvailable and
	 * destroy; listeners added later are told this state at once.
	 */
	private boolean isAppshareAvailable = false;
	private boolean isHostPresent = false;
	/**
	 * Zero means no not-available report has been seen; a nonzero value is repeated to event
	 * listeners that are added later.
	 */
	private int notAvailableReason = 0;
	/**
	 * Counts progressUpdate calls and is sent with the tool's expected total; destroy does not
	 * reset it.
	 */
	private int progressCount = 0;
	private AppshareMeetingTool appshareTool = null;
	private AppShare appshareComponent = null;
	private ListenerList _dataListenerList = null;
	private ListenerList _eventListenerList = null;
	private ViewerEventHandler viewerEventHandler = null;
	private AppshareEventHandler appshareEventHandler = null;
	private ToolEventHandler toolEventHandler = null;

	
	/**
	 * Used both to find an existing tool and to name a new one, so both paths agree on the media
	 * name.
	 */
	private static String APPSHARE_TOOL_NAME = "Appshare Toolkit Meeting Tool";	
	static final Logger logger = Logger.getLogger("com.ibm.collaboration.realtime.appshare.vp");
	
	/**
	 * {@inheritDoc}
	 */
	public void init(Object[] connectionObjects)
	{
		if (logger.isLoggable(Level.FINER))
		{
			logger.entering(AppshareViewer.class.getName(), "init");
		}
		
		// The lists are created before the argument check, so they exist even when init throws.
		_dataListenerList = new ListenerList();
		_eventListenerList = new ListenerList();
	
		if (connectionObjects == null ||
			connectionObjects.length == 0 ||
			connectionObjects[0] == null ||
			!(connectionObjects[0] instanceof Meeting))
		{
			IllegalArgumentException ex = new IllegalArgumentException("Illegal connectionObjects argument.");
			ex.fillInStackTrace();
			throw ex;
		}

		Meeting theMeeting = (Meeting)connectionObjects[0];

		//find the tool instance

		Tool[] tools = theMeeting.getTools();
		// The first tool whose media name matches wins; the cast throws ClassCastException if that
		// tool is not an AppshareMeetingTool.
		for(int i = 0; i < tools.length; i++)
		{
			if (tools[i].getMediaInfo().getMediaName().equals(APPSHARE_TOOL_NAME))
			{
				appshareTool = (AppshareMeetingTool) tools[i];
				break;
			}
		}

		toolEventHandler = new ToolEventHandler();
		if(null != appshareTool)
		{
			// The listener is attached before initialize, as for a new tool, so progress or
			// availability events it fires during initialize are seen here.
			appshareTool.addListener(toolEventHandler);
			appshareTool.initialize(false);
		}
		else
		{
			//create the tool
			MediaInfo mediaInfo = new MediaInfo(APPSHARE_TOOL_NAME);
			appshareTool = (AppshareMeetingTool) ToolFactory.createTool(mediaInfo, theMeeting, "Sametime");
			appshareTool.addListener(toolEventHandler);
			appshareTool.initialize(false);		
		}
		
		if (logger.isLoggable(Level.FINER))
		{
			logger.exiting(AppshareViewer.class.getName(), "init");
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void destroy()
	{
		if (logger.isLoggable(Level.FINER))
		{
			logger.entering(AppshareViewer.class.getName(), "destroy");
		}

		// Teardown runs in this order: data listeners are cleared, the tool listener is removed
		// before the tool is disposed, and then the component handlers are detached.
		if (_dataListenerList != null)
		{
			logger.fine("Destroying Listener List");
			_dataListenerList.clear();
			_dataListenerList = null;
		}
		
		if (toolEventHandler != null)
		{
			if(appshareTool != null)
			{
				appshareTool.removeListener(toolEventHandler);
			}
			appshareTool.dispose();
			appshareTool = null;
		}

		if(appshareComponent != null)
		{
			if(viewerEventHandler != null && appshareComponent.getViewerController() != null)
			{
				appshareComponent.getViewerController().removeAppShareListener(viewerEventHandler);
			}
			if(appshareEventHandler != null)
			{
				appshareComponent.removeAppShareListener(appshareEventHandler);
			}
			appshareComponent = null;
		}

		// Clearing the handlers and flags lets a later init and addEventListener build and attach
		// fresh handlers.
		viewerEventHandler = null;
		appshareEventHandler = null;
		toolEventHandler = null;
		isAppshareAvailable = false;
		isHostPresent = false;
		notAvailableReason = 0;
		
		if (logger.isLoggable(Level.FINER))
		{
			logger.exiting(AppshareViewer.class.getName(), "destroy");
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isAppshareMeeting(Object[] connectionObjects)
	{
		// Same validation as init, but this method only scans the tools and changes no state.
		if (connectionObjects == null ||
				connectionObjects.length == 0 ||
				connectionObjects[0] == null ||
				!(connectionObjects[0] instanceof Meeting))
		{
			IllegalArgumentException ex = new IllegalArgumentException("Illegal connectionObjects argument.");
			ex.fillInStackTrace();
			throw ex;
		}

		boolean isApp = false;
		Meeting theMeeting = (Meeting)connectionObjects[0];
		//find the tool instance

		Tool[] tools = theMeeting.getTools();
		for(int i = 0; i < tools.length; i++)
		{
			if (tools[i].getMediaInfo().getMediaName().equals(APPSHARE_TOOL_NAME))
			{
				isApp = true;
				break;
			}
		}
		return isApp;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public RemoteController getRemoteController()
	{
		// The component is set only after the tool's available callback has run initializeViewer.
		if(appshareComponent == null)
		{
			IllegalStateException ex = new IllegalStateException("Viewer is not ready.  Wait for available() callback.");
			ex.fillInStackTrace();
			throw ex;
		}
		if (logger.isLoggable(Level.FINER))
		{
			logger.finer("getRemoteController");
		}
		// A new controller object is built on each call, wrapping the tool and the component's
		// current viewer controller.
		return new AppShareRemoteController(appshareTool, appshareComponent.getViewerController());
	}

	/**
	 * {@inheritDoc}
	 */
	public void addEventListener(ViewerEventListener listener)
	{
		//the handlers are created and registered only with the first listener
		if(_eventListenerList.getListeners().length == 0)
		{
			_eventListenerList.add(listener);

			//plugin listeners, created once and kept until destroy
			if(viewerEventHandler != null)
			{
				// If the handlers already exist, for example after every listener was removed and
				// one is added again, nothing else is done; the first listener never gets the
				// state replay.
				return;
			}
			viewerEventHandler = new ViewerEventHandler();
			// The component is often still null here; initializeViewer attaches
			// appshareEventHandler later, and appshareAvailable attaches viewerEventHandler.
			if(appshareComponent != null && appshareComponent.getViewerController() != null)
			{
				appshareComponent.getViewerController().addAppShareListener(viewerEventHandler);
			}
			appshareEventHandler = new AppshareEventHandler();
			if(appshareComponent != null)
			{
				appshareComponent.addAppShareListener(appshareEventHandler);
			}
		}
		else
		{
			//later listeners are told the current availability state right away
			_eventListenerList.add(listener);
			// For example, after notAvailable(4) a later listener gets appshareNotAvailable(4),
			// and once available it gets appshareAvailable instead.
			if(isAppshareAvailable)
			{
				listener.appshareAvailable();
			}
			else if(notAvailableReason != 0)
			{
				listener.appshareNotAvailable(notAvailableReason);
			}
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void addDataListener(ViewerDataListener listener)
	{
		// Unlike removeDataListener, this does no null check and needs init to have created the
		// list.
		_dataListenerList.add(listener);
	}

	/**
	 * {@inheritDoc}
	 */
	public void removeEventListener(ViewerEventListener listener)
	{
		if (_eventListenerList != null && listener != null)
		{
			logger.fine("Removing Listener");
			_eventListenerList.remove(listener);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void removeDataListener(ViewerDataListener listener)
	{
		if (_dataListenerList != null && listener != null)
		{
			_dataListenerList.remove(listener);
		}
	}

	
	/**
	 * Runs on each tool available callback; the guard makes every call after the first a no-op.
	 */
	private void initializeViewer()
	{
		//if available has already been called, ignore this second call to available.
		if(appshareComponent != null)
		{
			return;
		}
		appshareComponent = appshareTool.getAppshareComponent();
		//register the appshare listener if it was already created
		if(appshareEventHandler != null)
		{
			// Covers the case where addEventListener built the handler before the component
			// existed.
			appshareComponent.addAppShareListener(appshareEventHandler);
		}
	}

	class ViewerEventHandler extends STAppShareViewerAdapter
	{
		/**
		 * Each listener gets the event in turn; the host flag as it was before this event is
		 * used, so every listener gets the same call.
		 */
		private void deliver(STAppShareViewerEvent ev)
		{
			if (_dataListenerList == null)
			{
				return;
			}
			
			Object[] list = _dataListenerList.getListeners();
			boolean hostWasPresent = isHostPresent;
			for (int i=0; i<list.length; i++)
			{
				ViewerDataListener l = (ViewerDataListener)list[i];
				//event types: 3 host present, 5 image size change, 7 repaint, 8 cursor
				switch (ev.getType())
				{
					case 7:
					{
						l.drawImage(ev.getRepaintImage(), ev.getRepaintX(), ev.getRepaintY(), ev.getRepaintWidth(), ev.getRepaintHeight(), ev.getRawImageData());
						break;
					}
					case 5:
					{
						l.resizeContainer(ev.getImageWidth(), ev.getImageHeight());
						break;
					}
					case 3:
					{
						if (ev.getHostPresent())
						{
							//check to see if the host was here before
							if(hostWasPresent)
							{
								// A host-present event while a host was already present counts as
								// a host change, not a join.
								l.hostChanged(appshareTool.getHostName());
							}
							else
							{
								isHostPresent = true;
								l.hostJoined(appshareTool.getHostName());
							}
						}
						else
						{
							isHostPresent = false;
							l.hostLeft();
						}
						break;
					}
					case 8:
					{
						Object cursorImg = ev.getCursorMemoryImageSource();
						if (cursorImg != null)
						{
							l.setCursor(cursorImg);
						}
						// The cursor moves on every cursor event; its image is replaced only when
						// the event carries one.
						l.moveCursor(ev.getCursorPosX(), ev.getCursorPosY());
						break;
					}
					default:
					{
						break;
					}
				}
			}
		}
		
		public void imageSizeChange(STAppShareViewerEvent ev)
		{
			if (logger.isLoggable(Level.FINEST))
			{
				logger.finest("AppshareViewer::imageSizeChange");
			}
			deliver(ev);
			// Data listeners are resized first, and then every event listener gets the same width
			// and height.
			deliverImageChange(ev);
		}
		
		private void deliverImageChange(STAppShareViewerEvent ev)
		{
			Object[] list = _eventListenerList.getListeners();
			for (int i=0; i<list.length; i++)
			{
				ViewerEventListener l = (ViewerEventListener)list[i];
				l.resizeContainer(ev.getImageWidth(), ev.getImageHeight());
			}
		}

		public void repaintRequest(STAppShareViewerEvent ev)
		{
			if (logger.isLoggable(Level.FINEST))
			{
				logger.finest("AppshareViewer::repaintRequest");
			}
			deliver(ev);
		}

		public void hostPresent(STAppShareViewerEvent ev)
		{
			if (logger.isLoggable(Level.FINEST))
			{
				logger.finest("AppshareViewer::hostPresent");
			}
			deliver(ev);
		}
		
		public void setMemoryImageSource(STAppShareViewerEvent ev)
		{
			if (logger.isLoggable(Level.FINEST))
			{
				logger.finest("AppshareViewer::setMemoryImageSource");
			}
			deliver(ev);
		}

		public void setCursor(STAppShareViewerEvent ev)
		{
			if (logger.isLoggable(Level.FINEST))
			{
				logger.finest("AppshareViewer::setCursor");
			}
			deliver(ev);
		}
		
		public void handleError(STAppShareViewerEvent ev)
		{
			if (logger.isLoggable(Level.FINER))
			{
				logger.finer("AppshareViewer::handleError");
			}
			deliver(ev);
		}
	}

	//This handles events from the appshare component
	class AppshareEventHandler extends AppShareAdapter
	{
		
		public void appshareAvailable(AppShareEvent evt)
		{
			// Repeated available events are ignored until notAvailable clears the flag.
			if(!isAppshareAvailable)
			{
				if (logger.isLoggable(Level.FINER))
				{
					logger.finer("appshareAvailable.");
				}
				isAppshareAvailable = true;

				if(appshareComponent.getViewerController() != null)
				{
					// Marking the viewer ready and attaching the viewer handler happen only here,
					// so image and host events start after availability.
					appshareComponent.getViewerController().setViewerReady(true);
					if(viewerEventHandler != null)
					{
						appshareComponent.getViewerController().addAppShareListener(viewerEventHandler);
					}
				}
				if (_eventListenerList != null)
				{
					logger.fine("Sending AppshareAvailable to Listener List");
					Object[] list = _eventListenerList.getListeners();
					for (int i=0; i<list.length; i++)
					{
						logger.fine("Sending message to listener["+i+"]");
						((ViewerEventListener)list[i]).appshareAvailable();
					}
				}
			}
		}
	}
	
	//These are tool event handlers
	class ToolEventHandler implements AppshareMeetingToolListener
	{

		public void progressUpdate() 
		{
			if (logger.isLoggable(Level.FINER))
			{
				logger.finer("progressUpdate");
			}
			// For example, the third call sends progressUpdate(3, total) to each event listener.
			progressCount++;
			if (_eventListenerList != null)
			{
				logger.fine("Sending progress Update to Listener List");
				Object[] list = _eventListenerList.getListeners();
				for (int i=0; i<list.length; i++)
				{
					logger.fine("Sending message to listener["+i+"]");
					((ViewerEventListener)list[i]).progressUpdate(progressCount, appshareTool.getNumberOfProgressUpdates());
				}
			}
		}
		
		/**
		 * This only fetches the component and attaches its handler; listeners hear of availability
		 * later, from the component's own available event.
		 */
		public void available()
		{
			if (logger.isLoggable(Level.FINER))
			{
				logger.finer("available");
			}
			//make sure the appshareComponent is set.
			initializeViewer();
		}

		public void keyEventReceived(int keyCode, char keyChar, int modifiers) 
		{
			//Do Nothing.
		}


		public void notAvailable(int reason)
		{
			logger.warning("notAvailable");
			// Clearing the flags lets the next appshareAvailable notify listeners again, and the
			// stored reason is replayed to late listeners.
			notAvailableReason = reason;
			isAppshareAvailable = false;
			isHostPresent = false;
			if (_eventListenerList != null)
			{
				logger.fine("sending Not Available to Listener List");
				Object[] list = _eventListenerList.getListeners();
				for (int i=0; i<list.length; i++)
				{
					((ViewerEventListener)list[i]).appshareNotAvailable(reason);
				}
			}
		}
		
		public void remoteViewerDriving(boolean isDriving)
		{
			//Do Nothing
		}
	
		/**
		 * The leave reason is forwarded unchanged and no state is modified.
		 */
		public void left(int reason)
		{
			if (_eventListenerList != null)
			{
				Object[] list = _eventListenerList.getListeners();
				for (int i=0; i<list.length; i++)
				{
					((ViewerEventListener)list[i]).left(reason);
				}
			}			
		}

	}
}
