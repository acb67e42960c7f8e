/*
 * Backs one chat conference window: it either joins an existing meeting (first two constructors)
 * or creates a new conference (last constructor). It receives conference, login and names events
 * and forwards them to registered ConfModelListener objects. It also keeps the participant table,
 * keyed by login id, and the message transcript. For a new conference, invitations are held in
 * pending queues while `ready` is false and sent from conferenceCreated once the server confirms
 * the id. After closeChat, conferenceDestroyed or conferenceDenied, confId is null, so the send
 * methods do nothing.
 */
package com.pelrara.sametime.chatui.conf;

import com.pelrara.sametime.chatui.ChatMessage;
import com.pelrara.sametime.chatui.ChatUI;
import com.pelrara.sametime.chatui.MeetingInfo;
import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.community.LoginEvent;
import com.pelrara.sametime.community.LoginListener;
import com.pelrara.sametime.conf.ConfInfo;
import com.pelrara.sametime.conf.ConfListener;
import com.pelrara.sametime.conf.ConfService;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.constants.MeetingTypes;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STLoginId;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.types.STUserInstance;
import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.names.NamesEvent;
import com.pelrara.sametime.names.NamesService;
import com.pelrara.sametime.names.NamesServiceListener;
import com.pelrara.sametime.places.Place;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ChatConferenceModel
            implements NamesServiceListener, LoginListener, ConfListener, ConfModel {

    private ChatUI chatUI;
    private Integer confId;
    private STSession session;
    private ConfService confService;
    private NamesService namesService;
    private CommunityService communityService;
    /**
     * Invitees held until the conference exists; drained and cleared in conferenceCreated.
     */
    private Vector pendingInvites = new Vector();
    /**
     * Users to auto-invite, held under the same `ready` rule as pendingInvites.
     */
    private Vector pendingAutoInvites;
    private MeetingInfo meetingInfo;
    private String inviteMessage;
    /**
     * Participants keyed by STLoginId; filled by userEntered and emptied by userLeft, so data and
     * text senders are looked up here.
     */
    private Hashtable participants;
    private STUserInstance myInstance;
    private Vector listeners;
    /**
     * Received and imported chat messages in arrival order; initial capacity 50 only sizes the
     * buffer and does not cap it.
     */
    private Vector transcript;
    private boolean encrypted;
    /**
     * Guards acceptInvitation and declineInvitation, which assert it is true and reset it to
     * false.
     */
    private boolean invitationPending;
    /**
     * When false, inviteToConference and autoInviteToConference queue instead of calling the
     * conference service.
     */
    private boolean ready;


    /**
     * Wraps an existing meeting whose confId already comes from meetingInfo, so `ready` stays true
     * and invites go out at once. This path never fetches the names service, so namesService stays
     * null and nickname lookup and names-listener removal are skipped.
     */
    public ChatConferenceModel(STSession session, MeetingInfo meetingInfo,
                               boolean invitationPending) {
        pendingAutoInvites = new Vector();
        participants = new Hashtable();
        myInstance = null;
        listeners = new Vector();
        transcript = new Vector(50);
        encrypted = false;
        this.invitationPending = false;

        ready = true;

        this.session = session;
        this.meetingInfo = meetingInfo;
        // Encrypted means the meeting's level is not lower than ENC_LEVEL_ALL; any lower level
        // counts as unencrypted.
        encrypted = !this.meetingInfo.getEncLevel().isLower(EncLevel.ENC_LEVEL_ALL);
        ready = true;

        confService = (ConfService)session.getCompApi("Conference");
        communityService = (CommunityService)session.getCompApi("STBase");
        myInstance = communityService.getLogin().getMyUserInstance();

        chatUI = (ChatUI)session.getCompApi("CHAT Manager");

        confService.addConfListener(this);
        communityService.addLoginListener(this);

        confId = meetingInfo.getConfId();
        // Assigned last, after the field was first set to false, so the caller's value is what
        // remains.
        this.invitationPending = invitationPending;
    }

    public ChatConferenceModel(STSession session, MeetingInfo meetingInfo) {
        this(session, meetingInfo, false);
    }

    /**
     * Starts a new conference. invitees must be non-null, since queueInvitees reads its length; an
     * empty array simply queues nothing.
     */
    public ChatConferenceModel(STSession session, String confTitle, EncLevel encLevel,
                               STUser[] invitees, String description) {

        pendingAutoInvites = new Vector();
        participants = new Hashtable();
        myInstance = null;
        listeners = new Vector();
        transcript = new Vector(50);
        encrypted = false;
        invitationPending = false;
        ready = true;

        this.session = session;
        encrypted = !encLevel.isLower(EncLevel.ENC_LEVEL_ALL);

        confService = (ConfService)session.getCompApi("Conference");
        communityService = (CommunityService)session.getCompApi("STBase");
        myInstance = communityService.getLogin().getMyUserInstance();

        chatUI = (ChatUI)session.getCompApi("CHAT Manager");

        confService.addConfListener(this);
        communityService.addLoginListener(this);

        namesService = (NamesService)session.getCompApi("Names");
        if (namesService != null)
            namesService.addNamesServiceListener(this);

        // Queued rather than sent because no conference id exists yet; conferenceCreated sends
        // them with inviteMessage.
        queueInvitees(invitees);
        inviteMessage = description;

        // Invitations are queued until the conference has been created
        ready = false;

        String param = confTitle;
        // The conference name is the title with the current date text appended (title "Team" gives
        // "Team" followed by the date string), while the display name stays the plain title.
        String s1 = param + (new Date()).toString();
        ConfInfo confInfo = new ConfInfo(s1, param);
        // The returned id is what conferenceCreated and every other callback compare against to
        // pick out this conference.
        confId = confService.createConference(confInfo, encLevel);

        String userCommunity = myInstance.getCommunityName();
        // Provisional meeting info so getConfInfo has a value before creation completes;
        // conferenceCreated replaces it with the server's name and level.
        meetingInfo = new MeetingInfo(MeetingTypes.ST_CHAT_MEETING, s1, confTitle, encLevel,
                                      userCommunity, confId);
    }

    public MeetingInfo getConfInfo() {
        return meetingInfo;
    }

    public void conferenceCreated(Integer confId, ConfInfo confInfo, EncLevel encLevel,
                                  STUserInstance users[]) {
        // Callbacks for any other conference id are ignored.
        if (!confId.equals(this.confId)) {
            return;
        }

        String userCommunity = myInstance.getCommunityName();
        meetingInfo = new MeetingInfo(MeetingTypes.ST_CHAT_MEETING, confInfo.getName(),
                                      confInfo.getDisplayName(), encLevel, userCommunity, confId);

        // The view is shown, encryption reported and sending enabled before participants are
        // added, so listeners learn the window state before the first userEntered.
        requestShowView(true);
        encrypted = !encLevel.isLower(EncLevel.ENC_LEVEL_ALL);
        notifyEncryptionChanged(encrypted);
        enableSendMessages(true);

        // Users already in the conference are added through userEntered so they get nicknames and
        // listener notification like later arrivals.
        if (users != null) {
            for (int i = 0; i < users.length; i++)
                userEntered(this.confId, users[i]);
        }

        // inviteToConference and autoInviteToConference also lock this object, so a call made
        // during draining waits and then sees ready true instead of queueing into a list that is
        // about to be cleared.
        synchronized (this) {
            ready = true;
            if (!pendingInvites.isEmpty()) {
                STUser pendingUsersToInvite[] = new STUser[pendingInvites.size()];
                for (int j = 0; j < pendingUsersToInvite.length; j++)
                    pendingUsersToInvite[j] = (STUser)pendingInvites.elementAt(j);
                // With ready now true this call sends directly and does not re-queue, so clearing
                // the list afterwards loses nothing.
                inviteToConference(pendingUsersToInvite, inviteMessage);
                pendingInvites.removeAllElements();
            }
            if (!pendingAutoInvites.isEmpty()) {
                for (int k = 0; k < pendingAutoInvites.size(); k++)
                    autoInviteToConference((STUser)pendingAutoInvites.elementAt(k));

                pendingAutoInvites.removeAllElements();
            }
        }
    }

    public boolean isVideoEnabled() {
        return chatUI.isVideoEnabled();

    }

    public void sendResponseStarted() {
        if (confId != null) {
            // Marks a response start with app data 1 and subtype 0; sendResponseCleared uses
            // subtype 1. Nothing is sent once confId is null.
            confService.sendData(confId, false, 1, 0, null);
        }
    }

    /**
     * Unregisters from every service, destroys the conference and hides the view; clearing confId
     * afterwards turns the send methods into no-ops.
     */
    public void closeChat() {
        confService.removeConfListener(this);
        confService.destroyConference(confId);
        if (namesService != null)
            namesService.removeNamesServiceListener(this);
        communityService.removeLoginListener(this);
        requestShowView(false);
        confId = null;
    }

    /**
     * Nickname and delimiter are set on the instance before it is stored. A repeated login id
     * overwrites the earlier entry, but listeners are notified again.
     */
    public synchronized void userEntered(Integer confId, STUserInstance userInstance) {
        if (!confId.equals(this.confId)) {
            return;
        }
        STLoginId loginId = userInstance.getLoginId();
        if (namesService != null) {
            userInstance.setNickName(namesService.getNickname(userInstance));
            userInstance.setNameDelimiter(namesService.getNameDelimiter());
        }
        participants.put(loginId, userInstance);

        // Each listener is called in the loop's update clause; the body is intentionally empty.
        for (Enumeration e = listeners.elements(); e.hasMoreElements(); ((ConfModelListener)e.
                                                                          nextElement()).
                userEntered(userInstance)) {
            ;
        }

    }

    /**
     * Appends in array order; duplicates are kept and will each be invited.
     */
    protected void queueInvitees(STUser users[]) {
        for (int i = 0; i < users.length; i++)
            pendingInvites.addElement(users[i]);
    }

    public void invitedToConference(Integer integer, ConfInfo confinfo, STUserInstance userinstance,
                                    EncLevel enclevel, boolean flag, String s) {
        return;
    }

    public Place getPlace() {
        return null;
    }

    /**
     * Sends one invitation per user while ready, otherwise defers the whole array to
     * conferenceCreated.
     */
    public synchronized void inviteToConference(STUser users[], String invitemsg) {
        if (ready) {
            for (int i = 0; i < users.length; i++) {
                confService.inviteToConference(confId,
                                               users[i].getId(), users[i].getName(), null,
                                               invitemsg);
            }

        }
        else {
            queueInvitees(users);
        }
    }

    public void serviceUnavailable() {
    }

    public void serviceAvailable() {
    }

    /**
     * Synchronized with userEntered and userLeft, so the array size matches the number of entries
     * enumerated; order follows the Hashtable, not join order.
     */
    public synchronized STUser[] getPeople() {
        STUser users[] = new STUser[participants.size()];

        int index = 0;
        for (Enumeration e = participants.elements(); e.hasMoreElements(); users[index++] = (
                STUser)e.nextElement()) {
            ;
        }

        return users;
    }

    /**
     * Forwards the service's reason code unchanged to each listener.
     */
    protected void notifySendFailed(int reason) {
        for (Enumeration e = listeners.elements(); e.hasMoreElements(); ( (ConfModelListener)e.
                nextElement()).sendFailed(reason))
            ;
    }

    public void upgradeToMeeting(MeetingTypes meetingTypes, boolean flag) {

    }

    public void nameDelimiterChanged(NamesEvent namesEvent) {
        // Iterates a copy, so concurrent puts and removes do not disturb the enumeration; only the
        // first participant with a matching id is updated.
        for (Enumeration e = ( (Hashtable)participants.clone()).elements(); e.hasMoreElements(); ) {
            STUser user = (STUser)e.nextElement();
            if (user.getId().equals(namesEvent.getUser().getId())) {
                user.setNameDelimiter(namesEvent.getNameDelimiter());
                break;
            }
        }

    }

    public void conferenceDestroyed(Integer confId, int reason) {
        if (!confId.equals(this.confId)) {
            return;
        }

        // confId is cleared first so later sends are no-ops; a reason of 0 is treated as a normal
        // end and raises no failure notice.
        this.confId = null;
        if (reason != 0) {
            notifySendFailed(reason);
        }
        enableSendMessages(false);
    }

    protected void enableSendMessages(boolean enable) {
        for (Enumeration e = listeners.elements(); e.hasMoreElements(); ( (ConfModelListener)e.
                nextElement()).enableSendMessage(enable)) {
            ;
        }
    }

    public void dataReceived(Integer confId, boolean isHighPriority, STLoginId sender,
                             int userAppData, int dataLength, byte data[]) {
        // Only app data 1 is handled, and echoes of the local user's own signals are dropped.
        if (!confId.equals(this.confId) || userAppData != 1 ||
            sender.equals(myInstance.getLoginId())) {
            return;
        }

        Enumeration e = listeners.elements();
        // A sender missing from participants yields null, which is passed to listeners as is.
        STUser sendingUser = (STUser)participants.get(sender);
        // The fifth argument is the data subtype: 0 means a response was started; any other
        // value means it was cleared.
        boolean responseStarted = dataLength == 0;
        while (e.hasMoreElements()) {
            ConfModelListener cml = (ConfModelListener)e.nextElement();

            if (responseStarted) {
                cml.responseStarted(sendingUser);
            }
            else {
                cml.responseCleared(sendingUser);
            }
        }
    }

    public void textReceived(Integer confId, boolean isHighPriority, STLoginId sender,
                             String message) {
        if (!confId.equals(this.confId)) {
            return;
        }

        // Unlike dataReceived, the local user's own text is kept and flagged through localUser so
        // listeners can tell it apart.
        STUser sendingUser = (STUser)participants.get(sender);

        boolean localUser = sender.equals(myInstance.getLoginId());
        ChatMessage chatMessage = new ChatMessage(sendingUser, message, localUser);

        Enumeration e = listeners.elements();

        // Added to the transcript before listeners run, so a listener calling getChatTranscript
        // already sees this message.
        transcript.addElement(chatMessage);

        while (e.hasMoreElements()) {
            ConfModelListener cml = (ConfModelListener)e.nextElement();
            cml.messageReceived(chatMessage);
        }

    }

    public boolean isAudioEnabled() {
        return chatUI.isAudioEnabled();
    }

    public void sendResponseCleared() {
        if (confId != null) {
            confService.sendData(confId, false, 1, 1, null);
        }
    }

    public STSession getSession() {
        return session;
    }

    public void sendMessage(String text) {
        if (confId != null) {
            // Sent only while a conference id exists; text typed after closing or destruction is
            // dropped silently.
            confService.sendText(confId, true, text);
        }
    }

    /**
     * If the re-login belongs to a different user id, the chat is closed. myInstance is refreshed
     * either way so later own-message checks use the current login.
     */
    public void loggedIn(LoginEvent loginEvent) {
        STId currentUserId = myInstance.getId();
        if (!communityService.getLogin().getMyUserInstance().getId().equals(currentUserId)) {
            closeChat();
        }
        myInstance = communityService.getLogin().getMyUserInstance();
    }

    protected void notifyEncryptionChanged(boolean encrypted) {
        for (Enumeration e = listeners.elements(); e.hasMoreElements(); ( (ConfModelListener)e.
                nextElement()).encryptionModeChanged(encrypted)) {
            ;
        }
    }

    public void nameChanged(NamesEvent namesEvent) {
        for (Enumeration e = ( (Hashtable)participants.clone()).elements(); e.hasMoreElements(); ) {
            STUser user = (STUser)e.nextElement();
            if (user.getId().equals(namesEvent.getUser().getId())) {
                user.setNickName(namesEvent.getUser().getNickName());
                break;
            }
        }

    }

    public void conferenceIntruded(Integer integer, STUserInstance userinstance, short word0) {
        return;
    }

    /**
     * Only disables sending; the conference id and listeners are kept.
     */
    public void loggedOut(LoginEvent loginevent) {
        enableSendMessages(false);
    }

    public void requestShowView(boolean visible) {
        for (Enumeration e = listeners.elements(); e.hasMoreElements(); ( (ConfModelListener)e.
                nextElement()).setVisible(visible)) {
            ;
        }
    }

    public void invitationDeclined(Integer confId, STUserInstance userInstance, int reason) {
        if (confId.equals(this.confId)) {
            Enumeration listenerEnumeration = listeners.elements();
            STUserInstance guestInstance = userInstance;
            while (listenerEnumeration.hasMoreElements()) {
                ConfModelListener cml = (ConfModelListener)listenerEnumeration.nextElement();
                cml.invitationDeclined(guestInstance, reason);
            }
        }
    }

    /**
     * Unlike conferenceDestroyed, every denial is reported as a send failure, whatever the reason
     * code.
     */
    public void conferenceDenied(Integer confId, int reason) {
        if (!confId.equals(this.confId)) {
            return;
        }
        this.confId = null;
        notifySendFailed(reason);
        enableSendMessages(false);
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    /**
     * Valid only while an invitation is pending; declines the conference given by meetingInfo with
     * reason 0.
     */
    public void declineInvitation() {
        Debug.assert_(invitationPending == true);
        confService.declineInvitation(confId, 0);
        invitationPending = false;
    }

    public void requestToFront() {
        Enumeration listenerEnumeration = listeners.elements();
        while (listenerEnumeration.hasMoreElements()) {
            ConfModelListener cml = (ConfModelListener)listenerEnumeration.nextElement();
            cml.toFront();
        }
    }

    public void acceptInvitation() {
        Debug.assert_(invitationPending == true);
        // Joins first, then shows the view; participants arrive later through userEntered.
        confService.joinToConference(confId);
        requestShowView(true);
        invitationPending = false;
    }

    /**
     * Returns a copy taken under the transcript lock, so a batch from addToTranscript appears
     * entirely or not at all.
     */
    public ChatMessage[] getChatTranscript() {
        ChatMessage chatTranscript[] = null;
        synchronized (transcript) {
            chatTranscript = new ChatMessage[transcript.size()];
            transcript.copyInto(chatTranscript);
        }
        return chatTranscript;
    }

    /**
     * Imported messages go after existing ones in array order; a null array throws when its length
     * is read.
     */
    public void addToTranscript(ChatMessage chatTranscript[]) {
        synchronized (transcript) {
            for (int i = 0; i < chatTranscript.length; i++)
                transcript.addElement(chatTranscript[i]);

        }
    }

    /**
     * Listeners are notified in registration order; adding the same listener twice makes it
     * receive each event twice.
     */
    public void addConfModelListener(ConfModelListener listener) {
        listeners.addElement(listener);
    }

    public void removeConfModelListener(ConfModelListener listener) {
        listeners.removeElement(listener);
    }

    public synchronized void autoInviteToConference(STUser user) {
        if (ready) {
            // Auto-invites carry an empty message and, like regular invites, are queued until the
            // conference exists.
            confService.autoInviteToConference(confId, user.getId(), user.getName(), null, "");
        }
        else {
            pendingAutoInvites.addElement(user);
        }
    }

    public synchronized void userLeft(Integer confId, STLoginId participantId) {
        if (!confId.equals(this.confId)) {
            return;
        }
        // The participant is expected to be known; the assertion checks that a leave matches an
        // earlier userEntered.
        STUser userLeaving = (STUser)participants.remove(participantId);
        Debug.assert_(userLeaving != null);

        for (Enumeration e = listeners.elements(); e.hasMoreElements(); ( (ConfModelListener)e.
                nextElement()).userLeft(userLeaving)) {
            ;
        }
    }
}
