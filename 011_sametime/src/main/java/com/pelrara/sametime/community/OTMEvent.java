package com.pelrara.sametime.community;

import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.util.Debug;

/**
 * STBase services one-time-message event.
 */
public class OTMEvent extends CommunityEvent
{
    /**
     * An Integer, so it may be null if the caller passes none.
     */
    private Integer reqId;
    private int serviceType;
    private int prType;
    private int prVersion;
    private short msgType;
    private byte[] data;
    private int reason;
    private STId partyId;

    /**
     * One time message received.
     * @see #getMsgType
     */
    public static final int OTM_RECIEVED = 0x80000001;

    /**
     * Failure to send a one time message.
     * @see #getReason
     */
    public static final int OTM_DENIED = 0x80000002;

    /**
     * Send a one time message to getPartyId().
     * @see #getServiceType
     * @see #getPrVersion
     * @see #getPrType
     * @see #getMsgType
     */
    public static final int OTM_SEND= 1;

    /**
     * Deny an incoming one-time-message.
     */
    public static final int OTM_DENY = 2;

    /**
     * Get the ID of the party on the other end.
     */
    public STId getPartyId() { return partyId; }

    /**
     * Get the service from the event info.
     * @return service identifier.
     * @see #getPrType
     * @see #getPrVersion
     */
    public int getServiceType() { return serviceType; }

    /**
     * Get a protocol-type identifier on the event data.
     * @see #getServiceType
     * @see #getPrVersion
     * @see #getData
     */
    public int getPrType() { return prType; }

    /**
     * Get a protocol-version identifier on the event data.
     * @see #getServiceType
     * @see #getPrType
     * @see #getData
     */
    public int getPrVersion() { return prVersion; }

    /**
     * Get the request unique id for this event.
     */
    public Integer getReqId() { return reqId; }

    /**
     * Get the message type for this event.
     * @see #getData
     */
    public short getMsgType() { return msgType; }

    /**
     * Get the data from the event.
     * @see #getMsgType
     */
    public byte[] getData() { return data; }

    /**
     * Gets the reason for this failure.
     */
    public int getReason()  { return reason; }

    /**
     * Constructs a new <code>OTMEvent</code> for OTM_SEND or OTM_RECIEVED.
     */
    OTMEvent( Object source, int id, Integer reqId, STId partyId,
              int serviceType, int prType, int prVersion,
              short msgType, byte[] data )
    {
        super(source, id);
        // The send and receive ids carry the full message; reason stays 0.
        Debug.assert_(id == OTM_SEND || id == OTM_RECIEVED);
        this.data = data;
        this.reqId = reqId;
        this.serviceType = serviceType;
        this.prType = prType;
        this.partyId = partyId;
        this.prVersion = prVersion;
        this.msgType = msgType;
    }
    
    /**
     * Constructs a new <code>OTMEvent</code> carrying a reason.
     */
    OTMEvent(Object source, int id, Integer reqId, STId partyId, int reason )
    {
        // Unlike the message constructor, this one does not check the id. serviceType, prType,
        // prVersion, msgType and data stay 0 or null.
        super(source, id);
        this.reason = reason;
        this.reqId = reqId;
        this.partyId = partyId;
    }

}
