package com.pelrara.sametime.telephony;

import com.ibm.telephony.conferencing.Conference;
import com.ibm.telephony.conferencing.ConferenceException;
import com.ibm.telephony.conferencing.event.ConferenceResponse;
import com.ibm.telephony.conferencing.spi.AbstractSipConferenceService;
import com.ibm.telephony.conferencing.spi.DefaultConference;
import com.ibm.telephony.conferencing.spi.DefaultUser;
import com.pelrara.sametime.placessa.Place;
import com.pelrara.sametime.placessa.UserInPlace;
import com.pelrara.sametime.telephony.sipfocus.ConferenceInstance;
import commonj.timers.TimerListener;
import java.util.ArrayList;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UserManager implements UserManagerProxy, TimerListener {
	
	/**
	 * Every FINE message is written to both this class logger and the shared conferencing logger
	 * tagged with the place name.
	 */
	private static Logger diagnostics = Logger.getLogger(UserManager.class.getName());
	private static final Logger conferenceLogger = Logger.getLogger("TelephonyConferencing");

	private Conference conference = null;
	
	private Place place = null;
	private ArrayList<DelayedRegisterAndDial> delayedRegisterAndDialList = new ArrayList<DelayedRegisterAndDial>();
	
	/**
	 * Reports dial success or failure back through the proxy with the number and member id so the
	 * caller can match the result; failure also runs the base class handling first.
	 */
	class DialRequestHandler extends TelephonyActivityResponseAdapter {
		private Integer memberId = null;
		private String number = null;	
		private String dialMode = null;	
		private int mediaFlag = 0;	
		
		public DialRequestHandler(String number, String dialMode, int mediaFlag, Integer memberId, UserBinding userBinding) {
			super(userBinding);
			this.number = number;
			this.memberId = memberId;
			this.dialMode = dialMode;
			this.mediaFlag = mediaFlag;
		}
		
		@Override
		public void dial(ConferenceResponse response) {
			UserManager.this.getProxy().processDialResponse(true, number, memberId);
		}
		
		@Override
		public void requestFailed(ConferenceResponse response) {
			super.requestFailed(response);
			UserManager.this.getProxy().processDialResponse(false, number, memberId);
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
		UserBinding userBinding = null;
		// Decides whether a missing User may also be looked up by URI, and is passed to any
		// delayed register and dial.
		boolean useSipProvider = shouldUseSip(number);
		
		String dialName = name;
		
		if (makeUnique) {
			// All later lookups, bindings and registrations use dialName, so with makeUnique the
			// caller's name appears only in the moderator fields.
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
			if (conferenceInstance.shouldMoveToServerHosted()) {
				if (diagnostics.isLoggable(Level.FINE)) {
					diagnostics.logp(Level.FINE, "UserManager", "dial(4)", "Dial for user " + dialName + " should move to server hosted, getChangeServiceProviderPending=" + conferenceInstance.getChangeServiceProviderPending() + ", useSip=" + useSipProvider);
					conferenceLogger.logp(Level.FINE, "UserManager", "dial(4)", "Dial for user " + dialName + " should move to server hosted, getChangeServiceProviderPending=" + conferenceInstance.getChangeServiceProviderPending() + ", useSip=" + useSipProvider, ConferenceLog.formatArg(place.getName()));
				}
				
				if (conferenceInstance.getChangeServiceProviderPending()) {
					service = conferenceInstance.getPromotionConferenceService();
				}
				
				// The conference is marked server hosted whenever the instance asks for the move,
				// whether or not a provider change is pending yet.
				updateConferencePropertiesToIndicateServerHosted((DefaultConference)getConference());
			}
			
			// The moderator's number, name and display name are recorded on the conference
			// instance whenever the moderator role is dialed, so the SIP-only blocks below repeat
			// the same values.
			if (role != null && role.equals("com.ibm.telephony.conferencing.property.ModeratorUserRole")) {
				conferenceInstance.setModeratorUri(number);
				conferenceInstance.setModeratorName(name);
				conferenceInstance.setModeratorDisplayName(displayName);
			}
			
			// Read after the server-hosted check above, so the value reflects any state that check
			// observed; every branch below uses it to choose between queuing and dialing at once.
			changeServiceProviderPending = conferenceInstance.getChangeServiceProviderPending();
		}
		
		// A binding counts as reusable only if the conference still holds a matching DefaultUser,
		// found by name or, for SIP numbers, by URI; otherwise it is discarded before the branches
		// below run.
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
					
					// The stale binding is unbound and removed so the else branch below builds a
					// fresh one; userBinding keeps the old object so its client version and
					// pending properties can be copied across.
					origUserBinding.unbindUser();
					
					removeUser(origUserBinding);
					origUserBinding = null;
				}	
			}
		}

		if (origUserBinding != null) {			
			// Marked as dial started before any branch, including the queued ones, so the binding
			// shows a dial in progress even while it waits for promotion.
			origUserBinding.setDialStarted(true);
			
			// Only a binding whose role matches and that already has a User can dial directly; a
			// role mismatch or a missing User forces a fresh registerUser with the binding's
			// existing PIN.
			if ((origUserBinding.getRole().equals(role)) && origUserBinding.getUser() != null) {
				// While a service provider change is pending, dialing is not attempted now: the
				// request is queued in delayedRegisterAndDialList and replayed after promotion, so
				// the user is registered on the new service.
				if (changeServiceProviderPending) {
					diagnostics.logp(Level.FINE, "UserManager", "dial(4)", "Dial for uniqueName " + dialName + ", going to promote service");
					conferenceLogger.logp(Level.FINE, "UserManager", "dial(4)", "Dial for uniqueName " + dialName + ", going to promote service", ConferenceLog.formatArg(place.getName()));
					
					UserInPlace userInPlace = getPlaceUserWithName(origUserBinding.getName());
					
					// -1 is passed as the media flag, the same value used by the immediate
					// RegisterAndDialResponseHandler paths.
					DelayedRegisterAndDial newDelayedRegisterAndDial = 
						new DelayedRegisterAndDial(userInPlace, dialName, role, 
							number, dialMode, -1, useSipProvider, memberId, origUserBinding);

					delayedRegisterAndDialList.add(newDelayedRegisterAndDial);
					
					// service is set only when the conference should move to server hosted and a
					// change is already pending; in other pending cases the request is queued
					// without starting promotion here.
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
					getConference().registerUser(dialName, role, origUserBinding.getPin(), new RegisterAndDialResponseHandler(number, dialMode, -1, memberId, origUserBinding));
				}
			}
		} else {
			// A null display name defaults to dialName, which may be the uniquified name rather
			// than the caller's.
			if (displayName == null) {
				displayName = dialName;
			}
			
			// creates a new binding, keyed on the dialName -- even though this could be a real userName
			UserBinding newUserBinding = createUserBinding(dialName, role);
			newUserBinding.setDisplayName(displayName);
			newUserBinding.setDialStarted(true);
			
			// userBinding is non-null only when a stale binding was dropped above, so a redial
			// keeps the earlier client version and any pending properties.
			if (userBinding != null) {
				newUserBinding.setClientVersionString(userBinding.getClientVersionString());
				newUserBinding.setClientVersion(userBinding.getClientVersion());
				
				Map currPendingProperties = userBinding.getPendingProperties();
				
				// Pending properties are copied only when present and non-empty.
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
				// The PIN is looked up by dialName here, whereas the reuse path takes it from the
				// existing binding.
				getConference().registerUser(dialName, role, getUserPin(dialName), new RegisterAndDialResponseHandler(number, dialMode, -1, memberId, newUserBinding));
			}
		}
	}

}
