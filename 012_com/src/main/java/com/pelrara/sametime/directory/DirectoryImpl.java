/*
 * Carries directory requests to the server over a single channel and turns its replies back into
 * DirectoryEvents. A request event waits in m_pendingEvents while the channel is absent or still
 * opening. Otherwise it is written as an NDR message typed by its request constant and tracked in
 * m_unansweredRequests. channelMsgReceived parses each reply into a success or failure event. Once
 * nothing is unanswered and no handle is open, the channel is closed and dropped, to be recreated
 * by the next request. A failed open or an abnormal close fails every queued and sent request with
 * the channel's reason.
 */
package com.pelrara.sametime.directory;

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
import com.pelrara.sametime.core.comparch.STCompPart;
import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.constants.STError;
import com.pelrara.sametime.core.types.STGroup;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STObject;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DirectoryImpl extends STCompPart implements ChannelListener, ServiceListener, LoginListener {
    /**
     * Request ids, used both as the DirectoryEvent ids switched on in processDirectoryEvent and as
     * the channel message types; replies come back under the same message type.
     */
    public static final short GET_DIRECTORIES = 0;
    public static final short OPEN_DIRECTORY = 1;
    public static final short CLOSE_DIRECTORY = 2;
    public static final short GET_ENTRIES = 3;
    /**
     * Values for the int flags field of an entries request: NEXT_CHUNK or PREVIOUS_CHUNK picks the
     * direction, and START_WITH_STRING makes the message carry a prefix string.
     */
    public static final int NEXT_CHUNK = 0;
    public static final int PREVIOUS_CHUNK = 1;
    public static final int START_WITH_STRING = 8;
    /**
     * Bits tested in the flags of an entries reply; a value of 6 has both set, so the returned
     * chunk is both first and last.
     */
    public static final int AT_FIRST_CHUNK = 2;
    public static final int AT_LAST_CHUNK = 4;
    /**
     * Entry type codes read per entry in an entries reply; the parser tests the matching literals
     * 1 and 0.
     */
    public static final int ENTRY_TYPE_USER = 0;
    public static final int ENTRY_TYPE_GROUP = 1;
    private ChannelService m_channelService;
    /**
     * Created lazily by the first request and reset to null whenever it is released, closed or
     * fails to open, so null means the next request must create one.
     */
    private Channel m_channel = null;
    /**
     * Requests that arrived before the channel was open, replayed in order by channelOpened.
     */
    private Vector m_pendingEvents = new Vector();
    /**
     * Request id to the request event, for requests already sent and awaiting a reply; a reply
     * whose id is missing here is dropped.
     */
    private Hashtable m_unansweredRequests = new Hashtable();
    /**
     * Server handles of directories opened through this channel, stored as both key and value; a
     * non-empty map keeps the channel alive.
     */
    private Hashtable m_openDirs = new Hashtable();
    private CommunityService m_comm;
    private Logger m_logger = Logger.getLogger("com.pelrara.sametime.directory");

    /**
     * Both services are looked up under the same component name; if the channel service is not
     * loaded yet, componentLoaded fills it in later.
     */
    public DirectoryImpl(STSession session) throws DuplicateObjectException {
        super("com.pelrara.sametime.directory.DirectoryComp", session);
        this.m_channelService = (ChannelService)session.getCompApi("com.pelrara.sametime.community.STBase");
        this.m_comm = (CommunityService)session.getCompApi("com.pelrara.sametime.community.STBase");
    }

    public void start() {
        if (this.m_logger.isLoggable(Level.FINER)) {
            this.m_logger.logp(Level.FINER, this.getClass().getName(), "start", "" + this + ": Start Called.");
        }

        Debug.stAssert(this.m_channelService != null);
        // Listening for logins makes each login probe the directory service, and listening for
        // service events turns its availability into an event with id 13.
        this.m_comm.addServiceListener(this);
        this.m_comm.addLoginListener(this);
    }

    public void stop() {
        super.stop();
        if (this.m_logger.isLoggable(Level.FINER)) {
            this.m_logger.logp(Level.FINER, this.getClass().getName(), "stop", "" + this + ": Stop Called.");
        }

        this.m_comm.removeServiceListener(this);
        this.m_comm.removeLoginListener(this);
    }

    public void componentLoaded(STCompApi api) {
        if (null == this.m_channelService && api instanceof ChannelService) {
            this.m_channelService = (ChannelService)api;
        }

    }

    public void processSTEvent(STEvent event) {
        if (event instanceof DirectoryEvent) {
            this.processDirectoryEvent((DirectoryEvent)event);
        } else {
            super.processSTEvent(event);
        }

    }

    /**
     * Ids not listed, including every reply id, are left unconsumed.
     */
    protected void processDirectoryEvent(DirectoryEvent event) {
        switch (event.getId()) {
            case 0:
                this.getDirectories(event);
                event.setConsumed(true);
                break;
            case 1:
                this.openDirectory(event);
                event.setConsumed(true);
                break;
            case 2:
                this.closeDirectory(event);
                event.setConsumed(true);
                break;
            case 3:
                this.getEntries(event);
                event.setConsumed(true);
                break;
            case 5:
                this.getEntriesStartWith(event);
                event.setConsumed(true);
                break;
        }

    }

    /**
     * Three states: with no channel, one is created and the event queued; with a channel still
     * opening, the event is only queued; with an open channel, the request is recorded as
     * unanswered and sent as a message holding just the request id.
     */
    private void getDirectories(DirectoryEvent event) {
        if (null == this.m_channel) {
            this.createChannel();
            this.m_pendingEvents.addElement(event);
        } else if (!this.m_channel.isOpen()) {
            this.m_pendingEvents.addElement(event);
        } else {
            Integer requestId = event.getRequestId();
            this.m_unansweredRequests.put(requestId, event);

            try {
                NdrOutputStream stream = new NdrOutputStream();
                stream.writeInt(requestId);
                this.m_channel.sendMsg((short)0, stream.toByteArray(), false);
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Same three states as getDirectories; the message is the request id followed by the
     * Directory's own serialized form.
     */
    private void openDirectory(DirectoryEvent event) {
        if (null == this.m_channel) {
            this.createChannel();
            this.m_pendingEvents.addElement(event);
        } else if (!this.m_channel.isOpen()) {
            this.m_pendingEvents.addElement(event);
        } else {
            Integer requestId = event.getRequestId();
            this.m_unansweredRequests.put(requestId, event);

            try {
                NdrOutputStream stream = new NdrOutputStream();
                stream.writeInt(requestId);
                Directory directory = event.getDirectory();
                directory.dump(stream);
                this.m_channel.sendMsg((short)1, stream.toByteArray(), false);
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Nothing is sent if the channel is absent or not open. No reply is awaited, so the request is
     * not recorded as unanswered, and the handle is dropped from m_openDirs right after sending.
     */
    private void closeDirectory(DirectoryEvent event) {
        if (null != this.m_channel && this.m_channel.isOpen()) {
            try {
                NdrOutputStream stream = new NdrOutputStream();
                stream.writeInt(event.getRequestId());
                stream.writeInt(event.getHandle());
                this.m_channel.sendMsg((short)2, stream.toByteArray(), false);
                this.m_openDirs.remove(new Integer(event.getHandle()));
                // Nothing left to wait for: release the channel
                if (this.m_openDirs.isEmpty() && this.m_unansweredRequests.isEmpty()) {
                    if (this.m_logger.isLoggable(Level.FINER)) {
                        this.m_logger.logp(Level.FINER, this.getClass().getName(), "closeDirectory", "destroying Directory channel");
                    }

                    this.m_channel.close(0, (byte[])null);
                    this.m_channel.removeChannelListener(this);
                    this.m_channel = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * isPrevious picks PREVIOUS_CHUNK (1) over NEXT_CHUNK (0); the empty prefix is never written
     * because the flags are not START_WITH_STRING.
     */
    private void getEntries(DirectoryEvent event) {
        Integer requestId = event.getRequestId();
        int direction = event.isPrevious() ? 1 : 0;
        this.getEntries(event, requestId, event.getHandle(), event.getChunkSize(), direction, "");
    }

    private void getEntriesStartWith(DirectoryEvent event) {
        // Prefix searches travel as GET_ENTRIES messages too, told apart only by the
        // START_WITH_STRING flag.
        this.getEntries(event, event.getRequestId(), event.getHandle(), event.getChunkSize(), 8, event.getStartWith());
    }

    /**
     * Message layout: request id, handle, chunk size as a short, flags, and the prefix as UTF only
     * when flags is START_WITH_STRING. For example, asking for the previous 20 entries writes the
     * request id, the handle, 20 and 1.
     */
    private void getEntries(DirectoryEvent event, Integer requestId, int handle, short chunkSize, int flags, String startWith) {
        if (null == this.m_channel) {
            this.m_pendingEvents.addElement(event);
            this.createChannel();
        } else if (!this.m_channel.isOpen()) {
            this.m_pendingEvents.addElement(event);
        } else {
            this.m_unansweredRequests.put(requestId, event);

            try {
                NdrOutputStream stream = new NdrOutputStream();
                stream.writeInt(requestId);
                stream.writeInt(handle);
                stream.writeShort((int)chunkSize);
                stream.writeInt(flags);
                if (flags == 8) {
                    stream.writeUTF(startWith);
                }

                this.m_channel.sendMsg((short)3, stream.toByteArray(), false);
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * The listener is attached before open() is called, so this object is registered by the time
     * the channel reports opening or failing.
     */
    private void createChannel() {
        this.m_channel = this.m_channelService.createChannel(26, 28, 5, EncLevel.ENC_LEVEL_NONE, (byte[])null, new STId("", ""));
        this.m_channel.addChannelListener(this);
        this.m_channel.open();
    }

    /**
     * Rejects a negative count, or one above the message's byte length, before any array is sized
     * from it; e.g. a 40-byte reply declaring 1000 entries throws IOException, which the calling
     * handler catches and prints without sending an event.
     */
    private int readCount(NdrInputStream stream, byte[] data) throws IOException {
        int count = stream.readInt();
        if (count < 0 || count > data.length) {
            throw new IOException("Invalid element count: " + count);
        }

        return count;
    }

    /**
     * Reply layout: request id, result code, then on success a count and that many Directory
     * objects read straight from the stream. Success becomes event id 8 with the array, failure id
     * 7 with the result code.
     */
    private void handleGetDirectoriesResponse(byte[] data) {
        try {
            NdrInputStream stream = new NdrInputStream(data);
            Integer requestId = new Integer(stream.readInt());
            // A reply whose request is no longer tracked, for instance one already failed by
            // sendFailForAll, is ignored.
            if (!this.m_unansweredRequests.containsKey(requestId)) {
                return;
            }

            this.m_unansweredRequests.remove(requestId);
            int result = stream.readInt();
            DirectoryEvent event;
            if (STError.VpkSucceeded(result)) {
                int count = this.readCount(stream, data);
                Directory[] directories = new Directory[count];

                for(int i = 0; i < count; ++i) {
                    directories[i] = new Directory(stream);
                }

                event = new DirectoryEvent(this, 8, requestId, directories);
            } else {
                event = new DirectoryEvent(this, 7, requestId, result, 0);
            }

            this.sendEvent(event);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * On success the reply carries the handle, the directory size and the chunk size, giving event
     * id 10; failure gives id 9.
     */
    private void handleOpenDirectoriesResponse(byte[] data) {
        try {
            NdrInputStream stream = new NdrInputStream(data);
            Integer requestId = new Integer(stream.readInt());
            if (!this.m_unansweredRequests.containsKey(requestId)) {
                return;
            }

            this.m_unansweredRequests.remove(requestId);
            int result = stream.readInt();
            DirectoryEvent event;
            if (STError.VpkSucceeded(result)) {
                int handle = stream.readInt();
                int size = stream.readInt();
                short chunkSize = stream.readShort();
                event = new DirectoryEvent(this, 10, requestId, handle, size, chunkSize);
                Integer handleKey = new Integer(handle);
                // Recording the handle keeps the channel open after this reply, until the
                // directory is closed.
                this.m_openDirs.put(handleKey, handleKey);
            } else {
                event = new DirectoryEvent(this, 9, requestId, result, 0);
            }

            this.sendEvent(event);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    private void handleGetEntriesResponse(byte[] data) {
        try {
            NdrInputStream stream = new NdrInputStream(data);
            Integer requestId = new Integer(stream.readInt());
            if (!this.m_unansweredRequests.containsKey(requestId)) {
                return;
            }

            this.m_unansweredRequests.remove(requestId);
            int result = stream.readInt();
            DirectoryEvent event;
            if (STError.VpkSucceeded(result)) {
                // Entries are scoped to the logged-in user's community, so every returned id
                // carries that community name.
                String communityName = this.m_comm.getLogin().getMyUserInstance().getCommunityName();
                // An int ahead of the flags is read and discarded.
                stream.readInt();
                int flags = stream.readInt();
                boolean atFirst = (2 & flags) != 0;
                boolean atLast = (4 & flags) != 0;
                // Protocol version 4 replies carry one more int before the count, which is
                // skipped.
                if (this.m_channel.getProtocolVersion() == 4) {
                    stream.readInt();
                }

                int count = this.readCount(stream, data);
                STObject[] entries = new STObject[count];

                for(int i = 0; i < count; ++i) {
                    // Groups carry id, name and description; users carry id, name and two more
                    // strings, the first passed as STUser's fourth argument and the second
                    // discarded.
                    short entryType = stream.readShort();
                    String id;
                    if (entryType == 1) {
                        id = stream.readUTF();
                        String name = stream.readUTF();
                        String description = stream.readUTF();
                        entries[i] = new STGroup(new STId(id, communityName), name, description);
                    }

                    if (entryType == 0) {
                        id = stream.readUTF();
                        String name = stream.readUTF();
                        entries[i] = new STUser(new STId(id, communityName), name, "", stream.readUTF());
                        stream.readUTF();
                    }
                }

                // Success becomes event id 12 with the entries and the first/last flags; failure
                // becomes id 11.
                event = new DirectoryEvent(this, 12, requestId, entries, atFirst, atLast);
            } else {
                event = new DirectoryEvent(this, 11, requestId, result, 0);
            }

            this.sendEvent(event);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public void channelOpened(ChannelEvent event) {
        Debug.stAssert(event.getChannel() == this.m_channel);
        if (!this.m_pendingEvents.isEmpty()) {
            // The queue is copied and cleared before replay, so any event re-queued while
            // replaying goes into the emptied queue instead of the one being iterated.
            Vector pending = (Vector)this.m_pendingEvents.clone();
            this.m_pendingEvents.removeAllElements();

            for(int i = 0; i < pending.size(); ++i) {
                this.processDirectoryEvent((DirectoryEvent)pending.elementAt(i));
            }
        }

    }

    public void channelOpenFailed(ChannelEvent event) {
        Debug.stAssert(event.getChannel() == this.m_channel);
        if (this.m_logger.isLoggable(Level.FINER)) {
            this.m_logger.logp(Level.FINER, this.getClass().getName(), "channelOpenFailed", "DirectoryImpl.onOpenFailed(Channel, reason, data)");
            this.m_logger.logp(Level.FINER, this.getClass().getName(), "channelOpenFailed", "open Channel failed. reason = " + event.getReason());
        }

        // A zero reason only drops the channel. Otherwise every queued and sent request is failed
        // with the reason, the service is sensed again when reported unavailable, and a
        // service-down event (id 14) follows the failures.
        if (event.getReason() != 0) {
            DirectoryEvent serviceDownEvent = new DirectoryEvent(this, 14, event.getReason());
            this.sendFailForAll(event.getReason());
            if (event.getReason() == STError.ST_SERVICE_NONAVAIL) {
                this.m_comm.senseService(26);
            }

            this.sendEvent(serviceDownEvent);
        }

        // Dropping the channel makes the next request create a new one.
        this.m_channel.removeChannelListener(this);
        this.m_channel = null;
    }

    public void channelClosed(ChannelEvent event) {
        Debug.stAssert(event.getChannel() == this.m_channel);
        if (this.m_logger.isLoggable(Level.FINER)) {
            this.m_logger.logp(Level.FINER, this.getClass().getName(), "channelClosed", "DirectoryImpl.onClosed(Channel, reason, data)");
            this.m_logger.logp(Level.FINER, this.getClass().getName(), "channelClosed", "Channel closed. reason = " + event.getReason());
        }

        // Unlike a failed open, a non-zero close reason sends the service-down event before the
        // failures and always senses the service again.
        if (event.getReason() != 0) {
            this.sendEvent(new DirectoryEvent(this, 14, event.getReason()));
            this.sendFailForAll(event.getReason());
            this.m_comm.senseService(26);
        }

        // Handles belonged to the closed channel, so none stay open; a later channel starts with
        // an empty map.
        this.m_openDirs.clear();
        this.m_channel.removeChannelListener(this);
        this.m_channel = null;
    }

    /**
     * Unanswered requests are failed before queued ones, and both collections are then emptied so
     * late replies for them are ignored.
     */
    private void sendFailForAll(int reason) {
        this.sendFailResponse(this.m_unansweredRequests.elements(), reason);
        this.sendFailResponse(this.m_pendingEvents.elements(), reason);
        this.m_pendingEvents.removeAllElements();
        this.m_unansweredRequests.clear();
    }

    // Maps each request to its matching failure event id
    private void sendFailResponse(Enumeration requests, int reason) {
        while(requests.hasMoreElements()) {
            DirectoryEvent request = (DirectoryEvent)requests.nextElement();
            int failId;
            switch (request.getId()) {
                case 0:
                    failId = 7;
                    break;
                case 1:
                    failId = 9;
                    break;
                case 3:
                case 5:
                    failId = 11;
                    break;
                // Zero marks a request with no failure reply, such as a close (id 2), which is
                // skipped.
                default:
                    failId = 0;
            }

            if (failId != 0) {
                this.sendEvent(new DirectoryEvent(this, failId, request.getRequestId(), reason, 0));
            }
        }

    }

    public void channelMsgReceived(ChannelEvent event) {
        Debug.stAssert(event.getChannel() == this.m_channel);
        byte[] data = event.getData();
        // Reply message types mirror the request constants; close replies (type 2) and unknown
        // types are ignored.
        switch (event.getMessageType()) {
            case 0:
                this.handleGetDirectoriesResponse(data);
                break;
            case 1:
                this.handleOpenDirectoriesResponse(data);
                break;
            case 2:
            default:
                break;
            case 3:
                this.handleGetEntriesResponse(data);
        }

        // Nothing left to wait for: release the channel
        if (this.m_openDirs.isEmpty() && this.m_unansweredRequests.isEmpty()) {
            if (this.m_logger.isLoggable(Level.FINER)) {
                this.m_logger.logp(Level.FINER, this.getClass().getName(), "channelMsgReceived", "destroying Directory channel");
            }

            // This runs after every message, so a directory-list reply with no directory open
            // closes the channel at once, and the next request builds a new one.
            this.m_channel.close(0, (byte[])null);
            this.m_channel.removeChannelListener(this);
            this.m_channel = null;
        }

    }

    public void serviceAvailable(ServiceEvent event) {
        // Only the service type that createChannel opens and senseService probes is reported, as
        // event id 13.
        if (event.getServiceType() == 26) {
            this.sendEvent(new DirectoryEvent(this, 13));
        }

    }

    public void loggedIn(LoginEvent event) {
        // Each login probes the same service type that serviceAvailable filters on.
        this.m_comm.senseService(26);
    }

    public void loggedOut(LoginEvent event) {
    }
}
