package com.pelrara.sametime.community;

import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.types.STUserInstance;
import com.pelrara.sametime.core.util.Debug;

/**
 * This class represents events that occur when connecting (or not)
 * to a Sametime channel.
 */
public class ChannelEvent extends CommunityEvent
{
	/**
	 * Event ID for trying to create a channel.
	 */
	static final public int CREATE_CHANNEL			= 1;
	/**
	 * Event ID for trying to destroy a channel.
	 */
	static final public int DESTROY_CHANNEL			= 2;
	/**
	 * Event ID for trying to send a channel message.
	 */
	static final public int SEND_ON_CHANNEL			= 3;
	/**
	 * Event ID for trying to accept a channel.
	 */
	static final public int ACCEPT_CHANNEL          = 4;
	/**
	 * Event ID for trying to send a channel message over
	 * multiple channels.
	 */
	static final public int SEND_ON_MULTI_CHANNEL   = 5;
	/**
	 * Event ID for trying to redirect a channel.
	 */
	static final public int REDIRECT_CHANNEL		= 6;
	
	/**
	 * Event ID of the channel created event.
	 */
	static final public int CHANNEL_CREATED			= -2147483647;
	/**
	 * Event ID of the channel accpeted event.
	 */
	static final public int CHANNEL_ACCEPTED        = -2147483646;
	/**
	 * Event ID of the channel destroyed event.
	 */
	static final public int CHANNEL_DESTROYED		= -2147483645;
	/**
	 * Event ID of the channel sent event.
	 */
	static final public int CHANNEL_SENT			= -2147483644;
	/**
	 * Event ID of the multi channel sent event.
	 */
	static final public int MULTI_CHANNEL_SENT		= -2147483643;
	
	/**
	 * The channel ID.
	 */
	private Integer 		m_channelId;
	/**
	 * A list of channel IDs (used for sending on multiple channels).
	 */
	private int[] 			m_chList;
	/**
	 * The user to who a channel is created.
	 */
	private STId 			m_toId;
	/**
	 * The service type of a channel.
	 */
	private int 			m_serviceType;
	/**
	 * The protocol type of a channel.
	 */
	private int 			m_protocolType;
	/**
	 * The protocol version of a channel.
	 */
	private int 			m_protocolVersion;
	/**
	 * The required/supported encryption level of a channel.
	 */
	private EncLevel		m_encLevel;
	/**
	 * The supported minimum encryption level of a channel.
	 */
	private EncLevel		m_minEncLevel;
	/**
	 * The data for a channel.
	 */
	private byte[]			m_data;
	/**
	 * The snatched data associated with a channel.
	 */
	private byte[]          m_snatchedData;
	/**
	 * The options for a channel.
	 */
	private int				m_options;
	/**
	 * The user instance at the other end of a channel.
	 */
	private STUserInstance	m_remoteInfo;
	/**
	 * The reason why this event occurred.
	 */
	private int				m_reason;
	/**
	 * The data associated with destroying a channel.
	 */
	private byte[]			m_destroyData;
	/**
	 * The type of message the channel(s) is(are) sending.
	 */
	private short 			m_messageType;
	/**
	 * True if the channel is/should be encrypted.
	 */
	private boolean 		m_encrypted;
	/**
	 * The channel object for this event.
	 */
	private Channel			m_channel;
	/**
	 * The channel's priority
	 */
	private byte			m_priority;
	/**
	 * The channel's creator
	 */
	private STUserInstance	m_creator;
	/**
	 * The channel's acceptor
	 */
    STUserInstance          m_acceptor;
	/**
	 * The user to which the channel is created.
	 */
	private STUser			m_toUser;
	/**
	 * If redirect is temporary or permanent
	 */
	private boolean			m_redirectContinue;
	
	/**
	 * Creates a <b>ChannelEvent</b> that represents a create channel event.
     *
     * @param source    The source of this event.
	 * @param id        The event id for this event.
     * @param channelId The channel id.
     * @param toId      The user to who this channel is created.
     * @param serviceType The service type of this channel.
     * @param protocolType The protocol type of this channel.
     * @param protocolVersion The protocol version of this channel.
     * @param encLevel The encryption level used with this channel.
     * @param data The creation data used for this channel.
     * @param options The options for this channel.
     * @param priority The channel priority.
	 */
	ChannelEvent(	Object source, 
					int id,
					Integer channelId,
					STId toId,
					int serviceType,
					int protocolType,
					int protocolVersion,
					EncLevel encLevel,
					byte[] data,
					int options,
					byte priority)
	{
		// One class serves every event kind. Each constructor asserts the ids it accepts and fills
		// only its own fields, so the rest keep Java defaults: null references, 0 and false.
		super(source, id);

		// Request ids are the small positive constants 1 to 6. The notification ids are
		// consecutive values counting up from Integer.MIN_VALUE + 1, so the two sets never
		// overlap.
		Debug.stAssert(id == CREATE_CHANNEL);

		m_channelId 	 = channelId;
		m_data			 = data;
		// This is explicitly null, the same as the default; only CHANNEL_CREATED and
		// CHANNEL_ACCEPTED events carry snatched data.
		m_snatchedData	 = null;
		m_serviceType	 = serviceType;
		m_protocolType 	 = protocolType;
		m_protocolVersion= protocolVersion;
		m_toId 			 = toId;
		m_encLevel		 = encLevel;
		m_options		 = options;
		m_priority		 = priority;
		
		// The creator is set only by the overload below, so getCreator is null on every other
		// event.
		m_creator        = null;
	}

	/**
     * Creates a <b>ChannelEvent</b> that represents a create channel event.
     *
     * @param source    The source of this event.
     * @param id        The event id for this event.
     * @param channelId The channel id.
     * @param toId      The user to who this channel is created.
     * @param serviceType The service type of this channel.
     * @param protocolType The protocol type of this channel.
     * @param protocolVersion The protocol version of this channel.
     * @param encLevel The encryption level used with this channel.
     * @param data The creation data used for this channel.
     * @param options The options for this channel.
     * @param priority The channel priority.
     * @param creator The user instance which created the channel.
     */
    ChannelEvent(   Object source, 
                    int id,
                    Integer channelId,
                    STId toId,
                    int serviceType,
                    int protocolType,
                    int protocolVersion,
                    EncLevel encLevel,
                    byte[] data,
                    int options,
                    byte priority,
                    STUserInstance creator)
    {
        // This is identical to the constructor above except that it records the creator.
        super(source, id);

        Debug.stAssert(id == CREATE_CHANNEL);

        m_channelId      = channelId;
        m_data           = data;
        m_snatchedData   = null;
        m_serviceType    = serviceType;
        m_protocolType   = protocolType;
        m_protocolVersion= protocolVersion;
        m_toId           = toId;
        m_encLevel       = encLevel;
        m_options        = options;
        m_priority       = priority;
        m_creator        = creator;
    }

	/**
	 * Creates a <b>ChannelEvent</b> that represents a channel created event.
	 *
	 * @param source      The source of this event.
     * @param id          The event id for this event.
     * @param channelId   The channel id.
     * @param serviceType The service type of this channel.
     * @param protocolType     The protocol type of this channel.
     * @param protocolVersion  The protocol version of this channel.
     * @param encLevel    The required encryption level of this channel.
     * @param minEncLevel The minimum supported encryption level.
     * @param data        The creation data of this channel.
     * @param snatchedData The snatched data associated with this channel.
     * @param remoteInfo  The user instance at the other end of this channel.
     * @param priority    The channel priority.
	 */
	ChannelEvent(	Object source,
					int id,
					Integer channelId,
					int serviceType,
					int protocolType,
					int protocolVersion,
					EncLevel encLevel,
					EncLevel minEncLevel,
					byte[] data,
                    byte[] snatchedData,
					STUserInstance remoteInfo,
					byte priority)
	{
		super(source, id);

		// This is the only constructor that sets m_minEncLevel, so getMinEncLevel is null on every
		// other event.
		Debug.stAssert(id == CHANNEL_CREATED);

		m_channelId 		= channelId;
		m_data				= data;
        m_snatchedData      = snatchedData;
		m_serviceType		= serviceType;
		m_protocolType 		= protocolType;
		m_protocolVersion 	= protocolVersion;
		// No target id, options, reason or creator are set here, so getToId is null and getOptions
		// returns 0.
		m_remoteInfo		= remoteInfo;
		m_encLevel			= encLevel;
		m_minEncLevel		= minEncLevel;
		m_priority			= priority;
	}

	/**
     * Creates a <b>ChannelEvent</b> that represents a channel accpeted event.
     *
     * @param source      The source of this event.
     * @param id          The event id for this event.
     * @param channelId   The channel id.
     * @param serviceType The service type of this channel.
     * @param protocolType     The protocol type of this channel.
     * @param protocolVersion  The protocol version of this channel.
     * @param encLevel    The required encryption level of this channel.
     * @param data        The creation data of this channel.
     * @param snatchedData The snatched data associated with this channel.
     * @param remoteInfo  The user instance at the other end of this channel.
     * @param priority    The channel priority.
     */
    ChannelEvent(   Object source,
                    int id,
                    Integer channelId,
                    int serviceType,
                    int protocolType,
                    int protocolVersion,
                    EncLevel encLevel,
                    byte[] data,
                    byte[] snatchedData,
                    STUserInstance remoteInfo,
                    byte priority)
    {
        super(source, id);

        // This holds the same fields as the toUser overload below but leaves m_toUser null.
        // Channel(STBase, ChannelEvent) copies getToUser, so a channel built from this event has
        // no to-user.
        Debug.stAssert(id == CHANNEL_ACCEPTED);

        m_channelId         = channelId;
        m_data              = data;
        m_snatchedData      = snatchedData;
        m_serviceType       = serviceType;
        m_protocolType      = protocolType;
        m_protocolVersion   = protocolVersion;
        m_remoteInfo        = remoteInfo;
        m_encLevel          = encLevel;
        m_priority          = priority;
    }
    
	/**
	 * Creates a <b>ChannelEvent</b> that represents an accept channel event.
	 *
	 * @param source      The source of this event.
     * @param id          The event id for this event.
     * @param channelId   The channel id.
     * @param serviceType The service type of this channel.
     * @param protocolType     The protocol type of this channel.
     * @param protocolVersion  The protocol version of this channel.
     * @param encLevel    The required encryption level of this channel.
     * @param data        The creation data of this channel.
     * @param remoteInfo  The user instance at the other end of this channel.
     * @param priority    The channel priority.
     * @param acceptor    The user instance accepting this channel.
	 */
	ChannelEvent(	Object source,
					int id,
					Integer channelId,
					int serviceType,
					int protocolType,
					int protocolVersion,
					EncLevel encLevel,
					byte[] data,
					STUserInstance remoteInfo,
					byte priority,
					STUserInstance acceptor)
	{
		super(source, id);

		// This is the request-side counterpart of the accepted notification, and the only
		// constructor that sets m_acceptor. It never carries snatched data.
		Debug.stAssert(id == ACCEPT_CHANNEL);

		m_channelId 		= channelId;
		m_data				= data;
        m_snatchedData      = null;
		m_serviceType		= serviceType;
		m_protocolType 		= protocolType;
		m_protocolVersion 	= protocolVersion;
		m_remoteInfo		= remoteInfo;
		m_encLevel			= encLevel;
		m_priority			= priority;
		m_acceptor			= acceptor;
	}
	
    /**
     * Creates a <b>ChannelEvent</b> that represents a channel accepted event.
     *
     * @param source      The source of this event.
     * @param id          The event id for this event.
     * @param channelId   The channel id.
     * @param serviceType The service type of this channel.
     * @param protocolType     The protocol type of this channel.
     * @param protocolVersion  The protocol version of this channel.
     * @param encLevel    The required encryption level of this channel.
     * @param data        The creation data of this channel.
     * @param snatchedData The data that was snatched from the channel creation packet.
     * @param remoteInfo  The user instance at the other end of this channel.
     * @param priority    The channel priority.
     * @param toUser      The user to which this channel is created.
     */
    ChannelEvent(   Object source,
                    int id,
                    Integer channelId,
                    int serviceType,
                    int protocolType,
                    int protocolVersion,
                    EncLevel encLevel,
                    byte[] data,
                    byte[] snatchedData,
                    STUserInstance remoteInfo,
                    byte priority,
                    STUser toUser)
    {
        super(source, id);

        // It accepts either the notification or the request id, unlike the accepted and accept
        // constructors above, which take one each.
        Debug.stAssert(id == CHANNEL_ACCEPTED || id == ACCEPT_CHANNEL);

        m_channelId         = channelId;
        m_data              = data;
        m_snatchedData      = snatchedData;
        m_serviceType       = serviceType;
        m_protocolType      = protocolType;
        m_protocolVersion   = protocolVersion;
        m_remoteInfo        = remoteInfo;
        m_encLevel          = encLevel;
        m_priority          = priority;
        // This is the only constructor that sets m_toUser.
        m_toUser            = toUser;
    }
    
	/**
	 * Creates a <b>ChannelEvent</b> that represents a channel destroyed event.
	 *
	 * @param source      The source of this event.
     * @param id         The event id for this event.
     * @param channelId  The channel id.
     * @param reason     The reason why the channel was destroyed.
     * @param data       The data required to destroy the channel.
	 */
	ChannelEvent(	Object source,
					int id,
					Integer channelId,
					int reason,
					byte[] data)
	{
		super(source, id);

		// It serves both the destroy notification and the destroy request. The data goes into
		// m_destroyData, not m_data, so getData is null on these events.
		Debug.stAssert(id == CHANNEL_DESTROYED || id == DESTROY_CHANNEL);

		m_channelId 	= channelId;
		// The reason is set only here, so getReason returns 0 on every other kind of event.
		// Channel.channelDestroyed compares it against ST_SERVICE_NONAVAIL.
		m_reason		= reason;
		m_destroyData	= data;
	}
	
	/**
	 * Creates a <b>ChannelEvent</b> that represents a channel sent event.
	 *
	 * @param source      The source of this event.
     * @param id         The event id for this event.
     * @param channelId  The channel id.
     * @param messageType  The type of message to send on this channel.
     * @param data       The data to send on this channel.
     * @param encrypted  True if the channel is set for encrypt; false otherwise.
	 */
	ChannelEvent(	Object source, 
					int id,
					Integer channelId,
					short messageType,
					byte[] data,
					boolean encrypted)
	{
		super(source, id);

		Debug.stAssert(id == CHANNEL_SENT || id == SEND_ON_CHANNEL);

		// No priority, encryption level or remote info is set, so getPriority returns 0 and
		// getEncLevel null.
		m_channelId = channelId;
		m_data		= data;
        m_snatchedData  = null;
		m_messageType	= messageType;
		m_encrypted		= encrypted;
	}
	
	/**
	 * Creates a <b>ChannelEvent</b> that represents a multi-channel sent event.
	 *
	 * @param source      The source of this event.
     * @param id          The event id for this event.
     * @param chList      The list of channel IDs.
     * @param messageType The type of message to send on these channels.
     * @param data        The data to send on these channels.
     * @param encrypted   Boolean value determing if the data should be encrypted (true), or not (false).
	 */
	ChannelEvent(	Object source, 
					int id,
					int [] chList,
					short messageType,
					byte[] data,
					boolean encrypted)
	{
		super(source, id);

		Debug.stAssert(id == MULTI_CHANNEL_SENT || id == SEND_ON_MULTI_CHANNEL);

		// m_channelId stays null here; the target channels exist only in getChList.
		m_chList	= chList;
		m_data		= data;
        m_snatchedData  = null;
		m_messageType	= messageType;
		m_encrypted		= encrypted;
	}
	
	/**
	 * Creates a <b>ChannelEvent</b> that represents a redirect channel event.
	 *
	 * @param source      The source of this event.
     * @param id          The event id for this event.
     * @param channelId  The channel id.
     * @param newTo        The new user to send this channel.
     * @param encLevel    The encryption level to redirect this channel.
     * @param data        The data to send on this channel.
     * @param redirectContinue Denotes this channel as a temp or permanent change.
	 */
	ChannelEvent( 	STBase source, 
					int id,
					Integer channelId,
					STId newTo,
					EncLevel encLevel,
					byte[] data,
					boolean redirectContinue)
	{
		// Unlike the other constructors, the source is typed STBase here.
		super(source, id);

		Debug.stAssert(id == REDIRECT_CHANNEL);

		m_channelId = channelId;
		// The new destination reuses m_toId, so for this event getToId is the redirect target
		// rather than the original target.
		m_toId		= newTo;
		m_encLevel	= encLevel;
		// Channel.redirect passes its stored create data here.
		m_data		= data;
        m_snatchedData  = null;
        m_redirectContinue = redirectContinue;
	}
	
	/**
	 * Gets the channel id associated with this event. Might not be
	 * valid depending on event type.
	 *
	 * @return  The channel id.
	 */
	Integer getChannelId()
	{
		// This is null for multi-channel events and for any event built without an id.
		return m_channelId;
	}
	
	/**
	 * Gets the channel id list associated with this event.
	 *
	 * @return  The channel id list.
	 */
	int[] getChList()
	{
		// This is null except on multi-channel events.
		return m_chList;
	}
	
	/**
	 * Gets the user id to who the channel should be sent.
	 *
	 * @return  The user id.
	 */
	STId getToId()
	{
		return m_toId;
	}
	
	/**
	 * Gets the channel data for this event.
	 *
	 * @return  The channel data.
	 */
	public byte[] getData()
	{
		// It returns the stored array, not a copy. Channel keeps this same array as its create
		// data.
		return m_data;
	}
	
    /**
	 * Gets the snatched data for this event.
	 *
	 * @return  The snatched data.
	 */
	public byte[] getSnatchedData()
	{
		return m_snatchedData;
	}
	
	/**
	 * Gets the service type for this event.
	 *
	 * @return  The service type.
	 */
	int getServiceType()
	{
		return m_serviceType;
	}
	
	/**
	 * Gets the protocol type for this event.
	 *
	 * @return  The protocol type.
	 */
	int getProtocolType()
	{
		return m_protocolType;
	}
	
	/**
	 * Gets the protocol version for this event.
	 *
	 * @return  The protocol version.
	 */
	int getProtocolVersion()
	{
		return m_protocolVersion;
	}
		
	/**
	 * Gets the remote info for this event.
	 *
	 * @return The remote info.
	 */
	STUserInstance getRemoteInfo()
	{
		return m_remoteInfo;
	}
	
	/**
	 * Gets the encryption level information for this event.
	 *
	 * @return  The encryption level.
	 */
	EncLevel getEncLevel()
	{
		return m_encLevel;
	}
	
	/**
	 * Gets the minimum encryption level information for this event.
	 *
	 * @return  The minimum encryption level.
	 */
	EncLevel getMinEncLevel()
	{
		return m_minEncLevel;
	}
	
	/**
	 * Gets the options information for this event.
	 *
	 * @return  The options.
	 */
	int getOptions()
	{
		return m_options;
	}
	
	/**
	 * Gets the reason why this event occurred.
	 *
	 * @return  The reason a channel event occurred.
	 */
	public int getReason()
	{
		return m_reason;
	}
	
	/**
	 * Gets the data associated with destroying a channel.
	 *
	 * @return  The data associated with destroying a channel.
	 */
	public byte[] getDestroyData()
	{
		return m_destroyData;
	}
	
	/**
	 * Gets the message type for this event.
	 *
	 * @return  The message type.
	 */
	public short getMessageType()
	{
		return m_messageType;
	}
	
	/**
	 * Gets whether this event was encrypted.
	 *
	 * @return  True if this event was encrypted; otherwise false.
	 */
	public boolean isEncrypted()
	{
		return m_encrypted;
	}
	
	/**
	 * Gets the Channel object for this event.
	 *
	 * @return The channel object.
	 */
	public Channel getChannel()
	{
		// This is null until Channel sets it just before dispatching to its listeners.
		return m_channel;
	}
	
	/**
	 * Sets the channel object for this event.
	 *
	 * @param channel  The channel object.
	 */
	void setChannel(Channel channel)
	{
		// Package-private; Channel calls it right before each dispatch loop.
		m_channel = channel;
	}
	
	/**
	 * Gets the priority of the channel.
	 * 
	 * @return the priority
	 */
	public byte getPriority()
	{
		return m_priority;
	}
	
	/**
	 * Returns the creator of the channel.
	 * 
	 * @return the creator
	 */
	public STUserInstance getCreator()
	{
		// This is non-null only for events built with the creator overload.
		return m_creator;
	}

	/**
	 * Gets this user who accepted the channel.
	 * 
	 * @return the local user instance which accepted the channel.
	 */
	public STUserInstance getAccpetor()
	{
	    // This is non-null only for accept events built with an acceptor.
	    return m_acceptor;
	}
	
	/**
     * Returns the user to whom this channel is created.
     * 
     * @return the user
     */
    public STUser getToUser()
    {
        // This is non-null only for events built with the toUser overload.
        return m_toUser;
    }
    
    /**
     * Gets the redirect-continue flag of this event.
     * 
     * @return the redirect-continue flag
     */
    public boolean isRedirectContinue()
    {
    	// This is false unless the redirect constructor set it.
    	return m_redirectContinue;
    }
}
