/*
 * Keeps one table of the users and groups that each client session watches and mirrors it to the
 * server over a channel of service type 17. Login and service callbacks drive that channel:
 * loggedIn senses the service, serviceAvailable creates and opens the channel, and channelOpened
 * marks the service up and rewatches everything in the table. When the channel closes or fails to
 * open, every watched user is set offline, group content is cleared and the service is requested
 * again if recovery is allowed. Incoming StatusEvents create, reset and destroy lists and add or
 * remove watches, but only the first watch or the last unwatch of an entity reaches the server.
 * Server snapshots and updates are decoded into the table and sent out again as one StatusEvent
 * per session.
 */
package com.pelrara.sametime.awareness;

import com.pelrara.sametime.community.Channel;
import com.pelrara.sametime.community.ChannelEvent;
import com.pelrara.sametime.community.ChannelListener;
import com.pelrara.sametime.community.ChannelService;
import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.community.LoginEvent;
import com.pelrara.sametime.community.LoginListener;
import com.pelrara.sametime.community.ServiceEvent;
import com.pelrara.sametime.community.ServiceListener;
import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STCompApi;
import com.pelrara.sametime.core.comparch.STCompImpl;
import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.types.STGroup;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STObject;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.types.STUserInstance;
import com.pelrara.sametime.core.types.STUserStatus;
import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.core.util.Dumpable;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Awareness service is used to send and receive notifications about online status.
 */
public class AwarenessImpl extends STCompImpl implements ChannelListener, LoginListener, ServiceListener {

    /**
     * Compared in channelOpened with the channel's negotiated protocol version; at or above this
     * value the channel create data starts with the maximum attribute size, and the attribute
     * filter is set.
     */
    private static final int PROT_VERSION_WIO_WITH_ATTS = 196613;

    /**
     * At or above this version each status record carries a trailing net icon id string; it is
     * also the version requested in createWIOChannel, so 196614 turns on both features and 196613
     * only attributes.
     */
    private static final int PROT_VERSION_WIO_WITH_NET_ICON = 196614;

    // WIO channel message types
    static final short REQUEST_NO_REQUEST = 0;

    /**
     * Message types sent to the server by submitList and rewatchEntities; the payload is always
     * built by generateWatchMessage.
     */
    static final short REQUEST_ADD = 104;

    static final short REQUEST_REMOVE = 105;

    static final short RECIEVE_NO_EVENT = 0;

    /**
     * A snapshot starts with a record count, while an update carries exactly one record with no
     * count; both are decoded by changeUsersStatus.
     */
    static final short RECIEVE_SNAPSHOT = 500;

    static final short RECIEVE_UPDATE = 501;

    /**
     * Decoded by clearGroup; the payload is a short followed by a group id.
     */
    static final short CLEAR_GROUP_CONTENT = 502;

    // end of constants definition
    Channel m_channel;

    /**
     * Shared table of sessions, watched objects and groups, with the set of sessions watching each
     * entry; all watch and unwatch decisions are made by asking it.
     */
    WioEntityTable m_watchedEntities;

    /**
     * Set in loggedIn and read only for the log line in channelOpened.
     */
    STUserInstance m_loginInfo;

    private String m_serverName;

    /**
     * Set only by requestBLService while logged in; cleared on logout and in destroyWIOChannel so
     * the next login senses the service again.
     */
    private boolean m_serviceRequested = false;

    private ChannelService m_channelService;

    private CommunityService m_comm;

    /**
     * True from channelOpened until channelDestroyed; isServiceAvailable returns it.
     */
    private boolean m_serviceUp;

    /**
     * Read from the channel create data only when the protocol version is at least
     * PROT_VERSION_WIO_WITH_ATTS; otherwise it keeps its earlier value, 0 until a channel sets it.
     */
    int m_maxAttributeSize;

    /**
     * Turns an STObject into the watched object kept in the table and supplies the type code that
     * addObjWatch stores with it.
     */
    WatchedObjectsFactory m_objectFactory = new WatchedObjectsFactory();

    // attributes protocol implementation
    private AttributeProtocol m_attribImpl;

    /**
     * Decides whether changeUsersStatus reads a net icon id from each status record; without it
     * the id passed to the table stays null.
     */
    private boolean m_isNetIconSupported;

    private Logger m_logger = Logger.getLogger("com.pelrara.sametime.awareness");

    /**
     * AwarenessService constructor.
     *
     * @param sess the session this component belongs to.
     */
    public AwarenessImpl(STSession sess) throws DuplicateObjectException {
        // Both service lookups use the same component name, so one component supplies both the
        // community and the channel API; if it is not loaded yet, componentLoaded fills the fields
        // in later. The attribute protocol is loaded last, after the table exists.
        super("com.pelrara.sametime.awareness.AwarenessComp", sess);
        m_serverName = ""; //$NON-NLS-1$
        m_serviceUp = false;
        m_isNetIconSupported = false;
        m_comm = (CommunityService) sess.getCompApi("com.pelrara.sametime.community.STBase");
        if (m_comm != null) {
            m_comm.addLoginListener(this);
            m_comm.addServiceListener(this);
        }
        m_channelService = (ChannelService) sess.getCompApi("com.pelrara.sametime.community.STBase");
        m_watchedEntities = new WioEntityTable(this);
        loadProtocolImpl();

    }

    /**
     * Start AwarenessService.
     */
    public void start() {
        if (m_logger.isLoggable(Level.FINER)) {
            m_logger.logp(Level.FINER, this.getClass().getName(), "start", this + ": Start Called.");//$NON-NLS-1$ //$NON-NLS-2$
        }
        // Only checks that the community service is present; the channel is opened later by the
        // login and service callbacks, not here.
        Debug.stAssert(m_comm != null);
        return;
    }

    /**
     * Stop Awareness service.
     */
    public void stop() {

        super.stop();

        if (m_logger.isLoggable(Level.FINER)) {
            m_logger.logp(Level.FINER, this.getClass().getName(), "stop", this + ": Stop Called."); //$NON-NLS-1$ //$NON-NLS-2$
        }

        // The listeners are removed before the channel is closed, so later login or service events
        // no longer reach this object; the channel is only closed if one exists.
        m_comm.removeLoginListener(this);
        m_comm.removeServiceListener(this);
        if (null != m_channel) {
            destroyWIOChannel();
        }
    }

    /**
     * Component loaded callback.
     *
     * @param api compoment api.
     */
    public void componentLoaded(STCompApi api) {
        // Each service is taken only while its field is still null, so loading the component again
        // does not register the listeners a second time.
        if (null == m_comm && api instanceof CommunityService) {
            m_comm = (CommunityService) api;
            m_comm.addLoginListener(this);
            m_comm.addServiceListener(this);
        }
        if (null == m_channelService && api instanceof ChannelService) {
            m_channelService = (ChannelService) api;
        }
    }

    /**
     * Create watch list for new incoming session.
     *
     * @param sessionId id of session.
     */
    public void createList(Integer sessionId) {
        // Calling this again with an existing id does nothing; sessions created here are visible,
        // unlike the internal ones made in watchGroup, so they receive status events.
        if (m_watchedEntities.isSessionExists(sessionId)) {
            return;
        }

        Session session = new Session(sessionId, true);
        m_watchedEntities.addSession(session);
    }

    /**
     * Destroy watch list.
     *
     * @param sessionId id of session.
     */
    public void destroyList(Integer sessionId) {
        if (!m_watchedEntities.isSessionExists(sessionId)) {
            return;
        }

        // Watches are removed first so that entries held only by this session are sent in a remove
        // request before the session leaves the table.
        resetList(sessionId);
        m_watchedEntities.removeSession(sessionId);
    }

    /**
     * Add watched objects to the list.
     *
     * @param sessionId watch objects session id.
     * @param objects STObject array to be added to watch list.
     */
    void watchObjects(Integer sessionId, STObject[] objects) {
        // An unknown session is ignored. Each object is handled by watchGroup or watchObject, and
        // only the entries they return, meaning those watched for the first time, are sent
        // together in one add request; if A is already watched by another session and B is new,
        // the message lists only B.
        if (!m_watchedEntities.isSessionExists(sessionId)) {
            return;

        }

        Vector vec = new Vector();

        Object entity = null;
        for (int i = 0; i < objects.length; i++) {

            if (null != objects[i]) {
                if (objects[i] instanceof STGroup) {
                    entity = watchGroup(sessionId, (STGroup) objects[i]);
                } else {
                    entity = watchObject(sessionId, objects[i]);
                }
            }

            if (null != entity) {
                vec.addElement(entity);
            }
        }

        // When the channel is not open nothing is sent, but the entries stay in the table and
        // rewatchEntities sends them after the next channelOpened.
        submitList(vec, REQUEST_ADD);
    }

    /**
     * Returns the new table entry only when no session watched the object before. Otherwise the
     * session is added to the existing entry, cached status and attributes are replayed to it, and
     * null is returned, so the server is not asked again.
     */
    private WioObject watchObject(Integer sessionId, STObject object) {
        WioObject event = null;
        WioObject entity = m_watchedEntities.getObj(object.getId());

        // this is similar object, the one that already watched by another
        // session.
        // if there is no object that link to object ID then watch is not set
        // ON for it and reference count stay 0
        if (null != entity && entity.isWatchedBySession()) {
            entity.addWatch(sessionId);

            // check if user visibility and there is appropriate current status.
            Session session = m_watchedEntities.getSession(sessionId);
            // Invisible sessions, the internal ones made for groups, get no replay; a visible
            // session gets a clone of the cached user, and only once a status has been received.
            if (session.isVisible()) {
                if (entity.getWatchedObject() instanceof STWatchedUser) {
                    STWatchedUser user = (STWatchedUser) entity
                            .getWatchedObject();
                    if (null != user.getStatus()) {
                        STWatchedUser[] users = new STWatchedUser[] { (STWatchedUser) user
                                .clone() };
                        StatusEvent evt = new StatusEvent(this,
                                StatusEvent.USERS_STATUS_CHANGED, sessionId,
                                users);
                        sendEvent(evt);
                    }
                }

                if (null != m_attribImpl
                        && entity.getWatchedObject().getAttributes().size() > 0) {
                    STWatchedObject so = (STWatchedObject) entity
                            .getWatchedObject().clone();
                    m_attribImpl.sendAttributesSnapshot(so, sessionId);
                }
            }
        } else {
            // not watched yet, create a new watch entry
            STWatchedObject wioObj = m_objectFactory.getWatchedObject(object);

            // The new entry is returned so that watchObjects includes it in the add request.
            event = m_watchedEntities.addObjWatch(wioObj,
                    m_objectFactory.getType(object), sessionId);
        }
        return event;
    }

    /**
     * On the first watch of a group, creates the group entry plus a hidden session with a unique
     * id that will later hold watches on the group's members. Later watchers get a snapshot of the
     * members already known, each tagged with this group, and null is returned so nothing goes to
     * the server.
     */
    private WioGroup watchGroup(Integer sessionId, STGroup group) {
        WioGroup event = null;
        WioGroup entity = m_watchedEntities.getGroup(group.getId());

        if (null == entity) {
            // event tobe send to server
            event = m_watchedEntities.addGroupWatch(group, sessionId);

            // create internal invisible session
            Session intSession = new Session(getUniqueId(), false);
            m_watchedEntities.addSession(intSession);
            // Stored on the group so that stopGroupWatch can reset the hidden session and
            // changeUsersStatus can add member watches under it.
            event.setInvisibleSession(intSession.getId());

        } else {
            entity.addWatch(sessionId);

            // snapshot of all group users will be sent back (if there is any)
            WioObject[] wio = m_watchedEntities.getUsersInGroups(group);
            // Null means no members are known yet, so no snapshot event is sent.
            if (null != wio) {
                STWatchedUser[] wiousers = new STWatchedUser[wio.length];
                for (int i = 0; i < wio.length; i++) {
                    wiousers[i] = (STWatchedUser) wio[i].getWatchedObject()
                            .clone();
                    wiousers[i].setGroup(group);
                }
                StatusEvent evt = new StatusEvent(this,
                        StatusEvent.USERS_STATUS_CHANGED, sessionId, wiousers);
                sendEvent(evt);

                if (null != m_attribImpl) {
                    for (int i = 0; i < wio.length; i++) {
                        m_attribImpl
                                .sendAttributesSnapshot(wiousers[i], sessionId);
                    }
                }

            }
        }

        return event;
    }

    /**
     * Stop object watch.
     *
     * @param sessionId watch objects session id.
     * @param objects STObject array to stop watch.
     */
    void stopWatch(Integer sessionId, STObject[] objects) {
        // Works like watchObjects in reverse: only entries that no session watches any more after
        // removal are collected into one remove request.
        Vector vec = new Vector();
        Object entity = null;
        for (int i = 0; i < objects.length; i++) {
            if (objects[i] instanceof STGroup) {
                entity = stopGroupWatch(sessionId, (STGroup) objects[i]);
            } else {
                entity = stopObjectWatch(sessionId, objects[i]);
            }

            if (null != entity) {
                vec.addElement(entity);
            }
        }

        submitList(vec, REQUEST_REMOVE);
    }

    private WioObject stopObjectWatch(Integer sessionId, STObject object) {
        WioObject event = null;

        // The table drops this session's watch and returns the entry; it is reported to the server
        // only when no other session still watches it.
        WioObject entity = m_watchedEntities.removeObjWatch(object, sessionId);

        if (null != entity && !entity.isWatchedBySession()) {
            event = entity;
        }

        return event;
    }

    private WioGroup stopGroupWatch(Integer sessionId, STGroup stgroup) {
        WioGroup event = null;
        // The group is reported only when the table no longer holds it, meaning the last watcher
        // left. Resetting the hidden session then removes member watches that existed only because
        // of the group.
        WioGroup entity = m_watchedEntities.removeGroupWatch(stgroup, sessionId);

        if (null != entity
                && null == m_watchedEntities.getGroup(stgroup.getId())) {
            event = entity;

            // clean internal groups watch.
            resetList(event.getInvisibleSessionId());

        }

        return event;
    }

    private void submitList(Vector vec, short submitRequest) {
        // channel must be ready and to contain some objects in list
        if (null != m_channel && m_channel.isOpen() && vec.size() > 0) {
            byte[] msg = generateWatchMessage(vec);
            m_channel.sendMsg(submitRequest, msg, false);
        }
    }

    /**
     * Reset list of watched objects.
     *
     * @param sessionId id of session whose watches are removed.
     */
    public void resetList(Integer sessionId) {
        // Users and then groups are stopped in two passes, each able to send its own remove
        // request; the session itself stays registered, and only destroyList removes it.
        if (!m_watchedEntities.isSessionExists(sessionId)) {
            return;
        }

        Vector vec = m_watchedEntities.sessionUsers(sessionId);
        Vector vecgroup = m_watchedEntities.sessionGroups(sessionId);

        STObject[] objs = new STObject[vec.size()];
        vec.copyInto(objs);
        stopWatch(sessionId, objs);

        objs = new STObject[vecgroup.size()];
        vecgroup.copyInto(objs);
        stopWatch(sessionId, objs);
    }

    /**
     * Check if service is available
     */
    protected boolean isServiceAvailable() {
        return m_serviceUp;
    }

    /**
     * WIO channel events handler.
     *
     * @param event channel open event.
     */
    public void channelOpened(ChannelEvent event) {
        if (m_logger.isLoggable(Level.FINE)) {
            m_logger.fine("WIO channel was opened, from user id ["
                    + m_loginInfo.getId().getId() + "]");//$NON-NLS-1$ //$NON-NLS-2$
        }
        Channel h_channel = event.getChannel();
        Debug.stAssert(m_channel == h_channel);
        m_serverName = m_channel.getRemoteInfo().getCommunityName();
        // For version 196614 both this flag and the attribute branch below are on; for 196613 only
        // the attribute branch runs.
        m_isNetIconSupported = (m_channel.getProtocolVersion() >= PROT_VERSION_WIO_WITH_NET_ICON);

        if (m_logger.isLoggable(Level.FINEST)) {
            m_logger.logp(Level.FINEST, this.getClass().getName(),
                    "channelOpened", "AwarenessService: m_isNeticonSupported = " + m_isNetIconSupported); //$NON-NLS-1$ //$NON-NLS-2$
        }

        if (m_channel.getProtocolVersion() >= PROT_VERSION_WIO_WITH_ATTS) {
            // data should have 4 bytes
            try {
                // The maximum attribute size is the first int of the create data; if it cannot be
                // read a warning is logged, the old value is kept and the filter is still set.
                NdrInputStream in = new NdrInputStream(m_channel.getCreateData());
                in.loadMark();
                m_maxAttributeSize = in.readInt();
            } catch (IOException e) {
                if (m_logger.isLoggable(Level.WARNING)) {
                    m_logger.log(Level.WARNING, e.getLocalizedMessage(), e);
                }
            }

            // set filter according to protocol version.
            if (null != m_attribImpl) {
                m_attribImpl.setFilter();
            }
        }

        // generate internal event for service up.
        AwarenessServiceEvent svcEvt = new AwarenessServiceEvent(this,
                -2147483644);
        // The service-up event id is passed as a literal value, the counterpart of the one sent in
        // channelDestroyed.
        sendEvent(svcEvt);

        if (m_logger.isLoggable(Level.FINER)) {
            m_logger.logp(Level.FINER, this.getClass().getName(),
                    "channelOpened", "WIO: SERVICE-UP");//$NON-NLS-1$ //$NON-NLS-2$
        }
        m_serviceUp = true;
        // The server starts with no watches on a new channel, so every entry in the table is sent
        // again in one add request, followed by the attributes.
        if (!m_watchedEntities.isEmpty()) {
            rewatchEntities();
            if (null != m_attribImpl) {
                m_attribImpl.resendAttributes();
            }
        }
    }

    /**
     * WIO events handler.
     *
     * @param event message event.
     */
    public void channelMsgReceived(ChannelEvent event) {
        boolean isHandled;
        isHandled = true;
        Channel h_channel = event.getChannel();
        Debug.stAssert(m_channel == h_channel);

        // Snapshots, updates and group clears are handled here; any other type is left unhandled
        // for the attribute protocol.
        switch (event.getMessageType()) {
        case RECIEVE_SNAPSHOT:
        case RECIEVE_UPDATE:
            changeUsersStatus(event.getMessageType(), event.getData());
            break;
        case CLEAR_GROUP_CONTENT:
            clearGroup(event.getData());
            break;

        default:
            isHandled = false;
        }

        // any further proccessing.
        if (!isHandled && null != m_attribImpl) {
            // Unhandled types go to the attribute protocol together with the encryption flag; when
            // no attribute protocol was loaded they are dropped.
            m_attribImpl.handleMsg(event.getMessageType(), event.getData(),
                    event.isEncrypted());
        }

    }

    /**
     * Try to recover if channel open is failed.
     */
    public void channelOpenFailed(ChannelEvent event) {
        Channel h_channel = event.getChannel();
        Debug.stAssert(m_channel == h_channel);
        // Recovery is skipped only for the reason code -2147483643; any other failure requests the
        // service again.
        boolean recover = (event.getReason() != -2147483643);

        channelDestroyed(event.getReason(), event.getData(), recover);
    }

    public void channelClosed(ChannelEvent event) {
        if (m_logger.isLoggable(Level.INFO)) {
            m_logger.info("WIO channel was closed, reason ["
                    + event.getReason() + "]");//$NON-NLS-1$ //$NON-NLS-2$
        }
        Channel h_channel = event.getChannel();
        Debug.stAssert(m_channel == h_channel);
        // A closed channel is always recovered, as long as the user is still logged in (checked in
        // requestBLService).
        channelDestroyed(event.getReason(), event.getData(), true);

    }

    /**
     * Channel destroyed process.
     *
     * @param reason destroyed reason
     * @param data reason's data.
     * @param recover should channel be recovered.
     */
    private void channelDestroyed(int reason, byte[] data, boolean recover) {
        // clean and clear
        m_channel = null;
        // With m_channel already null, submitList and isChannelOpen treat the channel as gone,
        // while the table keeps every watch so it can be replayed on reopen.
        m_serviceUp = false;

        // generate internal service down event.
        AwarenessServiceEvent event = new AwarenessServiceEvent(this,
                -2147483643);
        sendEvent(event);

        // change online status for EVERY user on any list to be offline status
        Enumeration e = m_watchedEntities.getUsers();
        // One status object with type 0 and an empty description is assigned to every watched
        // user, so they all share that instance until an update replaces it.
        STUserStatus status = new STUserStatus((short) 0,
                0, "");  //$NON-NLS-1$

        while (e.hasMoreElements()) {
            WioObject entity = (WioObject) e.nextElement();
            if (entity.getWatchedObject() instanceof STWatchedUser) {
                STWatchedUser user = (STWatchedUser) entity.getWatchedObject();
                user.setStatus(status);
            }
        }

        // groups content that now is invisible
        e = m_watchedEntities.getGroups();
        while (e.hasMoreElements()) {
            WioGroup group = (WioGroup) e.nextElement();
            // Group content is cleared in the table only; unlike clearGroup, no
            // CLEAR_GROUP_CONTENT event is sent to sessions here.
            m_watchedEntities.clearGroupContent(group.getSTGroup());
        }

        if (recover) {
            requestBLService();
        }
    }

    public void serviceAvailable(ServiceEvent event) {
        // skip not WIO service
        if (event.getServiceType() != 17) {
            return;
        }

        // we need to ask for service and then we will get notification about
        // being UP.
        if ((null == m_channel) && m_comm.isLoggedIn()) {
            if (m_logger.isLoggable(Level.FINE)) {
                m_logger
                        .fine("Buddylist service (ST_SVC_TYPE_WIO) availability event received.  Opening channel to service");//$NON-NLS-1$
            }
            createWIOChannel();
        }

    }

    public void loggedIn(LoginEvent event) {
        // The service is sensed only if not already requested; the login info is read after that.
        Debug.stAssert(m_channel == null);
        if (!m_serviceRequested) {
            requestBLService();
        }
        m_loginInfo = m_comm.getLogin().getMyUserInstance();

    }

    public void communitiesQueried(String[] communities) {

    }

    public void loggedOut(LoginEvent event) {
        // Only the request flag is reset here; the channel itself is torn down through the channel
        // callbacks.
        m_serviceRequested = false;
    }

    /**
     * Event from server, need to change user status by his ID
     *
     * @param messageType snapshot or update message type.
     * @param data message data.
     */
    private void changeUsersStatus(short messageType, byte[] data) {
        // Record layout read here: a short type, where only type 2 is decoded, then the user id,
        // the group id string, an online flag byte and, when online, a skipped string, the status
        // type, a skipped int, the description and the user name, then an optional net icon id. An
        // update holds one record because userCount defaults to 1.
        int i, userCount = 1;
        NdrInputStream in = new NdrInputStream(data);
        Vector vecOut = new Vector();
        Vector vecAtts = new Vector();
        String netIconId = null;

        try {
            if (messageType == RECIEVE_SNAPSHOT) {
                // snapshot (we receive all watched)
                userCount = in.readInt();
            }

            // now reads all users and update them in table,
            for (i = userCount; i > 0; i--) {
                // Each record is framed by loadMark and skipMarks, so record types other than 2,
                // and extra trailing fields, are skipped without breaking the reading of the next
                // record.
                in.loadMark();
                int rType = in.readShort();
                if (rType == 2) {
                    STId id = new STId(in);
                    // The group id takes the community name from the user id; an empty string
                    // means the user is not reported in a public group.
                    STId groupId = new STId(in.readUTF(),
                        id.getCommunityName());

                    String statusDescription;
                    String userName;
                    short onlineStatusType;
                    boolean status = (in.readByte() != 0);

                    if (status) {
                        in.readUTF();
                        onlineStatusType = in.readShort();
                        if (onlineStatusType == 0) {
                            // An online record with status type 0 is stored as 0x8000, so 0 stays
                            // reserved for the offline branch below.
                            onlineStatusType = (short) 0x8000;
                        }
                        in.readInt();
                        statusDescription = in.readUTF();
                        userName = in.readUTF();
                    } else {
                        onlineStatusType = 0;
                        statusDescription = ""; //$NON-NLS-1$
                        userName = ""; //$NON-NLS-1$
                    }

                    if (m_isNetIconSupported) {
                        netIconId = in.readUTF();
                    }

                    boolean updateAtts = false;
                    // need to track if attributes need to be send.
                    if ((null != m_attribImpl)
                            && (RECIEVE_SNAPSHOT == messageType)) {
                        // Checked before setUserStatus so it sees the entry as it was before this
                        // record was applied.
                        updateAtts = checkNeedForAttributeDispatch(id, groupId,
                                status);
                    }

                    WioObject entry = m_watchedEntities.setUserStatus(id,
                            groupId, userName, onlineStatusType,
                            statusDescription, netIconId);

                    // Attributes of a user who went offline are cleared in the table; the clone
                    // for dispatch is made afterwards, so it carries none either.
                    if (!status) {
                        entry.getWatchedObject().getAttributes().clear();
                    }

                    STWatchedUser user = createObjForDispatch(entry, groupId);
                    vecOut.addElement(user);

                    // we have special handling for public groups; internal
                    // watch for opened public group if watch exists;
                    if (!groupId.getId().equalsIgnoreCase("")) //$NON-NLS-1$
                     {
                        // The user has a group only when createObjForDispatch found that group in
                        // the table. If the entry is not yet watched by the group's hidden
                        // session, it is watched there, which sends an add request when it is the
                        // first watch on that user.
                        if (null != user.getGroup()) {
                            // if watched object is not being watched by any
                            // public group
                            WioGroup wgroup = m_watchedEntities
                                    .getGroup(groupId);

                            if (!entry.isWatched(wgroup
                                    .getInvisibleSessionId())) {
                                // for internal invisible session add it to object watch.
                                STObject[] o = { entry.getWatchedObject() };
                                watchObjects(wgroup.getInvisibleSessionId(), o);
                            }
                        } else {
                            if (m_logger.isLoggable(Level.INFO)) {
                                m_logger
                                        .info("Received a status event for a user in a public group, but the public group is not in our watch list: " //$NON-NLS-1$
                                                + "User ID = " //$NON-NLS-1$
                                                + entry.getWatchedObject()
                                                        .getId().getId()
                                                + " Group ID = " //$NON-NLS-1$
                                                + groupId);
                            }
                        }
                    }
                    // Only snapshot records for which checkNeedForAttributeDispatch returned true
                    // are queued for the attribute resend.
                    if (updateAtts) {
                        vecAtts.addElement(user);
                    }
                }
                in.skipMarks();
            }

            // Status events for all records go out first, and only then the queued attribute
            // snapshots; an IOException stops decoding, so the records not yet read are lost.
            notifyStatusChange(vecOut);

            // reverse send attributes
            if (vecAtts.size() > 0) {
                m_attribImpl.sendAttributesSnapshot(vecAtts);
            }
        } catch (IOException e) {
            if (m_logger.isLoggable(Level.WARNING)) {
                m_logger.log(Level.WARNING, e.getLocalizedMessage(), e);
            }
        }

    }

    private boolean checkNeedForAttributeDispatch(STId id, STId groupId,
            boolean status) {
        // True only for an online user whose entry exists, has attributes and is not watched under
        // the given group id.
        boolean need = false;
        if (status) {
            WioObject e = m_watchedEntities.getObj(id);
            if ((null != e) && (e.getWatchedObject().getAttributes().size() > 0)) {
                if (false == e.isWatched(groupId)) {
                    need = true;
                }
            }
        }
        return need;
    }

    private void rewatchEntities() {
        // Called only from channelOpened, after m_channel is known to be set; the whole table goes
        // out in one request.
        byte[] msg = generateWatchMessage(m_watchedEntities
                .getAllWatchedEntities());
        m_channel.sendMsg(REQUEST_ADD, msg, false);
    }

    private STWatchedUser createObjForDispatch(WioObject entry, STId groupId) {
        // Group included as part of object IF Object in PUBLIC GROUP
        STWatchedUser user = (STWatchedUser) entry.getWatchedObject().clone();
        if (groupId != null && (!groupId.getId().equalsIgnoreCase(""))) { //$NON-NLS-1$
            // if group ID user with status in group we need to find if this
            // group in watching list
            // if YES group is relevant
            WioGroup group = m_watchedEntities.getGroup(groupId);
            if (null != group) {
                user.setGroup(group.getSTGroup());
            }
        }
        return user;
    }

    private void notifyStatusChange(Vector vecOut) {
        // generate user list per session
        Hashtable table = new Hashtable();

        Enumeration sessions;
        Enumeration targets = vecOut.elements();
        while (targets.hasMoreElements()) {
            STWatchedUser sTUser = (STWatchedUser) targets.nextElement();

            if (null != sTUser.getGroup()) {
                sessions = m_watchedEntities.getGroupWatchingSessions(sTUser
                        .getGroup().getId());
            } else {
                sessions = m_watchedEntities
                        .getObjWatchingSessions(sTUser.getId());
            }

            while ((null != sessions) && sessions.hasMoreElements()) {
                Integer sId = (Integer) sessions.nextElement();

                // check also that session is visible
                Session session = m_watchedEntities.getSession(sId);
                if (session.isVisible()) {
                    Vector vec = (Vector) table.get(sId);
                    if (null == vec) {
                        vec = new Vector();
                        table.put(sId, vec);
                    }

                    vec.addElement(sTUser);
                }
            }
        }

        // all users prepared, now we can send updated
        sessions = table.keys();

        while (sessions.hasMoreElements()) {
            Integer sessionId = (Integer) sessions.nextElement();
            Vector vec = (Vector) table.get(sessionId);
            STWatchedUser[] updatedUsers = new STWatchedUser[vec.size()];
            vec.copyInto(updatedUsers);

            StatusEvent evt = new StatusEvent(this,
                    StatusEvent.USERS_STATUS_CHANGED, sessionId, updatedUsers);
            sendEvent(evt);
        }

    }

    private void clearGroup(byte[] data) {
        STId groupId = null;
        NdrInputStream in = new NdrInputStream(data);

        try {
            // The leading short is skipped and the group id follows it; if reading fails a warning
            // is logged and the lookup below runs with a null id.
            in.readShort();
            groupId = new STId(in);
        } catch (IOException e) {
            if (m_logger.isLoggable(Level.WARNING)) {
                m_logger.log(Level.WARNING, e.getLocalizedMessage(), e);
            }
        }

        Enumeration sessions = m_watchedEntities
                .getGroupWatchingSessions(groupId);

        // No watching sessions means the group is not tracked, so nothing is cleared.
        if (sessions == null)
         {
            return;
        }

        WioGroup group = m_watchedEntities.getGroup(groupId);
        STGroup stgroup = group.getSTGroup();

        while (sessions.hasMoreElements()) {
            Integer sess = (Integer) sessions.nextElement();
            // notify every watching session that the group content is cleared
            StatusEvent evt = new StatusEvent(this,
                    StatusEvent.CLEAR_GROUP_CONTENT, sess, stgroup);
            sendEvent(evt);
        }

        // The table content is cleared only after every watching session has been told.
        m_watchedEntities.clearGroupContent(stgroup);
    }

    private void requestBLService() {
        // Does nothing while logged out, so the flag stays false and loggedIn will sense the
        // service later.
        if (m_comm.isLoggedIn()) {
            m_serviceRequested = true;
            m_comm.senseService(17);
        }
    }

    private void createWIOChannel() {
        // The channel uses type 17 for both arguments, the highest protocol version known here and
        // no encryption; the listener is added before open() so the open result reaches this
        // object.
        m_channel = m_channelService.createChannel(17,
                17, PROT_VERSION_WIO_WITH_NET_ICON,
                EncLevel.ENC_LEVEL_NONE, null, null);
        m_channel.addChannelListener(this);
        m_channel.open();
    }

    private void destroyWIOChannel() {
        // Closed with reason 0; m_channel itself is not cleared here, and the flag reset lets a
        // later login sense the service again.
        m_channel.close(0, null);
        m_channel.removeChannelListener(this);
        m_serviceRequested = false;
    }

    private byte[] generateWatchMessage(Vector listTosend) {
        NdrOutputStream out = new NdrOutputStream();

        try {
            // get entities count to be watched
            out.writeInt(listTosend.size());

            Enumeration e = listTosend.elements();

            while (e.hasMoreElements()) {
                // all watched objects or group will dump themselves to output
                // stream.
                Dumpable watch = (Dumpable) e.nextElement();
                watch.dumpToStream(out);
            }

        } catch (IOException e) {
            if (m_logger.isLoggable(Level.WARNING)) {
                m_logger.log(Level.WARNING, e.getLocalizedMessage(), e);
            }
        }

        return out.toByteArray();
    }

    public void processSTEvent(STEvent event) {
        // Attribute events reach the attribute protocol only if one was loaded; anything else goes
        // to the base class.
        if (event instanceof StatusEvent) {
            processStatusEvent((StatusEvent) event);
        } else if (event instanceof AttributeEvent && null != m_attribImpl) {
            m_attribImpl.processSTEvent(event);
        } else {
            super.processSTEvent(event);
        }
    }

    protected void processStatusEvent(StatusEvent event) {
        // Event ids 1, 2, 3, 5 and 6 map to create, destroy, reset, watch and stop watch; any
        // other id is left unhandled and not consumed.
        switch (event.getId()) {
        case 1: {
            createList(event.getListId());
            event.setConsumed(true);
            break;
        }

        case 2: {
            destroyList(event.getListId());
            event.setConsumed(true);
            break;
        }

        case 3: {
            resetList(event.getListId());
            event.setConsumed(true);
            break;
        }

        case 5: {
            watchObjects(event.getListId(), event.getSTObjects());
            event.setConsumed(true);
            break;
        }

        case 6: {
            stopWatch(event.getListId(), event.getSTObjects());
            event.setConsumed(true);
            break;
        }
        }
    }

    /**
     * use reflection to load attribute protocol implementation
     */
    private void loadProtocolImpl() {
        try {
            Class<?> t = Class.forName("com.pelrara.sametime.awareness.AttribProtocolImpl"); //$NON-NLS-1$
            // The constructor is looked up by the runtime class of this, so the attribute class
            // must declare a constructor taking exactly that type. On any failure m_attribImpl
            // stays null and every attribute step in this class is skipped.
            Constructor<?> constr = t.getConstructor(new Class[] { this.getClass() });
            m_attribImpl = (AttributeProtocol) constr
                    .newInstance(new Object[] { this });
        } catch (ClassNotFoundException ce) {
            if (m_logger.isLoggable(Level.WARNING)) {
                m_logger
                    .logp(
                        Level.WARNING,
                        AwarenessImpl.class.getName(),
                        "loadProtocolImpl", "Failed to load Attribute Protocol Implementation" + //$NON-NLS-1$ //$NON-NLS-2$
                        " WIO Component is functional but with limited features"); //$NON-NLS-1$
            }
        } catch (Exception e) {
            if (m_logger.isLoggable(Level.WARNING)) {
                m_logger.log(Level.WARNING, e.getLocalizedMessage(), e);
            }
        }

    }

    /**
     * Check if channel is open.
     *
     * @return true if channel is opened
     */
    protected boolean isChannelOpen() {
        boolean isOpen = false;
        if (null != m_channel && m_channel.isOpen()) {
            isOpen = true;
        }
        return isOpen;
    }

    /**
     * Find user status.
     *
     * @param user an instance of STUser object.
     * @return an instance of user status.
     */
    protected STUserStatus findUserStatus(STUser user) {
        STUserStatus status = null;

        // Returns the cached status or null when the user is not watched or not a user entry;
        // after a channel loss this is the shared offline status.
        WioObject wio = m_watchedEntities.getObj(user.getId());

        if (null != wio && (wio.getWatchedObject() instanceof STWatchedUser)) {
            status = ((STWatchedUser) wio.getWatchedObject()).getStatus();
        }

        return status;
    }

    public Vector getWatchedUsers(Integer sessionId) {
        return m_watchedEntities.getWatchedUsers(sessionId);
    }

    public Vector getWatchedGroups(Integer sessionId) {
        return m_watchedEntities.getWatchedGroups(sessionId);
    }

    public void getCurrentStatuses(Integer sessionId) {
        // Resends the cached state of a session's watched users through notifyStatusChange; that
        // state reaches only visible sessions watching each user or its group, not just this one.
        notifyStatusChange(getWatchedUsers(sessionId));
    }
}
