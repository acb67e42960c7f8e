package com.pelrara.sametime.lookup;

import com.pelrara.sametime.community.Channel;
import com.pelrara.sametime.community.ChannelEvent;
import com.pelrara.sametime.community.ChannelListener;
import com.pelrara.sametime.community.ChannelService;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.constants.STError;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STLoginId;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;
import com.pelrara.sametime.core.util.StaticProps;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Every public method of the retriever queues a UserDetailsInternalEvent, and the Impl methods do
 * the work when it runs, so the listener list and m_channel are changed only from queued work. The
 * one exception is getUserDetails, which runs directly on the caller's thread when
 * StaticProps.m_putAllMessagesInDispatcherQueue is false.
 */
class UserDetailsRetrieverImpl implements UserDetailsRetriever, ChannelListener
{
    // Constant values
    private static final Logger s_logger = Logger.getLogger("com.pelrara.sametime.lookup"); //$NON-NLS-1$
    private static final String[] NECESSARY_COMPONENTS = new String[]
    {
        "com.pelrara.sametime.community.STBase", // $NON-NLS-1$
    };
    
    // Static fields
    private static final ThreadLocal<NdrOutputStream> s_threadLocalNdrOutputStream = new ThreadLocal<NdrOutputStream>();
    private static final ThreadLocal<NdrInputStream> s_threadLocalNdrInputStream = new ThreadLocal<NdrInputStream>();
    /**
     * This is the array behind the thread's input stream. It grows to the largest payload seen and
     * never shrinks.
     */
    private static final ThreadLocal<byte[]> s_threadLocalByteArray = new ThreadLocal<byte[]>();
    
    // User details protocol message type
    private static final short REQUEST_USER_DETAILS = 0;
    private static final short RESPONSE_USER_DETAILS = 1;
    
    // Instance fields
    private final LookupComp m_component;
    private final ArrayList<UserDetailsListener> m_listeners;
    private Channel m_channel;
    
    // Implementation -----
    
    /**
     * Create an instance of the UserDetailsRetriever interface, as implemented by the Lookup Component.
     * @param component
     */
    UserDetailsRetrieverImpl(LookupComp component)
    {
        m_component = component;
        m_listeners = new ArrayList<UserDetailsListener>(4);
        m_channel = null;
    }
    
    /*
     * Methods from UserDetailsRetriever
     */
    
    public void addListener(UserDetailsListener listener)
    {
        UserDetailsInternalEvent.AddListener event = new UserDetailsInternalEvent.AddListener(this, listener);
        m_component.dispatchUserDetailsInternalEvent(event);
    }
    
    /**
     * Duplicates are found by identity (==), not equals(). A second add of the same instance is
     * logged and ignored.
     */
    void addListenerImpl(UserDetailsListener listener)
    {
        if (s_logger.isLoggable(Level.FINER))
            s_logger.logp(Level.FINER, getClass().getName(), "addListenerImpl", "Adding user details listener [" + listener + ']'); //$NON-NLS-1$ //$NON-NLS-2$
        // Check for duplicate listeners
        for (UserDetailsListener registered : m_listeners)
            if (registered == listener)
            {
                if (s_logger.isLoggable(Level.WARNING))
                    s_logger.logp(Level.WARNING, getClass().getName(), "addListenerImpl", "User details listener already added [" + listener + ']'); //$NON-NLS-1$ //$NON-NLS-2$
                return; // Don't add
            }
        // Add listener to list of listeners
        m_listeners.add(listener);
    }
    
    public void removeListener(UserDetailsListener listener)
    {
        UserDetailsInternalEvent.RemoveListener event = new UserDetailsInternalEvent.RemoveListener(this, listener);
        m_component.dispatchUserDetailsInternalEvent(event);
    }
    
    void removeListenerImpl(UserDetailsListener listener)
    {
        if (s_logger.isLoggable(Level.FINER))
            s_logger.logp(Level.FINER, getClass().getName(), "removeListenerImpl", "Removing user details listener [" + listener + ']'); //$NON-NLS-1$ //$NON-NLS-2$
        // Remove all instances of the listener found
        int instances = 0;
        // After a removal, index and size are stepped back so the element that moved into this
        // slot is checked too. Example: for [A, A, B], removing A empties slot 0 twice and size
        // goes from 3 to 1.
        for (int index = 0, size = m_listeners.size(); index < size; index++)
            if (m_listeners.get(index) == listener)
            {
                m_listeners.remove(index); // remove that listener
                index--; // the next element has moved into this position
                size--;
                instances++;
            }
        // Normally 1 instance of the listener should be found
        if (instances == 1)
        {
            if (s_logger.isLoggable(Level.FINER))
                s_logger.logp(Level.FINER, getClass().getName(), "removeListenerImpl", "User details listener removed"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        else if (s_logger.isLoggable(Level.WARNING))
            s_logger.logp(Level.WARNING, getClass().getName(), "removeListenerImpl", "User details listener removed unexpected instances [" + instances + ']'); //$NON-NLS-1$ //$NON-NLS-2$
    }
    
    public void openChannel(STLoginId loginId)
    {
        UserDetailsInternalEvent.OpenChannel event = new UserDetailsInternalEvent.OpenChannel(this, loginId);
        m_component.dispatchUserDetailsInternalEvent(event);
    }
    
    void openChannelImpl(STLoginId loginId)
    {
        if (s_logger.isLoggable(Level.FINER))
            s_logger.logp(Level.FINER, getClass().getName(), "openChannelImpl", "Opening user details channel"); //$NON-NLS-1$ //$NON-NLS-2$
        // Check channel already exists
        if (m_channel != null) // channel not properly closed previously
        {
            if (s_logger.isLoggable(Level.WARNING))
                s_logger.logp(Level.WARNING, getClass().getName(), "openChannelImpl", "Channel re-created [" + m_channel + ']'); //$NON-NLS-1$ //$NON-NLS-2$
        }
        // Get the channel service API
        STSession session = m_component.getSession();
        if (session == null)
        {
            if (s_logger.isLoggable(Level.SEVERE))
                s_logger.logp(Level.SEVERE, getClass().getName(), "openChannelImpl", "Error: No session"); //$NON-NLS-1$ //$NON-NLS-2$
            // Immediate failures reach listeners the same way as asynchronous ones, through
            // userDetailsChannelOpenFailed, and nothing is thrown to the caller.
            notifyChannelOpenFailed(new UserDetailsEvent.ChannelOpenFailed(this, -2147483639));
            return;
        }
        ChannelService channelService = (ChannelService) session.getCompApi(NECESSARY_COMPONENTS[0]);
        if (channelService == null)
        {
            // The component is loaded on demand, and the lookup is retried once.
            session.loadComponents(NECESSARY_COMPONENTS);
            channelService = (ChannelService) session.getCompApi(NECESSARY_COMPONENTS[0]);
            if (channelService == null)
            {
                if (s_logger.isLoggable(Level.SEVERE))
                    s_logger.logp(Level.SEVERE, getClass().getName(), "openChannelImpl", "Error: No ChannelService"); //$NON-NLS-1$ //$NON-NLS-2$
                notifyChannelOpenFailed(new UserDetailsEvent.ChannelOpenFailed(this, -2147483639));
                return;
            }
        }
        // Create and open the channel
        m_channel = channelService.createChannel(58, 0, 1, EncLevel.ENC_LEVEL_DONT_CARE, null, loginId);
        // The listener is registered before open() so the open result is delivered to this object.
        m_channel.addChannelListener(this);
        m_channel.open();
    }
    
    public void closeChannel()
    {
        UserDetailsInternalEvent.CloseChannel event = new UserDetailsInternalEvent.CloseChannel(this);
        m_component.dispatchUserDetailsInternalEvent(event);
    }
    
    void closeChannelImpl()
    {
        if (s_logger.isLoggable(Level.FINER))
            s_logger.logp(Level.FINER, getClass().getName(), "closeChannelImpl", "Closing user details channel"); //$NON-NLS-1$ //$NON-NLS-2$
        // Check channel exists
        if (m_channel == null)
        {
            if (s_logger.isLoggable(Level.WARNING))
                s_logger.logp(Level.WARNING, getClass().getName(), "closeChannelImpl", "Channel not open"); //$NON-NLS-1$ //$NON-NLS-2$
            return;
        }
        // Close channel; m_channel is cleared when the close is confirmed
        m_channel.close(0, null);
    }
    
    public void getUserDetails(int requestId, STId userId, String[] attributes)
    {
        // When this flag is false the request is sent on the calling thread without going through
        // the queue.
        if (StaticProps.m_putAllMessagesInDispatcherQueue)
        {
            UserDetailsInternalEvent.GetUserDetails event = new UserDetailsInternalEvent.GetUserDetails(this, requestId, userId, attributes);
            m_component.dispatchUserDetailsInternalEvent(event);
        }
        else
            getUserDetailsImpl(requestId, userId, attributes);
    }
    
    /**
     * Only an IOException is turned into a Response. That Response keeps the same requestId and
     * userId and has null attributes.
     */
    void getUserDetailsImpl(int requestId, STId userId, String[] attributes)
    {
        try
        {
            sendRequest(requestId, userId, attributes);
        }
        catch (IOException ex)
        {
            if (s_logger.isLoggable(Level.SEVERE))
                s_logger.logp(Level.SEVERE, getClass().getName(), "getUserDetailsImpl", "Error: User details request failed immediately" , ex); //$NON-NLS-1$ //$NON-NLS-2$
            // Report request failed
            notifyResponse(new UserDetailsEvent.Response(this, -2147483639, requestId, userId, null));
        }
    }
    
    /*
     * Methods of class itself
     */
    
    /** A request message is sent to the server 
     * @throws IOException */
    private void sendRequest(int requestId, STId userId, String[] attributes) throws IOException
    {
        // Wire format: int requestId, the dumped STId, int count, then count UTF strings.
        // attributes must not be null; an empty array writes a count of 0.
        NdrOutputStream ostream = getThreadLocalOutputStream();
        ostream.writeInt(requestId);
        userId.dump(ostream);

        // Write attributes array
        int count = attributes.length;
        ostream.writeInt(count);
        for (int index = 0; index < count; index++)
            ostream.writeUTF(attributes[index]);

        // Send message
        ostream.flush();
        byte[] payload = ostream.toByteArray();
        if (m_channel == null)
            throw new IOException("Channel not open"); //$NON-NLS-1$
        m_channel.sendMsg(REQUEST_USER_DETAILS, payload, false);
    }
    
    /** A response message is received from the server */
    private void receiveResponse(byte[] payload) throws IOException
    {
        // Response format: int resultCode, int requestId, an STId, then UTF key/value pairs until
        // no data remains. No pair count is sent.
        NdrInputStream istream = getThreadLocalInputStream(payload);
        int resultCode = istream.readInt();
        int requestId = istream.readInt();
        STId userId = new STId(istream);
        if (s_logger.isLoggable(Level.FINEST))
            s_logger.logp(Level.FINEST, getClass().getName(), "receiveResponse", "resultCode [" + resultCode + "] requestId [" + requestId + "] userId [" + userId + ']'); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
        // Read attributes map (if request succeeded)
        HashMap<String, String> attributes = null;
        // Attributes are read only when the result code means success. Otherwise listeners get a
        // null map. For a duplicate key the later value replaces the earlier one.
        if (STError.VpkSucceeded(resultCode))
        {
            attributes = new HashMap<String, String>(4);
            try
            {
                while (istream.position() < payload.length)
                {
                    String key = istream.readUTF();
                    if (attributes.put(key, istream.readUTF()) != null && s_logger.isLoggable(Level.WARNING))
                        s_logger.logp(Level.WARNING, getClass().getName(), "receiveResponse", "User details response contains duplicate attribute [" + key + ']'); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
            catch (EOFException ex)
            {
                if (s_logger.isLoggable(Level.WARNING))
                    s_logger.logp(Level.WARNING, getClass().getName(), "receiveResponse", "User details unexpected end of response message at position [" + istream.position() + ']' ); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
        notifyResponse(new UserDetailsEvent.Response(this, resultCode, requestId, userId, attributes));
    }
    
    /**
     * Get the thread-local instance of NdrOutputStream for this thread.
     * The instance will be created if this is the first call from the calling thread, otherwise it is reset.
     */
    private static NdrOutputStream getThreadLocalOutputStream()
    {
        // Reset discards whatever the previous message on this thread wrote.
        NdrOutputStream ostream = s_threadLocalNdrOutputStream.get();
        // Create stream if it does not exist or clean if it already exists
        if (ostream == null)
        {
            ostream = new NdrOutputStream();
            s_threadLocalNdrOutputStream.set(ostream);
        }
        else
            ostream.reset();
        return ostream;
    }
    
    /**
     * Get the thread-local instance of NdrInputStream for this thread and cause it to be pointing to the given source data for reading.
     * The instance will be created if this is the first call from the calling thread, or if its buffer is too small
     * for the source data.
     */
    private static NdrInputStream getThreadLocalInputStream(byte[] source) throws IOException
    {
        NdrInputStream istream = s_threadLocalNdrInputStream.get();
        byte[] data = s_threadLocalByteArray.get();
        // Create stream if it does not exist or have enough capacity
        int length = source.length;
        // A new array is allocated only when the current one is too small. Smaller payloads reuse
        // it.
        if (istream == null || data == null || data.length < length)
        {
            data = new byte[length];
            istream = new NdrInputStream(data);
            s_threadLocalNdrInputStream.set(istream);
            s_threadLocalByteArray.set(data);
        }
        // Copy data into stream
        System.arraycopy(source, 0, data, 0, length);
        istream.reset();
        return istream;
    }
    
    /** Notify all listeners that the user details channel failed to open */
    private void notifyChannelOpenFailed(UserDetailsEvent.ChannelOpenFailed e)
    {
        for (UserDetailsListener listener : m_listeners)
            listener.userDetailsChannelOpenFailed(e);
    }
    
    /** Notify all listeners that a response message was received from the server */
    private void notifyResponse(UserDetailsEvent.Response e)
    {
        for (UserDetailsListener listener : m_listeners)
            listener.userDetailsResponse(e);
    }
    
    /*
     * Methods from ChannelListener
     */

    public void channelOpened(ChannelEvent e)
    {
        Channel channel = e.getChannel();
        // Events for any channel other than the current one are logged and not forwarded.
        if (channel == m_channel)
        {
            if (s_logger.isLoggable(Level.FINER))
                s_logger.logp(Level.FINER, getClass().getName(), "channelOpened", "User details channel is now open"); //$NON-NLS-1$ //$NON-NLS-2$
            // Notify all listeners
            UserDetailsEvent.ChannelOpened event = new UserDetailsEvent.ChannelOpened(this);
            for (UserDetailsListener listener : m_listeners)
                listener.userDetailsChannelOpened(event);
        }
        else
        {
            if (s_logger.isLoggable(Level.WARNING))
                s_logger.logp(Level.WARNING, getClass().getName(), "channelOpened", "Wrong channel opened [" + channel + ']'); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    public void channelOpenFailed(ChannelEvent e)
    {
        int reason = e.getReason();
        if (s_logger.isLoggable(Level.FINE))
            s_logger.logp(Level.FINE, getClass().getName(), "channelOpenFailed", "Failed to open user details channel [" + reason + ']'); //$NON-NLS-1$ //$NON-NLS-2$
        // Clearing the field makes a later closeChannel report "Channel not open", and a later
        // openChannel does not warn about re-creation.
        m_channel = null;
        notifyChannelOpenFailed(new UserDetailsEvent.ChannelOpenFailed(this, reason));
    }

    public void channelClosed(ChannelEvent e)
    {
        int reason = e.getReason();
        if (s_logger.isLoggable(Level.FINE))
            s_logger.logp(Level.FINE, getClass().getName(), "channelClosed", "User details channel closed [" + e.getReason() + ']'); //$NON-NLS-1$ //$NON-NLS-2$
        // From here on, closeChannel is a no-op until a new channel is opened.
        m_channel = null;
        // Notify all listeners
        UserDetailsEvent.ChannelClosed event = new UserDetailsEvent.ChannelClosed(this, reason);
        for (UserDetailsListener listener : m_listeners)
            listener.userDetailsChannelClosed(event);
    }

    public void channelMsgReceived(ChannelEvent e)
    {
        short msgType = e.getMessageType();
        byte[] payload = e.getData();
        if (s_logger.isLoggable(Level.FINEST))
            s_logger.logp(Level.FINEST, getClass().getName(), "channelMsgReceived", "msgType [" + msgType + "] length [" + (payload == null ? "null" : payload.length) + ']'); //$NON-NLS-1$ //$NON-NLS-2$
        // Check the message type
        if (msgType != RESPONSE_USER_DETAILS)
        {
            if (s_logger.isLoggable(Level.WARNING))
                s_logger.logp(Level.WARNING, getClass().getName(), "channelMsgReceived", "Expected message type of RESPONSE_USER_DETAILS [" + RESPONSE_USER_DETAILS + "] but received [" + msgType + ']'); //$NON-NLS-1$ //$NON-NLS-2$
            return;
        }
        // Receive the response
        try
        {
            receiveResponse(payload);
        }
        catch (IOException ex)
        {
            if (s_logger.isLoggable(Level.SEVERE))
                s_logger.logp(Level.SEVERE, getClass().getName(), "channelMsgReceived", "Error: User details response failure", ex); //$NON-NLS-1$ //$NON-NLS-2$
            // Close channel
            m_channel.close(-2147483639, null);
        }
    }
}
