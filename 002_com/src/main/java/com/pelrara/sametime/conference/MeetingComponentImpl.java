package com.pelrara.sametime.conference;

import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STAttribute;
import com.pelrara.sametime.core.types.STExtendedAttribute;
import com.pelrara.sametime.conference.event.MeetingComponentEvent;
import com.pelrara.sametime.conference.event.MeetingComponentListener;
import com.pelrara.sametime.conference.event.MeetingFactoryListener;
import com.pelrara.sametime.diagnostics.Diagnostic;
import com.pelrara.sametime.stream.PropertiesReader;
import com.pelrara.sametime.places.Activity;
import com.pelrara.sametime.places.ActivityListener;
import com.pelrara.sametime.places.Place;
import com.pelrara.sametime.places.PlaceListener;
import com.pelrara.sametime.places.PlaceMemberEvent;
import com.pelrara.sametime.util.STProperties;
import com.pelrara.sametime.util.visitor.ActivityListenerHandler;
import com.pelrara.sametime.util.ActivityAttributeManager;
import com.pelrara.sametime.util.ModeratorCheck;
import com.pelrara.sametime.util.pac.PACService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Ties a Place to a conference and reports progress to MeetingComponentListeners. The constructor
 * stores the place and session and wraps the place in a ModeratorCheck. start() registers a
 * MeetingFactoryEventHandler with the meeting factory component, asks it for the place's
 * conference, marks the component started and fires event 1. For this component's place,
 * onPlaceChanged fetches the ConferenceManager, creates the ResourceOwner and listens on the
 * place. onActivityAdded hands the activity to the subclass through startActivity and fires 2 on
 * success or 3 on failure, and dispose() detaches the place, factory, activity and handler
 * listeners and the ResourceOwner.
 */
public abstract class MeetingComponentImpl implements MeetingComponent {
	private STSession session = null;
	private MeetingFactoryListener factoryListener = null;
	private PlaceListener placeListener = null;
	private Place place = null;
	private ConferenceManager conference = null;
	private Hashtable resourceTables = null;
	private Hashtable activityProperties = null;
	private Vector activityTypes = null;
	private Hashtable activityNames = null;
	private PACService pacService = null;
	private String resourceNamespace = null;
	private String resourcePath = null;
	private boolean failed = false;
	/**
	 * connected and failed are set by onActivityAdded, and started by start(); together they
	 * decide which events a late listener is replayed.
	 */
	private boolean connected = false;
	private boolean started = false;
	private ResourceOwner resourceOwner = null;
	private ActivityListenerHandler activityHandler = null;
	private ModeratorCheck placeActivityManager = null;
	private ActivityListener activityListener = null;
	/**
	 * The last activity passed to onActivityAdded; dispose() removes activityListener from it.
	 */
	private Activity activity = null;
	private Vector listeners = null;

	public static final int DEFAULT_COMPONENT_TYPE = 1;

	private static Diagnostic log =
	 Diagnostic.getDiagnostic("MeetingComponentImpl");

	/**
	 * Package-level access to the conference field, which stays null until onPlaceChanged has run.
	 */
	static ConferenceManager getConference(MeetingComponentImpl component) {
		return component.conference;
	}

	protected synchronized Vector getListeners() {
		if(null == listeners) {
			listeners = new Vector();
		}
		return listeners;
	}

	protected void fireEvent(MeetingComponentEvent event) {
		Object listener = null;

		// Delivers to a copy of the listener list, so a listener that adds or removes listeners
		// during delivery does not disturb this loop.
		Enumeration e = ((Vector)getListeners().clone()).elements();
		for(int i=0; true == e.hasMoreElements(); ++i) {
			listener = e.nextElement();
			event.deliver((MeetingComponentListener)listener);
		}
	}

	public synchronized void removeMeetingComponentListener(
	 MeetingComponentListener meetingListener) {
		getListeners().removeElement(meetingListener);
	}

	/**
	 * A listener added after start() is replayed the current state: event 1, then 2 if connected
	 * or else 3 if failed, then one event 4 per known activity name. All of these are delivered
	 * while the component lock is held.
	 */
	public synchronized void addMeetingComponentListener(
	 MeetingComponentListener meetingListener) {
		getListeners().addElement(meetingListener);
		if( true == isStarted() ) {
			new MeetingComponentEvent(1,
			 this).deliver(meetingListener);
			if( true == isConnected() ) {
				new MeetingComponentEvent(
				 2, this)
					.deliver(meetingListener);
			} else if( true == isFailed()) {
				new MeetingComponentEvent(
				 3, this)
					.deliver(meetingListener);
			}
			Hashtable<Activity, String> names = getActivityNames();
			if(names.size() > 0) {
				Enumeration<Activity> e = names.keys();
				Object namedActivity = null;
				for(int i=0; true == e.hasMoreElements(); ++i) {
					namedActivity = e.nextElement();
					MeetingComponentEvent event = 
					 new MeetingComponentEvent(4, this,
					 ((Activity)namedActivity).getActivityType(),
					 names.get(namedActivity));
					event.deliver(meetingListener);
				}
			}
		}
	}

	/**
	 * Decided by the ModeratorCheck that the constructor built for this place.
	 */
	protected boolean isSupported(int activityType) {
		return placeActivityManager.getPermission(activityType);
	}

	protected void onMemberRemoved(PlaceMemberEvent event) {

	}

	protected void onActivityAttributeChanged(PlaceMemberEvent event) {
		// key 5 carries the activity title
		if(event.getAttributeKey() == 5) {
			// setActivityName also fires event 4 to every listener.
			setActivityName((Activity)event.getSource(),
			 event.getAttribute().getString());
		}
	}

	/**
	 * Reads attribute 1 of the manager, deserializes it as STProperties and stores it for the
	 * manager's activity. With no such attribute nothing changes, and a read failure is logged and
	 * leaves any earlier properties in place.
	 */
	protected void buildResourceTable(ActivityAttributeManager manager) {
		STAttribute attr = null;
		if(null != (attr = manager.getAttribute(1)))
		{
			try {
				ByteArrayInputStream is =
				 new ByteArrayInputStream(attr.getValue());
				STProperties properties =
				 (STProperties)new PropertiesReader(is).readObject2();
				setActivityProperties(manager.getActivity(), properties);
			} catch(IOException e) {
				log.error("buildResourceTable", e);
			}
		}
	}

	protected void setActivityProperties(Activity activity,
	 STProperties properties)
	{
		getActivityPropertiesMap().put(activity, properties);
	}

	/**
	 * Never returns null: the first request for an activity stores and returns an empty
	 * STProperties, which a later setActivityProperties call replaces.
	 */
	protected synchronized STProperties getActivityProperties(
	 Activity activity)
	{
		Hashtable<Activity, STProperties> table = getActivityPropertiesMap();
		STProperties properties = table.get(activity);
		if(null == properties) {
			properties = new STProperties();
			table.put(activity, properties);
		}
		return properties;
	}

	protected synchronized Hashtable getActivityPropertiesMap() {
		if(null == activityProperties) {
			activityProperties = new Hashtable();
		}
		return activityProperties;
	}

	protected synchronized Hashtable getActivityNames() {
		if(null == activityNames) {
			activityNames = new Hashtable();
		}
		return activityNames;
	}

	protected synchronized Vector getActivityTypes() {
		if(null == activityTypes) {
			activityTypes = new Vector();
		}
		return activityTypes;
	}

	protected synchronized Hashtable getResourceTables() {
		if(null == resourceTables) {
			resourceTables = new Hashtable();
		}
		return resourceTables;
	}

	/**
	 * A null manager is ignored. Otherwise the manager is detached and its entry, keyed by its
	 * activity's type, is removed.
	 */
	protected void releaseResources(ActivityAttributeManager manager) {
		Hashtable table = null;

		if(null != manager) {
			table = getResourceTables();
			manager.detach();
			table.remove(new Integer(
			 manager.getActivity().getActivityType()));
		}
	}

	/**
	 * Keeps one manager per activity type, created on first use and reused afterwards.
	 * setResourceValue and getResourceAttribute go through here, so they create the manager too.
	 */
	protected ActivityAttributeManager getResourceTable(int type) {
		Hashtable<Integer, ActivityAttributeManager> table =
		 getResourceTables();
		ActivityAttributeManager manager = null;

		Integer key = new Integer(type);
		manager = table.get(key);
		if(null == manager) {
			manager = new ActivityAttributeManager();
			table.put(key, manager);
		}
		return manager;
	}

	protected void setResourceValue(int type, int code) {
		ActivityAttributeManager manager = getResourceTable(type);
		manager.addPendingKey(code);
	}

	protected STExtendedAttribute getResourceAttribute(int type, int code) {
		ActivityAttributeManager manager = getResourceTable(type);
		return manager.getAttribute(code);
	}

	protected void setActivityName(Activity activity, String name) {
		getActivityNames().put(activity, name);
		fireEvent(new MeetingComponentEvent(
		 4, this,
		 activity.getActivityType(), name));
	}

	protected void addActivityType(int type) {
		getActivityTypes().addElement(new Integer(type));
	}

	/**
	 * Acts only on types registered with addActivityType and removes one occurrence of the type.
	 * It then binds the activity to that type's manager with the ResourceOwner as listener; a type
	 * never added is ignored.
	 */
	protected synchronized void onActivityRemoved(Activity activity) {
		Vector types = getActivityTypes();
		int type = activity.getActivityType();
		if(true == types.contains(new Integer(type))) {
			log.detail("activity: " + activity);
			types.removeElement(new Integer(type));
			ActivityAttributeManager manager = getResourceTable(type);
			manager.addListener(resourceOwner);
			manager.setActivity(activity);
		}		
	}

	/**
	 * The handler stays registered until dispose() removes it.
	 */
	protected void installActivityHandler() {
		activityHandler = new ChannelActivityHandler(this);
		placeActivityManager.addListener(activityHandler);
	}

	protected void onActivityAdded(Activity activity,
	 ConferenceManager conference)
	{
		MeetingComponentEvent event = null;

		// An exception from attaching the listener or from startActivity marks the component
		// failed instead of connected, so exactly one of events 2 and 3 is fired.
		try {
			this.activity = activity;
			activityListener = new ActivityEventListener(this);
			activity.addActivityListener(activityListener);
			// startActivity receives the conference field set by onPlaceChanged, not the
			// conference argument.
			startActivity(activity, this.conference);
			setConnected(true);
			event = new MeetingComponentEvent(
			 2, this);
		} catch(Exception e) {
			log.error("activityAdded", e);
			setFailed(true);
			event = new MeetingComponentEvent(
			 3, this);
		}
		fireEvent(event);
	}

	protected void onPlaceChanged(Place place) {
		// Places other than the one given to the constructor are ignored.
		if(true == place.equals(this.place)) {
			MeetingFactoryComp compApi = (MeetingFactoryComp)
			 getSession().getCompApi(MeetingFactoryService.
			 COMP_NAME);

			conference = compApi.getConferenceForPlace(
			 this.place);

			resourceOwner = new ResourceOwner(this);

			placeListener = new PlaceEventListener(this);
			this.place.addPlaceListener(placeListener);
		}
	}

	protected abstract void startActivity(Activity activity,
	 ConferenceManager conference) throws Exception;
	
	public Place getPlace() {
		return place;
	}

	public STSession getSession() {
		return session;
	}

	protected synchronized void setFailed(boolean failed) {
		this.failed = failed;
	}

	protected synchronized boolean isFailed() {
		return failed;
	}

	protected synchronized void setConnected(boolean connected) {
		this.connected = connected;
	}

	public synchronized boolean isConnected() {
		return connected;
	}

	protected synchronized void setStarted(boolean started) {
		this.started = started;
	}

	public synchronized boolean isStarted() {
		return started;
	}

	/**
	 * Fetched from the meeting factory service on first use and cached, as the namespace and path
	 * below are; a null result is fetched again on the next call.
	 */
	protected PACService getPacService() {
		if(null == pacService) {
			MeetingFactoryService compApi = (MeetingFactoryService)
			 getSession().getCompApi(MeetingFactoryService.COMP_NAME);
			pacService = compApi.getPacSupport();
		}
		return pacService;
	}

	protected String getResourceNamespace2() {
		if(null == resourceNamespace) {
			MeetingFactoryService compApi = (MeetingFactoryService)
			 getSession().getCompApi(MeetingFactoryService.COMP_NAME);
			resourceNamespace = compApi.getResourceNamespace();
		}
		return resourceNamespace;
	}

	protected String getResourcePath2() {
		if(null == resourcePath) {
			MeetingFactoryService compApi = (MeetingFactoryService)
			 getSession().getCompApi(MeetingFactoryService.COMP_NAME);
			resourcePath = compApi.getResourcePath();
		}
		return resourcePath;
	}

	/**
	 * getSession() is still needed to remove the factory listener, so session is cleared last. A
	 * later start() then fails inside its try and only logs the error.
	 */
	public void dispose() {
		if(null != place) {
			if(null != placeListener) {
				place.removePlaceListener(placeListener);
				placeListener = null;
			}
		}

		if(null != factoryListener) {
			MeetingFactoryComp compApi = (MeetingFactoryComp)
			 getSession().getCompApi(MeetingFactoryService.COMP_NAME);
			if(null != compApi) {
				compApi.removeMeetingFactoryListener(factoryListener);
			}
			factoryListener = null;
		}

		if(null != activity) {
			if(null != activityListener) {
				activity.removeActivityListener(activityListener);
			}
		}

		if(null != placeActivityManager) {
			placeActivityManager.dispose();
			if(null != activityHandler) {
				placeActivityManager.removeListener(activityHandler);
			}
		}

		// Managers are cleared only when onPlaceChanged has created a ResourceOwner; otherwise the
		// table keeps its entries.
		if(null != resourceOwner) {
			Hashtable<Integer, ActivityAttributeManager> table =
			 getResourceTables();
			Enumeration<ActivityAttributeManager> e = table.elements();
			Object entry = null;
			for(int i=0; true == e.hasMoreElements(); ++i) {
				entry = e.nextElement();
				ActivityAttributeManager manager =
				 (ActivityAttributeManager)entry;
				manager.removeListener(resourceOwner);
			}
			table.clear();
		}
		session = null;
	}

	/**
	 * started and event 1 happen only if registration and the conference request succeed. On any
	 * exception the error is logged and isStarted stays false.
	 */
	public synchronized void start() {
		try {
			MeetingFactoryComp compApi = (MeetingFactoryComp)getSession().
			 getCompApi(MeetingFactoryService.COMP_NAME);

			factoryListener = new MeetingFactoryEventHandler(this);
			compApi.addMeetingFactoryListener(factoryListener);
			compApi.requestConferenceForPlace(place);
			setStarted(true);
			fireEvent(new MeetingComponentEvent(1, this));
		} catch (Exception e) {
			log.error("start", e);
		}
	}

	public MeetingComponentImpl(Place place, STSession session) {
		this.session = session;
		this.place = place;
		placeActivityManager = new ModeratorCheck(this.place);
	}

	protected abstract void onConnectionChanged(boolean connected);

	protected abstract void onStateChanged(int state, boolean moderator);

}
