package com.pelrara.sametime.telephony;

import com.ibm.telephony.conferencing.Conference;
import com.ibm.telephony.conferencing.Property;
import com.ibm.telephony.conferencing.User;
import com.ibm.telephony.conferencing.spi.DefaultConference;
import com.ibm.telephony.conferencing.spi.DefaultUser;
import com.ibm.telephony.conferencing.util.CommandDispatcher;
import com.ibm.telephony.conferencing.util.ConferenceDocument;
import com.pelrara.sametime.core.types.STAttribute;
import com.pelrara.sametime.placessa.Place;
import com.pelrara.sametime.placessa.PlaceMember;
import com.pelrara.sametime.placessa.UserInPlace;
import com.pelrara.sametime.telephony.sipfocus.ConferenceInstance;
import com.pelrara.sametime.telephony.sipfocus.ConferenceManager;
import com.pelrara.sametime.telephony.strings.LogMessages;

import commonj.timers.Timer;
import commonj.timers.TimerListener;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.osgi.util.NLS;

/**
 * Binds the users of one place to one telephony Conference. Each user is held as a UserBinding,
 * found by place member id, by User object or by name. The class also keeps the PINs and, through
 * a timer, ends the conference once the place has been empty too long.
 */
public class UserManager
 implements UserManagerProxy, TimerListener
{
  private static Logger diagnostics = Logger.getLogger(UserManager.class.getName());
  private static final Logger conferenceLogger = Logger.getLogger("TelephonyConferencing");

  private CommandDispatcher commandDispatcher = null;
  private UserManagerProxy proxy = null;

  private Conference conference = null;
  private UserPropertyHandler userPropertyHandler = new UserPropertyHandler();
  private Place place = null;

  /**
   * userList is the list that setConferenceForCurrentUsers, registerCurrentUsers and
   * unbindCurrentUsers walk. The maps are lookup indexes over the same bindings.
   */
  private List userList = new ArrayList();
  private Map userBindingsByMemberId = new HashMap();
  private Map userBindingMap = new HashMap();
  private Map userBindingsByName = new HashMap();
  /**
   * Holds external users, keyed by display name, from loginExternalUser until the place reports
   * them. Two external users with the same display name replace each other here.
   */
  private Map pendingExternalUsers = new HashMap();
  private ExternalConference externalConference = null;

  private PinManager pinManager = new PinManager();

  private int placeUserCount = 0;
  private Timer timer;
  /**
   * Grows by the timer period on each tick while the place is empty, and goes back to 0 on the
   * first tick that finds a user.
   */
  private int secondsWithNoPlaceUsers = 0;

  private boolean sipEnabled = false;


  /**
   * Called on every timer period. Past 360 seconds of an empty place, the timer is cancelled and
   * the conference is torn down. With a 30-second period that happens on the 13th empty tick (390
   * > 360); 360 itself is not enough.
   */
  public void timerExpired(Timer timer)
  {
    // getPeriod is in milliseconds. Casting to int drops any part of a second, so a 1500 ms period
    // counts as 1 second per tick.
    int periodSeconds = (int) (this.timer.getPeriod() / 1000);
    String placeName = null;

    if (placeUserCount <= 0)
    {
      placeName = place.getName();

      secondsWithNoPlaceUsers += periodSeconds;

      // The modulo test logs only when the total lands on an exact minute. With a period that does
      // not divide 60, such as 45 s, this happens only every 180 s.
      if (diagnostics.isLoggable(Level.FINEST) && (secondsWithNoPlaceUsers % 60 == 0))
      {
        diagnostics.logp(Level.FINEST, "UserManager", "timerExpired", "Conference in place "+placeName + " received timer alert, secondsWithNoPlaceUsers=" + secondsWithNoPlaceUsers);
        conferenceLogger.logp(Level.FINEST, "UserManager", "timerExpired", "Conference in place "+placeName + " received timer alert, secondsWithNoPlaceUsers=" + secondsWithNoPlaceUsers, ConferenceLog.formatArg(place.getName()));
      }

      // No place users for more than 6 minutes....
      // So shut down the conference completely and clean up all our resources.
      if (secondsWithNoPlaceUsers > 360)
      {
        // The timer is cancelled and cleared before teardown, so a later tick cannot repeat it.
        // From here on, this.timer is null, and a later call of this method would fail on
        // getPeriod.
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
              // A SIP-enabled conference is disposed through ConferenceManager. For any other
              // conference, only the place is cleaned up in the telephony service. Only one of the
              // two paths runs.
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

            // processPlaceLeft runs last, after stopControl and the dispose or clean-up, and only
            // when a telephony service is present.
            telephonyService.processPlaceLeft(place);
          }
        }
      }
    }
    else
    {
      secondsWithNoPlaceUsers = 0;
    }
  }


  protected void processModerator(PlaceMember placeMember, boolean isModerator)
  {
    // The binding is used without a null check, so the member must already have a binding.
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

        // The moderator is cleared only when the stored URI is this user's URI. This keeps a user
        // losing the role from wiping out a moderator who has since been set by someone else.
        if ((oldUri != null) && oldUri.equals(uri))
        {
          conferenceInstance.setModeratorUri(null);
          conferenceInstance.setModeratorName(null);
          conferenceInstance.setModeratorDisplayName(null);
        }
      }
    }
  }

  protected void processUserLocale(PlaceMember placeMember, String locale)
  {
    UserBinding userBinding = getUserBindingForMemberId(placeMember.getMemberId());

    if (userBinding != null) {
      userBinding.setLocale(locale);
    } else if (diagnostics.isLoggable(Level.FINE)) {
      // Used only in the log message. A null member id is shown as 0.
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

  protected List getUserPhoneNumbers(UserInPlace user)
  {
    return null;
  }

  /**
   * Writes the phone numbers as an int count followed by one writeUTF string per number, and
   * stores the result as attribute 1622. When getUserPhoneNumbers gives null, as it does here, the
   * value is the 4-byte int 0. Two numbers give count 2 and then two UTF entries.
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
        // A null list is written as count 0, so a reader always finds a count first.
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

  protected UserBinding getUserBindingForMemberId(Integer memberId)
  {
    return (UserBinding)userBindingsByMemberId.get(memberId);
  }

  protected UserBinding getUserBindingForName(String userName)
  {
    return (UserBinding)userBindingsByName.get(userName);
  }

  protected UserBinding getUserBinding(User user)
  {
    return (UserBinding)userBindingMap.get(user);
  }

  /**
   * Returns the existing binding for the name if there is one, and updates its role only when a
   * non-null role differs. A new binding is created with the name's PIN from PinManager and the
   * current place, conference and dispatcher, then added to the indexes.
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
   * Appends " 1", " 2" and so on until PinManager has no PIN for the name. For example, with "Bob"
   * and "Bob 1" already set, the result is "Bob 2". The name itself is returned when it is free.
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
   * The field is set before the current bindings are updated, so they all take the new conference,
   * which may be null.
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

        // A DefaultUser holds its own reference to the conference, so it is set as well as the
        // binding's.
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

  protected void registerCurrentUsers()
  {
    for (Iterator i = userList.iterator(); i.hasNext(); )
    {
      UserBinding userBinding = (UserBinding)i.next();
      userBinding.register();
    }
  }

  /**
   * The property listener is removed before unbinding, while getUser still returns the user.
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
    // This starts false, so with no conference at all the user is never valid.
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
    // -1 is returned when there is no DefaultConference, no ConferenceDocument property or no
    // document text.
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
          // The User is marked with a dial failure before the place user is told. Any exception,
          // including a null place user, is logged and not thrown.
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

  protected void sendDialFailureResponse(UserInPlace placeUser, String detail)
  {
    try
    {
      ByteArrayOutputStream bOut = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bOut);

      out.writeUTF("com.ibm.telephony.conferencing.error.DialFailure");

      out.writeUTF(detail);

      // The payload is two writeUTF strings: the error name, then detail. A null detail throws
      // NullPointerException, which this IOException catch does not handle.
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

    // SIP is used only when SIP is enabled and the URI starts with "sip:" or "sips:".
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

  protected boolean isRegisteredWithOurRegistrar(String uri)
  {
    boolean result = false;

    if (isSipUri(uri))
    {
      String copy = uri;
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
    // Both flags are set to "false", marking the conference as neither point to point nor client
    // hosted, that is, hosted by the server.
    Property[] propertiesToSet = new Property[2];

    propertiesToSet[0] = new Property("com.ibm.telephony.conferencing.property.SystemPropertyType", "com.ibm.telephony.conferencing.property.ConferenceIsPointToPoint", "false", true);
    propertiesToSet[1] = new Property("com.ibm.telephony.conferencing.property.SystemPropertyType", "com.ibm.telephony.conferencing.property.ConferenceIsClientHosted", "false", true);

    conference.setProperty(propertiesToSet[0]);
    conference.setProperty(propertiesToSet[1]);
  }
}
