package com.pelrara.sametime.conference;

import com.pelrara.sametime.conference.event.MeetingComponentEvent;
import com.pelrara.sametime.conference.event.MeetingComponentListener;
import com.pelrara.sametime.conference.event.MeetingFactoryAdapter;
import com.pelrara.sametime.conference.event.MeetingFactoryEvent;
import com.pelrara.sametime.conference.event.MeetingFactoryListener;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STExtendedAttribute;
import com.pelrara.sametime.diagnostics.STDiagnostics;
import com.pelrara.sametime.io.STObjectInputStream;
import com.pelrara.sametime.places.Activity;
import com.pelrara.sametime.places.ActivityAdapter;
import com.pelrara.sametime.places.ActivityListener;
import com.pelrara.sametime.places.Place;
import com.pelrara.sametime.places.PlaceAdapter;
import com.pelrara.sametime.places.PlaceEvent;
import com.pelrara.sametime.places.PlaceListener;
import com.pelrara.sametime.places.PlaceMemberEvent;
import com.pelrara.sametime.util.STActivityAttributeManager;
import com.pelrara.sametime.util.STProperties;
import com.pelrara.sametime.util.event.STActivityAttributeManagerAdapter;
import com.pelrara.sametime.util.event.STActivityAttributeManagerEvent;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Logger;

/**
* This abstract class defines a generic meeting component object that can be
* used to build meeting-specific low-level extensions.  A meeting component
* can be thought of as a coordinator for a set of closely related 
* meeting activities.  It is responsible for managing some aspect of the
* meeting runtime environment, such as shared state or connection sharing.
*
* <p>This class is intended to be subclassed by component implementations 
* that expose new APIs to meeting user interface components or to other 
* meeting components.</p>
*
* <p>It may be necessary in some design situations for developers to override 
* the <tt>getActivityAttributeManager()</tt> method and provide a custom 
* {@link com.pelrara.sametime.util.STActivityAttributeManager AttributeManager} 
* object for activities.  For example, if a component requires more 
* information about an activity than mere availability, it can use the 
* information available in the AttributeManager to extract additional 
* relevant information from the activity.</p>
*
*
* @hidden
*/


abstract public class MeetingComponentImpl implements MeetingComponent {
    /**
     * Shared by all instances, and all output is tagged with the class name.
     */
    private static STDiagnostics Diagnostics = STDiagnostics.createDiagnostics ("MeetingComponentImpl");

    /**
    * A bitmap constant used by component implementations to identify
    * the need for T.120 resources. 
    *
    */
    public static final int T120_RESOURCES = 1;

    private Vector Listener_List = null;
    private Vector Activity_List = null; 
    private Hashtable Conference_Resource_Table = null;
    private Hashtable Attribute_Manager_Table = null;
    private STConference Conference = null;
    private Place Conference_Place = null;
    private PlaceListener Place_Handler = null;
    private MeetingFactoryListener Meeting_Factory_Handler = null;
    private STSession Session = null;
    private AttributeManagerHandler Attribute_Handler = null;
    private boolean Started = false;
    /**
     * Connected and Connection_Failure are set but never cleared here, so a replay reports
     * whichever was reached.
     */
    private boolean Connected = false;
    private boolean Connection_Failure = false;
    private String Resource_Path = null;
    private String Resource_Namespace = null;
    private Object Applet_Instance = null;
    private Hashtable Activity_Version_Table = null;
    private ActivityListener Activity_Listener = null;
    /**
     * Set by each connectActivity call, so it refers to the last activity connected.
     */
    private Activity Activity = null;

    /**
    * A Logger class for logging information about
    * MeetingComonent events.
    *
    */

    private Logger logger = Logger.getLogger(MeetingComponentImpl.class.getName());

    /**
    * Initializes a new MeetingComponentImpl object for the specified
    * meeting place and session.
    */


    public MeetingComponentImpl(Place place, STSession sess) {
        // Only stores the arguments. Nothing is registered until start() is called.
        Session = sess;
        Conference_Place = place;
    }

    /**
    * This method is called to start the component, and OVERRIDES should
    * call super.start().
    */

    synchronized public void start() {
        MeetingFactoryComp comp = null;

	// Any failure is only logged. The started flag and event 1 are then never set or fired.
	try {
            comp = (MeetingFactoryComp)getSession().getCompApi(MeetingFactoryService.COMP_NAME);
            Meeting_Factory_Handler = new MeetingFactoryHandler();
            // The listener is registered before the conference is requested so that a
            // meetingJoined notification sent during the request is not missed.
            comp.addMeetingFactoryListener(Meeting_Factory_Handler);
            comp.requestConferenceForPlace(Conference_Place);
            // The started flag is set before event 1, so a listener added from inside event
            // delivery sees isStarted() as true.
            setStarted(true);
            fireEvent(new MeetingComponentEvent(1, this));
	} catch (Exception ex) {
            Diagnostics.exceptionOutput("start", ex);
	}
    }

    /**
    * This method is called to stop the component, and OVERRIDES should
    * call super.stop() to complete the operation.  
    */

    public void stop() {
        MeetingFactoryComp comp = null;

	if ((Conference_Place != null) && (Place_Handler != null)) {
            Conference_Place.removePlaceListener(Place_Handler);
            Place_Handler = null;
	}
	if (Meeting_Factory_Handler != null) {
            // The factory is looked up again here. If it can no longer be found, the handler
            // reference is still dropped.
            comp = (MeetingFactoryComp)getSession().getCompApi(MeetingFactoryService.COMP_NAME);
            if (comp != null) {
                comp.removeMeetingFactoryListener(Meeting_Factory_Handler);
            }
            Meeting_Factory_Handler = null;
	}
        // Activity and Activity_Listener hold only the most recently connected activity.
        if ((Activity != null) && (Activity_Listener != null)) {
            Activity.removeActivityListener(Activity_Listener);
        }
	// The handler exists only once this component's place was processed. Every manager still in
	// the table is detached and the table emptied.
	if (Attribute_Handler != null) {
            Hashtable table = getActivityAttributeManagerTable();
            Enumeration enm = null;
            STActivityAttributeManager manager = null;

            for (enm = table.elements(); enm.hasMoreElements(); ) {
                manager = (STActivityAttributeManager)enm.nextElement();
                manager.removeActivityAttributeManagerListener(Attribute_Handler);
            }
            table.clear();
	}
	// The session is cleared last because the steps above still look up the factory through it.
	// After stop(), the lazy getters that have not cached a value will fail on the null session.
	Session = null;
    }

    /**
    * Returns the resource path provided by the MeetingFactoryService.
    */

    protected String getResourcePath() {
        MeetingFactoryService serv = null;
        
        // The value is cached after the first lookup. A null result is fetched again on the next
        // call.
        if (Resource_Path == null) {
            serv = (MeetingFactoryService)getSession().getCompApi(MeetingFactoryService.COMP_NAME);
            Resource_Path = serv.getResourcePath();
        }
        return Resource_Path;
    }

    protected String getResourceNamespace() {
        MeetingFactoryService serv = null;
        
        if (Resource_Namespace == null) {
            serv = (MeetingFactoryService)getSession().getCompApi(MeetingFactoryService.COMP_NAME);
            Resource_Namespace = serv.getResourceNamespace();
        }
        return Resource_Namespace;
    }

    protected Object getAppletInstance() {
        if (Applet_Instance == null) {
            Applet_Instance = ((MeetingFactoryService)(getSession().getCompApi(MeetingFactoryService.COMP_NAME))).getAppletInstance();
        }
        return Applet_Instance;
    }


    /**
    * Returns true of this component has been started.
    *
    *
    */

    synchronized public boolean isStarted() {
	return Started;
    }

    /**
    * Sets the 'started' flag for this component.
    *
    *
    */

    synchronized protected void setStarted(boolean started) {
	Started = started;
    }

    /**
    * Returns true of this component is connected to at least one
    * meeting activity.
    *
    *
    */

    synchronized public boolean isConnected() {
        return Connected;
    }

    /**
    * Sets the 'connected' flag for this component .
    *
    *
    */

    synchronized protected void setConnected(boolean connected) {
        Connected = connected;
    }

    /**
    * Returns true if connecting this component to a meeting
    * activity has failed.
    *
    *
    */

    synchronized protected boolean isConnectionFailure() {
        return Connection_Failure;
    }

    /**
    * Sets the 'connection_failure' flag for this component .
    *
    *
    */

    synchronized protected void setConnectionFailure(boolean failure) {
        Connection_Failure = failure;
    }

    /**
    * Returns the associated STSession object.
    *
    *
    *
    * @hidden
    */

    public STSession getSession() {
        return Session;
    }

    /**
    * Returns the meeting Place with which this component is associated.
    *
    *
    */

    public Place getPlace() {
        return Conference_Place;
    }

    /**
    * This method is called once this component has created and is ready 
    * to connect to an activity at the meeting Place.  Subclasses MUST
    * override this method to establish a connection to the specified meeting 
    * activity and throw an exception if the connection fails.
    *
    *
    */

    abstract protected void connect(Activity act, STConference conf) throws Exception;

    /**
    * Processes a discovered {@link com.pelrara.sametime.places.Place Place} object. 
    * If it is this component's place, the conference for the place is retrieved
    * and the component starts listening for activities added to the place.
    *
    *
    *
    */

    protected void processPlace(Place place) {
	// Notifications for other places are ignored. Only the component's own place gets a conference
	// and listeners.
	if (place.equals(Conference_Place)) {
	    MeetingFactoryComp comp = (MeetingFactoryComp)getSession().getCompApi(MeetingFactoryService.COMP_NAME);
	    Conference = comp.getConferenceForPlace (Conference_Place);
	    // The attribute handler must exist before the place listener is registered, because
	    // activityAdded hands it to each attribute manager right away.
	    Attribute_Handler = new AttributeManagerHandler ();
            Place_Handler = new PlaceHandler();
	    Conference_Place.addPlaceListener (Place_Handler);
	}
    }

    /**
    * Connects this component to the specified activity by calling
    * connect() and fires a connected or connection-failed event.
    * This is designed as an overriddable method.
    * <p>
    *    @hidden
    */

    protected void connectActivity(Activity act, STConference conf) {
        MeetingComponentEvent event = null;

        try {
            // The activity and its listener are recorded before connect() runs. Attribute changes
            // arriving during connect are then handled, and stop() can still detach the listener
            // after a failed connect.
            Activity = act;
            Activity_Listener = new ActivityHandler();
            act.addActivityListener(Activity_Listener);
            // connect() receives the conference looked up in processPlace.
            connect(act, Conference);
            setConnected(true);
            event = new MeetingComponentEvent(2, this);
        } catch (Exception ex) {
            Diagnostics.exceptionOutput("activityAdded", ex);
            setConnectionFailure(true);
            event = new MeetingComponentEvent(3, this);
        }
        // Exactly one of event 2 (connected) or event 3 (connection failed) is fired per call.
        fireEvent(event);
    }

    /**
    * Processes an added Place activity and determines whether
    * the activity is of interest to this meeting component.
    * If so, the attribute manager for the activity type is started
    * to retrieve the activity's attributes.
    *
    * <p>
    *    @hidden
    */

    synchronized protected void processActivityAddedEvent(Activity activity) {
        Vector list = getActivityList();
        int type = activity.getActivityType();
        STActivityAttributeManager manager = null;
        
        if (list.contains(new Integer(type))) {
	    Diagnostics.notifyOutput("activity: " + activity);
            // Each interested type is consumed by the first activity of that type, so later
            // activities of the same type are ignored unless addActivityType was called for it
            // more than once. Vector equality uses Integer.equals, so a fresh Integer matches by
            // value.
            list.removeElement(new Integer(type));
            manager = getActivityAttributeManager(type);
            // The shared handler is attached before start(), so a completion reported during
            // start() is not lost. Attribute IDs requested earlier through
            // addRequiredActivityAttributeId stay on this same per-type manager.
            manager.addActivityAttributeManagerListener(Attribute_Handler);
            manager.start(activity);
        }
    }

    /**
    * This method is used to express interest in a particular activity 
    *     type, given the type as an integer.  The component implementation
    *     calls this method to express interest in a particular activity
    *     type, expressed as an integer of the type defined by the activity.
    *
    *
    */

    protected void addActivityType(int type) {
        // Must be called before the matching activity is added to the place, since each addition
        // is checked against this list once.
        getActivityList().addElement(new Integer(type));
    }

    /**
    * This method is used to store the current version of an activity
    * that's indicated by a component.  Components should call this
    * method whenever an activity's version changes or the activity's
    * version is first determined.
    *
    *
    *
    */

    protected void setActivityVersion(Activity act, String version) {
        // A second call for the same activity replaces its version. Event 4 is fired on every
        // call, even if the version is unchanged.
        getActivityVersionTable().put(act, version);
        fireEvent(new MeetingComponentEvent(4,
                                            this, act.getActivityType(), version));
    }

    /**
    * This method returns a specific activity attribute associated with
    * a particular meeting activity.  The attributes of interest to
    * this component must first be requested from the component's 
    * AttributeManager by calling the <tt>addRequiredAttributeId()</tt> 
    * method before the activity is placed in service.  This method 
    * will the attribute of interest upon the completion of the 
    * AttributeManager's workflow.
    *
    *
    *
    *
    */

    protected STExtendedAttribute getActivityAttribute(int activity_type, int attribute_id) {
        // If no manager is registered for the type, this creates an empty one, which returns no
        // attribute.
        return getActivityAttributeManager(activity_type).getAttribute(attribute_id);
    }

    /**
    * This method adds a required attribute ID for a particular
    * activity.  Implementers of meeting components call this method
    * to indicate the specific scope
    * of attributes to be retrieved by the AttributeManager for a
    * particular activity when it become available in the meeting.
    *
    *
    *
    */

    protected void addRequiredActivityAttributeId(int activity_type, int attributeId) {
        getActivityAttributeManager(activity_type).addRequiredAttributeId(attributeId);
    }

    /**
    * Returns an STActivityAttributeManager associated with an activity type,
    * creating one if none exists yet.  Components can override this method
    * and return an AttributeManager of their choice for the activity type.
    *
    *
    */

    protected STActivityAttributeManager getActivityAttributeManager(int type) {
        Hashtable table = getActivityAttributeManagerTable();
        Integer key = new Integer(type);
        STActivityAttributeManager manager = (STActivityAttributeManager)table.get(key);

        // One manager per activity type. It is created on first use and reused until removed.
        if (manager == null) {
            manager = new STActivityAttributeManager();
            table.put(key, manager);
        }
        return manager;
    }

    /**
    * Removes an AttributeManager from the list of managers in use.
    *
    *
    */

    protected void removeActivityAttributeManager(STActivityAttributeManager manager) {
        if (manager != null) {
            Hashtable table = getActivityAttributeManagerTable();
            // The manager is stopped before removal and is keyed by its activity's type. It must
            // therefore already have been started with an activity.
            manager.stop();
            table.remove(new Integer(manager.getActivity().getActivityType()));
        }
    }

    /**
    * Returns the table of AttributeManagers in use by this component,
    * keyed by activity type.
    */

    synchronized protected Hashtable getActivityAttributeManagerTable() {
        if (Attribute_Manager_Table == null) {
            Attribute_Manager_Table = new Hashtable();
        }
        return Attribute_Manager_Table;
    }

    /**
    * Returns the list of the activity types that this 
    * component is interested in.
    *
    */

    synchronized protected Vector getActivityList() {
        if (Activity_List == null) {
            Activity_List = new Vector();
        }
        return Activity_List;
    }

    /**
    * Returns the hashtable that contains the activity version indicated by 
    * a component.
    *
    */

    synchronized protected Hashtable getActivityVersionTable() {
        if (Activity_Version_Table == null) {
            Activity_Version_Table = new Hashtable();
        }
        return Activity_Version_Table;
    }

    /**
    * Returns the hashtable that contains a set of configuration 
    * resources for each activity that has been loaded.
    *
    */

    synchronized protected Hashtable getConferenceResourceTable() {
        if (Conference_Resource_Table == null) {
            Conference_Resource_Table = new Hashtable();
        }
        return Conference_Resource_Table;
    }

    /**
    *  Returns the configuration resources that have been loaded from a 
    * specified activity.  The configuration resources are stored as an
    * STProperties object.  
    *
    *
    *
    */

    synchronized protected STProperties getConferenceResources(Activity act) {
        Hashtable table = getConferenceResourceTable();
        STProperties props = (STProperties)table.get(act);

        // An empty STProperties is created and stored on first lookup, so callers never receive
        // null.
        if (props == null) {
            props = new STProperties();
            table.put(act, props);
        }
        return props;
    }

    /**
    * Sets the configuration resources that have been loaded from a 
    * specified activity.  The configuration resources are stored in
    * an STProperties object that's associated with the activity.
    *
    * <p><b>Note:</b>This is generally called to override
    * properties which have been set by default, or to set properties
    * if the default values were not provided.</p>
    *
    *
    *
    */

    protected void setConferenceResources(Activity act, STProperties props) {
        getConferenceResourceTable().put(act, props);
    }

    /**
    * This method obtains resource information from a specified
    * AttributeManager and stores it in a hashtable for later
    * use.  Attribute resource information is stored as an STProperty
    * object that is serialized as part of an activity attribute.
    * Subclasses can retrieve that information using the 
    * {@link #getConferenceResources(Activity act) getConferenceResources(Activity)} method.
    * 
    *
    *
    */

    protected void buildResourceTable(STActivityAttributeManager manager) {
        // The attribute ID reuses the T120_RESOURCES constant, 1. If the attribute is absent,
        // nothing is stored and getConferenceResources later yields an empty STProperties.
        STExtendedAttribute attribute = manager.getAttribute(MeetingComponentImpl.T120_RESOURCES);
        STProperties props = null;

        if (attribute != null) {
            try {
                ByteArrayInputStream byte_stream = new ByteArrayInputStream(attribute.getValue());
                STObjectInputStream stream = new STObjectInputStream(byte_stream);
                props = (STProperties)stream.readObject();
                // This replaces any STProperties previously stored for the activity, including an
                // empty one created by getConferenceResources.
                setConferenceResources(manager.getActivity(), props);
            } catch (IOException ex) {
                Diagnostics.exceptionOutput("buildResourceTable", ex);
            }
        }
    }

    /**
    * This method is called whenever an activity attribute
    * associated with an activity in the meeting has changed.
    * Overrides of this method should determine that the attribute
    * is of interest to the component, and then indicate any new
    * available version or delete existing attributes.
    * <p>
    * @hidden
    */

    protected void processActivityAttributeChangedEvent(PlaceMemberEvent event) {
        // attribute key 5 carries the activity version
        if (event.getAttributeKey() == 5) {
            setActivityVersion((Activity)event.getSource(), event.getAttribute().getString());
        }
    }

    /**
     * Place attribute changes are ignored unless a subclass overrides this hook.
     */
    protected void processPlaceAttributeChangedEvent(PlaceMemberEvent event) {
    }


    /**
    * Register a {@link com.pelrara.sametime.conference.event.MeetingComponentListener MeetingComponentListener} for 
    * {@link com.pelrara.sametime.conference.event.MeetingComponentEvent MeetingComponentEvents} that 
    * originate from this component.
    *
    *
    */

    synchronized public void addMeetingComponentListener(MeetingComponentListener listener) {
        Hashtable table = null;
        Enumeration enm = null;
        Activity activity = null;

        getListenerList().addElement(listener);
        if (isStarted()) {
            // Replays the current state to a late listener in the same order live events are
            // fired: 1 for started, then 2 (connected) or 3 (connection failed), then one 4 per
            // recorded activity version. Because start() and this method both lock this object, a
            // listener gets event 1 either live or by replay, never both.
            new MeetingComponentEvent(1, this).deliver(listener);
            if (isConnected()) {
                new MeetingComponentEvent(2, this).deliver(listener);
            } else if (isConnectionFailure()) {
                new MeetingComponentEvent(3, this).deliver(listener);
            }
            table = getActivityVersionTable();
            // Hashtable key order is unspecified, so replayed version events may arrive in any
            // order.
            if (table.size() > 0) {
		for (enm = table.keys(); enm.hasMoreElements(); ) {
                    activity = (Activity)enm.nextElement();
                    new MeetingComponentEvent(4, this,
                                              activity.getActivityType(), (String)table.get(activity)).deliver(listener);
                }
            }
        }
    }

    /**
    * Removes a specified {@link com.pelrara.sametime.conference.event.MeetingComponentListener MeetingComponentListener} from this component.
    *
    *
    */

    synchronized public void removeMeetingComponentListener(MeetingComponentListener listener) {
        getListenerList().removeElement(listener);
    }

    /**
    * Delivers a specified {@link com.pelrara.sametime.conference.event.MeetingComponentEvent MeetingComponentEvent} 
    * to the registered MeetingComponentListeners.
    *
    *
    *
    */

    protected void fireEvent(MeetingComponentEvent event) {
        Enumeration enm = null;

        // Delivers from a snapshot of the listener list, so listeners may add or remove listeners
        // during delivery. Listeners added during delivery do not see this event.
        for (enm = ((Vector)getListenerList().clone()).elements(); enm.hasMoreElements(); ) {
            event.deliver((MeetingComponentListener)(enm.nextElement()));
        }
    }

    /**
     * Created lazily, and guarded by this object's lock.
     */
    synchronized protected Vector getListenerList() {
        if (Listener_List == null) {
            Listener_List = new Vector();
        }
        return Listener_List;
    }



    /**
    * Handles events of interest that relate to the enclosing
    * class's use of the
    * {@link com.pelrara.sametime.conference.MeetingFactoryService MeetingFactoryService}.
    * <p><b>Note:</b> An MeetingComponentImpl instance
    * registers this listener to receive notification once
    * a meeting Place is available.  Class users should
    * not explicitly add/remove this listener using
    * MeetingFactoryService methods.</p>
    */

    class MeetingFactoryHandler extends MeetingFactoryAdapter {

	public void meetingJoined(MeetingFactoryEvent evt) {
            logger.info("meetingJoined");
            // Hands the joined place on to processPlace, which ignores any place other than this
            // component's own.
            processPlace(evt.getPlace());
        }
    }

    /**
    * Handles events of interest that relate to the enclosing
    * class's use of the
    * {@link com.pelrara.sametime.util.STActivityAttributeManager STActivityAttributeManager}.
    * <p><b>Note:</b> The MeetingComponent instance
    * registers this listener to receive notification of newly available activity attributes.
    * Class users should not explicitly add/remove this listener using
    * STActivityAttributeManager methods.</p>
    */

    class AttributeManagerHandler extends STActivityAttributeManagerAdapter {
        public void attributesCompleted(STActivityAttributeManagerEvent event) {
            logger.info("attributesCompleted");
            STActivityAttributeManager manager = (STActivityAttributeManager)event.getSource();

            // Resources are parsed before connecting, so connect() can read them through
            // getConferenceResources. The manager is stopped and dropped from the table only after
            // the connect attempt.
            buildResourceTable(manager);
            connectActivity(manager.getActivity(), Conference);
            removeActivityAttributeManager(manager);
        }
    }

    /**
    * Handles events of interest that relate to the MeetingComponent's status within
    * the enclosing class's {@link com.pelrara.sametime.places.Place Place}. 
    * <p><b>Note:</b>The MeetingComponent instance
    * registers this listener to receive notification of newly available activities.
    * Class users should not explicitly add/remove this listener as a place listener.</p>
    */

    class PlaceHandler extends PlaceAdapter {

        /**
        * Notification that a specified activity has been added to the enclosing 
        * MeetingComponent instance's Place.  
        */

        public void activityAdded(PlaceEvent evt) {
            logger.info("activityAdded");
            // Filters out activity notifications for any place other than this component's own
            // place.
            if (getPlace().equals(evt.getPlace())) {
		processActivityAddedEvent(evt.getActivity());
            }
        }

        public void attributeChanged(PlaceMemberEvent event) {
            logger.info("attributeChanged");
            // Place-level attribute changes go to a hook that does nothing unless overridden.
            processPlaceAttributeChangedEvent(event);
        }
    }

    /**
    * Handles events of interest that relate to the enclosing MeetingComponent's
    * Activity
    * <p><b>Note:</b>The MeetingComponent instance
    * registers this listener to receive notification of activity
    * attribute changes.
    * Class users should not explicitly add/remove this listener via Activity methods.</p>
    */

    class ActivityHandler extends ActivityAdapter {
        public void attributeChanged(PlaceMemberEvent event) {
            logger.info("attributeChanged");
            // Activity attribute changes go to processActivityAttributeChangedEvent, which by
            // default records a version only for attribute key 5.
            processActivityAttributeChangedEvent(event);
        }
    }
}
