package com.pelrara.sametime.community;

import com.pelrara.sametime.core.comparch.STCompPart;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STUserInstance;
import com.pelrara.sametime.core.util.Debug;

import java.util.Enumeration;
import java.util.Vector;

/**
 *  Channel represents a channel between this local Sametime user and 
 *  a remote user.
 *
 *  <p> A channel is identified by its service type, protocol type and
 *      protocol version.
 *
 *  @see com.pelrara.sametime.community.ChannelEvent 
 */
public class Channel
{
    /**
     * True only for an incoming channel between construction and accept() or close().
     */
    private boolean awaitingAccept;

    private boolean open;

    private int serviceType = -1;
    private int protocolType = -1;
    private int protocolVersion = -1;

    private byte[] createData;
    private STId remoteId;
    private STUserInstance remoteInfo;
    private EncLevel encLevel;

    /**
     * Copy-on-write: add and remove replace the Vector rather than mutate it, so the notify loops
     * can iterate without holding the lock.
     */
    private Vector listeners = new Vector();

    private STBase service;
    /**
     * Null means no channel request is active. open() sets it for outgoing channels, the incoming
     * constructor copies it from the event, and notifyClosed() clears it.
     */
    private Integer uniqueId;

    /**
     *  Returns the protocol type identifier for this channel, as set in the
     *  <code>createChannel</code> request, or received in the incoming channel.
     */
    public int getProtocolType()           { return protocolType; }

    /**
     *  Returns the protocol version number for this channel, as set in the
     *  <code>createChannel</code> request, or received in the incoming channel.
     */
    public int getProtocolVersion()        { return protocolVersion; }

    /**
     *  Returns the service identifier for this channel, as set in the
     *  <code>createChannel</code> request, or received in the incoming channel.
     */
    public int getServiceType()            { return serviceType; }

    /**
     *  Returns the data sent during the creation of this channel.
     */
    public byte[] getCreateData()          { return createData; }

    /**
     * Returns the encryption level of this channel.
     */
    public EncLevel getEncLevel()          { return encLevel; }

    /**
     *  Returns the user-instance of the other party of the channel.
     */
    public STUserInstance getRemoteInfo()  { return remoteInfo; }

    /**
     *  Returns true if this channel is open.
     */
    public boolean isOpen()                { return open; }

    /**
     * Constructor for an outgoing channel.
     */
    protected Channel(STBase service, int serviceType, int protocolType,
              int protocolVersion, EncLevel encLevel, byte[] createData, STId remoteId)
    {
        this.service = service;
        this.serviceType = serviceType;
        this.protocolType = protocolType;
        this.protocolVersion = protocolVersion;
        this.encLevel = encLevel;
        this.createData = createData;
        this.remoteId = remoteId;
    }

    /**
     * Constructor for an incoming channel.
     */
    protected Channel(STBase service, ChannelEvent evt)
    {
        // An incoming channel can be built only from a CHANNEL_ACCEPTED event.
        Debug.assert_(evt.getId() == ChannelEvent.CHANNEL_ACCEPTED);
        this.service = service;
        this.uniqueId = evt.getUniqueId();
        this.serviceType = evt.getServiceType();
        this.protocolType = evt.getProtocolType();
        this.protocolVersion = evt.getProtocolVersion();
        this.encLevel = evt.getEncLevel();
        this.createData = evt.getData();
        this.remoteInfo = evt.getRemoteInfo();
        // remoteInfo must be non-null here; a null would throw before awaitingAccept is set.
        this.remoteId = remoteInfo.getId();
        setAwaitingAccept(true);
    }

    /**
     *  Opens this channel, which was previously created via
     *  <code>createChannel</code>.
     *  @see #close
     */
    public void open()
    {
        // open() needs an unopened channel. Once notifyClosed() has cleared the id, the assert
        // passes again.
        Debug.assert_(uniqueId == null);
        this.uniqueId = STCompPart.getUniqueId();
        service.notifyChannelCreated(this, remoteId, serviceType,
                     protocolType, protocolVersion, encLevel, createData, 0);
    }

    /**
     *  Accepts this incoming channel.
     */
    public void accept(EncLevel encLevel, byte[] data)
    {
        // accept(), close() and sendMsg() all need an active request id.
        Debug.assert_(uniqueId != null);
        awaitingAccept = false;
        service.notifyChannelAccepted(this, serviceType,
                      protocolType, protocolVersion, encLevel, data, remoteInfo);
    }

    /**
     *  Closes <code>this</code> channel.
     *
     *  @param reason The reason for closing this channel. If this is a new 
     *         channel, not yet accepted, this can be used to reject this channel.
     *  
     *  @param data service and application-specific data to pass along.
     *  @see    com.pelrara.sametime.community.ChannelEvent 
     */ 
    public void close(int reason, byte[] data)
    {
        Debug.assert_(uniqueId != null);
        // Cleared before notifying, so a rejected incoming channel no longer counts as awaiting
        // acceptance.
        awaitingAccept = false;
        service.notifyChannelRejected(this, reason, data);
    }

    /**
     *  Sends a service and application-specific message over this channel.
     */
    public void sendMsg(short messageType, byte[] data, boolean useCheckSum)
    {
        Debug.assert_(uniqueId != null);
        service.sendChannelMessage(this, messageType, data, useCheckSum);
    }

    /**
     * Adds a listener for channel-specific events. Note that multiple 
     * channel-listeners can be added to any channel object.
     */
    public synchronized void addChannelListener(ChannelListener l)
    {
        // The clone keeps any Enumeration already taken in a notify method unchanged.
        Vector v = (Vector) listeners.clone();
        v.addElement(l);
        listeners = v;
    }

    /**
     * Removes a channel listener for this channel.
     */
    public synchronized void removeChannelListener(ChannelListener l)
    {
        Vector v = (Vector) listeners.clone();
        v.removeElement(l);
        listeners = v;
    }

    protected Integer getUniqueId()            { return uniqueId; }
    protected boolean isAwaitingAccept()       { return awaitingAccept; }

    protected void setAwaitingAccept(boolean value)
    {
        this.awaitingAccept = value;
    }

    protected void notifyOpened(ChannelEvent event)
    {
        // Reset the set of properties of the channel.
        this.serviceType = event.getServiceType();
        // These values come from the open event and replace those given at creation or acceptance.
        this.protocolType = event.getProtocolType();
        this.protocolVersion = event.getProtocolVersion();
        this.encLevel = event.getEncLevel();
        this.createData = event.getData();
        this.remoteInfo = event.getRemoteInfo();
        this.open = true;

        // Notify all channel-listeners:
        event.setSource(this);
        event.setChannel(this);
        // The loop reads the current Vector. A listener added or removed during a callback changes
        // only later notifications.
        Enumeration e = listeners.elements();
        while (e.hasMoreElements())
            ((ChannelListener) e.nextElement()).channelOpened(event);
    }

    protected void notifyClosed(ChannelEvent event)
    {
        // Captured before clearing. Listeners get channelClosed only if the channel had opened,
        // otherwise channelOpenFailed, for example after a rejection.
        boolean isOpen = open;
        this.open = false;

        // Notify all channel-listeners:
        event.setSource(this);
        event.setChannel(this);
        Enumeration e = listeners.elements();
        while (e.hasMoreElements())
        {
            ChannelListener l = (ChannelListener) e.nextElement();
            if (isOpen)
                l.channelClosed(event);
            else
                l.channelOpenFailed(event);
        }
        // Cleared last, after every listener has run. Later sendMsg, close or accept calls then
        // fail their assert until open() is called again.
        this.uniqueId = null;
    }

    protected void notifyMsgReceived(ChannelEvent event)
    {
        // Notify all channel-listeners:
        event.setSource(this);
        event.setChannel(this);
        Enumeration e = listeners.elements();
        while (e.hasMoreElements())
            ((ChannelListener) e.nextElement()).channelMsgReceived(event);
    }
}
