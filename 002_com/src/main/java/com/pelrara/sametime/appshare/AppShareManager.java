package com.pelrara.sametime.appshare;

import com.pelrara.sametime.appshare.channel.AppShareController;
import com.pelrara.sametime.appshare.channel.AppShareViewer;
import com.pelrara.sametime.appshare.event.AppShareEvent;
import com.pelrara.sametime.appshare.event.AppShareListener;
import com.pelrara.sametime.appshare.host.ShareController;
import com.pelrara.sametime.appshare.host.ShareWindowManager;
import com.pelrara.sametime.awareness.AttributeListener;
import com.pelrara.sametime.awareness.AwarenessService;
import com.pelrara.sametime.awareness.WatchList;
import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.community.Login;
import com.pelrara.sametime.conference.ConferenceManager;
import com.pelrara.sametime.conference.MeetingComponentImpl;
import com.pelrara.sametime.conference.event.ChannelStatusEvent;
import com.pelrara.sametime.conference.event.ChannelStatusListener;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STObjectImpl;
import com.pelrara.sametime.core.types.STServer;
import com.pelrara.sametime.diagnostics.Diagnostic;
import com.pelrara.sametime.gdk.ResizableContainer;
import com.pelrara.sametime.places.Activity;
import com.pelrara.sametime.places.MyselfInPlace;
import com.pelrara.sametime.places.Place;
import com.pelrara.sametime.util.STProperties;
import com.pelrara.sametime.util.STResourceBundle;

import java.awt.Component;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A per-place meeting component. It joins the host side, the native window manager and the viewer
 * side on one conference channel. It connects only once all three availability flags and the
 * conference settings are known.
 */
public class AppShareManager extends MeetingComponentImpl
	implements ChannelStatusListener
{
	/** AppShareManager
	 * 
	 * @param place The Place associated with this AppShareManager
	 * @param session the session
	 */
	public AppShareManager(Place place, STSession session)
	{
		super(place, session);

		addActivityType(AppShare.APPSHARE_ACTIVITY_TYPE);

		resourceBundle = STResourceBundle.getBundle(SERVICE_NAME, getResourcePath2(), getResourceNamespace2());

		// With a null place, myselfInPlace stays null and is passed as null to the host and viewer
		// on connect.
		if(place != null)
		{
			myselfInPlace = place.getMyselfInPlace();
		}
	}

	static Diagnostic getLogger()
	{
		return logger;
	}

	static AppShareController getViewer(AppShareManager pointer)
	{
		return pointer.viewer;
	}

	protected void fireAppShareEvent(AppShareEvent e)
	{
		// Iterates over a copy so a listener may add or remove listeners during delivery. A
		// listener that throws is logged, and the rest still receive the event.
		Enumeration targets = ((Vector)getListeners3().clone()).elements();
		while(true == targets.hasMoreElements())
		{
			try
			{
				e.deliver((AppShareListener)targets.nextElement());
			}
			catch(Exception exc)
			{
				logger.error("fireAppShareEvent", exc);
			}
		}

	}

	/**
	 * Created lazily. Synchronized so two first callers share one Vector.
	 */
	public synchronized Vector getListeners3()
	{
		if(null == listeners3)
		{
			listeners3 = new Vector();
		}
		return listeners3;
	}

	/** This method removes a listener from this object.
	 * 
	 * @param ael
	 */
	public void removeAppShareListener(AppShareListener ael)
	{
		getListeners3().removeElement(ael);
	}

	/** This method adds a listener to recieve events for this object.
	 * 
	 * @param ael
	 */
	public void addAppShareListener(AppShareListener ael)
	{
		getListeners3().addElement(ael);

		// Replays to the new listener the availability event and, when a host exists, the
		// protocol-ready event that connect3 fired before it joined.
		if(true == isConnected()) //already connected: tell the new listener the current state
		{
			AppShareEvent ase = new AppShareEvent(
				this.isViewerAvailable(),
				this.isSharingAvailable(),
				this.isRemoteControlAvailable(),
				(null != this.jniHandle) && this.jniHandle.isLibraryLoaded2(),
				1,
				this);

			ase.deliver(ael);

			if(host != null)
			{
				ase = new AppShareEvent(
					host.isProtocolReady(),
					2,
					this);
				ase.deliver(ael);
			}
		}
	}

	protected STProperties getProperties()
	{
		return properties;
	}

	protected void setProperties(STProperties properties)
	{
		this.properties = properties;
	}

	protected ConferenceManager getSettings()
	{
		return this.settings;
	}

	protected void setSettings(ConferenceManager settings)
	{
		this.settings = settings;
	}

	/**
	 * Each availability setter stores its flag and retries connecting. The first time all three
	 * flags are set and settings exist, the component connects.
	 */
	protected void setViewerAvailable(boolean available)
	{
		viewerAvailable = new Boolean(available);
		tryConnect();
	}

	/** This method determines whether or not viewing is available.
	 * @return whether viewing is available; false until it has been set
	 */
	public boolean isViewerAvailable()
	{
		boolean isit = false;
		if(null != viewerAvailable)
		{
			isit = viewerAvailable.booleanValue();
		}
		return isit;
	}

	protected void setRemoteControlAvailable(boolean available)
	{
		remoteControlAvailable = new Boolean(available);
		tryConnect();
	}

	/** This method determines whether or not remote control is available.
	 * @return whether remote control is available; false until it has been set
	 */
	public boolean isRemoteControlAvailable()
	{
		boolean isit = false;
		if(null != remoteControlAvailable)
		{
			isit = remoteControlAvailable.booleanValue();
		}
		return isit;
	}

	/** This method determines whether or not frame sharing is supported in the current session.
	 * @return the frame sharing availability, false when there is no window manager
	 */
	public boolean isFrameSharingAvailable()
	{
		boolean isavail = false;
		if(jniHandle != null)
		{
			isavail = jniHandle.hasFrameSharing();
		}
		return isavail;
	}

	protected void setSharingAvailable(boolean available)
	{
		sharingAvailable = new Boolean(available);
		tryConnect();
	}

	/** This method determines whether or not hosting a share is available.
	 * @return whether sharing is available; false until it has been set
	 */
	public boolean isSharingAvailable()
	{
		boolean isit = false;
		if(null != sharingAvailable)
		{
			isit = sharingAvailable.booleanValue();
		}
		return isit;
	}

	protected void onConnectionChanged(boolean connected)
	{
	}

	protected void onStateChanged(int permissionKey, boolean granted)
	{
		if(permissionKey == 1)
		{
			setSharing(granted);
		}
	}

	protected boolean isSharing()
	{
		return controlActive;
	}

	/**
	 * Call only after connect3 has created host and viewer. Both are null before connecting and
	 * after dispose.
	 */
	protected void setSharing(boolean sharing)
	{
		controlActive = sharing;

		host.setActive2(controlActive);
		viewer.setEnabled(controlActive);
	}

	/** createWindowFromHandle creates a ShareWindow object from an existing handle.
	 * @param handle the handle of an existing window
	 * @return a ShareWindow which wraps the handle, or null when there is no window manager
	 */
	public ShareWindow createWindowFromHandle(int handle)
	{
		ShareWindow ret = null;
		if(null != jniHandle)
		{
			ret = jniHandle.findWindowByHandle(handle);
		}
		return ret;
	}

	/** createWindowArray lists the available windows as ShareWindow objects.
	 * @return the windows, or null when there is no window manager
	 */
	public ShareWindow[] createWindowArray()
	{
		ShareWindow[] ret = null;
		if(null != jniHandle)
		{
			ret = jniHandle.listWindows();
		}
		return ret;
	}

	/** createSharedFrame creates a ShareWindow object for the given shared frame name.
	 * @param applicationName
	 * @return a ShareWindow with the given frame name, or null when there is no window manager
	 */
	public ShareWindow createSharedFrame(String APPLICATION_NAME)
	{
		ShareWindow ret = null;
		if(null != jniHandle)
		{
			ret = jniHandle.getSharedFrameWindow(APPLICATION_NAME);
		}
		return ret;
	}

	/** createDesktopWindow creates a ShareWindow object for the host's desktop.
	 * @return the desktop window to be shared, or null when there is no window manager
	 */
	public ShareWindow createDesktopWindow()
	{
		ShareWindow ret = null;
		if(null != jniHandle)
		{
			ret = jniHandle.getDesktopWindow();
		}
		return ret;
	}

	/** controlRemoteApp passes the request on to the viewer when remote control is available and sharing is active.
	 *
	 * @param drawSelf
	 * @return a boolean used to determine whether or not the method was successful
	 */
	public boolean controlRemoteApp(boolean drawSelf)
	{
		boolean didit = false;
		if(true == isRemoteControlAvailable())
		{
			if(true == this.isSharing())
			{
				viewer.reset(drawSelf);
				didit = true;
			}
		}
		return didit;
	}

	protected AppShareViewer getViewerHandler()
	{
		// Cached by the first call that finds a viewer. Stays null before connecting.
		if(null == viewerHandler)
		{
			if(null != viewer)
			{
				viewerHandler = viewer.getInputHandler();
			}
		}
		return viewerHandler;
	}

	/** getViewableComponent
	 * 
	 * Returns the viewer component once connected, created on the first call.
	 *
	 * @param resize whether to wrap the viewer in a resizable container
	 * @return
	 */
	public Component getViewableComponent(boolean resize)
	{
		if(true == this.isConnected())
		{
			if(true == this.isViewerAvailable())
			{
				// Built once. Later calls return the same component whatever resize is.
				if(null == viewableComponent)
				{
					if(true == resize)
					{
						viewableComponent = new ResizableContainer();
						((ResizableContainer)viewableComponent).setContent(this.getViewerHandler());
					}
					else
					{
						viewableComponent = this.getViewerHandler();
					}
				}
			}
		}
		return viewableComponent;
	}

	/**
	 * Connects only on the first call with connected true. That call attaches one channel, builds host,
	 * window manager and viewer on it, then fires both state events. Any later call just stores
	 * connected, so a second true never rebuilds and false only changes isConnected. connected3 is set
	 * before setup, so an exception during setup is only logged and is not repeated by later
	 * calls.
	 */
	protected synchronized void connect3(boolean connected)
	{
		if(null == connected3 && connected)
		{
			connected3 = new Boolean(connected);

			try
			{
				ConferenceManager settings = getSettings();
				STProperties properties = getProperties();
				int channelID = settings.registerConflet(this, (byte)4, "AppShare", false);

				//create the host side
				host = new ShareController(resourceBundle, settings, properties, channelID, new AppShareEventForwarder(this), this.isSharingAvailable(), myselfInPlace);

				//window manager over the host's windows
				jniHandle = new ShareWindowManager(host);
				// Loaded before the first event is fired, because that event reports whether the
				// library loaded.
				jniHandle.initializeLibrary();

				//create the viewer side
				viewer = new AppShareController(resourceBundle, myselfInPlace);

				viewer.addListener(new ActionEventRelay(this));

				viewer.setApplicationId("as instance id");

				viewer.configure(settings, properties, channelID);

				installActivityHandler();

				AppShareEvent ase;
				ase = new AppShareEvent(
					this.isViewerAvailable(),
					this.isSharingAvailable(),
					this.isRemoteControlAvailable(),
					jniHandle.isLibraryLoaded2(),
					1,
					this);
				fireAppShareEvent(ase);

				ase = new AppShareEvent(
					host.isProtocolReady(),
					2,
					this);
				fireAppShareEvent(ase);
			}
			catch (Exception e1)
			{
				logger.error("connect()", e1);
			}
		}else{
			connected3 = new Boolean(connected);
		}
	}

	public synchronized boolean isConnected()
	{
		boolean isit = false;
		if(null != connected3)
		{
			isit = connected3.booleanValue();
		}
		return isit;
	}

	protected synchronized void tryConnect()
	{
		// All three flags must be set, either from server attributes or from the fallback in
		// start. startActivity must also have supplied settings. Whichever arrives last triggers
		// the connect.
		if
		(
			(null != sharingAvailable) &&
			(null != remoteControlAvailable) &&
			(null != viewerAvailable) &&
			(null != getSettings())
		)
		{
			connect3(true);
		}
	}

	protected void startActivity(Activity activity, ConferenceManager settings)
	{
		// Settings and properties must be stored before tryConnect, because connect3 reads them.
		this.settings = settings;
		properties = getActivityProperties(activity);
		tryConnect();
	}

	/** Shuts down the viewer, the host and the native window manager, then closes the server attribute watch list.
	 */
	public synchronized void dispose()
	{
		// Shuts down the viewer, the host, then the window manager that was built on the host. An
		// exception skips the remaining shutdowns in the try, but the watch list is still closed
		// and super.dispose still runs. Nulled fields are skipped on a second call.
		logger.trace("AppShareImpl.stop() TOP");
		try
		{
			if(viewer != null)
			{
				logger.trace("AppShareImpl - shutting down viewer...");
				viewer.shutdown();
				viewer = null;
			}

			if(host != null)
			{
				logger.trace("AppShareImpl - shutting down host...");
				host.shutdown2();
				host = null;
			}

			if(jniHandle != null)
			{
				logger.trace("AppShareImpl - shutting down JNI...");
				jniHandle.shutdownLibrary();
				jniHandle = null;
			}
		}
		catch (Exception exception)
		{
			logger.error("stop()", exception);
		}
		if(null != watchList)
		{
			watchList.close();
			if(null != attributeListener)
			{
				watchList.removeAttrListener(attributeListener);
			}
		}

		super.dispose();

		logger.trace("AppShareImpl.stop() BOTTOM");
	}

	// true for server version 30.25 and later
	private boolean supportsAppShare(Login login)
	{
		int ver = login.getServerVersion();
		// Major is the high 16 bits and minor the low 16. For example, 0x001E0019 gives 30.25.
		short major = (short)((ver >> 16) & 0xffff);
		short minor = (short)(ver & 0xffff);
		return (
			(major > 30) ||
			((major == 30) && (minor >= 25)));
	}

	/**
	 * On servers that support it, the three flags arrive later as attributes of the connecting
	 * server. Older servers get fixed values at once: hosting and viewing on, remote control off.
	 */
	public void start()
	{
		super.start();
		CommunityService cs = (CommunityService)getSession().getCompApi("com.pelrara.sametime.community.STBase");
		if(true == this.supportsAppShare(cs.getLogin()))
		{
			int attrKeys[] =
			{
				VIEWING_ATTR,
				HOSTING_ATTR,
				DRIVING_ATTR
			};
			AwarenessService awareness = (AwarenessService)getSession().getCompApi("com.pelrara.sametime.awareness.AwarenessComp");
			awareness.addToAttrFilter(attrKeys);
			watchList = awareness.createWatchList();
			attributeListener = new CommunityAttributeHandler(this);
			watchList.addAttrListener(attributeListener);
			String communityName = cs.getLogin().getMyUserInstance().getCommunityName();
			STObjectImpl communityServer = cs.getLogin().getConnectingServer(); 
			logger.detail("AppShareImpl community name: " + communityName);
			watchList.addItem(communityServer);			

			// only add the keyed/virtualized (with communityName) version of the server if the user is logged into a keyed/virtualized community
			if (!communityName.equals("")) {
				// Same server ID, name and description, with the community name added. Both
				// watched entries feed the same handler, so a flag may be set twice.
				STServer keyedServerWithCommmunityName = new STServer(new STId(communityServer.getId().getId(), communityName), communityServer.getName(), communityServer.getDesc());
				watchList.addItem(keyedServerWithCommmunityName);
			}
		}else{
			this.setSharingAvailable(true);
			this.setViewerAvailable(true);
			this.setRemoteControlAvailable(false);
		}
	}

	public void onConferenceEvent(ChannelStatusEvent ce)
	{
		// Each side receives events only once connect3 has built it. Events before connecting are
		// dropped.
		if (viewer != null)
			viewer.onConferenceEvent(ce);

		if (host != null)
			host.onConferenceEvent(ce);
	}
	private AppShareViewer viewerHandler = null;
	private static final String SERVICE_NAME = "AppShare";
	/**
	 * CommunityAttributeHandler switches on the same literal values.
	 */
	protected static final int DRIVING_ATTR = 9008;
	protected static final int HOSTING_ATTR = 9007;
	protected static final int VIEWING_ATTR = 9006;
	private AppShareController viewer = null;
	private ShareWindowManager jniHandle = null;
	private ShareController host = null;
	private Vector listeners3 = null;
	private STResourceBundle resourceBundle = null;
	private ConferenceManager settings = null;
	private STProperties properties = null;
	private boolean controlActive = false;
	/**
	 * A null Boolean means not yet known, and tryConnect and the availability getters rely on
	 * that.
	 */
	private Boolean connected3 = null;
	private Boolean remoteControlAvailable = null;
	private Boolean sharingAvailable = null;
	private Boolean viewerAvailable = null;
	private MyselfInPlace myselfInPlace = null;
	private Component viewableComponent = null;
	private String unusedKey = null;
	private WatchList watchList = null;
	private AttributeListener attributeListener = null;
	private static Diagnostic logger = null;

	static
	{
		logger = Diagnostic.getDiagnostic("AppShareImpl");
	}
}
