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

import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Host side of app sharing for one meeting. Setup runs in stages: init adds a meeting tool, the
 * tool's added event initializes it, and its available() callback fills appshareComponent. Until
 * that last step, methods that need the component throw IllegalStateException or fall back to a
 * standalone window factory.
 */
public class AppShareHost implements Host {
	private boolean isAppshareAvailable = false;
	private int notAvailableReason = 0;
	private int progressCount = 0;

	private Meeting meeting = null;
	private ToolsEventHandler meetingToolsEventHandler = null;
	private AppshareMeetingTool appshareTool = null;
	private AppshareToolEventHandler appshareToolEventHandler = null;
	private AppShare appshareComponent = null;
	private AppshareEventHandler appshareEventHandler = null;
	private List listeners = null;
	private static String APPSHARE_TOOL_NAME = "Appshare Toolkit Meeting Tool";
	final static Logger logger = Logger.getLogger("com.ibm.collaboration.realtime.appshare.vp");

	private String CompressionType = null;
	/**
	 * Initialize interface
	 */
	public void init(Object[] connectionObjects) {
		if (logger.isLoggable(Level.FINER))
			   logger.entering(AppShareHost.class.getName(),"init");
		// The first element must be a non-null Meeting. An optional second element is cast to
		// String, so any other type there throws ClassCastException.
		if(connectionObjects == null || connectionObjects.length == 0 || connectionObjects[0] == null || !(connectionObjects[0] instanceof Meeting)) {
			IllegalArgumentException e = new IllegalArgumentException("Illegal connectionObjects argument.");
			e.fillInStackTrace();
			throw e;
		}
		if(connectionObjects.length > 1)
			CompressionType = (String) connectionObjects[1];
		meeting = (Meeting)connectionObjects[0];
		Tool []meetingTools = meeting.getTools();
		// Only one host may exist per meeting. An existing tool with the same media name means
		// init has already run for it.
		for(int i =0; i < meetingTools.length; i++){
	 		 logger.info(meetingTools[i].getMediaInfo().getMediaName());
			 if(meetingTools[i].getMediaInfo().getMediaName().equals(APPSHARE_TOOL_NAME)) {
                     IllegalArgumentException e = new IllegalArgumentException("Host object already created for this meeting.");
                     e.fillInStackTrace();
                     throw e;
	 		 }
		 }
		//Create an appshare meeting tool and add it to the meeting
		logger.info("Create appshare meeting tool.");
		// The tools listener is registered before addTools so the toolsAdded event for this tool
		// reaches it. Registering it afterwards could miss that event and the tool would never be
		// initialized.
		meetingToolsEventHandler = new ToolsEventHandler();
		meeting.addToolsListener(meetingToolsEventHandler);
		appshareTool = (AppshareMeetingTool)ToolFactory.createTool(new MediaInfo(APPSHARE_TOOL_NAME), meeting,"Sametime");
		logger.info("Add appshare tool to the meeting.");
		Tool []toolToAdd = {appshareTool};
		meeting.addTools(toolToAdd);
		if (logger.isLoggable(Level.FINER))
			   logger.exiting(AppShareHost.class.getName(),"init");
	}

	/**
	 * Dispose of interface
	 */
	public void destroy() {
		if (logger.isLoggable(Level.FINER))
			   logger.entering(AppShareHost.class.getName(),"destroy");
		// Listeners go first so that no callback reaches a caller while teardown is under way.
		if (listeners != null) {
			listeners.clear();
			listeners = null;
		}
		if (appshareComponent != null && appshareEventHandler != null)
			appshareComponent.removeAppShareListener(appshareEventHandler);
		if(meeting != null ) {
			if(meetingToolsEventHandler != null)
				meeting.removeToolsListener(meetingToolsEventHandler);				
			if(appshareTool != null) {
				Tool []toolToRemove = {appshareTool};
				logger.info("removing appshare meeting tool from the meeting.");
				meeting.removeTools(toolToRemove);
			}
			else
				logger.warning("appshare tool is null, can't remove it from the meeting.");
			meeting = null;
		}
		else
			logger.warning("meeting is null, can't remove meeting tools or event handler.");

		// The tool is disposed only after it has been removed from the meeting and its listener
		// has been dropped.
		if (appshareTool != null) {
			if(appshareToolEventHandler != null)
				appshareTool.removeListener(appshareToolEventHandler);				
			logger.info("dispose of the appshare tool.");
			appshareTool.dispose();
			appshareTool = null;
		}
		
		meetingToolsEventHandler = null;
		appshareEventHandler = null;
		appshareComponent =null;
		appshareToolEventHandler = null;
		// Resetting the cached state lets a later addListener start fresh instead of replaying a
		// stale availability or reason.
		isAppshareAvailable = false;
		notAvailableReason = 0;
		progressCount = 0;
		if (logger.isLoggable(Level.FINER))
			   logger.exiting(AppShareHost.class.getName(),"destroy");
	}

	/**
	 * Returns the capabilities of this interface.
	 * 
	 * @return Returns capabilities.
	 */
	public int getCapabilities() {
		// Capability bits are OR'd together. With sharing available the value is 6, and with frame
		// sharing too it becomes 6 | 9 = 15.
		int cap = 0;
		if(appshareComponent == null) {
			IllegalStateException e = new IllegalStateException("Host is not ready.  Wait for available() callback.");
			e.fillInStackTrace();
			throw e;
		}
		if (appshareComponent.isSharingAvailable()) {
			cap |= 6;
			if (appshareComponent.isFrameSharingAvailable()) {
				// shared frames and highlighting
				cap |= 9;
			} else {
				if (logger.isLoggable(Level.FINE))
					  logger.fine("AppShareHost::getCapabilities: Shared Frame/Highlighting is not available.");
			}
		} else {
			if (logger.isLoggable(Level.FINE))
				  logger.fine("AppShareHost::getCapabilities: AppShare is not available.");
		}
		return cap;
	}

	/**
	 * Adds a listener to this interface.
	 * A listener will be notified when the built in behavior of the host fires.
	 *
	 * @param listener listener to add.
	 */
	public void addListener(HostListener listener) {
		// The first listener also creates the component event handler. If the component is not
		// there yet, initializeHost attaches that handler later. Every listener is told the cached
		// state right away, and nothing is told while the state is still unknown
		// (reason 0 and not available).
		if(listeners == null) {
			listeners = new Vector();
			listeners.add(listener);
			appshareEventHandler = new AppshareEventHandler();
			if (appshareComponent != null){
				 if (logger.isLoggable(Level.FINEST))
					 logger.finest("Call appshareComponent's addAppShareListener().");
				appshareComponent.addAppShareListener(appshareEventHandler);
			}
			else
			   if (logger.isLoggable(Level.FINEST))
				  logger.finest("appshareComponent is null; " +
						      "wait for ToolEventHandler's available() callback to add listener.");
			if(!isAppshareAvailable && notAvailableReason != 0)
				listener.appshareNotAvailable(notAvailableReason);
		} else {
			listeners.add(listener);
			if(isAppshareAvailable)
				listener.appshareAvailable();
			else if(notAvailableReason != 0)
				listener.appshareNotAvailable(notAvailableReason);
		}
	}

	/**
	 * Removes a listener from this interface.
	 *
	 * @param listener listener to remove.
	 */
	public void removeListener(HostListener listener) {
		// Removing the last listener leaves the list empty but non-null, so the next addListener
		// takes the replay path rather than creating a new handler.
		if (listeners != null && listener != null)
			listeners.remove(listener);
	}

	/**
	 * Returns a List of ShareableWindow objects.  Each object represents
	 * a window on the sharable desktop.
	 * @return List of ShareableWindow objects.
	 */
	public List getWindowList() {
		java.util.List list = null;
		if (appshareComponent != null) {
			if (logger.isLoggable(Level.FINEST)) 
				logger.finest("Host has been initialized.  ShareWindows will be fully functional.");
			list = appshareComponent.createWindowList();
		} else {
			if (logger.isLoggable(Level.FINE))
				logger.fine("Host hasn't been initialized.  ShareWindows will be containers only.");
			// Before the host is ready, a temporary factory is started and shut down to list
			// windows. Any failure is printed and ends in an empty result, not an exception.
			try {
				com.pelrara.sametime.appshare.host.STShareWindowFactoryProxy localSTShareWindowFactoryProxy = new com.pelrara.sametime.appshare.host.STShareWindowFactoryProxy(null);
				localSTShareWindowFactoryProxy.initialize("");
				list = localSTShareWindowFactoryProxy.createWindowList();
				localSTShareWindowFactoryProxy.shutdown();
				localSTShareWindowFactoryProxy = null;
			} catch (Exception localException) {
				localException.printStackTrace();
			}
		}
		java.util.Vector localVector;
		//Convert the list of STShareWindow(s) into list of ShareableWindow(s)
		if (list != null) {
			// Each raw window is wrapped with the current component, which may be null before the
			// host is ready. The source list is cleared after the copy.
			localVector = new Vector(list.size());
            Iterator it = list.iterator();
			while (it.hasNext()) {				
				localVector.add(new ShareableWindow(appshareComponent, (ShareWindow)it.next()));
            }
			list.clear();
		} else {
			localVector = new java.util.Vector();
		}

		return localVector;
	}

	/**
	 * Returns a List of monitors from ShareMonitor objects.
	 * @return List of ShareMonitor objects.
	 */
	public List getMonitorsList() {
		java.util.List list = null;
		if (appshareComponent != null) {
			list = appshareComponent.createMonitorList();
		} else {
			if (logger.isLoggable(Level.FINE))
				logger.fine("Host hasn't been initialized.  ShareWindows will be containers only.");
			// Same fallback as getWindowList. Here a failure returns null rather than an empty
			// list.
			try {
				com.pelrara.sametime.appshare.host.STShareWindowFactoryProxy localSTShareWindowFactoryProxy = new com.pelrara.sametime.appshare.host.STShareWindowFactoryProxy(null);
				localSTShareWindowFactoryProxy.initialize("");
				list = localSTShareWindowFactoryProxy.createMonitorList();
				localSTShareWindowFactoryProxy.shutdown();
				localSTShareWindowFactoryProxy = null;
			} catch (Exception localException) {
				localException.printStackTrace();
			}
		}

		return list;
	}

	/**
	 * Highlights the monitor at the specified index.
	 * @param monitorIndex Index of monitor to highlight
	 * @param remote If the specification monitor is highlighted remotely at the specified index
	 */
	 public void highlightMonitor(int monitorIndex, boolean remote){
		 if(appshareComponent != null)
			 appshareComponent.highlightMonitor(monitorIndex, remote);
	 }

	 /**
	  * UnHiglights the specified monitor
	  *@param monitorIndex Index of the Monitor
	  */
	 public void unHighlightMonitor(int monitorIndex){
		 if(appshareComponent != null)
			 appshareComponent.unHighlightMonitor(monitorIndex);
	 }

	 /**
	  * Creates a desktop window share.
	  * @return ShareWindow for share.
	  */
	public com.ibm.collaboration.realtime.appshare.ShareWindow createSharedDesktopWindow() {
		if (logger.isLoggable(Level.FINER))
			   logger.finer("AppShareHost::createSharedDesktopWindow");

		if(appshareComponent == null) {
			IllegalStateException e = new IllegalStateException("Host is not ready, wait for available() callback.");
			e.fillInStackTrace();
			throw e;
		}
		
		ShareableWindow sw =  new ShareableWindow(appshareComponent, appshareComponent.createDesktopWindow());
		return sw;
	}

	/**
	 * Creates a shared frame.
	 *
	 * @param title Title of the frame.
	 * @param position Position of the frame.
	 *
	 * @return ShareWindow for share.
	 */
	public com.ibm.collaboration.realtime.appshare.ShareWindow createSharedFrameWindow(String title, int []position) {
		if (logger.isLoggable(Level.FINER))
			   logger.finer("AppShareHost::createSharedFrameWindow");

		if(appshareComponent == null) {
			IllegalStateException e = new IllegalStateException("Host not ready, wait for available() callback.");
			e.fillInStackTrace();
			throw e;
		}
		// The position argument is not passed on; only the title reaches createSharedFrame.
		ShareableWindow sw =  new ShareableWindow(appshareComponent, appshareComponent.createSharedFrame(title));
		return sw;
	}

	/**
	 * Creates a share window.
	 *
	 * @param osHandle OS handle of the window to share.
	 *
	 * @return ShareWindow for share.
	 */
	public com.ibm.collaboration.realtime.appshare.ShareWindow createSharedApplicationWindow(int osHandle) {
		if (logger.isLoggable(Level.FINER))
			   logger.finer("AppShareHost::createSharedApplicationWindow");

		if(appshareComponent == null) {
			IllegalStateException e = new IllegalStateException("Host isn't ready, wait for available() callback.");
			e.fillInStackTrace();
			throw e;
		}

		ShareableWindow sw =  new ShareableWindow(appshareComponent, appshareComponent.createWindowFromHandle(osHandle));
		return sw;
	}
	/**
	 * Add appshare toolkit listener and initialize appshare component
	 */
	 private void initializeHost() {
		 // This is guarded so that repeated available() callbacks neither fetch the component
		 // again nor register the handler twice.
		 if (appshareComponent == null) { 
			 appshareComponent = appshareTool.getAppshareComponent();
             // The compression type is applied only when a non-empty value was given to init, and
             // it relies on the component being an AppShareImpl.
             if(CompressionType != null && !CompressionType.isEmpty())
                 ((AppShareImpl )appshareComponent).setCompressionType(CompressionType);

			 // A non-null handler means addListener ran before the component existed, so the
			 // registration it put off happens here.
			 if(appshareEventHandler != null){
				 if (logger.isLoggable(Level.FINEST))
					 logger.finest("Someone's already called addListener(), so call appshareComponent's addAppShareListener().");
						
				 appshareComponent.addAppShareListener(appshareEventHandler);
				}
		 } else {
			 if (logger.isLoggable(Level.FINEST))
				 logger.finest("appshareComponent is not null.  " +
						 "initializeHost has already been called.");
		 }
	 }

	 //Appshare Component Event Handlers. An appshare component can only 
	 //be available if and only if the appshare tool is already available.
	 class AppshareEventHandler extends AppShareAdapter {
		 public void appshareAvailable(AppShareEvent evt) {
			 isAppshareAvailable = true;
			 if (logger.isLoggable(Level.FINER))
				   logger.finer("appshareAvailable().  Notify host listeners.");
			 //Notify the AppShare API's listeners.
			 if(listeners != null) {
				 for(Iterator i = listeners.iterator() ; i.hasNext() ; )
					 ((HostListener)i.next()).appshareAvailable();
			 }
		 }
	 }

	 //Appshare Tool Event Handler. Remote app share events come into the toolkit,
	 //then get translated into app share api ones.
	 class AppshareToolEventHandler implements AppshareMeetingToolListener 
	 {
		 public AppshareToolEventHandler(){
			 super();
		 }
		 public void available() {
			 if (logger.isLoggable(Level.FINER))
				   logger.finer("Appshare is now available.  Initialize the host.");
			 initializeHost();
		 }

		 /**
		  * The progress total reported is the tool's update count plus one. That extra step covers
		  * the call toolsAdded makes before the tool is initialized.
		  */
		 public void progressUpdate() {
			 progressCount++;
			 //Notify the AppShare API's listeners.
			 if(listeners != null) {
				 for(Iterator i = listeners.iterator() ; i.hasNext() ; )
					 ((HostListener)i.next()).progressUpdate(progressCount, appshareTool.getNumberOfProgressUpdates() + 1);
			 }
		 }

		 public void notAvailable(int reason) {
			 // The reason is kept so that listeners added later get it replayed.
			 notAvailableReason = reason;
			 isAppshareAvailable = false;
			 //Notify the AppShare API's listeners.
			 if(listeners != null) {
				 for(Iterator i = listeners.iterator() ; i.hasNext() ; )
					 ((HostListener)i.next()).appshareNotAvailable(reason);
			 }
		 }

		 public void left(int reason) {
			 //Notify the AppShare API's listeners.
			 if(listeners != null) {
				 for(Iterator i = listeners.iterator() ; i.hasNext() ; )
					 ((HostListener)i.next()).left(reason);
			 }
		 }

		 public void keyEventReceived(int id, char ch, int code) {
			 //Notify the AppShare API's listeners.
			 if(listeners != null) {
				 for(Iterator i = listeners.iterator() ; i.hasNext() ; )
					 ((HostListener)i.next()).remoteControlKeyEvent(id, ch, code);
			 }
		 }

		 public void remoteViewerDriving(boolean status) {
			 //Notify the AppShare API's listeners.
			 if(listeners != null) {
				 for(Iterator i = listeners.iterator() ; i.hasNext() ; )
					 ((HostListener)i.next()).remoteViewerDriving(status);
			 }
		 }
	 }

	 //Meeting Tool Event Handler for ToolsAdded/Remove events.
	 private class ToolsEventHandler implements ToolsListener 
	 {
		 public ToolsEventHandler(){
			 super();
		 }
		 public void toolsAdded(ToolsEvent event) 
		 {
			 if (logger.isLoggable(Level.FINE))
				   logger.fine("ToolsAdded");
			 Tool []toolsAdded = event.getTools();
			 for (int i=0;i<toolsAdded.length; i++)
			 {
				 // Only this host's tool is handled. The loop stops after the first match.
				 if (!toolsAdded[i].getMediaInfo().getMediaName().equals(APPSHARE_TOOL_NAME))
					 continue;
				 logger.info("Appshare meeting tool added.");
				 appshareToolEventHandler = new AppshareToolEventHandler();
				 // This first progress tick fires before any other listener is attached. Listeners
				 // that already exist see step 1 at this point.
				 appshareToolEventHandler.progressUpdate();
				 // Add a listener to the meeting tool, then initialize the appshare tool.
				 appshareTool.addListener(appshareToolEventHandler);
				 appshareTool.initialize(true);
				 break;
			 }
		 }
		 public void toolsRemoved(ToolsEvent event) {
		 }
		 public void toolsAddFailed(ToolsEvent event) {
			 logger.warning("addTools failed.");
		 }
		 public void toolsRemoveFailed(ToolsEvent event) {
		 }    
	 }
}
