/*
 * Links the members of one place to the users of its telephony conference, keeping one UserBinding
 * per user in userList and indexing it by conference User, by name and by place member id.
 * Section, member attribute and conference events are re-posted through a ThreadSwitcher proxy, so
 * the process methods run one at a time on the command dispatcher. Dial requests pass through the
 * dial overloads, which dial a User directly, register it first and dial from the registration
 * callback, or hand SIP users to the conference focus by pre-INVITE or INVITE with a UAContext and
 * a starting ConferenceState. While a move to another provider is pending, dials are queued as
 * DelayedRegisterAndDial, and a create, start, re-register chain of response handlers swaps in the
 * new conference before starting them. A 30-second timer tears the conference down once the place
 * has had no members for more than 360 seconds, and failures go back to the member as data
 * messages.
 */
package com.pelrara.sametime.telephony;

import com.ibm.telephony.conferencing.Conference;
import com.ibm.telephony.conferencing.ConferenceException;
import com.ibm.telephony.conferencing.Login;
import com.ibm.telephony.conferencing.Property;
import com.ibm.telephony.conferencing.SipConference;
import com.ibm.telephony.conferencing.User;
import com.ibm.telephony.conferencing.event.ConferenceAdapter;
import com.ibm.telephony.conferencing.event.ConferenceEvent;
import com.ibm.telephony.conferencing.event.ConferenceListener;
import com.ibm.telephony.conferencing.event.ConferenceResponse;
import com.ibm.telephony.conferencing.event.ConferenceResponseAdapter;
import com.ibm.telephony.conferencing.event.PropertyContainerAdapter;
import com.ibm.telephony.conferencing.event.PropertyContainerEvent;
import com.ibm.telephony.conferencing.spi.AbstractSipConferenceService;
import com.ibm.telephony.conferencing.spi.ConferenceService;
import com.ibm.telephony.conferencing.spi.DefaultConference;
import com.ibm.telephony.conferencing.spi.DefaultUser;
import com.ibm.telephony.conferencing.util.CommandDispatcher;
import com.ibm.telephony.conferencing.util.ConferenceDocument;
import com.ibm.telephony.conferencing.util.ThreadSwitcher;
import com.pelrara.sametime.core.types.STAttribute;
import com.pelrara.sametime.placessa.Place;
import com.pelrara.sametime.placessa.PlaceAdapter;
import com.pelrara.sametime.placessa.PlaceEvent;
import com.pelrara.sametime.placessa.PlaceMember;
import com.pelrara.sametime.placessa.PlaceMemberEvent;
import com.pelrara.sametime.placessa.SectionAdapter;
import com.pelrara.sametime.placessa.SectionEvent;
import com.pelrara.sametime.placessa.UserInPlace;
import com.pelrara.sametime.placessa.UserInPlaceAdapter;
import com.pelrara.sametime.telephony.sipfocus.ConferenceInstance;
import com.pelrara.sametime.telephony.sipfocus.ConferenceManager;
import com.pelrara.sametime.telephony.sipfocus.ConferenceState;
import com.pelrara.sametime.telephony.sipfocus.StateAwaitingHostingOffer;
import com.pelrara.sametime.telephony.sipfocus.StateConferenceInfoMessagePending;
import com.pelrara.sametime.telephony.sipfocus.StateInviteUserPending;
import com.pelrara.sametime.telephony.sipfocus.StateOfferUserPending;
import com.pelrara.sametime.telephony.sipfocus.UAContext;
import com.pelrara.sametime.telephony.sipfocus.UserManagerResponseContext;
import com.pelrara.sametime.telephony.strings.LogMessages;

import commonj.timers.Timer;
import commonj.timers.TimerListener;
import commonj.timers.TimerManager;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.sip.SipApplicationSession;
import javax.servlet.sip.SipServletMessage;
import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipSession;
import org.eclipse.osgi.util.NLS;

/**
 * Mirrors conference users, place users and place sections into UserBinding objects. Conference,
 * section and user-in-place callbacks are routed through the ThreadSwitcher proxy, so the bound
 * processing runs on the command dispatcher rather than on the notifying thread.
 * <p>
 * UserManager facilitates dialing and user operations at the
 * application layer.
 * </p>
 * Manages the users participating in a phone conference/escalated multimedia conference
 * <p>
 * Tracks the users of one place and their bindings to conference users, and forwards place
 * membership and attribute changes to the telephony conference.
 * <p>
 * Binds the users of one place to one telephony Conference. Each user is held as a UserBinding,
 * found by place member id, by User object or by name. The class also keeps the PINs and, through
 * a timer, ends the conference once the place has been empty too long.
 * <p>
 * Bridges the place's users to the SIP conference focus: each dialled user gets a UAContext and a
 * starting ConferenceState, and failures are reported back to the client as placeless data.
 */
public class UserManager implements UserManagerProxy, TimerListener {


	/**
	 * Attached to the bound conference in bindConference and moved to the new conference when a
	 * promotion completes. Each callback only re-posts the event's User through the proxy, so
	 * registration and unregistration are handled in dispatcher order together with place events,
	 * not on the conference library's notifying thread.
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
	 * One instance serves every bound User: bindUser attaches it, and unbindCurrentUsers or the
	 * next bindUser detaches it. The event source is cast to User and processUserPropertyChanged
	 * finds the binding through userBindingMap, so the User must already be indexed by addUser
	 * when its property events are handled.
	 */
	class UserPropertyHandler extends PropertyContainerAdapter {
		public void propertyChanged(PropertyContainerEvent e) {
			getProxy().processUserPropertyChanged((User)e.getSource(), e.getProperty());
		}
	}
			
	/**
	 * Runs on the place's notifying thread, not through the proxy. sectionList records which
	 * sections already carry sectionHandler, so a repeated sectionAdded for the same section does
	 * not attach the handler a second time.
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
	 * Attached to each UserInPlace by bindPlaceUser. Attribute changes and removals are re-posted
	 * through the proxy, so processAttributeChanged and processAttributeRemoved read the binding
	 * maps in sequence with member entry and exit.
	 */
	class PlaceUserHandler extends UserInPlaceAdapter {
		public void attributeChanged(PlaceMemberEvent e) {
			getProxy().processAttributeChanged(e);
		}
		public void attributeRemoved(PlaceMemberEvent e) {
			getProxy().processAttributeRemoved(e);
		}
	}
	
	/**
	 * Per-class trace logger. Every trace statement below is written twice, once here and once to
	 * the shared conferencing log, and both copies should be kept in step.
	 * Every FINE message is written to both this class logger and the shared conferencing logger
	 * tagged with the place name.
	 */
	private static Logger diagnostics = Logger.getLogger(UserManager.class
			.getName());

	/**
	 * Shared by name with the rest of the conferencing code. Every record written here passes
	 * ConferenceLog.formatArg or formatThrowable with the place name as the log parameter, which
	 * lets entries from different places be told apart in the one log.
	 */
	private static final Logger conferenceLogger = Logger.getLogger("TelephonyConferencing");
	/**
	 * Source class name passed to logp in the earlier methods; later methods pass the literal
	 * "UserManager" or an inner class name, so a log search by source class should cover all of
	 * them.
	 */
	private static final String CNAME = "UserManager";
	
	/**
	 * Used both as the first delay and as the period when the constructor schedules this
	 * TimerListener. timerExpired reads the period back from the timer and converts it to whole
	 * seconds, so 30000 ms adds 30 to secondsWithNoPlaceUsers on each tick that finds the place
	 * empty.
	 */
	private static final long TIMER_INTERVAL = 30*1000L; // 30 Seconds
	private static final int INACTIVE_CLEANUP_INTERVAL = 12*30; // 12  times 30 seconds 
	
	private static final String AUTO_ANSWER = "http://www.example.com/us.ringtone.beep,info=alert-autoanswer";

	public static final String MESSAGES = "com.pelrara.sametime.telephony.strings.messages";
	
	private static final String MESSAGE_PARTICIPANT_LIMIT_EXCEEDED = "participantLimitExceeded";
		
	/**
	 * Property names listed here as a shared constant of the class.
	 * Property names copied from the old conference to the new one when a conference is promoted,
	 * so mute, video mute, video layout and lock state carry over.
	 */
	private static final String[] CONFERENCE_PROPERTIES_TO_COPY = {
		"com.ibm.telephony.conferencing.property.Muted",
		"com.ibm.telephony.conferencing.property.MutedVideo",
		"com.ibm.telephony.conferencing.property.VideoLayoutArrangement",
		"com.ibm.telephony.conferencing.property.Locked"
	};
	
	private static final String WEB_AV_CLIENT_PREFIX = "WebAVClient";
	public static final String  EXTERNAL_USER_PREFIX = "$xn$";	
	
	/**
	 * TEL_URI_PREFIX builds to "tel:", the same prefix convertNumberToSipUri strips from a number
	 * before turning it into a SIP URI.
	 */
	public static final String TEL_SCHEME = "tel";
	public static final String TEL_URI_PREFIX = TEL_SCHEME + ":";
						
	/**
	 * Static, so one value is shared by every UserManager in the JVM, and setServiceManager
	 * replaces it for all of them. createConferenceRoomForEscalation takes its manager from
	 * ConferenceInstance, not from this field.
	 */
	private static IConferenceServiceManager s_serviceManager = null;
	
	/**
	 * Format for time
	 * SimpleDateFormat is not thread-safe. This shared instance is used without locking.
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
	 * Created and registered with the place in the constructor; it is the only listener this class
	 * adds to the Place itself, and it attaches sectionHandler to each new section it hears about.
	 */
	private PlaceSectionHandler placeSectionHandler = null;
	
	/**
	 * A single SectionHandler shared by all sections of the place, so entries and departures from
	 * any section feed the same placeUserCount and binding maps.
	 */
	private SectionHandler sectionHandler = new SectionHandler();
	
	/**
	 * One listener shared by every bound place member. bindPlaceUser removes it from the binding's
	 * previous UserInPlace before adding it to the new one, so a rebound binding stops receiving
	 * the old member's attribute events.
	 */
	private PlaceUserHandler placeUserHandler = new PlaceUserHandler();	
	
	/**
	 * Sections that already carry sectionHandler; only touched from PlaceSectionHandler.
	 * List of sections this object is listening to.
	 */
	private List sectionList = new ArrayList();
	
	/**
	 * List of UserBinding objects associated with this UserManager.
	 * userList is the list that setConferenceForCurrentUsers, registerCurrentUsers and
	 * unbindCurrentUsers walk. The maps are lookup indexes over the same bindings.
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
	 * Holds external users, keyed by display name, from loginExternalUser until the place reports
	 * them. Two external users with the same display name replace each other here.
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
		
        private Map<String, ResourceBundle> messageBundleMap = new HashMap<String, ResourceBundle>();	        
	
	/**
	 * Pending delayed register-and-dial requests
	 * Dialers waiting for a promotion to finish; the list is emptied once the promotion
	 * completes or fails.
	 */
	private ArrayList<DelayedRegisterAndDial> delayedRegisterAndDialList = new ArrayList<DelayedRegisterAndDial>();
        
	/**
	 * Lock for promoting participants
	 */
	private Object promotionLock = new Object();
	
	/**
	 * The number of users currently being promoted.
	 * Counts completed promotion registrations; it is guarded by promotionLock and reset to 0 when
	 * startConferenceControl succeeds.
	 */
	int promotionCount = 0;
	
	/**
	 * The total number of UserInPlace objects associated with the associated Place.
	 */
	private int placeUserCount = 0;
	
	/**
	 * Guards the increment in processPlaceUserEntered and the decrement and floor at zero in
	 * processPlaceUserLeft, so each change and the count logged with it come from one step.
	 */
	private Object placeUserCountLock = new Object();
	
	/**
	 * Held around the puts and removes in addUser and removeUser and around the dialStarted scan
	 * in validateParticipantCount, so that scan does not walk the map while a binding is added or
	 * removed.
	 */
	private Object userBindingsByNameLock = new Object();

	/**
	 * Timer used to run timed tasks (cleanup tasks etc) in the conference
	 */
	private Timer timer;
	
	/**
	 *  used by timer implementation to keep track if have been any place users seen yet
	 * Grows by the timer period on each tick while the place is empty, and goes back to 0 on the
	 * first tick that finds a user.
	 */
	private int secondsWithNoPlaceUsers = 0;
	
	/**
	 *  Whether the conference is SIP enabled
	 */
	private boolean sipEnabled = false;


	/**
	 * Builds the proxy, the place listener and the inactivity timer in that order. The proxy must
	 * exist first because the section and conference handlers reach it through getProxy as soon as
	 * they fire.
	 */
	public UserManager(Place place, CommandDispatcher cdisp) {
		if (diagnostics.isLoggable(Level.FINE))
			diagnostics.logp(Level.FINE, CNAME, "constructor",
					"Creating UserManager for " + place.getName());
		this.place = place;
		this.commandDispatcher = cdisp;
		// Only UserManagerProxy is listed, so only that interface's methods can be invoked through
		// proxy; any other method here runs on whichever thread calls it.
		Class[] classes = new Class[] { UserManagerProxy.class };
		this.proxy = (UserManagerProxy) (new ThreadSwitcher(this, classes,
				commandDispatcher)).getProxy();

		this.placeSectionHandler = new PlaceSectionHandler();
		place.addPlaceListener(this.placeSectionHandler);
		
		try {
			// The timer is optional: when ConferenceManager supplies no TimerManager, or
			// scheduling throws, timer stays null and the place is not torn down for inactivity;
			// the exception is logged and construction still completes.
			TimerManager timerManager = ConferenceManager.getInstance().getTimerManager();
			if (timerManager != null) {
				this.timer = timerManager.schedule(this, TIMER_INTERVAL, TIMER_INTERVAL);
			}
		} catch (Exception e) {
			diagnostics.logp(Level.SEVERE, CNAME, "constructor", e.getMessage(), e);
		}

	}
	
	/**
	 * Static setter for s_serviceManager; being protected, it is reachable from subclasses and
	 * from classes in this package.
	 */
	protected static void setServiceManager(IConferenceServiceManager manager) {
		s_serviceManager = manager;
	}
	
	/**
	 * Returns the count kept by processPlaceUserEntered and processPlaceUserLeft; it cannot go
	 * below zero because the leave path floors it there.
	 */
	public int getPlaceUserCount() {
		return placeUserCount;
	}
	
	/**
	 * Returns false for a null User and for a User that has no binding indexed in userBindingMap;
	 * only a found binding's own flag can make it true.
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

		// setConference runs first because isSipEnabledConference reads getConference(); it also
		// hands the conference to every existing binding before the listener is attached and
		// registerCurrentUsers runs. sipEnabled is fixed here and read by shouldUseSip, so it
		// changes only on the next bindConference, not when a promotion swaps the conference.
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
		
		// registerCurrentUsers runs after addConferenceListener, so registration events caused by
		// those calls find conferenceHandler already attached.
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
		
		// Teardown order: the conference listener goes first so no new registration events arrive,
		// then unbindCurrentUsers detaches the property listeners and unbinds each User, and
		// setConference(null) pushes null into every binding. The bindings themselves stay in
		// userList and the maps.
		if (getConference() != null) {
			Conference conference = getConference();
			
			if (conference instanceof DefaultConference) {
				DefaultConference defaultConference = (DefaultConference) conference;
				// Only a DefaultConference writes a summary to the log; other Conference types
				// skip this step.
				defaultConference.logConferenceSummary();
			}
			
			conference.removeConferenceListener(this.conferenceHandler);
			unbindCurrentUsers();
			setConference(null);
		}
		// The timer is cancelled even when no conference was bound, so after an unbind
		// timerExpired no longer runs for this place.
		if (this.timer != null) {
			this.timer.cancel();
			this.timer = null;
		}
	}

	/**
	 * Only records the change in the logs; nothing in this class depends on availability.
	 */
	public void setConferenceAvailable(boolean available) {
		if (diagnostics.isLoggable(Level.FINE)) {
			diagnostics.logp(Level.FINE, CNAME, "setConferenceAvailable",
					"Conference available " + available);
			conferenceLogger.logp(Level.FINE,  CNAME, "setConferenceAvailable",
					"Conference available " + available,
					ConferenceLog.formatArg(this.place.getName()));
		}
	}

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
		
		// Role resolution: an existing binding found by name keeps its own role; otherwise the
		// User's role is used, and a null result becomes the participant role. For example a
		// first-time User with no role gets the participant role, while the same User whose name
		// equals the DefaultConference owner is switched to moderator below, whatever was found
		// here.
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
		
		
		// createUserBinding returns the binding for this name, updating its role if it differs, or
		// creates and indexes a new one. The place member is bound first and the User second, and
		// addUser runs last so the binding is indexed under both the User and the member id, keys
		// a fresh binding did not have when createUserBinding first indexed it.
		UserBinding userBinding = createUserBinding(user.getName(),
				userRole);
		// placeUsersByName is keyed by getName, so this match works only when the conference
		// User's name equals that key, for example the member's id for an ordinary member.
		UserInPlace placeUser = getPlaceUserWithName(user.getName());
		if (placeUser != null){
		    bindPlaceUser(userBinding, placeUser);
		}
		bindUser(userBinding, user);
		addUser(userBinding);
	}

	
        /**
         * Reached only through the proxy from conferenceHandler. The binding is found by the
         * User's name and must exist; its User is unbound and the binding then leaves userList and
         * every index, so a later dial under the same name builds a fresh binding.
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
	 * The binding for memberId must exist; the requester binding may be null when requestMemberId
	 * is unknown and is passed on unchanged.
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
	
	
	/**
	 * Moves the single userPropertyHandler from the binding's previous User, if any, to the new
	 * one, so only the User currently bound raises property events for this binding. user must not
	 * be null, since the listener is added to it unconditionally.
	 */
	protected void bindUser(UserBinding userBinding, User user) {
		if (diagnostics.isLoggable(Level.FINE)) {
			diagnostics.logp(Level.FINE, CNAME, "bindUser",
					"User object is " + user + ", user name is " + (user != null ? user.getName() : "null"));
			conferenceLogger.logp(Level.FINE,  CNAME, "bindUser",
					"User object is " + user + ", user name is " + (user != null ? user.getName() : "null"),
					ConferenceLog.formatArg(this.place.getName()));
		}
		if (userBinding.getUser() != null) {
			userBinding.getUser().removePropertyContainerListener(this.userPropertyHandler);
		}
		
		userBinding.bindUser(user);
		
		user.addPropertyContainerListener(this.userPropertyHandler);
	}

	/**
	 * Same listener hand-over as bindUser, for the place member: placeUserHandler leaves the old
	 * UserInPlace before the binding is pointed at placeUser, which must not be null.
	 */
	protected void bindPlaceUser(UserBinding userBinding, UserInPlace placeUser) {
		if (userBinding.getPlaceUser() != null) {
			userBinding.getPlaceUser().removeUserInPlaceListener(this.placeUserHandler);
		}
		userBinding.bindPlaceUser(placeUser);
		placeUser.addUserInPlaceListener(this.placeUserHandler);
	}	
	
	/**
	 * Makes a binding findable by every lookup. It may run several times for one binding as its
	 * User and place member are filled in; each call puts the current keys but does not remove
	 * entries stored under keys that have since changed.
	 */
	protected void addUser(final UserBinding user) {
		if (diagnostics.isLoggable(Level.FINE)) {
			diagnostics.logp(Level.FINE, CNAME, "addUser", "user is "
					+ user.getName() + ", getPlaceUser is " + user.getPlaceUser());
			conferenceLogger.logp(Level.FINE,  CNAME, "addUser", "user is "
					+ user.getName() + ", getPlaceUser is " + user.getPlaceUser(),
					ConferenceLog.formatArg(this.place.getName()));
		}
		
		// Removing before adding keeps one list entry per binding and moves it to the end; for
		// example createUserBinding followed by processUserRegistered calls this twice and
		// userList still holds the binding once.
		userList.remove(user);
		userList.add(user);
		userBindingMap.put(user.getUser(), user);
		
		synchronized (this.userBindingsByNameLock) {
			userBindingsByName.put(user.getName(), user);
		}
		
		// The member id index exists only while a place member is bound. For a DefaultConference,
		// a UserDisconnected.<memberId> property left at true by processUserPropertyChanged is set
		// back to false when that member's binding is indexed again; for member 42 the property
		// name ends in ".42".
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
	 * Mirror of addUser. The member id entry is found through the currently bound place member, so
	 * it is removed only if one is still bound when this runs; a caller that unbinds the place
	 * member first leaves that entry in place.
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
	
	/**
	 * Stores the member under getName, which is the id for ordinary and anonymous members and a
	 * name or originating id for external ones; removePlaceUser uses the same key function so the
	 * two match.
	 */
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
	 * Turns one User property change into a binding update, chosen by property name; unknown names
	 * are ignored. The binding is found by User in userBindingMap and must exist. VoiceLevel goes
	 * through Float.parseFloat, so a non-numeric value throws out of this method.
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
			// previousConnection was read just above, before processConnection replaces it, so the
			// old and new states can be compared. While the new value is Connecting or Connected,
			// a binding with no place member and no pending external entry under its display name
			// is logged into the place as an external user; the pending check stops a second
			// Connected event from adding it twice.
			userBinding.processConnection(p.getValue());

                        // if we get property changed to value other than connected/connecting
                        // need to unbind from conference user if is external
                        if (!(
					      p.getValue().equals("com.ibm.telephony.conferencing.property.Connection.Connecting") || 
					      p.getValue().equals("com.ibm.telephony.conferencing.property.Connection.Connected")
					      )) {
                            // Any other value ends the connection. An external binding has its
                            // place entry removed. Example for the other case: previous Connected,
                            // new Disconnected, ordinary binding with a place member in a
                            // DefaultConference, so UserDisconnected.<memberId> is set to true for
                            // the conference to act on.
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
	 * memberId1 names the member asking and memberId2 and memberId3 the pair. When memberId2's
	 * binding is external the two are swapped, so an external memberId2 with an ordinary memberId3
	 * becomes binding(memberId3).associate(active, binding(memberId2)); with an external memberId3
	 * no swap happens. The binding for memberId2 must exist.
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
	 * Applies a property on behalf of requestMemberId. When memberId has no binding the requester
	 * applies the property to itself, for example when the target has already left; with neither
	 * binding found the request is only logged.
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


  
  /**
   * Ends one member's call. The binding is told who asked, its dialStarted flag is cleared so
   * validateParticipantCount stops counting it and the member may dial again, and when the User is
   * a DefaultUser with a URI the focus drops that URI and the User is removed from the
   * DefaultConference. Any exception is logged as a warning and not rethrown.
   */
  public void disconnectUser(Integer requestMemberId, Integer memberId) {
    if (diagnostics.isLoggable(Level.FINE)) {
      diagnostics.logp(Level.FINE, "UserManager", "disconnectUser",
        "Received disconnect request for requestMemberId " + requestMemberId + " and memberId " + memberId + " for Conference " + conference.getId());
      conferenceLogger.logp(Level.FINE, "UserManager", "disconnectUser",
        "Received disconnect request for requestMemberId " + requestMemberId + " and memberId " + memberId + " for Conference " + conference.getId(),
          ConferenceLog.formatArg(place.getName()));
    }
    
    String uri = null;
    ConferenceInstance instance = null;
    
    try {
      UserBinding userBinding = getUserBindingForMemberId(memberId);
      if (userBinding != null) {
        // This local conference shadows the field only inside the block; the instanceof test on
        // conference after the block reads the field.
        Conference conference = userBinding.getConference();
        if (conference != null) {
          instance = getConferenceInstance();
          User user = userBinding.getUser();
          if (user != null && user instanceof DefaultUser) {
            uri = ((DefaultUser)user).getUri();
          }
          if (diagnostics.isLoggable(Level.FINE)) {
            diagnostics.logp(Level.FINE, "UserManager", "disconnectUser",
              "Received disconnect request for user " + userBinding.getName() + " and URI " + uri + " for Conference " + conference.getId());
            conferenceLogger.logp(Level.FINE, "UserManager", "disconnectUser",
              "Received disconnect request for user " + userBinding.getName() + " and URI " + uri + " for Conference " + conference.getId(),
                ConferenceLog.formatArg(place.getName()));
          }
        }
        // An unknown requestMemberId hands null to disconnect as the requester.
        userBinding.disconnect(getUserBindingForMemberId(requestMemberId));
        userBinding.setDialStarted(false); // User can dial again
        if (uri != null) {
          if (instance != null) {
            instance.disconnectUser(uri);
          }
          if (conference instanceof DefaultConference) {
            ((DefaultConference)conference).removeUser((DefaultUser)userBinding.getUser());
          } 
        }
      }
      else {
        if (diagnostics.isLoggable(Level.FINE)) {
          diagnostics.logp(Level.FINE, "UserManager", "disconnectUser",
            "Received disconnect request for user with memberId " + memberId + " but user binding not found");
          conferenceLogger.logp(Level.FINE, "UserManager", "disconnectUser",
            "Received disconnect request for user with memberId " + memberId + " but user binding not found",
              ConferenceLog.formatArg(place.getName()));
        }
      }
    }
    catch (Exception e) {
      diagnostics.logp(Level.WARNING, "UserManager", "disconnectUser", e.getMessage(), e);
      conferenceLogger.logp(Level.WARNING, "UserManager", "disconnectUser", e.getMessage(),
        ConferenceLog.formatThrowable(place.getName(), e));
    }
  }



  /**
   * The binding for memberId must exist; the requester binding is passed as found, possibly null.
   */
  public void increaseVoiceLevel(Integer requestMemberId, Integer memberId) {
    getUserBindingForMemberId(memberId).increaseVoiceLevel(getUserBindingForMemberId(requestMemberId));
  }



  /**
   * Same rule as increaseVoiceLevel: a binding for memberId is required and the requester binding
   * may be null.
   */
  public void decreaseVoiceLevel(Integer requestMemberId, Integer memberId) {
    getUserBindingForMemberId(memberId).decreaseVoiceLevel(getUserBindingForMemberId(requestMemberId));
  }


  
  /**
   * Renames any member's conference User by setting ParticipantDisplayName as an application
   * public property; the plain ConferenceResponseAdapter means the outcome of that request is not
   * reported back. Unknown member ids and bindings without a User are only logged.
   */
  public void renameExternalUser(Integer memberId, String newName) {
    UserBinding userBinding = getUserBindingForMemberId(memberId);
    if (userBinding != null ) {
      User user = userBinding.getUser();
      if (user != null) {
        user.setProperty(new Property("com.ibm.telephony.conferencing.property.ApplicationPublicPropertyType",
            "com.ibm.telephony.conferencing.property.ParticipantDisplayName", newName), new ConferenceResponseAdapter());
        if (diagnostics.isLoggable(Level.FINE)) {
          diagnostics.logp(Level.FINE, "UserManager", "renameExternalUser",
            "Renamed external user with memberId " + memberId + " to name " + newName);
          conferenceLogger.logp(Level.FINE, "UserManager", "renameExternalUser",
            "Renamed external user with memberId " + memberId + " to name " + newName,
              ConferenceLog.formatArg(place.getName()));
        }
      }
      else {
        if (diagnostics.isLoggable(Level.FINE)) {
          diagnostics.logp(Level.FINE, "UserManager", "renameExternalUser",
            "Unable to renameExternalUser for memberId " + memberId + " to name " + newName + ". User for UserBinding not found");
          conferenceLogger.logp(Level.FINE, "UserManager", "renameExternalUser",
            "Unable to renameExternalUser for memberId " + memberId + " to name " + newName + ". User for UserBinding not found",
              ConferenceLog.formatArg(place.getName()));
        }
      }
    }
    else {
      if (diagnostics.isLoggable(Level.FINE)) {
        diagnostics.logp(Level.FINE, "UserManager", "renameExternalUser",
          "Unable to renameExternalUser for memberId " + memberId + " to name " + newName + ". MemberId not found");
        conferenceLogger.logp(Level.FINE, "UserManager", "renameExternalUser",
          "Unable to renameExternalUser for memberId " + memberId + " to name " + newName + ". MemberId not found",
            ConferenceLog.formatArg(place.getName()));
      }
    }
  }


  
  /**
   * Second half of register-then-dial: RegisterAndDialResponseHandler calls this through the proxy
   * once the User is registered. mediaFlag -1, used by the makeUnique dial, picks the dial without
   * media; any other value picks the SIP-aware dial. A ConferenceException from either becomes a
   * dial failure message to the member.
   */
  public void processRegisterAndDialResponse(User user, String number, String dialMode, int mediaFlag, Integer memberId) {
    if (diagnostics.isLoggable(Level.FINE)) {
      diagnostics.logp(Level.FINE, "UserManager", "processRegisterAndDialResponse",
                " will attempt to call dial for user " +
                (user != null ? user.getName() : "null") + " and number " + number +
                " for Conference with ID " + (conference != null ? conference.getId() : "null"));
    }
    
    try {
      // -1 means no media flag was given
      if (mediaFlag == -1) {
        dial(user, number, dialMode, memberId);
      }
      else {
        dial(user, number, dialMode, mediaFlag, memberId);
      }
    }
    catch (ConferenceException e) {  
      // send dial response failure
      sendDialFailureResponse(memberId, e.getMessage());  
    }
  }


 
  /**
   * Resolves memberId to its place member and sends the result there; the binding must exist and
   * hold a place member.
   */
  public void processDialResponse(boolean success, String number, Integer memberId) {
    processDialResponse(success, number, getUserBindingForMemberId(memberId).getPlaceUser());
  }


  
  /**
   * Sends the dial result to the given user in the place.
   *
   * @param success
   * @param number
   * @param placeUser
   */
  public void processDialResponse(boolean success, String number, UserInPlace placeUser) {
    if (diagnostics.isLoggable(Level.FINE)) {
      diagnostics.logp(Level.FINE, "UserManager", "processDialResponse", 
        "successful=" + success + " for number=" + number + " for conference with ID " + conference.getId());
      conferenceLogger.logp(Level.FINE, "UserManager", "processDialResponse", 
        "successful=" + success + " for number=" + number + " for conference with ID " + conference.getId(),
          ConferenceLog.formatArg(place.getName()));
    }
    
    ByteArrayOutputStream byteArrayOutputStream = null;
    DataOutputStream dataOutputStream = null;
    
    // The status is inverted from the boolean: "0" is written on success and "1" on failure,
    // followed by the number, each as a DataOutputStream UTF string with a two-byte length. The
    // bytes go to the member as data of type 507.
    String successString = "1";
    if (success) {
      successString = "0";
    }
    
    try {
      byteArrayOutputStream = new ByteArrayOutputStream();
      dataOutputStream = new DataOutputStream(byteArrayOutputStream);
      dataOutputStream.writeUTF(successString);
      dataOutputStream.writeUTF(number);
      placeUser.sendData(507, byteArrayOutputStream.toByteArray());
    }  
    catch (IOException e) {
      diagnostics.log(Level.SEVERE, "processDialMeResponse", e);
      conferenceLogger.log(Level.SEVERE, "processDialMeResponse", ConferenceLog.formatThrowable(place.getName(), e));
    }
  }


  
  /**
   * Dials the given number for the user bound to requestMemberId.
   * 
   * @param phoneNumber
   * @param dialMode
   * @param memberId
   * @param requestMemberId
   * @throws ConferenceException
   */
  protected void dial(String phoneNumber, String dialMode, Integer memberId, Integer requestMemberId) throws ConferenceException {
    // Dials with the requesting member's User but reports the outcome against memberId, so the
    // result reaches memberId's place member. The requester binding must exist.
    UserBinding requestUserBinding =  getUserBindingForMemberId(requestMemberId);
    dial(requestUserBinding.getUser(), phoneNumber, dialMode, memberId);
  }


  
  /**
   * Dial this user
   * 
   * @param user
   * @param phoneNumber
   * @param dialMode
   * @param memberId
   * @throws ConferenceException
   */
  protected void dial(User user, String phoneNumber, String dialMode, Integer memberId) throws ConferenceException {
    // With a null User nothing is dialled and no response is sent; only a log line records the
    // attempt.
    if (user != null) {
      if (diagnostics.isLoggable(Level.FINE)) {
        diagnostics.logp(Level.FINE, "UserManager", "dial(2)",
         "Dial user " + user.getName());
        conferenceLogger.logp(Level.FINE, "UserManager", "dial(2)",
         "Dial user " + user.getName(), ConferenceLog.formatArg(place.getName()));
      }
      
      // EndpointIsComputer is set only when absent, so a value chosen earlier, for instance by the
      // SIP-aware dial from the registrar check, is kept; when this overload sets one, it sets
      // false.
      if (user instanceof DefaultUser) {
        Property property = ((DefaultUser)user).getProperty("com.ibm.telephony.conferencing.property.EndpointIsComputer");
        if (property == null) {
          // Endpoint type not set yet: mark it as not a computer
          if (diagnostics.isLoggable(Level.FINE)) {
            diagnostics.logp(Level.FINE, "UserManager", "dial(2)",
              "Dial user " + user.getName() + " setting " + "com.ibm.telephony.conferencing.property.EndpointIsComputer" + "=" + Boolean.FALSE);
            conferenceLogger.logp(Level.FINE, "UserManager", "dial(2)",
              "Dial user " + user.getName() + " setting " + "com.ibm.telephony.conferencing.property.EndpointIsComputer" + "=" + Boolean.FALSE,
                ConferenceLog.formatArg(place.getName()));
          }
          user.setProperty(new Property("com.ibm.telephony.conferencing.property.EndpointIsComputer", Boolean.FALSE.toString()), null);  
        }
      }

      // The handler stores mediaFlag 0 and reports through processDialResponse for memberId when
      // the dial succeeds or fails.
      user.dial(phoneNumber, dialMode, new DialRequestHandler(phoneNumber, dialMode, 0, memberId, getUserBindingForMemberId(memberId)));
    }
    else {
      if (diagnostics.isLoggable(Level.FINE)) {
        diagnostics.logp(Level.FINE, "UserManager", "dial(2)",
          "Attempt to dial phoneNumber " + phoneNumber + " for requestMemberId " + memberId + " but User object is null");
        conferenceLogger.logp(Level.FINE, "UserManager", "dial(2)",
          "Attempt to dial phoneNumber " + phoneNumber + " for requestMemberId " + memberId + " but User object is null",
            ConferenceLog.formatArg(place.getName()));
      }
    }
  }


    
   
  /**
   * Dial to another User
   * 
   * @param user
   * @param phoneNumber
   * @param dialMode
   * @param mediaFlag flag indicating type of media
   * @param memberId the memberId store for this user (ModeratorId or MemberId)
   * @throws ConferenceException
   */
  protected void dial(User user, String phoneNumber, String dialMode, int mediaFlag, Integer memberId) throws ConferenceException {
    // Called with the User returned by registration. An unset EndpointIsComputer becomes true only
    // if the number is a SIP URI whose host matches the configured registrar host;
    // processPlaceUserLeft later reads it to choose between keeping the call as an external user
    // and disconnecting it.
    if (user instanceof DefaultUser) {
      Property property = ((DefaultUser)user).getProperty("com.ibm.telephony.conferencing.property.EndpointIsComputer");
      if (property == null) {
        // Endpoint type not set yet: derive it from the registrar
        boolean isRegisteredWithOurRegistrar = isRegisteredWithOurRegistrar(phoneNumber);
        if (diagnostics.isLoggable(Level.FINE)) {
          diagnostics.logp(Level.FINE, "UserManager", "dial(3)",
            "Dial user " + user.getName() + " setting " + "com.ibm.telephony.conferencing.property.EndpointIsComputer" + "=" + isRegisteredWithOurRegistrar);
          conferenceLogger.logp(Level.FINE, "UserManager", "dial(3)",
            "Dial user " + user.getName() + " setting " + "com.ibm.telephony.conferencing.property.EndpointIsComputer" + "=" + isRegisteredWithOurRegistrar,
              ConferenceLog.formatArg(place.getName()));
        }
        user.setProperty(new Property("com.ibm.telephony.conferencing.property.EndpointIsComputer", Boolean.toString(isRegisteredWithOurRegistrar)), null);  
      }
    }
        
    // Three tests can turn the pre-INVITE off: a client version of 851 or more that is not a web
    // AV client, a User marked as a SIP trunking endpoint, and a User that is not a DefaultUser.
    // Example: version 851 with version string "x, WebAVClient" keeps the pre-INVITE, while
    // version 851 from any other client gets a plain INVITE.
    boolean usePreInviteMsg = true;
    int clientVersion = 0;
    UserBinding userBinding = getUserBindingForMemberId(memberId);	  
    if (userBinding != null) {
      clientVersion = userBinding.getClientVersion();
      // Clients from version 851 on, other than web AV clients, get a plain INVITE
      if (clientVersion >= 851) {
        if (!isWebAVClient(userBinding)) {
          usePreInviteMsg = false;
        }    
      }
    }
    
    if(usePreInviteMsg == true && user instanceof DefaultUser && ((DefaultUser)user).isSipTrunkingEndpoint()){
    	conferenceLogger.logp(Level.FINE, "UserManager", "dial(3)",
    		          "This is sutlite flow. We Found that endpoint is sutlite and should not send preInviteMsg");
    	diagnostics.logp(Level.FINE, "UserManager", "dial(3)",
	      "This is sutlite flow. We Found that endpoint is sutlite and should not send preInviteMsg");
    	usePreInviteMsg = false;
    }
    
    // Only Sametime users get a pre-INVITE
    if (!isSTUser(user))
    {
    	diagnostics.logp(Level.FINE, "UserManager", "dial(3)",
        "Not an STUser , making usePreInviteMessage as false");
    	usePreInviteMsg = false;
    }
    
    // Looked up by place name on each call and may be null; the SIP branches below check for that
    // before use.
    ConferenceInstance conferenceInstance = getConferenceInstance();
    
    if (diagnostics.isLoggable(Level.FINE)) {
      diagnostics.logp(Level.FINE, "UserManager", "dial(3)",
       "Dial for User (no role)" + user.getName() + " mediaFlag " + mediaFlag + ", clientVersion=" + clientVersion + 
        ", clientVersionString=" + (userBinding != null ? userBinding.getClientVersionString() : "null"));
      conferenceLogger.logp(Level.FINE, "UserManager", "dial(3)",
       "Dial for User (no role)" + user.getName() + " mediaFlag " + mediaFlag  + ", clientVersion=" + clientVersion + 
        ", clientVersionString=" + (userBinding != null ? userBinding.getClientVersionString() : "null"), ConferenceLog.formatArg(place.getName()));
    }
     
    // For a DefaultConference the User must still be listed by name; otherwise the member gets
    // user_not_found_in_conference, localised through ConferenceInstance when a text is found.
    if (isValidUserForConference(user)) {
      // If this user can use SIP, then dial this user using SIP
      if (shouldUseSip(phoneNumber)) {
        // locked starts from the Locked property and is cleared in three cases: the number equals
        // the focus's moderator URI, no moderator URI is known, or there is no ConferenceInstance.
        // Example: Locked=true with a moderator URI different from this number keeps locked true,
        // and the member receives conference_locked.
        boolean locked = false;
        // The cast expects the bound conference to be a DefaultConference whenever shouldUseSip
        // returns true.
        Property property = ((DefaultConference)conference).getProperty("com.ibm.telephony.conferencing.property.Locked");
        if (property != null) {
          locked = property.getBooleanValue();
          if (locked) {
            if (conferenceInstance != null) {
              String moderatorUri = conferenceInstance.getModeratorUri();
              if (moderatorUri != null) {
                if (moderatorUri.equals(phoneNumber)) {
                  locked = false; // allow moderator in locked call
                  if (diagnostics.isLoggable(Level.INFO)) {
                    diagnostics.logp(Level.INFO, "UserManager", "dial(3)",
                      "Allowing user " + user.getName() + " into locked call because role is moderator");
                    conferenceLogger.logp(Level.INFO, "UserManager", "dial(3)",
                      "Allowing user " + user.getName() + " into locked call because role is moderator",
                        ConferenceLog.formatArg(place.getName()));
                  }
                }
              }
              else {
                locked = false; // allow user if cannot determine moderator
                if (diagnostics.isLoggable(Level.INFO)) {
                  diagnostics.logp(Level.INFO, "UserManager", "dial(3)",
                    "Allowing user " + user.getName() + " into locked call because cannot determine moderator");
                  conferenceLogger.logp(Level.INFO, "UserManager", "dial(3)",
                    "Allowing user " + user.getName() + " into locked call because cannot determine moderator",
                      ConferenceLog.formatArg(place.getName()));
                }
              }
            }
            else {
              locked = false; // allow user if no conference instance for call
              if (diagnostics.isLoggable(Level.INFO)) {
                diagnostics.logp(Level.INFO, "UserManager", "dial(3)",
                  "Allowing user " + user.getName() + " into locked call because no conference instance");
                conferenceLogger.logp(Level.INFO, "UserManager", "dial(3)",
                  "Allowing user " + user.getName() + " into locked call because no conference instance",
                    ConferenceLog.formatArg(place.getName()));
              }
            }
          }
        }
        if (!locked) {          
          // mediaFlag is the argument passed to validateParticipantCount; a false result sends
          // participantLimitExceeded to the member and no SIP request is made.
          if (validateParticipantCount(mediaFlag)) {
            if (diagnostics.isLoggable(Level.FINE)) {
              diagnostics.logp(Level.FINE, "UserManager", "dial(3)",
               "Dial for User (no role)" + user.getName() + " mediaFlag " + mediaFlag + " sending INVITE, not calling user.dial(...)");
              conferenceLogger.logp(Level.FINE, "UserManager", "dial(3)",
               "Dial for User (no role)" + user.getName() + " mediaFlag " + mediaFlag + " sending INVITE, not calling user.dial(...)",
                 ConferenceLog.formatArg(place.getName()));
            }
            if (conferenceInstance != null) {
              // Its return value splits the dials: when it returns true this dial is handled as
              // the originating user and may host the call; otherwise the dial is a later
              // participant and is sent only if no UAContext exists yet for its URI.
              boolean initialInvite = conferenceInstance.setMediaNegotiationStarted();
              if (initialInvite) {
                // First dial for this conference: the originating user
                boolean suppressInvite = conferenceInstance.getClientHosted() || conferenceInstance.getPointToPoint();
                if (usePreInviteMsg) {
                  if (diagnostics.isLoggable(Level.FINE)) {
                    diagnostics.logp(Level.FINE, "UserManager", "dial(3)",
                      "Sending SIP pre-INVITE message for originating user " + user.getName());
                    conferenceLogger.logp(Level.FINE, "UserManager", "dial(3)",
                      "Sending SIP pre-INVITE message for originating user " + user.getName(),
                        ConferenceLog.formatArg(place.getName()));
                  }
                  sendPreinviteMessageForUser(user.getName(), phoneNumber, dialMode, mediaFlag, memberId, getConference(), suppressInvite, true);
                }
                else {
                  if (diagnostics.isLoggable(Level.FINE)) {
                    diagnostics.logp(Level.FINE, "UserManager", "dial(3)",
                      "Sending SIP INVITE message for originating user " + user.getName());
                    conferenceLogger.logp(Level.FINE, "UserManager", "dial(3)",
                      "Sending SIP INVITE message for originating user " + user.getName(),
                        ConferenceLog.formatArg(place.getName()));
                  }
                  sendInitialInviteForUser(user.getName(), phoneNumber, dialMode, mediaFlag, memberId, getConference(), suppressInvite, true);
                }
              }
              else { 
                // An existing UAContext for this URI means a request to it is already under way,
                // so a repeated dial is dropped without any response to the member.
                if (conferenceInstance.getContextForClientUri(phoneNumber) == null) {
                  if (diagnostics.isLoggable(Level.FINE)) {
                    diagnostics.logp(Level.FINE, "UserManager", "dial(3)",
                      "Received SIP Dial for non originating user " + user.getName());
                    conferenceLogger.logp(Level.FINE, "UserManager", "dial(3)",
                      "Received SIP Dial for non originating user " + user.getName(), ConferenceLog.formatArg(place.getName()));
                  }
                  if (usePreInviteMsg) {
                    sendPreinviteMessageForUser(user.getName(), phoneNumber, dialMode, mediaFlag, memberId, getConference(), false, false);
                  }
                  else {
                    sendInitialInviteForUser(user.getName(), phoneNumber, dialMode, mediaFlag, memberId, getConference(), false, false);
                  }
                }
                else {
                  if (diagnostics.isLoggable(Level.FINE)) {
                    diagnostics.logp(Level.FINE, "UserManager", "dial(3)",
                       "Ignoring duplicate dial/register request for user " + user.getName());
                    conferenceLogger.logp(Level.FINE, "UserManager", "dial(3)",
                       "Ignoring duplicate dial/register request for user " + user.getName(),
                         ConferenceLog.formatArg(place.getName()));
                  }
                }
              }
            }
            else {
              if (diagnostics.isLoggable(Level.FINE)) {
                diagnostics.logp(Level.FINE, "UserManager", "dial(3)",
                   "Dial for User (no role)" + user.getName() + " mediaFlag " + mediaFlag + ". Should use SIP but no ConferenceInstance found");
                conferenceLogger.logp(Level.FINE, "UserManager", "dial(3)",
                   "Dial for User (no role)" + user.getName() + " mediaFlag " + mediaFlag + ". Should use SIP but no ConferenceInstance found",
                     ConferenceLog.formatArg(place.getName()));
              }
            }
          } 
          else {
            if (diagnostics.isLoggable(Level.FINE)) {
              diagnostics.logp(Level.FINE, "UserManager", "dial(3)",
                 "For user " + user.getName() + " cannot dial because participant limit reached for conference " + conference.getId());
              conferenceLogger.logp(Level.FINE, "UserManager", "dial(3)",
                 "For user " + user.getName() + " cannot dial because participant limit reached for conference " + conference.getId(),
                   ConferenceLog.formatArg(place.getName()));
            }
            sendDialFailureResponse(memberId, "participantLimitExceeded");
          }
        }
        else {
          if (diagnostics.isLoggable(Level.INFO)) {
            diagnostics.logp(Level.INFO, "UserManager", "dial(3)",
               "For user " + user.getName() + " cannot dial because conference with Id " + conference.getId() + " is locked");
            conferenceLogger.logp(Level.INFO, "UserManager", "dial(3)",
               "For user " + user.getName() + " cannot dial because conference with Id " + conference.getId() +  " is locked", 
                 ConferenceLog.formatArg(place.getName()));
          }
          // The failure text is the message ConferenceInstance returns for this user and key,
          // falling back to the key itself when none is found.
          String errorMsg = null;
          if (user instanceof DefaultUser) {
            errorMsg = ConferenceInstance.getMessageForUser((DefaultUser)user, "conference_locked");
          }
          if (errorMsg == null) {
            errorMsg = "conference_locked";
          }
          sendDialFailureResponse(memberId, errorMsg);
        }
      }
      else {
        if (diagnostics.isLoggable(Level.FINE)) {
          diagnostics.logp(Level.FINE, "UserManager", "dial(3)",
           "Dial for User " + user.getName() + " mediaFlag " + mediaFlag + " phoneNumber " + phoneNumber + " calling user.dial(...)");
          conferenceLogger.logp(Level.FINE, "UserManager", "dial(3)",
           "Dial for User " + user.getName() + " mediaFlag " + mediaFlag + " phoneNumber " + phoneNumber + " calling user.dial(...)",
             ConferenceLog.formatArg(place.getName()));
        }
        // Non-SIP numbers go through the conference library's own dial; the handler carries
        // mediaFlag and reports through processDialResponse.
        user.dial(phoneNumber, dialMode, mediaFlag, new DialRequestHandler(phoneNumber, dialMode, mediaFlag, memberId, getUserBindingForMemberId(memberId)));
      }
    }
    else {
      if (diagnostics.isLoggable(Level.FINE)) {
        diagnostics.logp(Level.FINE, "UserManager", "dial(3)",
         "Dial for User " + user.getName() + ". User not found in conference. Returning error response");
        conferenceLogger.logp(Level.FINE, "UserManager", "dial(3)",
         "Dial for User " + user.getName() + ". User not found in conference. Returning error response", 
           ConferenceLog.formatArg(place.getName()));
      }
      
      String errorMsg = null;
      if (user instanceof DefaultUser) {
        errorMsg = ConferenceInstance.getMessageForUser((DefaultUser)user, "user_not_found_in_conference");
      }
      
      if (errorMsg == null) {
        errorMsg = "user_not_found_in_conference";
      }
      sendDialFailureResponse(memberId, errorMsg);
    }
  }


	/**
	 * Dials the given number for a user, registering the user first if needed, or queues
	 * a delayed register and dial while the conference service is being promoted.
	 * @param name the user name
	 * @param displayName the display name, or null to use the dial name
	 * @param number phone number
	 * @param role the role
	 * @param dialMode defines how to dial
	 * @param makeUnique whether to generate a unique name from the passed name
	 * @param memberId the member id from the service provider or null if not available
	 */
	protected void dial(String name, String displayName, String number, String role, String dialMode, boolean makeUnique, Integer memberId) throws ConferenceException {
		// Set only when an existing binding is dropped below as stale, to carry its client version
		// and pending properties into the replacement binding.
		UserBinding userBinding = null;
		// Computed once from the number as given; shouldUseSip needs a SIP-enabled conference and
		// a number starting with sip: or sips:.
		boolean useSipProvider = shouldUseSip(number);
		
		String dialName = name;
		
		// The unique name is used for the binding lookup, the registration and any queued dial
		// alike.
		if (makeUnique) {
			dialName = generateUniqueName(name);
		}
		
		ConferenceInstance conferenceInstance = getConferenceInstance();
		
		if (diagnostics.isLoggable(Level.FINE)) {
			diagnostics.logp(Level.FINE, "UserManager", "dial(4)", "Dial user uniqueName=" + dialName + ", phoneNumber=" + number + ", role=" + role + ", useSip=" + useSipProvider);
			conferenceLogger.logp(Level.FINE, "UserManager", "dial(4)", "Dial user uniqueName=" + dialName + ", phoneNumber=" + number + ", role=" + role + ", useSip=" + useSipProvider, ConferenceLog.formatArg(place.getName()));
		}
		
		AbstractSipConferenceService service = null;
		
		boolean changeServiceProviderPending = false;
		
		if (conferenceInstance != null) {
			// When the focus wants a server-hosted call, the conference is marked neither
			// point-to-point nor client hosted at once, but the promotion service is fetched only
			// if a provider change is still pending; changeServiceProviderPending then decides
			// below whether this dial is queued.
			if (conferenceInstance.shouldMoveToServerHosted()) {
				if (diagnostics.isLoggable(Level.FINE)) {
					diagnostics.logp(Level.FINE, "UserManager", "dial(4)", "Dial for user " + dialName + " should move to server hosted, getChangeServiceProviderPending=" + conferenceInstance.getChangeServiceProviderPending() + ", useSip=" + useSipProvider);
					conferenceLogger.logp(Level.FINE, "UserManager", "dial(4)", "Dial for user " + dialName + " should move to server hosted, getChangeServiceProviderPending=" + conferenceInstance.getChangeServiceProviderPending() + ", useSip=" + useSipProvider, ConferenceLog.formatArg(place.getName()));
				}
				
				if (conferenceInstance.getChangeServiceProviderPending()) {
					service = conferenceInstance.getPromotionConferenceService();
				}
				
				updateConferencePropertiesToIndicateServerHosted((DefaultConference)getConference());
			}
			
			// A moderator dial records its number, name and display name on the focus; the SIP
			// branches below repeat this for role changes and new bindings.
			if (role != null && role.equals("com.ibm.telephony.conferencing.property.ModeratorUserRole")) {
				conferenceInstance.setModeratorUri(number);
				conferenceInstance.setModeratorName(name);
				conferenceInstance.setModeratorDisplayName(displayName);
			}
			
			changeServiceProviderPending = conferenceInstance.getChangeServiceProviderPending();
		}
		
		// A binding can outlive its conference User, for example after disconnectUser removed that
		// User from the DefaultConference. If no User exists under dialName, nor, for a SIP
		// number, under that URI, the binding is unbound and removed so a new one is built below.
		UserBinding origUserBinding = getUserBindingForName(dialName);
		
		if (origUserBinding != null) {
			Conference localConference = getConference();
			
			if (localConference instanceof DefaultConference) {
				DefaultConference localDefConference = (DefaultConference)localConference;
				
				DefaultUser currUser = localDefConference.getUserWithName(dialName);
				
				if (currUser == null && useSipProvider) {
					// try looking it up by uri
					
					currUser = localDefConference.getUserWithUri(number);
				}
			
				if (currUser == null) {
					if (diagnostics.isLoggable(Level.FINE)) {
						diagnostics.logp(Level.FINE, "UserManager", "dial(4)", "Found user binding for " + dialName + " but no User object, so removing old binding");
						conferenceLogger.logp(Level.FINE, "UserManager", "dial(4)", "Found user binding for " + dialName + " but no User object, so removing old binding", ConferenceLog.formatArg(place.getName()));
					}

					//so we can pick up client version further down
					userBinding = origUserBinding;
					
					// The stale binding is unbound and removed before origUserBinding is cleared,
					// so createUserBinding below no longer finds it by name.
					origUserBinding.unbindUser();
					
					removeUser(origUserBinding);
					origUserBinding = null;
				}	
			}
		}

		// dialStarted is set before queuing or registering, so validateParticipantCount counts
		// this member in a meeting room call.
		if (origUserBinding != null) {			
			origUserBinding.setDialStarted(true);
			
			// Same role and a User already bound: the call is either queued behind a pending
			// promotion or dialled at once.
			if ((origUserBinding.getRole().equals(role)) && origUserBinding.getUser() != null) {
				if (changeServiceProviderPending) {
					diagnostics.logp(Level.FINE, "UserManager", "dial(4)", "Dial for uniqueName " + dialName + ", going to promote service");
					conferenceLogger.logp(Level.FINE, "UserManager", "dial(4)", "Dial for uniqueName " + dialName + ", going to promote service", ConferenceLog.formatArg(place.getName()));
					
					UserInPlace userInPlace = getPlaceUserWithName(origUserBinding.getName());
					
					// The delayed dialer binds the place member and indexes the binding under
					// memberId as soon as it is built, so failure messages can reach the member
					// while the promotion runs. mediaFlag -1 makes the eventual dial take the path
					// without media.
					DelayedRegisterAndDial newDelayedRegisterAndDial = 
						new DelayedRegisterAndDial(userInPlace, dialName, role, 
							number, dialMode, -1, useSipProvider, memberId, origUserBinding);

					delayedRegisterAndDialList.add(newDelayedRegisterAndDial);
					
					// A promotion is started from here only when a service was obtained above;
					// otherwise the dial is only queued.
					if (service != null) {
						startPromoteService(service, conferenceInstance);
					}
				}
				else {
					if (diagnostics.isLoggable(Level.FINE)) {
						diagnostics.logp(Level.FINE, "UserManager", "dial(4)", "Found user binding for " + dialName + " and already matches role and already have User object, so calling dial");
						conferenceLogger.logp(Level.FINE, "UserManager", "dial(4)", "Found user binding for " + dialName + " and already matches role and already have User object, so calling dial", ConferenceLog.formatArg(place.getName()));
					}
					//There is no need to register, just dial, since a registration has succeeded before.
					//We are registered under the right role.
					origUserBinding.getUser().dial(number, dialMode, new DialRequestHandler(number, dialMode, 0, memberId, origUserBinding));
				}
			}
			else {
				// A role change on a SIP number also moves the focus's moderator record when the
				// new role is moderator.
				if (useSipProvider) {
					if (role != null && role.equals("com.ibm.telephony.conferencing.property.ModeratorUserRole")) {
						if (conferenceInstance != null) {
							conferenceInstance.setModeratorUri(number);
							conferenceInstance.setModeratorName(name);
							conferenceInstance.setModeratorDisplayName(displayName);
						}
					}
				}

				if (changeServiceProviderPending) {
					diagnostics.logp(Level.FINE, "UserManager", "dial(4)", "Dial for uniqueName " + dialName + ", going to promote service");
					conferenceLogger.logp(Level.FINE, "UserManager", "dial(4)", "Dial for uniqueName " + dialName + ", going to promote service", ConferenceLog.formatArg(place.getName()));
					
					UserInPlace userInPlace = getPlaceUserWithName(origUserBinding.getName());
					
					DelayedRegisterAndDial newDelayedRegisterAndDial = 
						new DelayedRegisterAndDial(userInPlace, dialName, role, number, dialMode, 
								-1, useSipProvider, memberId, origUserBinding);

					delayedRegisterAndDialList.add(newDelayedRegisterAndDial);
					
					if (service != null) {
						startPromoteService(service, conferenceInstance);
					}
				}
				else {
					if (diagnostics.isLoggable(Level.FINE)) {
						diagnostics.logp(Level.FINE, "UserManager", "dial(4)", "Found user binding for " + dialName + " but does not match role or no User object, so calling registerUser");
						conferenceLogger.logp(Level.FINE, "UserManager", "dial(4)", "Found user binding for " + dialName + " but does not match role or no User object, so calling registerUser", ConferenceLog.formatArg(place.getName()));
					}
					// Re-registers under the new role, reusing the binding's own PIN; the response
					// handler dials with mediaFlag -1 once registration succeeds.
					getConference().registerUser(dialName, role, origUserBinding.getPin(), new RegisterAndDialResponseHandler(number, dialMode, -1, memberId, origUserBinding));
				}
			}
		} else {
			// A missing display name falls back to the name actually dialled, which may carry a
			// counter suffix from generateUniqueName.
			if (displayName == null) {
				displayName = dialName;
			}
			
			// creates a new binding, keyed on the dialName -- even though this could be a real userName
			UserBinding newUserBinding = createUserBinding(dialName, role);
			newUserBinding.setDisplayName(displayName);
			newUserBinding.setDialStarted(true);
			
			// The new binding inherits client version and pending properties from any stale
			// binding dropped above, so settings queued on the old binding carry over.
			if (userBinding != null) {
				newUserBinding.setClientVersionString(userBinding.getClientVersionString());
				newUserBinding.setClientVersion(userBinding.getClientVersion());
				
				Map currPendingProperties = userBinding.getPendingProperties();
				
				if (currPendingProperties != null && currPendingProperties.size() > 0) {
					newUserBinding.addPendingProperties(currPendingProperties);
				}
				
				currPendingProperties = null;
			}
			
			if (diagnostics.isLoggable(Level.FINE)) {
				diagnostics.logp(Level.FINE, "UserManager", "dial(4)", "Dial for user with name " + dialName + " created UserBinding, clientVersion is " + newUserBinding.getClientVersion());
				conferenceLogger.logp(Level.FINE, "UserManager", "dial(4)", "Dial for user with name " + dialName + " created UserBinding, clientVersion is " + newUserBinding.getClientVersion(), ConferenceLog.formatArg(place.getName()));
			}
			
			if (useSipProvider) {
				if (role != null && role.equals("com.ibm.telephony.conferencing.property.ModeratorUserRole")) {
					if (conferenceInstance != null) {
						conferenceInstance.setModeratorUri(number);
						conferenceInstance.setModeratorName(name);
						conferenceInstance.setModeratorDisplayName(displayName);
					}
				}
			}
			
			if (changeServiceProviderPending) {
				if (diagnostics.isLoggable(Level.FINE)) {
					diagnostics.logp(Level.FINE, "UserManager", "dial(4)", "Dial for uniqueName " + dialName + ", going to promote service");
					conferenceLogger.logp(Level.FINE, "UserManager", "dial(4)", "Dial for uniqueName " + dialName + ", going to promote service", ConferenceLog.formatArg(place.getName()));
				}
				
				UserInPlace userInPlace = getPlaceUserWithName(newUserBinding.getName());
								
				DelayedRegisterAndDial newDelayedRegisterAndDial = 
					new DelayedRegisterAndDial(userInPlace, dialName, role, number, dialMode, 
							-1, useSipProvider, memberId, newUserBinding);

				delayedRegisterAndDialList.add(newDelayedRegisterAndDial);
				
				if (service != null) {
					startPromoteService(service, conferenceInstance);
				}
			}
			else {			
				if (diagnostics.isLoggable(Level.FINE)) {
					diagnostics.logp(Level.FINE, "UserManager", "dial(4)", "Found no binding for " + dialName + ". Created one and calling dial");
					conferenceLogger.logp(Level.FINE, "UserManager", "dial(4)", "Found no binding for " + dialName + ". Created one and calling dial", ConferenceLog.formatArg(place.getName()));
				}
				// In this branch the PIN comes from PinManager, since no binding existed to supply
				// one.
				getConference().registerUser(dialName, role, getUserPin(dialName), new RegisterAndDialResponseHandler(number, dialMode, -1, memberId, newUserBinding));
			}
		}
	}


	
	/**
	 * Request the conference service to dial out to the given phone number
	 * @param userName Name of the user to call
	 * @param displayName Display Name of the user to call
	 * @param phoneNumber phone number to call
	 * @param role role of the user to call
	 * @param dialMode Dial mode
	 * @param mediaFlag audio or video flag 
	 * @param uniqueName Indicates if userName needs to be made unique
	 * @param memberId member id reported back with the dial response
	 * @param msgVersion messaging version of the client
	 * @throws ConferenceException
	 */
	protected void dial(String userName, String displayName, String phoneNumber,
			String role, String dialMode, int mediaFlag,
			boolean uniqueName, Integer memberId, String msgVersion)
			throws ConferenceException 
	{
		// shouldUseSip and sipTrunkingCall are worked out below from dialMode and the number;
		// sipTrunkingCall also skips the stale-binding check and travels to the registration
		// handler.
		boolean shouldUseSip = false;
		boolean sipTrunkingCall = false;
		UserBinding oldUser = null;
		DefaultUser defaultUser = null;
		
		// The DefaultUser found here is used only to localise failure texts sent before the dial
		// proceeds.
		if ((conference != null) && (conference instanceof DefaultConference))
		{
			defaultUser = ((DefaultConference)conference).getUserWithName(userName);
		}
		
		// Once the external conference is cancelled no dial proceeds: the member gets host_gone,
		// or its localised text, and the focus for this place is disposed.
		if (externalConference != null && externalConference.getCancelled())
		{
			if (diagnostics.isLoggable(Level.FINE)){
				diagnostics.logp(Level.FINE, "UserManager", "dial(5)", "Dial for User " + userName + ". Call canceled. Returning error response");  
				conferenceLogger.logp(Level.FINE, "UserManager", "dial(5)", "Dial for User " + userName + ". Call canceled. Returning error response",  ConferenceLog.formatArg(this.place.getName()));
			}	
			
			String msg = null;		
			String stringMessage = null;
			stringMessage = ConferenceInstance.getMessageForUser(defaultUser, "host_gone");
			if (stringMessage == null || stringMessage.length() == 0)
			{
				stringMessage = "host_gone";
			}
			msg = stringMessage; 
           	
			sendDialFailureResponse(memberId, msg);

			ConferenceInstance conferenceInstance = this.getConferenceInstance();
			if (conferenceInstance!=null){
				String placeName = null;
				if (this.place != null)
				{
					placeName = this.place.getName();
				}
				ConferenceManager.getInstance().disposeConference(conferenceInstance.getId(), placeName, true);
			}
			return;
		}
		
		// A conference marked as being disposed also refuses the dial; when the helper returns
		// true it has already sent the failure.
		if (sendFailureIfPlaceBeingDisposed (defaultUser, memberId))
		{
			return;
		}
			
		// Generate a name that is unique for the conference when the caller asks for it; this name is
		// used for dial and register.
		String dialName = userName;
		if (uniqueName)
		{
			dialName = generateUniqueName(userName);
		}
		
		// Now search for existing user binding. 
		UserBinding user = getUserBindingForName(dialName);

		// Media flag bit 2 marks a video call
		if ( (mediaFlag & 2) != 0 )
		{
			// Bit 2 of mediaFlag marks video: mediaFlag 3 has it set and turns the
			// DefaultConference into a video conference, while mediaFlag 1 does not.
			if ((conference != null) && (conference instanceof DefaultConference))
			{
				((DefaultConference)conference).setIsVideo();
			}
		}
		
		// Check to see if this is the moderator role calling.  If so set the moderator URI for the conference
		// instance.
		ConferenceInstance conferenceInstance = this.getConferenceInstance();
		// The focus's moderator record is updated here for every moderator dial, and again in the
		// register branches below when the number is SIP.
		if (conferenceInstance != null)
		{
			if (role != null && role.equals("com.ibm.telephony.conferencing.property.ModeratorUserRole"))
			{
				conferenceInstance.setModeratorUri(phoneNumber);
				conferenceInstance.setModeratorName(userName);
				conferenceInstance.setModeratorDisplayName(displayName);
			}
		} 

		// check to see whether what we are dealing with is an APA phone number, or a SIP URI
		if (phoneNumber != null && phoneNumber.length() > 0)
		{
			// Prompt dial mode with a non-SIP number tries SIP trunking by rewriting the number
			// against the registrar. If no rewrite happens, for instance without a registrar, the
			// number stays as given and neither flag is set. A number that already starts with sip
			// is trunked as is.
			if (dialMode.equals("com.ibm.telephony.conferencing.dialmode.Prompt"))
			{
				// Now, determine whether we need to do a SIP TRunking call or not
				if (!(phoneNumber.startsWith("sip") || phoneNumber.startsWith("sips")))
				{
					// In APA prompt mode a plain phone number is converted to a SIP URI for SIP trunking.
					String originalPhoneNumber = phoneNumber;
					phoneNumber = convertNumberToSipUri(phoneNumber);
					if (diagnostics.isLoggable(Level.FINE)){
						diagnostics.logp(Level.FINE, "UserManager", "dial(5)", "Dial user (role) " + userName + " phoneNumber " + originalPhoneNumber + " converted to SIP URI " + phoneNumber + " for SIP Trunking call");
						conferenceLogger.logp(Level.FINE, "UserManager", "dial(5)", "Dial user (role) " + userName + " phoneNumber " + originalPhoneNumber + " converted to SIP URI " + phoneNumber + " for SIP Trunking call",  ConferenceLog.formatArg(this.place.getName()));
					}

					if (!phoneNumber.equals(originalPhoneNumber))
					{
						shouldUseSip = true;
						sipTrunkingCall = true;
					}
				}
				else
				{
					shouldUseSip = true;
					sipTrunkingCall = true;
				}
			}
		}
		
		// Unless this is a SIP trunking call, the number decides whether SIP is used
		if (!sipTrunkingCall)
		{
			// Outside SIP trunking the decision falls back to shouldUseSip, which needs a
			// SIP-enabled conference and a sip: or sips: number.
			shouldUseSip = shouldUseSip(phoneNumber);
		}
		// msgVersion "1.0" maps to 850 and "1.1" to 851; anything else, including null, gives 0,
		// which keeps the pre-INVITE below.
		int clientVersion = getClientVersion(msgVersion);
		
		if (diagnostics.isLoggable(Level.FINE)){
			diagnostics.logp(Level.FINE, "UserManager", "dial(5)", "Dial user (role) " + dialName + " displayName " + displayName + " " + role + " mediaFlag " + mediaFlag + " phoneNumber " + phoneNumber + " using SIP is " + shouldUseSip + " SIP Trunking Call is " + sipTrunkingCall + " msgVersion is " + msgVersion + " clientVersion is " + clientVersion + ", clientVersionString is " + (user != null ? user.getClientVersionString() : "null"));
			conferenceLogger.logp(Level.FINE, "UserManager", "dial(5)", "Dial user (role) " + dialName + " displayName " + displayName + " " + role + " mediaFlag " + mediaFlag + " phoneNumber " + phoneNumber + " using SIP is " + shouldUseSip + " SIP Trunking Call is " + sipTrunkingCall + " msgVersion is " + msgVersion + " clientVersion is " + clientVersion + " clientVersionString is " + (user != null ? user.getClientVersionString() : "null"),  ConferenceLog.formatArg(this.place.getName()));
		}
		
		// Clients from version 851 on, other than web AV clients, get the initial INVITE instead of a preinvite.
		boolean sendPreinvite = true;
		if (clientVersion >= 851)
		{
			if (!isWebAVClient(user))
			{		
				sendPreinvite = false;
			}
		}

		// An existing binding gets the version only if still unknown, and is checked against the
		// conference the same way as in the makeUnique dial; SIP trunking calls skip that check.
		if (user != null && !sipTrunkingCall) {
			// Found the member binding, so lets make sure we've got the right version.
			if (user.getClientVersion() == 0) user.setClientVersion(clientVersion);

			// The binding found by name may be left over from another user.  Look the user up in the
			// conference by name and, for SIP, by URI; if none is found the old binding is removed.
			Conference currentConference = getConference();
			if (currentConference instanceof DefaultConference)
			{
				DefaultConference defaultConference = (DefaultConference) currentConference;
				DefaultUser conferenceUser = defaultConference.getUserWithName(dialName);
				if (conferenceUser == null && shouldUseSip)
				{
					// if we didn't find a user, then lets look for one with a matching URI.
					conferenceUser = defaultConference.getUserWithUri(phoneNumber);					
				}
				
				if (conferenceUser == null)
				{
					// Means we have two different people.
					if (diagnostics.isLoggable(Level.FINE))
					{
						diagnostics.logp(Level.FINE, "UserManager", "dial(5)",
											"Found user binding for " + dialName + " but no User object, so removing old binding");
						conferenceLogger.logp(Level.FINE, "UserManager", "dial(5)",
								"Found user binding for " + dialName + " but no User object, so removing old binding",  ConferenceLog.formatArg(this.place.getName()));
					}
									
					oldUser = user;
					user.unbindUser();
					removeUser(user);
					user = null;
				}
				else if (conferenceUser instanceof DefaultUser)
				{
					// This is probably the right person...
					// Update the version information for the user just in case.
					if (diagnostics.isLoggable(Level.FINE)){
						diagnostics.logp(Level.FINE, "UserManager", "dial(5)", "Found DefaultUser for " + dialName + " setting clientVersion to " + clientVersion);				
						conferenceLogger.logp(Level.FINE, "UserManager", "dial(5)", "Found DefaultUser for " + dialName + " setting clientVersion to " + clientVersion,  ConferenceLog.formatArg(this.place.getName()));
					}

					// A matching conference User is kept and takes the version from this request,
					// replacing whatever it held.
					conferenceUser.setClientVersion(clientVersion);
				}
			}
		}
		
		if (user != null)
		{
			// dialStarted is set before validateParticipantCount runs below, so a meeting room
			// call counts this member against the limit.
			user.setDialStarted(true);
			// If this client has no determined version yet, update the user component with the version.
			if (user.getClientVersion() == 0)
			{
				user.setClientVersion(clientVersion);
			}			
						
			// if user role is the same as the requesting role.
			if ((user.getRole().equals(role)) && user.getUser() != null)
			{	
				// A SIP user gets an INVITE, any other user is dialled directly.
				if (shouldUseSip)
				{
					if (diagnostics.isLoggable(Level.FINE)){
						diagnostics.logp(Level.FINE, "UserManager", "dial(5)", "Dial for User " + user.getName() + " mediaFlag " + mediaFlag +" sending INVITE, not calling user.dial(...)");
						conferenceLogger.logp(Level.FINE, "UserManager", "dial(5)", "Dial for User " + user.getName() + " mediaFlag " + mediaFlag +" sending INVITE, not calling user.dial(...)",  ConferenceLog.formatArg(this.place.getName()));
					}
					
					// Without a ConferenceInstance a SIP dial cannot proceed; only a log line is
					// written and the member gets no response.
					if (conferenceInstance != null) 
					{
						AbstractSipConferenceService csSipConfService = null;
						if (conferenceInstance.shouldMoveToServerHosted())
						{
							if (diagnostics.isLoggable(Level.FINE)){
								diagnostics.logp(Level.FINE, "UserManager", "dial(5)", "Dial for User " + user.getName() + " should move to server hosted.");
								conferenceLogger.logp(Level.FINE, "UserManager", "dial(5)", "Dial for User " + user.getName() + " should move to server hosted.",  ConferenceLog.formatArg(this.place.getName()));
							}
							if (conferenceInstance.getChangeServiceProviderPending())
							{
								csSipConfService = conferenceInstance.getPromotionConferenceService();
							}
							updateConferencePropertiesToIndicateServerHosted((DefaultConference)this.getConference());
						}
						
						// Read after shouldMoveToServerHosted may have fetched the promotion
						// service. The limit is checked before queuing, so a queued dial has
						// passed it once, and DelayedRegisterAndDial.start checks it again against
						// the new conference.
						boolean delayForCallHandoff = conferenceInstance.getChangeServiceProviderPending();
						
						boolean withinLimit = validateParticipantCount(mediaFlag);
						if (withinLimit){
							if (delayForCallHandoff)
							{
								// Since escalate using SIP, setting UserInPlace should not be null and should
								// point to the same object pointted to by the ConferenceInstance and subsequently
								// escalated conference or else there is a problem.
								UserInPlace userInPlace = getPlaceUserWithName(user.getName());	
								DelayedRegisterAndDial delayedRegisterAndDial = new DelayedRegisterAndDial(userInPlace, 
									dialName, role, phoneNumber, dialMode, mediaFlag, shouldUseSip, memberId, user);
								this.delayedRegisterAndDialList.add(delayedRegisterAndDial);
								if (csSipConfService != null)
								{
									startPromoteService(csSipConfService, conferenceInstance);								
								}
							}
							else if (updateUri(user, phoneNumber))
							{
								// Reached when updateUri had to give the DefaultUser this number
								// as a new or changed URI; the User is then registered again
								// through SIP with that URI and the registration callback dials.
								if (conferenceInstance.isUsingInternalServiceProvider())
								{
									// Check if we are in an escalation flow.
									if (diagnostics.isLoggable(Level.FINE)){
										diagnostics.logp(Level.FINE, "UserManager", "dial(5)", "Internal Service provider being used");
										conferenceLogger.logp(Level.FINE, "UserManager", "dial(5)", "Internal Service provider being used",  ConferenceLog.formatArg(this.place.getName()));
									}
									if (conferenceInstance.shouldMoveToServerHosted())
									{
										if (diagnostics.isLoggable(Level.FINE)){
											diagnostics.logp(Level.FINE, "UserManager", "dial(5)", "In escalation flow. Need to handle conference room creation on DMA");
											conferenceLogger.logp(Level.FINE, "UserManager", "dial(5)", "In escalation flow. Need to handle conference room creation on DMA",  ConferenceLog.formatArg(this.place.getName()));
										}
										// The focus is on the internal provider and wants a
										// server-hosted call, so a conference room named by the
										// conference id is created through the internal provider
										// before registering.
										createConferenceRoomForEscalation(((SipConference)getConference()).getId());
									}
								}
								
								((SipConference)getConference()).registerUserSip(dialName, role, getUserPin(dialName), 
									phoneNumber, new RegisterAndDialResponseHandler(phoneNumber, 
									dialMode, mediaFlag, memberId, user));	
							}
							else if (conferenceInstance.setMediaNegotiationStarted())
							{
								if (diagnostics.isLoggable(Level.FINE))
								{
									diagnostics.logp(Level.FINE, "UserManager", "dial(5)", "Sending SIP INVITE for originating user " + user.getName());
									conferenceLogger.logp(Level.FINE, "UserManager", "dial(5)", "Sending SIP INVITE for originating user " + user.getName(),  ConferenceLog.formatArg(this.place.getName()));
								}
								
								// b2BUAMode is true only when the conference document expects
								// exactly two users; -1 for an unknown count, or any other number,
								// leaves it false. It becomes the hosting flag of the originating
								// user's request.
								boolean b2BUAMode = false;
								
								int expectedUsers = getExpectedUsers();
								
								if (expectedUsers == 2)
								{
									b2BUAMode = true;
								}
								if (sendPreinvite)
									sendPreinviteMessageForUser(user.getName(), phoneNumber, dialMode, mediaFlag, memberId, getConference(), b2BUAMode, true);
								else
									sendInitialInviteForUser(user.getName(), phoneNumber, dialMode, mediaFlag, memberId, getConference(), b2BUAMode, true);
							}
							else if (conferenceInstance.getContextForClientUri(phoneNumber) == null) 
							{
								// A SIP dial request for a client that is not the originating client.
								if (diagnostics.isLoggable(Level.FINE))
								{
									diagnostics.logp(Level.FINE, "UserManager", "dial(5)", "Received SIP Dial for non originating user " + user.getName());
									conferenceLogger.logp(Level.FINE, "UserManager", "dial(5)", "Received SIP Dial for non originating user " + user.getName(),  ConferenceLog.formatArg(this.place.getName()));
								}

								if (sendPreinvite)
									sendPreinviteMessageForUser(user.getName(), phoneNumber, dialMode, mediaFlag, memberId, getConference(), false, false);
								else 
									sendInitialInviteForUser(user.getName(), phoneNumber, dialMode, mediaFlag, memberId, getConference(), false, false);
							}	
							else
							{
								if (diagnostics.isLoggable(Level.FINE))
								{
									diagnostics.logp(Level.FINE, "UserManager", "dial(5)", "Ignoring duplicate dial/register request for user "+ user.getName());
									conferenceLogger.logp(Level.FINE, "UserManager", "dial(5)", "Ignoring duplicate dial/register request for user "+ user.getName(),  ConferenceLog.formatArg(this.place.getName()));
								}
							}				
						}
						else
						{
							if (diagnostics.isLoggable(Level.FINE))
							{
								diagnostics.logp(Level.FINE, "UserManager", "dial(5)", "For user " + user.getName() + " cannot dial because participant limit reached for conference " + this.conference.getId());
								conferenceLogger.logp(Level.FINE, "UserManager", "dial(5)", "For user " + user.getName() + " cannot dial because participant limit reached for conference " + this.conference.getId(),  ConferenceLog.formatArg(this.place.getName()));
							}							
							sendDialFailureResponse(memberId, "participantLimitExceeded");
						}		
					}
					else
					{
						if (diagnostics.isLoggable(Level.FINE))
						{
							diagnostics.logp(Level.FINE, "UserManager", "dial(5)", "Dial for User " + user.getName() + " mediaFlag " + mediaFlag +" phoneNumber " + phoneNumber + " cannot perform dial function because conferenceInstance not found");
							conferenceLogger.logp(Level.FINE, "UserManager", "dial(5)", "Dial for User " + user.getName() + " mediaFlag " + mediaFlag +" phoneNumber " + phoneNumber + " cannot perform dial function because conferenceInstance not found",  ConferenceLog.formatArg(this.place.getName()));
						}						
					}
				}
				else{
					if (diagnostics.isLoggable(Level.FINE)){
						diagnostics.logp(Level.FINE, "UserManager", "dial(5)", "Dial for User " + user.getName() + " mediaFlag " + mediaFlag +" phoneNumber " + phoneNumber + " calling user.dial(...)");
						conferenceLogger.logp(Level.FINE, "UserManager", "dial(5)", "Dial for User " + user.getName() + " mediaFlag " + mediaFlag +" phoneNumber " + phoneNumber + " calling user.dial(...)",  ConferenceLog.formatArg(this.place.getName()));
					}
					// Non-SIP numbers with the right role and a bound User are dialled through the
					// conference library with the media flag.
					user.getUser().dial(phoneNumber, dialMode, mediaFlag, new DialRequestHandler(phoneNumber,
						dialMode, mediaFlag, memberId, user));
				}
			}
			else
			{
				// Different role or no User object yet: register the user with the conference.
				
				if (shouldUseSip)
				{
					// Different role or no User: SIP numbers register through registerUserSip
					// unless a provider change is pending, in which case the dial is queued; other
					// numbers register through registerUser with the binding's PIN.
					boolean delayForCallHandoff = false;
					AbstractSipConferenceService csSipConfService = null;
					if (conferenceInstance != null)
					{
						if (conferenceInstance.shouldMoveToServerHosted())
						{
							if (diagnostics.isLoggable(Level.FINE)){
								diagnostics.logp(Level.FINE, "UserManager", "dial(5)", "Dial for User " + user.getName() + " should move to server hosted.");
								conferenceLogger.logp(Level.FINE, "UserManager", "dial(5)", "Dial for User " + user.getName() + " should move to server hosted.",  ConferenceLog.formatArg(this.place.getName()));
							}
							if (conferenceInstance.getChangeServiceProviderPending())
							{
								csSipConfService = conferenceInstance.getPromotionConferenceService();
							}
							updateConferencePropertiesToIndicateServerHosted((DefaultConference)this.getConference());
						}

						// Check to see if this is the moderator role calling.  If so set the moderator URI for the conference
						// instance.
						if (role != null && role.equals("com.ibm.telephony.conferencing.property.ModeratorUserRole"))
						{
							conferenceInstance.setModeratorUri(phoneNumber);
							conferenceInstance.setModeratorName(userName);
							conferenceInstance.setModeratorDisplayName(displayName);
						}
						delayForCallHandoff = conferenceInstance.getChangeServiceProviderPending();
					}
					
					// don't add the user into the conference until the delay callback happens
					if (delayForCallHandoff)
					{
						// Since escalate using SIP, setting UserInPlace should not be null and should
						// point to the same object pointted to by the ConferenceInstance and subsequently
						// escalated conference or else there is a problem.
						UserInPlace userInPlace = getPlaceUserWithName(user.getName());	
						DelayedRegisterAndDial delayedRegisterAndDial = new DelayedRegisterAndDial(userInPlace, 
								dialName, role, phoneNumber, dialMode, mediaFlag, shouldUseSip, memberId, user);
						delayedRegisterAndDialList.add(delayedRegisterAndDial);
						if (csSipConfService != null)
						{
							startPromoteService(csSipConfService, conferenceInstance);
						}
					}
					else
					{
						RegisterAndDialResponseHandler responseHandler = new RegisterAndDialResponseHandler(phoneNumber, dialMode, mediaFlag, memberId, user);
						// The trunking flag travels in the handler so the registration callback
						// can mark the DefaultUser as a trunking endpoint and record its URI on
						// the focus.
						responseHandler.setSipTrunkingCall(sipTrunkingCall);
						
						((SipConference)getConference()).registerUserSip(dialName, role, getUserPin(dialName), phoneNumber, responseHandler);
						// Runs after registerUserSip returns; it changes something only if the
						// binding already holds a DefaultUser.
						updateUri(user, phoneNumber);
					}
				}
				else{
					getConference().registerUser(dialName, role, user.getPin(), 
						new RegisterAndDialResponseHandler(phoneNumber, 
						dialMode, mediaFlag, memberId, user));
				}
			}
		}
		else
		{
			// No usable binding: a new one is created and takes the client version and pending
			// properties of a stale binding removed above, if any.
			if (displayName == null)
			{
				displayName = dialName;
			}
			
			user = createUserBinding(dialName, role);
			user.setDisplayName(displayName);
			user.setDialStarted(true);
			
			if (oldUser != null)
			{
				user.setClientVersionString(oldUser.getClientVersionString());
				user.setClientVersion(oldUser.getClientVersion());
								
				Map pendingProperties = oldUser.getPendingProperties();
				if (pendingProperties != null && pendingProperties.size() > 0)
				{
					user.addPendingProperties(pendingProperties);
				}
				
				oldUser = null;
			}
			
			// A version inherited from the stale binding wins; the request's version is used only
			// when none was inherited.
			if (user.getClientVersion() <= 0)
				user.setClientVersion(clientVersion);	
			
			if (diagnostics.isLoggable(Level.FINE)){
				diagnostics.logp(Level.FINE, "UserManager", "dial(5)", "Dial for User " + dialName + " created UserBinding, clientVersion is " + user.getClientVersion());
				conferenceLogger.logp(Level.FINE, "UserManager", "dial(5)", "Dial for User " + dialName + " created UserBinding, clientVersion is " + user.getClientVersion(),  ConferenceLog.formatArg(this.place.getName()));
			}
			if (shouldUseSip)
			{
				boolean delayForCallHandoff = false;
				AbstractSipConferenceService csSipConfService = null;
				if (conferenceInstance != null)
				{
					if (conferenceInstance.shouldMoveToServerHosted())
					{
						if (diagnostics.isLoggable(Level.FINE)){
							diagnostics.logp(Level.FINE, "UserManager", "dial(5)", "Dial for User " + user.getName() + " should move to server hosted.");
							conferenceLogger.logp(Level.FINE, "UserManager", "dial(5)", "Dial for User " + user.getName() + " should move to server hosted.",  ConferenceLog.formatArg(this.place.getName()));
						}
						if (conferenceInstance.getChangeServiceProviderPending())		
						{
							csSipConfService = conferenceInstance.getPromotionConferenceService();
						}
						updateConferencePropertiesToIndicateServerHosted((DefaultConference)this.getConference());
					}
					
					// Check to see if this is the moderator role calling.  If so set the moderator URI for the conference
					// instance.
					if (role != null && role.equals("com.ibm.telephony.conferencing.property.ModeratorUserRole"))
					{
						conferenceInstance.setModeratorUri(phoneNumber);
						conferenceInstance.setModeratorName(userName);
						conferenceInstance.setModeratorDisplayName(displayName);
					}
					
					delayForCallHandoff = conferenceInstance.getChangeServiceProviderPending();
				}
				
				// don't add the user into the conference until the delay callback happens
				if (delayForCallHandoff)
				{
					// Since escalate using SIP, setting UserInPlace should not be null and should
					// point to the same object pointted to by the ConferenceInstance and subsequently
					// escalated conference or else there is a problem.
					UserInPlace userInPlace = getPlaceUserWithName(user.getName());	
					DelayedRegisterAndDial delayedRegisterAndDial = new DelayedRegisterAndDial(userInPlace, 
							dialName, role, phoneNumber, dialMode, mediaFlag, shouldUseSip, memberId, user);
					delayedRegisterAndDialList.add(delayedRegisterAndDial);
					if (csSipConfService != null)
					{
						startPromoteService(csSipConfService, conferenceInstance);
					}
				}
				else 
				{
					RegisterAndDialResponseHandler responseHandler = new RegisterAndDialResponseHandler(phoneNumber, dialMode, mediaFlag, memberId, user);
					responseHandler.setSipTrunkingCall(sipTrunkingCall);
					
					((SipConference)getConference()).registerUserSip(dialName, role, getUserPin(dialName), phoneNumber, responseHandler);
					
					// Give the new user object the URI if it has none yet.
					if (getConference() instanceof DefaultConference)
					{
						// This fills in a missing URI only when a DefaultUser is already bound to
						// the new binding at this point.
						User um = user.getUser();
						if (um instanceof DefaultUser)
						{
							DefaultUser du = (DefaultUser)um;
													
							if (du.getUri() == null)
							{
								if (diagnostics.isLoggable(Level.FINE))
								{
									diagnostics.logp(Level.FINE, "UserManager", "dial(5)", "Dial for User " + user.getName() + " found user object without URI, updating");
									conferenceLogger.logp(Level.FINE, "UserManager", "dial(5)", "Dial for User " + user.getName() + " found user object without URI, updating",  ConferenceLog.formatArg(this.place.getName()));
								}
								du.setUri(phoneNumber);				
								((DefaultConference)getConference()).updateUser(du);
							}
						}
					}
				}
			}
			else
			{			
				// Non-SIP new bindings register with a PinManager PIN; the dial follows in
				// processRegisterAndDialResponse.
				getConference().registerUser(dialName, role, getUserPin(dialName), 
					new RegisterAndDialResponseHandler(phoneNumber, 
					dialMode, mediaFlag, memberId, user));	
			}
		}
	}


	/** 
	 * If the conference place is being disposed, sends a dial failure response
	 * (including the time of the failure, if known) for the given client context.
	 * Only applies when the conference is a DefaultConference.
	 * 
	 * @param user
	 * @return true if a failure response was sent
	 */
	private boolean sendFailureIfPlaceBeingDisposed(DefaultUser user, Integer clientContext)
	{
		boolean result = false;

		if (this.conference != null)
		{
			if (this.conference instanceof DefaultConference)
			{
				DefaultConference defaultConference = (DefaultConference) this.conference;

				Property property = defaultConference.getProperty("com.ibm.telephony.conferencing.property.ConferencePlaceBeingDisposed");
				if (property != null)
				{
					String timeOfDay = null;
					// The property value is read as milliseconds since the epoch and shown as
					// kk:mm:ss, where kk runs 1 to 24; a value that does not parse leaves the time
					// out. Example result: the failure text followed by " (13:05:09)".
					String timeString = property.getValue();
					if (timeString != null)
					{
						try
						{
							long timeMS = Long.parseLong(timeString);
							Date timeOfFailure = new Date(timeMS);
							timeOfDay = s_timeFormat.format(timeOfFailure);
						}
						catch (Exception e)
						{
							timeOfDay = null;		// format failure
						}
					}

					StringBuffer sb = new StringBuffer();
					String failureMessage = "Call or meeting being terminated due to Server failure";

					String matchableMsg = "meeting_not_avail_server_failure";
					// getMessageForUser supplies a localised text; a null or empty result keeps
					// the built-in English text.
					String msg = ConferenceInstance.getMessageForUser(user, matchableMsg);
					if (msg != null && msg.length() > 0)
						failureMessage = msg;

					sb.append(failureMessage);
					if (timeOfDay != null)
					{
						sb.append(" (");
						sb.append(timeOfDay);
						sb.append(')');
					}

					sendDialFailureResponse(clientContext, sb.toString());
					result = true;
				}
			}
		}
		return result;
	}



	/**
	 * Starts moving the call to another provider. The conference document is copied with
	 * ServiceProviderId set to the new service and the expected user count set to 3, and
	 * createConference is called with the old login; CreateConfResponseHandler,
	 * StartConfResponseHandler and PromotionRegisterUserResponseHandler continue the chain.
	 * Without a document, or without a ServiceProviderId in it, nothing is created and the queued
	 * dialers stay queued.
	 */
	private void startPromoteService(AbstractSipConferenceService sipService, ConferenceInstance conferenceInstance) 
	{

		DefaultConference defaultConference = (DefaultConference) this.getConference();
		String meetingId = null;

		// Rewrite the conference document with the new service provider id
		Property docProperty = defaultConference.getProperty("com.ibm.telephony.conferencing.property.ConferenceDocument");
		if (docProperty != null)
		{
			String docXml = docProperty.getValue();
			if (docXml != null)
			{
				ConferenceDocument document = new ConferenceDocument(docXml);
				String serviceProviderId = sipService.getId();
				if (diagnostics.isLoggable(Level.FINE))
				{
					diagnostics.logp(Level.FINE, "UserManager", "startPromoteService", "Promotion ServiceProviderId is" + serviceProviderId);
					conferenceLogger.logp(Level.FINE, "UserManager", "startPromoteService", "Promotion ServiceProviderId is" + serviceProviderId,
							ConferenceLog.formatArg(place.getName()));
				}
				Property providerIdProperty = document.getProperty("com.ibm.telephony.conferencing.property.ServiceProviderId");
				if (providerIdProperty != null)
				{
					// Only the parsed copy sent to the new service changes; the old conference's
					// document property is not written back.
					document.setExpectedUsers(3);
					providerIdProperty.setValue(serviceProviderId);
					document.setConferenceProperty(providerIdProperty);
					meetingId = document.toXmlString();
					if (diagnostics.isLoggable(Level.FINE))
					{
						diagnostics.logp(Level.FINE, "UserManager", "startPromoteService", "After updating serviceProviderId, doc is\n" + meetingId);
						conferenceLogger.logp(Level.FINE, "UserManager", "startPromoteService", "After updating serviceProviderId, doc is\n" + meetingId,
								ConferenceLog.formatArg(place.getName()));
					}
				}
			}
		}

		if (meetingId != null)
		{
			if (diagnostics.isLoggable(Level.FINE))
			{
				diagnostics.logp(Level.FINE, "UserManager", "startPromoteService", "Promoting service, calling createConference for conference " + place.getName());
				conferenceLogger.logp(Level.FINE, "UserManager", "startPromoteService", "Promoting service, calling createConference for conference " + place.getName(),
						ConferenceLog.formatArg(place.getName()));
			}
			sipService.createConference(defaultConference.getLogin(), meetingId,
					new CreateConfResponseHandler(defaultConference, conferenceInstance, sipService));
		}
		else if (diagnostics.isLoggable(Level.FINE))
		{
			diagnostics.logp(Level.FINE, "UserManager", "startPromoteService", "Need to promote service but no conference document found");
			conferenceLogger.logp(Level.FINE, "UserManager", "startPromoteService", "Need to promote service but no conference document found",
					ConferenceLog.formatArg(place.getName()));
		}
	}



	/**
	 * Applies a media control request to the user bound to the given member id.
	 * @param memberId
	 * @param controlFlag
	 * @param mediaFlag
	 */
	public void mediaControl(Integer memberId, int controlFlag, int mediaFlag) {	

		if (diagnostics.isLoggable(Level.FINE))	{
			diagnostics.logp(Level.FINE, "UserManager", "mediaControl", "mediaControl entered for memberId : " + memberId + " controlFlag: " + controlFlag + " mediaFlag: " + mediaFlag);
			conferenceLogger.logp(Level.FINE, "UserManager", "mediaControl", "mediaControl entered for memberId : " + memberId + 
					" controlFlag: " + controlFlag + " mediaFlag: " + mediaFlag, ConferenceLog.formatArg(place.getName()));
		}

		// A missing binding is not an error here: the request is still sent, with a null User and
		// a handler built from the null binding.
		UserBinding userBinding = this.getUserBindingForMemberId(memberId);
		User user = null;
		if (userBinding != null) {
			user = userBinding.getUser();
			if (diagnostics.isLoggable(Level.FINE)) {
				String loggedUser = null;
				if (user != null)
					loggedUser = user.getName();
				diagnostics.logp(Level.FINE, "UserManager", "mediaControl", "mediaControl, user is : " + loggedUser);
				conferenceLogger.logp(Level.FINE, "UserManager", "mediaControl", "mediaControl, user is : " + loggedUser,
						ConferenceLog.formatArg(place.getName()));
			}
		}
		this.getConference().mediaControl(user, controlFlag, mediaFlag, new MediaControlHandler(userBinding));
	}


	
	/**
	 * Handles one member entering any section, via the proxy. It picks or builds the member's
	 * binding, publishes the member's phone number attribute, binds and indexes the member, and,
	 * if the binding has no conference User and a conference is bound, registers it as a
	 * participant.
	 */
	public void processPlaceUserEntered(UserInPlace placeUser) {
		int currentUserCount = 0;

		// Keep track of how many users are in this place
		synchronized(placeUserCountLock) {
			// Pre-increment inside the lock: with two members present, a third entry stores and
			// logs 3.
			currentUserCount = ++placeUserCount;
		}

		if (diagnostics.isLoggable(Level.FINE)) {
			StringBuilder sb = new StringBuilder();
			sb.append("Place user entered: ").append(getName(placeUser)).append("\n")
			.append("Unique Name:  ").append(getName(placeUser)).append("\n")
			.append("MemberId: ").append(placeUser.getMemberId()).append("\n")
			.append("External: ").append(placeUser.isExternalUser());
			String header = sb.toString();

			diagnostics.logp(Level.FINE, "UserManager", "processPlaceUserEntered", header + "\n" + "PlaceUser Count: " + currentUserCount);
			conferenceLogger.logp(Level.FINE, "UserManager", "processPlaceUserEntered", header + "\n " + "PlaceUser Count: " + currentUserCount,
					ConferenceLog.formatArg(place.getName()));
		}

		if (diagnostics.isLoggable(Level.FINEST))
		{
			diagnostics.logp(Level.FINEST, "UserManager", "processPlaceUserEntered", " PlaceUser: " + placeUser.toString());
			conferenceLogger.logp(Level.FINEST, "UserManager", "processPlaceUserEntered", " PlaceUser: " + placeUser.toString(),
					ConferenceLog.formatArg(place.getName()));
		}

		// Indexed before the binding is chosen, so getPlaceUserWithName already finds this member
		// during the rest of this call.
		addPlaceUser(placeUser);

		UserBinding userBinding = null;
		String userName = getName(placeUser);
		if (placeUser.isExternalUser()) {
			// An external member is first matched against pendingExternalUsers by getName, which
			// returns the display name loginExternalUser used as the pending key, unless the
			// member's "@E " id matches the external conference's originating user.
			userBinding = removePendingExternalUser(userName);
			if (userBinding == null) {
				String sipUri = null;
				String displayName = null;

				if (this.externalConference != null) {
					// When the external member is the external conference's originating user, its
					// new binding gets the external conference's From URI and the member's own
					// name as display name; otherwise it gets neither.
					if (userName.equals(this.externalConference.getOriginatingUserId())) {
						sipUri = this.externalConference.getFromUri();
						displayName = placeUser.getName();
						diagnostics.logp(Level.FINE, "UserManager", "processPlaceUserEntered", "External user with name " + userName + " and SIP URI " + sipUri + " fetched successfully.");
						conferenceLogger.logp(Level.FINE, "UserManager", "processPlaceUserEntered", "External user with name "  + userName + " and SIP URI " + sipUri + " fetched successfully.",
								ConferenceLog.formatArg(place.getName()));
					}
				}
				else {
					if (diagnostics.isLoggable(Level.FINE)) {
						diagnostics.logp(Level.FINE, "UserManager", "processPlaceUserEntered", "External user with name " + userName + ", externalConference is null");
						conferenceLogger.logp(Level.FINE, "UserManager", "processPlaceUserEntered", "External user with name " + userName + ", externalConference is null",
								ConferenceLog.formatArg(place.getName()));
					}
				}
				if (diagnostics.isLoggable(Level.FINE)) {
					diagnostics.logp(Level.FINE, "UserManager", "processPlaceUserEntered", "External user with name " + userName + " and SIP URI " + sipUri + " not found in our pending list. Creating...");
					conferenceLogger.logp(Level.FINE, "UserManager", "processPlaceUserEntered", "External user with name " + userName + " and SIP URI " + sipUri + " not found in our pending list. Creating...",
							ConferenceLog.formatArg(place.getName()));
				}
				userBinding = createUserBinding(userName, "com.ibm.telephony.conferencing.property.ParticipantUserRole");
				if (sipUri != null) {
					userBinding.setSipUri(sipUri);
				}
				if (displayName != null) {
					userBinding.setDisplayName(displayName);
				}
			}
		}
		else {
			userBinding = createUserBinding(userName, "com.ibm.telephony.conferencing.property.ParticipantUserRole");
			if (userBinding.getPlaceUser() != null) {   // It is possible that a place user left, but the external user survived.
				this.logoutExternalUser(userBinding);
			}
		}

		// Publishes the phone number attribute on the member before the binding is tied to it.
		setUserPhoneNumbers(placeUser);

		bindPlaceUser(userBinding, placeUser);

		addUser(userBinding);

		// Registration happens only for a binding with no User, so a member whose call survived as
		// an external user keeps its existing User. A SIP URI, set above only for the external
		// originating user, selects registerUserSip on a SipConference.
		if (userBinding.getUser() == null && this.getConference() != null) {	
			String sipUri = userBinding.getSipUri();
			if (diagnostics.isLoggable(Level.FINE)) {
				diagnostics.logp(Level.FINE, "UserManager", "processPlaceUserEntered", "For place user entered, calling registerUser for " + userName);
				conferenceLogger.logp(Level.FINE, "UserManager", "processPlaceUserEntered", "For place user entered, calling registerUser for " + userName,
						ConferenceLog.formatArg(place.getName()));
			}

			Conference conferenceObj = this.getConference();

			if ((sipUri != null) && (conferenceObj instanceof SipConference)) {
				((SipConference)conferenceObj).registerUserSip(userName,
						"com.ibm.telephony.conferencing.property.ParticipantUserRole", getUserPin(userName), sipUri, 
						new RegisterUserHandler(userBinding));
			}
			else 
				conferenceObj.registerUser(
						userName, 
						"com.ibm.telephony.conferencing.property.ParticipantUserRole", 
						getUserPin(userName),
						new RegisterUserHandler(userBinding));
		}
	}





	public void processPlaceUserLeft(UserInPlace placeUser) {
		int currentUserCount = 0;
		// Decrement with a floor: a leave reported while the count is already 0 would give -1, and
		// both the field and the logged value are reset to 0.
		synchronized(placeUserCountLock) {
			currentUserCount = --placeUserCount;
			if (currentUserCount < 0) {
				placeUserCount = 0;
				currentUserCount = 0;
			}
		}

		ConferenceInstance conferenceInstance = this.getConferenceInstance();

		if (diagnostics.isLoggable(Level.FINE))
		{
			StringBuilder sb = new StringBuilder();
			sb.append("Place user left : ").append(getName(placeUser)).append("\n")
			.append("CommunityName:  ").append(placeUser.getCommunityName()).append("\n")
			.append("MemberId : ").append(placeUser.getMemberId()).append("\n")
			.append("PlaceUser Count: ").append(currentUserCount);

			diagnostics.logp(Level.FINE, "UserManager", "processPlaceUserLeft", sb.toString());
			conferenceLogger.logp(Level.FINE, "UserManager", "processPlaceUserLeft", sb.toString(),
					ConferenceLog.formatArg(this.place.getName()));
		}
		if (diagnostics.isLoggable(Level.FINEST))
		{
			diagnostics.logp(Level.FINEST, "UserManager", "processPlaceUserLeft", placeUser.toString());
			conferenceLogger.logp(Level.FINEST, "UserManager", "processPlaceUserLeft", placeUser.toString(), ConferenceLog.formatArg(this.place.getName()));
		}

		removePlaceUser(placeUser);
		// External members only leave the name index; everything below applies to ordinary
		// members.
		if (!placeUser.isExternalUser())
		{
			UserBinding userBinding = this.getUserBindingForName(getName(placeUser));

			/*
			 * If the user's endpoint is flagged as a computer, we will NOT
			 * login as an external user
			 */
			
			boolean endpointIsComputer = false;

			if (userBinding != null)
			{
			    User user = userBinding.getUser();
			    if (user instanceof DefaultUser)
			    { 
				DefaultUser defaultUser = (DefaultUser) user;
				
				// EndpointIsComputer, set by the dial methods, decides what happens to a
				// still-connected call when its member leaves the place.
				Property epIsComputerProp = defaultUser.getProperty("com.ibm.telephony.conferencing.property.EndpointIsComputer");
				if ((epIsComputerProp != null) && (epIsComputerProp.getBooleanValue()))
				{
				    endpointIsComputer = true;
				    if (diagnostics.isLoggable(Level.FINE))
				    {
					diagnostics.logp(Level.FINE, "UserManager", "processPlaceUserLeft", getName(placeUser) + " endpoint is Computer. Will not login as external user");
					conferenceLogger.logp(Level.FINE, "UserManager", "processPlaceUserLeft", getName(placeUser) + " endpoint is Computer. Will not login as external user",
							ConferenceLog.formatArg(this.place.getName()));
				    }
				}			    	
			    }
			}

			// Acts only when the binding still belongs to this departing member, compared by
			// member id, and its call is connected. The call is kept by logging it back into the
			// place as an external user, unless the endpoint is a computer, in which case it is
			// disconnected with the member acting on itself.
			if ((userBinding != null) && (userBinding.getPlaceUser() != null) &&
					userBinding.getPlaceUser().getMemberId().equals(placeUser.getMemberId()) &&
					userBinding.isConnected())
			{
				if (!endpointIsComputer)
				{
				    if (diagnostics.isLoggable(Level.FINE))
				    {
					diagnostics.logp(Level.FINE, "UserManager", "processPlaceUserLeft", "Logging in as external user because we appear to be still connected");
					conferenceLogger.logp(Level.FINE, "UserManager", "processPlaceUserLeft", "Logging in as external user because we appear to be still connected",
							ConferenceLog.formatArg(this.place.getName()));
				    }
				    loginExternalUser(userBinding);
				}
				else
				{
				    if (diagnostics.isLoggable(Level.FINE))
				    {
					diagnostics.logp(Level.FINE, "UserManager", "processPlaceUserLeft", "Treating as disconnectUser because endpoint is Computer");
					conferenceLogger.logp(Level.FINE, "UserManager", "processPlaceUserLeft", "Treating as disconnectUser because endpoint is Computer",
							ConferenceLog.formatArg(this.place.getName()));
				    }
				    // Called directly, not through the proxy, since this method already runs on
				    // the dispatcher when SectionHandler reaches it through getProxy.
				    disconnectUser(placeUser.getMemberId(), placeUser.getMemberId());
				}
			}
			
			if (diagnostics.isLoggable(Level.FINEST))
			{
				diagnostics.logp(Level.FINEST, "UserManager", "processPlaceUserLeft", "PlaceUserCount is " + this.placeUserCount);
				conferenceLogger.logp(Level.FINEST, "UserManager", "processPlaceUserLeft", "PlaceUserCount is " + this.placeUserCount,
						ConferenceLog.formatArg(this.place.getName()));
			}

			/*
			 * When only one place user remains and that user happens to be
			 * a RecordingServer, then trigger an end-of-call for the entire conference
			 */

			if (placeUserCount == 1)
			{
				// With exactly one member left, the binding at index 0 of userList is checked; if
				// its User's name starts with the recording server prefix and has a URI,
				// conference control is stopped and the focus disposed for everyone. An empty list
				// throws inside the try and is only logged.
				String recordingServerPrefix = DefaultUser.getRecordingServerUserPrefix();
				if (recordingServerPrefix != null)
				{
					try {
						UserBinding aUserBinding = (UserBinding) userList.get(0);
						if (aUserBinding != null)
						{
							DefaultUser aUser = ((DefaultUser)aUserBinding.getUser());
							if (aUser != null)
							{
								if (diagnostics.isLoggable(Level.FINE))
								{
									diagnostics.logp(Level.FINE, "UserManager", "processPlaceUserLeft", "aUser is " + aUser.getName());
									conferenceLogger.logp(Level.FINE, "UserManager", "processPlaceUserLeft", "aUser is " + aUser.getName(),
											ConferenceLog.formatArg(this.place.getName()));
								}
								if (aUser.getName().startsWith(recordingServerPrefix))
								{
									String sipfocusId = aUser.getUri();
									if (conferenceInstance != null && sipfocusId != null)
									{
										if (diagnostics.isLoggable(Level.FINE))
										{
											diagnostics.logp(Level.FINE, "UserManager", "processPlaceUserLeft", 
													"For conference on place " + this.place.getName() +
													" RecordingServer only remaining user: " + aUser.getName() +
													". Will end call for all users");
											conferenceLogger.logp(Level.FINE, "UserManager", "processPlaceUserLeft", 
													"For conference on place " + this.place.getName() +
													" RecordingServer only remaining user: " + aUser.getName() +
													". Will end call for all users",
													ConferenceLog.formatArg(this.place.getName()));
										}
										this.conference.stopControl(null);
										ConferenceManager conferenceMgr = ConferenceManager.getInstance();
										conferenceMgr.disposeConference(this.conference.getId(), this.place.getName(), true);
									}
								}		
							}
						}
					} catch (Exception e) {
						diagnostics.logp(Level.WARNING, "UserManager", "processPlaceUserLeft", e.getMessage(), e);
						conferenceLogger.logp(Level.WARNING, "UserManager", "processPlaceUserLeft", e.getMessage(),
								ConferenceLog.formatThrowable(this.place.getName(), e));
					}

				}


			}
		}
	}



	// catch attribute added or changed
	public void processAttributeChanged(PlaceMemberEvent event) {
		// Two attribute keys are handled: key 1623 carries a string passed to processUserLocale,
		// and key 3 being added or changed makes the member moderator. Any other key is ignored.
		if (event.getAttributeKey() == 1623) {
			String localeStr = event.getAttribute().getString();
			processUserLocale(event.getPlaceMember(), localeStr);
		} else if (event.getAttributeKey() == 3) {
			processModerator(event.getPlaceMember(), true);
		}
	}



	// catch attribute removed
	public void processAttributeRemoved(PlaceMemberEvent event) {
		// Removal of attribute key 3 demotes the member to participant.
		if (event.getAttributeKey() == 3) {
			processModerator(event.getPlaceMember(), false);
		}
	}


	
	/**
	 * Utility method for validating a specified participant count against the maximum number of
	 * allowed participants for the conference. The rules are slightly different depending on whether
	 * or not the conference is a 'Meeting Room' call.
	 * 
	 * - In the case of a meeting-room call, the validation is done based on
	 *   the number of users for whom 'dialStarted'=true
	 * - In the case of a non-meeting-room call, the validation is done
	 *   by the DefaultConference object's own user count
	 * 
	 * @param participantCount
	 * @return true unless the maximum has been exceeded 
	 */
	protected synchronized boolean validateParticipantCount(int participantCount) {
		boolean result = true;

		// The cast expects a DefaultConference to be bound. The method is synchronized on this
		// UserManager in addition to the name lock taken for the scan.
		DefaultConference defaultConference = (DefaultConference) this.conference;
		
		if (!defaultConference.getIsMeetingRoom())
		{
			// For non-meeting-room type calls, just use the actual
			// number of users in the conference, and foward it
			// to the DefaultConferece validate method.

			if (diagnostics.isLoggable(Level.FINEST))
			{
				diagnostics.logp(Level.FINEST, "UserManager", "validateParticipantCount", "Not a meeting room call, will use DefaultConference object user count");
				conferenceLogger.logp(Level.FINEST, "UserManager", "validateParticipantCount", "Not a meeting room call, will use DefaultConference object user count",
						ConferenceLog.formatArg(this.place.getName()));
			}
			
			result = defaultConference.validateParticipantCount(participantCount);
		}
		else
		{
			// First, calculate the number of users for whom dialStarted=true

			int users_for_whom_dialStarted_true = 0;
			// Example: a meeting room with bindings for four names, three of them with dialStarted
			// set, passes 3 as the second argument; disconnectUser clears the flag and so lowers
			// that count.
			synchronized(userBindingsByNameLock)
			{            
				Iterator it = userBindingsByName.values().iterator();
				while (it.hasNext())
				{
					UserBinding u = (UserBinding) it.next();
					if (u.getDialStarted())
						users_for_whom_dialStarted_true++;
				}
			}

			// Meeting room call. Call conference-selective version of validateParticipantCount
			// on DefaultConference
			
			if (diagnostics.isLoggable(Level.FINEST))
			{
				diagnostics.logp(Level.FINEST, "UserManager", "validateParticipantCount", "Meeting room call, number of users for whom dialStarted=true is " + users_for_whom_dialStarted_true);
				conferenceLogger.logp(Level.FINEST, "UserManager", "validateParticipantCount", "Meeting room call, number of users for whom dialStarted=true is " + users_for_whom_dialStarted_true,
						ConferenceLog.formatArg(this.place.getName()));
			}
			
			result = defaultConference.validateParticipantCount(participantCount, users_for_whom_dialStarted_true);
		}
		return result;
	}


  public void timerExpired(Timer timer)
  {
    // The period comes from the field, not the timer argument. With the 30-second period, twelve
    // empty ticks reach 360, which is not above the limit, and the thirteenth reaches 390 and
    // tears the conference down, about six and a half minutes after the place emptied.
    int periodSeconds = (int) (this.timer.getPeriod() / 1000);
    String placeName = null;

    if (placeUserCount <= 0)
    {
      placeName = place.getName();

      secondsWithNoPlaceUsers += periodSeconds;

      // With a 30-second period the total is a multiple of 60 on every second empty tick, so the
      // FINEST line is written once a minute.
      if (diagnostics.isLoggable(Level.FINEST) && (secondsWithNoPlaceUsers % 60 == 0))
      {
        diagnostics.logp(Level.FINEST, "UserManager", "timerExpired", "Conference in place "+placeName + " received timer alert, secondsWithNoPlaceUsers=" + secondsWithNoPlaceUsers);
        conferenceLogger.logp(Level.FINEST, "UserManager", "timerExpired", "Conference in place "+placeName + " received timer alert, secondsWithNoPlaceUsers=" + secondsWithNoPlaceUsers, ConferenceLog.formatArg(place.getName()));
      }

      // No place users for more than 6 minutes....
      // So shut down the conference completely and clean up all our resources.
      if (secondsWithNoPlaceUsers > 360)
      {
        // The timer is cancelled first so no further tick repeats the teardown; with no conference
        // bound nothing else happens.
        this.timer.cancel();
        this.timer = null;

        if (conference != null)
        {
          String conferenceTitle = "?";

          // Only a DefaultConference gives us a title
          if (conference instanceof DefaultConference)
          {
            conferenceTitle = ((DefaultConference)conference).getTitle();
          }

          if (diagnostics.isLoggable(Level.WARNING)) {
            diagnostics.logp(Level.WARNING, "UserManager", "timerExpired",
              NLS.bind(LogMessages.warn_end_completely_due_to_inactivity, conferenceTitle, place.getName()));
            conferenceLogger.logp(Level.WARNING, "UserManager", "timerExpired",
              NLS.bind(LogMessages.warn_end_completely_due_to_inactivity, conferenceTitle, place.getName()),
              ConferenceLog.formatArg(place.getName()));
          }

          // First call stopControl on the Conference object
          conference.stopControl(null);

          TelephonyService telephonyService = ConferenceManager.getTelephonyService();

          // Second, dispose a SIP-enabled Conference through the ConferenceManager,
          // otherwise just clean up the place in the telephony service
          if ( (conference instanceof DefaultConference) &&
               ((DefaultConference)conference).getSipEnabled())
          {
              // A SIP-enabled DefaultConference is disposed through ConferenceManager; any other
              // conference only has its place cleaned up in the telephony service.
              // processPlaceLeft then runs in both cases when a telephony service exists.
              ConferenceManager.getInstance().disposeConference(conference.getId(), placeName, true);
          }
          else if (telephonyService != null)
          {
            telephonyService.cleanUpPlace(placeName);
          }

          if (telephonyService != null)
          {
            if (diagnostics.isLoggable(Level.FINE)) {
              diagnostics.logp(Level.FINE, "UserManager", "timerExpired", "Calling processPlaceLeft for place with Id " + placeName);
              conferenceLogger.logp(Level.FINE, "UserManager", "timerExpired", "Calling processPlaceLeft for place with Id " + placeName, ConferenceLog.formatArg(place.getName()));
            }

            telephonyService.processPlaceLeft(place);
          }
        }
      }
    }
    else
    {
      // Any tick that finds a member restarts the empty-place count from zero.
      secondsWithNoPlaceUsers = 0;
    }
  }




  /**
   * Applies a moderator change from the place attribute to the member's binding, which must exist.
   * The focus's moderator record is set only when the User has a URI, and on demotion it is
   * cleared only if it still holds this user's URI, so a record naming a different URI is left
   * alone.
   */
  protected void processModerator(PlaceMember placeMember, boolean isModerator)
  {
    UserBinding userBinding = getUserBindingForMemberId(placeMember.getMemberId());

    String uri = null;
    ConferenceInstance conferenceInstance = getConferenceInstance();

    User user = userBinding.getUser();

    if ((user != null) && (user instanceof DefaultUser))
    {
      uri = ((DefaultUser)user).getUri();
    }

    if (isModerator)
    {
      // User became the moderator
      userBinding.setRole("com.ibm.telephony.conferencing.property.ModeratorUserRole");

      // Update the ConferenceInstance, if there is one, to remember the moderator
      if ((uri != null) && (conferenceInstance != null))
      {
        conferenceInstance.setModeratorUri(uri);
        conferenceInstance.setModeratorName(userBinding.getName());
        conferenceInstance.setModeratorDisplayName(userBinding.getDisplayName());
      }
    }
    else
    {
      // User is no longer the moderator
      userBinding.setRole("com.ibm.telephony.conferencing.property.ParticipantUserRole");

      // Clear the moderator in the ConferenceInstance, if it is this user
      if ((uri != null) && (conferenceInstance != null))
      {
        String oldUri = conferenceInstance.getModeratorUri();

        if ((oldUri != null) && oldUri.equals(uri))
        {
          conferenceInstance.setModeratorUri(null);
          conferenceInstance.setModeratorName(null);
          conferenceInstance.setModeratorDisplayName(null);
        }
      }
    }
  }



  /**
   * Stores the locale on the member's binding; a member with no binding only produces a log line,
   * where a null member id is shown as 0.
   */
  protected void processUserLocale(PlaceMember placeMember, String locale)
  {
    UserBinding userBinding = getUserBindingForMemberId(placeMember.getMemberId());

    if (userBinding != null) {
      userBinding.setLocale(locale);
    } else if (diagnostics.isLoggable(Level.FINE)) {
      Integer memberId = 0;

      if (placeMember.getMemberId() != null) memberId = placeMember.getMemberId();

      String placeNameStr = null;
      if (place.getName() != null) placeNameStr = place.getName();

      diagnostics.logp(Level.FINE, "UserManager", "processUserLocale",
        "Found no user binding for memberId " + memberId + " on place " + placeNameStr);
      conferenceLogger.logp(Level.FINE, "UserManager", "processUserLocale",
        "Found no user binding for memberId " + memberId + " on place " + placeNameStr, ConferenceLog.formatArg(placeNameStr));
    }
  }



  /**
   * Returns null in this class, so setUserPhoneNumbers writes an empty list; a subclass that
   * overrides it supplies the numbers written there.
   */
  protected List getUserPhoneNumbers(UserInPlace user)
  {
    return null;
  }



  /**
   * Encodes the numbers as a four-byte count followed by one DataOutputStream UTF string per
   * number and stores them on the member as attribute 1622; with two numbers the bytes are the
   * count 2 and then two length-prefixed strings. An IOException is only logged and no attribute
   * is set.
   */
  protected void setUserPhoneNumbers(UserInPlace user)
  {
    try
    {
      ByteArrayOutputStream bOut = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bOut);

      List userPhoneNumbers = getUserPhoneNumbers(user);

      if (userPhoneNumbers != null)
      {
        out.writeInt(userPhoneNumbers.size());

        for (Iterator i = userPhoneNumbers.iterator(); i.hasNext(); )
        {
          String phoneNumber = (String)i.next();
          out.writeUTF(phoneNumber);
        }
      }
      else
      {
        out.writeInt(0);
      }

      user.putAttribute(new STAttribute(1622, bOut.toByteArray()));
    }
    catch (IOException e)
    {
      diagnostics.log(Level.SEVERE, "setUserPhoneNumbers", e);
    }
  }



  protected void loginExternalUser(UserBinding userBinding)
  {
    String displayName = userBinding.getDisplayName();

    if (diagnostics.isLoggable(Level.FINE))
    {
      diagnostics.logp(Level.FINE, "UserManager", "loginExternalUser", "Login external user " + displayName);
      conferenceLogger.logp(Level.FINE, "UserManager", "loginExternalUser", "Login external user " + displayName, ConferenceLog.formatArg(place.getName()));
    }

    addPendingExternalUser(displayName, userBinding);
    place.addExternalUser("@E " + userBinding.getUser().getName(), displayName, true);
    userBinding.unbindPlaceUser();
  }



  /**
   * Does nothing for a binding that is not external; otherwise the place removes the binding's
   * external member and the binding forgets it.
   */
  protected void logoutExternalUser(UserBinding userBinding)
  {
    if (userBinding.isExternal())
    {
      if (diagnostics.isLoggable(Level.FINE))
      {
        diagnostics.logp(Level.FINE, "UserManager", "logoutExternalUser", "Logout external user " + userBinding.getName());
        conferenceLogger.logp(Level.FINE, "UserManager", "logoutExternalUser", "Logout external user " + userBinding.getName(), ConferenceLog.formatArg(place.getName()));
      }

      place.removeExternalUser(userBinding.getPlaceUser());
      userBinding.unbindPlaceUser();
    }
  }



  protected void addPendingExternalUser(String displayName, UserBinding userBinding)
  {
    pendingExternalUsers.put(displayName, userBinding);
  }



  protected UserBinding removePendingExternalUser(String displayName)
  {
    return (UserBinding)pendingExternalUsers.remove(displayName);
  }



  /**
   * Returns null when no binding is indexed under memberId.
   */
  protected UserBinding getUserBindingForMemberId(Integer memberId)
  {
    return (UserBinding)userBindingsByMemberId.get(memberId);
  }



  /**
   * Returns null for a name with no binding; names are the dial or registration names, which may
   * carry a counter suffix.
   */
  protected UserBinding getUserBindingForName(String userName)
  {
    return (UserBinding)userBindingsByName.get(userName);
  }



  protected UserBinding getUserBinding(User user)
  {
    return (UserBinding)userBindingMap.get(user);
  }



  /**
   * Get-or-create by name. A new binding gets its PIN from PinManager along with the place,
   * current conference and dispatcher, and is indexed at once by addUser. An existing binding is
   * returned as is, its role replaced only when role is non-null and different; a null role leaves
   * it unchanged.
   */
  protected UserBinding createUserBinding(String name, String role)
  {
    UserBinding userBinding = getUserBindingForName(name);

    if (userBinding == null)
    {
      if (diagnostics.isLoggable(Level.FINE))
      {
        diagnostics.logp(Level.FINE, "UserManager", "createUserBinding", "Creating user binding: " + name + " with role " + role);
        conferenceLogger.logp(Level.FINE, "UserManager", "createUserBinding", "Creating user binding: " + name + " with role " + role, ConferenceLog.formatArg(place.getName()));
      }

      userBinding = new UserBinding(name, role, getUserPin(name), getPlace(), getConference(), commandDispatcher);
      addUser(userBinding);
    }
    else
    {
      if ((role != null) && !role.equals(userBinding.getRole()))
      {
        if (diagnostics.isLoggable(Level.FINE))
        {
          diagnostics.logp(Level.FINE, "UserManager", "createUserBinding", "For user binding: " + name + " changing role to " + role);
          conferenceLogger.logp(Level.FINE, "UserManager", "createUserBinding", "For user binding: " + name + " changing role to " + role, ConferenceLog.formatArg(place.getName()));
        }

        userBinding.setRole(role);
      }
    }

    return userBinding;
  }



  protected String getUserPin(String name)
  {
    return getPinManager().getPin(name);
  }



  protected String getName(UserInPlace user)
  {
    String userName = user.getName();

    if (user.isAnon())
    {
      // Anonymous users don't give us a name
      userName = user.getId().getId();
    }
    else if (user.isExternalUser())
    {
      // External users carry the originating user's id after the "@E " prefix
      // in their id.  We must reassociate this user with the original
      // originating user, if possible.
      if (externalConference != null)
      {
        String name = user.getId().getId();

        if (name.startsWith("@E "))
        {
          String id = name.substring("@E ".length());

          if (id.equals(externalConference.getOriginatingUserId()))
          {
            userName = id;
          }
        }
      }
    }
    else
    {
      userName = user.getId().getId();
    }

    return userName;
  }



  /**
   * PinManager doubles as the record of names in use. Counting starts at 1 with a space before the
   * number, so "Bob" with "Bob" and "Bob 1" taken returns "Bob 2"; a free name is returned
   * unchanged.
   */
  protected String generateUniqueName(String name)
  {
    int counter = 1;
    String uniqueName = name;

    while (getPinManager().isSet(uniqueName))
    {
      uniqueName = name + " " + counter;
      counter++;
    }

    return uniqueName;
  }



  protected Conference getConference()
  {
    return conference;
  }



  /**
   * Every conference change, including the swap at the end of a promotion and the reset to null in
   * unbindConference, is pushed to all existing bindings.
   */
  protected void setConference(Conference conference)
  {
    this.conference = conference;

    setConferenceForCurrentUsers(conference);
  }



  protected Place getPlace()
  {
    return place;
  }



  protected UserManagerProxy getProxy()
  {
    return proxy;
  }



  protected PinManager getPinManager()
  {
    return pinManager;
  }



  /**
   * Walks userList, not the maps, so each listed binding is updated once. A bound DefaultUser also
   * gets the conference, so after a promotion the User and its binding point at the same
   * conference.
   */
  protected void setConferenceForCurrentUsers(Conference conference)
  {
    for (Iterator i = userList.iterator(); i.hasNext(); )
    {
      UserBinding userBinding = (UserBinding)i.next();

      if (userBinding != null)
      {
        if (diagnostics.isLoggable(Level.FINE))
        {
          diagnostics.logp(Level.FINE, "UserManager", "setConferenceForCurrentUsers",
              "Setting conference for UserBinding " + userBinding + userBinding.getName() + " to " + conference + " with id " + ((conference != null)?String.valueOf(conference.getId()):"?"));
          conferenceLogger.logp(Level.FINE, "UserManager", "setConferenceForCurrentUsers",
              "Setting conference for UserBinding " + userBinding + userBinding.getName() + " to " + conference + " with id " + ((conference != null)?String.valueOf(conference.getId()):"?"), ConferenceLog.formatArg(place.getName()));
        }

        userBinding.setConference(conference);

        User user = userBinding.getUser();

        if (user instanceof DefaultUser)
        {
          // Also set the conference inside the DefaultUser itself
          if (diagnostics.isLoggable(Level.FINE))
          {
            diagnostics.logp(Level.FINE, "UserManager", "setConferenceForCurrentUsers",
              "Setting conference for DefaultUser " + user.getName() + " to " + userBinding.getName() + " to " + conference);
            conferenceLogger.logp(Level.FINE, "UserManager", "setConferenceForCurrentUsers",
              "Setting conference for DefaultUser " + user.getName() + " to " + userBinding.getName() + " to " + conference, ConferenceLog.formatArg(place.getName()));
          }

          ((DefaultUser)user).setConference(conference);
        }
      }
    }
  }



  /**
   * Asks each binding in userList to register with the conference just bound; bindConference calls
   * it after attaching the conference listener.
   */
  protected void registerCurrentUsers()
  {
    for (Iterator i = userList.iterator(); i.hasNext(); )
    {
      UserBinding userBinding = (UserBinding)i.next();
      userBinding.register();
    }
  }



  /**
   * Detaches the property listener before unbinding each User, so no later property event for it
   * reaches processUserPropertyChanged; the bindings themselves stay listed and indexed.
   */
  protected void unbindCurrentUsers()
  {
    for (Iterator i = userList.iterator(); i.hasNext(); )
    {
      UserBinding userBinding = (UserBinding)i.next();

      if (userBinding.getUser() != null)
      {
        userBinding.getUser().removePropertyContainerListener(userPropertyHandler);
      }

      userBinding.unbindUser();
    }
  }



  /**
   * Loads the PIN of every user registered in the conference document into PinManager, which makes
   * those names count as taken in generateUniqueName and gives getUserPin their existing PINs.
   */
  protected void setRegisteredPins(ConferenceDocument conferenceDocument)
  {
    List registeredUserNames = conferenceDocument.getRegisteredUserNames();

    for (Iterator i = registeredUserNames.iterator(); i.hasNext(); )
    {
      String name = (String)i.next();
      String pin = conferenceDocument.getRegisteredUserPin(name);

      getPinManager().setPin(name, pin);
    }
  }



  /**
   * Looks up the focus state for this place by the place name; returns null when none exists.
   */
  protected ConferenceInstance getConferenceInstance()
  {
    ConferenceInstance conferenceInstance = null;

    String placeId = getPlace().getName();

    if (diagnostics.isLoggable(Level.FINER))
    {
      diagnostics.logp(Level.FINER, "UserManager", "getConferenceInstance", "PlaceId is " + placeId);
    }

    conferenceInstance = ConferenceManager.getInstance().getInstanceForPlaceId(placeId);

    if (diagnostics.isLoggable(Level.FINER))
    {
      diagnostics.logp(Level.FINER, "UserManager", "getConferenceInstance", "ConferenceInstance is " + conferenceInstance);
    }

    return conferenceInstance;
  }



  /**
   *   Checks if the given UserBinding has the given URI set as its User's URI
   *   if not, it sets it, and updates the Conference with the User
   *
   *   For use with a SIP conference
   *
   *   @param userBinding the binding of which the DefaultUser should be checked for the given URI
   *   @param uri the URI that the Conference should have as part of the User
   *
   *   @return true if the URI was updated, false otherwise
   *
   */
  protected boolean updateUri(UserBinding userBinding, String uri)
  {
    boolean updated = false;

    Conference conference = getConference();

    // Only a DefaultConference is handled here
    if (conference instanceof DefaultConference)
    {
      User user = userBinding.getUser();

      // Only a DefaultUser carries a URI
      if (user instanceof DefaultUser)
      {
        DefaultUser defaultUser = (DefaultUser)user;

        // See if we need to update the Conference with the User's URI.
        if (defaultUser.getUri() == null || (!uri.equals(defaultUser.getUri())))
        {
          if (diagnostics.isLoggable(Level.FINE))
          {
            diagnostics.logp(Level.FINE, "UserManager", "updateUri", "For user binding " +
	    		  userBinding.getName() +  " found user object without the given URI, updating");
            conferenceLogger.logp(Level.FINE, "UserManager", "updateUri", "For user binding " +
              userBinding.getName() +  " found user object without the given URI, updating", ConferenceLog.formatArg(place.getName()));
          }

          defaultUser.setUri(uri);

          ((DefaultConference)getConference()).updateUser(defaultUser);

          updated = true;
        }
      }
    }

    return updated;
  }



  /**
   *    Determines if a given user is valid for the conference.
   *
   *    By "valid", we mean that it exists in the Conference object itself.  If we have a DefaultConference, then
   *    the default is false, and it becomes true only if it is found in the Conference list of Users.
   *
   *    For any other Conference, we just always return true.
   *
   *    @param user - the user to test for validity.
   *
   *    @return true if the user is valid for the Conference, false otherwise.
   *
   */
  protected boolean isValidUserForConference(User user)
  {
    boolean isValid = false;

    // Unless we find otherwise, the user is not valid for the conference

    if (conference != null)
    {
      if (conference instanceof DefaultConference)
      {
        User conferenceUser = ((DefaultConference)conference).getUserWithName(user.getName());

        if (conferenceUser != null)
        {
          isValid = true;
        }
      }
      else
      {
        // For any other Conference object, we don't care about this validity check, so we always assume that it is valid
        isValid = true;
      }
    }

    if (diagnostics.isLoggable(Level.FINEST))
    {
      diagnostics.logp(Level.FINEST, "UserManager", "isValidUserForConference", "For User " + user.getName() +
          ", isValidUserForConference returning " + isValid);
      conferenceLogger.logp(Level.FINEST, "UserManager", "isValidUserForConference", "For User " + user.getName() +
          ", isValidUserForConference returning " + isValid, ConferenceLog.formatArg(place.getName()));
    }

    return isValid;
  }


  /**
   *    Determines if this is a SIP-enabled Conference.
   *
   *    This depends on the ConferenceDocument being set, and having a "true" SIPControl Property.
   *
   *    @return true if this is a SIP-enabled Conference and there is a Conference object, false otherwise.
   *
   */
  protected boolean isSipEnabledConference()
  {
    boolean extractedValue = false;

    Conference conference = getConference();

    if ((conference != null) && (conference instanceof DefaultConference))
    {
      // Find out the value of the SIPControl Property
      Property conferenceDocProp = ((DefaultConference)conference).getProperty("com.ibm.telephony.conferencing.property.ConferenceDocument");

      if (conferenceDocProp != null)
      {
        // Get the content of the ConferenceDocument
        String doc = conferenceDocProp.getValue();

        if (doc != null)
        {
          // Parse the ConferenceDocument so we can access the SIPControl property directly.
          ConferenceDocument conferenceDocument = new ConferenceDocument(doc);

          Property sipControlProperty = conferenceDocument.getProperty("com.ibm.telephony.conferencing.property.SIPControl");
          if (sipControlProperty != null)
          {
            // Example: "TRUE" and "1" enable SIP, while "yes" or a missing property leave the
            // conference non-SIP.
            String propertyValue = sipControlProperty.getValue();

            if (diagnostics.isLoggable(Level.FINE))
            {
              diagnostics.logp(Level.FINE, "UserManager", "isSipEnabled", "SIPControl property found, value is " + propertyValue);
              conferenceLogger.logp(Level.FINE, "UserManager", "isSipEnabled", "SIPControl property found, value is " + propertyValue, ConferenceLog.formatArg(place.getName()));
            }

            // The Property value is accepted as "true" or "1"
            if (propertyValue.equalsIgnoreCase("true") ||
                propertyValue.equals("1"))
            {
              extractedValue = true;
            }
          }
        }
      }
    }

    return extractedValue;
  }



  /**
   *   Get the complete number of expected users, if known
   *
   *   @return the number of users expected for this conference, or -1 if not known
   *
   */
  protected int getExpectedUsers()
  {
    int extractedValue = -1;

    Conference conference = getConference();

    if ((conference != null) && (conference instanceof DefaultConference))
    {
      // Find out the value of the ExpectedUsers Property
      Property conferenceDocProp = ((DefaultConference)conference).getProperty("com.ibm.telephony.conferencing.property.ConferenceDocument");

      if (conferenceDocProp != null)
      {
        // Get the content of the ConferenceDocument
        String doc = conferenceDocProp.getValue();

        if (doc != null)
        {
          // Parse the ConferenceDocument so we can access the ExpectedUsers directly.
          ConferenceDocument conferenceDocument = new ConferenceDocument(doc);

          extractedValue = conferenceDocument.getExpectedUsers();
        }
      }
    }

    return extractedValue;
  }



  /**
   * Marks the member's User with ParticipantDialFailure=true, when one is bound, then sends the
   * failure to its place member. An unknown member id sends nothing, and any exception, including
   * a binding with no place member, is logged and swallowed.
   */
  protected void sendDialFailureResponse(Integer memberId, String detail)
  {
    try
    {
      UserBinding userBinding = getUserBindingForMemberId(memberId);

      if (userBinding != null)
      {
        User user = userBinding.getUser();

        if ( (user != null))
        {
          user.setProperty(new Property("com.ibm.telephony.conferencing.property.ParticipantDialFailure", "true"), null);
        }

        sendDialFailureResponse(userBinding.getPlaceUser(), detail);
      }
    }
    catch(Exception e)
    {
      diagnostics.logp(Level.SEVERE, "UserManager", "sendDialFailureResponse", e.getMessage(), e);
      conferenceLogger.logp(Level.SEVERE, "UserManager", "sendDialFailureResponse", e.getMessage(), ConferenceLog.formatThrowable(place.getName(), e));
    }
  }



  /**
   * Wire format for dial failures: the error id string, then the detail string, both
   * DataOutputStream UTF, sent as data type 737373. The inline copies in the SIP send methods
   * write the same two fields, and RegisterAndDialResponseHandler sends the same layout with the
   * response's error code first.
   */
  protected void sendDialFailureResponse(UserInPlace placeUser, String detail)
  {
    try
    {
      ByteArrayOutputStream bOut = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bOut);

      out.writeUTF("com.ibm.telephony.conferencing.error.DialFailure");

      out.writeUTF(detail);

      placeUser.sendData(737373, bOut.toByteArray());
    }
    catch(IOException e)
    {
      diagnostics.logp(Level.SEVERE, "UserManager", "sendDialFailureResponse", e.getMessage(), e);
      conferenceLogger.logp(Level.SEVERE, "UserManager", "sendDialFailureResponse", e.getMessage(), ConferenceLog.formatThrowable(place.getName(), e));
    }
  }



  /**
   *   Simple predicate test for whether we should use SIP to make dial-out phone calls
   *   to the given uri.
   *   If sipEnabled and if the given uri is -not- null and -does- start with "sip:" or "sips:"
   *   then this test returns true, otherwise false.
   *
   *   @return true if this uri should be called with SIP, false otherwise.
   *
   */
  protected boolean shouldUseSip(String uri)
  {
    boolean result = false;

    if (sipEnabled && (uri != null) && isSipUri(uri))
    {
      result = true;
    }

    return result;
  }



  /**
   *   Simple predicate test for whether this URI is a valid SIP URI,
   *   which is just that it starts with "sip:" or "sips:"
   *   No other syntactic checks are made.
   *
   *   @return true if the given URI is a sip or sips URI, false otherwise.
   */
  protected boolean isSipUri(String uri)
  {
    boolean result = true;

    if (uri != null)
    {
      // The test is case sensitive, so "SIP:x" is not treated as SIP.
      if (!uri.startsWith("sip:") && !uri.startsWith("sips:"))
      {
        result = false;
      }
    }
    else
    {
      result = false;
    }

    return result;
  }



  /**
   * Compares the host of a SIP URI with the host of the configured registrar. Example:
   * "sip:bob@hostA:5060;transport=tcp" gives "hostA" after cutting at the last '@', then at ':'
   * and ';'; registrar "sip:hostA;lr" loses its scheme, has no '@' or port and is cut at ';' to
   * "hostA", so the result is true. The comparison is case sensitive, and a URI with no '@' after
   * its first character gives false.
   */
  protected boolean isRegisteredWithOurRegistrar(String uri)
  {
    boolean result = false;

    if (isSipUri(uri))
    {
      int offset = uri.lastIndexOf('@');

      if (offset > 0)
      {
        String domain = uri.substring(offset + 1);
        int colonOffset = domain.indexOf(':');

        if (colonOffset > 0)
        {
          domain = domain.substring(0, colonOffset);
        }

        int semicolonOffset = domain.indexOf(';');
        if (semicolonOffset > 0)
        {
          domain = domain.substring(0,semicolonOffset);
        }

        String registrar = ConferenceManager.getInstance().getSipProxyRegistrarURI();
        if (registrar != null)
        {
          colonOffset = registrar.indexOf(':');

          if (colonOffset > 0)
          {
            registrar = registrar.substring(colonOffset+1);
            offset = registrar.lastIndexOf('@');

            if (offset > 0)
            {
              registrar = registrar.substring(offset + 1);
            }

            colonOffset = registrar.indexOf(':');
            if (colonOffset > 0)
            {
              registrar = registrar.substring(0, colonOffset);
            }

            semicolonOffset = registrar.indexOf(';');
            if (semicolonOffset > 0)
            {
              registrar = registrar.substring(0, semicolonOffset);
            }

            if (domain.equals(registrar))
            {
              result = true;
            }
          }
        }
      }
    }

    return result;
  }



  /**
   *   Set SystemPropertyType properties within the given DefaultConference object which mark it as server hosted
   *
   *   @param conference the DefaultConference which will be updated to
   *                     indicate it is neither point to point nor client hosted.
   *
   */
  protected void updateConferencePropertiesToIndicateServerHosted(DefaultConference conference)
  {
    Property[] propertiesToSet = new Property[2];

    propertiesToSet[0] = new Property("com.ibm.telephony.conferencing.property.SystemPropertyType", "com.ibm.telephony.conferencing.property.ConferenceIsPointToPoint", "false", true);
    propertiesToSet[1] = new Property("com.ibm.telephony.conferencing.property.SystemPropertyType", "com.ibm.telephony.conferencing.property.ConferenceIsClientHosted", "false", true);

    conference.setProperty(propertiesToSet[0]);
    conference.setProperty(propertiesToSet[1]);
  }


    /**
     * Sends a pre-INVITE MESSAGE to the given user.
     */
    protected void sendPreinviteMessageForUser(String userName, String sipUri,
            String dialMode, int mediaFlag, Integer memberId,
            Conference conference, boolean isHostingClient, boolean isFirstUser)
    {
        if (diagnostics.isLoggable(Level.FINEST))
        {
            diagnostics.logp(Level.FINEST, "UserManager",
                    "sendPreinviteMessageForUser", "Entered with userName="
                            + userName + ", sipUri=" + sipUri + ", dialMode="
                            + dialMode + ", mediaFlag=" + mediaFlag
                            + ", memberId=" + memberId + ", hostingClient="
                            + isHostingClient + ", firstUser=" + isFirstUser);

            conferenceLogger.logp(
                    Level.FINEST, 
                    "UserManager", 
                    "sendPreinviteMessageForUser", 
                    "Entered with userName=" + userName 
                    + ", sipUri=" + sipUri 
                    + ", dialMode=" + dialMode 
                    + ", mediaFlag=" + mediaFlag + ", memberId=" + memberId 
                    + ", hostingClient=" + isHostingClient 
                    + ", firstUser=" + isFirstUser, 
                    ConferenceLog.formatArg(place.getName()));
        }

        // Send the pre-INVITE to the client
        try
        {
            // Get conference instance.
            ConferenceInstance conferenceInstance = getConferenceInstance();

            String conferenceId = conference.getId();

            if (diagnostics.isLoggable(Level.FINE))
            {
                diagnostics.logp(Level.FINE, "UserManager",
                        "sendPreinviteMessageForUser",
                        "ConferenceId for pre-INVITE is " + conferenceId);

                conferenceLogger.logp(
                        Level.FINE, 
                        "UserManager", 
                        "sendPreinviteMessageForUser", 
                        "ConferenceId for pre-INVITE is " + conferenceId, 
                        ConferenceLog.formatArg(place.getName()));
            }

            if (diagnostics.isLoggable(Level.FINE))
            {
                diagnostics.logp(Level.FINE, "UserManager",
                        "sendPreinviteMessageForUser",
                        "ConferenceInstance for pre-INVITE is "
                                + conferenceInstance);


                conferenceLogger.logp(
                        Level.FINE, 
                        "UserManager", 
                        "sendPreinviteMessageForUser", 
                        "ConferenceInstance for pre-INVITE is "
                                + conferenceInstance, 
                        ConferenceLog.formatArg(place.getName()));
            }

            // The focus must exist here; a null ConferenceInstance throws and is handled by the
            // catch below like any other failure.
            SipApplicationSession sipAppSession = conferenceInstance
                    .getSipApplicationSession();

            if (diagnostics.isLoggable(Level.FINE))
            {
                diagnostics.logp(Level.FINE, "UserManager",
                        "sendPreinviteMessageForUser",
                        "SipApplicationSession for pre-INVITE is "
                                + sipAppSession);

                conferenceLogger.logp(
                        Level.FINE, 
                        "UserManager", 
                        "sendPreinviteMessageForUser", 
                        "SipApplicationSession for pre-INVITE is "
                                + sipAppSession, 
                        ConferenceLog.formatArg(place.getName()));
            }

            // Record the media flag of the first user dialed
            if (isFirstUser)
            {
                // Only the first user's media flag is stored on the focus.
                conferenceInstance.setMediaFlag(mediaFlag);
            }

            // Create user manager response context to deal with the outcome of
            // the request sent to this user.
            UserManagerResponseContext userManagerResponseContext = new UserManagerResponseContext(
                    getUserBindingForMemberId(memberId).getPlaceUser(),
                    getProxy(), sipUri,
                    dialMode, mediaFlag, memberId, UserManagerResponseContext.Operation.Dial);

            if (diagnostics.isLoggable(Level.FINE))
            {
                diagnostics.logp(Level.FINE, "UserManager",
                        "sendPreinviteMessageForUser",
                        "For client URI " + sipUri
                                + " attempting to send pre-INVITE MESSAGE");

                conferenceLogger.logp(
                        Level.FINE, 
                        "UserManager", 
                        "sendPreinviteMessageForUser", 
                        "For client URI " + sipUri
                                + " attempting to send pre-INVITE MESSAGE", 
                        ConferenceLog.formatArg(place.getName()));
            }

            // Create pre-INVITE as MESSAGE
            SipServletRequest preinviteMessage = conferenceInstance
                    .createPreinviteMessage(sipUri);

            // The UAContext is keyed by the MESSAGE's call id and holds its session; the pending
            // state records whether this user hosts the call, whether it is the first user, and
            // the response context that reports the outcome to the member.
            SipSession sipClientSession = preinviteMessage.getSession();
            UAContext uaContext = conferenceInstance.createContextForUser(
                    userName, sipUri, preinviteMessage.getCallId());
            uaContext.setClientSession(sipClientSession);

            StateConferenceInfoMessagePending clientState = new StateConferenceInfoMessagePending(
                    conferenceInstance, sipClientSession, userName, sipUri);

            clientState.setHostingClient(isHostingClient);
            clientState.setFirstUser(isFirstUser);
            clientState.setUserManagerResponseContext(userManagerResponseContext);

            // The state is installed before send, so a response to the MESSAGE finds the user's
            // context already in StateConferenceInfoMessagePending.
            uaContext.setClientState(clientState);

            // A hosting user marks the whole call as client hosted.
            if (isHostingClient)
            {
                conferenceInstance.setClientHosted(true);
            }
            preinviteMessage.send();

            if (diagnostics.isLoggable(Level.FINE))
            {
                diagnostics.logp(
                        Level.FINE,
                        "UserManager",
                        "sendPreinviteMessageForUser",
                        "ConferenceInstance with Id "
                                + conferenceInstance.getId()
                                + " sending pre-INVITE message to " + sipUri
                                + ">>>\n" + preinviteMessage.toString());

                 conferenceLogger.logp(
                        Level.FINE, 
                        "UserManager", 
                        "sendPreinviteMessageForUser", 
                        "ConferenceInstance with Id "
                                + conferenceInstance.getId()
                                + " sending pre-INVITE message to " + sipUri
                                + ">>>\n" + preinviteMessage.toString(), 
                        ConferenceLog.formatArg(place.getName())); 
           }

            if (diagnostics.isLoggable(Level.FINEST))
            {
                diagnostics.logp(Level.FINEST, "UserManager",
                        "sendPreinviteMessageForUser", "UAContext for "
                                + sipUri + " created under CallId "
                                + preinviteMessage.getCallId());

                conferenceLogger.logp(
                        Level.FINEST, 
                        "UserManager", 
                        "sendPreinviteMessageForUser", 
                        "UAContext for "
                                + sipUri + " created under CallId "
                                + preinviteMessage.getCallId(), 
                        ConferenceLog.formatArg(place.getName()));
            }

            if (diagnostics.isLoggable(Level.FINE))
            {
                diagnostics.logp(Level.FINE, "UserManager",
                        "sendPreinviteMessageForUser", "Client state " + sipUri
                                + " set to " + clientState.getStateName());

                conferenceLogger.logp(
                        Level.FINE, 
                        "UserManager", 
                        "sendPreinviteMessageForUser", 
                        "Client state " + sipUri
                                + " set to " + clientState.getStateName(), 
                        ConferenceLog.formatArg(place.getName())); 
           }
        } catch (Exception e)
        {
            // Notify client of error as placeless service data.
            try
            {
                // Any failure, including a member with no binding, is reported with the
                // DialFailure id and the exception text, empty if none, to the member's place user
                // when one can be found; the failed result is then posted through the proxy and
                // runs later on the dispatcher.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                dos
                        .writeUTF("com.ibm.telephony.conferencing.error.DialFailure");
                String message = e.getMessage();
                dos.writeUTF(message == null ? "" : message);

                // The user binding may no longer exist.
                if (this.getUserBindingForMemberId(memberId) != null)
                {
                    getUserBindingForMemberId(memberId).getPlaceUser()
                            .sendData(737373, baos.toByteArray());
                } else
                {
                    diagnostics.warning("User binding not found"
                            + e.getMessage());
                }
            } catch (IOException ioe)
            {
                diagnostics.logp(Level.SEVERE,
                        "UserManager", "sendPreinviteMessageForUser",
                        ioe.getMessage(), ioe);

                conferenceLogger.logp(
                        Level.SEVERE, 
                        "UserManager",  
                        "sendPreinviteMessageForUser", 
                        ioe.getMessage(), 
                        ConferenceLog.formatThrowable(place.getName(), ioe));
            }

            getProxy().processDialResponse(false, sipUri, memberId);
        }

    }



    /**
     * Sends the initial SIP INVITE to the given user, or waits for a hosting
     * offer first.
     */
    protected void sendInitialInviteForUser(String userName, String sipUri,
            String dialMode, int mediaFlag, Integer memberId,
            Conference conference, boolean isHostingClient, boolean isFirstUser)
    {
        // Has three outcomes: send an INVITE now, reject the user with an error recorded while the
        // call was being set up, or park the user in StateAwaitingHostingOffer while a
        // point-to-point call has no hosting offer yet. Any exception sends a DialFailure to the
        // member and posts a failed dial result through the proxy.
        if (diagnostics.isLoggable(Level.FINEST))
        {
            diagnostics.logp(Level.FINEST, "UserManager",
                    "sendInitialInviteForUser", "Entered with userName="
                            + userName + ", sipUri=" + sipUri + ", dialMode="
                            + dialMode + ", mediaFlag=" + mediaFlag
                            + ", memberId=" + memberId + ", hostingClient="
                            + isHostingClient + ", firstUser=" + isFirstUser);

            conferenceLogger.logp(
                    Level.FINEST, 
                    "UserManager", 
                    "sendInitialInviteForUser", 
                    "Entered with userName=" + userName 
                    + ", sipUri=" + sipUri 
                    + ", dialMode=" + dialMode 
                    + ", mediaFlag=" + mediaFlag 
                    + ", memberId=" + memberId 
                    + ", hostingClient=" + isHostingClient 
                    + ", firstUser=" + isFirstUser, 
                    ConferenceLog.formatArg(place.getName()));
        }

        // Send the initial SIP INVITE to the client
        try
        {
            // Get conference instance.
            ConferenceInstance conferenceInstance = getConferenceInstance();

            String conferenceId = conference.getId();

            if (diagnostics.isLoggable(Level.FINE))
            {
                diagnostics.logp(Level.FINE, "UserManager",
                        "sendInitialInviteForUser",
                        "ConferenceId for SIP INVITE is " + conferenceId);

                conferenceLogger.logp(
                        Level.FINE, 
                        "UserManager", 
                        "sendInitialInviteForUser", 
                        "ConferenceId for SIP INVITE is " + 
                        conferenceId,
                        ConferenceLog.formatArg(place.getName())); 
            }

            if (diagnostics.isLoggable(Level.FINE))
            {
                diagnostics.logp(Level.FINE, "UserManager",
                        "sendInitialInviteForUser",
                        "ConferenceInstance for SIP INVITE is "
                                + conferenceInstance);

                conferenceLogger.logp(
                        Level.FINE, 
                        "UserManager", 
                        "sendInitialInviteForUser", 
                        "ConferenceInstance for SIP INVITE is " + 
                        conferenceInstance,
                        ConferenceLog.formatArg(place.getName())); 
           }

            SipApplicationSession sipAppSession = conferenceInstance
                    .getSipApplicationSession();

            if (diagnostics.isLoggable(Level.FINE))
            {
                diagnostics.logp(Level.FINE, "UserManager",
                        "sendInitialInviteForUser",
                        "SipApplicationSession for SIP INVITE is "
                                + sipAppSession);

                conferenceLogger.logp(
                        Level.FINE, 
                        "UserManager", 
                        "sendInitialInviteForUser", 
                        "SipApplicationSession for SIP INVITE is "
                                + sipAppSession, 
                        ConferenceLog.formatArg(place.getName()));
            }

            // Hosting offer, only taken for point-to-point or client hosted
            // calls.
            SipServletMessage originalOffer = null;

            // Is this a point-to-point or client hosted call?
            if (conferenceInstance.getPointToPoint()
                    || conferenceInstance.getClientHosted())
            {
                // With a move to server hosting pending, the point-to-point and client-hosted
                // flags are cleared and the other users are re-invited; originalOffer stays null,
                // so this user is invited without an offer.
                if (conferenceInstance.getMoveToServerPending())
                {
                    // A move to server hosting is pending, so leave
                    // point-to-point and client hosted mode.
                    conferenceInstance.setPointToPoint(false);
                    conferenceInstance.setClientHosted(false);

                    if (diagnostics.isLoggable(Level.FINE))
                    {
                        diagnostics
                                .logp(
                                        Level.FINE,
                                        "UserManager",
                                        "sendInitialInviteForUser",
                                        "Going to move to server hosted for conference with id  "
                                                + conferenceId);

                        conferenceLogger.logp(
                                Level.FINE, 
                                "UserManager", 
                                "sendInitialInviteForUser", 
                                "Going to move to server hosted for conference with id  "
                                     + conferenceId, 
                                ConferenceLog.formatArg(place.getName())); 
                   }

                    if (diagnostics.isLoggable(Level.FINE))
                    {
                        diagnostics.logp(Level.FINE,
                                "UserManager", "doSuccessResponse",
                                "for user " + userName
                                        + " sending invite to other users");

                        conferenceLogger.logp(
                                Level.FINE, 
                                "UserManager", 
                                "doSuccessResponse", 
                                "for user " + userName
                                        + " sending invite to other users", 
                                ConferenceLog.formatArg(place.getName()));
                    }

                    conferenceInstance.sendInviteToOtherUsers(null, null);
                } else
                {
                    // Otherwise the host's offer, if already received, is reused for this user's
                    // INVITE.
                    originalOffer = conferenceInstance.getHostingOffer();
                }
            }

            // Record the media flag of the first user dialed.
            if (isFirstUser)
            {
                conferenceInstance.setMediaFlag(mediaFlag);
            }

            // Create user manager response context to deal with the outcome of
            // the INVITE sent to this user.
            UserManagerResponseContext userManagerResponseContext = new UserManagerResponseContext(
                    getUserBindingForMemberId(memberId).getPlaceUser(),
                    getProxy(), sipUri,
                    dialMode, mediaFlag, memberId, UserManagerResponseContext.Operation.Dial);

            if (diagnostics.isLoggable(Level.FINER))
            {
                diagnostics.logp(Level.FINER, "UserManager",
                        "sendInitialInviteForUser", "For client URI " + sipUri
                                + " pt-pt is "
                                + conferenceInstance.getPointToPoint()
                                + ", firstUser is " + isFirstUser
                                + ", originalOffer is "
                                + (originalOffer == null ? "null" : "non-null"));

                conferenceLogger.logp(
                        Level.FINER, 
                        "UserManager", 
                        "sendInitialInviteForUser", 
                        "For client URI " + sipUri
                                + " pt-pt is "
                                + conferenceInstance.getPointToPoint()
                                + ", firstUser is " + isFirstUser
                                + ", originalOffer is "
                                + (originalOffer == null ? "null" : "non-null"), 
                        ConferenceLog.formatArg(place.getName())); 
            }

            // Example: a point-to-point call with a second user and no hosting offer yet falls
            // through to the error or waiting branch, while a call that is not point-to-point
            // sends at once.
            if (!conferenceInstance.getPointToPoint()
                    || isFirstUser
                    || originalOffer != null) // Only send INVITE immediately if
                                                // this is not pt-pt or we're the
                                                // first user or we have some
                                                // kind of offer
            {

                if (diagnostics.isLoggable(Level.FINE))
                {
                    diagnostics.logp(Level.FINE, "UserManager",
                            "sendInitialInviteForUser",
                            "For client URI " + sipUri
                                    + " attempting to send initial INVITE");

                    conferenceLogger.logp(
                            Level.FINE, 
                            "UserManager", 
                            "sendInitialInviteForUser", 
                            "For client URI " + sipUri
                                    + " attempting to send initial INVITE", 
                            ConferenceLog.formatArg(place.getName()));
                }

                // Set when the original offer has no content.
                boolean noOffer = false;

                // An offer with zero-length content counts as no offer: the INVITE is created
                // without a body, and the callee is then treated as first user and client host.
                if ((originalOffer != null)
                        && (originalOffer.getContentLength() == 0))
                {
                    if (diagnostics.isLoggable(Level.FINE))
                    {
                        diagnostics.logp(
                                Level.FINE,
                                "UserManager",
                                "sendInitialInviteForUser",
                                "For client URI "
                                        + sipUri
                                        + ", no content in original offer. Will send empty INVITE");

                        conferenceLogger.logp(
                                Level.FINE, 
                                "UserManager", 
                                "sendInitialInviteForUser", 
                                "For client URI "
                                        + sipUri
                                        + ", no content in original offer. Will send empty INVITE", 
                                ConferenceLog.formatArg(place.getName()));
                    }

                    noOffer = true;
                }
                // Create INVITE to be sent to the client.
                SipServletRequest initialInvite = noOffer ? conferenceInstance
                        .createInitialInvite(null, sipUri)
                        : conferenceInstance.createInitialInvite(originalOffer,
                                sipUri);

                // Send initial INVITE to the client.
                initialInvite.send();

                // The context is created from the sent INVITE's call id and session.
                SipSession sipClientSession = initialInvite.getSession();
                UAContext uaContext = conferenceInstance.createContextForUser(
                        userName, sipUri, initialInvite.getCallId());
                uaContext.setClientSession(sipClientSession);

                // With no offer or an empty one the user waits in StateInviteUserPending; with a
                // real offer it waits in StateOfferUserPending, which is given the session's call
                // id where the other state takes the URI.
                ConferenceState clientState =
                // Without a usable offer the user is invited; an empty offer
                // makes the callee the first user and client host.
                (originalOffer == null || noOffer) ? new StateInviteUserPending(
                        conferenceInstance, sipClientSession, userName, sipUri)
                        // Otherwise the INVITE carries the original offer
                        : new StateOfferUserPending(conferenceInstance,
                                sipClientSession, userName,
                                sipClientSession.getCallId());
                if ((clientState instanceof StateInviteUserPending) && noOffer)
                {
                    isHostingClient = true;
                    isFirstUser = true;
                    if (diagnostics.isLoggable(Level.FINE))
                    {
                        diagnostics
                                .logp(
                                        Level.FINE,
                                        "UserManager",
                                        "sendInitialInviteForUser",
                                        "For client URI "
                                                + sipUri
                                                + ", because of empty INVITE will treat callee as firstUser and client host");

                        conferenceLogger.logp(
                                Level.FINE, 
                                "UserManager", 
                                "sendInitialInviteForUser", 
                                "For client URI "
                                        + sipUri
                                        + ", because of empty INVITE will treat callee as firstUser and client host", 
                                ConferenceLog.formatArg(place.getName()));
                    }
                }
                // Only StateInviteUserPending records the hosting and first-user flags; both
                // states carry the response context.
                if (clientState instanceof StateInviteUserPending)
                {
                    ((StateInviteUserPending) clientState)
                            .setHostingClient(isHostingClient);
                    ((StateInviteUserPending) clientState)
                            .setFirstUser(isFirstUser);
                    ((StateInviteUserPending) clientState)
                            .setUserManagerResponseContext(userManagerResponseContext);
                } else
                {
                    ((StateOfferUserPending) clientState)
                            .setUserManagerResponseContext(userManagerResponseContext);
                }

                uaContext.setClientState(clientState);

                // Keep the pending INVITE in the user's context.
                uaContext.setClientPendingRequest(initialInvite);

                if (isHostingClient)
                {
                    conferenceInstance.setClientHosted(true);
                }

                if (diagnostics.isLoggable(Level.FINE))
                {
                    diagnostics.logp(
                            Level.FINE,
                            "UserManager",
                            "sendInitialInviteForUser",
                            "ConferenceInstance with Id "
                                    + conferenceInstance.getId()
                                    + " sending initial INVITE message to "
                                    + sipUri + ">>>\n"
                                    + initialInvite.toString());

                    conferenceLogger.logp(
                            Level.FINE, 
                            "UserManager", 
                            "sendInitialInviteForUser", 
                            "ConferenceInstance with Id "
                                    + conferenceInstance.getId()
                                    + " sending initial INVITE message to "
                                    + sipUri + ">>>\n"
                                    + initialInvite.toString(), 
                            ConferenceLog.formatArg(place.getName())); 
                    }
                if (diagnostics.isLoggable(Level.FINEST))
                {
                    diagnostics.logp(Level.FINEST, "UserManager",
                            "sendInitialInviteForUser", "UAContext for "
                                    + sipUri + " created under CallId "
                                    + initialInvite.getCallId());

                    conferenceLogger.logp(
                            Level.FINEST, 
                            "UserManager", 
                            "sendInitialInviteForUser", 
                            "UAContext for "
                                    + sipUri + " created under CallId "
                                    + initialInvite.getCallId(), 
                            ConferenceLog.formatArg(place.getName())); 
                 }

                if (diagnostics.isLoggable(Level.FINE))
                {
                    diagnostics.logp(Level.FINE, "UserManager",
                            "sendInitialInviteForUser", "Client state "
                                    + sipUri + " set to "
                                    + clientState.getStateName());

                    conferenceLogger.logp(
                            Level.FINE, 
                            "UserManager", 
                            "sendInitialInviteForUser", 
                            "Client state "
                                    + sipUri + " set to "
                                    + clientState.getStateName(), 
                            ConferenceLog.formatArg(place.getName())); 
                }

            }

            // Some kind of error has occurred during initiation.
            else if (conferenceInstance.getErrorDuringInitiation() != null)
            {
                if (diagnostics.isLoggable(Level.FINE))
                {
                    diagnostics
                            .logp(
                                    Level.FINE,
                                    "UserManager",
                                    "sendInitialInviteForUser",
                                    "For client URI "
                                            + sipUri
                                            + " failure occurred some time in prior initialization of conference");

                    conferenceLogger.logp(
                            Level.FINE, 
                            "UserManager", 
                            "sendInitialInviteForUser", 
                            "For client URI "
                                    + sipUri
                                    + " failure occurred some time in prior initialization of conference", 
                            ConferenceLog.formatArg(place.getName())); 
                }

                // Reject the new client with the error recorded during
                // initiation.
                userManagerResponseContext
                        .setRequestFailureCode(conferenceInstance
                                .getErrorDuringInitiation());

                // The recorded reason, or "Reason unknown", and the recorded code are formatted by
                // ConferenceState and sent through the response context; no SIP request is made
                // for this user.
                userManagerResponseContext
                        .sendFailureMessage(ConferenceState
                                .mapToFormattedMsg(
                                        conferenceInstance
                                                .getErrorDuringInitiationReason() != null ? conferenceInstance
                                                .getErrorDuringInitiationReason()
                                                : "Reason unknown",
                                        conferenceInstance
                                                .getErrorDuringInitiation(), ""));
            }
            // Point-to-point without an offer yet: wait for the hosting offer
            // before sending an INVITE to this user.
            else
            {
                if (diagnostics.isLoggable(Level.FINE))
                {
                    diagnostics
                            .logp(
                                    Level.FINE,
                                    "UserManager",
                                    "sendInitialInviteForUser",
                                    "For client URI "
                                            + sipUri
                                            + " waiting to send initial INVITE MESSAGE until we get hosting offer for point-to-point");

                    conferenceLogger.logp(
                            Level.FINE, 
                            "UserManager", 
                            "sendInitialInviteForUser", 
                            "For client URI "
                                    + sipUri
                                    + " waiting to send initial INVITE MESSAGE until we get hosting offer for point-to-point", 
                            ConferenceLog.formatArg(place.getName())); 
                }

                // No request exists yet, so the context has no call id and the state gets a null
                // session.
                UAContext uaContext = conferenceInstance.createContextForUser(
                        userName, sipUri, null);

                StateAwaitingHostingOffer clientState = new StateAwaitingHostingOffer(
                        conferenceInstance, null, uaContext, userName, sipUri);
                clientState.setUserManagerResponseContext(userManagerResponseContext);

                uaContext.setClientState(clientState);

                if (diagnostics.isLoggable(Level.FINE))
                {
                    diagnostics.logp(Level.FINE, "UserManager",
                            "sendInitialInviteForUser", "User " + userName
                                    + " awaiting hosting offer. State set to "
                                    + clientState);

                    conferenceLogger.logp(
                            Level.FINE, 
                            "UserManager", 
                            "sendInitialInviteForUser", 
                            "User " + userName 
                            + " awaiting hosting offer. State set to "
                            + clientState,
                            ConferenceLog.formatArg(place.getName()));
                }
            }

        } catch (Exception e)
        {
            diagnostics.logp(Level.SEVERE, "UserManager",
                    "sendInitialInviteForUser",
                    e.getMessage(), e);

            // Notify client of error.
            try
            {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                dos
                        .writeUTF("com.ibm.telephony.conferencing.error.DialFailure");
                String message = e.getMessage();
                dos.writeUTF(message == null ? "" : message);

                // The user binding may no longer exist.
                if (getUserBindingForMemberId(memberId) != null)
                {
                    getUserBindingForMemberId(memberId).getPlaceUser().sendData(
                            737373, baos.toByteArray());
                } else
                {
                    diagnostics.warning("User binding not found"
                            + e.getMessage());
                }
            } catch (IOException ioe)
            {
                diagnostics.logp(Level.SEVERE, "UserManager",
                        "sendInitialInviteForUser", ioe.getMessage(), ioe);

                conferenceLogger.logp(
                        Level.SEVERE, 
                        "UserManager", 
                        "sendInitialInviteForUser", 
                        ioe.getMessage(), 
                        ConferenceLog.formatThrowable(place.getName(), ioe));
          }

            getProxy().processDialResponse(false, sipUri, memberId);
        }
    }



    /**
     * Sets each named property that exists on the old conference onto the new one, passing the
     * same Property object; names missing on the old conference are skipped. Called here only with
     * CONFERENCE_PROPERTIES_TO_COPY when a promotion completes.
     */
    private void copyProperties(DefaultConference oldConference,
            DefaultConference newConference, String[] propertyNames)
    {
        // Copy the named properties that exist to the new conference.
        for (int i = 0; i < propertyNames.length; i++)
        {
            Property property = oldConference.getProperty(propertyNames[i]);
            if (property != null)
            {
                newConference.setProperty(property);
                if (diagnostics.isLoggable(Level.FINER))
                {
                    diagnostics.logp(Level.FINER, "UserManager",
                            "copyProperties", "Copying " + property.getName()
                                    + "=" + property.getValue()
                                    + " to new conference");

                    conferenceLogger.logp(
                            Level.FINE, 
                            "UserManager", 
                            "copyProperties", 
                            "Copying " + property.getName()
                                    + "=" + property.getValue()
                                    + " to new conference", 
                            ConferenceLog.formatArg(place.getName())); 
                }
            }
        }
    }



    /**
     * Return an int value representing the given client version string, or 0
     * if it is not known
     */
    private int getClientVersion(String clientVersionString)
    {
        int versionAsInt = 0;

        if (clientVersionString != null)
        {
            // Only exact strings match: "1.0" gives 850, "1.1" gives 851, and "1.1.0" gives 0.
            if (clientVersionString.equals("1.0"))
            {
                versionAsInt = 850;
            } else if (clientVersionString.equals("1.1"))
            {
                versionAsInt = 851;
            }
        }

        return versionAsInt;
    }



    /**
     * Return true if the UserBinding is for a WebAV client or false if it is
     * null or some other type of client
     */
    private boolean isWebAVClient(UserBinding userBinding)
    {
        boolean webAVClient = false;

        if (userBinding != null)
        {
            String clientVersionString = userBinding.getClientVersionString();
            
            if (clientVersionString != null)
            {
                // Example: "8.5, WebAVClient" is cut after the first comma and trimmed to
                // "WebAVClient", which matches; a string without a comma is tested whole, so
                // "WebAVClient 2" also matches.
                int index = clientVersionString.indexOf(',');
                
                if (index >= 0)
                {
                    clientVersionString = clientVersionString
                            .substring(index + 1).trim();
                }

                if (clientVersionString.startsWith("WebAVClient"))
                {
                    webAVClient = true;
                }
            }
        }

        return webAVClient;
    }



    /**
     * Returns true if this username starts with $xn$
     * 
     * @param userName
     *            the username to test
     */
    private boolean isExternalUserName(String userName)
    {
        boolean externalUserName = false;

        if (userName != null && userName.startsWith("$xn$"))
        {
            externalUserName = true;
        }

        return externalUserName;
    }



    /**
     * Convert a phone number to a SIP URI, given that its format might be
     * "tel:+15555550100"
     */
    private String convertNumberToSipUri(String phoneNumber)
    {
        // The result starts as the original input, so when no registrar is configured, the
        // registrar has no ':' after its first character, or the number is empty after stripping
        // "tel:", the caller gets the number back unchanged, prefix included. The fifth dial
        // overload treats an unchanged result as no trunking.
        String sipUri = phoneNumber;

        if (phoneNumber != null)
        {
            if (phoneNumber.startsWith("tel:"))
            {
                int index = phoneNumber.indexOf(':');

                if (index >= 0)
                {
                    phoneNumber = phoneNumber.substring(index + 1);
                }
            }

            if (phoneNumber.length() > 0)
            {
                // Get the SIP Proxy Registrar URI from the conference manager.
                String sipProxyRegistrarURI = ConferenceManager.getInstance()
                        .getSipProxyRegistrarURI();

                if (sipProxyRegistrarURI != null)
                {
                    int index = sipProxyRegistrarURI.indexOf(':');

                    if (index > 0)
                    {
                        StringBuffer sb = new StringBuffer();
                        // The registrar's scheme and colon come first and the rest follows the
                        // '@': registrar "sip:reg" and number "12345", from "tel:12345", give
                        // "sip:12345@reg".
                        sb.append(sipProxyRegistrarURI.substring(0, index + 1));
                        sb.append(phoneNumber);
                        sb.append('@');
                        sb.append(sipProxyRegistrarURI.substring(index + 1));
                        sipUri = sb.toString();
                    }
                }
            }
        }

        return sipUri;
    }


	/**
	 * Attached to every section by PlaceSectionHandler. Each entered user is posted to the proxy
	 * as its own call, in array order, so a batch of entries becomes several dispatcher commands.
	 */
	class SectionHandler extends SectionAdapter {
		public void usersEntered(SectionEvent event) {
			
			if (diagnostics.isLoggable(Level.FINER)){
				diagnostics.logp(Level.FINER, UserManager.class.getSimpleName(), "usersEntered", "usersEntered place "+ (place!=null?place.getName():"null"));	 //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			UserInPlace[] value = event.getEnteredUsers();
			for (int i = 0; i < value.length; i++)
				getProxy().processPlaceUserEntered(value[i]);
		}

		public void userLeft(SectionEvent event) {
			if (diagnostics.isLoggable(Level.FINER)){
				diagnostics.logp(Level.FINER, UserManager.class.getSimpleName(), "userLeft", "userLeft place "+ (place!=null?place.getName():"null") + " user "+event.getDepartedUser());	 //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			}
			getProxy().processPlaceUserLeft(event.getDepartedUser());
		}
	}


	
	/**
	 * One instance per user re-registered into the new conference by StartConfResponseHandler. The
	 * shared promotionCount counts successful registrations, and only the callback that raises it
	 * to exactly 2 finishes the promotion; later callbacks just increase the count.
	 */
	class PromotionRegisterUserResponseHandler extends ConferenceResponseAdapter {
		private DefaultConference oldConference;
		private DefaultConference newConference;
		private ConferenceInstance conferenceInstance;
		private AbstractSipConferenceService service;
		
		public PromotionRegisterUserResponseHandler(DefaultConference oldConference, DefaultConference newConference, ConferenceInstance conferenceInstance, AbstractSipConferenceService service) {
			this.oldConference = oldConference;
			this.newConference = newConference;
			this.conferenceInstance = conferenceInstance;
			this.service = service;
		}
		public void registerUser(ConferenceResponse response) {
			int tmpPromoCount = 0;
			synchronized (promotionLock) {
				tmpPromoCount = ++promotionCount;
			}
			if (diagnostics.isLoggable(Level.FINER)){
				diagnostics.logp(Level.FINER, PromotionRegisterUserResponseHandler.class.getName(), "registerUser", "Promoted user registerUser done, count is " + tmpPromoCount); //$NON-NLS-1$ //$NON-NLS-2$ 
				conferenceLogger.logp(Level.FINE, PromotionRegisterUserResponseHandler.class.getName(), "registerUser", "Promoted user registerUser done, count is " + tmpPromoCount, ConferenceLog.formatArg(place.getName())); //$NON-NLS-1$ //$NON-NLS-2$
			}

			// Finish order: copy the carried properties, switch this manager and the focus to the
			// new conference, move conferenceHandler, replace the conference in the telephony
			// service, complete the focus's promotion, re-invite the original users, then start
			// the queued dialers.
			if (tmpPromoCount == 2) {
				
				// copy the properties of interest
				copyProperties(oldConference, newConference, UserManager.CONFERENCE_PROPERTIES_TO_COPY);
				
				// Replace the Conference object of interest
				setConference(newConference);
				
				// Have the conference instance know about the new conference
				conferenceInstance.setConference(newConference);

				newConference.addConferenceListener(conferenceHandler);
				
				oldConference.removeConferenceListener(conferenceHandler);
				
				// A failed replacement in the telephony service is only logged; the rest of the
				// switch still runs.
				boolean replaced = false;
				TelephonyService s = ConferenceManager.getTelephonyService();
				if (s != null) {
					replaced = s.replaceConference(getPlace().getName(), newConference);
				}
				if (replaced) {

					if (diagnostics.isLoggable(Level.FINE)) {
						diagnostics.logp(Level.FINE, PromotionRegisterUserResponseHandler.class.getName(), "registerUser", //$NON-NLS-1$
								"Successfully replaced conference during promotion to new conference for placeId " //$NON-NLS-1$
								+ getPlace().getName() 
								+ ". New conference ID is " //$NON-NLS-1$
								+ newConference.getId());
						conferenceLogger.logp(Level.FINE, PromotionRegisterUserResponseHandler.class.getName(), "registerUser", //$NON-NLS-1$
								"Successfully replaced conference during promotion to new conference for placeId " //$NON-NLS-1$
								+ getPlace().getName() 
								+ ". New conference ID is " //$NON-NLS-1$
								+ newConference.getId(), ConferenceLog.formatArg(place.getName()));
					}
				} else {
					diagnostics.logp(Level.FINE, PromotionRegisterUserResponseHandler.class.getName(), "registerUser", //$NON-NLS-1$
							"Unable to replace conference during promotion to new conference for placeId " + getPlace().getName()); //$NON-NLS-1$
					conferenceLogger.logp(Level.FINE, PromotionRegisterUserResponseHandler.class.getName(), "registerUser", //$NON-NLS-1$
							"Unable to replace conference during promotion to new conference for placeId " + getPlace().getName(), ConferenceLog.formatArg(place.getName())); //$NON-NLS-1$
				}

				
				conferenceInstance.completePromotionConferenceService();
				
				if (diagnostics.isLoggable(Level.FINE)){
					diagnostics.logp(Level.FINE, PromotionRegisterUserResponseHandler.class.getName(), "registerUser", "Promoted user registerUser done for both. Reinviting original users");	 //$NON-NLS-1$ //$NON-NLS-2$ 
					conferenceLogger.logp(Level.FINE, PromotionRegisterUserResponseHandler.class.getName(), "registerUser", "Promoted user registerUser done for both. Reinviting original users", ConferenceLog.formatArg(place.getName()));	 //$NON-NLS-1$ //$NON-NLS-2$ 
				}
				conferenceInstance.sendInviteToOtherUsers(null, null);

				
				// The list is emptied once a promotion has completed or failed, so pending dialers
				// are started at most once.
				if (delayedRegisterAndDialList != null) {
					if (diagnostics.isLoggable(Level.FINE)){
						diagnostics.logp(Level.FINE, PromotionRegisterUserResponseHandler.class.getName(), "registerUser", "Promoted user registerUser done for both. Going to dial in "+delayedRegisterAndDialList.size()+" pending users");	 //$NON-NLS-1$ //$NON-NLS-2$ 
						conferenceLogger.logp(Level.FINE, PromotionRegisterUserResponseHandler.class.getName(), "registerUser", "Promoted user registerUser done for both. Going to dial in "+delayedRegisterAndDialList.size()+" pending users", ConferenceLog.formatArg(place.getName()));	 //$NON-NLS-1$ //$NON-NLS-2$ 
					}
					
					// Each queued dialer registers itself in getConference(), which at this point
					// is the new conference.
					for (int i = 0; i < delayedRegisterAndDialList.size(); i++) {
						DelayedRegisterAndDial dialer = delayedRegisterAndDialList
								.get(i);
						dialer.start();
					}

					// The list is cleared and replaced with an empty one so later callbacks, from this
					// promotion or from a failure handler, find no dialers to start or fail again.
					delayedRegisterAndDialList.clear();
					delayedRegisterAndDialList = new ArrayList<DelayedRegisterAndDial>();
				}

				
			}
		}

		/**
		 * A failed re-registration fails every queued dialer with the same response; this handler
		 * does not attempt the switch.
		 */
		public void requestFailed(ConferenceResponse response) {
			
			// On failure every pending dialer is told about the same response, then the list is
			// emptied so none of them is started later.
			if (delayedRegisterAndDialList != null) {
				for (int i = 0; i < delayedRegisterAndDialList.size(); i++) {
					DelayedRegisterAndDial dialer = delayedRegisterAndDialList
							.get(i);
					dialer.requestFailed(response);
				}

				delayedRegisterAndDialList.clear();
				delayedRegisterAndDialList = new ArrayList<DelayedRegisterAndDial>();
			}
		}
	}


	
	/**
	 * First step of the promotion chain: once the new service has created a conference, control of
	 * it is started with the old conference's login and full property list.
	 */
	class CreateConfResponseHandler extends ConferenceResponseAdapter {

		private DefaultConference oldConference;
		private ConferenceInstance conferenceInstance;
		private AbstractSipConferenceService service;
		public CreateConfResponseHandler(DefaultConference oldConference, ConferenceInstance conferenceInstance, AbstractSipConferenceService service) {
			this.oldConference = oldConference;
			this.conferenceInstance = conferenceInstance;
			this.service = service;
		}
		public void createConference(ConferenceResponse response) {
			if (diagnostics.isLoggable(Level.FINE)){
				diagnostics.logp(Level.FINE, CreateConfResponseHandler.class.getName(), "createConference", "Promotion createConference succeeded, conferenceId is " + response.getConferenceId()); //$NON-NLS-1$ //$NON-NLS-2$
				conferenceLogger.logp(Level.FINE, CreateConfResponseHandler.class.getName(), "createConference", "Promotion createConference succeeded, conferenceId is " + response.getConferenceId(), ConferenceLog.formatArg(place.getName())); //$NON-NLS-1$ //$NON-NLS-2$
			}
			Login login = oldConference.getLogin();
			List properties =  oldConference.getProperties();
			boolean promoted = false;
			if (!promoted) {
				service.startConferenceControl(
						login,
						response.getConferenceId(),
						properties,
						new StartConfResponseHandler(oldConference, conferenceInstance, response.getConferenceId(), service));
			} else {
				ConferenceResponse failureResponse = new ConferenceResponse(12,
																			"com.ibm.telephony.conferencing.error.DialFailure", //$NON-NLS-1$
																			"create failed"); //$NON-NLS-1$
				this.requestFailed(failureResponse);
			}
		}
		/**
		 * A creation failure fails every queued dialer with that response and empties the list.
		 */
		public void requestFailed(ConferenceResponse response) {
			if (delayedRegisterAndDialList != null) {
				for (int i = 0; i < delayedRegisterAndDialList.size(); i++) {
					DelayedRegisterAndDial dialer = delayedRegisterAndDialList
							.get(i);
					dialer.requestFailed(response);
				}

				delayedRegisterAndDialList.clear();
				delayedRegisterAndDialList = new ArrayList<DelayedRegisterAndDial>();
			}
		}
	}



	
	/**
	 * Second step: once control starts, the count is reset and every User of the old conference
	 * whose name is not queued for a delayed dial is copied into the new conference and registered
	 * through SIP with its own role, PIN and URI.
	 */
	class StartConfResponseHandler extends ConferenceResponseAdapter {
		private DefaultConference oldConference;
		private ConferenceInstance conferenceInstance;
		private String conferenceId;
		private AbstractSipConferenceService service;
		
		public StartConfResponseHandler(DefaultConference oldConference, ConferenceInstance conferenceInstance, String conferenceId, AbstractSipConferenceService service) {
			this.oldConference = oldConference;
			this.conferenceInstance = conferenceInstance;
			this.conferenceId = conferenceId;
			this.service = service;
		}
		public void startConferenceControl(ConferenceResponse response) {
			DefaultConference newConference = (DefaultConference) response.getConference();
			if (diagnostics.isLoggable(Level.FINE)) {
				diagnostics.logp(Level.FINE, StartConfResponseHandler.class.getName(), "startConferenceControl", "Promotion startConferenceControl succeeded, going to re-register original users, oldConference=" + oldConference + ", newConference=" + newConference); //$NON-NLS-1$ //$NON-NLS-2$
				conferenceLogger.logp(Level.FINE, StartConfResponseHandler.class.getName(), "startConferenceControl", "Promotion startConferenceControl succeeded, going to re-register original users, oldConference=" + oldConference + ", newConference=" + newConference, ConferenceLog.formatArg(place.getName())); //$NON-NLS-1$ //$NON-NLS-2$
			}

			// Now register original users into the newConference,
			// skipping users that are waiting for a delayed dial
			synchronized (promotionLock) {
				promotionCount = 0;
			}
				
			// Queued names are skipped because DelayedRegisterAndDial.start registers those users
			// itself after the switch.
			ArrayList uniqueNames = new ArrayList();
			// An earlier completed or failed promotion leaves delayedRegisterAndDialList empty
			// rather than null, so this loop then finds no queued dialers.
			for (int i = 0; i < delayedRegisterAndDialList.size(); i++) {
				DelayedRegisterAndDial dialer = delayedRegisterAndDialList.get(i);
				uniqueNames.add(dialer.uniqueName);
			}
				
			List ll = oldConference.getUserList();
				
			for (int i = 0; i < ll.size(); i++) {
				DefaultUser tmpUser = (DefaultUser) ll.get(i);
				if (!uniqueNames.contains(tmpUser.getName())){
					newConference.updateUser(tmpUser);
					PromotionRegisterUserResponseHandler handleRegister = new PromotionRegisterUserResponseHandler(oldConference, newConference, conferenceInstance, service);
					if (diagnostics.isLoggable(Level.FINE)) {
						diagnostics.logp(Level.FINE, StartConfResponseHandler.class.getName(), 
								"startConferenceControl", "Promotion register calling registerUserSip for " + tmpUser.getName());  //$NON-NLS-1$//$NON-NLS-2$
						conferenceLogger.logp(Level.FINE, StartConfResponseHandler.class.getName(), 
								"startConferenceControl", "Promotion register calling registerUserSip for " + tmpUser.getName(), ConferenceLog.formatArg(place.getName()));  //$NON-NLS-1$//$NON-NLS-2$
					}
					newConference.registerUserSip(tmpUser.getName(), tmpUser.getRole(),tmpUser.getPin(), tmpUser.getUri(),handleRegister);
				} else {
					if (diagnostics.isLoggable(Level.FINE)) {
						diagnostics.logp(Level.FINE, StartConfResponseHandler.class.getName(), "startConferenceControl", "Promotion register not needed for delayed register user " + tmpUser.getName()); //$NON-NLS-1$ //$NON-NLS-2$
						conferenceLogger.logp(Level.FINE, StartConfResponseHandler.class.getName(), "startConferenceControl", "Promotion register not needed for delayed register user " + tmpUser.getName(), ConferenceLog.formatArg(place.getName())); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
			}
		}
		/**
		 * A start failure fails every queued dialer with that response and empties the list.
		 */
		public void requestFailed(ConferenceResponse response) {
			if (delayedRegisterAndDialList != null) {
				for (int i = 0; i < delayedRegisterAndDialList.size(); i++) {
					DelayedRegisterAndDial dialer = delayedRegisterAndDialList
							.get(i);
					dialer.requestFailed(response);
				}

				delayedRegisterAndDialList.clear();
				delayedRegisterAndDialList = new ArrayList<DelayedRegisterAndDial>();
			}
		}
	}


	
	/**
	 * Custom {@link ConferenceResponseListener} to handle dialin events.
	 */
	class RegisterAndDialResponseHandler extends ConferenceResponseAdapter {

		/**
		 * Fields are fixed at construction; the handler finishes a register-then-dial by calling
		 * processRegisterAndDialResponse through the proxy with the same number, mode, flag and
		 * member id.
		 */
		private UserBinding userBinding = null;
		private Integer memberId = null;
		private String number = null;
		private String dialMode = null;
		private int mediaFlag = -1;
		private boolean sipTrunkingCall = false;

		/**
		 * Create new response handler for dialins.
		 */
		public RegisterAndDialResponseHandler(String number,
				String dialMode, int mediaFlag, Integer memberId,
				UserBinding ub) {

			this.userBinding = ub;

			this.memberId = memberId;
			this.number = number;
			this.dialMode = dialMode;
			this.mediaFlag = mediaFlag;
		}

		/**
		 * @see com.ibm.telephony.conferencing.event.ConferenceResponseAdapter#registerUser(com.ibm.telephony.conferencing.event.ConferenceResponse)
		 */
		public void registerUser(ConferenceResponse response) {
			// Before the dial, the registered DefaultUser gets the trunking mark and, when known,
			// the binding's client version number and string, so the dial methods can read them
			// from the User.
			if (diagnostics.isLoggable(Level.FINEST)){
				diagnostics.logp(Level.FINEST, RegisterAndDialResponseHandler.class.getName(), "registerUser", "registerUser callback, sipTrunkingCall=" + sipTrunkingCall + ", user is " + response.getUser()); //$NON-NLS-1$ //$NON-NLS-2$ 
				conferenceLogger.logp(Level.FINEST, RegisterAndDialResponseHandler.class.getName(), "registerUser", "registerUser callback, sipTrunkingCall=" + sipTrunkingCall + ", user is " + response.getUser(), ConferenceLog.formatArg(place.getName())); //$NON-NLS-1$ //$NON-NLS-2$ 
			}
			if (response.getUser() != null && response.getUser() instanceof DefaultUser) {
				DefaultUser dUser = (DefaultUser) response.getUser();
				if (sipTrunkingCall) {
					if (diagnostics.isLoggable(Level.FINEST)){
						diagnostics.logp(Level.FINEST, RegisterAndDialResponseHandler.class.getName(), "registerUser", "registerUser callback, setting user with uri " + dUser.getUri() + " to sipTrunkingEndpoint(true)"); //$NON-NLS-1$ //$NON-NLS-2$ 
						conferenceLogger.logp(Level.FINEST, RegisterAndDialResponseHandler.class.getName(), "registerUser", "registerUser callback, setting user with uri " + dUser.getUri() + " to sipTrunkingEndpoint(true)", ConferenceLog.formatArg(place.getName())); //$NON-NLS-1$ //$NON-NLS-2$ 
					}
					ConferenceInstance conferenceInstance = getConferenceInstance();
					if (conferenceInstance != null) {
						conferenceInstance.addSipTrunkingUri(dUser.getUri());
					}
					dUser.setSipTrunkingEndpoint(sipTrunkingCall);
				}
				if (userBinding.getClientVersion() > 0) {
					dUser.setClientVersion(userBinding.getClientVersion());
				}
				if (userBinding.getClientVersionString() != null) {
					dUser.setClientVersionString(userBinding.getClientVersionString());
				}
				if (diagnostics.isLoggable(Level.FINEST)){
					diagnostics.logp(Level.FINEST, RegisterAndDialResponseHandler.class.getName(), "registerUser", "registerUser callback, user with uri " + dUser.getUri() + " clientVersion=" + dUser.getClientVersion() + " clientVersionString=" + dUser.getClientVersionString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ 
					conferenceLogger.logp(Level.FINEST, RegisterAndDialResponseHandler.class.getName(), "registerUser", "registerUser callback, user with uri " + dUser.getUri() + " clientVersion=" + dUser.getClientVersion() + " clientVersionString=" + dUser.getClientVersionString(), ConferenceLog.formatArg(place.getName())); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ 
				}
			}
			// The dial itself is posted to the dispatcher, not run on the response thread.
			getProxy().processRegisterAndDialResponse(
					response.getUser(), number,
					dialMode, mediaFlag, memberId); 
		}

		/**
		 * @see com.ibm.telephony.conferencing.event.ConferenceResponseAdapter#requestFailed(com.ibm.telephony.conferencing.event.ConferenceResponse)
		 */
		public void requestFailed(ConferenceResponse response) {

			String s = response.getErrorText();
			if (s == null || s.length() == 0)
				s = ""; //$NON-NLS-1$
			
            try
            {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bos);
                // The payload is the response's error code, then its text with null turned into an
                // empty string, sent to the member as data type 737373; the binding for memberId
                // must exist and hold a place member.
                dos.writeUTF(response.getErrorCode());
                dos.writeUTF(s);
            	
            	// send the error code and text to the place user as an error event
            	getUserBindingForMemberId(memberId).getPlaceUser().sendData(737373, bos.toByteArray());
            }
            catch (IOException e)
            {
                diagnostics.logp(Level.SEVERE,
                				RegisterAndDialResponseHandler.class.getName(),
                				 "requestFailed", //$NON-NLS-1$
                                 e.getMessage(), e);
            }
			
			diagnostics.logp(Level.SEVERE, 
					           RegisterAndDialResponseHandler.class.getName(),
					           "requestFailed",  //$NON-NLS-1$
					           NLS.bind(LogMessages.err_tcspi_reg_failed,
										number, response.getErrorCode()));

			// After the failure message and the SEVERE log, a failed dial result is posted through
			// the proxy.
			getProxy().processDialResponse(false, number, memberId);
		}
		
		/**
		 * Indicate that this is related to a dial from a sip trunking client
		 * @param value If true this is related to a sip trunking dial
		 */
		public void setSipTrunkingCall(boolean value) {
			this.sipTrunkingCall = value;
		}
		
	}


	/**
	 * Handler for the participant registration done when a member enters the place; failures get
	 * the base class handling and a SEVERE log line with the error code.
	 */
	class RegisterUserHandler extends TelephonyActivityResponseAdapter {
		public RegisterUserHandler(UserBinding userBinding) {
			super(userBinding);
		}

		public void requestFailed(ConferenceResponse response) {
			super.requestFailed(response);	
			diagnostics.logp(Level.SEVERE, "UserManager",
					"RegisterUserHandler.requestFailed", "Register user failed "
					+ response.getErrorCode());
			conferenceLogger.logp(Level.SEVERE, "UserManager",
					"RegisterUserHandler.requestFailed", "Register user failed "
					+ response.getErrorCode(), ConferenceLog.formatArg(place.getName()));
		}
	}



	/**
	 * Handler for mediaControl requests; failures get the base class handling and a SEVERE log
	 * line with the error code.
	 */
	class MediaControlHandler extends TelephonyActivityResponseAdapter {
		public MediaControlHandler(UserBinding userBinding) {
			super(userBinding);
		}

		public void requestFailed(ConferenceResponse response) {
			super.requestFailed(response);	
			diagnostics.logp(Level.SEVERE, "UserManager",
					"MediaControlHandler.requestFailed", "MediaControl failed "
					+ response.getErrorCode());
			conferenceLogger.logp(Level.SEVERE, "UserManager",
					"MediaControlHandler.requestFailed", "MediaControl failed "
					+ response.getErrorCode(), ConferenceLog.formatArg(place.getName()));
		}
	}



	class PostInviteHandler extends TelephonyActivityResponseAdapter {
		public PostInviteHandler(UserBinding userBinding) {
			super(userBinding);
		}

		public void dial(ConferenceResponse response) {
			// nothing to do on success
		}

		public void requestFailed(ConferenceResponse response) {
			super.requestFailed(response);
			diagnostics.logp(Level.SEVERE, "UserManager",
					"PostInviteHandler.requestFailed", "INVITE to user failed "
					+ response.getErrorCode());
			conferenceLogger.logp(Level.SEVERE, "UserManager",
					"PostInviteHandler.requestFailed", "INVITE to user failed "
					+ response.getErrorCode(), ConferenceLog.formatArg(place.getName()));
		}
	}


	
	/**
	 * Reports the outcome of a dial request back through the proxy.
	 * Reports dial success or failure back through the proxy with the number and member id so the
	 * caller can match the result; failure also runs the base class handling first.
	 * Passes a dial's outcome for one memberId back to the proxy: true when the dial event
	 * arrives, false after the base class has handled a failure.
	 */
	class DialRequestHandler extends TelephonyActivityResponseAdapter {
		private Integer memberId = null;

		private String number = null;

		private String dialMode = null;

		private int mediaFlag = 0;

		public DialRequestHandler(String number, String dialMode, int mediaFlag,
				Integer memberId, UserBinding userBinding) {
			super(userBinding);
			this.number = number;
			this.memberId = memberId;
			this.dialMode = dialMode;
			this.mediaFlag = mediaFlag;
		}

		public void dial(ConferenceResponse response) {
			getProxy().processDialResponse(true, number, memberId);
		}

		public void requestFailed(ConferenceResponse response) {
			super.requestFailed(response);
			getProxy().processDialResponse(false, number, memberId);
		}
	}



	/**
	 * A register-then-dial held back until a promotion finishes. Its own fields repeat values
	 * passed to the base handler, so start and the overridden callbacks can reach the binding,
	 * name, role and number directly.
	 */
	class DelayedRegisterAndDial extends RegisterAndDialResponseHandler {
		private String uniqueName;

		private String role;

		private String number;

		private UserBinding userBinding;

		Integer memberId;

		private UserInPlace placeUser;

		private int mediaFlag;

		boolean useSip;

		/**
		 * The constructor already binds the place member and indexes the binding under memberId,
		 * so failure and result messages can find the member while the dial is queued.
		 */
		public DelayedRegisterAndDial(UserInPlace placeUser,
				String uniqueName, String role, String number,
				String dialMode, int mediaFlag, boolean useSip,
				Integer memberId, UserBinding userBinding) {
			super(number, dialMode, mediaFlag, memberId, userBinding);
			this.placeUser = placeUser;
			this.uniqueName = uniqueName;
			this.role = role;
			this.mediaFlag = mediaFlag;
			this.useSip = useSip;
			this.memberId = memberId;
			this.userBinding = userBinding;
			this.number = number;
			if (placeUser != null) {
				bindPlaceUser(userBinding, placeUser);
			}
			// save the userBinding for future reference
			userBindingsByMemberId.put(memberId, userBinding);
		}

		public void start() {
			if (diagnostics.isLoggable(Level.FINE)) {
				diagnostics.logp(Level.FINE, DelayedRegisterAndDial.class
						.getName(), "start", "For conference with ID "
						+ getConference().getId()
						+ ", going to register user with name " + uniqueName
						+ " and role " + role + " and uri " + number);
				conferenceLogger
				.logp(Level.FINE, DelayedRegisterAndDial.class.getName(),
						"start",
						"For conference with ID "
						+ getConference().getId()
						+ ", going to register user with name "
						+ uniqueName
						+ " and role "
						+ role + " and uri " + number, ConferenceLog.formatArg(place.getName()));
			}
			// The old User is unbound first, so the binding is free for the User registered next
			// in the current, post-promotion conference.
			userBinding.unbindUser();

			// The limit is checked again at start; a refusal becomes a local DialFailure response
			// and goes through requestFailed like any other failure.
			if (validateParticipantCount(mediaFlag)) {
				if (useSip) {
					((SipConference) getConference())
					.registerUserSip(uniqueName, role, userBinding
							.getPin(), number, this);
				} else {
					getConference().registerUser(uniqueName, role,
							userBinding.getPin(), this);
				}
			} else {
				// Participant limit has been exceeded.
				ConferenceResponse response = new ConferenceResponse(
						12,
						"com.ibm.telephony.conferencing.error.DialFailure",
						"participantLimitExceeded");
				requestFailed(response);
			}
		}

		/**
		 * On success the binding's DefaultUser is given the dialled number as its URI before the
		 * base handler posts the dial.
		 */
		public void registerUser(ConferenceResponse response) {

			if (diagnostics.isLoggable(Level.FINE)) {
				diagnostics.logp(Level.FINE, DelayedRegisterAndDial.class
						.getName(), "registerUser", "For conference with ID "
						+ userBinding.getConference().getId()
						+ " ,going to update user with name " + uniqueName
						+ " with URI " + number);
				conferenceLogger.logp(Level.FINE, DelayedRegisterAndDial.class
						.getName(), "registerUser",
						"For conference with ID "
						+ userBinding.getConference().getId()
						+ ", going to update user with name " + uniqueName
						+ " with URI " + number, ConferenceLog.formatArg(place.getName()));
			}
			updateUri(userBinding, number);
			super.registerUser(response);
		}

		/**
		 * Pushes Connecting and then Disconnected as the binding's connection property before the
		 * base handler reports the error and the failed dial. An exception while setting them is
		 * logged at FINE and does not stop the base handling.
		 */
		public void requestFailed(ConferenceResponse response) {
			PropertyManager preference = userBinding.getPropertyManager();
			try {
				if (diagnostics.isLoggable(Level.FINE)) {
					diagnostics
					.logp(
							Level.FINE,
							DelayedRegisterAndDial.class.getName(),
							"requestFailed",
							"Setting connection property to connecting followed by disconnected for user "
							+ userBinding.getName());
					conferenceLogger
					.logp(
							Level.FINE,
							DelayedRegisterAndDial.class.getName(),
							"requestFailed",
							"Setting connection property to connecting followed by disconnected for user "
							+ userBinding.getName(), ConferenceLog.formatArg(place.getName()));
				}
				preference.setProperty(new Property(
						"com.ibm.telephony.conferencing.property.Connection",
				"com.ibm.telephony.conferencing.property.Connection.Connecting"));
				preference.setProperty(new Property(
						"com.ibm.telephony.conferencing.property.Connection",
				"com.ibm.telephony.conferencing.property.Connection.Disconnected"));
			} catch (Exception e) {
				diagnostics.logp(Level.FINE, DelayedRegisterAndDial.class
						.getName(), "requestFailed", e.getMessage(), e);
			}
			super.requestFailed(response);
		}
	}


	
	/**
	 * True only for a DefaultUser; user must not be null, since its name is read for the entry
	 * trace.
	 */
	private boolean isSTUser(User user) {
		final String METHOD = "isSTUser";
		diagnostics.entering("UserManager", METHOD, "User : " + user.getName());
		boolean isSTUserr = user instanceof DefaultUser;
		diagnostics.exiting("UserManager",METHOD,"isSTUser : " + isSTUserr);
		return isSTUserr;
		
	}



	/**
	 * Called when the focus uses the internal provider and wants a server-hosted call. It finds
	 * the internal provider's service through ConferenceInstance's service manager and calls a
	 * createConfRoom(String) method on it by reflection with the conference id. getDeclaredMethod
	 * only finds a method declared on the service's own class, not an inherited one; when none is
	 * found or the call fails, the Throwable is printed and the caller goes on to register the
	 * user.
	 */
	public void createConferenceRoomForEscalation(String conferenceRoomId){
		String METHOD="createConferenceRoomForEscalation";
		IConferenceServiceManager confSrManager=ConferenceInstance.getServiceManager();
		if (confSrManager!=null) {
			confSrManager.getServiceProviders();
			if (diagnostics.isLoggable(Level.FINE)) {
				diagnostics.logp(Level.FINE, "UserManager",
						METHOD, "Found service manager" );
				conferenceLogger.logp(Level.FINE, "UserManager",
						METHOD, "Found service manager " , ConferenceLog.formatArg(place.getName()));
			}
			String internalAvProviderId=confSrManager.getInternalServiceProviderId();
			if (internalAvProviderId != null) {
				if (diagnostics.isLoggable(Level.FINE)) {
					diagnostics.logp(Level.FINE, "UserManager",
							METHOD, "Internal service provider id "
							+ internalAvProviderId);
					conferenceLogger.logp(Level.FINE, "UserManager",
							METHOD, "Internal service provider id "
							+ internalAvProviderId, ConferenceLog.formatArg(place.getName()));
				}
				ConferenceService confService = confSrManager .getServiceForProviderId(internalAvProviderId);
				if (confService != null) {
					try {
						if (diagnostics.isLoggable(Level.FINE)) {
							diagnostics.logp(Level.FINE, "UserManager",
									METHOD, "Found internal av service");
							conferenceLogger.logp(Level.FINE, "UserManager",
									METHOD, "Found internal av service", ConferenceLog.formatArg(place.getName()));
						}
						Method incomingConfMethod=null;
						Class[] methodparam={String.class};
						incomingConfMethod=confService.getClass().getDeclaredMethod("createConfRoom", methodparam);
						if(incomingConfMethod!=null){
							Object args[] = new Object[1];
							args[0]=conferenceRoomId;
							incomingConfMethod.invoke(confService,args);
							if (diagnostics.isLoggable(Level.FINE)) {
								diagnostics.logp(Level.FINE, "UserManager",
										METHOD, "Method invoked successfully");
								conferenceLogger.logp(Level.FINE, "UserManager",
										METHOD, "Method invoked successfully" , ConferenceLog.formatArg(place.getName()));
							}
						}
					}catch(Throwable t) {
 						t.printStackTrace();
 					}
				}
			}
		}
	}
}
