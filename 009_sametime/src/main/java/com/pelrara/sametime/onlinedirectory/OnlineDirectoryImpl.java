/*
 * Provides user and group lookups through a server-side directory, reached over one channel.
 * Logging in, or the community component loading while already logged in, makes it ask the
 * community service to sense service type 32. When that type is reported available, a channel is
 * created and opened, and only once it opens is the service marked up. Lookup and alert requests
 * arrive as events through processSTEvent, are encoded with NdrOutputStream and sent on the
 * channel. Replies come back through channelMsgReceived, are decoded and sent on as LocateEvent or
 * AlertEvent. m_serviceUp and m_channel are the state that these listener callbacks share.
 */
package com.pelrara.sametime.onlinedirectory;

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
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OnlineDirectoryImpl extends STCompImpl implements ChannelListener,
        LoginListener, ServiceListener {
    /**
     * True only between channelOpened and the next channelClosed or loggedOut, so callers can tell
     * whether a lookup can reach the server.
     */
    private boolean m_serviceUp;

    private Logger m_logger;

    private CommunityService m_commService;

    /**
     * Null until the first serviceAvailable for type 32, and replaced on each later one; every
     * send first checks it is non-null and open.
     */
    private Channel m_channel;

    private ChannelService m_cnlService;

    /**
     * These flag values match the literals written by locateUser (1, 8), alert (2) and locateGroup
     * (9 = 1 | 8).
     */
    private static final int LOCATE_REQ_REPLY_NOW = 1;

    private static final int LOCATE_REQ_SUBSCRIBE = 2;

    private static final int LOCATE_REQ_FROM_DATABASE = 8;

    /**
     * Message types: the send methods use the literals 2 and 4, and channelMsgReceived switches on
     * the two response types.
     */
    private static final short MSG_LOCATE = 2;

    private static final short MSG_LOCATE_RESPONSE = 3;

    private static final short MSG_MULTY_LOCATE = 4;

    private static final short MSG_MULTY_LOCATE_RESPONSE = 5;

    /**
     * Same value as the request id that alert writes and that handleLocateResponse tests for to
     * tell alerts from ordinary replies.
     */
    private static final int SUBSCRIBE_REQ_ID = -1;

    private static final char LOGINID_NEW_ADDRESS_PREFIXCHAR = ':';

    private static final String LOGINID_ADDRESS_PREFIX_NG = ":ng:";

    /**
     * Used by isLoginId to cut the ":ng:" prefix off before the host part is resolved.
     */
    private static final int LOGINID_ADDRESS_PREFIX_NG_LEN = LOGINID_ADDRESS_PREFIX_NG
            .length();

    public OnlineDirectoryImpl(STSession session)
            throws DuplicateObjectException {
        super("com.pelrara.sametime.onlinedirectory.OnlineDirectoryComp", session);
        m_serviceUp = false;
        m_logger = Logger.getLogger("com.pelrara.sametime.onlinedirectory");
        // Both services are fetched by the same component name. Either may still be null here, in
        // which case componentLoaded fills it in once that component loads.
        m_cnlService = (ChannelService) session
                .getCompApi("com.pelrara.sametime.community.STBase");
        m_commService = (CommunityService) session
                .getCompApi("com.pelrara.sametime.community.STBase");
        if (m_commService != null) {
            m_commService.addServiceListener(this);
            m_commService.addLoginListener(this);
            // When the session is already logged in, no loggedIn callback will follow, so sensing
            // must be started here.
            if (m_commService.isLoggedIn())
                senseService();
        }
    }

    public void start() {
        if (m_logger.isLoggable(Level.FINER))
            m_logger.logp(Level.FINER, getClass().getName(), "start", this
                    + ": Start Called.");
    }

    public void stop() {
        if (m_logger.isLoggable(Level.FINER))
            m_logger.logp(Level.FINER, getClass().getName(), "stop", this
                    + ": Stop Called.");
        // Only the community listeners are removed; the channel listener added in
        // createLocateChannel stays registered.
        if (m_commService != null) {
            m_commService.removeServiceListener(this);
            m_commService.removeLoginListener(this);
        }
    }

    public void componentLoaded(STCompApi stcompapi) {
        // Each field is set only while still null, so a component loading twice does not register
        // the listeners twice.
        if (m_cnlService == null && (stcompapi instanceof ChannelService))
            m_cnlService = (ChannelService) stcompapi;
        if (m_commService == null && (stcompapi instanceof CommunityService)) {
            m_commService = (CommunityService) stcompapi;
            m_commService.addServiceListener(this);
            m_commService.addLoginListener(this);
            // Skips sensing when the channel is already up, to avoid opening a second channel.
            if (!m_serviceUp && m_commService.isLoggedIn())
                senseService();
        }
    }

    public boolean isServiceUp() {
        return m_serviceUp;
    }

    /**
     * Builds a request of request id, user id, flags and community name, then sends it as message
     * type 2. The reply is matched back by request id in handleLocateResponse.
     */
    public void locateUser(Integer requestId, STUser stuser, boolean fromDatabase) {
        NdrOutputStream ndroutputstream = new NdrOutputStream();
        try {
            ndroutputstream.writeInt(requestId.intValue());
            ndroutputstream.writeUTF(stuser.getId().getId());
            // Flags start at 1 and gain 8 when the server should be looked up from the database,
            // so fromDatabase true sends 9 and false sends 1.
            int flags = 1;
            if (fromDatabase)
                flags |= 8;
            ndroutputstream.writeInt(flags);
            ndroutputstream.writeUTF(stuser.getId().getCommunityName());
        } catch (IOException ioexception) {
            m_logger.logp(Level.SEVERE, getClass().getName(), "locateUser",
                    this + ": exception occurred .", ioexception);
            // On an encoding failure nothing is sent and no event is raised, so the caller gets no
            // reply for this request id.
            return;
        }
        if (m_channel != null && m_channel.isOpen()) {
            m_channel.sendMsg((short) 2, ndroutputstream.toByteArray(), false);
        } else {
            // With no open channel the request is dropped rather than queued, and listeners get a
            // LocateEvent with these two codes instead of a reply.
            sendEvent(new LocateEvent(this, -2147483645, -2147483098));
            if (m_logger.isLoggable(Level.WARNING))
                m_logger.logp(Level.WARNING, getClass().getName(),
                        "locateUser", this + ": channel closed .");
        }
    }

    public void locateGroup(Integer requestId, STGroup stgroup) {
        NdrOutputStream ndroutputstream = new NdrOutputStream();
        try {
            ndroutputstream.writeInt(requestId.intValue());
            ndroutputstream.writeInt(9);
            ndroutputstream.writeBoolean(true);
            ndroutputstream.writeInt(1);
            ndroutputstream.writeUTF("@G " + stgroup.getId().getId());
            ndroutputstream.writeUTF(stgroup.getId().getCommunityName());
        } catch (IOException ioexception) {
            m_logger.logp(Level.SEVERE, getClass().getName(), "locateUser",
                    this + ": exception occurred .", ioexception);
            return;
        }
        if (m_channel != null && m_channel.isOpen()) {
            m_channel.sendMsg((short) 4, ndroutputstream.toByteArray(), false);
        } else {
            sendEvent(new LocateEvent(this, -2147483645, -2147483098));
            if (m_logger.isLoggable(Level.SEVERE))
                m_logger.logp(Level.WARNING, getClass().getName(),
                        "locateGroup", this + ": channel closed .");
        }
    }

    /**
     * Uses the locateUser message layout, but with request id -1 and flags 2. Replies to it
     * therefore come back with request id -1 and turn into AlertEvents.
     */
    public void alert(STUser stuser) {
        NdrOutputStream ndroutputstream = new NdrOutputStream();
        try {
            ndroutputstream.writeInt(-1);
            ndroutputstream.writeUTF(stuser.getId().getId());
            ndroutputstream.writeInt(2);
            ndroutputstream.writeUTF(stuser.getId().getCommunityName());
        } catch (IOException ioexception) {
            m_logger.logp(Level.SEVERE, getClass().getName(), "locateUser",
                    this + ": exception occurred .", ioexception);
            return;
        }
        if (m_channel != null && m_channel.isOpen()) {
            m_channel.sendMsg((short) 2, ndroutputstream.toByteArray(), false);
        } else {
            sendEvent(new LocateEvent(this, -2147483645, -2147483098));
            if (m_logger.isLoggable(Level.SEVERE))
                m_logger.logp(Level.WARNING, getClass().getName(), "alert",
                        this + ": channel closed .");
        }
    }

    public void loggedIn(LoginEvent loginevent) {
        senseService();
    }

    public void loggedOut(LoginEvent loginevent) {
        // Only the flag is cleared; no service-down event is raised and the channel is left to
        // report its own closing.
        m_serviceUp = false;
    }

    public void serviceAvailable(ServiceEvent serviceevent) {
        // Reacts only to the same service type 32 that senseService asks about, and any other
        // service is ignored.
        if (serviceevent.getServiceType() != 32)
            return;
        createLocateChannel();
    }

    public void channelOpened(ChannelEvent channelevent) {
        Debug.stAssert(channelevent.getChannel() == m_channel);
        // The service counts as up only after the channel really opens, not when the service is
        // sensed.
        m_serviceUp = true;
        sendEvent(new OnlineDirectoryServiceEvent(this, -2147483647));
    }

    public void channelClosed(ChannelEvent channelevent) {
        Debug.stAssert(channelevent.getChannel() == m_channel);
        if (m_logger.isLoggable(Level.FINER))
            m_logger.logp(Level.FINER, getClass().getName(), "channelClosed",
                    this + ": Channel to OLD closed.");
        // The service-down event and re-sensing happen only if the channel had been up. A channel
        // that failed to open, or closed again, then only produces the LocateEvent below.
        if (m_serviceUp) {
            m_serviceUp = false;
            sendEvent(new OnlineDirectoryServiceEvent(this, -2147483646));
            // Re-sensing lets a new channel be created when the service comes back, through
            // serviceAvailable.
            senseService();
        }
        // Carries the channel's reason code so that waiting callers learn their pending requests
        // will get no reply.
        sendEvent(new LocateEvent(this, -2147483645, channelevent.getReason()));
    }

    public void channelOpenFailed(ChannelEvent channelevent) {
        // A failed open goes through the same path. Because m_serviceUp is still false then, only
        // the LocateEvent with the reason is sent.
        channelClosed(channelevent);
    }

    public void channelMsgReceived(ChannelEvent channelevent) {
        Debug.stAssert(channelevent.getChannel() == m_channel);
        if (m_logger.isLoggable(Level.FINER))
            m_logger.logp(Level.FINER, getClass().getName(),
                    "channelMsgReceived", this
                            + ": message received from server .");
        NdrInputStream ndrinputstream = new NdrInputStream(channelevent
                .getData());
        // Only the two response types are decoded; any other message type is read into a stream
        // and ignored.
        switch (channelevent.getMessageType()) {
        case MSG_MULTY_LOCATE_RESPONSE:
            handleMultyLocateResponse(ndrinputstream);
            break;

        case MSG_LOCATE_RESPONSE:
            handleLocateResponse(ndrinputstream);
            break;

        }
    }

    private void handleLocateResponse(NdrInputStream ndrinputstream) {
        if (m_logger.isLoggable(Level.FINER))
            m_logger.logp(Level.FINER, getClass().getName(),
                    "handleLocateResponse", this
                            + ": response for loacte received.");
        // The community name is optional on the wire. When no bytes remain after the located id,
        // the user id gets an empty community.
        String communityName = "";
        try {
            int requestId = ndrinputstream.readInt();
            String userIdString = ndrinputstream.readUTF();
            // The located id always carries an empty community, whatever community the reply
            // names.
            STId locatedId = new STId(ndrinputstream.readUTF(), "");
            if (ndrinputstream.available() != 0)
                communityName = ndrinputstream.readUTF();
            STId userId = new STId(userIdString, communityName);
            // A request id of -1 marks a reply to a subscription (alert)
            if (requestId == -1) {
                if (m_logger.isLoggable(Level.FINER))
                    m_logger.logp(Level.FINER, getClass().getName(),
                            "handleLocateResponse", this
                                    + ": user Online received for ."
                                    + userId.getId());
                // Alert replies are always marked as login ids, without the isLoginId check used
                // for ordinary replies.
                LocatedUser locateduser = new LocatedUser(userId, locatedId, true);
                sendEvent(new AlertEvent(this, -2147483647, locateduser));
            } else {
                if (m_logger.isLoggable(Level.FINER))
                    m_logger.logp(Level.FINER, getClass().getName(),
                            "handleLocateResponse", this
                                    + ": user located received for ."
                                    + userId.getId());
                boolean loginId = isLoginId(locatedId.getId());
                LocatedUser locatedUser = new LocatedUser(userId, locatedId, loginId);
                sendEvent(new LocateEvent(this, -2147483647, new Integer(requestId),
                        locatedUser));
            }
        } catch (IOException ioexception) {
            m_logger.logp(Level.SEVERE, getClass().getName(), "locateUser",
                    this + ": exception occurred .", ioexception);
            // A truncated or malformed reply is logged and dropped, with no event sent for its
            // request id.
            return;
        }
    }

    /**
     * The layout is request id, count of located ids, then for each located id its string, a user
     * count and that many user ids. The result is flattened into one array: for example, counts 2,
     * with 3 users then 1 user, yield 4 LocatedUsers.
     */
    private void handleMultyLocateResponse(NdrInputStream ndrinputstream) {
        Vector locatedUsers = new Vector();
        Integer requestId;
        try {
            requestId = new Integer(ndrinputstream.readInt());
            int locatedCount = ndrinputstream.readInt();
            for (int locatedIndex = 0; locatedIndex < locatedCount; locatedIndex++) {
                String locatedIdString = ndrinputstream.readUTF();
                boolean loginId = isLoginId(locatedIdString);
                STId locatedId = new STId(locatedIdString, "");
                int userCount = ndrinputstream.readInt();
                for (int userIndex = 0; userIndex < userCount; userIndex++) {
                    // User ids from this reply carry an empty community, unlike single replies,
                    // which may include one.
                    STId userId = new STId(ndrinputstream.readUTF(), "");
                    LocatedUser locateduser = new LocatedUser(userId, locatedId, loginId);
                    locatedUsers.addElement(locateduser);
                }

            }

        } catch (IOException ioexception) {
            m_logger.logp(Level.SEVERE, getClass().getName(), "locateUser",
                    this + ": exception occurred .", ioexception);
            // A read failure part way through discards everything decoded so far, so no partial
            // array is sent.
            return;
        }
        LocatedUser alocateduser[] = new LocatedUser[locatedUsers.size()];
        locatedUsers.copyInto(alocateduser);
        sendEvent(new LocateEvent(this, -2147483646, requestId, alocateduser));
    }

    private void createLocateChannel() {
        // The returned channel is stored before it is opened, because the channel callbacks assert
        // that their event's channel is m_channel.
        m_channel = m_cnlService.createChannel((short) 32, (short) 23, 0,
                EncLevel.ENC_LEVEL_DONT_CARE, null, null);
        m_channel.addChannelListener(this);
        m_channel.open();
    }

    void senseService() {
        m_commService.senseService((short) 32);
    }

    // Accepts "@L..." ids and "<hex> <hex>" or "<hex> :ng:<host>" pairs
    static boolean isLoginId(String id) {
        if (id.startsWith("@L"))
            return true;
        StringTokenizer stringtokenizer = new StringTokenizer(id, " ");
        if (stringtokenizer.countTokens() != 2)
            return false;
        String firstToken = stringtokenizer.nextToken();
        String secondToken = stringtokenizer.nextToken();
        try {
            long firstValue = 0L;
            firstValue = Long.parseLong(firstToken, 16);
            if (firstValue > 0xffffffffL)
                return false;
        } catch (NumberFormatException numberformatexception) {
            return false;
        }
        // A second token starting with ':' must carry the ":ng:" prefix followed by a host name
        // that InetAddress can resolve. An unresolvable host, such as ":ng:" followed by an
        // unknown name, gives false.
        if (secondToken.charAt(0) != ':')
            try {
                long secondValue = 0L;
                secondValue = Long.parseLong(secondToken, 16);
                if (secondValue > 0xffffffffL)
                    return false;
            } catch (NumberFormatException numberformatexception1) {
                return false;
            }
        else if (!secondToken.startsWith(":ng:"))
            return false;
        else
            try {
                // Resolving the host name can involve a lookup, so this check may block on the
                // network.
                InetAddress.getByName(secondToken.substring(
                        LOGINID_ADDRESS_PREFIX_NG_LEN, secondToken.length()));
            } catch (IndexOutOfBoundsException indexoutofboundsexception) {
                return false;
            } catch (UnknownHostException unknownhostexception) {
                return false;
            }
        return true;
    }

    /**
     * LocateEvent and AlertEvent are handled here. Every other event type goes to the base class.
     */
    public void processSTEvent(STEvent steveent) {
        if (steveent instanceof LocateEvent)
            processLocateEvent((LocateEvent) steveent);
        else if (steveent instanceof AlertEvent)
            processAlertEvent((AlertEvent) steveent);
        else
            super.processSTEvent(steveent);
    }

    protected void processLocateEvent(LocateEvent locateevent) {
        // Only ids 1 and 2 are requests to act on, and they are marked consumed. Events with other
        // ids, such as the negative codes this class raises, pass through untouched.
        switch (locateevent.getId()) {
        case 1:
            locateUser(locateevent.getRequestId(), locateevent.getUser(),
                    locateevent.isRetrievingServerFromDB());
            locateevent.setConsumed(true);
            break;

        case 2:
            locateGroup(locateevent.getRequestId(), locateevent.getGroup());
            locateevent.setConsumed(true);
            break;
        }
    }

    protected void processAlertEvent(AlertEvent alertevent) {
        // Only id 1 triggers a subscription request; other alert ids are left unconsumed.
        switch (alertevent.getId()) {
        case 1:
            alert(alertevent.getUser());
            alertevent.setConsumed(true);
            break;
        }
    }
}
