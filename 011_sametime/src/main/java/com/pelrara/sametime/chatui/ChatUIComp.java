package com.pelrara.sametime.chatui;

import com.pelrara.sametime.chatui.conf.ConfModel;
import com.pelrara.sametime.chatui.invitation.Invitation;
import com.pelrara.sametime.chatui.invitation.InvitationListener;
import com.pelrara.sametime.chatui.invitation.InvitationManager;
import com.pelrara.sametime.chatui.invitation.InvitationSender;
import com.pelrara.sametime.chatui.invitation.InviteDialog;
import com.pelrara.sametime.chatui.invitation.InviteDialogListener;
import com.pelrara.sametime.commui.CommUI;
import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.community.Login;
import com.pelrara.sametime.community.LoginEvent;
import com.pelrara.sametime.community.LoginListener;
import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STComp;
import com.pelrara.sametime.core.comparch.STEventListener;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.constants.MeetingTypes;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STServer;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.types.STUserInstance;
import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.im.Im;
import com.pelrara.sametime.im.ImEvent;
import com.pelrara.sametime.im.InstantMessagingService;
import com.pelrara.sametime.places.Place;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/** Main component implementation for the ChatUI. ChatUIComp delegates 
  * the work to the ChatModel and ChatFactory classes 
  */
public class ChatUIComp extends STComp
  implements LoginListener, JoinMeetingListener, InvitationListener, ResolveCallback, InviteDialogListener, ChatUI {

  // The user of this session:
  private STUserInstance myUserInstance;
  /**
   * Set from the login only; stays null until someone is logged in, and until then the SSL port
   * and audio/video queries return 0 or false.
   */
  private STServer server;

  private ServerWatcher serverWatcher;

  // Delegate handling of Invitations to the Invitation Manager
  private InvitationManager invitationManager;
  /**
   * Keyed by Integer(meetingInfo.hashCode()). invitedToMeeting stores the entry, and acceptMeeting
   * or declineMeeting removes it using the same key.
   */
  private Hashtable pendingInvitations;
  /**
   * Never read or written after construction in this class.
   */
  private Hashtable pendingResolutions;
  // Table of pending chats, from user resolver to the resolved name
  private Hashtable pendingChats;
  // Table with one-2-one chats:
  private Hashtable partnerModels = new Hashtable();
  // Table with conference chats:
  private Hashtable conferenceModels;
  private ChatFactory chatFactory;
  /**
   * Only stored here and exposed through the getters; nothing in this class acts on these three
   * flags.
   */
  private boolean toFrontOnMessage;
  private boolean beepOnMessage;
  private boolean blinkOnMessage;
  private Vector meetingListeners;
  private InstantMessagingService imService;
  private CommUI commUI;
  private CommunityService communityService;

  /**
   * Services that are not loaded yet are picked up later in componentLoaded. If the default
   * factory cannot be loaded, chatFactory stays null until setChatFactory is called.
   */
  public ChatUIComp(STSession session) throws DuplicateObjectException {
    super("CHAT Manager", session);

    conferenceModels = new Hashtable();
    meetingListeners = new Vector();
    // Set default values for msg listener behavior
    blinkOnMessage = true;
    beepOnMessage = true;
    toFrontOnMessage = false;
    this.pendingResolutions = new Hashtable();
    pendingChats = new Hashtable();

    // Create invitation table
    pendingInvitations = new Hashtable();

    // Get a default instance of the chat factory
    try {
      // Loaded by name at runtime, so a failure is only logged and construction still completes.
      Class defaultChatFactory = Class.forName("com.pelrara.sametime.chatui.DefaultChatFactory");
      chatFactory = (ChatFactory) defaultChatFactory.newInstance();
    } catch (ClassNotFoundException e) {
      Debug.println("Failed to load class for default chat factory");
    } catch (InstantiationException e) {
      Debug.println("Failed instantiate default chat factory");
    } catch (IllegalAccessException e) {
      Debug.println("Failed instantiate default chat factory");
    }

    // Register with the component manager
    session.registerComponent(getName(), this);

    // May be null if the IM component is not loaded yet; componentLoaded performs the same
    // registration when it arrives.
    imService = (InstantMessagingService) session.getCompApi("Instant Messaging");
    if (imService != null) {
      registerImServiceListener();
      // Type 1 is the only IM type handled; onImEvent ignores all others, and create1On1ChatById
      // creates IMs of this type.
      imService.registerImType(1);
    }

    // Get the community UI component
    commUI = (CommUI) session.getCompApi("Community ui");

    // Tracks the attributes of the servers we log in to
    serverWatcher = new ServerWatcher(session);

    // Listen for login events
    communityService =
      (CommunityService) session.getCompApi("STBase");
    // If a login already happened, take its user and server now; otherwise loggedIn fills them in
    // later.
    if (communityService != null) {
      communityService.addLoginListener(this);
      if (communityService.isLoggedIn()) {
        Login login = communityService.getLogin();
        this.myUserInstance = login.getMyUserInstance();
        this.server = login.getServer();
        serverWatcher.addServer(server);
      }
    }
    invitationManager = new InvitationManager(this.getSession());
    invitationManager.setListener(this);
  }

  /** Returns the server watcher used by this chat session. */
  public ServerWatcher getServerWatcher() {
    return serverWatcher;
  }

  /** Register to listen when IM is created or received */
  protected void registerImServiceListener() {
    imService.addImServiceListener(new ImReceivedRelay(this));
  }

  void launchMeeting(MeetingInfo meetingInfo, boolean video, boolean inviter) {
    // The listeners are copied, so adding or removing a listener during a launch does not affect
    // that launch.
    Vector meetingListenerDup = (Vector) meetingListeners.clone();
    new MeetingLauncher(this.getSession(), meetingInfo, meetingListenerDup, video, inviter);
  }

  public void create1On1ChatById(STUser user) {
    // Keyed by the partner's STId. An existing 1-on-1 window is brought to front instead of
    // opening a second one.
    ChatModel chat = (ChatModel) partnerModels.get(user.getId());
    if (chat == null) {
      Debug.println("create1On1ChatById creating model, user = " + user);
      Im im =
        imService.createIm(user, EncLevel.ENC_LEVEL_RC2_40, 1);
      chat = ChatModel.getImModel(getSession(), user, im, true);
      chatFactory.createView(chat, user.getName(), true);
    } else {
      chat.requestToFront();
    }
  }

  /**
   * Name resolution is asynchronous. The resolver is created and stored while holding this lock,
   * so resolved(), which is synchronized too, cannot run on another thread before the entry
   * exists.
   */
  public void create1On1Chat(String userNameOrEmail) {
    final String[] names = new String[] { userNameOrEmail };
    synchronized (this) {
      UserResolver resolver = new UserResolver(names, commUI, this);
      pendingChats.put(resolver, userNameOrEmail);
    }
  }

  /**
   * Removing the entry means each resolver opens at most one chat. Only the first resolved user is
   * used.
   */
  public synchronized void resolved(UserResolver resolver, STUser[] users) {
    if (pendingChats.remove(resolver) != null) {
      create1On1ChatById(users[0]);
    }
  }

  public void resolveFailed(UserResolver resolver, int reason) {
  }

  /**
   * An unchanged topic opens the chat at once with the conference encryption level. A changed
   * topic shows the invite dialog instead, and its Send comes back to inviteDlgSendClicked.
   */
  public void createConferenceChat(
    String topic,
    String invitationMessage,
    boolean hasTopicChanged,
    STUser[] originalInvitees) {
    // If topic has not changed, no need to invite to meeting (this is
    // a result of the user removing members from the chat)
    if (!hasTopicChanged) {
      ChatModel chat =
        new ChatModel(this.getSession(),
          topic,
          ConfModel.CONF_ENC_LEVEL,
          originalInvitees,
          invitationMessage);
      chatFactory.createView(chat, null, false);

      // Allow the user to change the encryption level and subject
    } else {
      chatFactory.doInviteDialog(this.getSession(),
        MeetingTypes.ST_CHAT_MEETING,
        topic,
        invitationMessage,
        originalInvitees,
        true,
        this);
    }
  }
  /** This method manages invited and uninviting to a conference.  */
  private void switchUserToConference(
    MeetingInfo meetingInfo,
    STUser inviter,
    boolean uninviting) {
    STId inviterId = inviter.getId();
    ChatModel chatModel = (ChatModel) partnerModels.remove(inviterId);
    // If we failed to find the model doing a remove, look harder.
    if (chatModel == null) {
      // The scan does not stop at the first match, so the last matching model in enumeration order
      // is used. A model found this way is not removed from partnerModels.
      Enumeration k = partnerModels.elements();
      while (k.hasMoreElements()) {
        ChatModel partner = (ChatModel) k.nextElement();
        if (partner.isPartnerId(inviterId)) {
          chatModel = partner;
        }
      }
    }
    // If no model matches the inviter, the invitation is ignored.
    if (chatModel != null) {
      chatModel.switchToConference(getSession(), meetingInfo, uninviting);
    }
  }

  void onImEvent(ImEvent event) {

    Im im = (Im) event.getSource();

    if (im.getType() != 1) {
      return;
    }

    // Get the user information
    STUserInstance user =  im.getPartnerDetails();
   
    STId userId = user.getId();
    ChatModel model = (ChatModel) partnerModels.get(userId);

    // Create a chatModel and a view
    if (model == null) {
      // It is stored and given a send-failure listener only if nothing is registered under this id
      // by now. The view is created either way.
      model = ChatModel.getImModel(this.getSession(), user, im, false);

      if (partnerModels.get(userId) == null) {
        partnerModels.put(userId, model);
        registerImModelListener(model);
      }

      // Trigger view
      String initialMsg = im.getPartnerDetails().getName();
      chatFactory.createView(model, initialMsg, false);
    }
  }

  /**
   * Moves a 1-on-1 model into the conference table keyed by meeting name. Later IMs from that
   * partner therefore start a new 1-on-1 model.
   */
  synchronized void registerConference(ChatModel model, String meetingName) {
    partnerModels.remove(model.getPartner().getId());
    conferenceModels.put(meetingName, model);
    this.registerConfModelListener(model);
  }

  /** Remove item from chat table */
  synchronized void removeChat(ChatModel model) {
    // The table is chosen by the model's current mode, so a model must be removed in the same mode
    // it was added in.
    if (model.isInConfMode()) {
      String meetingName = model.getConfInfo().getName();
      conferenceModels.remove(meetingName);
    } else {
      partnerModels.remove(model.getPartner().getId());
    }
  }

  /** Add item to chat table */
  synchronized void addChat(ChatModel chat) {
    if (chat.isInConfMode()) {
      String meetingName = chat.getConfInfo().getName();
      conferenceModels.put(meetingName, chat);
      this.registerConfModelListener(chat);
    } else {
      partnerModels.put(chat.getPartner().getId(), chat);
      this.registerImModelListener(chat);
    }
  }

  /**
   * Null in gives null out. Requires myUserInstance to be set, i.e. a login seen. Example: [me, a,
   * b] becomes [a, b].
   */
  private STUser[] excludeSelf(STUser[] users) {
    if (users == null)
      return null;
    Vector tempVector = new Vector();
    for (int i = 0; i < users.length; i++) {
      if (!users[i].getId().equals(this.myUserInstance.getId())) {
        tempVector.addElement(users[i]);
      }
    }
    STUser[] userListWithoutMe = new STUser[tempVector.size()];
    tempVector.copyInto(userListWithoutMe);
    return userListWithoutMe;
  }

  /**
   * This method manages inviting to a conference or IM.
   */
  public void inviteDlgSendClicked(
    InviteDialog inviteDlg,
    String name,
    String secretGroup,
    STUser[] userList,
    EncLevel desiredEncLevel,
    Vector selectedActivities) {
    STUser[] userListWithoutMe = excludeSelf(userList);
    // Chat meetings are handled locally with a ChatModel. Every other type is handed to a
    // MeetingHandler, whose constructor does the work.
    MeetingTypes meetingType = ChatConstants.getMeetingType(selectedActivities);
    if (meetingType.equals(MeetingTypes.ST_CHAT_MEETING)) {
      ChatModel chatModel =
        new ChatModel(getSession(),
          name,
          desiredEncLevel,
          userListWithoutMe,
          secretGroup);

      chatFactory.createView(chatModel, null, false);

    } else {
      new MeetingHandler(
        meetingType,
        name,
        selectedActivities,
        secretGroup,
        userListWithoutMe,
        desiredEncLevel,
        this.getSession());
    }
  }

  protected void registerConfModelListener(ChatModel parent) {
    parent.addConfModelListener(new ConfSendFailedRelay(this));
  }

  protected void registerImModelListener(ChatModel parent) {
    parent.addImModelListener(new ImSendFailedRelay(this));
  }

  /**
   * Status 0 means success and shows nothing.
   */
  public void sendFailed(int status, boolean IMWasCreated) {
    if (status != 0) {
      chatFactory.displayErrorMessage(this.getSession(), status, IMWasCreated);
    }
  }

  public void inviteDialogCanceled(InviteDialog inviteDlg) {
  }

  public void createMeeting(
    MeetingTypes meetingType,
    String name,
    String secret,
    boolean launchUI,
    STUser[] originalInvitees) {
    // For chat meetings, launchUI is passed as hasTopicChanged: true shows the invite dialog and
    // false opens the chat directly. Other types without UI use RC2_40 and no activity list.
    if (meetingType.equals(MeetingTypes.ST_CHAT_MEETING)) {
      createConferenceChat(name, secret, launchUI, originalInvitees);
    } else if (launchUI) {
      // Allow the user to change any fields...
      chatFactory.doInviteDialog(this.getSession(),
        meetingType,
        name,
        secret,
        originalInvitees,
        true,
        this);
    } else {
      new MeetingHandler(meetingType,
        name,
        null,
        secret,
        originalInvitees,
        EncLevel.ENC_LEVEL_RC2_40,
        this.getSession());
    }
  }

  // Implement the ChatUI API

  public int getCascadingDirection() {
    return chatFactory.getCascadingDirection();
  }

  public void setCascadingDirection(int direction) {
    chatFactory.setCascadingDirection(direction);
  }

  public void inviteToMeeting(MeetingInfo meetingInfo, 
                              Place place, 
                              String message, 
                              STUser[] invitees,
                              boolean force, 
                              boolean bQueryUser) {
    this.inviteToMeeting(meetingInfo, place, message, invitees, force, bQueryUser, false);
  }

  public void inviteToMeeting(MeetingInfo meetingInfo, 
                              Place place, 
                              String message,
                              STUser[] invitees, 
                              boolean force, 
                              boolean bQueryUser, 
                              boolean externalInvite) {
    // A retry is allowed only when the user is queried and there is exactly one invitee. invitees
    // must not be null.
    boolean allowRetry = (bQueryUser && invitees.length == 1);
    Debug.println("Inviting to meeting. SSL port = " + meetingInfo.getSSLPort());
    new InvitationSender(meetingInfo,
                        place,
                        message,
                        invitees,
                        force,
                        allowRetry,
                        externalInvite,
                        this.getSession());
  }

  public void declineMeeting(MeetingInfo meetingInfo) {
    // The key must be built the same way as in invitedToMeeting. Meetings with equal hash codes
    // share one slot, and the later one replaces the earlier.
    Integer K = new Integer(meetingInfo.hashCode());
    Invitation invit = (Invitation) pendingInvitations.remove(K);
    Debug.assert_(invit != null);
    // don't send an invitation
    invit.decline(0);
  }
  	
  /**
   * The entry is removed here, so a second accept or decline for the same meeting finds no
   * invitation.
   */
  public void acceptMeeting(MeetingInfo meetingInfo) {
    Integer K = new Integer(meetingInfo.hashCode());
    Invitation invit = (Invitation) pendingInvitations.remove(K);
    Debug.assert_(invit != null);
    if (meetingInfo.getType().equals(MeetingTypes.ST_CHAT_MEETING)) {
      // If a conference with this name is already open, it is reused and no new view is made.
      ChatModel model = (ChatModel) conferenceModels.get(meetingInfo.getName());
      if (model == null) { // Create the conference
        model = new ChatModel(this.getSession(), invit);
        model.acceptInvitation();
        chatFactory.createView(model, null, false);
      }
    } else {
      invit.accept();
      // An invitation of type 3 launches with video.
      boolean launchVideo = (invit.getType() == 3);
      launchMeeting(meetingInfo, launchVideo, false);
    }
  }
  
  
  /**
   * Reads the attributes of the server from the last login; returns 0 before the attributes are
   * known.
   */
  public int getSSLPort() {
    ServerAttributes attrs = serverWatcher.getServerAttributes(this.server);
    if (attrs != null) return attrs.sslPort;
    return 0;
  }

  public boolean isVideoEnabled() {
    ServerAttributes attrs = serverWatcher.getServerAttributes(this.server);
    if (attrs != null) return attrs.videoEnabled;
    return false;
  }
  
  public boolean isAudioEnabled() {
    ServerAttributes attrs = serverWatcher.getServerAttributes(this.server);
    if (attrs != null) return attrs.audioEnabled;
    return false;
  }

  /** Implementing abstract method of STComp class. */
  public void componentLoaded(STEventListener library) {

    // Each service is wired only while its field is still null, so a service already found in the
    // constructor is not registered twice.
    if (imService == null && library instanceof InstantMessagingService) {
      imService = (InstantMessagingService) library;

      registerImServiceListener();
      imService.registerImType(1);
    }
    if (commUI == null && library instanceof CommUI) {
      commUI = (CommUI) library;
    }
    if (communityService == null && library instanceof CommunityService) {
      communityService = (CommunityService) library;
      communityService.addLoginListener(this);
      if (communityService.isLoggedIn()) {
        Login login = communityService.getLogin();
        this.myUserInstance = login.getMyUserInstance();
        this.server = login.getServer();
        serverWatcher.addServer(server);
      }
    }
  }

  /** Specifies whether the sender wants a chat window brought to
    * front when it receives a chat message.  Default is <b>false</b>
    */
  public void setToFrontOnMessage(boolean toFront) {
    this.toFrontOnMessage = toFront;
  }
  /** Specifies whether the sender wants a chat window brought to
    * front when it receives a chat message.  Default is <b>false</b>
    */
  public boolean getToFrontOnMessage() {
    return this.toFrontOnMessage;
  }

  /** Specifies whether the sender wants a chat window to blink when
    * it receives a chat message.  Default is <b>true</b>
    */
  public boolean getBlinkOnMessage() {
    return this.blinkOnMessage;
  }
  /** Specifies whether the sender wants a chat window to blink when
    * it receives a chat message.  Default is <b>true</b>
    */
  public void setBlinkOnMessage(boolean blink) {
    this.blinkOnMessage = blink;
  }

  /** Specifies whether the sender wants a chat window to beep when
    * it receives a chat message.  Default is <b>true</b>
    */
  public boolean getBeepOnMessage() {
    return this.beepOnMessage;
  }

  /** Specifies whether the sender wants a chat window to beep when
    * it receives a chat message.  Default is <b>true</b>
    */
  public void setBeepOnMessage(boolean beep) {
    this.beepOnMessage = beep;
  }

  /** Used to set an external chat window factory capable of managing the
    * meeting invitation, joining sequence, creation of new chats and the
    * looks of all chat windows.
    */
  public void setChatFactory(ChatFactory cF) {
    chatFactory = cF;
  }

  /** Provides access to the current Chat Factory.
    * If an external chat factory has been specified this call will return it
    * otherwise the returned value will be a reference to a default chat factory
    */
  public ChatFactory getChatFactory() {
    return chatFactory;
  }

  public void invitedToMeeting(Invitation invitation, boolean isMeetingOpen) {

    MeetingTypes type = invitation.getMeetingInfo().getType();
    // Unsupported types are dropped without a reply.
    if (!isSupportedMeetingType(type)) {
      Debug.println("Invited to an unsupported meeting type: " + type);
      return;
    }
  
    if (!type.equals(MeetingTypes.ST_CHAT_MEETING) && 
        this.meetingListeners.isEmpty()) {
      System.out.println(
        "Programer: In order to deal with this invitation you should register a meeting listener to the ChatUI component.");
        // displayErrorMessage maps this same value to the missing-listener alert.
        int errorCode = -2147482363;
      chatFactory.displayErrorMessage(this.getSession(), errorCode, true);
      invitation.decline(errorCode);
      return;
    } 

    // An open meeting is handled at once. Otherwise the invitation waits in pendingInvitations
    // until the join dialog calls acceptMeeting or declineMeeting.
    if (isMeetingOpen) {
      handleChatInvitation(invitation);
    } else {
      MeetingInfo meetingInfo = invitation.getMeetingInfo();
      Integer key = new Integer(meetingInfo.hashCode());
      pendingInvitations.put(key, invitation);

      chatFactory.showJoinDialog(
        this.getSession(),
        meetingInfo,
        invitation.getInviter(),
        invitation.getInviteMessage(),
        this);
    }
  }

  private boolean isSupportedMeetingType(MeetingTypes type) {

    boolean supported = true;
    if (!type.equals(MeetingTypes.ST_AUDIO_MEETING) &&
        !type.equals(MeetingTypes.ST_CHAT_MEETING)  &&
        !type.equals(MeetingTypes.ST_VIDEO_MEETING) &&
        !type.equals(MeetingTypes.ST_SHARE_MEETING) &&
        !type.equals(MeetingTypes.ST_COLLABORATION_MEETING)) {
      supported = false;  
    }
    return supported;
  }

  /** Handles a chat invitation. Note that chat invitations have 
   * to be handled in a different way than regular meeting invitations. 
   */
  private void handleChatInvitation(Invitation invitation) {
    // If the meeting is open then accept automatically
    MeetingInfo meetingInfo = invitation.getMeetingInfo();
    if (meetingInfo.getType().equals(MeetingTypes.ST_CHAT_MEETING)) {
      // An invitation of type 2 is passed on as the uninviting flag.
      boolean f2f = (invitation.getType() == 2);
      switchUserToConference(meetingInfo, invitation.getInviter(), f2f);
    } else {
      // This is a promoted IM to meeting
      STId inviterId = invitation.getInviter().getId();
      // A non-chat meeting here upgrades the inviter's existing IM. The model leaves the partner
      // table even if it is then used elsewhere.
      ChatModel model = (ChatModel) partnerModels.remove(inviterId);
      if (model != null)
        model.upgradeToMeeting(meetingInfo);
    }
  }

  public void loggedOut(LoginEvent event) {
  }

  /**
   * Chats are closed only when a different user logs in. On the first login, or a re-login as the
   * same user, the chats stay open. The server is added on every login.
   */
  public void loggedIn(LoginEvent event) {
    Login login = communityService.getLogin();
    STUserInstance newUser =  login.getMyUserInstance();
    if (this.myUserInstance != null
      && !this.myUserInstance.getId().equals(newUser.getId()))
      closeAllChats();

    this.myUserInstance = newUser;
    this.server = login.getServer();
    serverWatcher.addServer(server);
  }

  /**
   * Closes partner chats, then conferences, then the factory's invite and join dialogs.
   */
  void closeAllChats() {
    Enumeration enumeration = this.partnerModels.elements();
    while (enumeration.hasMoreElements()) {
      ChatModel model = (ChatModel) enumeration.nextElement();
      model.closeChat();
    }
    enumeration = this.conferenceModels.elements();
    while (enumeration.hasMoreElements()) {
      ChatModel model = (ChatModel) enumeration.nextElement();
      model.closeChat();
    }
    chatFactory.closeAllWindows();
  }

  public InvitationManager getInvitationManager() {
    return invitationManager;
  }

  /**
   * start only checks that the IM and community UI services were found by now.
   */
  public void start() {
    Debug.assert_(this.imService != null);
    Debug.assert_(this.commUI != null);
  }

  public void stop() {
    closeAllChats();
  }

  public void addUrlClickListener(UrlClickListener ucl) {
    chatFactory.addUrlClickListener(ucl);
  }

  public void removeUrlClickListener(UrlClickListener ucl) {
    chatFactory.removeUrlClickListener(ucl);
  }

  public void addMeetingListener(MeetingListener ml) {
    meetingListeners.addElement(ml);
  }
  
  public void removeMeetingListener(MeetingListener ml) {
    meetingListeners.removeElement(ml);
  }
}
