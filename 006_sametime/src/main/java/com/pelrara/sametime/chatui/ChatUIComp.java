/*
 * Coordinates the chat windows of one session. It opens one-on-one chats, first resolving a typed
 * name when needed, and turns incoming instant messages of type 1 into chat models and views. It
 * also handles meeting and conference invitations and reports which meeting features the current
 * server allows. Two registries hold the open chats: one-on-one chats keyed by partner id and
 * conference chats keyed by conference title; addChat, removeChat and registerConfChat maintain
 * them and closeAllChats closes everything in them. Views, dialogs and error messages all go
 * through a replaceable chat factory, while the messaging, community and name-lookup services come
 * from the session, either at construction or later through componentLoaded, and each login
 * refreshes the current user and server.
 */
package com.pelrara.sametime.chatui;

import com.pelrara.sametime.awareness.AwarenessService;
import com.pelrara.sametime.chatui.conf.ConfModel;
import com.pelrara.sametime.chatui.invitation.Invitation;
import com.pelrara.sametime.chatui.invitation.InvitationListener;
import com.pelrara.sametime.chatui.invitation.InvitationManager;
import com.pelrara.sametime.chatui.invitation.InviteDialogListener;
import com.pelrara.sametime.chatui.invitation.MeetingInviter;
import com.pelrara.sametime.commui.CommUI;
import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.community.Login;
import com.pelrara.sametime.community.LoginEvent;
import com.pelrara.sametime.community.LoginListener;
import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STComp;
import com.pelrara.sametime.core.comparch.STCompApi;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.constants.MeetingTypes;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STServer;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.types.STUserInstance;
import com.pelrara.sametime.core.types.STUserStatus;
import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.core.util.StaticProps;
import com.pelrara.sametime.im.Im;
import com.pelrara.sametime.im.ImEvent;
import com.pelrara.sametime.im.InstantMessagingService;
import com.pelrara.sametime.places.Place;

import java.awt.Dialog;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The constructor registers each instance under CHATUI_COMP_NAME, so a second instance in the same
 * session fails with DuplicateObjectException before any service is wired.
 */
public class ChatUIComp
    extends STComp
    implements LoginListener, JoinMeetingListener, InvitationListener, ResolveListener, InviteDialogListener, ChatUI {
    // ========================================================================
    private STSession session;
    /**
     * Keys are partner STIds. An entry here makes a later request for the same partner bring the
     * existing window forward instead of opening another.
     */
    private Hashtable chatsByPartner = new Hashtable();
    /**
     * Server of the latest login. Every feature query asks the server watcher for this server's
     * attributes, so they return their defaults until a login has been seen.
     */
    private STServer server;
    private ServerWatcher serverWatcher;
    /**
     * Notification preferences, only read and written through the accessors below; beep and blink
     * start as true, bring-to-front as false.
     */
    private boolean toFrontOnMessage;
    private boolean beepOnMessage;
    private boolean blinkOnMessage;
    /**
     * Keys are conference titles. acceptMeeting checks this table so that a conference already
     * shown does not get a second view.
     */
    private Hashtable confChats;
    private ChatFactory chatFactory;
    private InstantMessagingService imService;
    /**
     * MeetingListener objects. invitedToMeeting declines non-chat meetings while this is empty,
     * and launchMeeting hands a snapshot copy of it to each launcher.
     */
    private Vector meetingListeners;
    /**
     * Own user instance from the latest login; loggedIn compares its id to tell a login as another
     * user apart, and excludeSelf filters by it.
     */
    private STUserInstance myUserInstance;
    private InvitationManager invitationManager;
    private CommunityService communityService;
    private CommUI commUI;
    /**
     * Invitations waiting for an answer in the join dialog, keyed by the Integer hash code of
     * their MeetingInfo; acceptMeeting and declineMeeting remove them with the same key.
     */
    private Hashtable pendingInvitations;
    /**
     * Maps each NameResolver still in flight to the name it resolves; resolved acts only on
     * resolvers still present here.
     */
    private Hashtable pendingResolves;
    private Hashtable pendingInvitesByName;
    private boolean saveTranscript = true;

    // ========================================================================
    /**
     * Gets the current transcript save mode.
     * @return the current transcript save mode.
     * @see ChatUI#setSaveTranscriptMode(boolean)
     */
    @Override
    public boolean getSaveTranscriptMode() {
        return this.saveTranscript;
    }

    // ========================================================================
    /**
     * Defines the default saving transcript mode.
     * @param saveTranscript <code>true</code> to save transcript for all
     * meetings and conferences; <code>false</code> to not save transcripts for
     * meetings and conferences.
     * @see ChatUI#getSaveTranscriptMode()
     */
    @Override
    public void setSaveTranscriptMode(boolean saveTranscript) {
        this.saveTranscript = saveTranscript;
    }

    // ========================================================================
    private static Class sessionClass = null;

    /**
     * Converts the checked ClassNotFoundException into an unchecked NoClassDefFoundError with the
     * same message, so the lookup can sit inside an expression.
     */
    private static Class loadClassOrFail(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    /**
     * Wiring runs in a fixed order: register the component, build the default chat factory, hook
     * the messaging service, look up CommUI, create the server watcher, hook the community service
     * and, when already logged in, adopt its user and server, then create the invitation manager.
     */
    public ChatUIComp(STSession session) throws DuplicateObjectException {
        super(CHATUI_COMP_NAME, session);
        this.confChats = new Hashtable();
        this.meetingListeners = new Vector();
        this.beepOnMessage = true;
        this.blinkOnMessage = true;
        this.toFrontOnMessage = false;
        this.pendingResolves = new Hashtable();
        this.pendingInvitesByName = new Hashtable();
        this.pendingInvitations = new Hashtable();
        this.saveTranscript = true;
        this.session = session;
        // Registration comes first, so a duplicate name aborts construction before any listener is
        // attached to another service.
        session.registerComponent(getName(), this); // DuplicateObjectException
        try {
            // The default factory is found by name and built through its one-argument STSession
            // constructor. Each reflective failure is only logged, which leaves chatFactory null
            // until setChatFactory supplies one.
            Class cla = Class.forName("com.pelrara.sametime.chatui.DefaultChatFactory");
            Class[] pars = new Class[1];
            // The STSession class object is cached in the static field after the first lookup, so
            // later instances skip that Class.forName call.
            pars[0] = sessionClass != null ? sessionClass : (sessionClass =
                    loadClassOrFail("com.pelrara.sametime.core.comparch.STSession"));
            Constructor cons = cla.getConstructor(pars);
            // getConstructor throws NoSuchMethodException when no match exists, so that case ends
            // in the catch below rather than at this check.
            if (null != cons) {
                Object[] args = new Object[1];
                args[0] = this.session;
                this.chatFactory = (ChatFactory) cons.newInstance(args);
            }
        } catch (InstantiationException IEx) {
            Debug.println("Failed instantiate default chat factory");
        } catch (IllegalAccessException IAx) {
            Debug.println("Failed instantiate default chat factory");
        } catch (NoSuchMethodException NSx) {
            Debug.println("Failed instantiate default chat factory consructor");
        } catch (InvocationTargetException ITx) {
            Debug.println("Failed instantiate default chat factory consructor");
        } catch (ClassNotFoundException ClNtFndx) {
            Debug.println("Failed to find class");
        }
        // The messaging service may not be loaded yet. When it is null here, componentLoaded
        // attaches the listener and registers the IM type once the service appears.
        this.imService =
            (InstantMessagingService) session.getCompApi("com.pelrara.sametime.im.ImComp");
        if (this.imService != null) {
            registerImListener();
            // Type 1 is the IM type that onImEvent accepts and that create1On1ChatById uses for
            // the IMs it opens.
            this.imService.registerImType(1);
        }
        this.commUI = (CommUI) session.getCompApi("com.pelrara.sametime.commui.CommUIComp");
        // The watcher must exist before the community check, because an existing login adds its
        // server to it straight away.
        this.serverWatcher = new ServerWatcher(session);
        this.communityService =
            (CommunityService) session.getCompApi("com.pelrara.sametime.community.STBase");
        if (this.communityService != null) {
            this.communityService.addLoginListener(this);
            // Covers a login that happened before this listener was added, taking the user and
            // server directly from the current Login.
            if (this.communityService.isLoggedIn()) {
                Login login = this.communityService.getLogin();
                this.myUserInstance = login.getMyUserInstance();
                this.server = login.getServer();
                this.serverWatcher.addServer(this.server);
            }
        }
        // The invitation manager reports incoming invitations back to invitedToMeeting, with this
        // component as its listener.
        this.invitationManager = new InvitationManager(getSession());
        this.invitationManager.setListener(this);
    }

    public InvitationManager getInvitationManager() {
        return this.invitationManager;
    }

    static final String CHATUI_COMP_NAME = "com.pelrara.sametime.chatui.ChatUIComp";

    /**
     * On each login, an id different from the previous user's closes every chat and window. The
     * first login, or a repeat login as the same user, clears only the conference registry and
     * keeps one-on-one chats. The new user and server are then stored and the server is added to
     * the watcher.
     */
    public void loggedIn(LoginEvent event) {
        Login login = this.communityService.getLogin();
        STUserInstance myLoggedInUser = login.getMyUserInstance();
        // For example, with user A logged in, a login as B closes all chats, while another login
        // as A only empties confChats.
        if (this.myUserInstance != null && !this.myUserInstance.getId().equals(myLoggedInUser.getId())) {
            closeAllChats();
        } else {
            this.confChats.clear();
        }
        this.myUserInstance = myLoggedInUser;
        this.server = login.getServer();
        this.serverWatcher.addServer(this.server);
    }

    /**
     * Logout leaves chats, user and server unchanged; the next loggedIn decides what to close.
     */
    public void loggedOut(LoginEvent event) {
    }

    // ========================================================================

    public void create1On1Chat(final String aIDportion) {
        // The name is resolved asynchronously. The resolver is stored with its name so that
        // resolved can recognise it and open the chat for the user it returns.
        String[] names = new String[]{aIDportion};
        // The resolver is created and stored under the same lock that resolved uses, so a callback
        // on another thread waits until the entry is in the table.
        synchronized (this) {
            NameResolver nr = new NameResolver(names, this.commUI, this);
            this.pendingResolves.put(nr, aIDportion);
        }
    }

    // ========================================================================

    public synchronized void resolved(NameResolver resolver, STUser[] aClients) {
        // Removing the entry means each resolver opens at most one chat, and a callback from an
        // unknown or already handled resolver does nothing. Only the first resolved user is used.
        Object res = this.pendingResolves.remove(resolver);
        if (res != null) {
            create1On1ChatById(aClients[0]);
        }
    }

    /**
     * A failed lookup opens nothing and shows no message here.
     */
    public void resolveFailed(NameResolver resolver, int reason) {
    }

    /**
     * Brings an existing one-on-one chat to the front. Otherwise it checks the partner's awareness
     * status, chooses an encryption level, creates a type 1 IM, builds a model and asks the
     * factory for a titled view.
     */
    public void create1On1ChatById(STUser partner) {
        ChatModel model = (ChatModel) this.chatsByPartner.get(partner.getId());
        if (model == null) {
            AwarenessService as =
                (AwarenessService) this.session.getCompApi("com.pelrara.sametime.awareness.AwarenessComp");
            // When the status matches either of the two checked values, the factory shows an error
            // and no chat opens. A null status, meaning nothing is known, does not block the chat.
            STUserStatus status = as.findUserStatus(partner);
            if (status != null &&
                    (status.isStatus((short) 0) ||
                     status.isStatus((short) 128))) {
                this.chatFactory.displayErrorMessage(this.session, -2147475455,
                        false);
                return;
            }
            Debug.println("create1On1ChatById creating model, user = " + partner);
            EncLevel encLev;
            // External users get no encryption; all other partners get the RC2 40 level.
            if (partner.isExternalUser()) {
                encLev = EncLevel.ENC_LEVEL_NONE;
            } else {
                encLev = EncLevel.ENC_LEVEL_RC2_40;
            }
            Im im = this.imService.createIm(partner, encLev, 1);
            model = ChatModel.createModel(this.getSession(), partner, im, true);
            this.chatFactory.createView(model, partner.getName(), true);
        } else {
            model.requestToFront();
        }
    }

    public void inviteToMeeting(MeetingInfo meetingInfo, Place place, String message,
                                STUser[] users,
                                boolean enableRetry,
                                boolean sendIMToSingleInvitee, boolean saveTranscript) {
        // An IM is requested only when the flag is set and there is exactly one invitee; for
        // example, three users with the flag set give false.
        boolean result = sendIMToSingleInvitee && (users.length == 1);
        Debug.println("Inviting to meeting. SSL port = " + meetingInfo.getSSLPort());
        // MeetingInviter does the sending; the new object is not kept here.
        new MeetingInviter(meetingInfo, place, message, users, enableRetry, result, saveTranscript,
                getSession());
    }

    public void inviteToMeeting(MeetingInfo meetingInfo, Place place, String message,
                                STUser[] users,
                                boolean enableRetry,
                                boolean sendIMToSingleInvitee) {
        // Passes false for saveTranscript, not the component's transcript mode.
        inviteToMeeting(meetingInfo, place, message, users, enableRetry, sendIMToSingleInvitee, false);
    }

    /**
     * The invite dialog's Send goes to createMeeting, which drops the own user and picks chat or
     * another meeting kind from abExtras.
     */
    public void inviteDlgSendClicked(Dialog dialog, String meetingTitle, String message, STUser[] users,
                                     EncLevel encLevel, Vector abExtras) {
        createMeeting(meetingTitle, abExtras, message, users, encLevel);
    }

    public void inviteDialogCanceled(Dialog dialog) {
    }

    public void addMeetingListener(MeetingListener ml) {
        this.meetingListeners.addElement(ml);
    }

    public void removeMeetingListener(MeetingListener ml) {
        this.meetingListeners.removeElement(ml);
    }

    /**
     * Without a dialog, a conference chat is built at the conference encryption level and shown
     * with no title. With a dialog, the factory shows a chat-meeting invite dialog whose Send
     * comes back through inviteDlgSendClicked.
     */
    public void createConferenceChat(String confTitle, String message, boolean showDialog,
                                     STUser[] users) {
        if (!showDialog) {
            ChatModel model =
                new ChatModel(this.getSession(), confTitle, ConfModel.CONF_ENC_LEVEL, users,
                              message);
            this.chatFactory.createView(model, null, false);
        } else {
            this.chatFactory.doInviteDialog(this.getSession(), MeetingTypes.ST_CHAT_MEETING,
                                            confTitle,
                                            message, users, true, this);
        }
    }

    public void createMeeting(String mtgTitle, Vector abExtras, String message, STUser[] users,
                              EncLevel encLevel) {
        // Removes the own user by id, so [me, A, B] becomes [A, B].
        STUser[] _users = excludeSelf(users);
        // The meeting kind is read from the extras. Chat meetings stay in this component; every
        // other kind is handed to MeetingHandler.
        MeetingTypes type = ChatConstants.getMeetingType(abExtras);
        if (type.equals(MeetingTypes.ST_CHAT_MEETING)) {
            ChatModel model = new ChatModel(this.getSession(), mtgTitle, encLevel, _users, message);
            this.chatFactory.createView(model, null, false);

        } else {
            new MeetingHandler(type, mtgTitle, abExtras, message, _users, encLevel, this.getSession());
        }
    }

    /**
     * There are three routes. A chat meeting goes to createConferenceChat, another kind with a
     * dialog opens the invite dialog, and otherwise MeetingHandler starts it directly with no
     * extras and RC2 40 encryption.
     */
    public void createMeeting(MeetingTypes meetingType, String mtgTitle, String message,
                              boolean showDialog,
                              STUser[] users) {
        if (meetingType.equals(MeetingTypes.ST_CHAT_MEETING)) {
            createConferenceChat(mtgTitle, message, showDialog, users);
        } else if (showDialog) {
            this.chatFactory.doInviteDialog(this.getSession(), meetingType, mtgTitle, message, users,
                    true, this);
        } else { // just create, no invite dialog
            new MeetingHandler(meetingType, mtgTitle, null, message, users,
                    EncLevel.ENC_LEVEL_RC2_40, this.getSession());
        }
    }

    /**
     * A null array comes back as null. Otherwise a new array keeps the remaining users in their
     * original order, compared by id.
     */
    private STUser[] excludeSelf(STUser[] users) {
        if (users == null) {
            return null;
        }
        final int size = users.length;
        Vector v = new Vector();
        for (int i = 0; i < size; ++i) {
            if (!users[i].getId().equals(this.myUserInstance.getId())) {
                v.addElement(users[i]);
            }
        }
        STUser[] noSelf = new STUser[v.size()];
        v.copyInto(noSelf);
        return noSelf;
    }

    /**
     * Unsupported meeting types are logged and ignored. A non-chat meeting with no meeting
     * listener is declined with an error. Otherwise an auto-join is tried when requested, and if
     * that is not requested or fails, the invitation is parked and the join dialog is shown.
     */
    public void invitedToMeeting(Invitation invt, boolean doAutoJoin) {
        MeetingTypes type = invt.getMeetingInfo().getType();
        if (!isSupportedMeetingType(type)) {
            Debug.println("Invited to an unsupported meeting type: " + type);
            return;
        } else if (!type.equals(MeetingTypes.ST_CHAT_MEETING) && this.meetingListeners.isEmpty()) {
            // non-chat meetings can't be handled without a registered meeting listener,
            // so the invitation is declined.
            String msg =
                "Programer: In order to deal with this invitation you should register a meeting listener to the ChatUI component.";
            System.out.println(msg);

            // The same reason code is shown to the local user and sent back with the decline.
            int reason = -2147482363;
            this.chatFactory.displayErrorMessage(this.getSession(), reason, true);
            invt.decline(reason);
            return;
        }
        boolean handled = false;
        if (doAutoJoin) {
            handled = handleInvitation(invt);
        }
        // When handleInvitation returns false, for example because no chat with the inviter
        // exists, the user still gets the join dialog.
        if (!doAutoJoin || !handled) {
            MeetingInfo mtgInfo = invt.getMeetingInfo();
            // The key is the MeetingInfo hash code, so acceptMeeting and declineMeeting need a
            // MeetingInfo with the same hash. Two pending invitations with equal hashes share one
            // slot, and the later one replaces the earlier.
            this.pendingInvitations.put(new Integer(mtgInfo.hashCode()), invt);
            this.chatFactory.showJoinDialog(this.getSession(), mtgInfo, invt.getInviter(),
                    invt.getInviteMessage(), this);
        }
    }

    /**
     * Returns true for the six listed meeting types and false for any other.
     */
    private boolean isSupportedMeetingType(MeetingTypes type) {
        return (type.equals(MeetingTypes.ST_AUDIO_MEETING) ||
                type.equals(MeetingTypes.ST_CHAT_MEETING) ||
                type.equals(MeetingTypes.ST_VIDEO_MEETING) ||
                type.equals(MeetingTypes.ST_SHARE_MEETING) ||
                type.equals(MeetingTypes.ST_COLLABORATION_MEETING) ||
                type.equals(MeetingTypes.ST_AUDIOBRIDGE_MEETING));
    }

    /**
     * Auto-join works only through an existing chat with the inviter. Chat meetings switch that
     * chat into the conference, and other kinds upgrade the inviter's chat to the meeting. The
     * result is false when no such chat is found.
     */
    private boolean handleInvitation(Invitation invt) {
        boolean result = true;
        MeetingInfo idInfo = invt.getMeetingInfo();
        if (idInfo.getType().equals(MeetingTypes.ST_CHAT_MEETING)) {
            // Invitation type 2 is passed on as needToCall.
            boolean needToCall = (invt.getType() == 2);
            result = switchUserToConference(idInfo, invt.getInviter(), needToCall);

        } else {
            STId inviterId = invt.getInviter().getId();
            // The chat is taken out of the one-on-one registry before it is upgraded, so it is no
            // longer found as the inviter's private chat.
            ChatModel mdl = (ChatModel) this.chatsByPartner.remove(inviterId);
            if (mdl != null) {
                mdl.upgradeToMeeting(idInfo);
            } else {
                result = false;
            }
        }
        return result;
    }

    /**
     * Moves a model from the one-on-one registry to the conference registry under the given title
     * and attaches conference listeners.
     */
    synchronized void registerConfChat(ChatModel model, String confTitle) {
        this.chatsByPartner.remove(model.getPartner().getId());
        this.confChats.put(confTitle, model);
        addConfListeners(model);
    }

    private boolean switchUserToConference(MeetingInfo idInfo, STUser inviter,
            boolean needToCall) {
        boolean result = true;
        STId inviterId = inviter.getId();
        // Tries the direct key lookup first, then scans all chats with isPartnerId. If several
        // chats match, the last one enumerated is used.
        ChatModel mdl = (ChatModel) this.chatsByPartner.remove(inviterId);
        if (mdl == null) {
            Enumeration enum1 = this.chatsByPartner.elements();
            while (enum1.hasMoreElements()) {
                ChatModel chatModel = (ChatModel) enum1.nextElement();
                if (chatModel.isPartnerId(inviterId)) {
                    mdl = chatModel;
                }
            }
        }
        if (mdl != null) {
            mdl.switchToConference(this.getSession(), idInfo, needToCall);
        } else {
            result = false;
        }
        return result;
    }

    /**
     * The feature queries below share one pattern: they read the current server's attributes from
     * the watcher, and with no attributes known they return false.
     */
    public boolean isMeetingEnabled() {
        ServerAttributes attrs = this.serverWatcher.getServerAttributes(this.server);
        if (attrs != null) {
            return attrs.meetingEnabled;
        }
        return false;
    }

    public boolean isAudioEnabled() {
        // Audio, and video below, are reported off on Unix whatever the server allows.
        if (StaticProps.m_bUnixOS) {
            return false;
        }
        ServerAttributes attrs = this.serverWatcher.getServerAttributes(this.server);
        if (attrs != null) {
            return attrs.audioEnabled;
        }
        return false;
    }

    public boolean isAudioBridgeEnabled() {
        ServerAttributes attrs = this.serverWatcher.getServerAttributes(this.server);
        if (attrs != null) {
            return attrs.audioBridgeEnabled;
        }
        return false;
    }

    public boolean isVideoEnabled() {
        if (StaticProps.m_bUnixOS) {
            return false;
        }
        ServerAttributes attrs = this.serverWatcher.getServerAttributes(this.server);
        if (attrs != null) {
            return attrs.videoEnabled;
        }
        return false;
    }

    public boolean isWhiteBoardEnabled() {
        // When isServerVersionSupported is false, including when not logged in, this returns true
        // without reading the attributes. For a supported server, the server's flag decides, and
        // missing attributes give false.
        if (!isServerVersionSupported()) {
            return true;
        }
        ServerAttributes attrs = this.serverWatcher.getServerAttributes(this.server);
        if (attrs != null) {
            return attrs.whiteBoardEnabled;
        }
        return false;
    }

    public boolean isAppShareEnabled() {
        if (!isServerVersionSupported()) {
            return true;
        }
        ServerAttributes attrs = this.serverWatcher.getServerAttributes(this.server);
        if (attrs != null) {
            return attrs.appShareEnabled;
        }
        return false;
    }

    public String getMeetingURL() {
        ServerAttributes attrs = this.serverWatcher.getServerAttributes(this.server);
        if (attrs != null) {
            return attrs.meetingUrl;
        }
        // An empty string when no attributes are known for the server.
        return "";
    }

    public int getSSLPort() {
        ServerAttributes attrs = this.serverWatcher.getServerAttributes(this.server);
        if (attrs != null) {
            return attrs.sslPort;
        }
        // Zero when no attributes are known for the server.
        return 0;
    }

    public ServerWatcher getServerWatcher() {
        return this.serverWatcher;
    }

    /**
     * The server version holds its major part in the upper 16 bits and its minor part in the lower
     * 16. For example, 0x001E001D gives 30 and 29, which is supported; 0x001E001C gives 30 and 28,
     * which is not; 0x001F0000 gives 31 and 0, which is supported. Without a login the result is
     * false.
     */
    protected boolean isServerVersionSupported() {
        CommunityService cs =
            (CommunityService) this.session.getCompApi("com.pelrara.sametime.community.STBase");
        if (!cs.isLoggedIn()) {
            return false;
        }
        int ver = cs.getLogin().getServerVersion();
        short high = (short) (ver >> 16);
        short low = (short) (ver & 0xFFFF);
        if (high > 30 || (high == 30 && low >= 29)) {
            return true;
        }
        return false;
    }

    /**
     * Handles a new-IM notification and ignores any IM type other than 1. When no chat exists for
     * the partner, it builds a model, registers it with IM listeners and opens a view titled with
     * the partner's name; an existing chat gets no new view here.
     */
    void onImEvent(ImEvent event) {
        // "new IM" notification
        Im im = (Im) event.getSource();
        if (im.getType() != 1) {
            return;
        }
        STUserInstance partner = im.getPartnerDetails();
        STId partnerId = partner.getId();
        ChatModel model = (ChatModel) this.chatsByPartner.get(partnerId);
        if (model == null) {
            model = ChatModel.createModel(this.getSession(), partner, im, false);
            // Checks the registry again after createModel, so any entry that appeared during model
            // creation is kept rather than overwritten; the view is created either way.
            if (chatsByPartner.get(partnerId) == null) {
                this.chatsByPartner.put(partnerId, model);
                addImListeners(model);
            }
            String title = im.getPartnerDetails().getName();
            this.chatFactory.createView(model, title, false);
        }
    }

    /**
     * Removes the model from the registry that matches its mode: by conference title in conference
     * mode, otherwise by partner id.
     */
    synchronized void removeChat(ChatModel model) {
        if (model.isInConfMode()) {
            String confTitle = model.getConfInfo().getName();
            this.confChats.remove(confTitle);
        } else {
            STId partnerId = model.getPartner().getId();
            this.chatsByPartner.remove(partnerId);
        }
    }

    /**
     * The reverse of removeChat, which also attaches the listener kind that matches the model's
     * mode.
     */
    synchronized void addChat(ChatModel model) {
        if (model.isInConfMode()) {
            String confTitle = model.getConfInfo().getName();
            this.confChats.put(confTitle, model);
            addConfListeners(model);
        } else {
            STId partnerId = model.getPartner().getId();
            this.chatsByPartner.put(partnerId, model);
            addImListeners(model);
        }
    }

    protected void addConfListeners(ChatModel model) {
        model.addConfModelListener(new ChatConfListener(this));
    }

    protected void addImListeners(ChatModel model) {
        model.addImModelListener(new ChatImListener(this));
    }

    void launchMeeting(MeetingInfo idInfo, boolean addPhone, boolean doCall) {
        // The listener list is copied, so later add or remove calls do not change the set this
        // launcher sees.
        Vector invitees = (Vector) this.meetingListeners.clone();
        new MeetingLauncher(this.getSession(), idInfo, invitees, addPhone, doCall);
    }

    /**
     * Asks every one-on-one and conference model to close, then has the factory close all of its
     * windows.
     */
    void closeAllChats() {
        Enumeration iter = this.chatsByPartner.elements();
        while (iter.hasMoreElements()) {
            ChatModel model = (ChatModel) iter.nextElement();
            model.closeChat();
        }
        iter = this.confChats.elements();
        while (iter.hasMoreElements()) {
            ChatModel model = (ChatModel) iter.nextElement();
            model.closeChat();
        }
        this.chatFactory.closeAllWindows();
    }

    @Override
    public void start() {
        // Starting only asserts that the messaging service has been found by now.
        Debug.stAssert(this.imService != null);
    }

    @Override
    public void stop() {
        // Stopping closes every chat and every factory window.
        closeAllChats();
    }


    public boolean getBeepOnMessage() {
        return this.beepOnMessage;
    }

    public void setBeepOnMessage(boolean doBeep) {
        this.beepOnMessage = doBeep;
    }

    /**
     * Mirrors the constructor's wiring for services that load later. Each service is taken only
     * while its field is still null, so one already set is not replaced and its listener is not
     * added twice.
     */
    public void componentLoaded(STCompApi servComp) {
        if (this.imService == null && servComp instanceof InstantMessagingService) {
            this.imService = (InstantMessagingService) servComp;
            registerImListener();
            this.imService.registerImType(1);
        }
        if (this.commUI == null && servComp instanceof CommUI) {
            this.commUI = (CommUI) servComp;
        }
        if (this.communityService == null && servComp instanceof CommunityService) {
            this.communityService = (CommunityService) servComp;
            this.communityService.addLoginListener(this);
            if (this.communityService.isLoggedIn()) {
                Login login = this.communityService.getLogin();
                this.myUserInstance = login.getMyUserInstance();
                this.server = login.getServer();
                this.serverWatcher.addServer(this.server);
            }
        }
    }

    protected void registerImListener() {
        this.imService.addImServiceListener(new ImServiceListener2(this));
    }

    /**
     * A request id of zero shows nothing; any other id is passed to the factory as the error to
     * display.
     */
    public void sendFailed(int requestId, boolean milestoneMsg) {
        if (requestId != 0) {
            this.chatFactory.displayErrorMessage(this.getSession(), requestId, milestoneMsg);
        }
    }

    public boolean getToFrontOnMessage() {
        return this.toFrontOnMessage;
    }

    public void setToFrontOnMessage(boolean toFront) {
        this.toFrontOnMessage = toFront;
    }

    public boolean getBlinkOnMessage() {
        return this.blinkOnMessage;
    }

    public void setBlinkOnMessage(boolean yesNo) {
        this.blinkOnMessage = yesNo;
    }

    ChatModel getChatByPartnerId(STId partnerId) {
        return (ChatModel) this.chatsByPartner.get(partnerId);
    }

    public ChatFactory getChatFactory() {
        return this.chatFactory;
    }

    /**
     * All later views, dialogs and error messages go through the new factory.
     */
    public void setChatFactory(ChatFactory factory) {
        this.chatFactory = factory;
    }

    /* (non-Javadoc)
     * @see com.pelrara.sametime.chatui.ChatUI#declineMeeting(com.pelrara.sametime.chatui.MeetingInfo)
     */
    public void declineMeeting(MeetingInfo mi) {
        // The key must match the one invitedToMeeting stored, which is the hash code of an equal
        // MeetingInfo.
        Integer id = new Integer(mi.hashCode());
        Invitation inv = (Invitation) this.pendingInvitations.remove(id);
        Debug.stAssert(inv != null);
        // Declines with reason code zero.
        inv.decline(0);
    }

    /* (non-Javadoc)
     * @see com.pelrara.sametime.chatui.ChatUI#acceptMeeting(com.pelrara.sametime.chatui.MeetingInfo)
     */
    public void acceptMeeting(MeetingInfo mi) {
        Integer id = new Integer(mi.hashCode());
        Invitation inv = (Invitation) this.pendingInvitations.remove(id);
        Debug.stAssert(inv != null);
        if (mi.getType().equals(MeetingTypes.ST_CHAT_MEETING)) {
            // When a conference chat with this name is already open, no model or view is made.
            if (this.confChats.get(mi.getName()) == null) {
                // A model built from the invitation accepts it itself, so inv.accept is called
                // only on the non-chat path.
                ChatModel chatMdl = new ChatModel(this.getSession(), inv);
                chatMdl.acceptInvitation();
                this.chatFactory.createView(chatMdl, null, false);
            }
        } else {
            inv.accept();
            // Invitation type 3 becomes the addPhone argument; doCall is always false on this
            // path.
            boolean isAudioOnly = (inv.getType() == 3);
            launchMeeting(mi, isAudioOnly, false);
        }
    }

    /**
     * @see com.pelrara.sametime.chatui.ChatUI#addUrlClickListener(com.pelrara.sametime.chatui.UrlClickListener)
     */
    public void addUrlClickListener(UrlClickListener urlClick) {
        // URL click listeners are handed to the current chat factory.
        this.chatFactory.addUrlClickListener(urlClick);
    }

    /**
     * @see com.pelrara.sametime.chatui.ChatUI#removeUrlClickListener(com.pelrara.sametime.chatui.UrlClickListener)
     */
    public void removeUrlClickListener(UrlClickListener urlClick) {
        this.chatFactory.removeUrlClickListener(urlClick);
    }

    /**
     * Gets the cascading direction used for new windows.
     * @return the cascading direction of the chat factory.
     * @see ChatUIComp#setCascadingDirection(int)
     */
    public int getCascadingDirection() {
        // The cascading direction is kept by the chat factory, not by this component.
        return this.chatFactory.getCascadingDirection();
    }

    /**
     * Defines the cascading direction to be used when you create new
     * windows.
     * @param cascadingDirection the direction of the cascade.
     * @see ChatUIComp#getCascadingDirection()
     */
    public void setCascadingDirection(int cascadingDirection) {
        this.chatFactory.setCascadingDirection(cascadingDirection);
    }

}
