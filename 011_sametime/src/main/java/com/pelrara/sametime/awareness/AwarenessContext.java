/*
 * Keeps awareness (watch and status) state for a session and mirrors it to a server over a
 * channel. Clients register Integer watch ids and add or remove watched objects and groups through
 * StatusEvents. New server-side watches go out as message 104 and removals as 105. The channel is
 * opened only after login and the service announcement that follows senseAwarenessService.
 * Incoming messages 500 and 501 update cached users and fan StatusEvents out to each client watch
 * id, 502 ends a group watch, and other types go to an optional attribute handler. The shared
 * watchCache survives channel outages, so channelOpened can resend every entry.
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
import com.pelrara.sametime.core.comparch.STCompImpl;
import com.pelrara.sametime.core.comparch.STCompPart;
import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.comparch.STEventListener;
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
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Receives login, service and channel callbacks, and handles its own StatusEvents through
 * processSTEvent.
 */
public class AwarenessContext extends STCompImpl implements ServiceListener, LoginListener, ChannelListener {
    /**
     * Taken from the session's "STBase" API at construction or later through attachComponent; stop
     * dereferences it without a null check.
     */
    private CommunityService communityService;
    private ChannelService channelService;
    /**
     * Set when service sensing is requested and cleared on logout or closeChannel, so the loggedIn
     * callback senses the service only once per login.
     */
    private boolean loggedIn;
    /**
     * True from channelOpened until handleChannelDown; isReady reports it.
     */
    private boolean channelReady;
    ObjectWatchHelper watchRegistry;
    /**
     * Filled from the channel's remote info when it opens; empty until then.
     */
    private String remoteCommunity = "";
    /**
     * Read from the channel create data only when the protocol version is at least 196613.
     */
    int remoteVersion;
    STUserInstance myUserInstance;
    /**
     * Holds client and internal watch entries keyed by Integer id, the watched records, and the
     * group entries.
     */
    WatchRegistry watchCache;
    /**
     * Null whenever no channel exists; serviceAvailable opens a channel only while this is null.
     */
    Channel channel;
    /**
     * Stays null if the reflective load fails, so every use is null-guarded.
     */
    private AttributeHandler attributeHandler;

    /**
     * Requests the service only while the community reports a login; setting loggedIn here stops
     * the loggedIn callback from sensing a second time.
     */
    private void senseAwarenessService() {
        if (this.communityService.isLoggedIn()) {
            this.loggedIn = true;
            this.communityService.senseService(17);
        }

    }

    /**
     * Accepts either of two service types, and opens a channel only when none exists and the login
     * is still active, so repeated announcements never open a second channel.
     */
    public void serviceAvailable(ServiceEvent serviceevent) {
        if (serviceevent.getServiceType() == 17 || serviceevent.getServiceType() == 196612) {
            Debug.println("WIO: SERVICE-UP");
            if (this.channel == null && this.communityService.isLoggedIn()) {
                this.openChannel();
            }
        }

    }

    /**
     * Attribute events arriving with no handler loaded fall through to the superclass together
     * with every other unknown event.
     */
    public void processSTEvent(STEvent steevent) {
        if (steevent instanceof StatusEvent) {
            this.dispatchStatusEvent((StatusEvent)steevent);
        } else if (steevent instanceof AttributeEvent && this.attributeHandler != null) {
            this.attributeHandler.handleEvent(steevent);
        } else {
            super.processSTEvent(steevent);
        }

    }

    /**
     * The field is assigned and the listener registered before open, so the callbacks' assertion
     * that the event channel equals this.channel holds.
     */
    private void openChannel() {
        this.channel = this.channelService.createChannel(17, 17, 196613, EncLevel.ENC_LEVEL_NONE, (String)null, (byte[])null);
        this.channel.addChannelListener(this);
        this.channel.open();
    }

    public void channelMsgReceived(ChannelEvent channelevent) {
        Channel channel = channelevent.getChannel();
        Debug.assert_(this.channel == channel);
        boolean flag = true;
        // Types 500 and 501 carry user status updates and 502 ends a group watch; any other type
        // clears flag.
        switch(channelevent.getMessageType()) {
        case 500:
        case 501:
            this.handleUserListUpdate(channelevent.getMessageType(), channelevent.getData());
            break;
        case 502:
            this.handleStatusRequest(channelevent.getData());
            break;
        default:
            flag = false;
        }

        // Messages not handled here belong to the attribute protocol
        if (!flag && this.attributeHandler != null) {
            this.attributeHandler.handleMessage(channelevent.getMessageType(), channelevent.getData(), channelevent.isEncrypted());
        }

    }

    /**
     * A failed open takes the same path as a close: state is reset and the service is sensed
     * again.
     */
    public void channelOpenFailed(ChannelEvent channelevent) {
        Channel channel = channelevent.getChannel();
        Debug.assert_(this.channel == channel);
        this.handleChannelDown(channelevent.getReason(), channelevent.getData());
    }

    /**
     * The payload is a short, read and discarded, followed by the STId of a group. Each client
     * watch id recorded for that group gets an event with id -2147483642 carrying the group. The
     * method returns early when no ids are recorded.
     */
    private void handleStatusRequest(byte[] abyte0) {
        STId id = null;
        NdrInputStream ndrinputstream = new NdrInputStream(abyte0);

        try {
            ndrinputstream.readShort();
            id = new STId(ndrinputstream);
        } catch (IOException ioexception) {
            ioexception.printStackTrace();
        }

        Enumeration enumeration = this.watchCache.getRecordIds(id);
        if (enumeration == null) {
            return;
        }

        STGroup stgroup = this.watchCache.getGroupEntryById(id).getGroup();

        while(enumeration.hasMoreElements()) {
            Integer integer = (Integer)enumeration.nextElement();
            this.postEvent((STEvent)(new StatusEvent(this, -2147483642, integer, stgroup)));
        }

        // Removed only after every watcher has been notified, so later updates no longer resolve
        // to this group.
        this.watchCache.removeGroup(stgroup);
    }

    /**
     * True only when the user is online (flag), already has a cached record with at least one
     * attribute, and that record does not yet contain the group id. handleUserListUpdate uses this
     * to collect users whose attributes must be requested.
     */
    private boolean hasAttributeWatch(STId stid, STId stid1, boolean flag) {
        boolean flag1 = false;
        if (flag) {
            WatchedEntry watchedentry = this.watchCache.getRecordById(stid);
            if (watchedentry != null && watchedentry.getObject().getAttributes().size() > 0 && !watchedentry.containsGroup(stid1)) {
                flag1 = true;
            }
        }

        return flag1;
    }

    /**
     * Takes one watch id out of the group. Only when the last watcher leaves, so that
     * getGroupEntry returns null, is the entry returned for a removal message. In that case
     * sendCurrentStatus also detaches the group's internal watch id from its members. Otherwise
     * the method returns null and nothing is sent.
     */
    private GroupWatchEntry removeGroupWatch(Integer integer, STGroup stgroup) {
        GroupWatchEntry groupwatchentry = null;
        GroupWatchEntry groupwatchentry1 = this.watchCache.removeGroupItem(stgroup, integer);
        if (groupwatchentry1 != null && this.watchCache.getGroupEntry(stgroup) == null) {
            groupwatchentry = groupwatchentry1;
            this.sendCurrentStatus(groupwatchentry1.getWatchId());
        }

        return groupwatchentry;
    }

    /**
     * For the first watcher of a group, this creates the group entry and a fresh non-client
     * WatchEntry with a unique id, links the two, and returns the entry so it is sent to the
     * server. Each later watcher is only added to the existing entry and gets the cached members
     * replayed, so the method returns null and no message is sent.
     */
    private GroupWatchEntry addGroupWatch(Integer integer, STGroup stgroup) {
        GroupWatchEntry groupwatchentry = null;
        GroupWatchEntry groupwatchentry1 = this.watchCache.getGroupEntry(stgroup);
        if (groupwatchentry1 == null) {
            groupwatchentry = this.watchCache.addGroupItem(stgroup, integer);
            WatchEntry watchentry = new WatchEntry(STCompPart.getUniqueId(), false);
            this.watchCache.addItem(watchentry);
            groupwatchentry.setWatchId(watchentry.getWatchId());
        } else {
            groupwatchentry1.addWatchId(integer);
            WatchedEntry[] awatchedentry = this.watchCache.getRecordsForGroup(stgroup);
            if (awatchedentry != null) {
                STWatchedUser[] astwatcheduser = new STWatchedUser[awatchedentry.length];

                for(int i = 0; i < awatchedentry.length; ++i) {
                    // Members are cloned so that setting the group tag and passing the users to
                    // event consumers leave the cached records unchanged.
                    astwatcheduser[i] = (STWatchedUser)awatchedentry[i].getObject().clone();
                    astwatcheduser[i].setGroup(stgroup);
                }

                // Posted only to the newly added watch id; earlier watchers already hold this
                // state.
                this.postEvent((STEvent)(new StatusEvent(this, -2147483647, integer, astwatcheduser)));
                if (this.attributeHandler != null) {
                    for(int j = 0; j < awatchedentry.length; ++j) {
                        this.attributeHandler.reportAttributes(astwatcheduser[j], integer);
                    }
                }
            }
        }

        return groupwatchentry;
    }

    /**
     * An empty community name is only logged. If the object already has a watched record, the id
     * is attached and, for client watches, any cached status and attributes are replayed; that
     * branch returns null, so no add message is sent. Otherwise a new watched object is registered
     * and returned so the server is asked to watch it.
     */
    private WatchedEntry addObjectWatch(Integer integer, STObject stobject) {
        WatchedEntry watchedentry = null;
        if (stobject.getId().getCommunityName().equalsIgnoreCase("")) {
            Debug.println("WIO: Got a watch request for a user with an EMPTY server name. This could result in" + "awareness bugs.");
        }

        WatchedEntry watchedentry1 = this.watchCache.getRecord(stobject);
        if (watchedentry1 != null && watchedentry1.isWatched()) {
            watchedentry1.addWatchId(integer);
            if (this.watchCache.getItem(integer).isClientWatch()) {
                STWatchedObject stwatchedobject1;
                if (watchedentry1.getObject() instanceof STWatchedUser) {
                    STWatchedUser stwatcheduser = (STWatchedUser)watchedentry1.getObject();
                    // A null status means no update has arrived yet, so there is nothing to
                    // replay.
                    if (stwatcheduser.getStatus() != null) {
                        STWatchedUser[] astwatcheduser = new STWatchedUser[]{(STWatchedUser)stwatcheduser.clone()};
                        this.postEvent((STEvent)(new StatusEvent(this, -2147483647, integer, astwatcheduser)));
                    }
                }

                if (this.attributeHandler != null && watchedentry1.getObject().getAttributes().size() > 0) {
                    stwatchedobject1 = (STWatchedObject)watchedentry1.getObject().clone();
                    this.attributeHandler.reportAttributes(stwatchedobject1, integer);
                }
            }
        } else {
            STWatchedObject stwatchedobject = this.watchRegistry.createWatchedObject(stobject);
            watchedentry = this.watchCache.addWatchedObject(stwatchedobject, this.watchRegistry.getWatchType(stobject), integer);
        }

        return watchedentry;
    }

    /**
     * Unknown watch ids are ignored. Each object is routed by type, only entries new to the server
     * are collected, and they go out together as one message 104.
     */
    void addWatches(Integer integer, STObject[] aword0) {
        if (!this.watchCache.hasItem(integer)) {
            return;
        }

        Vector vector = new Vector();
        // Typed as Object because it holds either a group entry or a watched entry.
        Object watchedentry = null;

        for(int i = 0; i < aword0.length; ++i) {
            if (aword0[i] instanceof STGroup) {
                watchedentry = this.addGroupWatch(integer, (STGroup)aword0[i]);
            } else {
                watchedentry = this.addObjectWatch(integer, aword0[i]);
            }

            if (watchedentry != null) {
                vector.addElement(watchedentry);
            }
        }

        this.sendMessage(vector, (short)104);
    }

    /**
     * Encodes an int count followed by each element's dumpToStream output in vector order; every
     * element must be Dumpable. For example, two entries give a count of 2 followed by both dumps.
     * On an IOException the trace is printed and the bytes written so far are returned.
     */
    private byte[] encodeVector(Vector vector) {
        NdrOutputStream ndroutputstream = new NdrOutputStream();

        try {
            int i = vector.size();
            ndroutputstream.writeInt(i);
            Enumeration enumeration = vector.elements();

            while(enumeration.hasMoreElements()) {
                Dumpable dumpable = (Dumpable)enumeration.nextElement();
                dumpable.dumpToStream(ndroutputstream);
            }
        } catch (IOException ioexception) {
            ioexception.printStackTrace();
        }

        return ndroutputstream.toByteArray();
    }

    /**
     * The reason and data are not used. The channel is cleared first so sendMessage stops sending.
     * Cached records and watch ids are kept, but statuses are reset and group entries dropped,
     * before the service is sensed again so serviceAvailable can reopen the channel.
     */
    private void handleChannelDown(int i, byte[] abyte0) {
        this.channel = null;
        this.channelReady = false;
        this.postEvent(new AwarenessServiceEvent(this, -2147483643));
        Enumeration enumeration = this.watchCache.getRecords();
        // One status object is shared by every watched user during the reset.
        STUserStatus stuserstatus = new STUserStatus((short)0, 0, "");

        // Every watched user is reset to an empty status while the channel is down
        while(enumeration.hasMoreElements()) {
            WatchedEntry watchedentry = (WatchedEntry)enumeration.nextElement();
            if (watchedentry.getObject() instanceof STWatchedUser) {
                ((STWatchedUser)watchedentry.getObject()).updateStatus(stuserstatus);
            }
        }

        // Group entries are not kept across the outage, so sendAllStatus on reopen covers only the
        // records and watch entries that remain.
        Enumeration enumeration1 = this.watchCache.getGroupEntries();
        while(enumeration1.hasMoreElements()) {
            GroupWatchEntry groupwatchentry = (GroupWatchEntry)enumeration1.nextElement();
            this.watchCache.removeGroup(groupwatchentry.getGroup());
        }

        this.senseAwarenessService();
    }

    public void channelClosed(ChannelEvent channelevent) {
        Channel channel = channelevent.getChannel();
        Debug.assert_(this.channel == channel);
        this.handleChannelDown(channelevent.getReason(), channelevent.getData());
    }

    /**
     * Watch ids come from a user's group when it is tagged with one, and from its own record
     * otherwise. Only client watches, not internal group watch entries, receive events. Example:
     * if users A and B are watched by id 7 and A also by id 9, id 7 gets [A, B] and id 9 gets [A];
     * the order across ids follows Hashtable keys.
     */
    private void sendStatusForUsers(Vector vector) {
        Hashtable hashtable = new Hashtable();
        Enumeration enumeration = vector.elements();

        // Collect the updated users per client watch list
        while(enumeration.hasMoreElements()) {
            Enumeration enumeration1 = null;
            STWatchedUser stwatcheduser = (STWatchedUser)enumeration.nextElement();
            if (stwatcheduser.getGroup() != null) {
                enumeration1 = this.watchCache.getGroupIds(stwatcheduser.getGroup());
            } else {
                enumeration1 = this.watchCache.getObjectWatchIds(stwatcheduser);
            }

            while(enumeration1 != null && enumeration1.hasMoreElements()) {
                Integer integer = (Integer)enumeration1.nextElement();
                WatchEntry watchentry = this.watchCache.getItem(integer);
                if (watchentry.isClientWatch()) {
                    Vector vector1 = (Vector)hashtable.get(integer);
                    if (vector1 == null) {
                        vector1 = new Vector();
                        hashtable.put(integer, vector1);
                    }

                    vector1.addElement(stwatcheduser);
                }
            }
        }

        Enumeration enumeration2 = hashtable.keys();

        while(enumeration2.hasMoreElements()) {
            Integer integer1 = (Integer)enumeration2.nextElement();
            Vector vector2 = (Vector)hashtable.get(integer1);
            STWatchedUser[] astwatcheduser = new STWatchedUser[vector2.size()];
            vector2.copyInto(astwatcheduser);
            this.postEvent((STEvent)(new StatusEvent(this, -2147483647, integer1, astwatcheduser)));
        }

    }

    /**
     * Registers a client watch id with the client flag set; a duplicate is ignored, so an existing
     * entry keeps its objects.
     */
    public void watch(Integer integer) {
        if (this.watchCache.hasItem(integer)) {
            return;
        }

        WatchEntry watchentry = new WatchEntry(integer, true);
        this.watchCache.addItem(watchentry);
    }

    // The attribute protocol implementation is optional and loaded by reflection
    private void loadAttributeHandler() {
        try {
            // The loaded class must have a public constructor taking exactly this class; any
            // failure other than a missing class prints a trace and leaves the handler null.
            this.attributeHandler = (AttributeHandler)Class.forName("com.pelrara.sametime.awareness.h").getConstructor(this.getClass()).newInstance(this);
        }
        catch (ClassNotFoundException classnotfoundexception) {
            System.err.println("Failed to load Attribute Protocol Implementation " + "WIO Component is functional but with limited features");
        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * True only when a channel exists and reports itself open; unlike isReady, this does not wait
     * for channelOpened.
     */
    protected boolean isChannelOpen() {
        boolean flag = false;
        if (this.channel != null && this.channel.isOpen()) {
            flag = true;
        }

        return flag;
    }


    /**
     * Both services are looked up under the same "STBase" name. If the lookup returns null,
     * attachComponent can supply the services later, and listeners are added only when the
     * community service is found here.
     */
    public AwarenessContext(STSession stsession) throws DuplicateObjectException {
        super("Awareness", stsession);
        this.loggedIn = false;
        this.channelReady = false;
        this.watchRegistry = new ObjectWatchHelper();
        this.communityService = (CommunityService)stsession.getCompApi("STBase");
        if (this.communityService != null) {
            this.communityService.addLoginListener(this);
            this.communityService.addServiceListener(this);
        }

        this.channelService = (ChannelService)stsession.getCompApi("STBase");
        this.watchCache = new WatchRegistry(this);
        // Loaded last, so the handler's constructor receives a context whose watch cache already
        // exists.
        this.loadAttributeHandler();
    }

    /**
     * Detaches the watch id from the object's record and returns that record only when no watchers
     * remain, so a removal is sent only for the last watcher.
     */
    private WatchedEntry getWatchedObject(Integer integer, STObject stobject) {
        WatchedEntry watchedentry = null;
        WatchedEntry watchedentry1 = this.watchCache.removeRecordId(stobject, integer);
        if (watchedentry1 != null && !watchedentry1.isWatched()) {
            watchedentry = watchedentry1;
        }

        return watchedentry;
    }

    /**
     * Returns null when the user is not watched or has no status yet.
     */
    protected STUserStatus getUserStatus(STUser stuser) {
        STUserStatus stuserstatus = null;
        WatchedEntry watchedentry = this.watchCache.getRecord(stuser);
        if (watchedentry != null && watchedentry.getObject() instanceof STWatchedUser) {
            stuserstatus = ((STWatchedUser)watchedentry.getObject()).getStatus();
        }

        return stuserstatus;
    }

    /**
     * Fills in only a service that is still null, so a later component never replaces one already
     * set; listeners are registered only for the community service.
     */
    public void attachComponent(STEventListener steventlistener) {
        if (this.communityService == null && steventlistener instanceof CommunityService) {
            this.communityService = (CommunityService)steventlistener;
            this.communityService.addLoginListener(this);
            this.communityService.addServiceListener(this);
        }

        if (this.channelService == null && steventlistener instanceof ChannelService) {
            this.channelService = (ChannelService)steventlistener;
        }

    }

    /**
     * Message 500 starts with a count, while 501 implies a single entry. Each entry is read
     * between loadMark and skipMarks, so unread trailing fields are skipped and the next entry
     * starts at the right place. Entries whose leading short is not 2 are skipped but still
     * counted.
     */
    private void handleUserListUpdate(short word0, byte[] abyte0) {
        NdrInputStream ndrinputstream = new NdrInputStream(abyte0);
        int j = 1;
        Vector vector = new Vector();
        Vector vector1 = new Vector();

        try {
            // Message 500 carries a count, message 501 a single entry
            if (word0 == 500) {
                j = ndrinputstream.readInt();
            }

            while(j > 0) {
                ndrinputstream.loadMark();
                if (ndrinputstream.readShort() == 2) {
                    STId stid = new STId(ndrinputstream);
                    // Built from a UTF string and the first id's community; when the string is
                    // non-empty, the update belongs to a group watch.
                    STId stid1 = new STId(ndrinputstream.readUTF(), stid.getCommunityName());
                    // When this byte is zero, the status stays 0 with empty strings and the
                    // attributes are cleared below.
                    boolean flag1 = ndrinputstream.readByte() != 0;
                    short word1 = 0;
                    String s = "";
                    String s1 = "";
                    if (flag1) {
                        ndrinputstream.readUTF();
                        word1 = ndrinputstream.readShort();
                        // A zero status from an online user is replaced by -32768, so it never
                        // equals the 0 used by the channel-down reset.
                        if (word1 == 0) {
                            word1 = -32768;
                        }

                        ndrinputstream.readInt();
                        s = ndrinputstream.readUTF();
                        s1 = ndrinputstream.readUTF();
                    }

                    boolean flag2 = false;
                    if (this.attributeHandler != null) {
                        // Checked before addUserWatch updates the record, so it sees the record's
                        // previous group membership.
                        flag2 = this.hasAttributeWatch(stid, stid1, flag1);
                    }

                    WatchedEntry watchedentry = this.watchCache.addUserWatch(stid, stid1, s1, word1, s);
                    if (!flag1) {
                        watchedentry.getObject().getAttributes().clear();
                    }

                    STWatchedUser stwatcheduser = this.createWatchedUser(watchedentry, stid1);
                    vector.addElement(stwatcheduser);
                    // A group member whose record lacks the group's internal watch id is linked to
                    // it through addWatches.
                    if (!stid1.getId().equalsIgnoreCase("")) {
                        GroupWatchEntry groupwatchentry = this.watchCache.getGroupEntryById(stid1);
                        if (!watchedentry.hasWatchId(groupwatchentry.getWatchId())) {
                            STObject[] astobject = new STObject[]{watchedentry.getObject()};
                            this.addWatches(groupwatchentry.getWatchId(), astobject);
                        }
                    }

                    if (flag2) {
                        vector1.addElement(stwatcheduser);
                    }
                }

                --j;
                ndrinputstream.skipMarks();
            }

            // Events are posted only after every entry has parsed; an IOException part way through
            // sends nothing for the entries already read.
            this.sendStatusForUsers(vector);
            if (vector1.size() > 0) {
                this.attributeHandler.requestAttributes(vector1);
            }
        } catch (IOException ioexception) {
            ioexception.printStackTrace();
        }

    }

    protected boolean isReady() {
        return this.channelReady;
    }

    /**
     * Only asserts that the community service exists; login and service events drive the opening
     * of the channel.
     */
    public void start() {
        Debug.println(this + ": Start Called.");
        Debug.assert_(this.communityService != null);
    }

    /**
     * Records the remote community and, for newer protocol versions, the remote version. It then
     * marks the channel ready and, if the cache holds anything, resends every entry in one message
     * 104 and lets the handler rewatch attributes.
     */
    public void channelOpened(ChannelEvent channelevent) {
        Channel channel = channelevent.getChannel();
        Debug.assert_(this.channel == channel);
        this.remoteCommunity = this.channel.getRemoteInfo().getCommunityName();
        if (this.channel.getProtocolVersion() >= 196613) {
            try {
                NdrInputStream ndrinputstream = new NdrInputStream(this.channel.getCreateData());
                ndrinputstream.loadMark();
                this.remoteVersion = ndrinputstream.readInt();
            } catch (IOException ioexception) {
                ioexception.printStackTrace();
            }

            if (this.attributeHandler != null) {
                this.attributeHandler.onChannelOpened();
            }
        }

        this.postEvent(new AwarenessServiceEvent(this, -2147483644));
        this.channelReady = true;
        if (!this.watchCache.isEmpty()) {
            this.sendAllStatus();
            if (this.attributeHandler != null) {
                this.attributeHandler.rewatchAll();
            }
        }

    }

    /**
     * The clone is tagged with the group of the given id when that id is non-empty; a group entry
     * is expected to exist for it.
     */
    private STWatchedUser createWatchedUser(WatchedEntry watchedentry, STId stid) {
        STWatchedUser stwatcheduser = (STWatchedUser)watchedentry.getObject().clone();
        if (stid != null && !stid.getId().equalsIgnoreCase("")) {
            GroupWatchEntry groupwatchentry = this.watchCache.getGroupEntryById(stid);
            stwatcheduser.setGroup(groupwatchentry.getGroup());
        }

        return stwatcheduser;
    }

    /**
     * The removal counterpart of addWatches: entries are returned only when their last watcher
     * leaves, and they are sent together as message 105.
     */
    void sendStatusUpdates(Integer integer, STObject[] aword0) {
        Vector vector = new Vector();

        for(int i = 0; i < aword0.length; ++i) {
            Object watchedentry = null;
            if (aword0[i] instanceof STGroup) {
                watchedentry = this.removeGroupWatch(integer, (STGroup)aword0[i]);
            } else {
                watchedentry = this.getWatchedObject(integer, aword0[i]);
            }

            if (watchedentry != null) {
                vector.addElement(watchedentry);
            }
        }

        this.sendMessage(vector, (short)105);
    }

    /**
     * Detaches the watch id from every object and then every group it watches, sending two
     * separate removal batches; unknown ids are ignored.
     */
    public void sendCurrentStatus(Integer integer) {
        if (!this.watchCache.hasItem(integer)) {
            return;
        }

        Vector vector = this.watchCache.getWatchedObjectsById(integer);
        Vector vector1 = this.watchCache.getGroupsContaining(integer);
        STObject[] astobject = new STObject[vector.size()];
        vector.copyInto(astobject);
        this.sendStatusUpdates(integer, astobject);
        astobject = new STObject[vector1.size()];
        vector1.copyInto(astobject);
        this.sendStatusUpdates(integer, astobject);
    }

    /**
     * The assertion expects no channel at login. Sensing happens only if it has not already been
     * requested, and the user's own instance is captured at every login.
     */
    public void loggedIn(LoginEvent loginevent) {
        Debug.assert_(this.channel == null);
        if (!this.loggedIn) {
            this.senseAwarenessService();
        }

        this.myUserInstance = this.communityService.getLogin().getMyUserInstance();
    }

    /**
     * Closes with reason 0 and no data; the channel field is cleared only when handleChannelDown
     * runs.
     */
    private void closeChannel() {
        this.channel.close(0, (byte[])null);
        this.loggedIn = false;
    }

    /**
     * Event ids 1, 2, 3, 5 and 6 map to watch, unwatch, remove all, add and remove, and each is
     * marked consumed; any other id, such as 4, is left unconsumed.
     */
    protected void dispatchStatusEvent(StatusEvent statusevent) {
        switch(statusevent.getId()) {
        case 1:
            this.watch(statusevent.getWatchId());
            statusevent.setConsumed(true);
            break;
        case 2:
            this.unwatch(statusevent.getWatchId());
            statusevent.setConsumed(true);
            break;
        case 3:
            this.sendCurrentStatus(statusevent.getWatchId());
            statusevent.setConsumed(true);
            break;
        case 5:
            this.addWatches(statusevent.getWatchId(), statusevent.getWatchedObjects());
            statusevent.setConsumed(true);
            break;
        case 6:
            this.sendStatusUpdates(statusevent.getWatchId(), statusevent.getWatchedObjects());
            statusevent.setConsumed(true);
        }

    }

    /**
     * Only clears the flag; an open channel is not closed here.
     */
    public void loggedOut(LoginEvent loginevent) {
        this.loggedIn = false;
    }

    /**
     * Drops the data when no channel is open or the vector is empty. Nothing is queued, but the
     * cache is resent on reopen. Messages are sent unencrypted.
     */
    private void sendMessage(Vector vector, short word0) {
        if (this.channel != null && this.channel.isOpen() && vector.size() > 0) {
            byte[] abyte0 = this.encodeVector(vector);
            this.channel.sendMsg(word0, abyte0, false);
        }

    }

    /**
     * Removes the id's server-side watches before dropping its entry, because sendCurrentStatus
     * needs the entry to exist.
     */
    public void unwatch(Integer integer) {
        if (!this.watchCache.hasItem(integer)) {
            return;
        }

        this.sendCurrentStatus(integer);
        this.watchCache.removeItem(integer);
    }

    /**
     * Unlike sendMessage, this does not check whether the channel is open; channelOpened calls it
     * only when the cache is non-empty.
     */
    private void sendAllStatus() {
        byte[] abyte0 = this.encodeVector(this.watchCache.getAllEntries());
        this.channel.sendMsg((short)104, abyte0, false);
    }


    /**
     * Removes both listeners and closes any channel; communityService must be non-null here.
     */
    public void stop() {
        Debug.println(this + ": Stop Called.");
        this.communityService.removeLoginListener(this);
        this.communityService.removeServiceListener(this);
        if (this.channel != null) {
            this.closeChannel();
        }

    }

    /**
     * Accepts options but does nothing with them.
     */
    public void setOptions(String[] as) {
    }
}
