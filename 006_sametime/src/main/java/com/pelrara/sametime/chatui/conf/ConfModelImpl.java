/*
 * Keeps the client-side state of one multi-user chat. It creates or enters a place through the
 * places service and tracks the members of its section in usersById, keyed by login id. It passes
 * each event on to every registered ConfModelListener: messages, arrivals and departures, send
 * enabling, visibility, declines and a switch to a meeting. Invitations asked for before the
 * entered callback are queued and sent from entered, guarded by readyToInvite under the object
 * lock. A reconnecting logout keeps the place and re-enters it on the next login, while a login as
 * a different user closes the chat. A member attribute with key 9002 upgrades the chat to a
 * meeting through MeetingHandler.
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
    private MeetingInfo meetingInfo;
    private Place place;
    private CommunityService communityService;
    private NamesService namesService;
    private PlacesService placesService;
    private STSession session;
    /**
     * Members currently in the section, keyed by login id: usersEntered fills it, userLeft empties
     * it, and getPeople and the names callbacks read it.
     */
    private Hashtable usersById;
    private STUserInstance myUserInstance;
    /**
     * ConfModelListener objects, notified in the order they were added; addElement does no
     * duplicate check, so a listener added twice gets every event twice.
     */
    private Vector listeners;
    /**
     * True when the encryption level is not lower than ENC_LEVEL_ALL; fixed at construction.
     */
    private boolean encrypted;
    /**
     * True only between the invitation constructor and acceptInvitation or declineInvitation,
     * which both assert it.
     */
    private boolean invitationPending;
    private Invitation invitation;
    /**
     * While false, inviteToConference and autoInviteToConference queue users instead of sending;
     * entered sets it to true and flushes both queues.
     */
    private boolean readyToInvite;
    private Vector inviteQueue = new Vector();
    /**
     * Text used when entered flushes inviteQueue; only the new-chat constructor sets it.
     */
    private String inviteText;
    private Vector autoInviteQueue;
    /**
     * Stays null unless the chat UI component is in save-transcript mode, in which case every
     * received message and every addToTranscript call is appended.
     */
    private Vector transcript;
    private InvitationManager invitationManager;
    private ServerWatcher serverWatcher;
    /**
     * The last value given to setSendEnabled, returned by isViewEnabled.
     */
    private boolean viewEnabled;
    /**
     * Set once upgradeToMeeting gets past the plain-chat check; from then on attributeChanged
     * ignores further 9002 attributes.
     */
    private boolean upgradeInProgress;
    /**
     * Copied from the last logout event; left and loggedIn both branch on it.
     */
    private boolean reconnecting;
    /**
     * Set when isMeetingEnabled is asked before the place is entered, so that entered later pushes
     * the server attributes to listeners through toolsEnabled.
     */
    private boolean pendingServerAttributes;

    /**
     * Builds a place name from the login id followed by the current time in milliseconds, so id
     * user1 at 12345 gives user112345; two calls by the same login in the same millisecond give
     * the same name.
     */
    private String generatePlaceName()
    {
        String loginId = myUserInstance.getLoginId().getId();
        return (new StringBuffer()).append(loginId).append(System.currentTimeMillis()).toString();
    }

    /**
     * Forwards a failure reason to every listener's sendFailed; enterFailed and left use it.
     */
    protected void notifySendFailed(int reason)
    {
        Enumeration enumeration = listeners.elements();
        do
        {
            if (!enumeration.hasMoreElements())
                break;
            ConfModelListener listener = (ConfModelListener)enumeration.nextElement();
            listener.sendFailed(reason);
        } while (true);
    }

    public void dataReceived(MyselfEvent myselfevent)
    {
    }

    /**
     * Only senders that are UserInPlace are handled; other place members are dropped. The sender
     * is looked up by login id, so the ChatMessage carries null if that user is not in usersById.
     * The boolean marks the message as one's own when the sender's login id equals this client's.
     */
    public void textReceived(MyselfEvent myselfevent)
    {
        PlaceMember placemember = myselfevent.getSender();
        if (!(placemember instanceof UserInPlace))
            return;
        UserInPlace userinplace = (UserInPlace)placemember;
        STId stid = userinplace.getLoginId();
        STUser stuser = (STUser)usersById.get(stid);
        boolean flag = stid.equals(myUserInstance.getLoginId());
        ChatMessage chatmessage = new ChatMessage(stuser, myselfevent.getText(), flag);
        Enumeration enumeration = listeners.elements();
        // The message goes into the transcript before listeners see it, so a listener reading
        // getChatTranscript already finds it.
        if (transcript != null)
            transcript.addElement(chatmessage);
        do
        {
            if (!enumeration.hasMoreElements())
                break;
            ConfModelListener listener = (ConfModelListener)enumeration.nextElement();
            listener.messageReceived(chatmessage);
        } while (true);
    }

    /**
     * For each arriving user, the nickname and name delimiter are first set from the names
     * service, then the user is stored by login id, replacing any earlier entry with that id, and
     * then every listener gets userEntered. Only the new-chat constructor sets namesService, so
     * users arriving in the other cases keep their own names.
     */
    public synchronized void usersEntered(SectionEvent sectionevent)
    {
        UserInPlace auserinplace[] = sectionevent.getUsers();
        for (int i = 0; i < auserinplace.length; i++)
        {
            STLoginId stloginid = auserinplace[i].getLoginId();
            STUser stuser = auserinplace[i];
            if (namesService != null)
            {
                String s = namesService.getNickname(stuser);
                stuser.setNickName(s);
                stuser.setNameDelimiter(namesService.getNameDelimiter());
            }
            usersById.put(stloginid, stuser);
            Enumeration enumeration = listeners.elements();
            do
            {
                if (!enumeration.hasMoreElements())
                    break;
                ConfModelListener listener = (ConfModelListener)enumeration.nextElement();
                listener.userEntered(stuser);
            } while (true);
        }

    }

    public void changeAttributeFailed(PlaceMemberEvent placememberevent)
    {
    }

    public void sendFailed(PlaceMemberEvent placememberevent)
    {
    }

    public void sectionRemoved(PlaceEvent placeevent)
    {
    }

    public void activityRemoved(PlaceEvent placeevent)
    {
    }

    /**
     * Dropping the place makes sendMessage and the capability checks do nothing until a new place
     * is entered; the reason goes to listeners before sending is disabled.
     */
    public void enterFailed(PlaceEvent placeevent)
    {
        place = null;
        notifySendFailed(placeevent.getReason());
        setSendEnabled(false);
    }

    /**
     * Returns false when there is no place, when the client is not in it, or when the watcher has
     * no attributes for the place's server; otherwise the server's audio flag.
     */
    public boolean isAudioEnabled()
    {
        if (place == null || !place.isInPlace())
            return false;
        ServerAttributes serverattributes = serverWatcher.getServerAttributes(place.getServer());
        if (serverattributes != null)
            return serverattributes.isAudioEnabled();
        else
            return false;
    }

    public void left(PlaceEvent placeevent)
    {
        // During a reconnect the place and its listener are kept so loggedIn can re-enter it.
        // Otherwise the place is dropped, and a reason of 0 counts as a normal leave that reports
        // no failure.
        if (!reconnecting)
        {
            place.removePlaceListener(this);
            place = null;
            int i = placeevent.getReason();
            if (i != 0)
                notifySendFailed(i);
        }
        // Sending is disabled in both cases, including a reconnect.
        setSendEnabled(false);
    }

    public MeetingInfo getConfInfo()
    {
        return meetingInfo;
    }

    /**
     * Builds the model for a received invitation without entering any place; the place is created
     * and entered only in acceptInvitation, so readyToInvite stays false until entered arrives.
     */
    public ConfModelImpl(STSession stsession, Invitation invitation1)
    {
        autoInviteQueue = new Vector();
        transcript = null;
        usersById = new Hashtable();
        myUserInstance = null;
        listeners = new Vector();
        encrypted = false;
        invitationPending = false;
        readyToInvite = true;
        viewEnabled = true;
        upgradeInProgress = false;
        reconnecting = false;
        pendingServerAttributes = false;
        invitation = invitation1;
        meetingInfo = invitation1.getMeetingInfo();
        session = stsession;
        encrypted = !meetingInfo.getEncLevel().isLower(EncLevel.ENC_LEVEL_ALL);
        placesService = (PlacesService)stsession.getCompApi("com.pelrara.sametime.places.PlacesComp");
        communityService = (CommunityService)stsession.getCompApi("com.pelrara.sametime.community.STBase");
        myUserInstance = communityService.getLogin().getMyUserInstance();
        communityService.addLoginListener(this);
        ChatUIComp chatuicomp = (ChatUIComp)stsession.getCompApi("com.pelrara.sametime.chatui.ChatUIComp");
        invitationManager = chatuicomp.getInvitationManager();
        serverWatcher = chatuicomp.getServerWatcher();
        readyToInvite = false;
        invitationPending = true;
        if (chatuicomp.getSaveTranscriptMode())
            transcript = new Vector(50);
    }

    /**
     * Joins an existing meeting at once with its password. readyToInvite is left true here, so
     * invitations made before entered arrives go out directly and are not queued.
     */
    public ConfModelImpl(STSession stsession, MeetingInfo meetinginfo)
    {
        autoInviteQueue = new Vector();
        transcript = null;
        usersById = new Hashtable();
        myUserInstance = null;
        listeners = new Vector();
        encrypted = false;
        invitationPending = false;
        readyToInvite = true;
        viewEnabled = true;
        upgradeInProgress = false;
        reconnecting = false;
        pendingServerAttributes = false;
        meetingInfo = meetinginfo;
        session = stsession;
        encrypted = !meetingInfo.getEncLevel().isLower(EncLevel.ENC_LEVEL_ALL);
        placesService = (PlacesService)stsession.getCompApi("com.pelrara.sametime.places.PlacesComp");
        communityService = (CommunityService)stsession.getCompApi("com.pelrara.sametime.community.STBase");
        myUserInstance = communityService.getLogin().getMyUserInstance();
        communityService.addLoginListener(this);
        ChatUIComp chatuicomp = (ChatUIComp)stsession.getCompApi("com.pelrara.sametime.chatui.ChatUIComp");
        invitationManager = chatuicomp.getInvitationManager();
        serverWatcher = chatuicomp.getServerWatcher();
        readyToInvite = true;
        invitationPending = false;
        place = placesService.createPlace(meetingInfo.getPlaceName(), meetingInfo.getDisplayName(), meetingInfo.getEncLevel(), 0, (short)2);
        place.addPlaceListener(this);
        place.enter(meetingInfo.getPassword(), (short)1, true);
        if (chatuicomp.getSaveTranscriptMode())
            transcript = new Vector(50);
    }

    /**
     * Sets extended attribute 8 on this client's own member in the place; sendResponseCleared
     * removes the same key. Does nothing while there is no place or no own member.
     */
    public void sendResponseStarted()
    {
        if (place != null && place.getMyselfInPlace() != null)
        {
            STExtendedAttribute stextendedattribute = new STExtendedAttribute(8);
            place.getMyselfInPlace().changeAttribute(stextendedattribute);
        }
    }

    /**
     * Starts a new chat: s is the display name, s1 the invitation text, and astuser the users to
     * invite. The names service listener is registered only here. The invitees are queued before
     * the place exists and stay queued because readyToInvite is false until entered. The place
     * gets a generated name and is entered with an empty password. The MeetingInfo is built
     * afterwards with that name and an empty password and server name; entered fills in the server
     * name.
     */
    public ConfModelImpl(STSession stsession, String s, EncLevel enclevel, STUser astuser[], String s1)
    {
        autoInviteQueue = new Vector();
        usersById = new Hashtable();
        myUserInstance = null;
        listeners = new Vector();
        encrypted = false;
        invitationPending = false;
        readyToInvite = true;
        viewEnabled = true;
        upgradeInProgress = false;
        reconnecting = false;
        pendingServerAttributes = false;
        session = stsession;
        encrypted = !enclevel.isLower(EncLevel.ENC_LEVEL_ALL);
        placesService = (PlacesService)stsession.getCompApi("com.pelrara.sametime.places.PlacesComp");
        communityService = (CommunityService)stsession.getCompApi("com.pelrara.sametime.community.STBase");
        myUserInstance = communityService.getLogin().getMyUserInstance();
        communityService.addLoginListener(this);
        namesService = (NamesService)stsession.getCompApi("com.pelrara.sametime.names.NamesComp");
        if (namesService != null)
            namesService.addNamesServiceListener(this);
        ChatUIComp chatuicomp = (ChatUIComp)stsession.getCompApi("com.pelrara.sametime.chatui.ChatUIComp");
        invitationManager = chatuicomp.getInvitationManager();
        serverWatcher = chatuicomp.getServerWatcher();
        queueInvites(astuser);
        inviteText = s1;
        readyToInvite = false;
        String s2 = generatePlaceName();
        place = placesService.createPlace(s2, s, enclevel, 0, (short)2);
        place.addPlaceListener(this);
        place.enter("", (short)0, true);
        meetingInfo = new MeetingInfo(MeetingTypes.ST_CHAT_MEETING, s, enclevel, s2, "", "", chatuicomp.getSSLPort(), chatuicomp.getMeetingURL());
        if (chatuicomp.getSaveTranscriptMode())
            transcript = new Vector(50);
    }

    /**
     * Appends every user with no duplicate check, so a user queued twice is passed twice to the
     * later invite.
     */
    protected void queueInvites(STUser astuser[])
    {
        for (int i = 0; i < astuser.length; i++)
            inviteQueue.addElement(astuser[i]);

    }

    /**
     * Walks a clone of the table, so members arriving or leaving meanwhile do not disturb the
     * enumeration. The clone is shallow, so the delimiter is set on the same user objects that the
     * table holds.
     */
    public void nameDelimiterChanged(NamesEvent namesevent)
    {
        Enumeration enumeration = ((Hashtable)usersById.clone()).elements();
        do
        {
            if (!enumeration.hasMoreElements())
                break;
            STUser stuser = (STUser)enumeration.nextElement();
            stuser.setNameDelimiter(namesevent.getNameDelimiter());
        } while (true);
    }

    /**
     * Hashtable.contains tests values, not keys, so this keeps only the users not equal to a
     * stored member. For example, inviting A and B while B is present gives [A]; empty input gives
     * an empty array.
     */
    private STUser[] filterNewUsers(STUser astuser[])
    {
        Vector vector = new Vector();
        for (int i = 0; i < astuser.length; i++)
            if (!usersById.contains(astuser[i]))
                vector.addElement(astuser[i]);

        STUser astuser1[] = new STUser[vector.size()];
        vector.copyInto(astuser1);
        return astuser1;
    }

    /**
     * Records the flag in viewEnabled, then tells every listener whether sending is allowed.
     */
    protected void setSendEnabled(boolean flag)
    {
        viewEnabled = flag;
        Enumeration enumeration = listeners.elements();
        do
        {
            if (!enumeration.hasMoreElements())
                break;
            ConfModelListener listener = (ConfModelListener)enumeration.nextElement();
            listener.enableSendMessage(flag);
        } while (true);
    }

    protected void notifyToolsEnabled(ServerAttributes serverattributes)
    {
        Enumeration enumeration = listeners.elements();
        do
        {
            if (!enumeration.hasMoreElements())
                break;
            ConfModelListener listener = (ConfModelListener)enumeration.nextElement();
            listener.toolsEnabled(serverattributes);
        } while (true);
    }

    public void queryAttrContentFailed(PlaceMemberEvent placememberevent)
    {
    }

    public void attributeRemoved(PlaceMemberEvent placememberevent)
    {
    }

    public void addActivityFailed(PlaceEvent placeevent)
    {
    }

    /**
     * Runs when the place has been entered. The section listener is added first so arrivals are
     * tracked, then the server is registered with the watcher and its name recorded in
     * meetingInfo. Next the view is shown and sending enabled, then the invite queues are flushed.
     */
    public void entered(PlaceEvent placeevent)
    {
        Place place1 = placeevent.getPlace();
        place1.getMySection().addSectionListener(this);
        STServer stserver = place1.getServer();
        serverWatcher.addServer(stserver);
        meetingInfo.setServerName(stserver.getName());
        place1.addActivity(37126, null);
        requestShowView(true);
        setSendEnabled(true);
        synchronized (this)
        {
            // Send the invitations that were queued while entering the place
            readyToInvite = true;
            // readyToInvite must already be true here; otherwise inviteToConference would put the
            // users straight back into inviteQueue. The queued users are sent with inviteText.
            if (!inviteQueue.isEmpty())
            {
                STUser astuser[] = new STUser[inviteQueue.size()];
                for (int i = 0; i < astuser.length; i++)
                    astuser[i] = (STUser)inviteQueue.elementAt(i);

                inviteToConference(astuser, inviteText);
                inviteQueue.removeAllElements();
            }
            if (!autoInviteQueue.isEmpty())
            {
                for (int j = 0; j < autoInviteQueue.size(); j++)
                    autoInviteToConference((STUser)autoInviteQueue.elementAt(j));

                // Each queued user gets its own auto-invitation, and the queue is cleared only
                // after all have been sent.
                autoInviteQueue.removeAllElements();
            }
        }
        // Messages addressed to this client start arriving only after this listener is added.
        place1.getMyselfInPlace().addMyMsgListener(this);
        // Answers an isMeetingEnabled call made before entering, now that the server is known.
        if (pendingServerAttributes)
        {
            ServerAttributes serverattributes = serverWatcher.getServerAttributes(stserver);
            notifyToolsEnabled(serverattributes);
            pendingServerAttributes = false;
        }
    }

    public void sendResponseCleared()
    {
        if (place != null && place.getMyselfInPlace() != null)
            place.getMyselfInPlace().removeAttribute(8);
    }

    private void notifySwitchToMeeting(MeetingInfo meetinginfo)
    {
        Enumeration enumeration = listeners.elements();
        do
        {
            if (!enumeration.hasMoreElements())
                break;
            ConfModelListener listener = (ConfModelListener)enumeration.nextElement();
            listener.switchToMeeting(meetinginfo);
        } while (true);
    }

    public void sectionAdded(PlaceEvent placeevent)
    {
    }

    public void activityAdded(PlaceEvent placeevent)
    {
    }

    /**
     * Inviter callback: the invitation is sent through the place instead, with the inviter's text
     * and auto-invite flag.
     */
    public void invitationToOldClient(Inviter inviter, STUser stuser)
    {
        place.invite15User(stuser, inviter.getInviteText(), inviter.getAutoInvite());
    }

    /**
     * Passes the declining user and reason code to every listener.
     */
    public void invitationDeclined(Inviter inviter, STUser stuser, int i)
    {
        Enumeration enumeration = listeners.elements();
        do
        {
            if (!enumeration.hasMoreElements())
                break;
            ConfModelListener listener = (ConfModelListener)enumeration.nextElement();
            listener.invitationDeclined(stuser, i);
        } while (true);
    }

    public boolean isEncrypted()
    {
        return encrypted;
    }

    /**
     * Remembers whether the logout is part of a reconnect; left and loggedIn use this to keep or
     * drop the place.
     */
    public void loggedOut(LoginEvent loginevent)
    {
        reconnecting = loginevent.isReconnecting();
        setSendEnabled(false);
    }

    /**
     * Removes the user by login id and asserts it was present, then tells every listener.
     */
    public synchronized void userLeft(SectionEvent sectionevent)
    {
        STUserInstance stuserinstance = sectionevent.getUser();
        Object obj = usersById.remove(stuserinstance.getLoginId());
        Debug.stAssert(obj != null);
        Enumeration enumeration = listeners.elements();
        do
        {
            if (!enumeration.hasMoreElements())
                break;
            ConfModelListener listener = (ConfModelListener)enumeration.nextElement();
            listener.userLeft(stuserinstance);
        } while (true);
    }

    /**
     * Does nothing unless transcripts are saved. The lock on the transcript keeps the batch
     * together against the copy made in getChatTranscript.
     */
    public void addToTranscript(ChatMessage achatmessage[])
    {
        if (transcript != null)
            synchronized (transcript)
            {
                for (int i = 0; i < achatmessage.length; i++)
                    transcript.addElement(achatmessage[i]);

            }
    }

    /**
     * Declines with reason 0 and clears the pending flag; no place is created.
     */
    public void declineInvitation()
    {
        Debug.stAssert(invitationPending);
        invitation.decline(0);
        invitationPending = false;
    }

    /**
     * After accepting, enters the place from meetingInfo with its password and shows the view at
     * once, before entered arrives.
     */
    public void acceptInvitation()
    {
        Debug.stAssert(invitationPending);
        invitation.accept();
        place = placesService.createPlace(meetingInfo.getPlaceName(), meetingInfo.getDisplayName(), meetingInfo.getEncLevel(), 0, (short)2);
        place.addPlaceListener(this);
        place.enter(meetingInfo.getPassword(), (short)1, true);
        requestShowView(true);
        invitationPending = false;
    }

    /**
     * Returns a copy taken under the transcript lock, or an empty array when transcripts are not
     * saved, so callers never get null.
     */
    public ChatMessage[] getChatTranscript()
    {
        ChatMessage achatmessage[] = null;
        if (transcript != null)
            synchronized (transcript)
            {
                achatmessage = new ChatMessage[transcript.size()];
                transcript.copyInto(achatmessage);
            }
        else
            achatmessage = new ChatMessage[0];
        return achatmessage;
    }

    public void attributeChanged(PlaceMemberEvent placememberevent)
    {
        // Key 9002 carries comma-separated integers; for example "3,5" becomes [3, 5] and is
        // passed to upgradeToMeeting with flag false. A token that is not an integer prints the
        // stack trace and abandons the whole upgrade. The upgradeInProgress check stops a second
        // upgrade once one has started.
        if (placememberevent.getAttributeKey() == 9002 && !upgradeInProgress)
        {
            Vector vector = new Vector();
            String s = placememberevent.getAttribute().getString();
            for (StringTokenizer stringtokenizer = new StringTokenizer(s, ","); stringtokenizer.hasMoreTokens();)
            {
                String s1 = stringtokenizer.nextToken();
                int i;
                try
                {
                    i = Integer.parseInt(s1);
                }
                catch (NumberFormatException numberformatexception)
                {
                    numberformatexception.printStackTrace();
                    return;
                }
                vector.addElement(new Integer(i));
            }

            upgradeToMeeting(vector, false);
        }
    }

    public void addConfModelListener(ConfModelListener confmodellistener)
    {
        listeners.addElement(confmodellistener);
    }

    public void removeAllowedUsersFailed(SectionEvent sectionevent)
    {
    }

    public void addAllowedUsersFailed(SectionEvent sectionevent)
    {
    }

    public void addAllowedUsersFailed(PlaceEvent placeevent)
    {
    }

    /**
     * A failed invite sent through the place is reported to listeners as a decline, with the
     * event's user and reason.
     */
    public void invite15UserFailed(PlaceEvent placeevent)
    {
        Enumeration enumeration = listeners.elements();
        do
        {
            if (!enumeration.hasMoreElements())
                break;
            ConfModelListener listener = (ConfModelListener)enumeration.nextElement();
            listener.invitationDeclined(placeevent.getUser(), placeevent.getReason());
        } while (true);
    }

    public boolean isViewEnabled()
    {
        return viewEnabled;
    }

    public boolean isVideoEnabled()
    {
        if (place == null || !place.isInPlace())
            return false;
        ServerAttributes serverattributes = serverWatcher.getServerAttributes(place.getServer());
        if (serverattributes != null)
            return serverattributes.isVideoEnabled();
        else
            return false;
    }

    /**
     * Unregisters the names and login listeners, closes and drops the place, and then hides the
     * view.
     */
    public void closeChat()
    {
        if (namesService != null)
            namesService.removeNamesServiceListener(this);
        if (communityService != null)
            communityService.removeLoginListener(this);
        if (place != null)
        {
            place.removePlaceListener(this);
            place.close();
            place = null;
        }
        requestShowView(false);
    }

    public void removeAttributeFailed(PlaceMemberEvent placememberevent)
    {
    }

    public void removeAllowedUsersFailed(PlaceEvent placeevent)
    {
    }

    /**
     * Same checks as the audio and video queries, but here being outside the place also sets
     * pendingServerAttributes, so entered reports the tools later.
     */
    public boolean isMeetingEnabled()
    {
        if (place == null || !place.isInPlace())
        {
            pendingServerAttributes = true;
            return false;
        }
        ServerAttributes serverattributes = serverWatcher.getServerAttributes(place.getServer());
        if (serverattributes != null)
            return serverattributes.isMeetingEnabled();
        else
            return false;
    }

    public boolean isAudioBridgeEnabled()
    {
        if (place == null || !place.isInPlace())
            return false;
        ServerAttributes serverattributes = serverWatcher.getServerAttributes(place.getServer());
        if (serverattributes != null)
            return serverattributes.isAudioBridgeEnabled();
        else
            return false;
    }

    public Place getPlace()
    {
        return place;
    }

    /**
     * When ready, users already in the chat are filtered out and a new Inviter, reporting back to
     * this model, sends the invitation with both flags false. When not ready, all users are
     * queued; s is not kept, and the later flush uses inviteText.
     */
    public synchronized void inviteToConference(STUser astuser[], String s)
    {
        if (readyToInvite)
        {
            STUser astuser1[] = filterNewUsers(astuser);
            Inviter inviter = invitationManager.createInviter();
            inviter.setListener(this);
            inviter.invite(meetingInfo, s, astuser1, false, false);
        } else
        {
            queueInvites(astuser);
        }
    }

    /**
     * Synchronized with usersEntered and userLeft, so the array size always matches the number of
     * entries copied; the order follows the table's enumeration.
     */
    public synchronized STUser[] getPeople()
    {
        STUser astuser[] = new STUser[usersById.size()];
        int i = 0;
        for (Enumeration enumeration = usersById.elements(); enumeration.hasMoreElements();)
            astuser[i++] = (STUser)enumeration.nextElement();

        return astuser;
    }

    public void upgradeToMeeting(Vector vector, boolean flag)
    {
        // The flag is set after the type check, so a type that resolves to a plain chat leaves
        // it unset and a later upgrade request is still handled.
        MeetingTypes meetingtypes = ChatConstants.getMeetingType(vector);
        if (meetingtypes.equals(MeetingTypes.ST_CHAT_MEETING))
        {
            Debug.println("MODEL: UPGRADE TO CONFERENCE?");
            return;
        }
        upgradeInProgress = true;
        // The new MeetingInfo copies every field of the current one except the meeting type.
        MeetingInfo meetinginfo = new MeetingInfo(meetingtypes, meetingInfo.getDisplayName(), meetingInfo.getEncLevel(), meetingInfo.getPlaceName(), meetingInfo.getPassword(), meetingInfo.getServerName(), meetingInfo.getSSLPort(), meetingInfo.getURL());
        // The handler gets the current place and a copy of the transcript; no reference to it is
        // kept here.
        new MeetingHandler(meetinginfo, session, place, getChatTranscript(), vector, flag);
        // Sending is disabled before listeners are told to switch to the meeting.
        setSendEnabled(false);
        notifySwitchToMeeting(meetinginfo);
    }

    public STSession getSession()
    {
        return session;
    }

    /**
     * Text is dropped without notice while there is no place.
     */
    public void sendMessage(String s)
    {
        if (place != null)
            place.getMySection().sendText(s);
    }

    public void loggedIn(LoginEvent loginevent)
    {
        // After a reconnecting logout, the existing place, if any, is re-entered and sending is
        // re-enabled. The id comparison below is skipped.
        if (reconnecting)
        {
            if (place != null)
            {
                place.enter();
                setSendEnabled(true);
            }
            reconnecting = false;
            return;
        }
        // Outside a reconnect, a login whose user id differs from the one this chat was built for
        // closes the chat; in both cases the stored instance is then refreshed.
        STId stid = myUserInstance.getId();
        if (!communityService.getLogin().getMyUserInstance().getId().equals(stid))
            closeChat();
        myUserInstance = communityService.getLogin().getMyUserInstance();
    }

    /**
     * Updates the nickname of the first member whose id matches the event's user and stops there;
     * it iterates a clone, as nameDelimiterChanged does.
     */
    public void nameChanged(NamesEvent namesevent)
    {
        Enumeration enumeration = ((Hashtable)usersById.clone()).elements();
        do
        {
            if (!enumeration.hasMoreElements())
                break;
            STUser stuser = (STUser)enumeration.nextElement();
            if (stuser.getId().equals(namesevent.getUser().getId()))
            {
                stuser.setNickName(namesevent.getUser().getNickName());
                return;
            }
        } while (true);
    }

    /**
     * Asks every listener to show or hide its view; entered, acceptInvitation and closeChat call
     * it.
     */
    public void requestShowView(boolean flag)
    {
        Enumeration enumeration = listeners.elements();
        do
        {
            if (!enumeration.hasMoreElements())
                break;
            ConfModelListener listener = (ConfModelListener)enumeration.nextElement();
            listener.setVisible(flag);
        } while (true);
    }

    public void requestToFront()
    {
        Enumeration enumeration = listeners.elements();
        do
        {
            if (!enumeration.hasMoreElements())
                break;
            ConfModelListener listener = (ConfModelListener)enumeration.nextElement();
            listener.toFront();
        } while (true);
    }

    public void removeConfModelListener(ConfModelListener confmodellistener)
    {
        listeners.removeElement(confmodellistener);
    }

    /**
     * Invites one user with empty text and both flags true, and without the filter that
     * inviteToConference applies; before entered the user is queued instead and sent from entered.
     */
    public synchronized void autoInviteToConference(STUser stuser)
    {
        if (readyToInvite)
        {
            Inviter inviter = invitationManager.createInviter();
            inviter.setListener(this);
            STUser astuser[] = {
                stuser
            };
            inviter.invite(meetingInfo, "", astuser, true, true);
        } else
        {
            autoInviteQueue.addElement(stuser);
        }
    }
}
