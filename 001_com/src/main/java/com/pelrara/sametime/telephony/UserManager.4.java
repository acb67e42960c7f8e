package com.pelrara.sametime.telephony;

import com.ibm.telephony.conferencing.Conference;
import com.ibm.telephony.conferencing.ConferenceException;
import com.ibm.telephony.conferencing.SipConference;
import com.ibm.telephony.conferencing.User;
import com.ibm.telephony.conferencing.event.ConferenceResponse;
import com.ibm.telephony.conferencing.spi.AbstractSipConferenceService;
import com.ibm.telephony.conferencing.spi.DefaultConference;
import com.ibm.telephony.conferencing.spi.DefaultUser;
import com.pelrara.sametime.placessa.Place;
import com.pelrara.sametime.placessa.UserInPlace;
import com.pelrara.sametime.telephony.sipfocus.ConferenceInstance;
import com.pelrara.sametime.telephony.sipfocus.ConferenceManager;
import commonj.timers.TimerListener;
import java.util.ArrayList;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Manages the users participating in a phone conference/escalated multimedia conference
 */
public class UserManager implements UserManagerProxy, TimerListener {
		private static Logger diagnostics = Logger.getLogger(UserManager.class.getName());
		private static final Logger conferenceLogger = Logger.getLogger("TelephonyConferencing");
	
	private Conference conference = null;
	private Place place = null;
	private ExternalConference externalConference = null;
	private ArrayList<DelayedRegisterAndDial> delayedRegisterAndDialList = new ArrayList<>();

	/**
	 * Passes a dial's outcome for one memberId back to the proxy: true when the dial event
	 * arrives, false after the base class has handled a failure.
	 */
	class DialRequestHandler extends TelephonyActivityResponseAdapter
	{
		private Integer memberId = null;
		private String number = null;
		private String dialMode = null;
		private int mediaFlag = 0;

		public DialRequestHandler(String number, String dialMode, int mediaFlag,
				Integer memberId, UserBinding user)
		{
			super(user);
			this.number = number;
			this.memberId = memberId;
			this.dialMode = dialMode;
			this.mediaFlag = mediaFlag;
		}


		public void dial(ConferenceResponse event)
		{
			UserManager.this.getProxy().processDialResponse(true, number, memberId);
		}

		public void requestFailed(ConferenceResponse response)
		{
			super.requestFailed(response);
			UserManager.this.getProxy().processDialResponse(false, number,  memberId);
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
		boolean shouldUseSip = false;
		boolean sipTrunkingCall = false;
		UserBinding oldUser = null;
		DefaultUser defaultUser = null;
		
		if ((conference != null) && (conference instanceof DefaultConference))
		{
			defaultUser = ((DefaultConference)conference).getUserWithName(userName);
		}
		
		// A cancelled external conference fails the dial with the user's "host_gone" message,
		// falling back to the key itself. It then disposes the whole conference instance, so no
		// later dial for it can go ahead.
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
		
		// Stops here once the place is being disposed. The helper is expected to send the failure
		// response itself.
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
			// Bit 2 of mediaFlag marks the conference as video. For example, mediaFlag 3 has that
			// bit set, while 1 does not. Only a DefaultConference is updated.
			if ((conference != null) && (conference instanceof DefaultConference))
			{
				((DefaultConference)conference).setIsVideo();
			}
		}
		
		// Check to see if this is the moderator role calling.  If so set the moderator URI for the conference
		// instance.
		ConferenceInstance conferenceInstance = this.getConferenceInstance();
		if (conferenceInstance != null)
		{
			// The moderator role is matched by exact string. Its URI, name and display name are
			// recorded here before any SIP decision. The same values are set again below once it
			// is known that a new registration will happen.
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
			// Only prompt dial mode can turn a call into a SIP trunking call. In every other mode
			// shouldUseSip(phoneNumber) alone decides, further down.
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

					// If convertNumberToSipUri hands back the number unchanged, the call stays
					// non-trunking and falls through to shouldUseSip(phoneNumber).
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
			shouldUseSip = shouldUseSip(phoneNumber);
		}
		int clientVersion = getClientVersion(msgVersion);
		
		if (diagnostics.isLoggable(Level.FINE)){
			diagnostics.logp(Level.FINE, "UserManager", "dial(5)", "Dial user (role) " + dialName + " displayName " + displayName + " " + role + " mediaFlag " + mediaFlag + " phoneNumber " + phoneNumber + " using SIP is " + shouldUseSip + " SIP Trunking Call is " + sipTrunkingCall + " msgVersion is " + msgVersion + " clientVersion is " + clientVersion + ", clientVersionString is " + (user != null ? user.getClientVersionString() : "null"));
			conferenceLogger.logp(Level.FINE, "UserManager", "dial(5)", "Dial user (role) " + dialName + " displayName " + displayName + " " + role + " mediaFlag " + mediaFlag + " phoneNumber " + phoneNumber + " using SIP is " + shouldUseSip + " SIP Trunking Call is " + sipTrunkingCall + " msgVersion is " + msgVersion + " clientVersion is " + clientVersion + " clientVersionString is " + (user != null ? user.getClientVersionString() : "null"),  ConferenceLog.formatArg(this.place.getName()));
		}
		
		// Clients from version 851 on, other than web AV clients, get the initial INVITE instead of a preinvite.
		boolean sendPreinvite = true;
		// Only clients reporting version 851 or later can skip the preinvite. Web AV clients still
		// get one whatever their version.
		if (clientVersion >= 851)
		{
			if (!isWebAVClient(user))
			{		
				sendPreinvite = false;
			}
		}

		// A trunking call never checks or removes an existing binding, so a binding found by name
		// is reused as it is.
		if (user != null && !sipTrunkingCall) {
			// Found the member binding, so lets make sure we've got the right version.
			if (user.getClientVersion() == 0) user.setClientVersion(clientVersion);

			// The binding found by name may be left over from another user.  Look the user up in the
			// conference by name and, for SIP, by URI; if none is found the old binding is removed.
			Conference c2 = getConference();
			if (c2 instanceof DefaultConference)
			{
				DefaultConference dc2 = (DefaultConference) c2;
				DefaultUser m2 = (DefaultUser)dc2.getUserWithName(dialName);
				if (m2 == null && shouldUseSip)
				{
					// if we didn't find a user, then lets look for one with a matching URI.
					m2 = (DefaultUser)dc2.getUserWithUri(phoneNumber);					
				}
				
				// No User with this name, and no User with this URI when SIP is used, means the
				// binding belongs to someone else. It is unbound and removed, and the code below
				// then creates a fresh one. The old binding is kept in oldUser so that its client
				// version and pending properties carry over.
				if (m2 == null)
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
				else if (m2 instanceof DefaultUser)
				{
					// This is probably the right person...
					// Update the version information for the user just in case.
					if (diagnostics.isLoggable(Level.FINE)){
						diagnostics.logp(Level.FINE, "UserManager", "dial(5)", "Found DefaultUser for " + dialName + " setting clientVersion to " + clientVersion);				
						conferenceLogger.logp(Level.FINE, "UserManager", "dial(5)", "Found DefaultUser for " + dialName + " setting clientVersion to " + clientVersion,  ConferenceLog.formatArg(this.place.getName()));
					}

					((DefaultUser)m2).setClientVersion(clientVersion);
				}
			}
		}
		
		if (user != null)
		{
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
					
					if (conferenceInstance != null) 
					{
						AbstractSipConferenceService csSipConfService = null;
						boolean twoUserConference = false;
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
						
						// Read after the server hosted check. While a change of service provider
						// is pending, the request is queued in delayedRegisterAndDialList and not
						// sent. The queued entry keeps every dial argument so it can be replayed
						// later.
						boolean delayForCallHandoff = conferenceInstance.getChangeServiceProviderPending();
						
						// The participant limit is checked before anything is queued, registered
						// or invited. If the limit is reached, the requester gets
						// "participantLimitExceeded" and nothing else happens.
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
								
								boolean b2BUAMode = false;
								
								int expectedUsers = getExpectedUsers();
								
								// Exactly two expected users turns on B2BUA mode. Any other count,
								// including 0, leaves it off.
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
						// Without a conference instance, a SIP dial for a bound user is only
						// logged. No failure response is sent to the requester.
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
					user.getUser().dial(phoneNumber, dialMode, mediaFlag, new DialRequestHandler(phoneNumber,
						dialMode, mediaFlag, memberId, user));
				}
			}
			else
			{
				// Different role or no User object yet: register the user with the conference.
				
				if (shouldUseSip)
				{
					boolean delayForCallHandoff = false;
					AbstractSipConferenceService csSipConfService = null;
					if (conferenceInstance != null)
					{
						// Moving to server hosted updates the conference properties first. A
						// promotion service is fetched only while a provider change is pending,
						// and it is started after the request has been queued.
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
						updateUri(user, phoneNumber);
					}
				}
				else{
					// A non SIP registration here uses the PIN stored on the binding. New bindings
					// below use getUserPin(dialName) instead.
					getConference().registerUser(dialName, role, user.getPin(), 
						new RegisterAndDialResponseHandler(phoneNumber, 
						dialMode, mediaFlag, memberId, user));
				}
			}
		}
		else
		{
			// A null display name falls back to the dial name, which may be the unique name
			// generated above and not the userName passed in.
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
			
			// Only a version carried over from the old binding is kept. Otherwise this request's
			// version is used, and a value of 0 or less counts as not set.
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
						User um = user.getUser();
						if (um instanceof DefaultUser)
						{
							DefaultUser du = (DefaultUser)um;
													
							// A User object that already has a URI keeps it. The phone number is
							// written only when there is no URI, and the conference is then told
							// about the update.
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
				getConference().registerUser(dialName, role, getUserPin(dialName), 
					new RegisterAndDialResponseHandler(phoneNumber, 
					dialMode, mediaFlag, memberId, user));	
			}
		}
	}
	
}
