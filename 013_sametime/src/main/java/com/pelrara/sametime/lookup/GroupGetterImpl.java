package com.pelrara.sametime.lookup;

import com.pelrara.sametime.community.Channel;
import com.pelrara.sametime.community.ChannelEvent;
import com.pelrara.sametime.community.ChannelListener;
import com.pelrara.sametime.community.ChannelService;
import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.community.LoginEvent;
import com.pelrara.sametime.community.LoginListener;
import com.pelrara.sametime.core.comparch.STCompApi;
import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.comparch.STEventListener;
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

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Fetches group member lists, and group sizes, over one channel that is opened on demand. Requests
 * made while the channel is closed wait in queuedGroups; requests already sent wait in sentGroups
 * until their reply or the channel's close.
 */
class GroupGetterImpl implements STEventListener, LoginListener, ChannelListener {

    /**
     * Told of each outcome by token; the replies and the failures are both reported here.
     */
    private LookupImpl callback;
    private Channel channel;
    private boolean openRequested = false;
    /**
     * Requests sent or queued that still await a reply; when it reaches zero the channel is
     * closed.
     */
    private int pendingCount;
    /**
     * Token to request: an STGroup for contents or an STId[] for sizes, in both tables.
     */
    private Hashtable queuedGroups;
    private Hashtable sentGroups;
    private CommunityService communityService;
    private ChannelService channelService;
    private STSession session;

    private void openChannel() {
        // The version packs the major number in the high 16 bits and the minor in the low 16. For
        // example, 0x001E0019 gives 30.25.
        int serverVersion = communityService.getLogin().getServerVersion();
        // The shift drops the minor part and the cast keeps the major, as in the example above.
        short serverMajor = (short)(serverVersion >> 16);
        short serverMinor = (short)(serverVersion & 0xFFFF);
        int channelType;
        int maxMsgType;
        int status;
        // Servers at version 30.25 or later take the newer channel parameters
        if (serverMajor > 30 || (serverMajor == 30 && serverMinor >= 25)) {
            channelType = 39;
            status = 0;
            maxMsgType = 0;
        } else {
            channelType = 26;
            status = 28;
            maxMsgType = 5;
        }

        // The channel is only created here; request() opens it when the first request arrives.
        channel = channelService.createChannel(channelType, status, maxMsgType,
                                               EncLevel.ENC_LEVEL_NONE, null, null);
        // Needed so the open, close and message events of this channel reach this object.
        channel.addChannelListener(this);
    }

    /**
     * Only used when CommunityService was missing at construction. It registers for login once,
     * then stops listening to the dispatcher.
     */
    public void componentLoaded(STCompApi sTCompApi) {
        if (communityService == null && sTCompApi instanceof CommunityService) {
            communityService = (CommunityService)sTCompApi;
            communityService.addLoginListener(this);
            session.getDispatcher().removeSTEventListener(this);
        }
    }

    /**
     * Only message type 4 (a lookup reply) is handled; other types are ignored.
     */
    public void channelMsgReceived(ChannelEvent channelEvent) {
        Debug.assert_(channelEvent.getChannel() == channel);
        // Member ids in a reply are tagged with the community of the channel's remote end.
        String domain = channel.getRemoteInfo().getCommunityName();
        int pmt = channelEvent.getMessageType();
        switch (pmt) {
            case 4: {
                // The last outstanding reply closes the channel. This reply's payload is already
                // held by the event.
                if (--pendingCount == 0) {
                    channel.close(0, null);
                }
                Integer token = null;
                int vpkStatus = 0;
                try {
                    // Reply layout: token, status, a skipped string, member count, then that many
                    // member entries.
                    DataInputStream inputStream = new NdrInputStream(channelEvent.getData());
                    token = new Integer(inputStream.readInt());
                    vpkStatus = inputStream.readInt();
                    if (STError.VpkFailed(vpkStatus)) {
                        if (callback != null) {
                            callback.groupContentFailed(token, vpkStatus);
                        }
                        // Leaves the switch; a failed status carries no member list.
                        break;
                    }
                    inputStream.readUTF();
                    int size = inputStream.readInt();
                    // A negative count is treated as a read error, so the token is reported
                    // failed.
                    if (size < 0) {
                        throw new IOException("Invalid member count: " + size);
                    }
                    Vector members = new Vector();
                    for (int i = 0; i < size; ++i) {
                        // Type 0 is a user entry, any other value a nested group
                        short memberType = inputStream.readShort();
                        STId memberId = new STId(inputStream.readUTF(), domain);
                        String memberName = inputStream.readUTF();
                        if (memberType == 0) {
                            members.addElement(new STUser(memberId, memberName, ""));
                            // User entries end with two more strings that are not kept.
                            inputStream.readUTF();
                            inputStream.readUTF();
                        } else {
                            String description = inputStream.readUTF();
                            members.addElement(new STGroup(memberId, memberName, description));
                        }
                    }
                    STObject[] memberInfo = new STObject[members.size()];
                    members.copyInto(memberInfo);
                    if (callback != null) {
                        // Returns the requested group for the token, or null for a token not in
                        // the table.
                        STGroup sTGroup = (STGroup)sentGroups.remove(token);
                        callback.gotGroupContent(token, sTGroup, memberInfo);
                    }
                }
                catch (IOException iOException) {
                    Debug.println(iOException.toString());
                    // If even the token could not be read, there is nothing to report the failure
                    // against.
                    if (callback != null && token != null) {
                        callback.groupContentFailed(token, vpkStatus);
                    }
                }
                break;
            }
            case 6: {
                // A group sizes reply: token, status, count, then each group's id and size.
                if (--pendingCount == 0) {
                    channel.close(0, null);
                }
                Integer token = null;
                try {
                    NdrInputStream in = new NdrInputStream(channelEvent.getData());
                    token = new Integer(in.readInt());
                    // Removed before the status is checked, so the token leaves the table on
                    // success and on failure alike.
                    sentGroups.remove(token);
                    int status = in.readInt();
                    if (STError.VpkFailed(status)) {
                        callback.groupsSizeFailed(token, status);
                        break;
                    }
                    GroupSizeResponse[] sizes = new GroupSizeResponse[in.readInt()];
                    for (int i = 0; i < sizes.length; i++) {
                        sizes[i] = new GroupSizeResponse(new STId(in.readUTF(), domain), in.readInt());
                    }
                    callback.gotGroupsSize(token, sizes);
                }
                catch (IOException e) {
                    // Token still null means the token itself could not be read, so nothing can be
                    // reported.
                    if (token != null) {
                        callback.groupsSizeFailed(token, 0);
                    }
                }
            }
        }
    }

    /**
     * A failed open fails every queued and sent request, just as a close does.
     */
    public void channelOpenFailed(ChannelEvent channelEvent) {
        this.channelClosed(channelEvent);
    }

    /**
     * Nothing to do; this listener only waits for componentLoaded.
     */
    public void processSTEvent(STEvent sTEvent) {
    }

    /**
     * Every waiting token, queued or sent, is reported failed with status 0. The count is reset so
     * the next request starts fresh.
     */
    public void channelClosed(ChannelEvent channelEvent) {
        Debug.assert_(channelEvent.getChannel() == channel);
        failAllRequests();
    }

    /** Fails every queued and sent token and clears the open and count state. */
    private void failAllRequests() {
        openRequested = false;
        // Queued requests are failed before sent ones; each table is cleared only after its
        // callbacks have run.
        Enumeration e = queuedGroups.keys();
        while (e.hasMoreElements()) {
            Integer id = (Integer)e.nextElement();
            fail(id, queuedGroups.get(id));
        }
        queuedGroups.clear();
        e = sentGroups.keys();
        while (e.hasMoreElements()) {
            Integer id = (Integer)e.nextElement();
            fail(id, sentGroups.get(id));
        }
        sentGroups.clear();
        pendingCount = 0;
    }

    public void channelOpened(ChannelEvent channelEvent) {
        Debug.assert_(channelEvent.getChannel() == channel);
        // Cleared so a later request can open the channel again after a close.
        openRequested = false;
        // Each send moves its request into sentGroups; the queued entry stays until the clear
        // below.
        Enumeration e = queuedGroups.keys();
        while (e.hasMoreElements()) {
            Integer id = (Integer)e.nextElement();
            Object request = queuedGroups.get(id);
            if (request instanceof STGroup) {
                this.sendLookupRequest(id, (STGroup)request);
            } else {
                this.sendSizeRequest(id, (STId[])request);
            }
        }
        // Cleared after the loop, since the sends do not remove entries.
        queuedGroups.clear();
    }

    /** A content request (STGroup) or a sizes request (STId[]) failed with status 0. */
    private void fail(Integer id, Object request) {
        if (request instanceof STGroup) {
            callback.groupContentFailed(id, 0);
        } else {
            callback.groupsSizeFailed(id, 0);
        }
    }

    /** Request layout: token, the number of groups, then each group id; sent as message type 6. */
    protected void sendSizeRequest(Integer token, STId[] groups) {
        // As in sendLookupRequest, recorded first so a close also fails this token.
        sentGroups.put(token, groups);
        try {
            NdrOutputStream outputStream = new NdrOutputStream();
            outputStream.writeInt(token);
            outputStream.writeInt(groups.length);
            for (int i = 0; i < groups.length; i++) {
                outputStream.writeUTF(groups[i].getId());
            }
            channel.sendMsg((short) 6, outputStream.toByteArray(), false);
        }
        catch (IOException oops) {
            Debug.assert_(false);
        }
    }

    protected void sendLookupRequest(Integer token, STGroup sTGroup) {
        // Recorded before sending so a reply or a close can find the token.
        sentGroups.put(token, sTGroup);
        try {
            // Request layout: token, group id, group name, sent as message type 4.
            NdrOutputStream outputStream = new NdrOutputStream();
            STId id = sTGroup.getId();
            // Here "domain" holds the group's name.
            String domain = sTGroup.getName();
            outputStream.writeInt(token);
            outputStream.writeUTF(id.getId());
            outputStream.writeUTF(domain);
            channel.sendMsg((short) 4, outputStream.toByteArray(), false);
        }
        catch (IOException oops) {
            // Writing to an in-memory stream is not expected to fail.
            Debug.assert_(false);
        }
    }

    public void loggedIn(LoginEvent event) {
        // Each login creates a new Channel, replacing the one from the previous session.
        this.openChannel();
    }

    /**
     * Public entry point for contents; the reply arrives through the callback under the same
     * token.
     */
    public void getGroupContent(Integer token, STGroup name) {
        request(token, name);
    }

    /**
     * Public entry point for sizes; all the ids go in one request under a single token.
     */
    public void getGroupsSize(Integer token, STId[] groups) {
        request(token, groups);
    }

    private void request(Integer token, Object name) {
        // Counts every request, whether sent now or queued, and is matched by one reply each.
        ++pendingCount;
        // Requires a prior login, because channel exists only after openChannel has run.
        if (channel.isOpen()) {
            if (name instanceof STGroup) {
                this.sendLookupRequest(token, (STGroup)name);
            } else {
                this.sendSizeRequest(token, (STId[])name);
            }
        } else {
            // Tokens key both tables, so each must be distinct among the requests still waiting.
            queuedGroups.put(token, name);
            // Only one open is issued while requests are waiting for it.
            if (!openRequested) {
                openRequested = true;
                channel.open();
            }
        }
    }

    /**
     * callback is set last; replies cannot arrive before the channel opens, which happens only
     * after a request.
     */
    public GroupGetterImpl(STSession session, LookupImpl callback) {
        queuedGroups = new Hashtable();
        sentGroups = new Hashtable();
        pendingCount = 0;
        this.session = session;
        // Both services are taken from the same STBase component. If it is absent, the
        // dispatcher's componentLoaded supplies it later.
        channelService = (ChannelService)session.getCompApi("com.pelrara.sametime.community.STBase");
        Debug.assert_(channelService != null);
        communityService = (CommunityService)session.getCompApi("com.pelrara.sametime.community.STBase");
        if (communityService != null) {
            communityService.addLoginListener(this);
            // made after the login: the loggedIn event that opens the channel has passed
            if (communityService.isLoggedIn()) {
                this.openChannel();
            }
        } else {
            session.getDispatcher().addSTEventListener(this);
        }
        this.callback = callback;
    }

    /**
     * Only detaches the listeners; the channel and any waiting requests are left as they are.
     */
    public void stop() {
        if (communityService != null) {
            communityService.removeLoginListener(this);
        }
        if (channel != null) {
            channel.removeChannelListener(this);
        }
    }

    public void loggedOut(LoginEvent loginEvent) {
        // Detaches this listener and fails waiting requests; the channel object is kept.
        if (channel != null) {
            channel.removeChannelListener(this);
        }
        failAllRequests();
    }
}
