package com.pelrara.sametime.telephony;

import com.ibm.telephony.conferencing.Conference;
import com.ibm.telephony.conferencing.ConferenceException;
import com.ibm.telephony.conferencing.Property;
import com.ibm.telephony.conferencing.User;
import com.ibm.telephony.conferencing.event.ConferenceResponse;
import com.ibm.telephony.conferencing.event.ConferenceResponseAdapter;
import com.ibm.telephony.conferencing.spi.DefaultConference;
import com.ibm.telephony.conferencing.spi.DefaultUser;
import com.pelrara.sametime.placessa.Place;
import com.pelrara.sametime.placessa.UserInPlace;
import com.pelrara.sametime.telephony.sipfocus.ConferenceInstance;
import commonj.timers.TimerListener;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 * UserManager facilitates dialing and user operations at the
 * application layer.
 * </p>
 */

public class UserManager implements UserManagerProxy, TimerListener {
  
  private static Logger diagnostics = Logger.getLogger(UserManager.class.getName());
  private static final Logger conferenceLogger = Logger.getLogger("TelephonyConferencing");
 
  private Conference conference = null;
  private Place place = null;
  
  /**
   * Reports the outcome of a dial request back through the proxy.
   */
  class DialRequestHandler extends TelephonyActivityResponseAdapter {
    private Integer memberId = null;
    private String number = null;
    private String dialMode = null;
    private int mediaFlag = 0;
    
    public DialRequestHandler(String number, String dialMode, int mediaFlag, Integer memberId, UserBinding binding) {
      super(binding);
      this.number = number;
      this.memberId = memberId;
      this.dialMode = dialMode;
      this.mediaFlag = mediaFlag;    
    }
    
    public void dial(ConferenceResponse response) {
      // The proxy gets the memberId given at construction, not the binding passed to super.
      // Success is therefore reported to whichever binding holds that id at response time.
      UserManager.this.getProxy().processDialResponse(true, number, memberId);
    }
    
    public void requestFailed(ConferenceResponse response) {
      // The superclass handling runs first, and only then is the failure forwarded. Reordering
      // these would change what the binding has seen before the client is notified.
      super.requestFailed(response); 
      UserManager.this.getProxy().processDialResponse(false, number, memberId);
    }
  }
  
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
        // This local shadows the field. The removal below checks this binding's conference, not
        // the manager's, although the log lines above use the field.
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
        // The requesting member's binding is looked up fresh and may be null when that id is
        // unknown. How disconnect handles a null requester is up to UserBinding.
        userBinding.disconnect(getUserBindingForMemberId(requestMemberId));
        // The dial flag is cleared before the SIP side is torn down. Even if the teardown below
        // throws, the user can still dial again.
        userBinding.setDialStarted(false); // User can dial again
        // SIP teardown and removal from the conference happen only when a URI was found. That
        // needs a bound conference and a DefaultUser; otherwise only the binding is disconnected.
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

  public void increaseVoiceLevel(Integer requestMemberId, Integer memberId) {
    // Both ids must resolve; an unknown memberId throws a NullPointerException here. Unlike
    // disconnectUser, nothing guards the lookup.
    getUserBindingForMemberId(memberId).increaseVoiceLevel(getUserBindingForMemberId(requestMemberId));
  }

  public void decreaseVoiceLevel(Integer requestMemberId, Integer memberId) {
    getUserBindingForMemberId(memberId).decreaseVoiceLevel(getUserBindingForMemberId(requestMemberId));
  }
  
  public void renameExternalUser(Integer memberId, String newName) {
    UserBinding userBinding = getUserBindingForMemberId(memberId);
    if (userBinding != null ) {
      User user = userBinding.getUser();
      if (user != null) {
        // This is fire-and-forget: the empty adapter ignores the outcome, so the log line below
        // reports a rename that was requested, not confirmed.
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
 
  public void processDialResponse(boolean success, String number, Integer memberId) {
    // If no binding exists for memberId, this throws a NullPointerException. Callers must only
    // report responses for members that are still bound.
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
    
    // The wire encoding is inverted: success is sent as "0" and failure as "1". Peers reading the
    // 507 payload depend on this, so flipping the mapping changes what every client sees.
    String successString = "1";
    if (success) {
      successString = "0";
    }
    
    try {
      byteArrayOutputStream = new ByteArrayOutputStream();
      dataOutputStream = new DataOutputStream(byteArrayOutputStream);
      // Payload order is the status string, then the number, each as modified UTF-8 with a
      // two-byte length prefix. For a success with number "123", the payload is 00 01 '0' 00 03
      // '1' '2' '3', eight bytes in all.
      dataOutputStream.writeUTF(successString);
      dataOutputStream.writeUTF(number);
      // This sends message type 507 to this one place user only. A null placeUser throws a
      // NullPointerException here, which the IOException handler does not catch.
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
    UserBinding requestUserBinding =  getUserBindingForMemberId(requestMemberId);
    // An unknown requestMemberId throws a NullPointerException here. The dial is placed on the
    // requester's User, but results are reported to memberId.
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
    if (user != null) {
      if (diagnostics.isLoggable(Level.FINE)) {
        diagnostics.logp(Level.FINE, "UserManager", "dial(2)",
         "Dial user " + user.getName());
        conferenceLogger.logp(Level.FINE, "UserManager", "dial(2)",
         "Dial user " + user.getName(), ConferenceLog.formatArg(place.getName()));
      }
      
      if (user instanceof DefaultUser) {
        Property property = ((DefaultUser)user).getProperty("com.ibm.telephony.conferencing.property.EndpointIsComputer");
        // The endpoint type is set only once. An existing value, including one set by the other
        // dial overload, is never overwritten.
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

      // The media flag is recorded as 0 because this path carries none.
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
        
    // Whether a pre-INVITE is used is decided in order. It starts true, is cleared for bound
    // clients of version 851 or later that are not web AV clients, then for SIP-trunking
    // endpoints, then for anyone who is not a Sametime user. Once cleared, it never turns back on.
    boolean usePreInviteMsg = true;
    int clientVersion = 0;
    UserBinding userBinding = getUserBindingForMemberId(memberId);	  
    if (userBinding != null) {
      // The version stays 0 when no binding exists, so unbound members keep the pre-INVITE unless
      // a later check clears it.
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
    
    ConferenceInstance conferenceInstance = getConferenceInstance();
    
    if (diagnostics.isLoggable(Level.FINE)) {
      diagnostics.logp(Level.FINE, "UserManager", "dial(3)",
       "Dial for User (no role)" + user.getName() + " mediaFlag " + mediaFlag + ", clientVersion=" + clientVersion + 
        ", clientVersionString=" + (userBinding != null ? userBinding.getClientVersionString() : "null"));
      conferenceLogger.logp(Level.FINE, "UserManager", "dial(3)",
       "Dial for User (no role)" + user.getName() + " mediaFlag " + mediaFlag  + ", clientVersion=" + clientVersion + 
        ", clientVersionString=" + (userBinding != null ? userBinding.getClientVersionString() : "null"), ConferenceLog.formatArg(place.getName()));
    }
     
    if (isValidUserForConference(user)) {
      // If this user can use SIP, then dial this user using SIP
      if (shouldUseSip(phoneNumber)) {
        boolean locked = false;
        // This cast assumes the manager's conference is a DefaultConference; any other type throws
        // a ClassCastException. A missing Locked property counts as unlocked.
        Property property = ((DefaultConference)conference).getProperty("com.ibm.telephony.conferencing.property.Locked");
        if (property != null) {
          locked = property.getBooleanValue();
          if (locked) {
            // A locked conference still admits a dialer whose number equals the moderator URI.
            // When the moderator cannot be found, or there is no conference instance, the lock is
            // not enforced at all.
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
          // The participant limit is checked only for SIP dials. The user.dial path below skips
          // it.
          if (validateParticipantCount(mediaFlag)) {
            if (diagnostics.isLoggable(Level.FINE)) {
              diagnostics.logp(Level.FINE, "UserManager", "dial(3)",
               "Dial for User (no role)" + user.getName() + " mediaFlag " + mediaFlag + " sending INVITE, not calling user.dial(...)");
              conferenceLogger.logp(Level.FINE, "UserManager", "dial(3)",
               "Dial for User (no role)" + user.getName() + " mediaFlag " + mediaFlag + " sending INVITE, not calling user.dial(...)",
                 ConferenceLog.formatArg(place.getName()));
            }
            if (conferenceInstance != null) {
              // This call both tests and marks state. Only the first caller for this conference
              // instance gets true and is treated as the originating user.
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
                // A user who already has a context for this URI is treated as a duplicate. Nothing
                // is sent, and no response goes back to the client.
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
              // When SIP should be used but there is no conference instance, the dial is dropped
              // with only a log line, and no failure response reaches the member.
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
          String errorMsg = null;
          if (user instanceof DefaultUser) {
            // A localized message is used when the user provides one; otherwise the bare key is
            // sent as the error text.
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
        // Non-SIP numbers are handed to the conferencing layer. The outcome comes back
        // asynchronously through DialRequestHandler, with the real media flag.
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
        // A user who is not valid for the conference gets a failure response rather than an
        // exception. The message is localized where possible, and otherwise the key is sent.
        errorMsg = ConferenceInstance.getMessageForUser((DefaultUser)user, "user_not_found_in_conference");
      }
      
      if (errorMsg == null) {
        errorMsg = "user_not_found_in_conference";
      }
      sendDialFailureResponse(memberId, errorMsg);
    }
  }
  
}
