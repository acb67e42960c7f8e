package com.ibm.collaboration.realtime.appshare.vp;

import com.ibm.collaboration.realtime.appshare.Host;
import com.ibm.collaboration.realtime.appshare.HostListener;
import com.ibm.collaboration.realtime.meeting.MediaInfo;
import com.ibm.collaboration.realtime.meeting.Meeting;
import com.ibm.collaboration.realtime.meeting.Tool;
import com.ibm.collaboration.realtime.meeting.ToolFactory;
import com.ibm.collaboration.realtime.meeting.ToolsEvent;
import com.ibm.collaboration.realtime.meeting.ToolsListener;
import com.pelrara.sametime.appshare.AppShare;
import com.pelrara.sametime.appshare.AppShareImpl;
import com.pelrara.sametime.appshare.ShareWindow;
import com.pelrara.sametime.appshare.event.AppShareAdapter;
import com.pelrara.sametime.appshare.event.AppShareEvent;
import com.pelrara.sametime.appshare.host.STShareWindowFactoryProxy;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Host object used with Lotus Sametime's application sharing.
 * @see Host
 */
public class AppShareHost implements Host
{
	// AppShare availability status (i.e. has the available callback occurred yet?)
	private boolean isAppshareAvailable = false;
	
	// reason that Appshare isn't available
	private int notAvailableReason = 0;

	// progress count used only for AppshareHostListeners
	private int progressCount = 0;

	// MeetingTool object
	private Meeting meeting = null;
	private ToolsEventHandler meetingToolsEventHandler = null;
	private AppshareMeetingTool appshareTool = null;
	private AppshareToolEventHandler appshareToolEventHandler = null;

	// instances of our Sametime content objects
	private AppShare appshareComponent = null;	
	private AppshareEventHandler appshareEventHandler = null;
	
	// listener objects
	private List listeners = null;
	
	private static String APPSHARE_TOOL_NAME = "Appshare Toolkit Meeting Tool";

	 final static Logger logger = Logger.getLogger("com.ibm.collaboration.realtime.appshare.vp");
	 
	 private String CompressionType = null;	 

	/*
	 * (non-Javadoc)
	 * @see com.ibm.collaboration.realtime.appshare.Host#init(java.lang.Object[])
	 */
	public void init(Object[] connectionObjects)
	{
		if (logger.isLoggable(Level.FINER)) logger.entering(AppShareHost.class.getName(), "init");
		
		// check for null, empty array of meeting or if not an meeting object
		if (connectionObjects == null || connectionObjects.length == 0 
				|| connectionObjects[0] == null || !(connectionObjects[0] instanceof Meeting)){

			IllegalArgumentException iae = 
				new IllegalArgumentException("Illegal connectionObjects argument.");
			iae.fillInStackTrace();
			throw iae;
		}

		// optional compression type follows the meeting object
		if (connectionObjects.length > 1)
			CompressionType = (String)connectionObjects[1];
		
		meeting = (Meeting)connectionObjects[0];

		// check to make sure an appshareTool isn't already in the meeting
		Tool[] toolList = meeting.getTools();
		// Tools are matched by media name; a second Host on the same meeting would add a duplicate
		// tool, so it is rejected here.
		for (int i = 0; i < toolList.length; i++)
		{
			logger.info(toolList[i].getMediaInfo().getMediaName());
			if (toolList[i].getMediaInfo().getMediaName().equals(APPSHARE_TOOL_NAME))
			{
				IllegalArgumentException iae =
					new IllegalArgumentException("Host object already created for this meeting.");
				iae.fillInStackTrace();
				throw iae;
			}
		}
		
		logger.info("Create appshare meeting tool.");
		meetingToolsEventHandler = new ToolsEventHandler();
		// Registered before addTools so the toolsAdded event for this tool is seen and the tool
		// listener gets wired.
		meeting.addToolsListener(meetingToolsEventHandler);

		appshareTool = (AppshareMeetingTool)ToolFactory.createTool(new MediaInfo(APPSHARE_TOOL_NAME), meeting, "Sametime");

		logger.info("Add appshare tool to the meeting.");
		Tool[] meetingTool = {appshareTool};
		meeting.addTools(meetingTool);

		if (logger.isLoggable(Level.FINER)) logger.exiting(AppShareHost.class.getName(), "init");
		return;
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.collaboration.realtime.appshare.Host#destroy()
	 */
	public void destroy()
	{
		if (logger.isLoggable(Level.FINER)) logger.entering(AppShareHost.class.getName(), "destroy");

		// destroy host listeners
		if (listeners != null)
		{
			listeners.clear();
			listeners = null;
		}

		// The component handler is detached first so no appshare events reach listeners while the
		// tool is being removed.
		if (appshareComponent != null && appshareEventHandler != null)
			appshareComponent.removeAppShareListener(appshareEventHandler);

		// remove appshareTool from the meeting and destroy meetingToolsEventHandler
		if (meeting != null)		
		{
			// remove tool listener
			if (meetingToolsEventHandler != null)
				meeting.removeToolsListener(meetingToolsEventHandler);
			
			// remove tool from meeting
			if (appshareTool != null)
			{
				Tool[] meetingTool = {appshareTool};
				logger.info("removing appshare meeting tool from the meeting.");
				meeting.removeTools(meetingTool);
			}
			else
				logger.warning("appshare tool is null, can't remove it from the meeting.");
			meeting = null;
		}
		else
			logger.warning("meeting is null, can't remove meeting tools or event handler.");

		// Disposed after removal from the meeting; the meeting reference is already null here, so
		// only the tool itself is touched.
		if (appshareTool != null)
		{
			// destroy appshareTool's listeners
			if (appshareToolEventHandler != null)
				appshareTool.removeListener(appshareToolEventHandler);
			
			// dispose of the tool
			logger.info("dispose of the appshare tool.");
			appshareTool.dispose();
			appshareTool = null;
		}
		
		meetingToolsEventHandler = null;
		appshareEventHandler = null;
		appshareComponent = null;
		appshareToolEventHandler = null;

		// reset internal variables to defaults
		isAppshareAvailable = false;
		notAvailableReason = 0;
		progressCount = 0;
		
		if (logger.isLoggable(Level.FINER)) logger.exiting(AppShareHost.class.getName(), "destroy");
	}

	/**
	 * @return Bit mask indicating if AppShare features are available for sharing.
	 * @see Host#SHARED_FRAME_AVAILABLE
	 * @see Host#SHARED_APPLICATION_AVAILABLE
	 * @see Host#SHARED_DESKTOP_AVAILABLE
	 * @see Host#HIGHLIGHTING_AVAILABLE
	 */
	public int getCapabilities()
	{
		int appshareCapabilities = 0;
		
		// check if Host has been initialized
		if (appshareComponent == null)
		{
			IllegalStateException ise = new IllegalStateException("Host is not ready.  Wait for available() callback.");
			ise.fillInStackTrace();
			throw ise;
		}

		if (appshareComponent.isSharingAvailable())	// The Sametime Appshare feature is available for either Frames or applications
		{
			// Application and desktop sharing follow from general sharing; frames and highlighting
			// need the extra frame check.
			appshareCapabilities |= SHARED_APPLICATION_AVAILABLE | SHARED_DESKTOP_AVAILABLE;

			if (appshareComponent.isFrameSharingAvailable())
				appshareCapabilities |= SHARED_FRAME_AVAILABLE | HIGHLIGHTING_AVAILABLE;
			else
			{
				if (logger.isLoggable(Level.FINE)) logger.fine("AppShareHost::getCapabilities: Shared Frame/Highlighting is not available.");
			}
		}
		else
		{
			if (logger.isLoggable(Level.FINE)) logger.fine("AppShareHost::getCapabilities: AppShare is not available.");
		}

		return appshareCapabilities;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.ibm.collaboration.realtime.appshare.Host#addListener(com.ibm.collaboration.realtime.appshare.HostListener)
	 */
	public void addListener(HostListener listener)
	{
		if (listeners == null)
		{
			listeners = new Vector();
			listeners.add(listener);
			// Only the first listener creates the shared handler; later listeners reuse it through
			// the list, so only one handler is ever attached to the component.
			appshareEventHandler = new AppshareEventHandler();
			
			// Host may have already been initialized (and this may simply be an added listener request); add the
			// listener as an appshareComponent listener.
			if (appshareComponent != null)
			{
				if (logger.isLoggable(Level.FINEST)) logger.finest("Call appshareComponent's addAppShareListener().");
				appshareComponent.addAppShareListener(appshareEventHandler);
			}
			else
				if (logger.isLoggable(Level.FINEST)) logger.finest("appshareComponent is null; wait for ToolEventHandler's available() callback to add listener.");

			if (!isAppshareAvailable && notAvailableReason != 0)
				listener.appshareNotAvailable(notAvailableReason);
		}
		else
		{
			listeners.add(listener);
			// Late listeners are replayed the last known state; a zero reason means no
			// notAvailable has happened yet, so nothing is sent.
			if (isAppshareAvailable)
				listener.appshareAvailable();
			else if (notAvailableReason != 0)
				listener.appshareNotAvailable(notAvailableReason);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.ibm.collaboration.realtime.appshare.Host#removeListener(com.ibm.collaboration.realtime.appshare.HostListener)
	 */
	public void removeListener(HostListener listener)
	{
		if (listeners != null && listener != null)
			listeners.remove(listener);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.ibm.collaboration.realtime.appshare.Host#getWindowList()
	 */
	public List getWindowList()
	{
		List serverWindowProxies = null;
   
		// this method has a different implementation depending on whether we are building
		// windows for a real Host object or for a Viewer (null appshareComponent).  For
		// Viewer objects, all windows are containers only--real windows aren't created.
		if (appshareComponent != null)
		{
			if (logger.isLoggable(Level.FINEST)) logger.finest("Host has been initialized.  ShareWindows will be fully functional.");
			serverWindowProxies = appshareComponent.createWindowList();
		}
		else
		{
			if (logger.isLoggable(Level.FINE)) logger.fine("Host hasn't been initialized.  ShareWindows will be containers only.");
			try 
			{
				// The temporary factory is shut down right after listing; any failure is printed
				// and leads to an empty list.
				STShareWindowFactoryProxy windowFactory = new STShareWindowFactoryProxy(null);
				windowFactory.initialize("");
				serverWindowProxies = windowFactory.createWindowList();
				windowFactory.shutdown();
				windowFactory = null;
			} 
			catch (Exception e) 
			{
				e.printStackTrace();			
			}
		}

		List shareWindows = null;
		if (serverWindowProxies != null)
		{
			shareWindows = new Vector(serverWindowProxies.size());
			// For each of them create a corresponding ShareableWindow
			Iterator iterator = serverWindowProxies.iterator();
			while (iterator.hasNext()) 
			{
				shareWindows.add(new ShareableWindow(appshareComponent, (ShareWindow)iterator.next()));
			}
			serverWindowProxies.clear();
			serverWindowProxies = null;
		}
		else
			shareWindows = new Vector();   
		
		// Never null: an empty list is returned when no windows could be listed.
		return shareWindows;
	}

	
	/*
	 * (non-Javadoc)
	 * @see com.ibm.collaboration.realtime.appshare.Host#getMonitorsList()
	 */
	public List getMonitorsList()
	{
		List monitorsList = null;
   
		
		// this method has a different implementation depending on whether we are building
		// windows for a real Host object or for a Viewer (null appshareComponent).  For
		// Viewer objects, all windows are containers only--real windows aren't created.
		if (appshareComponent != null)
		{
			monitorsList = appshareComponent.createMonitorList();
		}
		else
		{
			if (logger.isLoggable(Level.FINE)) logger.fine("Host hasn't been initialized.  ShareWindows will be containers only.");
			try 
			{
				STShareWindowFactoryProxy windowFactory = new STShareWindowFactoryProxy(null);
				windowFactory.initialize("");
				monitorsList = windowFactory.createMonitorList();
				windowFactory.shutdown();
				windowFactory = null;
			} 
			catch (Exception e) 
			{
				e.printStackTrace();			
			}
		}

		
		// Unlike getWindowList, this can return null when the temporary factory fails.
		return  monitorsList;
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.collaboration.realtime.appshare.Host#highlightMonitor(int, boolean)
	 */
	public void highlightMonitor(int MonitorId, boolean invisible)
	{
		if (appshareComponent != null)
		{
			// Silently ignored before the host is available.
			appshareComponent.highlightMonitor(MonitorId, invisible);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.ibm.collaboration.realtime.appshare.Host#unHighlightMonitor(int)
	 */
	public void unHighlightMonitor(int MonitorId)
	{
		if (appshareComponent != null)
		{
			appshareComponent.unHighlightMonitor(MonitorId);			
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.collaboration.realtime.appshare.Host#createSharedDesktopWindow()
	 */
	public com.ibm.collaboration.realtime.appshare.ShareWindow createSharedDesktopWindow()
	{
		if (logger.isLoggable(Level.FINER)) logger.finer("AppShareHost::createSharedDesktopWindow");

		// verify that the Host class has been initialized
		if (appshareComponent == null)
		{
			IllegalStateException ise = new IllegalStateException("Host is not ready, wait for available() callback.");
			ise.fillInStackTrace();
			throw ise;
		}
		
		return new ShareableWindow(appshareComponent, appshareComponent.createDesktopWindow());
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.ibm.collaboration.realtime.appshare.Host#createSharedFrameWindow(java.lang.String, int[])
	 */
	public com.ibm.collaboration.realtime.appshare.ShareWindow createSharedFrameWindow(String name, int[] rgbFillAndBorderColors)
	{
		if (logger.isLoggable(Level.FINER)) logger.finer("AppShareHost::createSharedFrameWindow");

		// verify that the Host class has been initialized
		if (appshareComponent == null)
		{
			IllegalStateException ise = new IllegalStateException("Host not ready, wait for available() callback.");
			ise.fillInStackTrace();
			throw ise;
		}
		
		// The color array is not passed on; only the name reaches the component.
		return new ShareableWindow(appshareComponent, appshareComponent.createSharedFrame(name));
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.ibm.collaboration.realtime.appshare.Host#createSharedApplicationWindow(int)
	 */
	public com.ibm.collaboration.realtime.appshare.ShareWindow createSharedApplicationWindow(int pid)
	{
		if (logger.isLoggable(Level.FINER)) logger.finer("AppShareHost::createSharedApplicationWindow");

		// verify that the Host class has been initialized
		if (appshareComponent == null)
		{
			IllegalStateException ise = new IllegalStateException("Host isn't ready, wait for available() callback.");
			ise.fillInStackTrace();
			throw ise;
		}
		
		// The pid is passed as a window handle to the component.
		return new ShareableWindow(appshareComponent, appshareComponent.createWindowFromHandle(pid));
	}

	// This method will configure the new AppShare component and add a listener to it.
	private void initializeHost()
	{
		if (appshareComponent == null)
		{
			 // The component exists only once the tool reports available, so every method that
			 // needs it throws or does nothing until this has run.
			 appshareComponent = appshareTool.getAppshareComponent();
			 if (CompressionType != null && CompressionType.length() != 0)
			 {
				 ((AppShareImpl)appshareComponent).setCompressionType(CompressionType);
			 }
    
			// Check if someone has already registered as an listener for this AppShare
			if (appshareEventHandler != null)
			{
				if (logger.isLoggable(Level.FINEST)) logger.finest("Someone's already called addListener(), so call appshareComponent's addAppShareListener().");
				appshareComponent.addAppShareListener(appshareEventHandler);
			}
			
		}
		else
			if (logger.isLoggable(Level.FINEST)) logger.finest("appshareComponent is not null.  initializeHost has already been called.");
	}
	
	/**
	 * This class is an AppshareListener.  It is attached to the AppShare component in initializeHost()
	 * or addListener(), because that object isn't obtained until available() is called on the Appshare tool listener.
	 */
	class AppshareEventHandler extends AppShareAdapter
	{
		/*
		 * (non-Javadoc)
		 * @see com.pelrara.sametime.appshare.event.AppShareListener#appshareAvailable(com.pelrara.sametime.appshare.event.AppShareEvent)
		 */
		public void appshareAvailable(AppShareEvent event)
		{
			// Recorded so listeners added after this event still get appshareAvailable from
			// addListener.
			isAppshareAvailable = true;

			if (logger.isLoggable(Level.FINER)) logger.finer("appshareAvailable().  Notify host listeners.");
			
			if (listeners != null)
			{
				for (Iterator iter = listeners.iterator(); iter.hasNext(); )
					((HostListener)iter.next()).appshareAvailable();
			}
		}
	}
	
	/**
	 * This class is an AppshareToolListener.  It is attached to the AppshareTool object
	 * when the tool has been added to the meeting.  This class listens for events from the tool, including available()
	 * and notAvailable() but also including user events like remote viewer driving and key
	 * events.
	 */
	class AppshareToolEventHandler implements AppshareMeetingToolListener
	{
		/*
		 * (non-Javadoc)
		 * @see com.ibm.collaboration.realtime.appshare.vp.AppshareMeetingToolListener#available()
		 */
		public void available()
		{
			if (logger.isLoggable(Level.FINER)) logger.finer("Appshare is now available.  Initialize the host.");
			initializeHost();
		}
		
		/*
		 * (non-Javadoc)
		 * @see com.ibm.collaboration.realtime.appshare.vp.AppshareMeetingToolListener#notAvailable(int)
		 */
		public void notAvailable(int failureReason)
		{
			// Kept so listeners added later can be told the reason through addListener.
			notAvailableReason = failureReason;
			isAppshareAvailable = false;				

			if (listeners != null)
			{
				for (Iterator iter = listeners.iterator(); iter.hasNext(); )
					((HostListener)iter.next()).appshareNotAvailable(failureReason);
			}
		}

		/*
		 * (non-Javdoc)
		 * @see com.ibm.collaboration.realtime.appshare.vp.AppshareMeetingToolListener#progressUpdate()
		 */
		public void progressUpdate()
		{
			++progressCount;
			
			if (listeners != null)
			{
				for (Iterator iter = listeners.iterator(); iter.hasNext(); )
					((HostListener)iter.next()).progressUpdate(progressCount, appshareTool.getNumberOfProgressUpdates() + 1);
			}
		}
		
		/*
		 * (non-Javadoc)
		 * @see com.ibm.collaboration.realtime.appshare.vp.AppshareMeetingToolListener#left(int)
		 */
		public void left(int reason)
		{
			if (listeners != null)
			{
				for (Iterator iter = listeners.iterator(); iter.hasNext(); )
					((HostListener)iter.next()).left(reason);
			}
		}
		
		/*
		 * (non-Javadoc)
		 * @see com.ibm.collaboration.realtime.appshare.vp.AppshareMeetingToolListener#keyEventReceived(int, char, int)
		 */
		public void keyEventReceived(int keyCode, char keyChar, int modifiers)
		{
			if (listeners != null)
			{
				for (Iterator iter = listeners.iterator(); iter.hasNext(); )
					((HostListener)iter.next()).remoteControlKeyEvent(keyCode, keyChar, modifiers);
			}
		}

		/*
		 * (non-Javadoc)
		 * @see com.ibm.collaboration.realtime.appshare.vp.AppshareMeetingToolListener#remoteViewerDriving(boolean)
		 */
		public void remoteViewerDriving(boolean remoteViewerDriving)
		{
			if (listeners != null)
			{
				for (Iterator iter = listeners.iterator(); iter.hasNext(); )
					((HostListener)iter.next()).remoteViewerDriving(remoteViewerDriving);
			}
		}
	}
	
	/**
	 * Listener class that listens for creation of the Appshare MeetingTool.
	 */
	private class ToolsEventHandler implements ToolsListener
	{
		/*
		 * (non-Javadoc)
		 * @see com.ibm.collaboration.realtime.meeting.ToolsListener#toolsAdded(com.ibm.collaboration.realtime.meeting.ToolsEvent)
		 */
		public void toolsAdded(ToolsEvent event)
		{
			if (logger.isLoggable(Level.FINE)) logger.fine("ToolsAdded");

			Tool[] toolList = event.getTools();
			for (int i = 0; i < toolList.length; i++)
			{
				if (toolList[i].getMediaInfo().getMediaName().equals(APPSHARE_TOOL_NAME))
				{
					logger.info("Appshare meeting tool added.");
					appshareToolEventHandler = new AppshareToolEventHandler();
					// Counts the tool being added as the first progress event, before the tool
					// reports any of its own; this is why progressUpdate adds one to the tool's
					// total.
					appshareToolEventHandler.progressUpdate();
					// The listener is attached before initialize(true) so that available,
					// notAvailable and progress callbacks raised during initialization are not
					// lost.
					appshareTool.addListener(appshareToolEventHandler);
				  	appshareTool.initialize(true);

					break;
				}
			}
		}
		
		/*
		 * (non-Javadoc)
		 * @see com.ibm.collaboration.realtime.meeting.ToolsListener#toolsRemoved(com.ibm.collaboration.realtime.meeting.ToolsEvent)
		 */
	    public void toolsRemoved (ToolsEvent event) 
	    {
	    }
	    
	    /*
	     * (non-Javadoc)
	     * @see com.ibm.collaboration.realtime.meeting.ToolsListener#toolsAddFailed(com.ibm.collaboration.realtime.meeting.ToolsEvent)
	     */
	    public void toolsAddFailed(ToolsEvent event)
	    {
			logger.warning("addTools failed.");
	    }

	    /*
	     * (non-Javadoc)
	     * @see com.ibm.collaboration.realtime.meeting.ToolsListener#toolsRemoveFailed(com.ibm.collaboration.realtime.meeting.ToolsEvent)
	     */
	    public void toolsRemoveFailed (ToolsEvent event) 
	    {
	    }
	}
}
