/*
 * Keeps one chat conference in step with a server-side place. Each of three constructors does one
 * of three things: it creates and enters a new uniquely named place, it joins an existing place
 * from meeting info, or it waits for an invitation to be accepted before entering. Place, section,
 * self-message, login and names callbacks update a participant table keyed by login id, an
 * optional transcript and the send-enabled flag, and each change is passed on to the registered
 * ConfModelListener objects. Invitations requested before the place is entered are queued and sent
 * from entered(). A numeric attribute list, or a direct call to upgradeToMeeting, hands the place
 * and transcript to a MeetingHandler and turns sending off.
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
import com.pelrara.sametime.places.Section;
import com.pelrara.sametime.places.SectionEvent;
import com.pelrara.sametime.places.SectionListener;
import com.pelrara.sametime.places.UserInPlace;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The instance registers itself with the login, names and place services, and with the section and
 * its own member once entered, so closeChat has to unregister it again.
 */
public class PlacesModelImpl implements ConfModel, PlaceListener, SectionListener, MyMsgListener, LoginListener, InviterListener, NamesServiceListener {
  private static final int RESPONSE_STARTED_DATA_TYPE = 1;
  //Sametime objects & other comps
  private STSession m_session;
  private CommunityService m_commService;
  private PlacesService m_placesService;
  private NamesService m_namesService;

  //Conf related Info
  private Place m_place;
  private MeetingInfo m_confInfo;
  /**
   * Filled while m_confCreated is false and drained into real invitations by entered(), after
   * which it is empty again.
   */
  private Vector m_peopleToInvite = new Vector();//people to invite when we create chat pending users invitation
  /**
   * Queued auto-invitees with no duplicate check; entered() sends one auto-invitation per element
   * and then clears the vector.
   */
  private Vector m_peopleToAutoInvite = new Vector();
  private String m_inviteText;
  /**
   * Maps STLoginId to the STUser (a UserInPlace) that entered; written by usersEntered and
   * userLeft, read by getPeople, textReceived, removeParticipants and the names callbacks.
   */
  private Hashtable m_peopleList = new Hashtable(); //users in chat

  /**
   * Private variables
   */
  private STUserInstance m_myUserInstance = null;
  private Vector m_Listeners = new Vector();
  /**
   * Stays null unless transcript saving was on at construction time; every read and append checks
   * for null first.
   */
  private Vector m_messagesList; //Used for transcript
  private boolean m_isEncrypted = false;
  private boolean m_inInvitation = false;//will be true when created as a result of an invitation
  private boolean m_confCreated = true;//true once the conference place exists and invitations can be sent
  private boolean m_isViewEnabled = true;
  private boolean m_inUpgrade = false;
  //Comps
  private InvitationManager m_inviteManager;
  private ServerWatcher m_serverWatcher;

  private Invitation m_invitation; // will be set if created as a result of invitation
  /**
   * Copied from the logout event; it decides whether loggedIn re-enters the existing place and
   * whether left() keeps m_place.
   */
  private boolean m_isReconnecting = false;
  /**
   * Set when isMeetingEnabled is asked before the place is entered, so that entered() can report
   * the server tools once.
   */
  private boolean m_waitingForTools = false;
  private Logger m_logger = Logger.getLogger("com.pelrara.sametime.chatui.conf");

  /**
   * Constructor
   * @param session  STSession
   * @param roomName room display name
   * @param encLevel encryption level
   * @param usersToInvite Users that are already invited
   * @param defaultMessage invitation text
   */
  public PlacesModelImpl(STSession session, String roomName,
                         EncLevel encLevel, STUser[] usersToInvite,
                         String defaultMessage) {
    m_session = session;
    // Counts as encrypted when the level is not lower than ENC_LEVEL_ALL.
    m_isEncrypted = !encLevel.isLower(EncLevel.ENC_LEVEL_ALL);
    //get comp apis
    m_placesService = (PlacesService) m_session.getCompApi("com.pelrara.sametime.places.PlacesComp");
    m_commService = (CommunityService) m_session.getCompApi("com.pelrara.sametime.community.STBase");
    m_myUserInstance = m_commService.getLogin().getMyUserInstance();
    m_commService.addLoginListener(this);
    m_namesService = (NamesService) m_session.getCompApi("com.pelrara.sametime.names.NamesComp");
    if(m_namesService != null){
      m_namesService.addNamesServiceListener(this);
    }
    ChatUIComp chatUIComp = (ChatUIComp) m_session.getCompApi("com.pelrara.sametime.chatui.ChatUIComp");
    m_inviteManager = chatUIComp.getInvitationManager();
    m_serverWatcher = chatUIComp.getServerWatcher();
    // Add people to pending users invitation
    addToInvitation(usersToInvite);
    m_inviteText = defaultMessage;
    // While this is false, inviteToConference and autoInviteToConference queue users instead of
    // sending.
    m_confCreated = false;
    //WE will automatically create an conference
    String placeName = createUniqueName();
    // Entering is asynchronous: the outcome arrives later through entered or enterFailed, which is
    // why the listener is added before enter.
    m_place = m_placesService.createPlace(placeName, roomName,
                                          encLevel, 0, (short) 2);
    m_place.addPlaceListener(this);
    m_place.enter("", (short) 0, true);
    // The server name starts empty here and is filled in by entered() once the place's server is
    // known.
    m_confInfo = new MeetingInfo(MeetingTypes.ST_CHAT_MEETING,
                                 roomName,encLevel,placeName,"", "",chatUIComp.getSSLPort(), chatUIComp.getMeetingURL());
    //user wants to save messages for transcript
    if(chatUIComp.getSaveTranscriptMode())
      m_messagesList = new Vector(50);
  }

  /**
   * Must create a unique place name
   * @return login id followed by the current time
   */
  private String createUniqueName(){
    // For example, login id "user1" at 1234 ms gives "user11234"; the name is unique only if one
    // login does not create two places in the same millisecond.
    String tmpID = m_myUserInstance.getLoginId().getId();
    return (tmpID + System.currentTimeMillis());
  }

  /**
   * Constructor
   * @param session Sematime object
   * @param confInfo MeetingInfo object
   */
  public PlacesModelImpl(STSession session, MeetingInfo confInfo) {
    m_confInfo = confInfo;
    m_session = session;
    // Same encryption rule as the first constructor, here applied to the level stored in the given
    // meeting info.
    m_isEncrypted = !m_confInfo.getEncLevel().isLower(EncLevel.ENC_LEVEL_ALL);
    //get comp apis
    m_placesService = (PlacesService) m_session.getCompApi("com.pelrara.sametime.places.PlacesComp");
    m_commService = (CommunityService) session.getCompApi("com.pelrara.sametime.community.STBase");
    m_myUserInstance = m_commService.getLogin().getMyUserInstance();
    m_commService.addLoginListener(this);
    ChatUIComp compApi = (ChatUIComp) session.getCompApi("com.pelrara.sametime.chatui.ChatUIComp");
    m_inviteManager = compApi.getInvitationManager();
    m_serverWatcher = compApi.getServerWatcher();
    // The meeting info is already complete, so invitations are sent at once rather than queued
    // until entered().
    m_confCreated = true;
    m_inInvitation = false;
    // No names listener is registered on this path, so m_namesService stays null and usersEntered
    // keeps the nicknames it receives.
    m_place = m_placesService.createPlace(m_confInfo.getPlaceName(), m_confInfo.getDisplayName(),
                                          m_confInfo.getEncLevel(), 0, (short) 2);
    m_place.addPlaceListener(this);
    m_place.enter(m_confInfo.getPassword(), (short) 1, true);
    //user wants to save messages for transcript?
    if(compApi.getSaveTranscriptMode())
      m_messagesList = new Vector(50);
  }

  /**
   * Constructor
   * @param session Sametime object
   * @param invitation Invitation object
   */
  public PlacesModelImpl(STSession session, Invitation invitation) {
    // No place is created here; m_place stays null until acceptInvitation, so sending and the
    // server-tool checks do nothing or return false until then.
    m_invitation = invitation;
    m_confInfo = invitation.getMeetingInfo();
    m_session = session;
    m_isEncrypted = !m_confInfo.getEncLevel().isLower(EncLevel.ENC_LEVEL_ALL);
    //get comp apis
    m_placesService = (PlacesService) m_session.getCompApi("com.pelrara.sametime.places.PlacesComp");
    m_commService = (CommunityService) session.getCompApi("com.pelrara.sametime.community.STBase");
    m_myUserInstance = m_commService.getLogin().getMyUserInstance();
    m_commService.addLoginListener(this);
    ChatUIComp compApi = (ChatUIComp) session.getCompApi("com.pelrara.sametime.chatui.ChatUIComp");
    m_inviteManager = compApi.getInvitationManager();
    m_serverWatcher = compApi.getServerWatcher();
    // Together with m_inInvitation, this marks a model that only waits for acceptInvitation or
    // declineInvitation; invitations requested meanwhile are queued.
    m_confCreated = false;
    m_inInvitation = true;
    //user wants to save messages for transcript?
    if(compApi.getSaveTranscriptMode())
      m_messagesList = new Vector(50);
  }

  /**
   * Add a listener
   * @param listener ConfModelListener
   */
  public void addConfModelListener(ConfModelListener listener) {
    // Duplicates are allowed, so a listener that is added twice receives every event twice.
    m_Listeners.addElement(listener);
  }

  public void removeConfModelListener(ConfModelListener listener) {
    // Vector.removeElement removes only the first matching occurrence.
    m_Listeners.removeElement(listener);
  }

  /**
   * send a text message to chat
   * @param text String
   */
  public void sendMessage(String text) {
    // Text is dropped silently when the place is gone or has no section of its own.
    if (m_place != null) {
      Section section = m_place.getMySection();
      if (section != null) {
        section.sendText(text);
      }
    }
  }

  public void sendResponseStarted(){
    if(m_place != null){
      // Sets an attribute with key 8 and no value on this user's own member; sendResponseCleared
      // removes the same key.
      STExtendedAttribute responseStartedAttr = new STExtendedAttribute(8);

      if(m_place.getMyselfInPlace() != null)
        m_place.getMyselfInPlace().changeAttribute(responseStartedAttr);
    }
  }

  public void sendResponseCleared(){
    // Does nothing when the place is closed or has no member for this user yet.
    if(m_place != null && m_place.getMyselfInPlace() != null){
      m_place.getMyselfInPlace().removeAttribute(8);
    }
  }

  /**
   * Synchronized on this, like the block in entered() that flips m_confCreated, so a call cannot
   * slip between that flag change and the queue drain.
   */
  public synchronized void inviteToConference(STUser[] users, String inviteText) {
    if (m_confCreated) {
      // Users already in m_peopleList are filtered out; the result can be an empty array, which is
      // still passed to invite.
      users = removeParticipants(users);
      Inviter inviter = m_inviteManager.createInviter();
      inviter.setListener(this);
      // The two false flags distinguish a normal invitation from the auto-invitation sent by
      // autoInviteToConference.
      inviter.invite(m_confInfo, inviteText, users, false,false);
    }
    else
      addToInvitation(users);
  }

  public synchronized void autoInviteToConference(STUser user){
    if(m_confCreated){
      Inviter inviter = m_inviteManager.createInviter();
      inviter.setListener(this);
      STUser[] stuser = {user};
      inviter.invite(m_confInfo,"",stuser,true,true);
    }
    else{
      m_peopleToAutoInvite.addElement(user);
    }
  }

  /**
   * Listeners are removed before the place is closed, so no more callbacks reach this model;
   * m_place is set to null so that later calls become no-ops.
   */
  public void closeChat() {
    if(null !=  m_namesService)
      m_namesService.removeNamesServiceListener(this);
    if(null != m_commService)
      m_commService.removeLoginListener((LoginListener)this);

    if (m_place != null) {
      m_place.removePlaceListener((PlaceListener) this);
      m_place.close();
      m_place = null;
    }
    requestShowView(false);
  }

  public MeetingInfo getConfInfo() {
    return m_confInfo;
  }

  public Place getPlace() {
    return m_place;
  }

  public STSession getSession() {
    return m_session;
  }

  /**
   * Return all users in chat
   * @return Available users
   */
  public synchronized STUser[] getPeople() {
    Enumeration userList;
    // The array is sized from the current table; the method is synchronized with usersEntered and
    // userLeft, so the size cannot change while the values are copied.
    STUser[] peopleList = new STUser[m_peopleList.size()];
    int counter = 0;
    userList = m_peopleList.elements();
    while (userList.hasMoreElements())
      peopleList[counter++] = (STUser) userList.nextElement();
    return peopleList;
  }

  public boolean isEncrypted() {
    return m_isEncrypted;
  }

  /**
   * Returns a copy taken under the transcript's lock, and an empty array, not null, when
   * transcript saving is off.
   */
  public ChatMessage[] getChatTranscript(){
    ChatMessage[] tmp = null;
    if(null != m_messagesList){
      synchronized(m_messagesList){
        tmp = new ChatMessage[m_messagesList.size()];
        m_messagesList.copyInto(tmp);
      }
    }
    else{
      tmp = new ChatMessage[0];
    }
    return tmp;
  }

  /**
   * False while the place is not entered or the server watcher has no attributes for its server.
   */
  public boolean isAudioEnabled(){
    if(m_place != null && m_place.isInPlace()){
      ServerAttributes serverAtt = m_serverWatcher.getServerAttributes(m_place.getServer());
      if(serverAtt != null)
        return serverAtt.isAudioEnabled();
      else
        return false;
    }
    else
      return false;
  }
  public boolean isAudioBridgeEnabled(){
    if (m_place != null && m_place.isInPlace()) {
      ServerAttributes serverAtt = m_serverWatcher.
              getServerAttributes(m_place.getServer());
      if (serverAtt != null)
        return serverAtt.isAudioBridgeEnabled();
      else
        return false;
    }
    else
      return false;
  }

  public boolean isVideoEnabled() {
    if (m_place != null && m_place.isInPlace()) {
      ServerAttributes serverAtt = m_serverWatcher.
              getServerAttributes(m_place.getServer());
      if (serverAtt != null)
        return serverAtt.isVideoEnabled();
      else
        return false;
    }
    else
      return false;
  }

  /**
   * Unlike the other capability checks, a call made before entering also records the request, so
   * entered() later calls toolsEnabled with the server attributes.
   */
  public boolean isMeetingEnabled(){
    if(m_place != null && m_place.isInPlace()){
      ServerAttributes serverAtt = m_serverWatcher.getServerAttributes(m_place.getServer());
      if(serverAtt != null)
        return serverAtt.isMeetingEnabled();
      else
        return false;
    }
    else{
      //If server is not there yet, we should wait until it is.
      m_waitingForTools = true;
      return false;
    }
  }

  public boolean isViewEnabled(){
    return m_isViewEnabled;
  }

  /**
   * messages must not be null; it has no effect when transcript saving is off.
   */
  public void addToTranscript(ChatMessage[] messages){
    if(null != m_messagesList){
      synchronized(m_messagesList){
        for(int i=0; i < messages.length;i++){
          m_messagesList.addElement(messages[i]);
        }
      }
    }
  }

  public void acceptInvitation(){
    // Valid only on a model built from an invitation; it accepts the invitation, then creates and
    // enters the place with the invitation's password, as the meeting-info constructor does.
    Debug.stAssert(m_inInvitation);
    m_invitation.accept();
    m_place = m_placesService.createPlace(m_confInfo.getPlaceName(), m_confInfo.getDisplayName(),
                                          m_confInfo.getEncLevel(), 0, (short) 2);
    m_place.addPlaceListener(this);
    m_place.enter(m_confInfo.getPassword(), (short) 1, true);
    requestShowView(true);
    m_inInvitation = false;
  }

  public void declineInvitation(){
    Debug.stAssert(m_inInvitation);
    // Declines with reason 0, and no place is ever created for this model.
    m_invitation.decline(0);
    m_inInvitation = false;
  }

  /**
   * Each registered listener is shown or hidden; closeChat and entered() both use this.
   */
  public void requestShowView(boolean visible){
    Enumeration listeners = m_Listeners.elements();
    while(listeners.hasMoreElements()){
      ((ConfModelListener)listeners.nextElement()).setVisible(visible);
    }
  }

  public void requestToFront(){
    Enumeration listeners = m_Listeners.elements();
    while(listeners.hasMoreElements()){
      ((ConfModelListener)listeners.nextElement()).toFront();
    }
  }

  private void notifySwitchToMeeting(MeetingInfo info){
    Enumeration listeners = m_Listeners.elements();
    while(listeners.hasMoreElements()){
      ((ConfModelListener)listeners.nextElement()).switchToMeeting(info);
    }
  }

  // InviterListener
  public void invitationDeclined(Inviter invitation, STUser user, int reason) {
    Enumeration listeners = m_Listeners.elements();
    while(listeners.hasMoreElements()){
      ((ConfModelListener)listeners.nextElement()).invitationDeclined(user, reason);
    }
  }

  /**
   * Users on older clients are invited through the place itself, with the inviter's text and
   * auto-invite flag; this needs m_place to be non-null.
   */
  public void invitationToOldClient(Inviter invitation, STUser user){
      m_place.invite15User(user,invitation.getInviteText(),invitation.getAutoInvite());
  }

  //Community Service Listener Implementation
  public void loggedIn(LoginEvent e){
    // After a reconnecting logout, the existing place is entered again with no password arguments
    // and sending is turned back on.
    if(m_isReconnecting){
      if(m_place != null)
        m_place.enter();
      enableSendMessage(true);
      m_isReconnecting = false;
    }
    else{
      // On a fresh login the previous identity is compared with the new one; a different user
      // closes the chat, but the stored user instance is still updated.
      STId tmpID = m_myUserInstance.getId();
      if(!m_commService.getLogin().getMyUserInstance().getId().equals(tmpID)){
        //a different user logged in, close this conference
        closeChat();
      }
      m_myUserInstance = m_commService.getLogin().getMyUserInstance();
    }
  }
  public void loggedOut(LoginEvent e){
    // Records whether this logout is part of a reconnect, which loggedIn and left() use later.
    m_isReconnecting = e.isReconnecting();
    enableSendMessage(false);
  }
  protected void enableSendMessage(boolean enable){
    // Kept in step with the listeners so that isViewEnabled reports the last state sent to them.
    m_isViewEnabled = enable;//keep this update
    Enumeration listeners = m_Listeners.elements();
    while (listeners.hasMoreElements()) {
      ((ConfModelListener)listeners.nextElement()).enableSendMessage(enable);
    }
  }

  protected void sendFailed(int reason){
    Enumeration listeners = m_Listeners.elements();
    while (listeners.hasMoreElements()) {
      ((ConfModelListener)listeners.nextElement()).sendFailed(reason);
    }
  }
  protected void toolsEnabled(ServerAttributes atts){
    Enumeration listeners = m_Listeners.elements();
    while (listeners.hasMoreElements()) {
      ((ConfModelListener)listeners.nextElement()).toolsEnabled(atts);
    }
  }

  protected void encryptionModeChanged(boolean encryptionMode){
    Enumeration listeners = m_Listeners.elements();
    while (listeners.hasMoreElements()) {
      ((ConfModelListener) listeners.nextElement()).encryptionModeChanged(encryptionMode);
    }
  }

  protected void addToInvitation(STUser[] usersToInvite){
    // The users are appended without duplicate or null checks.
    for (int i = 0; (i < usersToInvite.length); i++) {
      m_peopleToInvite.addElement(usersToInvite[i]);
    }
  }

  //Sametime/Chat Listener
  public void entered(PlaceEvent placeEvent) {
    /***** Creating conference *****/
    Place place = placeEvent.getPlace();
    // Registering on our own section is what brings in the usersEntered and userLeft callbacks
    // that fill m_peopleList.
    place.getMySection().addSectionListener((SectionListener) this);
    STServer server = place.getServer();
    // The server is handed to the watcher so that its attributes are available to the capability
    // checks and to toolsEnabled below.
    m_serverWatcher.addServer(server);
    m_confInfo.setServerName(server.getName());
    //remember to change this activity
    place.addActivity(37126, null);
    //MUST SHOW CHAT
    requestShowView(true);
    enableSendMessage(true);
    //If there are pending users to add
    synchronized(this){
      // Setting the flag first makes the calls below send invitations directly instead of queueing
      // them again; the lock is reentrant, so the synchronized invite methods can run inside it.
      m_confCreated = true;
      if (!m_peopleToInvite.isEmpty()) {
        // The queue is copied into an array because inviteToConference takes an array; it is
        // cleared only after the invite has been issued.
        STUser[] tmpToInvite = new STUser[m_peopleToInvite.size()];
        for (int i = 0; i < tmpToInvite.length; i++)
          tmpToInvite[i] = (STUser) m_peopleToInvite.elementAt(i);
        inviteToConference(tmpToInvite,m_inviteText);
        m_peopleToInvite.removeAllElements();
      }
      if(!m_peopleToAutoInvite.isEmpty()){
        // Each queued user gets a separate auto-invitation.
        for(int i=0; i < m_peopleToAutoInvite.size();i++)
          autoInviteToConference((STUser) m_peopleToAutoInvite.elementAt(i));
        m_peopleToAutoInvite.removeAllElements();
      }
    }

    /***** Enable action to upgrade to a conf *****/
    //for chat we need to listen to this property
    place.getMyselfInPlace().addMyMsgListener(this);
    // The tools are reported only if isMeetingEnabled was asked before entry, and the flag is then
    // reset so the report happens once.
    if(m_waitingForTools){
      toolsEnabled(m_serverWatcher.getServerAttributes(server));
      m_waitingForTools = false;
    }
  }

  public void enterFailed(PlaceEvent placeEvent) {
    // m_place is set to null so later sends and queries do nothing; listeners get the failure
    // reason first and are then told that sending is off.
    m_place = null;
    sendFailed(placeEvent.getReason());
    enableSendMessage(false);
  }

  public void left(PlaceEvent placeEvent) {
    // During a reconnect the place object is kept so that loggedIn can enter it again; a reason of
    // 0 counts as a normal leave and is not reported as a failure.
    if(!m_isReconnecting){
      m_place.removePlaceListener(this);
      m_place = null;
      int reason = placeEvent.getReason();
      if (reason != 0)
        sendFailed(reason);
    }
    enableSendMessage(false);
  }

  /**
   * A failed invitation to an older client is passed to listeners as a declined invitation, with
   * the event's user and reason.
   */
  public void invite15UserFailed(PlaceEvent placeEvent) {
    Enumeration listeners = m_Listeners.elements();
    while (listeners.hasMoreElements()) {
      ((ConfModelListener) listeners.nextElement()).
      invitationDeclined(placeEvent.getUser(), placeEvent.getReason());
    }
  }

  //Ignore
  public void activityAdded(PlaceEvent placeEvent) {}
  public void addActivityFailed(PlaceEvent placeEvent) {}
  public void sectionAdded(PlaceEvent placeEvent) {}
  public void sectionRemoved(PlaceEvent placeEvent) {}
  public void activityRemoved(PlaceEvent placeEvent) {}
  public void addAllowedUsersFailed(PlaceEvent placeEvent) {}
  public void removeAllowedUsersFailed(PlaceEvent placeEvent) {}

  /**
   * Section Listener Implementation
   */
  public synchronized void usersEntered(SectionEvent sectionEvent) {
    // A user who is already present under the same login id is replaced in the table, and
    // listeners are notified again.
    UserInPlace[] users = sectionEvent.getUsers();
    for(int i=0; i < users.length; i++){
      STLoginId tmpID = users[i].getLoginId();
      STUser tmpUser = users[i];//User in Place IS ALSO a user
      //Lets set the real name for this user
      if(null != m_namesService){
        // The nickname and delimiter come from the names service when one was registered.
        tmpUser.setNickName(m_namesService.getNickname(tmpUser));
        tmpUser.setNameDelimiter(m_namesService.getNameDelimiter());
      }
      m_peopleList.put(tmpID,tmpUser);
      Enumeration listeners = m_Listeners.elements();
      while (listeners.hasMoreElements()) {
        ((ConfModelListener) listeners.nextElement()).userEntered(tmpUser);
      }
    }
  }

  public synchronized void userLeft(SectionEvent sectionEvent) {
    UserInPlace usrPlace = sectionEvent.getUser();
    // Removal is by login id; listeners receive the event's UserInPlace rather than the object
    // that was stored.
    STUser tmpUser = (STUser)m_peopleList.remove(usrPlace.getLoginId());
    Debug.stAssert(tmpUser != null);
    Enumeration listeners = m_Listeners.elements();
    while (listeners.hasMoreElements()) {
      ((ConfModelListener) listeners.nextElement()).userLeft(usrPlace);
    }
  }

  public void addAllowedUsersFailed(SectionEvent sectionEvent) {}
  public void removeAllowedUsersFailed(SectionEvent sectionEvent) {}

  /**
   * MyMessageListener
   */
  public void textReceived(MyselfEvent myselfEvent) {
    PlaceMember pm = myselfEvent.getSender();
    if (pm instanceof UserInPlace) {
      STLoginId senderId = ((UserInPlace)pm).getLoginId();
      // This is null when the sender's login id is not in the table, and the ChatMessage then
      // carries a null sender.
      STUser messageSender = (STUser)m_peopleList.get(senderId);
      // Messages from this user are marked by comparing login ids with the current user instance.
      boolean isMyMessage = senderId.equals(m_myUserInstance.getLoginId());
      ChatMessage chatMsg = new ChatMessage(messageSender,
                                            myselfEvent.getText(), isMyMessage);
      Enumeration listeners = m_Listeners.elements();
      // When transcript saving is on, the message is stored before any listener sees it.
      if(null != m_messagesList)
        m_messagesList.addElement(chatMsg);
      while (listeners.hasMoreElements()) {
        ((ConfModelListener) listeners.nextElement()).messageReceived(chatMsg);
      }
    }
  }

  public void dataReceived(MyselfEvent myselfEvent) {}

  /**
   * NamesServiceListener Implementation
   */
  public void nameChanged(NamesEvent evt){
    // Iterates over a clone so that concurrent usersEntered or userLeft calls do not change the
    // table being walked; it stops at the first id match.
    Enumeration perps = ((Hashtable)m_peopleList.clone()).elements();
    while(perps.hasMoreElements()){
      STUser myUserInPlace = (STUser)perps.nextElement();
      if(myUserInPlace.getId().equals(evt.getUser().getId())){
        myUserInPlace.setNickName((evt.getUser()).getNickName());
        break;
      }
    }
  }

  public void nameDelimiterChanged(NamesEvent evt){
    // The new delimiter is applied to every participant currently in the table.
    Enumeration perps = ((Hashtable)m_peopleList.clone()).elements();
    while (perps.hasMoreElements()) {
      STUser myUserInPlace = (STUser) perps.nextElement();
      myUserInPlace.setNameDelimiter(evt.getNameDelimiter());
    }
  }

  /**
   * MyMsgListener Implementation
   */
  public void attributeChanged(PlaceMemberEvent placeMemberEvent) {
     // Only this attribute key is handled, and only while no upgrade is running. The value is a
     // comma-separated list of integers, for example "3,5" becomes [3, 5]; a token such as "x"
     // prints the stack trace and abandons the whole upgrade.
     if(placeMemberEvent.getAttributeKey() == 0x232A && !m_inUpgrade){
      Vector vAtts = new Vector();
      String tmpAtt = (placeMemberEvent.getAttribute()).getString();
      StringTokenizer tokenizer = new StringTokenizer(tmpAtt,",");
      while(tokenizer.hasMoreTokens()){
        String tmpString = tokenizer.nextToken();
        int value = 0;
        try{
          value = Integer.parseInt(tmpString);
        }
        catch(NumberFormatException nfex){
          nfex.printStackTrace();
          return;
        }
        vAtts.addElement(new Integer(value));
      }
      //lets auto acyivate new mode
      upgradeToMeeting(vAtts,false);
    }
  }
  public void changeAttributeFailed(PlaceMemberEvent placeMemberEvent) {}
  public void removeAttributeFailed(PlaceMemberEvent placeMemberEvent) {}
  public void sendFailed(PlaceMemberEvent placeMemberEvent) {}
  public void attributeRemoved(PlaceMemberEvent placeMemberEvent) {}

  public void upgradeToMeeting(Vector atts, boolean showUI){
    // Set after the type check and never reset in this class. Once a real upgrade starts,
    // attributeChanged ignores every later upgrade request.
    MeetingInfo newInfo = null;
    // If the list maps to a plain chat, only a log line is written and no state changes.
    MeetingTypes type = ChatConstants.getMeetingType(atts);
    if(type.equals(MeetingTypes.ST_CHAT_MEETING)){
      if(m_logger.isLoggable(Level.FINER))
        m_logger.logp(Level.FINER,this.getClass().getName(),"upgradeToMeeting","MODEL: UPGRADE TO CONFERENCE?");
      return;
    }
    m_inUpgrade = true;
    // The new meeting info copies every field of the current one and changes only the meeting
    // type.
    newInfo = new MeetingInfo(type,m_confInfo.getDisplayName(), m_confInfo.getEncLevel(),
                              m_confInfo.getPlaceName(),m_confInfo.getPassword(),
                              m_confInfo.getServerName(),m_confInfo.getSSLPort(), m_confInfo.getURL());
    // The handler receives the live place and a copy of the transcript; this class keeps no
    // reference to the handler.
    new MeetingHandler(newInfo, m_session, m_place,
                       this.getChatTranscript(), atts, showUI);
    // Sending is turned off before listeners are told to switch, so no more text goes to the old
    // chat.
    enableSendMessage(false);//prevent more messages from sending
    notifySwitchToMeeting(newInfo);
  }

  /**
   * Filter out users that are already in the chat.
   * @param users STUser[] of all ids to invite
   * @return users that are not already in the chat
   */
  private STUser[] removeParticipants(STUser[] users){
    // Hashtable.contains compares values with equals, so STUser equality decides who counts as
    // already present.
    Vector newUsers = new Vector();
    for(int i=0; i < users.length;i++){
      if(!m_peopleList.contains(users[i])){
        newUsers.addElement(users[i]);
      }
    }
    STUser[] tmpUsers = new STUser[newUsers.size()];
    newUsers.copyInto(tmpUsers);
    return tmpUsers;
  }

  //not interested
  public void queryAttrContentFailed(PlaceMemberEvent placeMemberEvent) {}
}
