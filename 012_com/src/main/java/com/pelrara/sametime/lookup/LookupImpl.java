/*
 * Resolves names against the server's lookup service through a channel of service type 21, and
 * passes group content and group size requests to a GroupGetterImpl. A resolve request goes to the
 * server at once if the channel is open; otherwise it is queued and the channel is opened.
 * channelOpened sends the queue in order, and each reply goes through handleResolved, which turns
 * it into a ResolveImplEvent. Requests that arrive as events come in through processSTEvent, and
 * results leave through sendEvent. m_channel, m_requestedChannelOpen, m_waitingToResolve and
 * m_repliesToReceive together track the channel's lifecycle: opening, sending, counting replies
 * and closing.
 */
package com.pelrara.sametime.lookup;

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
import com.pelrara.sametime.core.types.STObjectImpl;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Listens to its own channel for resolve traffic, to login events to re-sense the service, and to
 * service events to announce when the lookup service becomes available.
 */
class LookupImpl extends STCompImpl implements ChannelListener, LoginListener, ServiceListener {

    /*--------------------------------------------------------------------------
    ------------------------Constants for This Class--------------------------`
    --------------------------------------------------------------------------*/
    
    private static final short VP_RESOLVE = 2;

    /**
     * Object type codes read from each match in a reply; readObjectEntry turns any other value
     * into an assertion and a null match.
     */
    private static final int TYPE_USER = 1;
    private static final int TYPE_GROUP = 2;
    
    /*--------------------------------------------------------------------------
    -------------------------Variables and Objects-----------------------------`
    --------------------------------------------------------------------------*/

    private Channel m_channel;
    /**
     * True from initChannel until channelOpened, channelClosed or channelOpenFailed, so a burst of
     * requests made while the channel is opening creates only one channel.
     */
    private boolean m_requestedChannelOpen = false;
    /**
     * Requests made before the channel is open; channelOpened sends them in arrival order, and
     * channelClosed fails each one with an event.
     */
    private Vector m_waitingToResolve = new Vector();
    /**
     * Resolve messages sent whose replies have not arrived yet. For example, two sends give 2; the
     * first reply brings it to 1 and the second to 0, which closes and drops the channel so the
     * next resolveNames opens a new one.
     */
    private int m_repliesToReceive = 0;
    
    /**
     * Both service references are fetched under the same component name and may be null here;
     * componentLoaded fills them in later.
     */
    private ChannelService m_channelService; 
    private CommunityService m_comm;
    
    /**
     * Created only once a channel service is known; getGroupContent and getGroupsSize assert that
     * it exists.
     */
    private GroupGetterImpl m_groupGetter;
    
    //logger used for trace
    private Logger m_logger = Logger.getLogger("com.pelrara.sametime.lookup");
    
    /*--------------------------------------------------------------------------
    -----------------------------Constructor-----------------------------------`
    --------------------------------------------------------------------------*/

    public LookupImpl(STSession session) throws DuplicateObjectException {
        super("com.pelrara.sametime.lookup.LookupComp", session);
        // May return null if the base component is not loaded yet, in which case componentLoaded
        // supplies it later.
        m_channelService = (ChannelService)session.getCompApi("com.pelrara.sametime.community.STBase");
        if (m_channelService != null) { 
            m_groupGetter = new GroupGetterImpl(getSession(), this); 
        }
        m_comm = (CommunityService)session.getCompApi("com.pelrara.sametime.community.STBase");
        if(null != m_comm){
            m_comm.addLoginListener(this);
            m_comm.addServiceListener(this);

            // The session is already logged in, so the service is sensed now instead of waiting
            // for loggedIn.
            if(m_comm.isLoggedIn())
                m_comm.senseService(21);
        }
    }
    
    /*--------------------------------------------------------------------------
    -----------------------------Start and Stop--------------------------------`
    --------------------------------------------------------------------------*/
    
    public void start(){
        if(m_logger.isLoggable(Level.FINER))
            m_logger.logp(Level.FINER, getClass().getName(), "start", this+": Start Called.");
    }
    
    /**
     * Requires that m_comm and m_groupGetter were both set, either in the constructor or by
     * componentLoaded.
     */
    public void stop(){
        super.stop();
        m_comm.removeLoginListener(this);
        m_comm.removeServiceListener(this);
        m_groupGetter.stop();
        if(m_logger.isLoggable(Level.FINER))
            m_logger.logp(Level.FINER, getClass().getName(), "stop", this+": Stop Called.");
    }
    
    /*--------------------------------------------------------------------------
    -----------------------------Component Loaded------------------------------`
    --------------------------------------------------------------------------*/

    public void componentLoaded(STCompApi compApi)
    {
        // Each null check keeps an existing service from being replaced and its listeners from
        // being added twice.
        if (m_channelService == null && compApi instanceof ChannelService) {
            m_channelService = (ChannelService)compApi;
            m_groupGetter = new GroupGetterImpl(getSession(), this);
        }
        if (null == this.m_comm && compApi instanceof CommunityService) {
            m_comm = (CommunityService)compApi;
            m_comm.addLoginListener(this);
            m_comm.addServiceListener(this);
            if(m_comm.isLoggedIn())
                m_comm.senseService(21);
        }
    }

    /*--------------------------------------------------------------------------
    ---------------------------Lookup APIs Supported---------------------------`
    --------------------------------------------------------------------------*/
    
    /**
     * Submit names to resolve on the server.
     */
    public void resolveNames(Integer resolveId, String names[], boolean onlyUnique, boolean exhaustiveLookup,
            boolean resolveUsers, boolean resolveGroups)
    {
        // At least one of users or groups must be asked for; otherwise the requester gets an
        // immediate failure event and nothing goes to the server.
        if (!resolveGroups && !resolveUsers)
        {
            sendEvent(new ResolveImplEvent(this, -2147483646, resolveId, 
                    -2147287040));
            return;
        }

        CommResolveRequest request = new CommResolveRequest(resolveId,
                names, onlyUnique, exhaustiveLookup, resolveUsers,
                resolveGroups);

        // Three calls made before the channel opens give one initChannel and three queued
        // requests; a call made while the channel is open is sent directly.
        if(m_channel != null && m_channel.isOpen())
            sendResolveMessage(request);
        else {
            if(!m_requestedChannelOpen){
                m_requestedChannelOpen = true;
                initChannel();
            }
            logRequest(request);
        }
    }
    
    /**
     * Get the content of a group
     */
    public void getGroupContent(Integer requestId, STGroup group) {
        Debug.stAssert(this.m_groupGetter != null);
        this.m_groupGetter.getGroupContent(requestId, group);
    }
    
    /**
     * Get the members and group count in a group.
     */
    private void getGroupsSize(Integer requestId, STId[] groupIds) {
        Debug.stAssert(this.m_groupGetter != null);
        this.m_groupGetter.getGroupsSize(requestId, groupIds);
    }
    
    /*--------------------------------------------------------------------------
    -------------------ChannelListener for Receiving Message-------------------`
    --------------------------------------------------------------------------*/
    public void channelOpened(ChannelEvent cev){
        // Clearing the flag first means a request made after this point opens a new channel if
        // this one goes away.
        Debug.stAssert(cev.getChannel() == m_channel);
        m_requestedChannelOpen = false;
        
        //send any requests in the list.
        for(int i=0; i<m_waitingToResolve.size(); ++i)
            sendResolveMessage((CommResolveRequest)m_waitingToResolve.elementAt(i));
        // Every queued request has been sent, and each send raised m_repliesToReceive, so the
        // queue is emptied.
        m_waitingToResolve.removeAllElements();
    }

    public void channelMsgReceived(ChannelEvent cev){
        Debug.stAssert(cev.getChannel() == m_channel);
        // Messages of other types are ignored and do not count against m_repliesToReceive.
        if(cev.getMessageType() == VP_RESOLVE){
            handleResolved(cev.getData());
            
            // The reply is handled before the channel is closed, because readObjectEntry reads the
            // community name from m_channel.
            if(--m_repliesToReceive == 0){
                m_channel.close(0, null);
                m_channel.removeChannelListener(this);
                m_channel = null;
            }
        }
    }

    /**
     * Also used for a failed open, so either way every queued request gets a failure event
     * carrying the channel's reason code.
     */
    public void channelClosed(ChannelEvent cev){
        //remove ourself from the listener, or else we might receive another event.
        cev.getChannel().removeChannelListener(this);
        
        //make sure a later request opens the connection again.
        m_requestedChannelOpen = false;
        
        //remove anything from the waiting list and send it onwards
        for(int i=0; i<m_waitingToResolve.size(); ++i){
            CommResolveRequest request = (CommResolveRequest)m_waitingToResolve.elementAt(i);
            sendEvent(new ResolveImplEvent(this, -2147483646,
                        request.m_resolveId, cev.getReason())); 
        }
        m_waitingToResolve.removeAllElements();
       
        // For this reason the service is sensed again, so serviceAvailable can announce it once it
        // returns.
        if(cev.getReason() == -2147483635) {
          
            if(m_logger.isLoggable(Level.FINER)){
                 m_logger.logp(Level.FINER, getClass().getName(), "channelClosed",
                         "LOOKUP SERVICE IS DOWN");
            }
            
            m_comm.senseService(21);
        }
    }

    public void channelOpenFailed(ChannelEvent cev){
        channelClosed(cev);
    }
    
    /*--------------------------------------------------------------------------
    ----------------------------Opening a Channel------------------------------`
    --------------------------------------------------------------------------*/
    
    private void initChannel(){
        Debug.stAssert(m_channelService != null);

        // The listener is added before open() so that the opened, failed and closed callbacks
        // reach this object.
        m_channel = m_channelService.createChannel(21, 21, 
                0, EncLevel.ENC_LEVEL_NONE, null, null);
        m_channel.addChannelListener(this);
        m_channel.open();
    }
        
    /*--------------------------------------------------------------------------
    ---------------------------Sending Channels Message------------------------`
    --------------------------------------------------------------------------*/

    private boolean sendResolveMessage(CommResolveRequest request)
    {
        // Callers send only on an open channel: resolveNames checks isOpen, and channelOpened runs
        // once the channel is open.
        Debug.stAssert(this.m_channel != null && this.m_channel.isOpen());
        NdrOutputStream out = new NdrOutputStream();
        try {
            // The request writes its own wire form; if that throws, nothing is sent and the reply
            // counter is unchanged.
            request.dump(out);
        }catch (IOException ioex){
            if(m_logger.isLoggable(Level.FINER))
                m_logger.logp(Level.FINER, getClass().getName(), "sendResolveMessage",
                "IO Exception:\n"+ioex);
            return false;
        }
        byte[] data = out.toByteArray();
        
        // The name list is built only when FINER logging is on.
        if(m_logger.isLoggable(Level.FINER)){
            StringBuffer buff = new StringBuffer();
            for(int i=0; i<request.m_names.length; ++i){
                buff.append(request.m_names[i]);
                buff.append(", ");
            }
            m_logger.logp(Level.FINER, getClass().getName(), "sendResolveMessage", "Resolving: id "+
                    request.m_resolveId+" "+buff.toString());
        }
        

        this.m_channel.sendMsg(VP_RESOLVE, data, false);
        // Counted only after a send, so a request that fails to serialise never holds the channel
        // open.
        m_repliesToReceive++;
        
        return true;
    }

    /*--------------------------------------------------------------------------
    ---------------------------Receiving Resolve Response----------------------`
    --------------------------------------------------------------------------*/

    private void handleResolved(byte[] data)
    {
        // Reply layout: resolve id, error code, entry count, then that many entries, each inside
        // its own mark.
        NdrInputStream in = new NdrInputStream(data);

        int resolveId, errorCode;
        ResolveResponse[] matchedUserEntries;

        try {
            // Do a sub-section load of the buffer. When this is closed all of
            // the fields appearing in the
            // stream will be skipped over according to their packed length.

            in.loadMark();
            resolveId = in.readInt();
            errorCode = in.readInt();

            int nChildren = in.readInt();
            // A negative count would mean a corrupt stream, so it is rejected before any entry is
            // read.
            if (nChildren < 0) {
                throw new IOException("Invalid entry count: " + nChildren);
            }

            // Entries are collected as they are read, so the number of
            // allocated entries is bounded by the data actually received.
            Vector entries = new Vector();
            for (int i = 0; i < nChildren; ++i) {
                entries.addElement(readResolvedUserEntry(in));
            }
            // The array is sized from the entries actually read, not from the count the server
            // sent.
            matchedUserEntries = new ResolveResponse[entries.size()];
            entries.copyInto(matchedUserEntries);

            // Skips any trailing fields after the entries so the stream position stays correct.
            in.skipMarks();
        } catch (IOException ioex) {
            if(m_logger.isLoggable(Level.FINER))
                m_logger.logp(Level.FINER, getClass().getName(), "handleResolved",
                    "IOExeption while reading resolve results "+ioex);
            // When a reply cannot be decoded, no event is sent for its resolve id, but
            // channelMsgReceived still counts the reply.
            return;
        }

        ResolveImplEvent evt = null;
        
        // A zero error code gives a success event; any other code gives a failure event that still
        // carries whatever entries were decoded.
        if (errorCode == 0) {
            evt = new ResolveImplEvent(this,
                    -2147483647,
                    new Integer(resolveId), matchedUserEntries);
            if(m_logger.isLoggable(Level.FINER)){
                StringBuffer buff = new StringBuffer();
                for(int i=0; i<matchedUserEntries.length; ++i){
                    buff.append(matchedUserEntries[i].m_resolveString);
                    buff.append(", ");
                }
                m_logger.logp(Level.FINER, getClass().getName(), "handleResolved", 
                        "Resolve Success, id: "+resolveId+" "+buff.toString());
            }
        } else {
            evt = new ResolveImplEvent(this,
                    -2147483646, new Integer(resolveId),
                    errorCode, matchedUserEntries);
            if(m_logger.isLoggable(Level.FINER))
                m_logger.logp(Level.FINER, getClass().getName(), "handleResolved", 
                        "Resolve Failed, id: "+resolveId+" reason: "+errorCode);
        }
        sendEvent(evt);
    }

    /*--------------------------------------------------------------------------
    -------------------Queuing Resolve Requests till Connected-----------------`
    --------------------------------------------------------------------------*/
    
    private void logRequest(CommResolveRequest request)
    {
        m_waitingToResolve.addElement(request);
        
        /*
         * requests will be sent when a channel is opened
         */
    }
    
    /*--------------------------------------------------------------------------
    ------------------For Reading From Incoming Stream-------------------------`
    --------------------------------------------------------------------------*/

    /**
     * Reads a resolved object entry from the stream. Returns associated object.
     * The recipient of the object must perform a "skipMarks" operation to skip
     * over the space allocated by future versions of the protocol.
     */
    private STObject readObjectEntry(NdrInputStream in) throws IOException
    {

        // The id is paired with the community name of the channel's remote side to form the STId.
        String id = in.readUTF();

        String community = m_channel.getRemoteInfo().getCommunityName();
        STId stId = new STId(id, community);

        String lastName = in.readUTF();
        String firstName = in.readUTF();
        int type = in.readInt();
        STObjectImpl obj = null;

        // Both types take the entry's last name and first name fields in the same order.
        switch (type) {
        case TYPE_USER:
            obj = new STUser(stId, lastName, firstName);
            break;
        case TYPE_GROUP:
            obj = new STGroup(stId, lastName, firstName);
            break;
        default:
            Debug.stAssert(false);
            break;
        }

        return obj;
    }


    /**
     * Read a resolved user entry from a comm stream and return the read
     * information. Throws an IO Exception if the stream cannot be read.
     */
    private ResolveResponse readResolvedUserEntry(NdrInputStream in)
            throws IOException
    {
        // Each entry sits inside its own mark, so the skipMarks at the end passes over fields this
        // reader does not know.
        ResolveResponse result = new ResolveResponse();

        in.loadMark();

        result.m_statusCode = in.readInt();
        result.m_resolveString = in.readUTF();

        int count = in.readInt();
        // Like the entry count, a negative match count is rejected as a decode error.
        if (count < 0) {
            throw new IOException("Invalid match count: " + count);
        }

        Vector matches = new Vector();
        for (int i = 0; i < count; ++i) {
            matches.addElement(readObjectEntry(in));
        }
        result.m_matches = new STObject[matches.size()];
        matches.copyInto(result.m_matches);

        in.skipMarks();

        return result;
    }
    
    /*--------------------------------------------------------------------------
    ------------------Dealing with Service Available/Unavailable--------------`
    --------------------------------------------------------------------------*/

    public void serviceAvailable(ServiceEvent event){
        // Only service type 21 raises a LookupEvent; other service types are ignored.
        if(event.getServiceType() == 21){
            sendEvent(new LookupEvent(this, 101));
        }
    }

    /**
     * The service is sensed again on every login, so serviceAvailable fires again if it is still
     * up.
     */
    public void loggedIn(LoginEvent e){
        // when we log back in, recheck to see if the lookup service is still up.
        m_comm.senseService(21);
    }

    public void loggedOut(LoginEvent e){}
    
    /*--------------------------------------------------------------------------
    -----------------------------Process LookupImplEvent-----------------------`
    --------------------------------------------------------------------------*/
    
    public void processSTEvent(STEvent ev)
    {
        // Resolve and group content events are handled here; any other event goes to the base
        // class.
        if (ev instanceof ResolveImplEvent)
            processResolveImplEvent((ResolveImplEvent) ev);
        else if (ev instanceof GroupContentEvent)
            processGroupContentEvent((GroupContentEvent) ev);
        else
            super.processSTEvent(ev);
    }

    protected void processResolveImplEvent(ResolveImplEvent ev)
    {
        // Only id 1, a resolve request, is handled and marked consumed; other ids, such as the
        // result events this class sends, pass through unconsumed.
        switch (ev.getId()) {
        case 1:
            resolveNames(ev.getResolveId(), ev.getNamesList(), ev
                    .getOnlyUnique(), ev.getExhaustiveLookup(), ev
                    .getResolveUsers(), ev.getResolveGroups());
            ev.setConsumed(true);
            break;

        default:
            break;
        }
    }

    protected void processGroupContentEvent(GroupContentEvent ev)
    {
        // Id 1 asks for a group's members and id 2 for the sizes of several groups; each is handed
        // to the group getter and consumed.
        switch (ev.getId()) {
        case 1:
            this.getGroupContent(ev.getRequestId(), ev.getGroup());
            ev.setConsumed(true);
            break;

        case 2:
            this.getGroupsSize(ev.getRequestId(), ev.getGroupIds());
            ev.setConsumed(true);
            break;

        default:
            break;
        }
    }
    
    /*--------------------------------------------------------------------------
    ----------------------------GroupGetter Callback---------------------------`
    --------------------------------------------------------------------------*/

    public void gotGroupContent(Integer requestId, STGroup group,
            STObject[] children)
    {
        // Callback from the group getter; the content result goes out as an event with its request
        // id, so the requester can match it.
        this.sendEvent(new GroupContentEvent(this,
                -2147483647, requestId, group,
                children));
    }

    /**
     * Failure of a content request, sent with the reason the group getter gave.
     */
    public void groupContentFailed(Integer requestId, int reason)
    {
        this.sendEvent(new GroupContentEvent(this,
                -2147483646, requestId, reason));
    }

    /**
     * Size results use their own event id, so listeners can tell them apart from content results.
     */
    public void gotGroupsSize(Integer requestId, GroupSizeResponse[] results)
    {
        this.sendEvent(new GroupContentEvent(this,
                -2147483645, requestId, results));
    }

    /**
     * Failure of a size request, with a fourth event id distinct from the other three callbacks.
     */
    public void groupsSizeFailed(Integer requestId, int reason)
    {
        this.sendEvent(new GroupContentEvent(this,
                -2147483644, requestId, reason));
    }
}
