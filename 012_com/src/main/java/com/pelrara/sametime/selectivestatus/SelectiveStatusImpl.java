/*
 * Keeps selective status lists in step with a server over a channel for service type 78, and
 * reports every outcome as a SelectiveStatusEvent. After login, the component asks the community
 * service to sense service 78. The serviceAvailable callback then creates and opens the channel,
 * and the channel callbacks report whether it is available. Requests arriving through
 * processSTEvent become create, update or remove messages. The cache decides between create and
 * update and gates removal. Server replies arrive in channelMsgReceived, which alone writes the
 * results into the shared cache and announces them. A request that cannot be sent produces a
 * failure event instead of an exception.
 */
package com.pelrara.sametime.selectivestatus;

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
import com.pelrara.sametime.core.constants.STError;
import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SelectiveStatusImpl extends STCompImpl implements ChannelListener, ServiceListener, LoginListener
{

    /**
     * +-----------------------------------------------------------------------+
     * | SelectiveStatusImpl
     * | private data members
     * +-----------------------------------------------------------------------+
     */
    private final short CHAN_CREATE_STATUS_LIST = (short)2;           // sent to server
    /**
     * Each reply code is its request code with bit 0x8000 set: create 2 becomes 0x8002, update 0
     * becomes 0x8000 and remove 3 becomes 0x8003. Cast to short these are negative, so
     * (short)0x8002 is -32766, and Integer.toHexString in the log shows it sign-extended as
     * ffff8002. Being final with constant initializers, they can serve as switch case labels.
     */
    private final short CHAN_STATUS_LIST_CREATED = (short)0x8002;   // received from server
    private final short CHAN_UPDATE_STATUS_LIST_ENTRIES = (short)0;   // sent to server
    private final short CHAN_STATUS_LIST_CHANGED = (short)0x8000;   // received from server
    private final short CHAN_REMOVE_STATUS_LIST = (short)3;           // sent to server
    private final short CHAN_STATUS_LIST_REMOVED = (short)0x8003;   // received from server

    /**
     * Only this flag sends diagnostics to standard output, and nothing shown sets it to true.
     */
    private boolean m_verbose = false;
    /**
     * Client-side record of the lists the server has confirmed. Only server replies write to it;
     * handleUpdateStatus and submitRemoveList read it.
     */
    private SelectiveStatusListCache m_cache;
    /**
     * Source of the random part of getNewListId.
     */
    private Random m_random = new Random();
    private CommunityService m_comm;
    /**
     * Package-visible current channel. It is null when no channel exists, is set by createChannel
     * and is cleared by closeChannel.
     */
    Channel m_channel;
    private ChannelService m_channelService;
    /**
     * Filled in by loggedIn; until then getNewListId appends the text "null".
     */
    private String m_loginId;
    /**
     * Becomes true when service 78 is reported available, and false on channel close or logout;
     * only isServiceUp reads it.
     */
    private boolean m_serviceUp = false;
    private Logger m_logger = Logger.getLogger("com.pelrara.sametime.selectivestatus");

    
    /**
     * +-----------------------------------------------------------------------+
     * | Constructor
     * +-----------------------------------------------------------------------+
     *
     * @param session
     * Reference to the STSession
     * @exception DuplicateObjectException
     */
    public SelectiveStatusImpl(STSession session) throws DuplicateObjectException {
        super("com.pelrara.sametime.selectivestatus.SelectiveStatusComp", session);
        // Both this lookup and the one below cast the same named component, so when it is present
        // m_comm and m_channelService are the same object. When it is absent both stay null until
        // componentLoaded supplies them.
        m_comm = (CommunityService)session.getCompApi("com.pelrara.sametime.community.STBase");
        if (null != m_comm) {
            m_comm.addServiceListener(this);
            m_comm.addLoginListener(this);
            m_channelService = (ChannelService)session.getCompApi("com.pelrara.sametime.community.STBase");
        } else {
            //assert that our community service component is available
            Debug.stAssert(m_comm != null);
        }
        // Created whatever the lookup result, so the cache is never null.
        m_cache = new SelectiveStatusListCache();
    }

    /**
     * +-----------------------------------------------------------------------+
     * | ChannelListener Interface
     * +-----------------------------------------------------------------------+
     *
     * @param event passed in channel event.
     */
    public void channelOpened(ChannelEvent event) {
        // The channel is now usable for submitCreateList, submitUpdateList and submitRemoveList.
        msg("channelOpened(ChannelEvent event)");
        // 81: channel available
        sendEvent(new SelectiveStatusEvent(this, 81));
    }

    /**
     * +-----------------------------------------------------------------------+
     * | ChannelListener Interface
     * | Channel could not be opened.
     * +-----------------------------------------------------------------------+
     *
     * @param event passed in channel event.
     */
    public void channelOpenFailed(ChannelEvent event) {
        msg("channelOpenFailed(ChannelEvent event) reason: " + event.getReason() );
        // 82: channel unavailable
        sendEvent(new SelectiveStatusEvent(this, 82, event.getReason()));
        // Drops the failed channel and its listener, so that a later serviceAvailable starts from
        // m_channel == null.
        closeChannel();
    }

    /**
     * +-----------------------------------------------------------------------+
     * | ChannelListener Interface
     * +-----------------------------------------------------------------------+
     *
     * @param event passed in channel event.
     */
    public void channelClosed(ChannelEvent event) {
        msg("channelClosed(ChannelEvent event) Reason = " + event.getReason());
        // 82: channel unavailable
        sendEvent(new SelectiveStatusEvent(this, 82, event.getReason()));
        // The channel is discarded and the service is marked down; a new channel only comes from
        // another serviceAvailable.
        closeChannel();
        m_serviceUp = false;
    }

    /**
     * +-----------------------------------------------------------------------+
     * | ChannelListener Interface
     * | A channel message was received.
     * +-----------------------------------------------------------------------+
     *
     * @param event passed in channel event.
     */
    public void channelMsgReceived(ChannelEvent event) {
        short msgType = event.getMessageType();
        msg("channelMsgReceived(chanMsg)message type: " + Integer.toHexString(msgType));
        Channel channel = event.getChannel();
        // Replies are expected only on the channel this component created.
        Debug.stAssert(m_channel == channel);
        try {
            // Message types other than the three reply codes are ignored. An IOException while
            // parsing a reply is printed, and no event is sent for that reply.
            switch (msgType) {
                case CHAN_STATUS_LIST_REMOVED:
                    handleListRemovedMsg(event);
                    break;

                case CHAN_STATUS_LIST_CHANGED:
                    handleListEntriesUpdatedMsg(event);
                    break;

                case CHAN_STATUS_LIST_CREATED:
                    handleListCreatedMsg(event);
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * +-----------------------------------------------------------------------+
     * | STCompImpl Override
     * | We have received an incoming event from an external source
     * | and it should be routed to us.
     * +-----------------------------------------------------------------------+
     *
     * @param event the event to be handled
     */
    protected void processSTEvent(STEvent event) {

        // Events of other types, and SelectiveStatusEvents with ids other than 4 and 3, are passed
        // to the base class or ignored respectively.
        if (event instanceof SelectiveStatusEvent) {
            SelectiveStatusEvent se = (SelectiveStatusEvent) event;
            switch (se.getId()) {
                case 4: // update status list
                    msg("processSTEvent UPDATE_STATUS_LIST  ");
                    handleUpdateStatus(se);
                    break;
                case 3: // remove status list
                    // The event must carry a list here, since getList() is dereferenced for
                    // logging before submitRemoveList runs.
                    msg("processSTEvent REMOVE_STATUS_LIST. ListId= " +
							se.getList().getListId());
                    submitRemoveList(se);
                    break;
            }
        } else {
            super.processSTEvent(event);
        }

    }
    /**
     * +-----------------------------------------------------------------------+
     * | SelectiveStatusImpl
     * | Update the list if it is cached, otherwise create it.
     * +-----------------------------------------------------------------------+
     *
     * @param event -
     */
    public void handleUpdateStatus(SelectiveStatusEvent event) {
        // The cache gains a list only when the server confirms creation. So a new list submitted
        // twice before that reply arrives is sent as a create both times, and only later
        // submissions become updates.
        if (m_cache.contains(event.getList())) {
            submitUpdateList(event);
        } else {
            submitCreateList(event); 
        }
    }

    /**
     * +-----------------------------------------------------------------------+
     * | ServiceListener Interface
     * | A service has become available.
     * +-----------------------------------------------------------------------+
     *
     * @param event passed in service event.
     */
    public void serviceAvailable(ServiceEvent event) {
    	// 78: service type of the selective status channel
    	if (event.getServiceType() == 78) {
            // The channel is created before the flag is set, so isServiceUp turns true even if the
            // channel could not be created.
            msg("serviceAvailable(ServiceEvent event)");
            createChannel();
            m_serviceUp = true;
    	}    	
    }
    
    /**
     * Covers the case where the community component was not found in the constructor. Listeners
     * are added only while m_comm is still null, which avoids a second registration.
     */
    public void componentLoaded(STCompApi compApi)
    {
        if (null == m_comm && compApi instanceof CommunityService) {
            m_comm = (CommunityService) compApi;
            m_comm.addLoginListener(this);
            m_comm.addServiceListener(this);
            // If login already happened, loggedIn will not fire for this component, so the service
            // sense is requested here instead.
            if (m_comm.isLoggedIn()) {
                m_comm.senseService(78);
            }
        }

        // Fills the channel service only if the constructor lookup left it null.
        if (null ==m_channelService && compApi instanceof ChannelService) {
            m_channelService = (ChannelService) compApi;
        }
    }

    /**
     * +-----------------------------------------------------------------------+
     * | SelectiveStatusImpl
     * | create channel to Selective Status
     * +-----------------------------------------------------------------------+
     */
    private void createChannel() {
        // Without a channel service nothing is created and m_channel keeps its previous value.
        if (null != m_channelService) {
            // Asks for a channel to service 78 with no encryption. A null result leaves the
            // component without a channel, and no event is sent.
            m_channel = m_channelService.createChannel(78, 48, 1, EncLevel.ENC_LEVEL_NONE, null, null);
            if (null != m_channel) {
                // The listener is registered before open() so that the open outcome, channelOpened
                // or channelOpenFailed, reaches this object.
                m_channel.addChannelListener(this);
                m_channel.open();
            }
        }
    }

    /**
     * +-----------------------------------------------------------------------+
     * | STCompImpl Override
     * | The component has been started.
     * +-----------------------------------------------------------------------+
     */
    protected void start() {
        // By start time both dependencies are expected to be resolved, by the constructor or by
        // componentLoaded.
        super.start();
        msg("start()");
        Debug.stAssert(m_channelService != null);
        Debug.stAssert(m_comm != null);
    }

    /**
     * +-----------------------------------------------------------------------+
     * | STCompImpl Override
     * | We are being stopped, do some cleanup.
     * +-----------------------------------------------------------------------+
     */
    protected void stop() {
        // Unregisters from the community service before closing the channel, so no new
        // serviceAvailable or login callback can reopen it. m_serviceUp is left unchanged.
        super.stop();
        m_comm.removeServiceListener(this);
        m_comm.removeLoginListener(this);
        closeChannel();
        msg("stop()");
    }


    /**
     * +-----------------------------------------------------------------------+
     * | Diagnostic messages
     * +-----------------------------------------------------------------------+
     *
     * @param msg -
     */
    private void msg(String msg) {

        // Two independent sinks: stdout when m_verbose is set, and the package logger at FINER.
        if (m_verbose) {
            System.out.println( "SelectiveStatusImpl." + msg);
        }
        // Checking the level first avoids building the prefixed string when FINER is off.
        if(m_logger.isLoggable(Level.FINER)) {
            m_logger.logp(Level.FINER, this.getClass().getName(),
				"msg", "SelectiveStatusImpl." + msg);
        }
    }

    /**
     * +-----------------------------------------------------------------------+
     * | LoginListener Interface
     * +-----------------------------------------------------------------------+
     *
     * @param loginEvent passed in login event.
     */
    public void loggedIn(LoginEvent loginEvent)
    {
        // The answer arrives asynchronously through serviceAvailable, which opens the channel. A
        // channel left over from an earlier session would violate the assertion below.
        m_comm.senseService(78);        
        Debug.stAssert( m_channel == null );

        // This ID becomes the suffix of every ID from getNewListId.
        m_loginId = loginEvent.getLogin().getMyUserInstance().getLoginId().getId();
    }


    /**
     * +-----------------------------------------------------------------------+
     * | LoginListener Interface
     * +-----------------------------------------------------------------------+
     *
     * @param loginEvent passed in login event.
     */
    public void loggedOut(LoginEvent loginEvent)
    {
    	msg("loggedOut(LoginEvent event)");
        // Only the flag is cleared here; the channel itself is released through channelClosed.
        m_serviceUp = false;
    }

    /**
     * +-----------------------------------------------------------------------+
     * | SelectiveStatusImpl
     * | close channel
     * +-----------------------------------------------------------------------+
     */
    private void closeChannel() {
        // Calling this again after m_channel is null does nothing. close() is skipped for a
        // channel that never opened, but the listener is still removed, so stale callbacks from
        // the old channel no longer reach this object.
        if (null != m_channel) {
            if( m_channel.isOpen() ) {
                m_channel.close(0, null);
            }
            m_channel.removeChannelListener(this);
            m_channel = null;
        }
    }

    
    /**
     * +-----------------------------------------------------------------------+
     * | SelectiveStatusImpl
     *
     * Create this selective status list on the server.
     * If the channel is open, it is sent immediately;
     * if not, a failure notification is sent.
     * Pre-conditions: The list must be valid before sending to server.
     * +-----------------------------------------------------------------------+
     */
    public void submitCreateList(SelectiveStatusEvent event) {
        msg("submitCreateList(SelectiveStatusEvent event)" + "ListId=" + 
		event.getList().getListId());
        // Unlike update, this path checks the channel before serializing, so a missing channel
        // always yields cause -2147483637 and a serialization IOException yields -2147483641. In
        // both cases the event id is -32750, and the cache is untouched.
        int msgType = CHAN_CREATE_STATUS_LIST;
        NdrOutputStream out = new NdrOutputStream();
        SelectiveStatusList list = event.getList();
        // Make sure that the channel is available.
        if (null != m_channel && m_channel.isOpen()) {
            try {
                list.dump(out);
                // toByteArray is called twice, once only to log the payload length.
                msg( "sendMsg(): "+ Integer.toHexString(msgType) + " length: " +out.toByteArray().length );
                m_channel.sendMsg((short)msgType, out.toByteArray(), false);
            } catch (IOException e) {
                e.printStackTrace();
                sendFailureNotification(-32750, list.getListId(), -2147483641);
            }
        } else {
            msg("submitCreateList(): Channel unavailable.  List not sent.");
            sendFailureNotification(-32750,
                list.getListId(), -2147483637);
        }
    }

    /**
     * +-----------------------------------------------------------------------+
     * | SelectiveStatusImpl
     * |
     * | Remove the SS list event.getList()
     * | Precondition: the listId must be known
     * | Sends a failure notification if the list is not in the cache.
     * +-----------------------------------------------------------------------+
     */
    public void submitRemoveList(SelectiveStatusEvent event)
    {
        // Only lists already in the cache are sent. The message body is just the UTF list ID, not
        // the whole list as create and update send.
        msg("submitRemoveList() id= " + event.getList().getListId());
        String listId = event.getList().getListId();
        // The cache entry stays in place here and is removed only when the server confirms, in
        // handleListRemovedMsg.
        if ( m_cache.contains(event.getList()) ) {
            int msgType = CHAN_REMOVE_STATUS_LIST;
            NdrOutputStream data = new NdrOutputStream();
            try {
                try {
                    data.writeUTF(listId);
                    // Make sure that the channel is available.
                    if (m_channel != null  && m_channel.isOpen()) {
                        msg("sendMsg(): " + Integer.toHexString(msgType));
                        m_channel.sendMsg((short)msgType, data.toByteArray(), false);
                    } else {
                        msg("submitRemoveStatusList(): Channel unavailable.  Remove List request not sent.");
                        // Remove failures use event id -32749, while create and update use -32750;
                        // the causes match those used in submitCreateList.
                        sendFailureNotification(-32749,
                                listId, -2147483637);
                    }
                } catch(IOException e) {
                    e.printStackTrace();
                    sendFailureNotification(-32749, listId,
                        -2147483641);
                }
            } finally {
                try {
                    data.close();
                } catch (IOException eio) {
                }
            }

        } else {
            msg("submitRemoveStatusList(): List not in cache.  Remove List request not sent.");
            // A list the server never confirmed gets its own cause, -2147482365, and nothing is
            // sent.
            sendFailureNotification(-32749,
                listId, -2147482365);
        }
    }
    
    /**
     * +-----------------------------------------------------------------------+
     * | SelectiveStatusImpl
     * | 
     * | Update the SS list event.getList()
     * +-----------------------------------------------------------------------+
     */
    private void submitUpdateList(SelectiveStatusEvent event) {
        // Only reached when handleUpdateStatus finds the list in the cache.
        SelectiveStatusList list = event.getList();
        String listId = list.getListId();
        msg("submitUpdateList(event)" + "listId=" + listId);
        int msgType = CHAN_UPDATE_STATUS_LIST_ENTRIES;
        NdrOutputStream data = new NdrOutputStream();
        try {
            // The list is serialized before the channel check, so a serialization IOException is
            // reported with cause -2147483641 even when no channel exists.
            list.dump(data);
            // Make sure that the channel is available.
            if (m_channel != null && m_channel.isOpen()) {
                msg("sendMsg(): " + Integer.toHexString(msgType));
                m_channel.sendMsg((short)msgType, data.toByteArray(), false);
            } else {
                msg("submitUpdateStatusList(): Channel unavailable.  Update List request not sent.");
                sendFailureNotification(-32750,
                    listId, -2147483637);
            }
        } catch (IOException e) {
            e.printStackTrace();
            sendFailureNotification(-32750,
                listId, -2147483641);
        }
    }

    /**
     * +-----------------------------------------------------------------------+
     * | SelectiveStatusImpl
     * | The server sent this after a new list creation.
     * +-----------------------------------------------------------------------+
     *
     * @param chanMsg -
     * @exception IOException
     */
    private void handleListCreatedMsg(ChannelEvent chanMsg)
        throws IOException
    {
        // Reply layout: an int result code, followed by the serialized list on success or only the
        // UTF list ID on failure.
        NdrInputStream data = new NdrInputStream(chanMsg.getData());
        int rc = data.readInt();
        if (STError.VpkSucceeded( rc )) {
            SelectiveStatusList list = new SelectiveStatusList();
            list.load(data);

            // The server's version of the list replaces any cached one. Listeners get a copy, so
            // changing the event's list cannot alter the cache.
            m_cache.update(list);
            msg("handleListCreatedMsg.VpkSucceeded! ListId= " + list.getListId());
            SelectiveStatusList listCopy = list.copy();
            sendEvent(new SelectiveStatusEvent(this, -32766, listCopy));
        } else {
            // On failure there is no list body, so the list ID is read directly after the result
            // code.
            String listId = data.readUTF();
            msg("handleListCreatedMsg.VpkFailed.  listID =" + listId);
            sendEvent(new SelectiveStatusEvent(this, -32750,
                 listId, rc));
        }
    }
    
    /**
     * +-----------------------------------------------------------------------+
     * | SelectiveStatusImpl
     * |
     * | Handle list entries updated msg
     * +-----------------------------------------------------------------------+
     *
     * @param chanMsg -
     * @exception IOException
     */
    private void handleListEntriesUpdatedMsg(ChannelEvent chanMsg)
        throws IOException
    {
        // Same layout and handling as the creation reply, so create and update confirmations
        // produce the same event id, -32766.
        NdrInputStream data = new NdrInputStream(chanMsg.getData());
        int rc = data.readInt();
        if (STError.VpkSucceeded( rc )) {
            SelectiveStatusList list = new SelectiveStatusList();
            list.load(data);
            m_cache.update(list);
            msg("handleListEntriesUpdatedMsg VpkSucceeded. ListId= " 
				+ list.getListId());
            sendEvent(new SelectiveStatusEvent(this,
                      -32766, list.copy()));
        } else {
            msg("handleListEntriesUpdatedMsg VpkFailed");
            String listId = data.readUTF();
            sendEvent(new SelectiveStatusEvent(this,
                -32750, listId, rc) );
        }
    }

    /**
     * +-----------------------------------------------------------------------+
     * | SelectiveStatusImpl
     * |
     * | Handle list remove msg
     * +-----------------------------------------------------------------------+
     *
     * @param chanMsg -
     * @exception IOException
     */
    private void handleListRemovedMsg(ChannelEvent chanMsg)
        throws IOException
    {
        // Remove replies carry the UTF list ID after the result code in both the success and the
        // failure case, unlike the other two replies.
        NdrInputStream data = new NdrInputStream(chanMsg.getData());

        int result = data.readInt();

        try {
            String listId = data.readUTF();

            if (STError.VpkSucceeded(result))
            {
                msg("handleListRemovedMsg: VpkSucceeded listId= " + listId);
                // The cache drops the list by ID; after this, handleUpdateStatus would treat the
                // same list as new and send a create.
                m_cache.remove(listId);
                sendEvent(new SelectiveStatusEvent(this,
                              -32765,
                              listId));
            } else {

                msg("handleListRemovedMsg: VpkFailed listId= " + listId);
                sendEvent(new SelectiveStatusEvent(this,
                    -32749, listId, result ));

            }
        } finally {
            // The stream is closed even when readUTF throws.
            data.close();
        }
    }

    /**
     * +-----------------------------------------------------------------------+
     * | SelectiveStatusImpl
     * | 
     * +-----------------------------------------------------------------------+
     *
     * @param id -
     * @param listId -
     * @param vpkCause -
     */
    private void sendFailureNotification(int id, String listId, int vpkCause) {
        // Local failures use the same event shape as server failure replies: an id, a list ID and
        // a cause. A listener therefore handles a send failure and a server rejection the same
        // way.
        sendEvent(new SelectiveStatusEvent(this, id, listId, vpkCause));
    }
  
    
    /**
     * +-----------------------------------------------------------------------+
     * | SelectiveStatusImpl
     * | 
     * | Generate a globally (sorta) unique ID for listId
     * +-----------------------------------------------------------------------+
     *
     * @return - a global unique id
     */
    String getNewListId() {
        // Concatenates the current time in milliseconds, a random int and the login ID, with no
        // separators. For example 1000, -42 and u1 give 1000-42u1; a negative random value adds a
        // minus sign.
        StringBuffer key = new StringBuffer();
        
        key.append((new Long(System.currentTimeMillis())).toString());
        key.append((new Integer(m_random.nextInt())).toString());
        key.append(m_loginId);

        // Only the login ID part can contain spaces, and each space becomes an asterisk.
        return key.toString().replace(' ', '*');
    }

    /**
     * Returns the live cache object itself, so callers see and share the same state that the reply
     * handlers update.
     */
    SelectiveStatusListCache getCache() {
        return m_cache;
    }

    /**
     * +-----------------------------------------------------------------------+
     * | Accessor function
     * +-----------------------------------------------------------------------+
     *
     * @return whether the service is up
     */
    protected boolean isServiceUp()
    {
        // Reflects service availability and channel close, not whether m_channel is currently
        // open.
        return m_serviceUp;
    }

}
