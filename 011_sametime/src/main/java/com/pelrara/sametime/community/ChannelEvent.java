package com.pelrara.sametime.community;

import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STUserInstance;
import com.pelrara.sametime.core.util.Debug;

/**
 *  Channel services's event.
 *  <p>
 *  Carries the service type, protocol type, protocol version, encryption
 *  level and data of a channel, or a message sent on it, or the reason
 *  for its destruction.
 *
 *  @see Channel
 *  @see ChannelListener
 */
public class ChannelEvent extends CommunityEvent
{
    /**
     * Each constructor fills only the fields of its own ids; the rest keep their Java defaults:
     * null, 0 or false.
     */
    private Integer uniqueId;
    private byte[] data;
    private int reason;
    private STUserInstance remoteInfo;

    private int serviceType;
    private int protocolType;
    private int protocolVersion;
    /**
     * Set only by the CREATE_CHANNEL constructor.
     */
    private int createServiceType;      // For CREATE_CHANNEL
    private EncLevel encLevel;

    /**
     * Destroy events put their payload here, not in data, which stays null for them.
     */
    private byte[] destroyData;
    private short messageType;
    private boolean encrypted;

    /**
     * Set only for CREATE_CHANNEL. Created and accepted events name the other side through
     * remoteInfo instead.
     */
    private STId remoteId;  // For create.
    /**
     * Null until Channel sets it just before notifying its listeners.
     */
    private Channel channel;

    /**
     *  A message was sent on a channel.
     *  @see #getMessageType
     *  @see #getData
     */
    public static final int CHANNEL_SENT        = 0x80000004;

    /**
     *  A channel was destroyed.
     *  @see #getReason
     *  @see #getDestroyData
     */
    public static final int CHANNEL_DESTROYED   = 0x80000003;

    /**
     *  A channel was accepted.
     */
    public static final int CHANNEL_ACCEPTED    = 0x80000002;

    /**
     *  A channel was created.
     */
    public static final int CHANNEL_CREATED     = 0x80000001;

    /**
     *  Request to send a message on a channel.
     *  @see Channel#sendMsg
     */
    public static final int SEND_ON_CHANNEL     = 3;

    /**
     *  Request to close a channel.
     *  @see Channel#close
     */
    public static final int DESTROY_CHANNEL      = 2;

    /**
     *  Request to create a channel.
     *  @see Channel#open
     */
    public static final int CREATE_CHANNEL         = 1;

    /**
     *  Request to accept a channel.
     *  @see Channel#accept
     */
    public static final int ACCEPT_CHANNEL       = 4;

    /**
     *  Get the reason for closing this channel, applies to <code>CHANNEL_DESTROYED</code> 
     *  events only.
     *  @return the reason
     */
    public int getReason()             { return reason; }

    /**
     *  Get the service-type identifier for this channel.
     *  Used internally.
     */
    int getServiceType()    { return serviceType; }

    /**
     *  Get the protocol-type identifier for this channel.
     *  Used internally.
     */
    int getProtocolType()   { return protocolType; }

    /**
     *  Get the protocol-version identifier for this channel.
     *  Used internally.
     */
    int getProtocolVersion()    { return protocolVersion; }

    /**
     *  The service-type identifier of the creating service for this
     *  <code>CREATE_CHANNEL</code> event.
     */
    int getCreateServiceType()  { return createServiceType; }

    /**
     * User-defined arbitrary data associated with the
     * <code>CHANNEL_DESTROYED</code> event.
     */
    public byte[] getDestroyData()     { return destroyData; }

    /**
     *  User-defined arbitrary data sent along with this event.
     */
    public byte[] getData()            { return data; }

    /**
     *  Get the channel this event refers to.
     *  @see com.pelrara.sametime.community.ChannelListener
     */
    public Channel getChannel()        { return channel; }

    /**
     *  The remote user of this channel.
     */
    STUserInstance getRemoteInfo()     { return remoteInfo; }

    /**
     *  The encryption level of this channel.
     *  @see com.pelrara.sametime.core.constants.EncLevel
     */
    EncLevel  getEncLevel()     { return encLevel; }

    /**
     *  Returns <code>true</code> if the message was sent encrypted.
     */
    public boolean isEncrypted()       { return encrypted; }

    /**
     *  The message type used by the application of this channel.
     *  This is an application specific number.
     */
    public short getMessageType()      { return messageType; }

    /**
     *  ID of the remote user of a <code>CREATE_CHANNEL</code> request. 
     */
    STId getRemoteId()   { return remoteId;}

    /**
     *  Get the unique identifier of the channel request of this event.
     */
    Integer getUniqueId()  { return this.uniqueId; }

    /**
     * Channel calls this together with setSource before each listener notification.
     */
    void setChannel(Channel value)     { this.channel = value; }

    /**
     *  Constructs a new ChannelEvent for a SEND_ON_CHANNEL or CHANNEL_SENT event.
     *  @param source an object representing whatever this event corresponds to. May be anything.
     *  @param id must be SEND_ON_CHANNEL or CHANNEL_SENT.
     *  @param uniqueId a unique identifier created with this request.
     *  @param messageType a short message type ID for this message.
     *  @param data the actual information associated with the message.
     *  @param encrypted true if the message is encrypted, false otherwise.
     *  @see #SEND_ON_CHANNEL
     */
    ChannelEvent(Object source, int id, Integer uniqueId,
                 short messageType, byte[] data, boolean encrypted)
    {
        super(source, id);
        // reason, destroyData, remoteInfo and encLevel stay null or 0 for message events.
        Debug.assert_(id == SEND_ON_CHANNEL || id == CHANNEL_SENT);
        this.uniqueId = uniqueId;
        this.data = data;
        this.messageType = messageType;
        this.encrypted = encrypted;
    }

    /**
     *  Constructs a new ChannelEvent for CHANNEL_DESTROYED or DESTROY_CHANNEL request.
     *  @param source an object representing whatever this event corresponds to. May be anything.
     *  @param id specifies a CHANNEL_DESTROYED or DESTROY_CHANNEL request.
     *  @param uniqueId a unique identifier created with this request.
     *  @param reason code identifying the reason for the request.
     *  @param destroyData private communications data.
     *  @see #CHANNEL_DESTROYED
     *  @see #DESTROY_CHANNEL
     */
    ChannelEvent(Object source, int id, Integer uniqueId,
                 int reason, byte[] destroyData)
    {
        super(source, id);
        // data, messageType and protocol fields stay 0 or null for destroy events.
        Debug.assert_(id == CHANNEL_DESTROYED || id == DESTROY_CHANNEL);
        this.uniqueId = uniqueId;
        this.reason = reason;
        this.destroyData = destroyData;
    }

    /**
     *  Constructs a new ChannelEvent for CHANNEL_CREATED, CHANNEL_ACCEPTED or
     *  ACCEPT_CHANNEL.
     *  @param source an object representing whatever this event corresponds to. May be anything.
     *  @param id must be CHANNEL_CREATED, CHANNEL_ACCEPTED or ACCEPT_CHANNEL.
     *  @param uniqueId a unique identifier created with this request.
     *  @param serviceType service type ID.
     *  @param protocolType protocol type ID.
     *  @param protocolVersion protocol version.
     *  @param encLevel encryption level used for this request.
     *  @param data private communications data.
     *  @param remoteInfo info of the user on the other channel side.
     *  @see com.pelrara.sametime.core.constants.EncLevel
     */
    ChannelEvent(Object source, int id, Integer uniqueId,
                 int serviceType, int protocolType, int protocolVersion,
                 EncLevel encLevel, byte[] data, STUserInstance remoteInfo)
    {
        super(source, id);
        // messageType and encrypted stay at 0 and false. remoteId stays null, so the remote party
        // is known only through remoteInfo.
        Debug.assert_(id == CHANNEL_CREATED
                || id == CHANNEL_ACCEPTED
                || id == ACCEPT_CHANNEL);
        this.uniqueId = uniqueId;
        this.data = data;
        this.serviceType = serviceType;
        this.protocolType = protocolType;
        this.protocolVersion = protocolVersion;
        this.remoteInfo = remoteInfo;
        this.encLevel = encLevel;
    }
    /**
     *  Constructs a new ChannelEvent for CREATE_CHANNEL request ID.
     *  @param source an object representing whatever this event corresponds to. May be anything.
     *  @param id must be a CREATE_CHANNEL request ID.
     *  @param uniqueId a unique identifier created with this request.
     *  @param remoteId ID of the user on the other channel side.
     *  @param serviceType service type ID.
     *  @param protocolType protocol type ID.
     *  @param protocolVersion protocol version.
     *  @param encLevel encryption level to use for this request.
     *  @param data private communications data.
     *  @param createServiceType service type of the creating service.
     *  @see #CREATE_CHANNEL
     *  @see com.pelrara.sametime.core.constants.EncLevel
     */
    ChannelEvent(Object source, int id, Integer uniqueId, STId remoteId,
                 int serviceType, int protocolType, int protocolVersion,
                 EncLevel encLevel, byte[] data, int createServiceType)
    {
        super(source, id);
        // remoteInfo stays null here; only remoteId names the target. createServiceType is
        // meaningful only for this id.
        Debug.assert_(id == CREATE_CHANNEL);
        this.uniqueId = uniqueId;
        this.data = data;
        this.serviceType = serviceType;
        this.protocolType = protocolType;
        this.protocolVersion = protocolVersion;
        this.remoteId = remoteId;
        this.encLevel = encLevel;
        this.createServiceType = createServiceType;
    }
}
