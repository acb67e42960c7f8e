/*
 * Keeps the client-side state of one text chat conference held in a Places place, and relays
 * between that place and the UI listeners that register through addConfModelListener. One of three
 * constructors starts it: the first creates and enters a fresh place, the second enters the place
 * named by a known MeetingInfo, and the third holds an Invitation until acceptInvitation or
 * declineInvitation is called. Place, section, member, login and names callbacks update the shared
 * participant table, the optional transcript and the enabled state, then pass each change on to
 * every listener. Invitations asked for before the place is entered are queued and sent from
 * entered. A numeric service list in member attribute 9002 can hand the chat over to a
 * MeetingHandler.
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
 * Acts as its own listener for place, section, member message, login, inviter and names events, so
 * every callback lands here and works on the fields below; each constructor that creates a place,
 * and acceptInvitation, registers it on that place.
 */
public class PlacesModelImpl
  implements ConfModel, PlaceListener, SectionListener, MyMsgListener,
             LoginListener, InviterListener, NamesServiceListener
{
  /** This class is responsible for maintaining data and processing requests
      to and from the System layer.
      This model is specific to the Places system.
      */

  //Conference data
  private STSession           m_session;
  /**
   * Source of the logged-in user instance; this object listens to it for login and logout.
   */
  private CommunityService    m_commService;
  private PlacesService       m_placesService;
  /**
   * Looked up only by the new-conference constructor; in the other two it stays null, which turns
   * off nickname and delimiter lookup in usersEntered.
   */
  private NamesService        m_namesService;
  /**
   * Null until a place is created, and set back to null by enterFailed, by left when not
   * reconnecting, and by closeChat.
   */
  private Place               m_place;
  /**
   * Describes the conference that invitations carry; entered fills in its server name.
   */
  private MeetingInfo         m_confInfo;
  /**
   * Users queued by inviteToConference while m_confCreated is false; entered sends them with
   * m_inviteText and then clears the queue.
   */
  private Vector              m_peopleToInvite;
  /**
   * Auto-invitees queued the same way; entered invites them one by one and clears the queue.
   */
  private Vector              m_peopleToAutoInvite;
  private String              m_inviteText;
  /**
   * Current participants, keyed by STLoginId with the STUser as value; usersEntered fills it,
   * userLeft removes entries, and those methods and getPeople hold this object's lock while using
   * it.
   */
  private Hashtable           m_peopleList;
  /**
   * Refreshed on each login that isn't a reconnect, so textReceived can tell the user's own
   * messages apart.
   */
  private STUserInstance      m_myUserInstance;
  private Vector              m_Listeners;
  /**
   * Transcript store; stays null unless save-transcript mode is on, and then the transcript
   * methods do nothing or return an empty array.
   */
  private Vector              m_messagesList;
  private boolean             m_isEncrypted;
  /**
   * True only between the invitation constructor and acceptInvitation or declineInvitation, which
   * both assert it.
   */
  private boolean             m_inInvitation;
  /**
   * Decides whether invitations go out now or are queued; set true by entered or by the
   * constructor that joins an existing MeetingInfo.
   */
  private boolean             m_confCreated;
  /**
   * Mirrors the last value passed to enableSendMessage.
   */
  private boolean             m_isViewEnabled;
  /**
   * Set by upgradeToMeeting and not cleared anywhere here, so only the first upgrade request is
   * acted on.
   */
  private boolean             m_inUpgrade;
  private InvitationManager   m_inviteManager;
  private ServerWatcher       m_serverWatcher;
  private Invitation          m_invitation;
  /**
   * Taken from the logout event; while it is true, left keeps m_place so that loggedIn can
   * re-enter it.
   */
  private boolean             m_isReconnecting;
  /**
   * Set when isMeetingEnabled is asked before the place is entered; entered then pushes the
   * server's tools to the listeners.
   */
  private boolean             m_waitingForTools;
  private Logger              m_logger;

  private static final int RESPONSE_STARTED_DATA_TYPE = 1;


  /**
   * Starts a new conference: the given users are queued until the place is entered, and the place
   * is created under a generated unique name with confName as its display name, then entered with
   * an empty password.
   */
  public PlacesModelImpl(STSession session, String confName, EncLevel encLevel,
                         STUser[] invitedUsers, String inviteText)
  {
    m_peopleToInvite = new Vector();
    m_peopleToAutoInvite = new Vector();
    m_peopleList = new Hashtable();
    m_Listeners = new Vector();
    m_myUserInstance = null;
    m_isViewEnabled = true;
    m_isReconnecting = false;
    m_waitingForTools = false;
    m_logger = Logger.getLogger("com.pelrara.sametime.chatui.conf");

    m_session = session;
    // Encryption counts as on when encLevel is not lower than ENC_LEVEL_ALL.
    m_isEncrypted = !(encLevel.isLower(EncLevel.ENC_LEVEL_ALL));
    m_placesService = (PlacesService) session.getCompApi("com.pelrara.sametime.places.PlacesComp");
    m_commService = (CommunityService) session.getCompApi("com.pelrara.sametime.community.STBase");
    m_myUserInstance = m_commService.getLogin().getMyUserInstance();
    m_commService.addLoginListener(this);
    m_namesService = (NamesService) session.getCompApi("com.pelrara.sametime.names.NamesComp");
    if (m_namesService != null)
      m_namesService.addNamesServiceListener(this);
    ChatUIComp chatUIComp =        ( ChatUIComp ) session.getCompApi("com.pelrara.sametime.chatui.ChatUIComp");
    m_inviteManager = chatUIComp.getInvitationManager();
    m_serverWatcher = chatUIComp.getServerWatcher();
    addToInvitation(invitedUsers);
    m_inviteText = inviteText;
    m_confCreated = false;

    // The generated name becomes both the place name and the MeetingInfo place name, so invitees
    // enter this same place.
    String placeTitle = createUniqueName();
    m_place = m_placesService.createPlace(placeTitle,
                                          confName,
                                          encLevel,
                                          0,
                                          (short) 2);
    // Registered before enter, so the outcome of entering reaches entered or enterFailed.
    m_place.addPlaceListener(this);
    m_place.enter("", (short) 0, true);

    m_confInfo = new MeetingInfo(MeetingTypes.ST_CHAT_MEETING, confName,
                                 encLevel, placeTitle, "", "", chatUIComp.getSSLPort(), chatUIComp.getMeetingURL() );

    // Transcript storage exists only in save-transcript mode; 50 is only the Vector's initial
    // capacity.
    if(chatUIComp.getSaveTranscriptMode() == true)
      m_messagesList = new Vector(50);
  }


  /**
   * Appends the current time in milliseconds to the user's login id; for example, login id u1 at
   * time 12345 gives u112345.
   */
  private String createUniqueName()
  {
    String prefix = m_myUserInstance.getLoginId().getId();
      long ll = System.currentTimeMillis();
      StringBuffer sb = new StringBuffer().append(prefix);
      String suffix = sb.append(ll).toString();
      return suffix;
  }


  /**
   * Joins an existing conference described by confInfo: m_confCreated starts true so invitations
   * go out at once, and the place is entered with the stored password.
   */
  public PlacesModelImpl(STSession session, MeetingInfo confInfo)
  {
    m_peopleToInvite = new Vector();
    m_peopleToAutoInvite = new Vector();
    m_peopleList = new Hashtable();
    m_Listeners = new Vector();
    m_myUserInstance = null;
    m_isViewEnabled = true;
    m_isReconnecting = false;
    m_waitingForTools = false;
    m_logger = Logger.getLogger("com.pelrara.sametime.chatui.conf");

    m_confInfo = confInfo;
    m_session = session;
    m_isEncrypted = !(m_confInfo.getEncLevel().isLower(EncLevel.ENC_LEVEL_ALL));
    m_placesService = (PlacesService) session.getCompApi("com.pelrara.sametime.places.PlacesComp");
    m_commService = (CommunityService) session.getCompApi("com.pelrara.sametime.community.STBase");
    m_myUserInstance = m_commService.getLogin().getMyUserInstance();
    m_commService.addLoginListener(this);
    ChatUIComp chatUIComp =        (ChatUIComp) session.getCompApi("com.pelrara.sametime.chatui.ChatUIComp");
    m_inviteManager = chatUIComp.getInvitationManager();
    m_serverWatcher = chatUIComp.getServerWatcher();
    m_confCreated = true;
    m_inInvitation = false;

    m_place = m_placesService.createPlace(m_confInfo.getPlaceName(),
                                          m_confInfo.getDisplayName(),
                                          m_confInfo.getEncLevel(),
                                          0,
                                          (short) 2);
    m_place.addPlaceListener(this);
    m_place.enter(m_confInfo.getPassword(),
                  (short) 1, true);

    if (chatUIComp.getSaveTranscriptMode() == true)
      m_messagesList = new Vector(50);
  }


  /**
   * Holds an incoming invitation without creating any place; nothing is entered until
   * acceptInvitation.
   */
  public PlacesModelImpl(STSession session, Invitation invitation)
  {
    m_peopleToInvite = new Vector();
    m_peopleToAutoInvite = new Vector();
    m_peopleList = new Hashtable();
    m_Listeners = new Vector();
    m_myUserInstance = null;
    m_isViewEnabled = true;
    m_isReconnecting = false;
    m_waitingForTools = false;
    m_logger = Logger.getLogger("com.pelrara.sametime.chatui.conf");

    m_invitation = invitation;
    m_confInfo = invitation.getMeetingInfo();

    m_session = session;
    m_isEncrypted = !(m_confInfo.getEncLevel().isLower(EncLevel.ENC_LEVEL_ALL));
    m_placesService = (PlacesService) session.getCompApi("com.pelrara.sametime.places.PlacesComp");
    m_commService = (CommunityService) session.getCompApi("com.pelrara.sametime.community.STBase");
    m_myUserInstance = m_commService.getLogin().getMyUserInstance();
    m_commService.addLoginListener(this);
    ChatUIComp chatUIComp =        (ChatUIComp) session.getCompApi("com.pelrara.sametime.chatui.ChatUIComp");
    m_inviteManager = chatUIComp.getInvitationManager();
    m_serverWatcher = chatUIComp.getServerWatcher();
    m_confCreated = false;
    m_inInvitation = true;

    if(chatUIComp.getSaveTranscriptMode() == true)
      m_messagesList = new Vector(50);
  }


  public void addConfModelListener(ConfModelListener listener)
  {
    m_Listeners.addElement(listener);
  }

  public void removeConfModelListener(ConfModelListener listener)
  {
    m_Listeners.removeElement(listener);
  }


  /**
   * Text goes to this user's own section of the place; it is dropped silently when there is no
   * place or no section yet.
   */
  public void sendMessage(String message)
  {
    if (m_place != null)
    {
      Section section = m_place.getMySection();
      if (section != null)
        section.sendText(message);
    }
  }

  /**
   * Sets extended attribute 8 on this user's own place member; sendResponseCleared removes the
   * same key.
   */
  public void sendResponseStarted()
  {
    if (m_place != null)
    {
      STExtendedAttribute sTExtendedAttribute = new STExtendedAttribute(8);
      m_place.getMyselfInPlace().changeAttribute(sTExtendedAttribute);
    }
  }

  /**
   * Checks for the member first, so calling this with no place or before entry does nothing.
   */
  public void sendResponseCleared()
  {
    if (m_place != null && m_place.getMyselfInPlace() != null)
      m_place.getMyselfInPlace().removeAttribute(8);
  }


  /**
   * Once the conference exists, users already in the participant table are removed and the rest
   * are invited through a new Inviter that reports back to this object; before that, they are
   * queued for entered.
   */
  public synchronized void inviteToConference(STUser[] users,
                                              String inviteText)
  {
    if (m_confCreated)
    {
      users = removeParticipants(users);
      Inviter inviter = m_inviteManager.createInviter();
      inviter.setListener(this);
      inviter.invite(m_confInfo, inviteText, users, false, false);
    }
    else
      addToInvitation(users);
  }

  /**
   * Each auto-invite gets its own Inviter, with empty text and both invite flags true; before the
   * place is entered, the user is queued instead.
   */
  public synchronized void autoInviteToConference(STUser invitee)
  {
    if (m_confCreated)
    {
      Inviter inviter = m_inviteManager.createInviter();
      inviter.setListener(this);
      STUser[] users = new STUser[1];
      users[0] = invitee;
      inviter.invite(m_confInfo, "", users, true, true);
    }
    else
      m_peopleToAutoInvite.addElement(invitee);
  }


  /**
   * Detaches from names, login and place events before closing the place, then asks every listener
   * to hide.
   */
  public void closeChat()
  {
    if (null != m_namesService)
      m_namesService.removeNamesServiceListener(this);
    if (null != m_commService)
      m_commService.removeLoginListener(this);
    if (m_place != null)
    {
      m_place.removePlaceListener(this);
      m_place.close();
      m_place = null;
    }

    requestShowView(false);
  }


  public MeetingInfo getConfInfo()
  {
    return m_confInfo;
  }


  public Place getPlace()
  {
    return m_place;
  }


  public STSession getSession()
  {
    return m_session;
  }


  /**
   * Copies the table's values into an array sized to the table; the lock keeps usersEntered and
   * userLeft from changing the size during the copy.
   */
  public synchronized STUser[] getPeople()
  {
    /** Note that the list of users returned is not ordered
       */

    STUser[] result = new STUser[m_peopleList.size()];
    Enumeration elms = m_peopleList.elements();
    int i = 0;
    while(elms.hasMoreElements())
    {
      STUser stUser = (STUser) elms.nextElement();
      result[i] = stUser;
      i++;
    }

    return result;
  }


  public boolean isEncrypted()
  {
    return m_isEncrypted;
  }


  /**
   * Returns a copy made under the list's lock, so later messages don't change the returned array;
   * without transcript mode the result is an empty array, not null.
   */
  public ChatMessage[] getChatTranscript()
  {
    ChatMessage[] chatTranscript = null;

    if(null != m_messagesList)
    {
      synchronized(m_messagesList)
      {
        chatTranscript = new ChatMessage[m_messagesList.size()];
        m_messagesList.copyInto(chatTranscript);
      }
    }
    else
    {
      chatTranscript = new ChatMessage[0];
    }
    return chatTranscript;
  }


  /**
   * Each capability check reads ServerAttributes from the ServerWatcher for the place's server,
   * and answers false when not in the place or when the watcher holds no attributes for that
   * server.
   */
  public boolean isAudioEnabled()
  {
    boolean isAudioEnabled = false;
    if ((m_place != null) && m_place.isInPlace())
    {
      STServer server = m_place.getServer();
      ServerAttributes sa = m_serverWatcher.getServerAttributes(server);
      if (sa != null)
        isAudioEnabled = sa.isAudioEnabled();
    }

    return isAudioEnabled;
  }


  public boolean isAudioBridgeEnabled()
  {
    boolean isAudioBridgeEnabled = false;
    if ((m_place != null) && m_place.isInPlace())
    {
      STServer server = m_place.getServer();
      ServerAttributes sa = m_serverWatcher.getServerAttributes(server);
      if (sa != null)
        isAudioBridgeEnabled = sa.isAudioBridgeEnabled();
    }

    return isAudioBridgeEnabled;
  }


  public boolean isVideoEnabled()
  {
    boolean isVideoEnabled = false;
    if ((m_place != null) && m_place.isInPlace())
    {
      STServer server = m_place.getServer();
      ServerAttributes sa = m_serverWatcher.getServerAttributes(server);
      if (sa != null)
        isVideoEnabled = sa.isVideoEnabled();
    }

    return isVideoEnabled;
  }


  /**
   * Unlike the other checks, asking this before the place is entered sets m_waitingForTools, so
   * entered later calls toolsEnabled with the server's attributes.
   */
  public boolean isMeetingEnabled()
  {
    boolean isMeetingEnabled = false;
    if ((m_place != null) && m_place.isInPlace())
    {
      STServer server = m_place.getServer();
      ServerAttributes sa = m_serverWatcher.getServerAttributes(server);
      if (sa != null)
        isMeetingEnabled = sa.isMeetingEnabled();
    } else
      m_waitingForTools = true;

    return isMeetingEnabled;
  }


  public boolean isViewEnabled()
  {
    return m_isViewEnabled;
  }


  /**
   * Appends the messages in order under the list's lock; does nothing when transcript mode is off.
   */
  public void addToTranscript(ChatMessage[] messages)
  {
    if(null != m_messagesList)
    {
      synchronized(m_messagesList)
      {
        for(int i=0; i < messages.length; i++)
        {
          m_messagesList.addElement(messages[i]);
        }
      }
    }
  }


  /**
   * Accepts the stored invitation, then creates and enters the invited place the same way the
   * joining constructor does, and shows the view right away.
   */
  public void acceptInvitation()
  {
    Debug.stAssert(m_inInvitation);
    m_invitation.accept();

    m_place = m_placesService.createPlace(m_confInfo.getPlaceName(),
                                          m_confInfo.getDisplayName(),
                                          m_confInfo.getEncLevel(),
                                          0,
                                          (short) 2 );
    m_place.addPlaceListener(this);
    m_place.enter( m_confInfo.getPassword(),
                   (short) 1, true);
    requestShowView(true);
    m_inInvitation = false;
  }


  public void declineInvitation()
  {
    Debug.stAssert(m_inInvitation);
    m_invitation.decline(0);
    m_inInvitation = false;
  }


  /**
   * This and the other notify methods walk the listener Vector's enumeration and call the same
   * callback on each listener in the order they were added.
   */
  public void requestShowView(boolean show)
  {
    Enumeration enumeration = m_Listeners.elements();
    while (enumeration.hasMoreElements())
    {
      ConfModelListener listener = (ConfModelListener) enumeration.nextElement();
      listener.setVisible(show);
    }
  }

  public void requestToFront()
  {
    Enumeration enumeration = m_Listeners.elements();
    while (enumeration.hasMoreElements())
    {
      ConfModelListener listener = (ConfModelListener) enumeration.nextElement();
      listener.toFront();
    }
  }


  private void notifySwitchToMeeting(MeetingInfo info)
  {
    Enumeration enumeration = m_Listeners.elements();
    while (enumeration.hasMoreElements())
    {
      ConfModelListener listener = (ConfModelListener) enumeration.nextElement();
      listener.switchToMeeting(info);
    }
  }

  /**
   * Inviter callback; passes the declined user and reason code unchanged to every listener.
   */
  public void invitationDeclined(Inviter  inviter, STUser invitedUser, int reason)
  {
    Enumeration enumeration = m_Listeners.elements();
    while (enumeration.hasMoreElements())
    {
      ConfModelListener listener = (ConfModelListener) enumeration.nextElement();
      listener.invitationDeclined(invitedUser, reason);
    }
  }

  /**
   * For an invitee on an old client, the invitation is resent through the place itself, keeping
   * the inviter's text and auto-invite flag.
   */
  public void invitationToOldClient(Inviter inviter, STUser invitedUser)
  {
    m_place.invite15User(invitedUser, inviter.getInviteText(), inviter.getAutoInvite());
  }


  /**
   * After a reconnect, the kept place is re-entered and sending is turned back on. Otherwise the
   * chat is closed if the newly logged-in user's id differs from the stored one, and the stored
   * user instance is refreshed.
   */
  public void loggedIn(LoginEvent e)
  {
    if (m_isReconnecting)
    {
      m_place.enter();
      enableSendMessage(true);
      m_isReconnecting = false;
    }
    else
    {
      STId id = m_myUserInstance.getId();
      STId id2 = m_commService.getLogin().getMyUserInstance().getId();
      if (!id2.equals(id))
        closeChat();
      m_myUserInstance = m_commService.getLogin().getMyUserInstance();
    }
  }

  /**
   * Sending is disabled on every logout; the reconnect flag decides what left and loggedIn do
   * next.
   */
  public void loggedOut(LoginEvent e)
  {
    m_isReconnecting = e.isReconnecting();
    enableSendMessage(false);
  }


  /**
   * Besides notifying listeners, records the state so that isViewEnabled can report it.
   */
  protected void enableSendMessage(boolean enable)
  {
    m_isViewEnabled = enable;
    Enumeration enumeration = m_Listeners.elements();
    while (enumeration.hasMoreElements())
    {
      ConfModelListener listener = (ConfModelListener) enumeration.nextElement();
      listener.enableSendMessage(enable);
    }
  }

  protected void sendFailed(int reason)
  {
    Enumeration enumeration = m_Listeners.elements();
    while (enumeration.hasMoreElements())
    {
      ConfModelListener listener = (ConfModelListener) enumeration.nextElement();
      listener.sendFailed(reason);
    }
  }

  protected void toolsEnabled(ServerAttributes sa)
  {
    Enumeration enumeration = m_Listeners.elements();
    while (enumeration.hasMoreElements())
    {
      ConfModelListener listener = (ConfModelListener) enumeration.nextElement();
      listener.toolsEnabled(sa);
    }
  }

  protected void encryptionModeChanged(boolean isEncrypted)
  {
    Enumeration enumeration = m_Listeners.elements();
    while (enumeration.hasMoreElements())
    {
      ConfModelListener listener = (ConfModelListener) enumeration.nextElement();
      listener.encryptionModeChanged(isEncrypted);
    }
  }


  /**
   * Queues users for entered; the array must not be null.
   */
  protected void addToInvitation(STUser[] users)
  {
    for (int i = 0; i < users.length; i++)
      m_peopleToInvite.addElement(users[i]);
  }

  /**
   * Runs once the place is entered: starts listening to this user's section, registers the server
   * with the watcher and records its name, adds activity 37126, shows and enables the view, and
   * then flushes queued invitations.
   */
  public void entered(PlaceEvent e)
  {
    Place place = e.getPlace();
    Section section = place.getMySection();
    section.addSectionListener(this);

    STServer server = place.getServer();
    m_serverWatcher.addServer(server);
    m_confInfo.setServerName(server.getName());

    place.addActivity(37126, null);
    requestShowView(true);
    enableSendMessage(true);

    // m_confCreated is set before the flush so that inviteToConference and autoInviteToConference
    // send at once; if it were still false, the auto-invite loop would keep appending to the
    // Vector it walks, and queued users would be re-queued and then wiped by removeAllElements.
    synchronized(this)
    {
      m_confCreated = true;
      if (!m_peopleToInvite.isEmpty())
      {
        STUser[] invitedUsers = new STUser[m_peopleToInvite.size()];
        for (int i = 0; i < invitedUsers.length; i++)
          invitedUsers[i] = (STUser)m_peopleToInvite.elementAt(i);
        inviteToConference(invitedUsers, m_inviteText);
        m_peopleToInvite.removeAllElements();
      }
      if (!m_peopleToAutoInvite.isEmpty())
      {
        for (int i = 0; i < m_peopleToAutoInvite.size(); i++)
          autoInviteToConference((STUser)m_peopleToAutoInvite.elementAt(i));
        m_peopleToAutoInvite.removeAllElements();
      }
    }

    // Listening for incoming text starts only after the invite flush, through this user's own
    // place member.
    place.getMyselfInPlace().addMyMsgListener(this);

    // Answers an isMeetingEnabled call that came before the place was entered.
    if (m_waitingForTools)
    {
      toolsEnabled(m_serverWatcher.getServerAttributes(server));
      m_waitingForTools = false;
    }
  }


  /**
   * The place is dropped, so sendMessage and the capability checks stop using it; the failure
   * reason goes to listeners.
   */
  public void enterFailed(PlaceEvent e)
  {
    m_place = null;
    sendFailed(e.getReason());
    enableSendMessage(false);
  }

  /**
   * On a reconnecting logout the place is kept for loggedIn to re-enter; otherwise it is released,
   * and a nonzero reason is reported as a send failure while reason 0 is passed over.
   */
  public void left(PlaceEvent e)
  {
    if (!m_isReconnecting)
    {
      m_place.removePlaceListener(this);
      m_place = null;
      int reason = e.getReason();
      if (reason != 0)
        sendFailed(reason);
    }

    enableSendMessage(false);
  }


  /**
   * This and the other empty handlers satisfy the listener interfaces; these events need no action
   * here.
   */
  public void activityAdded(PlaceEvent e)
  {
  }

  public void addActivityFailed(PlaceEvent e)
  {
  }

  /**
   * A failed old-client invitation is reported to listeners as a decline, with the event's user
   * and reason.
   */
  public void invite15UserFailed(PlaceEvent e) {
      Enumeration enumeration = m_Listeners.elements();
      while (enumeration.hasMoreElements()) {
          ConfModelListener listener =
              (ConfModelListener) enumeration.nextElement();
          listener.invitationDeclined(e.getUser(), e.getReason());
      }
  }

  public void sectionAdded(PlaceEvent e)
  {
  }

  public void sectionRemoved(PlaceEvent e)
  {
  }

  public void activityRemoved(PlaceEvent e)
  {
  }


  public void addAllowedUsersFailed(PlaceEvent e)
  {
  }


  public void removeAllowedUsersFailed(PlaceEvent e)
  {
  }


  /**
   * Each entering user gets a nickname and delimiter from the names service when there is one, is
   * stored under its login id (replacing any entry with that id), and is announced to every
   * listener before the next user is handled.
   */
  public synchronized void usersEntered(SectionEvent e)
  {
    UserInPlace[] users = e.getUsers();

    for (int i = 0; i < users.length; i++)
    {
      STLoginId stLoginId = users[i].getLoginId();
      STUser stUser = users[i];
      if(null != m_namesService)
      {
        stUser.setNickName(m_namesService.getNickname(stUser));
        stUser.setNameDelimiter(m_namesService.getNameDelimiter());
      }
      m_peopleList.put(stLoginId, stUser);

      Enumeration enumeration = m_Listeners.elements();
      while (enumeration.hasMoreElements())
      {
        ConfModelListener listener = (ConfModelListener) enumeration.nextElement();
        listener.userEntered(stUser);
      }
    }
  }


  /**
   * Removes the user by login id and asserts it was present; listeners are told even when it
   * wasn't.
   */
  public synchronized void userLeft(SectionEvent e)
  {
    UserInPlace user = e.getUser();
    boolean ok = (m_peopleList.remove(user.getLoginId()) != null);
    Debug.stAssert(ok);

    Enumeration enumeration = m_Listeners.elements();
    while (enumeration.hasMoreElements())
    {
      ConfModelListener listener = (ConfModelListener) enumeration.nextElement();
      listener.userLeft(user);
    }
  }


  /**
   * Only messages from UserInPlace senders are handled. The author is looked up in the participant
   * table, so it is null when the sender's login id isn't stored there, and the message is flagged
   * as the user's own when that id matches the current user's.
   */
  public void textReceived(MyselfEvent evt)
  {
    PlaceMember sender = evt.getSender();
    if (sender instanceof UserInPlace)
    {
      STLoginId stLoginId = ( (UserInPlace) sender).getLoginId();
      STUser author = (STUser) m_peopleList.get(stLoginId);
      boolean isMine = stLoginId.equals( m_myUserInstance.getLoginId());
      ChatMessage message = new ChatMessage(author, evt.getText(), isMine);

      Enumeration enumeration = m_Listeners.elements();

      // The message is stored before listeners are told, so a transcript read from inside a
      // listener already includes it.
      if(null != m_messagesList)
        m_messagesList.addElement(message);

      while (enumeration.hasMoreElements())
      {
        ConfModelListener listener = (ConfModelListener) enumeration.nextElement();
        listener.messageReceived(message);
      }
    }
  }


  public void dataReceived(MyselfEvent evt)
  {
  }


  /**
   * Iterates a shallow clone so the walk isn't disturbed by concurrent changes to the table; the
   * STUser objects are shared, so setting the nickname updates the stored entry. Only the first
   * user with a matching id is changed.
   */
  public void nameChanged(NamesEvent evt)
  {
    Hashtable temp = (Hashtable) m_peopleList.clone();
    Enumeration elms = temp.elements();
    while(elms.hasMoreElements())
    {
      STUser user = (STUser) elms.nextElement();
      if(user.getId().equals(evt.getUser().getId()))
      {
        user.setNickName(evt.getUser().getNickName());
        break;
      }
    }

  }


  /**
   * Applies the new delimiter to every stored user, again through a shallow clone of the table.
   */
  public void nameDelimiterChanged(NamesEvent evt)
  {
    Hashtable temp = (Hashtable) m_peopleList.clone();
    Enumeration elms = temp.elements();
    while(elms.hasMoreElements())
    {
      STUser user = (STUser) elms.nextElement();
      user.setNameDelimiter(evt.getNameDelimiter());
    }
  }


  /**
   * Attribute 9002 carries a comma-separated list of integers; for example, "2,5" becomes [2, 5]
   * and is passed to upgradeToMeeting. A token that isn't an integer, such as " 5" with a leading
   * space, aborts the whole upgrade.
   */
  public void attributeChanged(PlaceMemberEvent evt)
  {
    if(evt.getAttributeKey() == 9002 && !m_inUpgrade)
    {
      Vector vec = new Vector();
      String chunk;
      String extAttr = evt.getAttribute().getString();
      StringTokenizer st = new StringTokenizer(extAttr, ",");
      while(st.hasMoreTokens())
      {
        chunk = st.nextToken();
        int code;
        try
        {
          code = Integer.parseInt(chunk);
        }
        catch (NumberFormatException e)
        {
          e.printStackTrace();
          return;
        }
        vec.addElement(new Integer(code));
      }

      upgradeToMeeting(vec, false);
    }
  }

  /**
   * Marks the upgrade as started before checking the type, so later 9002 changes are ignored even
   * when the list maps to a plain chat, which returns without further action. Otherwise a copy of
   * the conference info with the new type, the current place and a transcript snapshot go to a new
   * MeetingHandler, sending is disabled, and listeners are told to switch.
   */
  public void upgradeToMeeting(Vector serv, boolean inUpgradeInvitation)
  {
    m_inUpgrade = true;

    MeetingTypes mType = ChatConstants.getMeetingType(serv);

    if (mType.equals(MeetingTypes.ST_CHAT_MEETING))
    {
      if(m_logger.isLoggable(Level.FINER))
        m_logger.logp(Level.FINER, getClass().getName(), "upgradeToMeeting", "MODEL: UPGRADE TO CONFERENCE?");
      return;
    }

    MeetingInfo meetingInfo =
        new MeetingInfo(mType, m_confInfo.getDisplayName(),
                        m_confInfo.getEncLevel(), m_confInfo.getPlaceName(),
                        m_confInfo.getPassword(),
                        m_confInfo.getServerName(),
                        m_confInfo.getSSLPort(), m_confInfo.getURL());
    new MeetingHandler(meetingInfo, m_session, m_place, getChatTranscript(), serv, inUpgradeInvitation);
    enableSendMessage(false);
    notifySwitchToMeeting(meetingInfo);
  }


  /**
   * Hashtable.contains tests values, so each user is compared by equals against the stored STUser
   * participants, not against the login-id keys. The result keeps the input order; for example,
   * [a, b, c] with b present gives [a, c].
   */
  private STUser[] removeParticipants(STUser[] users)
  {
    Vector clean = new Vector();
    for (int i = 0; i < users.length; i++)
    {
      if (!m_peopleList.contains(users[i]))
        clean.addElement(users[i]);
    }

    STUser[] result = new STUser[clean.size()];
    clean.copyInto(result);
    return result;
  }


  /**
   * Unlike the protected sendFailed(int), this PlaceMemberEvent handler does nothing.
   */
  public void sendFailed(PlaceMemberEvent evt)
  {
  }

  public void attributeRemoved(PlaceMemberEvent evt)
  {
  }

  public void changeAttributeFailed(PlaceMemberEvent evt)
  {
  }

  public void removeAttributeFailed(PlaceMemberEvent evt)
  {
  }

  public void addAllowedUsersFailed(SectionEvent evt)
  {
  }

  public void removeAllowedUsersFailed(SectionEvent evt)
  {
  }

  public void queryAttrContentFailed(PlaceMemberEvent evt)
  {
  }

}
