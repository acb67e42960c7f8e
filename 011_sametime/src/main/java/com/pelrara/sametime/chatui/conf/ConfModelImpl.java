/*
 * Keeps the state of one multi-user chat held in a Places place: who is present, the message
 * transcript and invitations waiting to go out, and passes each change on to the registered
 * ConfModelListener objects. One constructor starts a new chat by creating and entering a uniquely
 * named place. Another joins an existing meeting from a MeetingInfo. The third holds a received
 * invitation until acceptInvitation or declineInvitation is called. Invitations requested before
 * the place is entered are queued and sent from entered(); the inPlace flag, read and written
 * under this object's lock, decides whether an invite is queued or sent. Section events keep
 * usersById current, textReceived uses it to name senders, and an upgrade hands the place and
 * transcript to MeetingHandler.
 */
package com.pelrara.sametime.chatui.conf;

import com.pelrara.sametime.chatui.ChatConstants;
import com.pelrara.sametime.chatui.ChatMessage;
import com.pelrara.sametime.chatui.ChatUIComp;
import com.pelrara.sametime.chatui.MeetingHandler;
import com.pelrara.sametime.chatui.MeetingInfo;
import com.pelrara.sametime.chatui.ServerAttributes;
import com.pelrara.sametime.chatui.ServerWatcher;
import com.pelrara.sametime.chatui.invitation.Invitation;
import com.pelrara.sametime.chatui.invitation.InvitationManager;
import com.pelrara.sametime.chatui.invitation.Inviter;
import com.pelrara.sametime.chatui.invitation.InviterListener;
import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.community.LoginEvent;
import com.pelrara.sametime.community.LoginListener;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.constants.MeetingTypes;
import com.pelrara.sametime.core.types.STExtendedAttribute;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STLoginId;
import com.pelrara.sametime.core.types.STServer;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.types.STUserInstance;
import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.names.NamesEvent;
import com.pelrara.sametime.names.NamesService;
import com.pelrara.sametime.names.NamesServiceListener;
import com.pelrara.sametime.places.MyMsgListener;
import com.pelrara.sametime.places.MyselfEvent;
import com.pelrara.sametime.places.Place;
import com.pelrara.sametime.places.PlaceEvent;
import com.pelrara.sametime.places.PlaceListener;
import com.pelrara.sametime.places.PlaceMember;
import com.pelrara.sametime.places.PlaceMemberEvent;
import com.pelrara.sametime.places.PlacesService;
import com.pelrara.sametime.places.SectionEvent;
import com.pelrara.sametime.places.SectionListener;
import com.pelrara.sametime.places.UserInPlace;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class ConfModelImpl
  implements NamesServiceListener, InviterListener, LoginListener, MyMsgListener, SectionListener, PlaceListener, ConfModel
{
  private NamesService namesService;
  private Invitation invitation;
  private InvitationManager invitationManager;
  private MeetingInfo meetingInfo;
  private Place place;
  private PlacesService placesService;
  private CommunityService communityService;
  private ServerWatcher serverWatcher;
  private STSession session;
  /**
   * Regular invitees collected while inPlace is false; entered() sends them all in one invitation
   * with inviteText.
   */
  private Vector inviteQueue = new Vector();
  /**
   * Users to auto-invite collected while inPlace is false; entered() gives each one its own
   * Inviter.
   */
  private Vector autoInviteQueue = new Vector();
  private String inviteText;
  /**
   * Members of my section keyed by login id, filled by usersEntered and emptied by userLeft;
   * textReceived, getPeople and the name events read it.
   */
  private Hashtable usersById = new Hashtable();
  /**
   * Instance of the current login; generatePlaceName uses its login id and loggedIn compares its
   * id to detect a switch to a different user.
   */
  private STUserInstance myUserInstance = null;
  private Vector listeners = new Vector();
  /**
   * Guarded by its own monitor in addToTranscript and getChatTranscript; 50 is only the initial
   * capacity.
   */
  private Vector transcript = new Vector(50);

  /**
   * Fixed at construction: true when the chosen level is not lower than ENC_LEVEL_ALL.
   */
  private boolean encrypted = false;
  /**
   * True only between the invitation constructor and acceptInvitation or declineInvitation, both
   * of which assert it.
   */
  private boolean pendingInvitation = false;
  /**
   * Every constructor overwrites this initial value: false for a new chat, true when joining,
   * false for an invitation.
   */
  private boolean inPlace = true;
  /**
   * Set once upgradeToMeeting receives a non-chat type; attributeChanged then stops reacting.
   */
  private boolean upgraded = false;

  /**
   * paramString1 becomes the display name and paramString2 the text sent with the first batch of
   * invitations.
   */
  public ConfModelImpl(STSession paramSTSession, String paramString1, EncLevel paramEncLevel, STUser[] paramArrayOfSTUser, String paramString2)
  {
    session = paramSTSession;
    encrypted = (!paramEncLevel.isLower(EncLevel.ENC_LEVEL_ALL));
    placesService = ((PlacesService)paramSTSession.getCompApi("Places"));
    communityService = ((CommunityService)paramSTSession.getCompApi("STBase"));
    // Must be read before generatePlaceName below, which builds the place name from this
    // instance's login id.
    myUserInstance = communityService.getLogin().getMyUserInstance();
    communityService.addLoginListener(this);

    namesService = ((NamesService)paramSTSession.getCompApi("Names"));
    if (namesService != null) {
      namesService.addNamesServiceListener(this);
    }
    ChatUIComp localChatUIComp = (ChatUIComp)paramSTSession.getCompApi("CHAT Manager");

    invitationManager = localChatUIComp.getInvitationManager();
    serverWatcher = localChatUIComp.getServerWatcher();
    // The invitees go straight into inviteQueue; entered() sends them once the place has been
    // joined.
    queueInvitees(paramArrayOfSTUser);
    inviteText = paramString2;

    // Until entered() sets inPlace, any invite calls made from now on are queued rather than sent.
    inPlace = false;
    // The name is the login id followed by the current milliseconds, so login id "u1" at time
    // 12345 gives "u112345".
    String str = generatePlaceName();
    place = placesService.createPlace(str, paramString1, paramEncLevel, 0, (short)2);

    // The listener is registered before enter so that the entered or enterFailed callback reaches
    // this object.
    place.addPlaceListener(this);
    place.enter("", (short)0, true);

    // The place name is the generated one and the password and server name are empty; entered()
    // fills in the server name later.
    meetingInfo = new MeetingInfo(MeetingTypes.ST_CHAT_MEETING, paramString1, paramEncLevel, str, "", "", localChatUIComp.getSSLPort());
  }

  /**
   * namesService is never set here or in the invitation constructor, so usersEntered skips
   * nickname lookups and closeChat skips the names unregistration.
   */
  public ConfModelImpl(STSession paramSTSession, MeetingInfo paramMeetingInfo)
  {
    meetingInfo = paramMeetingInfo;
    session = paramSTSession;
    encrypted = (!meetingInfo.getEncLevel().isLower(EncLevel.ENC_LEVEL_ALL));
    placesService = ((PlacesService)paramSTSession.getCompApi("Places"));
    communityService = ((CommunityService)paramSTSession.getCompApi("STBase"));
    myUserInstance = communityService.getLogin().getMyUserInstance();
    communityService.addLoginListener(this);
    ChatUIComp localChatUIComp = (ChatUIComp)paramSTSession.getCompApi("CHAT Manager");
    invitationManager = localChatUIComp.getInvitationManager();
    serverWatcher = localChatUIComp.getServerWatcher();

    // Because inPlace is already true, invite calls made before entered() fires go straight to an
    // Inviter instead of the queues.
    inPlace = true;
    pendingInvitation = false;
    place = placesService.createPlace(meetingInfo.getPlaceName(), meetingInfo.getDisplayName(), meetingInfo.getEncLevel(), 0, (short)2);

    place.addPlaceListener(this);
    place.enter(meetingInfo.getPassword(), (short)1, true);
  }

  /**
   * No place is created here; place stays null until acceptInvitation, so sendMessage does nothing
   * and isAudioEnabled and isVideoEnabled return false.
   */
  public ConfModelImpl(STSession paramSTSession, Invitation paramInvitation)
  {
    invitation = paramInvitation;
    meetingInfo = paramInvitation.getMeetingInfo();
    session = paramSTSession;
    encrypted = (!meetingInfo.getEncLevel().isLower(EncLevel.ENC_LEVEL_ALL));
    placesService = ((PlacesService)paramSTSession.getCompApi("Places"));
    communityService = ((CommunityService)paramSTSession.getCompApi("STBase"));
    myUserInstance = communityService.getLogin().getMyUserInstance();
    communityService.addLoginListener(this);
    ChatUIComp localChatUIComp = (ChatUIComp)paramSTSession.getCompApi("CHAT Manager");
    invitationManager = localChatUIComp.getInvitationManager();
    serverWatcher = localChatUIComp.getServerWatcher();
    inPlace = false;
    pendingInvitation = true;
  }

  /**
   * Requires a pending invitation. It accepts, then creates and enters the place from the
   * invitation's MeetingInfo the same way the joining constructor does, and shows the view before
   * entered() arrives.
   */
  public void acceptInvitation()
  {
    Debug.assert_(pendingInvitation);
    invitation.accept();
    place = placesService.createPlace(meetingInfo.getPlaceName(), meetingInfo.getDisplayName(), meetingInfo.getEncLevel(), 0, (short)2);
    place.addPlaceListener(this);
    place.enter(meetingInfo.getPassword(), (short)1, true);
    requestShowView(true);
    pendingInvitation = false;
  }

  public void addAllowedUsersFailed(SectionEvent paramSectionEvent)
  {
  }

  public void addAllowedUsersFailed(PlaceEvent paramPlaceEvent)
  {
  }

  public void addConfModelListener(ConfModelListener paramConfModelListener)
  {
    this.listeners.addElement(paramConfModelListener);
  }

  public void addActivityFailed(PlaceEvent paramPlaceEvent) {
  }

  /**
   * Appends the messages in array order while holding the transcript lock, so getChatTranscript
   * never sees half of a batch.
   */
  public void addToTranscript(ChatMessage[] paramArrayOfChatMessage) {
    Vector localVector = this.transcript;
    synchronized (localVector) {
      for (int i = 0; i < paramArrayOfChatMessage.length; i++)
        this.transcript.addElement(paramArrayOfChatMessage[i]);
    }
  }

  public void attributeChanged(PlaceMemberEvent paramPlaceMemberEvent)
  {
    // Handled until a real upgrade starts. upgradeToMeeting sets upgraded only for a non-chat
    // type, so later changes of this attribute are then ignored.
    if (paramPlaceMemberEvent.getAttributeKey() == 9002)
    {
      if (!this.upgraded) {
        Vector localVector = new Vector();
        // The value is a comma-separated list of integers, so "3,5" becomes [3, 5], which
        // ChatConstants maps to a meeting type.
        String str1 = paramPlaceMemberEvent.getAttribute().getString();
        StringTokenizer localStringTokenizer = new StringTokenizer(str1, ",");
        while (localStringTokenizer.hasMoreTokens()) {
          String str2 = localStringTokenizer.nextToken();
          int i;
          try {
            i = Integer.parseInt(str2);
          } catch (NumberFormatException localNumberFormatException) {
            // A single non-numeric token drops the whole event, and no upgrade is attempted.
            localNumberFormatException.printStackTrace();
            return;
          }
          localVector.addElement(new Integer(i));
        }
        MeetingTypes localMeetingTypes = ChatConstants.getMeetingType(localVector);
        upgradeToMeeting(localMeetingTypes, false);
      }
    }
  }

  /**
   * Clearing place makes sendMessage, the send-response methods and the audio and video checks
   * behave as if there were no place. A zero reason only disables sending, while any other reason
   * is reported through sendFailed first.
   */
  public void left(PlaceEvent paramPlaceEvent)
  {
    this.place = null;
    int i = paramPlaceEvent.getReason();
    if (i != 0) {
      notifySendFailed(i);
    }
    notifySendEnabled(false);
  }

  /**
   * Unregisters from the names and login services, closes the place if one exists and hides the
   * view; it still works when place is already null.
   */
  public void closeChat() {
    if (this.namesService != null) {
      this.namesService.removeNamesServiceListener(this);
    }
    this.communityService.removeLoginListener(this);
    if (this.place != null) {
      this.place.removePlaceListener(this);
      this.place.close();
      this.place = null;
    }
    requestShowView(false);
  }

  /**
   * Requires a pending invitation; declines with reason 0, and no place is ever created for this
   * model.
   */
  public void declineInvitation()
  {
    Debug.assert_(this.pendingInvitation);
    this.invitation.decline(0);
    this.pendingInvitation = false;
  }

  public void entered(PlaceEvent paramPlaceEvent)
  {
    Place localPlace = paramPlaceEvent.getPlace();
    // Listening to my section is what drives usersEntered and userLeft, and so usersById.
    localPlace.getMySection().addSectionListener(this);
    STServer localSTServer = localPlace.getServer();
    // Registering the server lets isAudioEnabled and isVideoEnabled find its attributes, and
    // storing its name lets upgradeToMeeting copy it.
    this.serverWatcher.addServer(localSTServer);
    this.meetingInfo.setServerName(localSTServer.getName());

    localPlace.addActivity(37126, null);

    requestShowView(true);
    notifySendEnabled(true);
    // The inPlace flip and the queue drain share the lock with the synchronized invite methods, so
    // a concurrent invite is either queued and drained here or sent directly afterwards, never
    // lost.
    synchronized (this) {
      this.inPlace = true;
      if (!this.inviteQueue.isEmpty()) {
        STUser[] arrayOfSTUser = new STUser[this.inviteQueue.size()];
        for (int i = 0; i < arrayOfSTUser.length; i++) {
          arrayOfSTUser[i] = ((STUser)this.inviteQueue.elementAt(i));
        }

        // inPlace is already true at this point, so this call sends immediately instead of
        // queueing the users again.
        inviteToConference(arrayOfSTUser, this.inviteText);
        this.inviteQueue.removeAllElements();
      }
      if (!this.autoInviteQueue.isEmpty()) {
        for (int i = 0; i < this.autoInviteQueue.size(); i++) {
          // Auto invitees are sent one at a time, each through its own Inviter.
          autoInviteToConference((STUser)this.autoInviteQueue.elementAt(i));
        }

        this.autoInviteQueue.removeAllElements();
      }
    }
    // The message listener is added last, so textReceived only starts once setup and the
    // invitations are done.
    localPlace.getMyselfInPlace().addMyMsgListener(this);
  }

  /**
   * Reports a failed invitation to an older client to every listener as a decline, with the place
   * event's reason.
   */
  public void invite15UserFailed(PlaceEvent paramPlaceEvent)
  {
    Enumeration localEnumeration = this.listeners.elements();
    while (localEnumeration.hasMoreElements())
      ((ConfModelListener)localEnumeration.nextElement()).invitationDeclined(paramPlaceEvent.getUser(), paramPlaceEvent.getReason());
  }

  public void activityAdded(PlaceEvent paramPlaceEvent)
  {
  }

  public void activityRemoved(PlaceEvent paramPlaceEvent)
  {
  }

  public void attributeRemoved(PlaceMemberEvent paramPlaceMemberEvent)
  {
  }

  /**
   * Like left(), except that the reason is always reported through sendFailed, even when it is
   * zero.
   */
  public void enterFailed(PlaceEvent paramPlaceEvent)
  {
    this.place = null;
    notifySendFailed(paramPlaceEvent.getReason());
    notifySendEnabled(false);
  }

  /**
   * Returns true only when a place exists, has been entered, and the server watcher holds
   * attributes for its server that enable audio; isVideoEnabled follows the same steps.
   */
  public boolean isAudioEnabled() {
    ServerAttributes localServerAttributes = null;
    if ((this.place != null) && (this.place.isInPlace())) {
      localServerAttributes = this.serverWatcher.getServerAttributes(this.place.getServer());
      if (localServerAttributes != null) {
        return localServerAttributes.isAudioEnabled();
      }
      return false;
    }

    return false;
  }

  public boolean isEncrypted() {
    return this.encrypted;
  }

  public boolean isVideoEnabled() {
    ServerAttributes localServerAttributes = null;
    if ((this.place != null) && (this.place.isInPlace())) {
      localServerAttributes = this.serverWatcher.getServerAttributes(this.place.getServer());
      if (localServerAttributes != null) {
        return localServerAttributes.isVideoEnabled();
      }
      return false;
    }

    return false;
  }

  /**
   * If the new login's user id differs from the stored one, the chat is closed; the stored
   * instance is replaced in either case.
   */
  public void loggedIn(LoginEvent paramLoginEvent)
  {
    STId localSTId = this.myUserInstance.getId();

    if (!this.communityService.getLogin().getMyUserInstance().getId().equals(localSTId)) {
      closeChat();
    }
    this.myUserInstance = this.communityService.getLogin().getMyUserInstance();
  }

  /**
   * Only disables sending; the place and member list are kept.
   */
  public void loggedOut(LoginEvent paramLoginEvent)
  {
    notifySendEnabled(false);
  }

  public void dataReceived(MyselfEvent paramMyselfEvent)
  {
  }

  private String generatePlaceName() {
    String str = this.myUserInstance.getLoginId().getId();
    long l = System.currentTimeMillis();
    return str + l;
  }

  protected void notifySendFailed(int paramInt) {
    Enumeration localEnumeration = this.listeners.elements();
    while (localEnumeration.hasMoreElements())
      ((ConfModelListener)localEnumeration.nextElement()).sendFailed(paramInt);
  }

  protected void notifySendEnabled(boolean paramBoolean) {
    Enumeration localEnumeration = this.listeners.elements();
    while (localEnumeration.hasMoreElements())
      ((ConfModelListener)localEnumeration.nextElement()).enableSendMessage(paramBoolean);
  }

  /**
   * Iterates a clone so that concurrent usersEntered or userLeft calls cannot disturb the
   * enumeration. It matches on getId rather than the login-id key and updates only the first
   * match.
   */
  public void nameChanged(NamesEvent paramNamesEvent)
  {
    Hashtable localHashtable = (Hashtable)this.usersById.clone();
    Enumeration localEnumeration = localHashtable.elements();
    while (localEnumeration.hasMoreElements()) {
      STUser localSTUser = (STUser)localEnumeration.nextElement();
      if (localSTUser.getId().equals(paramNamesEvent.getUser().getId())) {
        localSTUser.setNickName(paramNamesEvent.getUser().getNickName());
        break;
      }
    }
  }

  /**
   * Same lookup as nameChanged, but it copies the event's name delimiter instead of the nickname.
   */
  public void nameDelimiterChanged(NamesEvent paramNamesEvent)
  {
    Hashtable localHashtable = (Hashtable)this.usersById.clone();
    Enumeration localEnumeration = localHashtable.elements();
    while (localEnumeration.hasMoreElements()) {
      STUser localSTUser = (STUser)localEnumeration.nextElement();
      if (localSTUser.getId().equals(paramNamesEvent.getUser().getId())) {
        localSTUser.setNameDelimiter(paramNamesEvent.getNameDelimiter());
        break;
      }
    }
  }

  /**
   * Passes an invitee's decline, with its reason code, on to every listener; the Inviter is not
   * used.
   */
  public void invitationDeclined(Inviter paramInviter, STUser paramSTUser, int paramInt)
  {
    Enumeration localEnumeration = this.listeners.elements();
    while (localEnumeration.hasMoreElements())
      ((ConfModelListener)localEnumeration.nextElement()).invitationDeclined(paramSTUser, paramInt);
  }

  /**
   * While in the place, invites the single user with empty text and the auto flag set; otherwise
   * it queues the user for entered().
   */
  public synchronized void autoInviteToConference(STUser paramSTUser)
  {
    if (this.inPlace) {
      Inviter localInviter = this.invitationManager.createInviter();
      localInviter.setListener(this);
      STUser[] arrayOfSTUser = { paramSTUser };
      localInviter.invite(this.meetingInfo, "", arrayOfSTUser, true);
    }
    else {
      this.autoInviteQueue.addElement(paramSTUser);
    }

  }

  /**
   * While in the place, sends all users in one Inviter with the given text; otherwise it queues
   * them, and the text used later is inviteText, not this paramString.
   */
  public synchronized void inviteToConference(STUser[] paramArrayOfSTUser, String paramString)
  {
    if (this.inPlace) {
      Inviter localInviter = this.invitationManager.createInviter();
      localInviter.setListener(this);
      localInviter.invite(this.meetingInfo, paramString, paramArrayOfSTUser, false);
    }
    else {
      queueInvitees(paramArrayOfSTUser);
    }

  }

  /**
   * Appends in order with no duplicate check, so a user queued twice is invited twice.
   */
  protected void queueInvitees(STUser[] paramArrayOfSTUser)
  {
    for (int i = 0; i < paramArrayOfSTUser.length; i++)
      this.inviteQueue.addElement(paramArrayOfSTUser[i]);
  }

  /**
   * Needs a non-null place, and reuses the inviter's text and auto flag for the older-client
   * invite.
   */
  public void invitationToOldClient(Inviter paramInviter, STUser paramSTUser)
  {
    this.place.invite15User(paramSTUser, paramInviter.getInviteText(), paramInviter.getAutoInvite());
  }

  public void changeAttributeFailed(PlaceMemberEvent paramPlaceMemberEvent)
  {
  }

  public void removeAllowedUsersFailed(SectionEvent paramSectionEvent)
  {
  }

  public void queryAttrContentFailed(PlaceMemberEvent paramPlaceMemberEvent)
  {
  }

  public void removeAllowedUsersFailed(PlaceEvent paramPlaceEvent)
  {
  }

  public void removeAttributeFailed(PlaceMemberEvent paramPlaceMemberEvent)
  {
  }

  public void removeConfModelListener(ConfModelListener paramConfModelListener)
  {
    this.listeners.removeElement(paramConfModelListener);
  }

  /**
   * Asks every listener to show the view when true or hide it when false.
   */
  public void requestShowView(boolean paramBoolean)
  {
    Enumeration localEnumeration = this.listeners.elements();
    while (localEnumeration.hasMoreElements())
      ((ConfModelListener)localEnumeration.nextElement()).setVisible(paramBoolean);
  }

  public void requestToFront()
  {
    Enumeration localEnumeration = this.listeners.elements();
    while (localEnumeration.hasMoreElements())
      ((ConfModelListener)localEnumeration.nextElement()).toFront();
  }

  public void sectionAdded(PlaceEvent paramPlaceEvent)
  {
  }

  public void sectionRemoved(PlaceEvent paramPlaceEvent)
  {
  }

  public void sendFailed(PlaceMemberEvent paramPlaceMemberEvent)
  {
  }

  /**
   * Sends to my section, and silently drops the text when there is no place.
   */
  public void sendMessage(String paramString)
  {
    if (this.place != null)
      this.place.getMySection().sendText(paramString);
  }

  public void sendResponseCleared()
  {
    if (this.place != null && this.place.getMyselfInPlace() != null)
      this.place.getMyselfInPlace().removeAttribute(8);
  }

  /**
   * Sets attribute 8 on ourselves in the place. sendResponseCleared removes it. Both do nothing
   * without a place or before it is entered.
   */
  public void sendResponseStarted()
  {
    if (this.place != null && this.place.getMyselfInPlace() != null) {
      STExtendedAttribute localSTExtendedAttribute = new STExtendedAttribute(8);
      this.place.getMyselfInPlace().changeAttribute(localSTExtendedAttribute);
    }
  }

  /**
   * Returns a copy taken under the transcript lock, so later messages do not change the array.
   */
  public ChatMessage[] getChatTranscript() {
    Vector localVector = this.transcript;
    synchronized (localVector) {
      ChatMessage[] arrayOfChatMessage = new ChatMessage[this.transcript.size()];
      this.transcript.copyInto(arrayOfChatMessage);
      return arrayOfChatMessage;
    }
  }

  public MeetingInfo getConfInfo()
  {
    return this.meetingInfo;
  }

  public STSession getSession() {
    return this.session;
  }

  public Place getPlace() {
    return this.place;
  }

  /**
   * Synchronized like usersEntered and userLeft, so the array size matches the number of elements
   * enumerated; the order is the hashtable's order.
   */
  public synchronized STUser[] getPeople() {
    STUser[] arrayOfSTUser = new STUser[this.usersById.size()];
    Enumeration localEnumeration = this.usersById.elements();
    for (int i = 0; localEnumeration.hasMoreElements(); i++)
      arrayOfSTUser[i] = ((STUser)localEnumeration.nextElement());
    return arrayOfSTUser;
  }

  /**
   * Only senders that are UserInPlace are handled. The sender is looked up by login id, so a
   * sender missing from usersById gives a message with a null user. bool marks messages sent from
   * this login.
   */
  public void textReceived(MyselfEvent paramMyselfEvent)
  {
    ChatMessage localChatMessage = null;
    PlaceMember localPlaceMember = paramMyselfEvent.getSender();
    if ((localPlaceMember instanceof UserInPlace)) {
      STId localSTId = ((UserInPlace)localPlaceMember).getLoginId();
      STUser localSTUser = (STUser)this.usersById.get(localSTId);

      boolean bool = localSTId.equals(this.myUserInstance.getLoginId());
      localChatMessage = new ChatMessage(localSTUser, paramMyselfEvent.getText(), bool);

      Enumeration localEnumeration = this.listeners.elements();
      // The message is added to the transcript before any listener is told about it.
      this.transcript.addElement(localChatMessage);
      while (localEnumeration.hasMoreElements())
        ((ConfModelListener)localEnumeration.nextElement()).messageReceived(localChatMessage);
    }
  }

  /**
   * All meeting settings except the type are copied into the new MeetingInfo. The current place
   * and a snapshot of the transcript are handed to MeetingHandler. Sending is then disabled in
   * this view. A chat type changes nothing.
   */
  public void upgradeToMeeting(MeetingTypes paramMeetingTypes, boolean paramBoolean) {
    if (!(paramMeetingTypes.equals(MeetingTypes.ST_CHAT_MEETING))) {
      this.upgraded = true;
      MeetingInfo localMeetingInfo = new MeetingInfo(paramMeetingTypes, meetingInfo.getDisplayName(), meetingInfo.getEncLevel(), meetingInfo.getPlaceName(), meetingInfo.getPassword(), meetingInfo.getServerName(), meetingInfo.getSSLPort());

      new MeetingHandler(localMeetingInfo, session, place, getChatTranscript(), paramBoolean);

      notifySendEnabled(false);
      notifySwitchToMeeting();
    }
    else {
      Debug.println("MODEL: UPGRADE TO CONFERENCE?");
    }
  }

  private void notifySwitchToMeeting() {
    Enumeration localEnumeration = this.listeners.elements();
    while (localEnumeration.hasMoreElements())
      ((ConfModelListener)localEnumeration.nextElement()).switchToMeeting();
  }

  /**
   * For each user, it takes the nickname and delimiter from the names service when there is one.
   * It stores the user by login id, replacing any earlier entry with the same id, and tells each
   * listener before moving on to the next user.
   */
  public synchronized void usersEntered(SectionEvent paramSectionEvent)
  {
    UserInPlace[] arrayOfUserInPlace = paramSectionEvent.getUsers();
    for (int i = 0; i < arrayOfUserInPlace.length; i++) {
      STLoginId localSTLoginId = arrayOfUserInPlace[i].getLoginId();

      STUser localSTUser = arrayOfUserInPlace[i];
      if (this.namesService != null) {
        localSTUser.setNickName(this.namesService.getNickname(localSTUser));
        localSTUser.setNameDelimiter(this.namesService.getNameDelimiter());
      }
      this.usersById.put(localSTLoginId, localSTUser);

      Enumeration localEnumeration = this.listeners.elements();
      while (localEnumeration.hasMoreElements()) {
        ((ConfModelListener)localEnumeration.nextElement()).userEntered(localSTUser);
      }
    }
  }

  public synchronized void userLeft(SectionEvent paramSectionEvent)
  {
    STUserInstance localSTUserInstance = paramSectionEvent.getUser();
    // The removal sits inside the assert_ argument but always runs, because Java evaluates method
    // arguments before the call.
    Debug.assert_(this.usersById.remove(localSTUserInstance.getLoginId()) != null);

    Enumeration localEnumeration = this.listeners.elements();
    while (localEnumeration.hasMoreElements())
      ((ConfModelListener)localEnumeration.nextElement()).userLeft(localSTUserInstance);
  }
}
