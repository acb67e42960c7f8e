/*
 * Connects a conference place's MCS connection to the conflets attached to it. Each attach stores
 * a ConfletEntry (name, event queue, listener, user attachment) in the conflets table, keyed by
 * the handle the attachment returns. MCS callbacks arriving through the McsListener methods are
 * then routed by that handle to the conflet's registry entry, its ConferenceChannel or its event
 * queue. attachConfletAndWait blocks until handleAttachUserConfirm wakes it, so the confirm must
 * arrive on another thread. addNodeController places a listener at handle 0, which gets
 * attach-confirm events, and a disconnect or shutdown runs cleanupConference, which detaches every
 * conflet, closes the connection and empties the table.
 */
package com.pelrara.sametime.conference;

import com.pelrara.sametime.mcs.ServerResourceException;
import com.pelrara.sametime.mcs.TooManyUsersException;
import com.pelrara.sametime.mcs.ConferenceAuthException;
import com.pelrara.sametime.mcs.UserAttachment;
import com.pelrara.sametime.mcs.McsListener;
import com.pelrara.sametime.mcs.McsConnection;
import com.pelrara.sametime.conference.event.ConferenceEvent;
import com.pelrara.sametime.conference.event.ConferenceListener;
import com.pelrara.sametime.logging.Logger;
import com.pelrara.sametime.tunnel.TunnelListener;
import com.pelrara.sametime.tunnelevent.TunnelEvent;
import com.pelrara.sametime.places.Place;
import com.pelrara.sametime.util.CapabilityHelper;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ConferenceSession extends ConferenceObject
    implements McsListener
{

    /**
     * Target of sendMessage, read and written through the synchronized accessor pair; while it is
     * null, tunnel events are dropped.
     */
    private TunnelListener eventListener;
    private Place place;
    /**
     * Set by the first addNodeController call; shutdown cleans up only when it is true, and later
     * addNodeController calls do nothing.
     */
    private boolean joined;
    private McsConnection connection;
    /**
     * Both constructors set this true, so createEventQueue gives every conflet the one shared
     * queue.
     */
    private boolean useSharedQueue;
    /**
     * Created lazily by getSharedQueue; removeConflet and a failed attach compare queues against
     * it so they don't stop the queue other conflets still use.
     */
    private EventQueue sharedQueue;
    /**
     * Maps a conflet name to the listener given to attachNamedConflet; handleDetachUser checks it
     * to decide whether losing the local user ends the whole conference.
     */
    private Hashtable namedObjects;
    /**
     * Maps an Integer conflet handle to its ConfletEntry; handle 0 holds the node controller
     * entry, which has no user attachment.
     */
    private Hashtable conflets;
    private ChannelRegistry channelRegistry;
    private ChannelManager channelManager;
    private PlaceIdentity identity;
    /**
     * Tag of the status event sent to the tunnel listener when an attach is refused for too many
     * users.
     */
    private static final String loggedOutTag;
    private static Logger log = null;

    /**
     * Forwards a tunnel event to the current listener, or does nothing when none is set; here it
     * is only used for the too-many-users attach failure.
     */
    protected void sendMessage(TunnelEvent tunnelevent)
    {
        if(getEventListener() != null)
            getEventListener().handleTunnelEvent(tunnelevent);
    }

    public synchronized void setEventListener(TunnelListener tunnellistener)
    {
        eventListener = tunnellistener;
    }

    public synchronized TunnelListener getEventListener()
    {
        return eventListener;
    }

    /**
     * Resolves the connection's remote host name to an address, first running the CapabilityHelper
     * enable hook when capabilities are on; a failing hook is only printed and resolution still
     * goes ahead. Returns null when the name can't be resolved.
     */
    public InetAddress getRemoteAddress()
    {
        InetAddress inetaddress = null;
        if(CapabilityHelper.capabilitiesEnabled)
            try
            {
                CapabilityHelper.enableMethod.invoke(CapabilityHelper.enableTarget, CapabilityHelper.enableArgs);
            }
            catch(Exception exception)
            {
                System.out.println("30Capabilities exception caught " + exception);
            }
        try
        {
            inetaddress = InetAddress.getByName(connection.getRemoteHost());
        }
        catch(UnknownHostException unknownhostexception)
        {
            log.exception("getRemoteAddress ", unknownhostexception);
            unknownhostexception.printStackTrace();
        }
        return inetaddress;
    }

    protected void deliverConferenceEvent(ConferenceEvent conferenceevent)
    {
        // Walks a clone of the table so a listener that adds or removes conflets during delivery
        // doesn't disturb the enumeration; an exception from one listener is logged and the rest
        // still get the event.
        for(Enumeration enumeration = ((Hashtable)conflets.clone()).elements(); true == enumeration.hasMoreElements();)
        {
            ConfletEntry confletentry = (ConfletEntry)enumeration.nextElement();
            try
            {
                confletentry.getListener().handleConferenceEvent(conferenceevent);
            }
            catch(Exception exception)
            {
                log.exception("deliverConferenceEvent ", exception);
            }
        }

    }

    /**
     * With useSharedQueue set the name is ignored and the shared queue comes back; otherwise a new
     * queue under that name is started and belongs to the one conflet.
     */
    protected EventQueue createEventQueue(String s)
    {
        EventQueue eventqueue = null;
        if(true == useSharedQueue)
            eventqueue = getSharedQueue();
        else
        {
            eventqueue = new EventQueue(s);
            eventqueue.start();
        }
        return eventqueue;
    }

    /**
     * Synchronized so two concurrent attaches can't each create and start their own shared queue.
     */
    protected synchronized EventQueue getSharedQueue()
    {
        if(null == sharedQueue)
        {
            sharedQueue = new EventQueue("Shared Conflet Queue");
            sharedQueue.start();
        }
        return sharedQueue;
    }

    public InetAddress getLocalAddress()
    {
        return connection.getLocalAddress();
    }

    /**
     * The request type is ignored; every request gets the place's password.
     */
    public String getPassword(byte requestType)
    {
        return place.getPassword();
    }

    /**
     * Marks the session invalid first, then turns the reason byte into the text each conflet
     * listener gets in its detach event: reason 1 reports a missing conference, and any reason
     * above 5 falls back to plain "Disconnected".
     */
    public void handleDisconnect(byte handle, byte reason)
    {
        String s = null;
        setStatus(ConferenceObject.STATUS_INVALID);
        switch(reason)
        {
        case 0: // '\0'
            s = "Disconnected: MCS_SOCKET_NO_ERROR";
            break;

        case 1: // '\001'
            s = "Conference does not exist";
            break;

        case 2: // '\002'
            s = "Disconnected";
            break;

        case 3: // '\003'
            s = "Disconnected: MCS_SOCKET_INPUT_INTR";
            break;

        case 4: // '\004'
            s = "Disconnected: MCS_SOCKET_OUTPUT_IO";
            break;

        case 5: // '\005'
            s = "Disconnected: MCS_SOCKET_OUTPUT_INTR";
            break;

        default:
            s = "Disconnected";
            break;
        }
        cleanupConference(s);
    }

    /**
     * Like the other registry callbacks below, finds the entry for this conflet handle and channel
     * id and forwards the value; unknown pairs are dropped and true is returned either way.
     */
    public boolean handleChannelMode(byte confletHandle, byte value, int channelId)
    {
        RegistryEntry registryentry = channelRegistry.getEntry(confletHandle, channelId);
        if(registryentry != null)
            registryentry.modeChanged(value);
        return true;
    }

    public boolean handleChannelStatus(byte confletHandle, byte value, int channelId)
    {
        RegistryEntry registryentry = channelRegistry.getEntry(confletHandle, channelId);
        if(registryentry != null)
            registryentry.statusChanged(value);
        return true;
    }

    /**
     * Accepted and ignored.
     */
    public boolean handleChannelNoop(byte confletHandle, byte value, int channelId)
    {
        return true;
    }

    /**
     * Accepted and ignored.
     */
    public boolean handleIgnored(byte confletHandle, int value, int channelId)
    {
        return true;
    }

    public boolean handleChannelFlag(byte confletHandle, byte value, int channelId)
    {
        RegistryEntry registryentry = channelRegistry.getEntry(confletHandle, channelId);
        if(registryentry != null)
            registryentry.flagChanged(value);
        return true;
    }

    /**
     * A request no registry entry claims is answered on the conflet's own attachment with channel
     * result 15; if the handle is unknown as well, nothing is sent.
     */
    public boolean handleChannelRequest(byte confletHandle, int value, int channelId)
    {
        Object unusedKey = null;
        Object unusedEntry = null;
        RegistryEntry registryentry = channelRegistry.getEntry(confletHandle, channelId);
        if(registryentry != null)
        {
            registryentry.requestReceived(value);
        } else
        {
            // The byte handle widens with its sign, giving the same Integer key
            // attachConfletAndWait stored from its byte handle; a handle byte of -1 maps to key
            // -1.
            Integer integer = new Integer(confletHandle);
            ConfletEntry confletentry = (ConfletEntry)conflets.get(integer);
            if(confletentry != null)
            {
                UserAttachment userattachment = confletentry.getAttachment();
                try
                {
                    userattachment.sendChannelResult(channelId, (byte)15);
                }
                catch(Exception exception)
                {
                    exception.printStackTrace();
                }
            }
        }
        return true;
    }

    public boolean handleChannelAttribute(byte confletHandle, byte value, int channelId)
    {
        RegistryEntry registryentry = channelRegistry.getEntry(confletHandle, channelId);
        if(registryentry != null)
            registryentry.attributeChanged(value);
        return true;
    }

    public boolean handleChannelPriority(byte confletHandle, byte value, int channelId)
    {
        RegistryEntry registryentry = channelRegistry.getEntry(confletHandle, channelId);
        if(registryentry != null)
            registryentry.priorityChanged(value);
        return true;
    }

    /**
     * Data for a channel the manager doesn't know is dropped without notice; deliverChannelMessage
     * does the same lookup but prints a stack trace when the channel is missing.
     */
    public boolean deliverChannelData(byte confletHandle, int channelId, byte dataFlag, int senderId, byte data[])
    {
        ConferenceChannel conferencechannel = channelManager.getChannel(confletHandle, channelId);
        if(conferencechannel != null)
            conferencechannel.dataReceived(data, dataFlag, senderId);
        return true;
    }

    public boolean deliverChannelMessage(byte confletHandle, int channelId, byte dataFlag, int senderId, byte data[])
    {
        ConferenceChannel conferencechannel = channelManager.getChannel(confletHandle, channelId);
        if(conferencechannel != null)
            conferencechannel.dataReceived(data, dataFlag, senderId);
        else
            (new Throwable("Channel " + channelId + " for conflet " + confletHandle + " is null")).printStackTrace();
        return true;
    }

    /**
     * Builds event 205 addressed only to this conflet's listener and posts it on the conflet's
     * queue, so the listener sees it on the queue thread; a known channel gets the reason through
     * stateChanged before the event is posted.
     */
    public boolean handleChannelExpel(byte confletHandle, byte reason, int channelId)
    {
        Object unusedListener = null;
        Object unusedQueue = null;
        Object unusedVector = null;
        Object unusedEvent = null;
        Integer integer = new Integer(confletHandle);
        ConfletEntry confletentry = (ConfletEntry)conflets.get(integer);
        if(confletentry != null)
        {
            ConferenceListener conferencelistener = confletentry.getListener();
            EventQueue eventqueue = confletentry.getQueue();
            Vector vector = new Vector();
            vector.addElement(conferencelistener);
            ConferenceEvent conferenceevent = new ConferenceEvent(205, this, vector);
            conferenceevent.setMessage("Channel Expel Indication");
            conferenceevent.setChannelId(channelId);
            ConferenceChannel conferencechannel = channelManager.getChannel(confletHandle, channelId);
            if(conferencechannel != null)
                conferencechannel.stateChanged(reason);
            eventqueue.post(conferenceevent);
        }
        return true;
    }

    /**
     * Same path as handleChannelExpel, but with event 204 and the disband message.
     */
    public boolean handleChannelDisband(byte confletHandle, byte reason, int channelId)
    {
        Object unusedListener = null;
        Object unusedQueue = null;
        Object unusedVector = null;
        Object unusedEvent = null;
        Integer integer = new Integer(confletHandle);
        ConfletEntry confletentry = (ConfletEntry)conflets.get(integer);
        if(confletentry != null)
        {
            ConferenceListener conferencelistener = confletentry.getListener();
            EventQueue eventqueue = confletentry.getQueue();
            Vector vector = new Vector();
            vector.addElement(conferencelistener);
            ConferenceEvent conferenceevent = new ConferenceEvent(204, this, vector);
            conferenceevent.setMessage("Channel Disband Indication");
            conferenceevent.setChannelId(channelId);
            ConferenceChannel conferencechannel = channelManager.getChannel(confletHandle, channelId);
            if(conferencechannel != null)
                conferencechannel.stateChanged(reason);
            eventqueue.post(conferenceevent);
        }
        return true;
    }

    /**
     * Posts event 203 carrying the admitted user id and the channel id to the conflet's queue; the
     * channel itself is not told.
     */
    public boolean handleChannelAdmit(byte confletHandle, int userId, int channelId)
    {
        Object unusedListener = null;
        Object unusedQueue = null;
        Object unusedVector = null;
        Object unusedEvent = null;
        Integer integer = new Integer(confletHandle);
        ConfletEntry confletentry = (ConfletEntry)conflets.get(integer);
        if(confletentry != null)
        {
            ConferenceListener conferencelistener = confletentry.getListener();
            EventQueue eventqueue = confletentry.getQueue();
            Vector vector = new Vector();
            vector.addElement(conferencelistener);
            ConferenceEvent conferenceevent = new ConferenceEvent(203, this, vector);
            conferenceevent.setMessage("Channel Admit Indication");
            conferenceevent.setUserId(userId);
            conferenceevent.setChannelId(channelId);
            eventqueue.post(conferenceevent);
        }
        return true;
    }

    /**
     * Only the private channel now convening for this conflet is told; result 0 counts as success,
     * anything else as failure, and the server's channel id is passed on in both cases.
     */
    public boolean handleChannelConveneConfirm(byte confletHandle, byte result, int channelId)
    {
        PrivateChannel privatechannel = channelManager.getConveningPrivateChannel(confletHandle);
        log.debug("Channel convene confirm " + confletHandle + " " + channelId);
        if(null != privatechannel)
            if(result == 0)
                privatechannel.onConveneConfirm(true, channelId);
            else
                privatechannel.onConveneConfirm(false, channelId);
        return true;
    }

    public boolean handleChannelState(byte confletHandle, byte state, int channelId)
    {
        ConferenceChannel conferencechannel = channelManager.getChannel(confletHandle, channelId);
        if(null != conferencechannel)
            conferencechannel.stateChanged(state);
        return true;
    }

    public boolean handleChannelConvene(byte confletHandle, byte result, int channelId, int value)
    {
        ConferenceChannel conferencechannel = null;
        // a channel id of 0 means the channel has not been assigned one yet
        if(0 == channelId)
            conferencechannel = channelManager.getConveningChannel(confletHandle);
        else
            conferencechannel = channelManager.getChannel(confletHandle, channelId);
        // As with convene confirm, result 0 is success; value is passed through unchanged.
        if(null != conferencechannel)
            if(result == 0)
                conferencechannel.conveneResult(true, value);
            else
                conferencechannel.conveneResult(false, value);
        return true;
    }

    /**
     * A detach of this conflet's own user gives event 201, and if a listener is recorded under the
     * conflet's name the whole conference is torn down first. A detach of any other user gives
     * event 202 carrying that user's id.
     */
    public boolean handleDetachUser(byte confletHandle, byte reason, int userId)
    {
        Object unusedListener = null;
        Object unusedAttachment = null;
        Object unusedQueue = null;
        Integer integer = new Integer(confletHandle);
        Object unusedVector = null;
        Object unusedEvent = null;
        ConfletEntry confletentry = (ConfletEntry)conflets.get(integer);
        if(confletentry != null)
        {
            ConferenceListener conferencelistener = confletentry.getListener();
            UserAttachment userattachment = confletentry.getAttachment();
            EventQueue eventqueue = confletentry.getQueue();
            Vector vector = new Vector();
            vector.addElement(conferencelistener);
            ConferenceEvent conferenceevent;
            if(userId == userattachment.getUserId())
            {
                conferenceevent = new ConferenceEvent(201, this, vector);
                conferenceevent.setMessage("Detach User Indication");
                if(namedObjects.get(confletentry.getName()) != null)
                    cleanupConference(new String("Server initiated shutdown"));
            } else
            {
                conferenceevent = new ConferenceEvent(202, this, vector);
                conferenceevent.setDetachedUserId(userId);
            }
            eventqueue.post(conferenceevent);
        }
        return true;
    }

    /**
     * Wakes the thread blocked in attachConfletAndWait by notifying on the same attachment it
     * waits on; that thread judges success from the attachment's user id, not from this result. On
     * success the node controller at handle 0, if present, gets event 206 with the attach flag.
     */
    public boolean handleAttachUserConfirm(byte confletHandle, byte result, int userId, boolean flag)
    {
        Object unusedKey = null;
        Object unusedAttachment = null;
        Integer integer = new Integer(confletHandle);
        ConfletEntry confletentry = (ConfletEntry)conflets.get(integer);
        if(confletentry != null)
        {
            if(result != 0)
                log.error("attachUserConfirm: FAILED: result = " + result + ":" + confletentry.getName());
            UserAttachment userattachment = confletentry.getAttachment();
            synchronized(userattachment)
            {
                userattachment.notifyAll();
            }
            if(result == 0)
            {
                Integer integer1 = new Integer(0);
                confletentry = (ConfletEntry)conflets.get(integer1);
                if(confletentry != null)
                {
                    Object unusedListener = null;
                    Object unusedQueue = null;
                    Object unusedVector = null;
                    ConferenceListener conferencelistener = confletentry.getListener();
                    EventQueue eventqueue = confletentry.getQueue();
                    Vector vector = new Vector();
                    vector.addElement(conferencelistener);
                    ConferenceEvent conferenceevent = new ConferenceEvent(206, this, vector);
                    conferenceevent.setAttachFlag(flag);
                    eventqueue.post(conferenceevent);
                }
            }
        }
        return true;
    }

    /**
     * Reports the user id of the conflet's attachment, the value attachConfletAndWait reads as 0
     * on a failed attach; an unknown handle also gives 0.
     */
    public int getConfletStatus(int handle)
    {
        Object unusedKey = null;
        Object unusedEntry = null;
        Integer integer = new Integer(handle);
        ConfletEntry confletentry = (ConfletEntry)conflets.get(integer);
        if(confletentry != null)
            return confletentry.getAttachment().getUserId();
        else
            return 0;
    }

    /**
     * Creates a registry entry tied to the conflet's attachment and queue under the given id; the
     * registry callbacks above find it again by handle and id. An unknown handle throws.
     */
    public RegistryEntry getConflet(int handle, int id)
        throws ConferenceException
    {
        Object unusedKey = null;
        Object unusedEntry = null;
        Object unusedAttachment = null;
        Object unusedQueue = null;
        Integer integer = new Integer(handle);
        ConfletEntry confletentry = (ConfletEntry)conflets.get(integer);
        if(confletentry != null)
        {
            UserAttachment userattachment = confletentry.getAttachment();
            EventQueue eventqueue = confletentry.getQueue();
            return channelRegistry.createEntry(handle, userattachment, eventqueue, id);
        } else
        {
            throw new ConferenceException("Invalid conflet handle.");
        }
    }

    /**
     * Uses the attachment's own user id as the channel id, whereas getChannelById takes the id
     * from the caller.
     */
    public ConferenceChannel getChannel(int handle)
        throws ConferenceException
    {
        Object unusedKey = null;
        Object unusedEntry = null;
        Object unusedAttachment = null;
        Object unusedQueue = null;
        Integer integer = new Integer(handle);
        ConfletEntry confletentry = (ConfletEntry)conflets.get(integer);
        if(confletentry != null)
        {
            UserAttachment userattachment = confletentry.getAttachment();
            EventQueue eventqueue = confletentry.getQueue();
            ConferenceChannel conferencechannel = channelManager.createChannel(handle, userattachment, eventqueue, userattachment.getUserId());
            conferencechannel.initialize();
            return conferencechannel;
        } else
        {
            throw new ConferenceException("Invalid conflet handle.");
        }
    }

    /**
     * The private channel starts with channel id 0 and gets its real id when
     * handleChannelConveneConfirm reports back after convene.
     */
    public PrivateChannel getPrivateChannel(int handle)
        throws ConferenceException
    {
        Object unusedKey = null;
        Object unusedEntry = null;
        Object unusedAttachment = null;
        Object unusedQueue = null;
        Integer integer = new Integer(handle);
        ConfletEntry confletentry = (ConfletEntry)conflets.get(integer);
        if(confletentry != null)
        {
            UserAttachment userattachment = confletentry.getAttachment();
            EventQueue eventqueue = confletentry.getQueue();
            PrivateChannel privatechannel = channelManager.createPrivateChannel(handle, userattachment, eventqueue);
            privatechannel.initialize();
            return privatechannel;
        } else
        {
            throw new ConferenceException("Invalid conflet handle.");
        }
    }

    public ConferenceChannel getChannelById(int handle, int channelId)
        throws ConferenceException
    {
        Object unusedKey = null;
        Object unusedEntry = null;
        Object unusedAttachment = null;
        Object unusedQueue = null;
        Integer integer = new Integer(handle);
        ConfletEntry confletentry = (ConfletEntry)conflets.get(integer);
        if(confletentry != null)
        {
            UserAttachment userattachment = confletentry.getAttachment();
            EventQueue eventqueue = confletentry.getQueue();
            ConferenceChannel conferencechannel = channelManager.createChannel(handle, userattachment, eventqueue, channelId);
            conferencechannel.initialize();
            return conferencechannel;
        } else
        {
            throw new ConferenceException("Invalid conflet handle.");
        }
    }

    public Object getNamedObject(String s)
    {
        return namedObjects.get(s);
    }

    public int getIdentityId()
    {
        return identity.getId();
    }

    public Place getPlace()
    {
        return place;
    }

    public McsConnection getConnection()
    {
        return connection;
    }

    /**
     * Detaches the user, stops the conflet's queue unless it is the shared one and drops the entry
     * from both tables. The channel manager and registry are asked to clear the handle even when
     * no entry was found.
     */
    public synchronized void removeConflet(int handle)
    {
        Integer integer = new Integer(handle);
        Object unusedEntry = null;
        Object unusedAttachment = null;
        Object unusedQueue = null;
        ConfletEntry confletentry = (ConfletEntry)conflets.get(integer);
        if(confletentry != null)
        {
            UserAttachment userattachment = confletentry.getAttachment();
            EventQueue eventqueue = confletentry.getQueue();
            if(userattachment != null)
                userattachment.detach();
            // the shared queue outlives single conflets
            if(eventqueue != null)
                if(eventqueue != sharedQueue)
                    eventqueue.stop();
            conflets.remove(integer);
            namedObjects.remove(confletentry.getName());
        }
        channelManager.removeChannels(handle);
        channelRegistry.removeEntries(handle);
    }

    /**
     * Holding the attachment's monitor across both attach and wait means handleAttachUserConfirm,
     * which must take that monitor to notify, cannot run its notify until this thread is waiting,
     * so the wake-up can't be lost. The entry is stored under the conflets lock before the wait so
     * the confirm callback can find it by handle.
     */
    public int attachConfletAndWait(ConferenceListener conferencelistener, byte confletType, String s, boolean flag)
        throws Exception, ConferenceAuthException, ConferenceException
    {
        Object unusedEntry = null;
        EventQueue eventqueue = createEventQueue(s);
        UserAttachment userattachment = new UserAttachment(connection);
        byte handle = -1;
        synchronized(userattachment)
        {
            synchronized(conflets)
            {
                // Sends the attach with the place identity's key and this session as the callback
                // listener; the returned handle becomes the table key.
                handle = userattachment.attach(confletType, identity.getKey(), this, flag);
                ConfletEntry confletentry = new ConfletEntry(s, eventqueue, conferencelistener, userattachment);
                Integer integer = new Integer(handle);
                conflets.put(integer, confletentry);
            }
            try
            {
                // woken by handleAttachUserConfirm
                userattachment.wait();
            }
            catch(InterruptedException interruptedexception)
            {
                interruptedexception.printStackTrace();
                throw new Exception("Exception occured while waiting for attach.");
            }
        }
        // A user id of 0 after waking means the attach failed; the queue, unless shared, is stopped
        // and the entry removed before the result code is mapped to an exception.
        if(userattachment.getUserId() == 0)
        {
            byte result = userattachment.getResult();
            log.error("registerConflet failed:" + s);
            log.error("Attach Result:" + result);
            if(eventqueue != sharedQueue)
                eventqueue.stop();
            conflets.remove(new Integer(handle));
            // Result 15 or 18 becomes ServerResourceException, 16 ConferenceAuthException, and 13
            // TooManyUsersException after a logged-out status event with code 13 goes to the
            // tunnel listener; any other code becomes a plain ConferenceException.
            switch(result)
            {
            case 15: // '\017'
            case 18: // '\022'
                log.error("Server Allocation Failure");
                throw new ServerResourceException("Failure attaching to MCS. Server resource failure.");

            case 16: // '\020'
                log.error("Conference Authentication Failure");
                throw new ConferenceAuthException("Failure attaching to MCS. Status:" + userattachment.getAttachStatus());

            case 13: // '\r'
                log.error("STConference - TOO MANY USERS");
                sendMessage(new TunnelEvent(loggedOutTag, new Object[] {
                    new Integer(13)
                }, TunnelEvent.STATUS_EVENT, 1));
                throw new TooManyUsersException("Failure attaching to MCS. Too Many Users.");

            default:
                throw new ConferenceException("Failure attaching to MCS. Status:" + userattachment.getAttachStatus());
            }
        } else
        {
            return handle;
        }
    }

    /**
     * Always passes true as the attach flag.
     */
    public int attachConflet(ConferenceListener conferencelistener, byte confletType, String s)
        throws Exception, ConferenceAuthException, ConferenceException
    {
        return attachConfletAndWait(conferencelistener, confletType, s, true);
    }

    public int attachNamedConflet(ConferenceListener conferencelistener, byte confletType, String s)
        throws Exception, ConferenceAuthException, ConferenceException
    {
        // The name is recorded only after the attach returns, since a failed attach throws first;
        // handleDetachUser uses this record to end the conference.
        int handle = attachConflet(conferencelistener, confletType, s);
        namedObjects.put(s, conferencelistener);
        return handle;
    }

    /**
     * Sends event 207 to every conflet, then, for each entry in a snapshot, detaches the user,
     * stops the queue and calls the listener directly on this thread with event 201 and the
     * reason. Unlike removeConflet, every queue is stopped here, the shared one included. The node
     * controller entry has a null attachment, which the null check skips.
     */
    private synchronized void cleanupConference(String s)
    {
        Object unusedKey = null;
        Object unusedEntry = null;
        EventQueue eventqueue = null;
        UserAttachment userattachment = null;
        log.debug("cleanupConference: Conference is being shutdown");
        deliverConferenceEvent(new ConferenceEvent(207, this, null));
        Hashtable hashtable = null;
        synchronized(conflets)
        {
            // Cloned under the same lock attachConfletAndWait takes to add entries.
            hashtable = (Hashtable)conflets.clone();
        }
        for(Enumeration enumeration = hashtable.elements(); enumeration.hasMoreElements();)
        {
            ConfletEntry confletentry = (ConfletEntry)enumeration.nextElement();
            if(null != confletentry)
            {
                userattachment = confletentry.getAttachment();
                eventqueue = confletentry.getQueue();
            }
            if(null != userattachment)
                userattachment.detach();
            if(null != eventqueue)
                eventqueue.stop();
            ConferenceEvent conferenceevent = new ConferenceEvent(201, this, null);
            conferenceevent.setMessage(s);
            try
            {
                confletentry.getListener().handleConferenceEvent(conferenceevent);
            }
            catch(Exception exception)
            {
                log.exception("cleanupConference ", exception);
            }
        }

        connection.close();
        // Sent before the table is cleared, so every listener, though already detached, still gets
        // this last event.
        deliverConferenceEvent(new ConferenceEvent(208, this, null));
        conflets.clear();
    }

    /**
     * Does nothing until addNodeController has run.
     */
    public void shutdown()
    {
        if(true == joined)
        {
            log.debug("Conference Shutdown...");
            cleanupConference(new String("Node Controller Shutdown"));
        }
    }

    /**
     * Registers the listener at handle 0 with a queue from createEventQueue and no attachment;
     * handleAttachUserConfirm posts its events to this entry.
     */
    public synchronized void addNodeController(ConferenceListener conferencelistener)
        throws ConferenceException
    {
        Object unusedQueue = null;
        Integer integer = null;
        integer = new Integer(0);
        if(!joined)
        {
            String s = "NodeController";
            EventQueue eventqueue = createEventQueue(s);
            ConfletEntry confletentry = new ConfletEntry(s, eventqueue, conferencelistener, null);
            conflets.put(integer, confletentry);
            joined = true;
        }
    }

    /**
     * The identity is built from the place's name; its key is sent with each attach and its id is
     * what getIdentityId returns.
     */
    public ConferenceSession(McsConnection mcsconnection, Place conferencePlace)
        throws ConferenceException
    {
        identity = null;
        channelManager = new ChannelManager();
        channelRegistry = new ChannelRegistry();
        conflets = new Hashtable();
        namedObjects = new Hashtable();
        sharedQueue = null;
        useSharedQueue = true;
        connection = null;
        joined = false;
        place = null;
        eventListener = null;
        connection = mcsconnection;
        place = conferencePlace;
        identity = new PlaceIdentity(conferencePlace.getName());
        setStatus(ConferenceObject.STATUS_VALID);
    }

    /**
     * Leaves connection, place and identity null and sets no status.
     */
    public ConferenceSession()
    {
        identity = null;
        channelManager = new ChannelManager();
        channelRegistry = new ChannelRegistry();
        conflets = new Hashtable();
        namedObjects = new Hashtable();
        sharedQueue = null;
        useSharedQueue = true;
        connection = null;
        joined = false;
        place = null;
        eventListener = null;
    }

    /**
     * Logger name is "Conference1".
     */
    static 
    {
        loggedOutTag = new String("VpLoggedOut");
        log = Logger.getLogger("Conference1");
    }
}
