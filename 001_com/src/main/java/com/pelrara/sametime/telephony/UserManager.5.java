package com.pelrara.sametime.telephony;

import com.ibm.telephony.conferencing.Conference;
import com.ibm.telephony.conferencing.Property;
import com.ibm.telephony.conferencing.SipConference;
import com.ibm.telephony.conferencing.User;
import com.ibm.telephony.conferencing.event.ConferenceResponse;
import com.ibm.telephony.conferencing.spi.AbstractSipConferenceService;
import com.ibm.telephony.conferencing.spi.DefaultConference;
import com.ibm.telephony.conferencing.spi.DefaultUser;
import com.ibm.telephony.conferencing.util.ConferenceDocument;
import com.pelrara.sametime.placessa.Place;
import com.pelrara.sametime.placessa.PlaceMemberEvent;
import com.pelrara.sametime.placessa.UserInPlace;
import com.pelrara.sametime.telephony.sipfocus.ConferenceInstance;
import com.pelrara.sametime.telephony.sipfocus.ConferenceManager;
import commonj.timers.TimerListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Tracks the users of one place and their bindings to conference users, and forwards place
 * membership and attribute changes to the telephony conference.
 */
public class UserManager implements UserManagerProxy, TimerListener {

	private static Logger diagnostics = Logger.getLogger(UserManager.class.getName());
	private static final Logger conferenceLogger = Logger.getLogger("TelephonyConferencing");

	/**
	 * SimpleDateFormat is not thread-safe. This shared instance is used without locking.
	 */
	private static DateFormat s_timeFormat = new SimpleDateFormat("kk:mm:ss");

	class RegisterUserHandler extends TelephonyActivityResponseAdapter {
		public RegisterUserHandler(UserBinding userBind1) {
			super(userBind1);
		}

		public void requestFailed(ConferenceResponse conferenceResponse) { 
			super.requestFailed(conferenceResponse);
			diagnostics.logp(Level.SEVERE , "UserManager", "RegisterUserHandler.requestFailed", "Register user failed " + conferenceResponse.getErrorCode());
			conferenceLogger.logp(Level.SEVERE, "UserManager", "RegisterUserHandler.requestFailed", "Register user failed " 
					+ conferenceResponse.getErrorCode(), ConferenceLog.formatArg(place.getName()));
		}
	}
	
	class MediaControlHandler extends TelephonyActivityResponseAdapter {
		public MediaControlHandler(UserBinding userBind1) {
			super(userBind1);
		}

		public void requestFailed(ConferenceResponse conferenceResponse) { 
			super.requestFailed(conferenceResponse);
			diagnostics.logp(Level.SEVERE , "UserManager", "MediaControlHandler.requestFailed", "MediaControl failed " + conferenceResponse.getErrorCode());
			conferenceLogger.logp(Level.SEVERE, "UserManager", "MediaControlHandler.requestFailed", "MediaControl failed " 
					+ conferenceResponse.getErrorCode(), ConferenceLog.formatArg(place.getName()));
		}
	}
	
	private Conference conference = null;
	private Place place = null;
	private List userList = new ArrayList();
	private Map userBindingsByName = new HashMap();
	private ExternalConference externalConference = null;
	private int placeUserCount = 0;
	private Object placeUserCountLock = new Object();
	private Object userBindingsByNameLock = new Object();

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
					String timeString = property.getValue();
					if (timeString != null)
					{
						try
						{
							// The property holds epoch milliseconds. A non-numeric value leaves
							// the time out of the message rather than failing the response.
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
					// A user-specific message replaces the default only when it is non-empty.
					String msg = ConferenceInstance.getMessageForUser(user, matchableMsg);
					if (msg != null && msg.length() > 0)
						failureMessage = msg;

					sb.append(failureMessage);
					// With a parseable time the message ends with the time in parentheses, for
					// example "... Server failure (14:05:09)". The "kk" pattern gives hours from
					// 01 to 24.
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
	 * Creates the conference again on the given SIP service, using a copy of the conference
	 * document that carries the new provider id. Nothing is created when there is no document, or
	 * when it has no ServiceProviderId property.
	 */
	private void startPromoteService(AbstractSipConferenceService sipService, ConferenceInstance conferenceInstance) 
	{

		// The cast assumes the conference is a DefaultConference, and a ClassCastException is
		// thrown otherwise.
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
					// The promoted document always declares three expected users, whatever the
					// current user count is.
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

		// When no binding matches the member id, the request is still sent to the conference, with
		// a null user and a handler holding a null binding.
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
	
	public void processPlaceUserEntered(UserInPlace placeUser) {
		int currentUserCount = 0;

		// Keep track of how many users are in this place
		synchronized(placeUserCountLock) {
			// The count is incremented and read under the same lock, so every entering user logs a
			// distinct value, even when events arrive concurrently.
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

		addPlaceUser(placeUser);

		UserBinding userBinding = null;
		String userName = getName(placeUser);
		if (placeUser.isExternalUser()) {
			// An external user that was already set up while pending is reused. A new binding is
			// created only when no pending entry exists, and it gets the SIP URI and display name
			// only when the user is the one who originated the external conference.
			userBinding = removePendingExternalUser(userName);
			if (userBinding == null) {
				String sipUri = null;
				String displayName = null;

				if (this.externalConference != null) {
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
			// A binding that still holds a place user means an external login survived the earlier
			// departure, so it is logged out before the new place user is bound to it.
			if (userBinding.getPlaceUser() != null) {   // It is possible that a place user left, but the external user survived.
				this.logoutExternalUser(userBinding);
			}
		}

		// Phone numbers are set, the place user is bound, and the binding is added before
		// registration. This way the handler for the asynchronous registration sees a fully
		// populated binding.
		setUserPhoneNumbers(placeUser);

		bindPlaceUser(userBinding, placeUser);

		addUser(userBinding);

		// Registration happens only for a binding that has no conference user yet and only once a
		// conference exists. A re-entering user that is already registered is not registered
		// twice.
		if (userBinding.getUser() == null && this.getConference() != null) {	
			String sipUri = userBinding.getSipUri();
			if (diagnostics.isLoggable(Level.FINE)) {
				diagnostics.logp(Level.FINE, "UserManager", "processPlaceUserEntered", "For place user entered, calling registerUser for " + userName);
				conferenceLogger.logp(Level.FINE, "UserManager", "processPlaceUserEntered", "For place user entered, calling registerUser for " + userName,
						ConferenceLog.formatArg(place.getName()));
			}

			Conference conferenceObj = this.getConference();

			// The SIP variant is used only when the binding carries a SIP URI and the conference
			// supports SIP. Otherwise the user is registered with the plain name, role and PIN.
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
		synchronized(placeUserCountLock) {
			currentUserCount = --placeUserCount;
			// The count is clamped at zero so that a leave event with no matching enter cannot
			// drive it negative. For example, a count of 0 becomes -1 and is reset to 0, so the
			// logged count stays 0 and the later one-user check is not thrown off.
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

			// The user is only logged back in or disconnected when the binding still belongs to
			// this same member id and its call is still connected. A stale binding whose place
			// user has already been replaced by a newer member is left alone.
			if ((userBinding != null) && (userBinding.getPlaceUser() != null) &&
					userBinding.getPlaceUser().getMemberId().equals(placeUser.getMemberId()) &&
					userBinding.isConnected())
			{
				// A caller whose endpoint is still connected remains in the call as an external
				// user after leaving the place. A computer endpoint cannot outlive the place
				// session, so it is disconnected instead.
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
				String recordingServerPrefix = DefaultUser.getRecordingServerUserPrefix();
				if (recordingServerPrefix != null)
				{
					try {
						UserBinding aUserBinding = (UserBinding) userList.get(0);
						// With exactly one place user left, the conference ends only if the first
						// entry in userList is a registered user whose name starts with the
						// recording-server prefix. Any exception thrown here, such as an empty
						// list, a binding holding a non-DefaultUser, or a dispose failure, is
						// logged as a warning and does not stop the leave handling.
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
										// Control is stopped before the conference is disposed
										// through the ConferenceManager singleton. Both steps need
										// a live conference instance and a SIP focus URI for the
										// remaining user; without either, the conference keeps
										// running.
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
		// Key 1623 carries the member's locale string, and key 3 marks the member as moderator.
		// Only removal of key 3 is handled, and it clears the moderator flag.
		if (event.getAttributeKey() == 1623) {
			String localeStr = event.getAttribute().getString();
			processUserLocale(event.getPlaceMember(), localeStr);
		} else if (event.getAttributeKey() == 3) {
			processModerator(event.getPlaceMember(), true);
		}
	}

	// catch attribute removed
	public void processAttributeRemoved(PlaceMemberEvent event) {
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

		// Assumes a non-null DefaultConference. Any other conference type or a null value throws
		// before validation takes place.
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
			// For meeting rooms the limit is checked against users that have started dialing, not
			// all bound users. The count is taken under the bindings lock so that it is consistent
			// with concurrent changes.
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

}
