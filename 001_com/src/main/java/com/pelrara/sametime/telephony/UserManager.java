package com.pelrara.sametime.telephony;

import com.ibm.telephony.conferencing.Conference;
import com.ibm.telephony.conferencing.Property;
import com.ibm.telephony.conferencing.User;
import com.ibm.telephony.conferencing.event.ConferenceAdapter;
import com.ibm.telephony.conferencing.event.ConferenceEvent;
import com.ibm.telephony.conferencing.event.ConferenceListener;
import com.ibm.telephony.conferencing.event.PropertyContainerAdapter;
import com.ibm.telephony.conferencing.event.PropertyContainerEvent;
import com.ibm.telephony.conferencing.spi.DefaultConference;
import com.ibm.telephony.conferencing.util.CommandDispatcher;
import com.ibm.telephony.conferencing.util.ThreadSwitcher;
import com.pelrara.sametime.placessa.Place;
import com.pelrara.sametime.placessa.PlaceAdapter;
import com.pelrara.sametime.placessa.PlaceEvent;
import com.pelrara.sametime.placessa.PlaceMemberEvent;
import com.pelrara.sametime.placessa.UserInPlace;
import com.pelrara.sametime.placessa.UserInPlaceAdapter;
import com.pelrara.sametime.telephony.sipfocus.ConferenceManager;

import commonj.timers.Timer;
import commonj.timers.TimerListener;
import commonj.timers.TimerManager;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Mirrors conference users, place users and place sections into UserBinding objects. Conference,
 * section and user-in-place callbacks are routed through the ThreadSwitcher proxy, so the bound
 * processing runs on the command dispatcher rather than on the notifying thread.
 */
public class UserManager implements UserManagerProxy, TimerListener {


	/**
	 * Forwards registration events through the proxy so binding updates are queued on the
	 * dispatcher in arrival order, not run on the conference event thread.
	 */
	class ConferenceHandler extends ConferenceAdapter {
		public void userRegistered(ConferenceEvent e) {			
			getProxy().processUserRegistered(e.getUser());
		}

		public void userUnregistered(ConferenceEvent e) {
			getProxy().processUserUnregistered(e.getUser());
		}
	}
	
		
	/**
	 * The event source is cast to User, so this handler must only be attached to conference User
	 * objects, as bindUser does.
	 */
	class UserPropertyHandler extends PropertyContainerAdapter {
		public void propertyChanged(PropertyContainerEvent e) {
			getProxy().processUserPropertyChanged((User)e.getSource(), e.getProperty());
		}
	}
			
	/**
	 * Each section gets the shared sectionHandler at most once; sectionList guards against adding
	 * a second listener when a section is announced again.
	 */
	class PlaceSectionHandler extends PlaceAdapter {
		public void sectionAdded(PlaceEvent e) {
			diagnostics.fine("Section added " + e.getSection());
			if (!sectionList.contains(e.getSection())) {
				diagnostics.fine("Adding listener to " + e.getSection());
				e.getSection().addSectionListener(sectionHandler);
				sectionList.add(e.getSection());
			} 
			else {
				diagnostics.fine("Already know about section " + e.getSection());
			}
		}
	}
	
	/**
	 * Attribute changes from place users are forwarded through the proxy so they are serialized
	 * with conference events.
	 */
	class PlaceUserHandler extends UserInPlaceAdapter {
		public void attributeChanged(PlaceMemberEvent e) {
			getProxy().processAttributeChanged(e);
		}
		public void attributeRemoved(PlaceMemberEvent e) {
			getProxy().processAttributeRemoved(e);
		}
	}
	
	private static Logger diagnostics = Logger.getLogger(UserManager.class
			.getName());

	private static final Logger conferenceLogger = Logger.getLogger("TelephonyConferencing");
	private static final String CNAME = "UserManager";
	
	/**
	 * The timer fires every 30 seconds; 30 * 1000 = 30000 ms.
	 */
	private static final long TIMER_INTERVAL = 30*1000L; // 30 Seconds
	/**
	 * 12 * 30 = 360, held as an int and meant to be read against the elapsed-seconds counter.
	 */
	private static final int INACTIVE_CLEANUP_INTERVAL = 12*30; // 12  times 30 seconds 
	
	private static final String AUTO_ANSWER = "http://www.example.com/us.ringtone.beep,info=alert-autoanswer";

	public static final String MESSAGES = "com.pelrara.sametime.telephony.strings.messages";
	
	private static final String MESSAGE_PARTICIPANT_LIMIT_EXCEEDED = "participantLimitExceeded";
		
	/**
	 * Property names listed here as a shared constant of the class.
	 */
	private static final String[] CONFERENCE_PROPERTIES_TO_COPY = {
		"com.ibm.telephony.conferencing.property.Muted",
		"com.ibm.telephony.conferencing.property.MutedVideo",
		"com.ibm.telephony.conferencing.property.VideoLayoutArrangement",
		"com.ibm.telephony.conferencing.property.Locked"
	};
	
	private static final String WEB_AV_CLIENT_PREFIX = "WebAVClient";
	/**
	 * User names with this prefix are treated as external users.
	 */
	public static final String  EXTERNAL_USER_PREFIX = "$xn$";	
	
	public static final String TEL_SCHEME = "tel";
	/**
	 * With TEL_SCHEME "tel" this yields "tel:".
	 */
	public static final String TEL_URI_PREFIX = TEL_SCHEME + ":";
						
	/**
	 * Static, so one service manager is shared by every UserManager instance.
	 */
	private static IConferenceServiceManager s_serviceManager = null;
	
	/**
	 * Format for time
	 */
	private static DateFormat s_timeFormat = new SimpleDateFormat("kk:mm:ss");

	/**
	 * Dispatcher for posting and processing asynchronous commands serially.
	 */
	private CommandDispatcher commandDispatcher = null;

	/**
	 * Proxy execute commands asynchronously.
	 */
	private UserManagerProxy proxy = null;

	/**
	 * The Conference associated with this UserManager.
	 */
	private Conference conference = null;

	/**
	 * ConferenceHandler instance responding to Conference events.
	 */
	private ConferenceListener conferenceHandler = new ConferenceHandler();

	/**
	 * UserPropertyHandler instance responding to property change of the
	 * Users
	 */
	private UserPropertyHandler userPropertyHandler = new UserPropertyHandler();
	
	/**
	 * Place associated with this manager.
	 */
	private Place place = null;

	/**
	 * Created in the constructor rather than here, immediately before it is registered on the
	 * place.
	 */
	private PlaceSectionHandler placeSectionHandler = null;
	
	private SectionHandler sectionHandler = new SectionHandler();
	
	private PlaceUserHandler placeUserHandler = new PlaceUserHandler();	
	
	/**
	 * Sections that already carry sectionHandler; only touched from PlaceSectionHandler.
	 */
	private List sectionList = new ArrayList();
	
	/**
	 * List of UserBinding objects associated with this UserManager.
	 */
	private List userList = new ArrayList();

	/**
	 * Mapping of memberId with UserBinding objects.
	 */
	private Map userBindingsByMemberId = new HashMap();
	
	/**
	 * Mapping of conference User with UserBinding objects.
	 */	
	private Map userBindingMap = new HashMap();
	
	/**
	 * Mapping of userName with UserBinding objects.
	 */	
	private Map userBindingsByName = new HashMap();
	
	/**
	 * Mapping of placeUser name with UserInPlace objects.
	 */
	private Map placeUsersByName = new HashMap();
	
	/**
	 * Mapping of pending external users
	 */
	private Map pendingExternalUsers = new HashMap();	
	
	/**
	 * The ExternalConference used for external users
	 */
	private ExternalConference externalConference = null;
	
	/**
	 * Pin manager
	 */
	private PinManager pinManager = new PinManager();
		
        /**
         * Cache of message bundles, keyed by a String.
         */
        private Map<String, ResourceBundle> messageBundleMap = new HashMap<String, ResourceBundle>();	        
	
	/**
	 * Pending delayed register-and-dial requests
	 */
	private ArrayList<DelayedRegisterAndDial> delayedRegisterAndDialList = new ArrayList<DelayedRegisterAndDial>();
        
	/**
	 * Lock for promoting participants
	 */
	private Object promotionLock = new Object();
	
	/**
	 * The number of users currently being promoted.
	 */
	int promotionCount = 0;
	
	/**
	 * The total number of UserInPlace objects associated with the associated Place.
	 */
	private int placeUserCount = 0;
	
	/**
	 * Guards placeUserCount, which may be read from threads other than the dispatcher.
	 */
	private Object placeUserCountLock = new Object();
	
	/**
	 * userBindingsByName is the only map written under a lock; userList and the other maps are
	 * updated without one.
	 */
	private Object userBindingsByNameLock = new Object();

	/**
	 * Timer used to run timed tasks (cleanup tasks etc) in the conference
	 */
	private Timer timer;
	
	/**
	 *  used by timer implementation to keep track if have been any place users seen yet
	 */
	private int secondsWithNoPlaceUsers = 0;
	
	/**
	 *  Whether the conference is SIP enabled
	 */
	private boolean sipEnabled = false;


	/**
	 * place must be non-null: its name is used for logging and it receives the section listener.
	 * If the timer manager is missing, no periodic timer is scheduled; if scheduling throws, the
	 * error is logged and construction still completes with no timer.
	 */
	public UserManager(Place place, CommandDispatcher cdisp) {
		if (diagnostics.isLoggable(Level.FINE))
			diagnostics.logp(Level.FINE, CNAME, "constructor",
					"Creating UserManager for " + place.getName());
		this.place = place;
		this.commandDispatcher = cdisp;
		// The proxy exposes only the UserManagerProxy interface, so only those methods are
		// switched onto the dispatcher thread.
		Class[] classes = new Class[] { UserManagerProxy.class };
		this.proxy = (UserManagerProxy) (new ThreadSwitcher(this, classes,
				commandDispatcher)).getProxy();

		this.placeSectionHandler = new PlaceSectionHandler();
		place.addPlaceListener(this.placeSectionHandler);
		
		try {
			TimerManager timerManager = ConferenceManager.getInstance().getTimerManager();
			if (timerManager != null) {
				// First run after one interval, then repeating every TIMER_INTERVAL ms.
				this.timer = timerManager.schedule(this, TIMER_INTERVAL, TIMER_INTERVAL);
			}
		} catch (Exception e) {
			diagnostics.logp(Level.SEVERE, CNAME, "constructor", e.getMessage(), e);
		}

	}
	
	/**
	 * Replaces the shared manager for all instances.
	 */
	protected static void setServiceManager(IConferenceServiceManager manager) {
		s_serviceManager = manager;
	}
	
	public int getPlaceUserCount() {
		return placeUserCount;
	}
	
	/**
	 * Returns false for a null user and for a user with no binding in userBindingMap.
	 */
	public boolean isExternalUser(User user) {
		boolean isExternal = false;
            if(user != null){
		UserBinding userBinding = (UserBinding)userBindingMap.get(user);
		if (userBinding != null) {
			isExternal = userBinding.isExternal();
		}
            }
		return isExternal;
	}
	
	protected void setExternalConference(ExternalConference externalConference) {
		this.externalConference = externalConference;
	}

	/**
	 * Bind this UserManager with the conference, e.g. see user registration notification
	 * and user property changes 
	 */
	public void bindConference(final Conference conference) {
		if (diagnostics.isLoggable(Level.FINE)) {
			diagnostics.logp(Level.FINE, CNAME, "bindConference",
					"bindConference " + conference);
			conferenceLogger.logp(Level.FINE,  CNAME, "bindConference",
					"bindConference " + conference,
					ConferenceLog.formatArg(this.place.getName()));
		}

		// The conference must be set before isSipEnabledConference is called and before the
		// listener is attached.
		setConference(conference);

		// note if this conference is SIP enabled
		sipEnabled = isSipEnabledConference();
		
		if (diagnostics.isLoggable(Level.FINE)) {
				diagnostics.logp(Level.FINE, CNAME, "bindConference",
						"bindConference, conference is SIP enabled is " + sipEnabled );
				conferenceLogger.logp(Level.FINE,  CNAME, "bindConference",
						"bindConference, conference is SIP enabled is " + sipEnabled,
						ConferenceLog.formatArg(this.place.getName()));
			}
			
		// listen for conference events
		conference.addConferenceListener(this.conferenceHandler);
		
		if (diagnostics.isLoggable(Level.FINEST)) {
			diagnostics.logp(Level.FINEST, CNAME, "bindConference",
					"bindConference calling registerCurrentUsers");
			conferenceLogger.logp(Level.FINEST,  CNAME, "bindConference",
					"bindConference calling registerCurrentUsers",
					ConferenceLog.formatArg(this.place.getName()));
		}
		// other users may already have been registered
		registerCurrentUsers();
		if (diagnostics.isLoggable(Level.FINEST)) {
			diagnostics.logp(Level.FINEST, CNAME, "bindConference",
					"bindConference done calling registerCurrentUsers");
			conferenceLogger.logp(Level.FINEST,  CNAME, "bindConference",
					"bindConference done calling registerCurrentUsers",
					ConferenceLog.formatArg(this.place.getName()));
		}
	}

	/**
	 * Unbind this UserManager with the conference. Not interested in user registration
	 * or property changes anymore.
	 */
	public void unbindConference() {
		if (diagnostics.isLoggable(Level.FINE)) {
			diagnostics.logp(Level.FINE, CNAME, "unbindConference",
					"unbindConference " + getConference());
			conferenceLogger.logp(Level.FINE,  CNAME, "unbindConference",
					"unbindConference " + getConference(),
					ConferenceLog.formatArg(this.place.getName()));
		}
		
		// Safe to call when no conference is bound; the timer is cancelled either way.
		if (getConference() != null) {
			Conference conference = getConference();
			
			if (conference instanceof DefaultConference) {
				DefaultConference defaultConference = (DefaultConference) conference;
				defaultConference.logConferenceSummary();
			}
			
			// Stop receiving events before tearing down bindings so no registration arrives
			// mid-cleanup.
			conference.removeConferenceListener(this.conferenceHandler);
			unbindCurrentUsers();
			setConference(null);
		}
		if (this.timer != null) {
			this.timer.cancel();
			this.timer = null;
		}
	}

	public void setConferenceAvailable(boolean available) {
		if (diagnostics.isLoggable(Level.FINE)) {
			diagnostics.logp(Level.FINE, CNAME, "setConferenceAvailable",
					"Conference available " + available);
			conferenceLogger.logp(Level.FINE,  CNAME, "setConferenceAvailable",
					"Conference available " + available,
					ConferenceLog.formatArg(this.place.getName()));
		}
	}

	/**
	 * user is dereferenced in the FINE log and after the null check, so a null user throws once
	 * logging or binding is reached. The role is taken from an existing binding of the same name,
	 * then the User, then the participant role; a name equal to the conference owner always
	 * overrides it with the moderator role.
	 */
	public void processUserRegistered(User user) {
		if (diagnostics.isLoggable(Level.FINE)) {
			diagnostics.logp(Level.FINE, CNAME, "processUserRegistered",
					"User registered " + user + " with name " + user.getName() + " in Conference "
							+ (conference != null ? conference : "null") + " with ID "
							+ (conference != null ? conference.getId() : "?")
							+ "with Role :" + user.getRole());
			conferenceLogger.logp(Level.FINE,  CNAME, "processUserRegistered",
					"User registered " + user + " with name " + user.getName() + " in Conference "
							+ (conference != null ? conference : "null") + " with ID "
							+ (conference != null ? conference.getId() : "?")
							+ "with Role :" + user.getRole(),
					ConferenceLog.formatArg(this.place.getName()));
		}
		
		String userRole = null;
		if (null != user){
		
                diagnostics.logp(Level.FINEST, CNAME, "processUserRegistered",
						"User is NOT NULL");
		UserBinding userBinding = getUserBindingForName(user.getName());
		if (null != userBinding){
                       diagnostics.logp(Level.FINEST, CNAME, "processUserRegistered",
						"userBinding is NOT NULL");
		userRole = userBinding.getRole();
		}else{
                       diagnostics.logp(Level.FINEST, CNAME, "processUserRegistered",
						"userBinding is NULL");
		userRole = user.getRole();
                diagnostics.logp(Level.FINEST, CNAME, "processUserRegistered",
								"Role from user : " + userRole);
		}
		}
		if (null == userRole){
                diagnostics.logp(Level.FINEST, CNAME, "processUserRegistered",
		                		"Role is still NULL");
		userRole = "com.ibm.telephony.conferencing.property.ParticipantUserRole";
		}
		
		// if use name == conference owner, then defaultly set the role to moderator. 
	        if (conference != null && conference instanceof DefaultConference) {
	            DefaultConference defaultConference = (DefaultConference) conference;
	            String ownerName = defaultConference.getOwner();
	            if (null != ownerName) {
	        	if (ownerName.equals(user.getName())) {
			    userRole = "com.ibm.telephony.conferencing.property.ModeratorUserRole";
			    if (diagnostics.isLoggable(Level.FINE)) {
			        diagnostics.logp(Level.FINE,  CNAME, "processUserRegistered",
				    		"For user registered " + user.getName()+ " since name matches owner, assuming should have moderator role");
		                conferenceLogger.logp(Level.FINE,  CNAME, "processUserRegistered",
		                		"User registered " + user.getName()+ " since name matches owner, assuming should have moderator role",
		                		ConferenceLog.formatArg(this.place.getName()));
			    }
	        	}
	            }
	        }
		
		
		// Bind the place user first so addUser sees getPlaceUser and indexes by member id.
		UserBinding userBinding = createUserBinding(user.getName(),
				userRole);
		UserInPlace placeUser = getPlaceUserWithName(user.getName());
		if (placeUser != null){
		    bindPlaceUser(userBinding, placeUser);
		}
		bindUser(userBinding, user);
		addUser(userBinding);
	}

	
        /**
         * Expects a binding to exist for the user's name; if none exists, an exception is thrown
         * here.
         */
        public void processUserUnregistered(User user) {
		if (diagnostics.isLoggable(Level.FINE)) {
			diagnostics.logp(Level.FINE, CNAME, "processUserUnregistered",
					"User unregistered " + user.getName() + "   " + user.getName());
			conferenceLogger.logp(Level.FINE,  CNAME, "processUserUnregistered",
					"User unregistered " + user.getName() + "   " + user.getName(),
					ConferenceLog.formatArg(this.place.getName()));
		}
		UserBinding userBinding = getUserBindingForName(user.getName());

		userBinding.unbindUser();
		
		removeUser(userBinding);
	}

	/**
	 * Both member ids must map to bindings; the target is dereferenced unconditionally.
	 */
	public void mute(Integer requestMemberId, Integer memberId,
			boolean muted) {
		UserBinding userBinding = getUserBindingForMemberId(memberId);
		UserBinding requestUserBinding = getUserBindingForMemberId(requestMemberId);
		if (diagnostics.isLoggable(Level.FINE)) {
			diagnostics.logp(Level.FINE, CNAME, "mute", "Muting user: "
					+ userBinding.getName() + " " + muted);
			conferenceLogger.logp(Level.FINE,  CNAME, "mute", "Muting user: "
					+ userBinding.getName() + " " + muted,
					ConferenceLog.formatArg(this.place.getName()));
		}
		userBinding.muteRequest(requestUserBinding, muted);
	}
	
	
	protected void bindUser(UserBinding userBinding, User user) {
		if (diagnostics.isLoggable(Level.FINE)) {
			diagnostics.logp(Level.FINE, CNAME, "bindUser",
					"User object is " + user + ", user name is " + (user != null ? user.getName() : "null"));
			conferenceLogger.logp(Level.FINE,  CNAME, "bindUser",
					"User object is " + user + ", user name is " + (user != null ? user.getName() : "null"),
					ConferenceLog.formatArg(this.place.getName()));
		}
		// Detach from the previous User so property events from a stale user are not delivered
		// twice.
		if (userBinding.getUser() != null) {
			userBinding.getUser().removePropertyContainerListener(this.userPropertyHandler);
		}
		
		userBinding.bindUser(user);
		
		// user must be non-null here even though the log above tolerates null.
		user.addPropertyContainerListener(this.userPropertyHandler);
	}

	protected void bindPlaceUser(UserBinding userBinding, UserInPlace placeUser) {
		// Same swap pattern as bindUser: exactly one placeUserHandler registration per binding.
		if (userBinding.getPlaceUser() != null) {
			userBinding.getPlaceUser().removeUserInPlaceListener(this.placeUserHandler);
		}
		userBinding.bindPlaceUser(placeUser);
		placeUser.addUserInPlaceListener(this.placeUserHandler);
	}	
	
	protected void addUser(final UserBinding user) {
		if (diagnostics.isLoggable(Level.FINE)) {
			diagnostics.logp(Level.FINE, CNAME, "addUser", "user is "
					+ user.getName() + ", getPlaceUser is " + user.getPlaceUser());
			conferenceLogger.logp(Level.FINE,  CNAME, "addUser", "user is "
					+ user.getName() + ", getPlaceUser is " + user.getPlaceUser(),
					ConferenceLog.formatArg(this.place.getName()));
		}
		
		// Remove then add keeps one entry per binding and moves it to the end of the list.
		userList.remove(user);
		userList.add(user);
		// Keyed by the bound User, so bindUser must run before addUser.
		userBindingMap.put(user.getUser(), user);
		
		synchronized (this.userBindingsByNameLock) {
			userBindingsByName.put(user.getName(), user);
		}
		
		if (user.getPlaceUser() != null) {
			userBindingsByMemberId.put(user.getPlaceUser().getMemberId(), user);
               
			if (conference instanceof DefaultConference) {
				// if there's a disconnected property set for this user, remove it
               String propName = "com.ibm.telephony.conferencing.property.UserDisconnected." + user.getPlaceUser().getMemberId();
        		Property disconnectedProperty = ((DefaultConference) conference).getProperty(propName);
        		// reset the property if it is true
        		if (disconnectedProperty != null && disconnectedProperty.getBooleanValue()) {
	            	((DefaultConference) conference).setProperty(new Property("com.ibm.telephony.conferencing.property.SystemPropertyType",
		            		propName, "false", true));
        		}
			}
		}
	}

	/**
	 * Call before the place user is cleared, otherwise the member-id entry is left behind.
	 */
	protected void removeUser(final UserBinding user) {
		if (diagnostics.isLoggable(Level.FINE)) {
			diagnostics.logp(Level.FINE, CNAME, "removeUser", "user is "
					+ user.getName() + ", getPlaceUser is " + user.getPlaceUser());
			conferenceLogger.logp(Level.FINE,  CNAME, "removeUser", "user is "
					+ user.getName() + ", getPlaceUser is " + user.getPlaceUser(),
					ConferenceLog.formatArg(this.place.getName()));
		}
		
		userList.remove(user);
		userBindingMap.remove(user.getUser());
		
		synchronized (this.userBindingsByNameLock) {
			userBindingsByName.remove(user.getName());
		}
		
		if (user.getPlaceUser() != null) {
			userBindingsByMemberId.remove(user.getPlaceUser().getMemberId());
		}
	}
	
	protected void addPlaceUser(UserInPlace placeUser) {
		this.placeUsersByName.put(getName(placeUser), placeUser);
	}
	
	protected void removePlaceUser(UserInPlace placeUser) {
		this.placeUsersByName.remove(getName(placeUser));
	}

	protected UserInPlace getPlaceUserWithName(String userName) {
		return (UserInPlace) this.placeUsersByName.get(userName);
	}	

	/**
	 * user must already have a binding and p a non-null name; an unknown property name is ignored.
	 * The VoiceLevel value must parse as a float or NumberFormatException propagates.
	 */
	public void processUserPropertyChanged(User user, Property p) {
		if (diagnostics.isLoggable(Level.FINE)) {
			diagnostics.logp(Level.FINE, CNAME, "processUserPropertyChanged",
					"user is " + (user != null ? user.getName() : "null") + ", property is " + p);
			conferenceLogger.logp(Level.FINE,  CNAME, "processUserPropertyChanged",
					"user is " + (user != null ? user.getName() : "null") + ", property is " + p,
					ConferenceLog.formatArg(this.place.getName()));
		}
		UserBinding userBinding = getUserBinding(user);
		if (p.getName().equals("com.ibm.telephony.conferencing.property.Talking")) {
				userBinding.processTalking(p.getBooleanValue());
		}
		else if (p.getName().equals("com.ibm.telephony.conferencing.property.Muted")) {

				userBinding.processMute(p.getValue());
		}
		else if (p.getName().equals("com.ibm.telephony.conferencing.property.Silenced")) {

				userBinding.processSilence(p.getValue());

		} else if (p.getName().equals(
				"com.ibm.telephony.conferencing.property.DialEnabled")) {
			userBinding.processDialEnabled(p.getBooleanValue());
		} else if (p.getName().equals(
				"com.ibm.telephony.conferencing.property.VoiceLevel")) {
			userBinding.processVolume(Float.parseFloat(p.getValue()));
		} else if (p.getName().equals("com.ibm.telephony.conferencing.property.Connection")) {
                        // when receive connection property change, store previous value
                        // so could tell user transitioned from e.g. connecting to connected or
                        // connected to disconnected
                        String previousConnection = userBinding.getConnectionState();               
			userBinding.processConnection(p.getValue());

                        // if we get property changed to value other than connected/connecting
                        // need to unbind from conference user if is external
                        if (!(
					      p.getValue().equals("com.ibm.telephony.conferencing.property.Connection.Connecting") || 
					      p.getValue().equals("com.ibm.telephony.conferencing.property.Connection.Connected")
					      )) {
                            if (userBinding.isExternal()) {
                                logoutExternalUser(userBinding);
                            } else if (userBinding.getPlaceUser() != null
                            		&& conference instanceof DefaultConference && previousConnection != null
                            		&& (previousConnection.equals("com.ibm.telephony.conferencing.property.Connection.Connected")
                                      || previousConnection.equals("com.ibm.telephony.conferencing.property.Connection.Connecting"))) {
                                // user is disconnected on the client but tel conf library is unaware
                                // set system property on the conference so can unbind/cleanup the conference call
                                String propName = "com.ibm.telephony.conferencing.property.UserDisconnected." + userBinding.getPlaceUser().getMemberId();
                                if (diagnostics.isLoggable(Level.FINE)) {
                                		diagnostics.logp(Level.FINE, CNAME, "processUserPropertyChanged",
                               				"user is " + (user != null ? user.getName() : "null") + ", Setting " +  propName + " to true");
                            			conferenceLogger.logp(Level.FINE,  CNAME, "processUserPropertyChanged",
                            				"user is " + (user != null ? user.getName() : "null") + ", Setting " +  propName + " to true",
                            				ConferenceLog.formatArg(this.place.getName()));
                               		}
                 	            ((DefaultConference) conference).setProperty(new Property("com.ibm.telephony.conferencing.property.SystemPropertyType",
       	                              	 propName, "true", true));
                            }
                        } else if (userBinding.getPlaceUser() == null
                        		&& !pendingExternalUsers.containsKey(userBinding.getDisplayName())) {
                     	    // if no place user set for this UserBinding and have not yet 
                            // added user for this username, log in using external conf
	                        loginExternalUser(userBinding);       
                        }
		} 
	}

	/**
	 * memberId1 is the active user; memberId2 and memberId3 are the pair to associate. All three
	 * must resolve to bindings, and the external one is moved to the second position.
	 */
	public void associateUsers(Integer memberId1, Integer memberId2,
				   Integer memberId3) {
	    UserBinding userBinding1 = getUserBindingForMemberId(memberId2);
            UserBinding userBinding2 = getUserBindingForMemberId(memberId3);
            UserBinding activeUserBinding = getUserBindingForMemberId(memberId1);
            if (userBinding1.isExternal()) {
                // swap so the external binding is always userBinding2
	       	userBinding1 = userBinding2;
	        userBinding2 = getUserBindingForMemberId(memberId2);
            }

	    userBinding1.associate(activeUserBinding, userBinding2);
	}


	/**
	 * Falls back to applying the property to the requestor when the target has no binding; if
	 * neither resolves, the request is only logged. conference must be non-null when FINE logging
	 * is on.
	 */
	public void setUserProperty(Integer requestMemberId, Integer memberId, Property property) {

		if (diagnostics.isLoggable(Level.FINE)) {
			diagnostics.logp(Level.FINE,  CNAME, "setUserProperty",
					"Received setUserProperty request for requestMemberId " + requestMemberId + " and memberId " + memberId + 
					" for Conference " + conference.getId() + " for property : " + property.getName());
			conferenceLogger.logp(Level.FINE,  CNAME, "setUserProperty",
					"Received setUserProperty request for requestMemberId " + requestMemberId + " and memberId " + memberId + 
					" for Conference " + conference.getId() + " for property : " + property.getName(),
					ConferenceLog.formatArg(this.place.getName()));
		}
		
		UserBinding target = getUserBindingForMemberId(memberId);
		UserBinding requestor = getUserBindingForMemberId(requestMemberId);

                if (target != null){
		target.setProperty(requestor, property);
		} else
                if (requestor != null){
                requestor.setProperty(requestor, property);
		} else {
                if (diagnostics.isLoggable(Level.FINE)) {
			diagnostics.logp(Level.FINE,  CNAME, "setUserProperty",
					"setUserProperty for memberId " + memberId + " and requestMemberId " + requestMemberId + " for property " + property + " but no user binding found");
			conferenceLogger.logp(Level.FINE,  CNAME, "setUserProperty",
					"setUserProperty for memberId " + memberId + " and requestMemberId " + requestMemberId + " for property " + property + " but no user binding found",
					ConferenceLog.formatArg(this.place.getName()));
		}	
            
                    }


	}
}
