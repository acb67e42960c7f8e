package com.pelrara.sametime.telephony;

import com.ibm.telephony.conferencing.Property;
import com.ibm.telephony.conferencing.SipConference;
import com.ibm.telephony.conferencing.User;
import com.ibm.telephony.conferencing.event.ConferenceResponse;
import com.ibm.telephony.conferencing.spi.ConferenceService;
import com.ibm.telephony.conferencing.spi.DefaultUser;
import com.pelrara.sametime.placessa.Place;
import com.pelrara.sametime.placessa.UserInPlace;
import com.pelrara.sametime.telephony.sipfocus.ConferenceInstance;
import commonj.timers.TimerListener;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UserManager implements UserManagerProxy, TimerListener {

	// diagnostics and tracing
	private static Logger diagnostics = Logger.getLogger(
			UserManager.class.getName());

	// conferencing logger
	private static final Logger conferenceLogger = Logger
	.getLogger("TelephonyConferencing");

	private Place place = null;

	private Map userBindingsByMemberId = new HashMap();

	class RegisterUserHandler extends TelephonyActivityResponseAdapter {
		public RegisterUserHandler(UserBinding userBinding) {
			super(userBinding);
		}

		public void requestFailed(ConferenceResponse response) {
			super.requestFailed(response);	
			diagnostics.logp(Level.SEVERE, "UserManager",
					"RegisterUserHandler.requestFailed", "Register user failed "
					+ response.getErrorCode());
			// place.getName() is called on every failure, so a failure that arrives while place is
			// still null throws NullPointerException here.
			conferenceLogger.logp(Level.SEVERE, "UserManager",
					"RegisterUserHandler.requestFailed", "Register user failed "
					+ response.getErrorCode(), ConferenceLog.formatArg(place.getName()));
		}
	}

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

		/**
		 * Overridden so that a successful INVITE does nothing beyond what the adapter itself does.
		 */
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
	
	class DialRequestHandler extends TelephonyActivityResponseAdapter {
		private Integer memberId = null;

		private String number = null;

		private String dialMode = null;

		private int mediaFlag = 0;

		/**
		 * Keeps the dialled number and member id so the outcome can be passed to
		 * processDialResponse. dialMode and mediaFlag are stored but never read here.
		 */
		public DialRequestHandler(String number, String dialMode, int mediaFlag,
				Integer memberId, UserBinding userBinding) {
			super(userBinding);
			this.number = number;
			this.memberId = memberId;
			this.dialMode = dialMode;
			this.mediaFlag = mediaFlag;
		}

		/**
		 * Success and failure both go to processDialResponse with the same number and memberId.
		 * Only the boolean tells them apart.
		 */
		public void dial(ConferenceResponse response) {
			getProxy().processDialResponse(true, number, memberId);
		}

		public void requestFailed(ConferenceResponse response) {
			super.requestFailed(response);
			getProxy().processDialResponse(false, number, memberId);
		}
	}

	/**
	 * Registers a user in the conference when start is called rather than when it is built. The
	 * constructor already binds the place user and records the binding by member id.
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
			// With a null placeUser the binding is still recorded by member id, just not tied to a
			// place user.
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
			// Drops any earlier user binding before the new registration, so a repeated start for
			// the same binding cannot leave the old user attached.
			userBinding.unbindUser();

			// The limit check runs before any register call; when it fails no request is sent and
			// the caller is reached only through requestFailed with error code 12.
			if (validateParticipantCount(mediaFlag)) {
				// registerUserSip exists only on SipConference, so useSip must be true only when
				// getConference() returns a SipConference, or the cast throws ClassCastException.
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
			// The URI is stored on the binding before super.registerUser continues, so later steps
			// of the handler see the new number.
			updateUri(userBinding, number);
			super.registerUser(response);
		}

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
				// Connecting is set before Disconnected so that listeners on the Connection
				// property see a change to Disconnected even when the user never reached
				// Connecting.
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
			// Runs last, after the Connection property already reads Disconnected.
			super.requestFailed(response);
		}
	}
	
	/**
	 * True only for users built as DefaultUser. The entering trace reads user.getName(), so a null
	 * user throws NullPointerException.
	 */
	private boolean isSTUser(User user) {
		final String METHOD = "isSTUser";
		diagnostics.entering("UserManager", METHOD, "User : " + user.getName());
		boolean isSTUserr = user instanceof DefaultUser;
		diagnostics.exiting("UserManager",METHOD,"isSTUser : " + isSTUserr);
		return isSTUserr;
		
	}

	/**
	 * Asks the internal AV service provider to create a room with the given id. If the service
	 * manager, provider id or service is missing, it returns quietly and nothing is created.
	 */
	public void createConferenceRoomForEscalation(String conferenceRoomId){
		String METHOD="createConferenceRoomForEscalation";
		IConferenceServiceManager confSrManager=ConferenceInstance.getServiceManager();
		if (confSrManager!=null) {
			// The returned provider list is not used.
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
						// Found by reflection, because createConfRoom is not part of the
						// ConferenceService type. getDeclaredMethod sees only methods declared on
						// the concrete class, not inherited ones, and throws NoSuchMethodException
						// rather than returning null.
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
