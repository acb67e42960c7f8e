package com.pelrara.sametime.telephony;

import com.ibm.telephony.conferencing.Conference;
import com.ibm.telephony.conferencing.Login;
import com.ibm.telephony.conferencing.User;
import com.ibm.telephony.conferencing.event.ConferenceAdapter;
import com.ibm.telephony.conferencing.event.ConferenceEvent;
import com.ibm.telephony.conferencing.event.ConferenceListener;
import com.ibm.telephony.conferencing.event.ConferenceResponse;
import com.ibm.telephony.conferencing.event.ConferenceResponseAdapter;
import com.ibm.telephony.conferencing.event.PropertyContainerAdapter;
import com.ibm.telephony.conferencing.event.PropertyContainerEvent;
import com.ibm.telephony.conferencing.spi.AbstractSipConferenceService;
import com.ibm.telephony.conferencing.spi.DefaultConference;
import com.ibm.telephony.conferencing.spi.DefaultUser;
import com.pelrara.sametime.placessa.Place;
import com.pelrara.sametime.placessa.PlaceAdapter;
import com.pelrara.sametime.placessa.PlaceEvent;
import com.pelrara.sametime.placessa.PlaceMemberEvent;
import com.pelrara.sametime.placessa.SectionAdapter;
import com.pelrara.sametime.placessa.SectionEvent;
import com.pelrara.sametime.placessa.UserInPlace;
import com.pelrara.sametime.placessa.UserInPlaceAdapter;
import com.pelrara.sametime.telephony.sipfocus.ConferenceInstance;
import com.pelrara.sametime.telephony.sipfocus.ConferenceManager;
import com.pelrara.sametime.telephony.strings.LogMessages;
import commonj.timers.TimerListener;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.osgi.util.NLS;

public class UserManager implements UserManagerProxy, TimerListener { 

	private static Logger diagnostics = Logger.getLogger(UserManager.class.getName()); 

	private final static Logger conferenceLogger = Logger.getLogger("TelephonyConferencing"); //$NON-NLS-1$
	
	/**
	 * Property names copied from the old conference to the new one when a conference is promoted,
	 * so mute, video mute, video layout and lock state carry over.
	 */
	private static final String[] CONFERENCE_PROPERTIES_TO_COPY = new String[] { "com.ibm.telephony.conferencing.property.Muted", //$NON-NLS-1$
																				 "com.ibm.telephony.conferencing.property.MutedVideo", //$NON-NLS-1$
																				 "com.ibm.telephony.conferencing.property.VideoLayoutArrangement", //$NON-NLS-1$
																				 "com.ibm.telephony.conferencing.property.Locked" }; //$NON-NLS-1$

	private Conference conference = null;
	private ConferenceListener conferenceHandler = new ConferenceHandler();

	private Place place = null;

	private SectionHandler sectionHandler = new SectionHandler();

	/**
	 * List of sections this object is listening to.
	 */
	private List sectionList = new ArrayList();

	private List userList = new ArrayList();	
	
	
	/**
	 * Dialers waiting for a promotion to finish; the list is set to null once the promotion
	 * completes or fails, so every use must check for null.
	 */
	private ArrayList<DelayedRegisterAndDial> delayedRegisterAndDialList = new ArrayList<DelayedRegisterAndDial>();
	private Object promotionLock = new Object();
	/**
	 * Counts completed promotion registrations; it is guarded by promotionLock and reset to 0 when
	 * startConferenceControl succeeds.
	 */
	int promotionCount = 0;
	
	class ConferenceHandler extends ConferenceAdapter {

		/**
		 * @see com.ibm.telephony.conferencing.event.ConferenceListener#userRegistered(com.ibm.telephony.conferencing.event.ConferenceEvent)
		 */
		public void userRegistered(ConferenceEvent event) {
			getProxy().processUserRegistered(event.getUser());
		}

		/**
		 * @see com.ibm.telephony.conferencing.event.ConferenceListener#userUnregistered(com.ibm.telephony.conferencing.event.ConferenceEvent)
		 */
		public void userUnregistered(ConferenceEvent event) {
			getProxy().processUserUnregistered(event.getUser());
		}

	}

	class UserPropertyHandler extends PropertyContainerAdapter {

		public void propertyChanged(PropertyContainerEvent event) {
			getProxy().processUserPropertyChanged((User) event.getSource(), event.getProperty());
		}

	}
	
	class PlaceSectionHandler extends PlaceAdapter {

		public void sectionAdded(PlaceEvent event) {
			diagnostics.fine("Section added " + event.getSection()); //$NON-NLS-1$

			// A section is registered only once, so sectionHandler is never added twice to the
			// same section and user events are not delivered twice.
			if (!sectionList.contains(event.getSection())) {
				diagnostics.fine("Adding listener to " + event.getSection()); //$NON-NLS-1$
				event.getSection().addSectionListener(sectionHandler);

				sectionList.add(event.getSection());
			} else {
				diagnostics.fine("Already know about section " + event.getSection()); //$NON-NLS-1$
			}
		}
	}

	class PlaceUserHandler extends UserInPlaceAdapter {

		/**
		 * @see com.pelrara.sametime.placessa.UserAttributeListener#attributeChanged(com.pelrara.sametime.placessa.PlaceMemberEvent)
		 */
		public void attributeChanged(PlaceMemberEvent event) {
			getProxy().processAttributeChanged(event);
		}

		public void attributeRemoved(PlaceMemberEvent event) {
			getProxy().processAttributeRemoved(event);
		}

	}

	class SectionHandler extends SectionAdapter {
		public void usersEntered(SectionEvent event) {
			
			if (diagnostics.isLoggable(Level.FINER)){
				// The place may still be null when section events arrive, so the log line falls
				// back to the text null.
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
	 * Final step of a promotion: counts completed user registrations in the new conference and
	 * switches this manager over to it once the count reaches 2.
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
			// The counter is shared by every PromotionRegisterUserResponseHandler built for one
			// promotion, so it is incremented under promotionLock; the local copy keeps each
			// callback's test on its own value.
			synchronized (promotionLock) {
				tmpPromoCount = ++promotionCount;
			}
			if (diagnostics.isLoggable(Level.FINER)){
				diagnostics.logp(Level.FINER, PromotionRegisterUserResponseHandler.class.getName(), "registerUser", "Promoted user registerUser done, count is " + tmpPromoCount); //$NON-NLS-1$ //$NON-NLS-2$ 
				conferenceLogger.logp(Level.FINE, PromotionRegisterUserResponseHandler.class.getName(), "registerUser", "Promoted user registerUser done, count is " + tmpPromoCount, ConferenceLog.formatArg(place.getName())); //$NON-NLS-1$ //$NON-NLS-2$
			}

			// The count reaches 2 only after two promotion registrations have completed since
			// startConferenceControl reset it to 0; only that call performs the switch, and later
			// registrations push the count past 2 so the switch is never repeated.
			if (tmpPromoCount == 2) {
				
				// copy the properties of interest
				copyProperties(oldConference, newConference, UserManager.CONFERENCE_PROPERTIES_TO_COPY);
				
				// Replace the Conference object of interest
				setConference(newConference);
				
				// Have the conference instance know about the new conference
				conferenceInstance.setConference(newConference);

				// The listener is added to the new conference before it is removed from the old
				// one, so user registered and unregistered events keep reaching this manager
				// during the switch.
				newConference.addConferenceListener(conferenceHandler);
				
				oldConference.removeConferenceListener(conferenceHandler);
				
				boolean replaced = false;
				TelephonyService s = ConferenceManager.getTelephonyService();
				if (s != null) {
					// The telephony service may be absent; in that case replaced stays false and
					// only the failure message is logged, while the rest of the promotion still
					// runs.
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

				
				// Promotion is completed on the conference instance before the original users are
				// reinvited and before pending dialers start, so both work against the new
				// conference.
				conferenceInstance.completePromotionConferenceService();
				
				if (diagnostics.isLoggable(Level.FINE)){
					diagnostics.logp(Level.FINE, PromotionRegisterUserResponseHandler.class.getName(), "registerUser", "Promoted user registerUser done for both. Reinviting original users");	 //$NON-NLS-1$ //$NON-NLS-2$ 
					conferenceLogger.logp(Level.FINE, PromotionRegisterUserResponseHandler.class.getName(), "registerUser", "Promoted user registerUser done for both. Reinviting original users", ConferenceLog.formatArg(place.getName()));	 //$NON-NLS-1$ //$NON-NLS-2$ 
				}
				conferenceInstance.sendInviteToOtherUsers(null, null);

				
				// The list is null once a promotion has completed or failed, so pending dialers
				// are started at most once.
				if (delayedRegisterAndDialList != null) {
					if (diagnostics.isLoggable(Level.FINE)){
						diagnostics.logp(Level.FINE, PromotionRegisterUserResponseHandler.class.getName(), "registerUser", "Promoted user registerUser done for both. Going to dial in "+delayedRegisterAndDialList.size()+" pending users");	 //$NON-NLS-1$ //$NON-NLS-2$ 
						conferenceLogger.logp(Level.FINE, PromotionRegisterUserResponseHandler.class.getName(), "registerUser", "Promoted user registerUser done for both. Going to dial in "+delayedRegisterAndDialList.size()+" pending users", ConferenceLog.formatArg(place.getName()));	 //$NON-NLS-1$ //$NON-NLS-2$ 
					}
					
					for (int i = 0; i < delayedRegisterAndDialList.size(); i++) {
						DelayedRegisterAndDial dialer = (DelayedRegisterAndDial) delayedRegisterAndDialList
								.get(i);
						dialer.start();
					}

					// The list is cleared and set to null so later callbacks, from this promotion
					// or from a failure handler, find no dialers to start or fail again.
					delayedRegisterAndDialList.clear();
					delayedRegisterAndDialList = null;
				}

				
			}
		}

		public void requestFailed(ConferenceResponse response) {
			
			// On failure every pending dialer is told about the same response, then the list is
			// dropped so none of them is started later.
			if (delayedRegisterAndDialList != null) {
				for (int i = 0; i < delayedRegisterAndDialList.size(); i++) {
					DelayedRegisterAndDial dialer = (DelayedRegisterAndDial) delayedRegisterAndDialList
							.get(i);
					dialer.requestFailed(response);
				}

				delayedRegisterAndDialList.clear();
				delayedRegisterAndDialList = null;
			}
		}
	}
	
	/**
	 * First step of a promotion: once the new conference exists, conference control is started on
	 * it with the old conference's login and properties.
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
			// promoted is always false here, so the failure branch below never runs and
			// startConferenceControl is always called.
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
		public void requestFailed(ConferenceResponse response) {
			if (delayedRegisterAndDialList != null) {
				for (int i = 0; i < delayedRegisterAndDialList.size(); i++) {
					DelayedRegisterAndDial dialer = (DelayedRegisterAndDial) delayedRegisterAndDialList
							.get(i);
					dialer.requestFailed(response);
				}

				delayedRegisterAndDialList.clear();
				delayedRegisterAndDialList = null;
			}
		}
	}

	
	/**
	 * Second step of a promotion: registers the old conference's users into the new conference,
	 * leaving out users that are waiting for a delayed dial.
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
				
			// Users already queued for a delayed dial are collected by unique name so they are not
			// registered twice: their own DelayedRegisterAndDial handles registration once the
			// promotion finishes.
			ArrayList uniqueNames = new ArrayList();
			// This loop assumes delayedRegisterAndDialList is still non-null; an earlier completed
			// or failed promotion sets it to null, and this line would then throw.
			for (int i = 0; i < delayedRegisterAndDialList.size(); i++) {
				DelayedRegisterAndDial dialer = (DelayedRegisterAndDial) delayedRegisterAndDialList.get(i);
				uniqueNames.add(dialer.uniqueName);
			}
				
			List ll = oldConference.getUserList();
				
			for (int i = 0; i < ll.size(); i++) {
				DefaultUser tmpUser = (DefaultUser) ll.get(i);
				// Users are matched on getName() against the dialers' uniqueName, so the two must
				// use the same naming for the skip to work.
				if (!uniqueNames.contains(tmpUser.getName())){
					newConference.updateUser(tmpUser);
					// Each registration gets its own handler, but all of them hold the same old
					// and new conference and update the shared promotionCount.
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
		public void requestFailed(ConferenceResponse response) {
			if (delayedRegisterAndDialList != null) {
				for (int i = 0; i < delayedRegisterAndDialList.size(); i++) {
					DelayedRegisterAndDial dialer = (DelayedRegisterAndDial) delayedRegisterAndDialList
							.get(i);
					dialer.requestFailed(response);
				}

				delayedRegisterAndDialList.clear();
				delayedRegisterAndDialList = null;
			}
		}
	}
	
	/**
	 * Custom {@link ConferenceResponseListener} to handle dialin events.
	 */
	class RegisterAndDialResponseHandler extends ConferenceResponseAdapter {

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
			if (diagnostics.isLoggable(Level.FINEST)){
				diagnostics.logp(Level.FINEST, RegisterAndDialResponseHandler.class.getName(), "registerUser", "registerUser callback, sipTrunkingCall=" + sipTrunkingCall + ", user is " + response.getUser()); //$NON-NLS-1$ //$NON-NLS-2$ 
				conferenceLogger.logp(Level.FINEST, RegisterAndDialResponseHandler.class.getName(), "registerUser", "registerUser callback, sipTrunkingCall=" + sipTrunkingCall + ", user is " + response.getUser(), ConferenceLog.formatArg(place.getName())); //$NON-NLS-1$ //$NON-NLS-2$ 
			}
			// The client version details and the SIP trunking flag can only be set on a
			// DefaultUser; other user types are passed on to the proxy unchanged.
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
					// sipTrunkingCall is always true inside this branch, so the user is marked as
					// a SIP trunking endpoint.
					dUser.setSipTrunkingEndpoint(sipTrunkingCall);
				}
				// A client version of 0 or below is treated as unknown and is not copied onto the
				// user.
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
			getProxy().processRegisterAndDialResponse(
					response.getUser(), number,
					dialMode, mediaFlag, memberId); 
		}

		/**
		 * @see com.ibm.telephony.conferencing.event.ConferenceResponseAdapter#requestFailed(com.ibm.telephony.conferencing.event.ConferenceResponse)
		 */
		public void requestFailed(ConferenceResponse response) {

			String s = response.getErrorText();
			// A null error text becomes an empty string, because writeUTF cannot write null.
			if (s == null || s.length() == 0)
				s = ""; //$NON-NLS-1$
			
            // The payload is two modified-UTF-8 strings, error code first and then text, each
            // preceded by a two-byte length; for example, code "E1" with empty text gives
            // 0,2,'E','1',0,0.
            try
            {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bos);
                // A null error code makes writeUTF throw NullPointerException, which the
                // IOException catch below does not handle.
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

			// The dial is always reported to the proxy as failed, even when the error event could
			// not be sent to the place user.
			getProxy().processDialResponse(false, number, memberId);
		}
		
		/**
		 * Indicate that this is related to a dial from a sip trunking client
		 * @param value If true this is related to a sip trunking dial
		 */
		public void setSipTrunkingCall(boolean value) {
			// This must be set before the registration response arrives, because registerUser
			// reads the flag when deciding whether to mark the user as a SIP trunking endpoint.
			this.sipTrunkingCall = value;
		}
		
	}
}
