/*
 * Runs text conferences over community channels and turns channel traffic into ConfEvents for
 * listeners. Outgoing requests (create, join, invite, send text or data, decline, destroy) arrive
 * as ConfEvents through processSTEvent or as direct calls; each is resolved to an open Channel
 * through m_channels and sent as a typed message. Incoming channels and messages arrive through
 * the ChannelListener and ChannelServiceListener callbacks, are decoded from NDR streams, and are
 * re-emitted with sendEvent. Two tables are shared across these paths: m_channels maps each
 * conference id to its channel in both directions, and m_confsTable maps each conference's short
 * user ids to login ids.
 */
package com.pelrara.sametime.conf;

import com.pelrara.sametime.community.Channel;
import com.pelrara.sametime.community.ChannelEvent;
import com.pelrara.sametime.community.ChannelListener;
import com.pelrara.sametime.community.ChannelService;
import com.pelrara.sametime.community.ChannelServiceListener;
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
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STLoginId;
import com.pelrara.sametime.core.types.STUserInstance;
import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.core.util.DualKeyTable;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConfImpl
        extends STCompImpl
        implements ChannelListener, ChannelServiceListener, LoginListener, ServiceListener
{
    /**
     * Channel message types, used as the type passed to sendMsg and as the numeric case labels in
     * channelMsgReceived; each _NG variant is decoded like its plain type except that user
     * instances are read with the extendedInet flag set.
     */
    private static final short CHAT_SNAPSHOT = 0;
    private static final short CHAT_INVITE = 1;
    private static final short CHAT_ENTER = 2;
    private static final short CHAT_LEAVE = 3;
    private static final short CHAT_SAY = 4;
    private static final short CHAT_INTRUDE = 5;
    private static final short CHAT_WHISPER = 6;
    private static final short CHAT_SNAPSHOT_NG = 7;
    private static final short CHAT_ENTER_NG = 8;
    private static final short CHAT_INTRUDE_NG = 9;
    private static final short CHAT_WHISPER_NG = 10;
    /**
     * Its value 0 is the only whisper type handleWhisperMessage acts on.
     */
    private static final int WHISPER_INVITE_DECLINED = 0;
    private static final int CHAT_JOIN_OPT_NEW = 1;
    /**
     * Its value 1 matches the auto flag written by inviteConfCommon and the inviteOption value
     * that channelReceived checks before joining at once.
     */
    private static final int CHAT_INVITE_OPT_AUTO = 1;
    private static final int CHAT_OPT_NONE = 0;
    /**
     * The literals 1 and 2 that sendText and sendData write at the start of a say payload, and
     * that handleSayMessage switches on, have these values.
     */
    private static final int CONF_VPO_TEXT = 1;
    private static final int CONF_VPO_DATA = 2;
    /**
     * Two-way map from conference id to Channel: getValue and removeKey look up by id, while
     * getKey and removeValue find the id from a channel passed in by a callback.
     */
    private DualKeyTable m_channels = new DualKeyTable();
    /**
     * Holds, per conference, the short user id to login id mapping that snapshot and enter
     * messages fill, say messages read and leave messages remove.
     */
    private ConfsTable m_confsTable = new ConfsTable();
    private ChannelService m_channelService;
    private CommunityService m_commService;
    private Logger m_logger = Logger.getLogger("com.pelrara.sametime.conf");

    public ConfImpl(STSession stsession)
        throws DuplicateObjectException
    {
        super("com.pelrara.sametime.conf.ConfComp", stsession);
        // Both service fields are fetched under the same component name; either may be null if
        // that component is not loaded yet, and componentLoaded then fills and registers it.
        m_channelService = (ChannelService)stsession.getCompApi("com.pelrara.sametime.community.STBase");
        if(m_channelService != null)
            m_channelService.addChannelServiceListener(this);
        m_commService = (CommunityService)stsession.getCompApi("com.pelrara.sametime.community.STBase");
        if(m_commService != null)
        {
            m_commService.addServiceListener(this);
            m_commService.addLoginListener(this);
        }
    }

    public void start()
    {
        if(m_logger.isLoggable(Level.FINER))
            m_logger.logp(Level.FINER, getClass().getName(), "start", (new StringBuffer()).append(this).append(": Start Called.").toString());
    }

    public void stop()
    {
        super.stop();
        if(m_logger.isLoggable(Level.FINER))
            m_logger.logp(Level.FINER, getClass().getName(), "stop", (new StringBuffer()).append(this).append(": Stop Called.").toString());
        // Listeners are removed before channels are closed, so these closes do not call back into
        // channelClosed and emit close events.
        m_commService.removeServiceListener(this);
        m_commService.removeLoginListener(this);
        m_channelService.removeChannelServiceListener(this);
        for(Enumeration enumeration = m_channels.keys(); enumeration.hasMoreElements();)
        {
            Channel channel = (Channel)m_channels.getValue(enumeration.nextElement());
            channel.removeChannelListener(this);
            if(!channel.isOpen())
                continue;
            channel.close(0, null);
        }

        m_channels.clear();
    }

    public void componentLoaded(STCompApi stcompapi)
    {
        // The null checks make each service register this listener only once, whether it was found
        // in the constructor or here.
        if(m_channelService == null && (stcompapi instanceof ChannelService))
        {
            m_channelService = (ChannelService)stcompapi;
            m_channelService.addChannelServiceListener(this);
        }
        if(m_commService == null && (stcompapi instanceof CommunityService))
        {
            m_commService = (CommunityService)stcompapi;
            m_commService.addLoginListener(this);
            m_commService.addServiceListener(this);
        }
    }

    public void createConference(Integer confId, ConfInfo confinfo, EncLevel enclevel)
    {
        NdrOutputStream ndroutputstream = new NdrOutputStream();
        try
        {
            // Create data is the ConfInfo followed by an int 0; the service type 0x80000010 and
            // the 16 passed next are the same pair that channelReceived requires on incoming
            // channels.
            confinfo.writeConfInfo(ndroutputstream);
            ndroutputstream.writeInt(0);
            Channel channel = m_channelService.createChannel(0x80000010, 16, 2, enclevel, ndroutputstream.toByteArray(), null);
            // The listener is attached before open so that the open, message and close callbacks
            // for this channel reach this object.
            channel.addChannelListener(this);
            channel.open();
            m_channels.put(confId, channel);
        }
        catch(IOException ioexception)
        {
            if(m_logger.isLoggable(Level.FINER))
                m_logger.logp(Level.FINER, getClass().getName(), "createConference", "CONF: Failed to create channel");
            ioexception.printStackTrace();
        }
    }

    public void joinToConference(Integer confId)
    {
        Channel channel = (Channel)m_channels.getValue(confId);
        // The assert only reports the problem; the check below still keeps a missing or closed
        // channel from being used.
        Debug.stAssert(channel != null && channel.isOpen());
        if(channel != null && channel.isOpen())
            channel.sendMsg(CHAT_ENTER, null, false);
    }

    public void inviteToConference(Integer confId, STId stid, String fullName, STLoginId stloginid, String invitation)
    {
        inviteConfCommon(confId, stid, stloginid, fullName, invitation, false);
    }

    public void autoInviteToConference(Integer confId, STId stid, String fullName, STLoginId stloginid, String invitation)
    {
        inviteConfCommon(confId, stid, stloginid, fullName, invitation, true);
    }

    public void declineInvitation(Integer confId, int reason)
    {
        // The mapping is removed before closing, so a later channelClosed callback for this
        // channel finds no conference id and emits no close event for it.
        Channel channel = (Channel)m_channels.removeKey(confId);
        Debug.stAssert(channel != null && channel.isOpen());
        if(channel != null && channel.isOpen())
            channel.close(reason, null);
    }

    public void sendText(Integer confId, boolean encrypt, String text)
    {
        Channel channel = (Channel)m_channels.getValue(confId);
        if(channel == null || !channel.isOpen())
        {
            Debug.stAssert(false);
            return;
        }
        NdrOutputStream ndroutputstream = new NdrOutputStream();
        try
        {
            // Say payload for text: the value 1, then the UTF text, matching case 1 of
            // handleSayMessage.
            ndroutputstream.writeInt(1);
            ndroutputstream.writeUTF(text);
            channel.sendMsg(CHAT_SAY, ndroutputstream.toByteArray(), encrypt);
        }
        catch(IOException ioexception)
        {
            if(m_logger.isLoggable(Level.FINER))
                m_logger.logp(Level.FINER, getClass().getName(), "sendText", "CONF: Failed to send text");
            ioexception.printStackTrace();
        }
    }

    public void sendData(Integer confId, boolean encrypt, int dataType, int dataSubType, byte data[])
    {
        Channel channel = (Channel)m_channels.getValue(confId);
        if(channel == null || !channel.isOpen())
        {
            Debug.stAssert(false);
            return;
        }
        NdrOutputStream ndroutputstream = new NdrOutputStream();
        try
        {
            // Say payload for data: the value 2, the type and subtype, then a length-prefixed byte
            // block; a null array is written as length 0 with no bytes.
            ndroutputstream.writeInt(2);
            ndroutputstream.writeInt(dataType);
            ndroutputstream.writeInt(dataSubType);
            if(data != null)
            {
                ndroutputstream.writeInt(data.length);
                ndroutputstream.write(data);
            } else
            {
                ndroutputstream.writeInt(0);
            }
            channel.sendMsg(CHAT_SAY, ndroutputstream.toByteArray(), encrypt);
        }
        catch(IOException ioexception)
        {
            if(m_logger.isLoggable(Level.FINER))
                m_logger.logp(Level.FINER, getClass().getName(), "sendData", "CONF: Failed to send text");
            ioexception.printStackTrace();
        }
    }

    public void destroyConference(Integer confId)
    {
        // As in declineInvitation, the id is dropped from m_channels first, so closing here
        // produces no conference close event from channelClosed.
        Channel channel = (Channel)m_channels.removeKey(confId);
        if(channel == null || !channel.isOpen())
        {
            Debug.stAssert(false);
            return;
        } else
        {
            channel.close(0, null);
            return;
        }
    }

    public void channelOpened(ChannelEvent channelevent)
    {
    }

    public void channelMsgReceived(ChannelEvent channelevent)
    {
        Channel channel = channelevent.getChannel();
        NdrInputStream ndrinputstream = new NdrInputStream(channelevent.getData());
        // The conference id is found by reverse lookup on the channel; it is null for a channel
        // that is not in m_channels.
        Integer confId = (Integer)m_channels.getKey(channel);
        try
        {
            switch(channelevent.getMessageType())
            {
            // Message types not matched here are ignored without an event.
            case 0:
                handleSnapshotMessage(ndrinputstream, channel, false);
                break;

            case 8: // '\b'
            case 2:
                handleEnterMessage(ndrinputstream, confId, channelevent.getMessageType() == CHAT_ENTER_NG);
                break;

            case 10: // '\n'
            case 6:
                handleWhisperMessage(ndrinputstream, confId, channelevent.getMessageType() == CHAT_WHISPER_NG);
                break;

            case 4:
                handleSayMessage(ndrinputstream, confId, channelevent.isEncrypted());
                break;

            // Intrude messages carry only the raw short user id, which goes into the event without
            // being turned into a login id.
            case 9: // '\t'
            case 5:
                short userId = ndrinputstream.readShort();
                sendEvent(new ConfEvent(this, 0x80000004, confId, userId));
                break;

            case 3:
                handleLeaveMessage(ndrinputstream, confId);
                break;

            case 7:
                handleSnapshotMessage(ndrinputstream, channel, true);
                break;
            }
        }
        catch(IOException ioexception)
        {
            if(m_logger.isLoggable(Level.FINER))
                m_logger.logp(Level.FINER, getClass().getName(), "channelMsgReceived", "CONF: Failed to unpack the sent message");
            ioexception.printStackTrace();
        }
    }

    /**
     * Reports the closure with the conference id and the close reason when the channel is still
     * registered; the reason 0x8000000d also raises event 0x8000000c and asks the community
     * service to sense the conference service, so serviceAvailable can report when it returns.
     */
    public void channelClosed(ChannelEvent channelevent)
    {
        Channel channel = channelevent.getChannel();
        int reason = channelevent.getReason();
        Integer confId = (Integer)m_channels.removeValue(channel);
        if(confId != null)
            sendEvent(new ConfEvent(this, 0x80000005, confId, reason));
        if(reason == 0x8000000d)
        {
            sendEvent(new ConfEvent(this, 0x8000000c));
            requestServiceUpNotification();
        }
    }

    /**
     * Handles open failures the same way as channelClosed, but emits event 0x80000006 for the
     * conference.
     */
    public void channelOpenFailed(ChannelEvent channelevent)
    {
        Channel channel = channelevent.getChannel();
        int reason = channelevent.getReason();
        Integer confId = (Integer)m_channels.removeValue(channel);
        if(confId != null)
            sendEvent(new ConfEvent(this, 0x80000006, confId, reason));
        if(reason == 0x8000000d)
        {
            sendEvent(new ConfEvent(this, 0x8000000c));
            requestServiceUpNotification();
        }
    }

    public void channelReceived(ChannelEvent channelevent)
    {
        Channel channel = channelevent.getChannel();
        // Only channels with service type 0x80000010 and protocol type 16 are handled; others are
        // left for other listeners.
        if(channel.getServiceType() != 0x80000010 || channel.getProtocolType() != 16)
            return;
        // When the user's own status has bit value 128, the invitation is closed with reason
        // 0x80002001 before any state is recorded.
        if(m_commService.getLogin().getMyStatus().isStatus((short)128))
        {
            channel.close(0x80002001, null);
            return;
        }
        // A channel with protocol version 3 is declined with reason 0x8000001d when isServerOld is
        // true.
        if(isServerOld() && channel.getProtocolVersion() == 3)
        {
            if(m_logger.isLoggable(Level.FINER))
                m_logger.logp(Level.FINER, getClass().getName(), "channelReceived", "CONF: Got an encrypted invitation while working with 1.0 server. DECLINING");
            channel.close(0x8000001d, null);
            return;
        }
        // Incoming conferences get an id from getUniqueId, and the channel is registered and
        // accepted with its own encryption level and create data before that data is parsed.
        Integer confId = getUniqueId();
        m_channels.put(confId, channel);
        channel.addChannelListener(this);
        byte createData[] = channel.getCreateData();
        EncLevel enclevel = channel.getEncLevel();
        channel.accept(enclevel, createData);
        NdrInputStream ndrinputstream = new NdrInputStream(createData);
        try
        {
            // Incoming create data is read as 4 skipped bytes, the ConfInfo, the inviting user, an
            // option int and the invitation text.
            ndrinputstream.skip(4L);
            ConfInfo confinfo = ConfInfo.readConfInfo(ndrinputstream);
            STUserInstance stuserinstance = new STUserInstance(ndrinputstream);
            int inviteOption = ndrinputstream.readInt();
            String invitation = ndrinputstream.readUTF();
            sendEvent(new ConfEvent(this, 0x80000007, confId, confinfo, stuserinstance, enclevel, inviteOption == 1, invitation));
            // An option of 1 means an automatic invite, so the enter message is sent at once
            // without waiting for the application to call joinToConference.
            if(inviteOption == 1)
                channel.sendMsg(CHAT_ENTER, null, false);
        }
        catch(IOException ioexception)
        {
            if(m_logger.isLoggable(Level.FINER))
                m_logger.logp(Level.FINER, getClass().getName(), "channelReceived", "CONF: Failed to create accept message");
            ioexception.printStackTrace();
        }
    }

    /**
     * Only drops the id-to-channel mappings; channels are not closed and their listeners are not
     * removed here.
     */
    public void loggedOut(LoginEvent loginevent)
    {
        m_channels.clear();
    }

    public void loggedIn(LoginEvent loginevent)
    {
    }

    /**
     * Raises the service-up event only for service type 0x80000010, the type that
     * requestServiceUpNotification asks about.
     */
    public void serviceAvailable(ServiceEvent serviceevent)
    {
        if(serviceevent.getServiceType() != 0x80000010)
            return;
        sendEvent(new ConfEvent(this, 0x8000000b));
    }

    private void handleSnapshotMessage(NdrInputStream ndrinputstream, Channel channel, boolean extendedInet)
        throws IOException
    {
        // Snapshot layout: ConfInfo, an unused short, a user count, then for each user a short
        // user id followed by a user instance.
        Integer confId = (Integer)m_channels.getKey(channel);
        EncLevel enclevel = channel.getEncLevel();
        ConfInfo confinfo = ConfInfo.readConfInfo(ndrinputstream);
        ndrinputstream.readShort();
        int userCount = ndrinputstream.readInt();
        // Each user entry needs at least one byte, so a count beyond the remaining bytes cannot be
        // valid; for example a count of 50 with 20 bytes left throws, and channelMsgReceived logs
        // it instead of allocating the array.
        if(userCount < 0 || userCount > ndrinputstream.available())
            throw new IOException("Invalid user count in snapshot message");
        STUserInstance astuserinstance[] = new STUserInstance[userCount];
        for(int j = 0; j < userCount; j++)
        {
            short userId = ndrinputstream.readShort();
            astuserinstance[j] = new STUserInstance(ndrinputstream, extendedInet);
            STLoginId stloginid = astuserinstance[j].getLoginId();
            // Every user in the snapshot is recorded so later say and leave messages that carry
            // only the short user id can be mapped to a login id.
            m_confsTable.put(confId, userId, stloginid);
        }

        sendEvent(new ConfEvent(this, 0x80000009, confId, confinfo, enclevel, astuserinstance));
    }

    private void handleEnterMessage(NdrInputStream ndrinputstream, Integer confId, boolean extendedInet)
        throws IOException
    {
        // The enter payload is the new member's short user id followed by the user instance, read
        // in the extended form for CHAT_ENTER_NG.
        short userId = ndrinputstream.readShort();
        STUserInstance stuserinstance = new STUserInstance(ndrinputstream, extendedInet);
        STLoginId stloginid = stuserinstance.getLoginId();
        m_confsTable.put(confId, userId, stloginid);
        sendEvent(new ConfEvent(this, 0x80000001, confId, stuserinstance));
    }

    private void handleLeaveMessage(NdrInputStream ndrinputstream, Integer confId)
        throws IOException
    {
        short userId = ndrinputstream.readShort();
        // The user is removed from m_confsTable and the login id stored at entry is passed on in
        // the leave event.
        STLoginId stloginid = m_confsTable.remove(confId, userId);
        sendEvent(new ConfEvent(this, 0x80000002, confId, stloginid));
    }

    private void handleSayMessage(NdrInputStream ndrinputstream, Integer confId, boolean encrypted)
        throws IOException
    {
        // The sender's login id comes from the mapping filled by snapshot and enter; 4 bytes after
        // the user id are skipped before the payload kind that sendText or sendData wrote.
        short userId = ndrinputstream.readShort();
        STLoginId stloginid = m_confsTable.get(confId, userId);
        ConfEvent confevent = null;
        ndrinputstream.skip(4L);
        switch(ndrinputstream.readInt())
        {
        case 1:
            String text = ndrinputstream.readUTF();
            confevent = new ConfEvent(this, 0x80000003, confId, encrypted, stloginid, text);
            break;

        case 2:
            int dataType = ndrinputstream.readInt();
            int dataSubType = ndrinputstream.readInt();
            int len = ndrinputstream.readInt();
            // As with the snapshot count, a length that is negative or larger than the bytes left
            // throws, so a bad length cannot cause a huge allocation.
            if(len < 0 || len > ndrinputstream.available())
                throw new IOException("Invalid data length in say message");
            byte data[] = new byte[len];
            // If the stream reports end of input, the event carries null data instead of a byte
            // array.
            if(ndrinputstream.read(data) == -1)
                data = null;
            confevent = new ConfEvent(this, 0x8000000a, confId, encrypted, stloginid, dataType, dataSubType, data);
            break;
        }
        sendEvent(confevent);
    }

    private void handleWhisperMessage(NdrInputStream ndrinputstream, Integer confId, boolean extendedInet)
        throws IOException
    {
        // Only whisper type 0 is reported; for any other type the rest of the message is left
        // unread and no event is sent.
        int whisperType = ndrinputstream.readInt();
        if(whisperType != 0)
            return;
        ndrinputstream.skip(4L);
        STUserInstance stuserinstance = new STUserInstance(ndrinputstream, extendedInet);
        int reason = ndrinputstream.readInt();
        sendEvent(new ConfEvent(this, 0x80000008, confId, stuserinstance, reason));
    }

    private void inviteConfCommon(Integer confId, STId stid, STLoginId stloginid, String fullName, String invitation, boolean auto)
    {
        // The conference must be registered and open; if not, nothing is sent.
        Channel channel = (Channel)m_channels.getValue(confId);
        Debug.stAssert(channel != null && channel.isOpen());
        if(channel == null || !channel.isOpen())
            return;
        // A null login id is replaced so that stloginid.getId() below can be called.
        if(stloginid == null)
            stloginid = new STLoginId("", "");
        // Inviting your own user id returns without sending anything.
        if(stid.equals(m_commService.getLogin().getMyUserInstance().getId()))
            return;
        try
        {
            NdrOutputStream ndroutputstream = new NdrOutputStream();
            // Field order on the wire: user id, login id, community, auto flag, invitation text
            // (invitation), then user name (fullName).
            ndroutputstream.writeUTF(stid.getId());
            ndroutputstream.writeUTF(stloginid.getId());
            ndroutputstream.writeUTF(stid.getCommunityName());
            ndroutputstream.writeInt(auto ? 1 : 0);
            ndroutputstream.writeUTF(invitation);
            ndroutputstream.writeUTF(fullName);
            channel.sendMsg(CHAT_INVITE, ndroutputstream.toByteArray(), false);
        }
        catch(IOException ioexception)
        {
            if(m_logger.isLoggable(Level.FINER))
                m_logger.logp(Level.FINER, getClass().getName(), "inviteConfCommon", "CONF: Failed to create invite message");
            ioexception.printStackTrace();
        }
    }

    /**
     * Asks the community service to sense service type 0x80000010; a later serviceAvailable for
     * that type emits event 0x8000000b.
     */
    private void requestServiceUpNotification()
    {
        m_commService.senseService(0x80000010);
    }

    /**
     * Splits the server version into its high and low 16 bits; for example 0x001E0017 gives 30 and
     * 23 and returns true, while 0x001E0018 gives 30 and 24 and returns false.
     */
    private boolean isServerOld()
    {
        int serverVersion = m_commService.getLogin().getServerVersion();
        return (short)(serverVersion >> 16) == 30 && (short)(serverVersion & 0xffff) == 23;
    }

    /**
     * ConfEvents go to processConfEvent, and every other event goes to the base component.
     */
    public void processSTEvent(STEvent stevent)
    {
        if(stevent instanceof ConfEvent)
            processConfEvent((ConfEvent)stevent);
        else
            super.processSTEvent(stevent);
    }

    /**
     * Each request id is passed to the matching public method and the event is marked consumed;
     * event ids not listed here are left unconsumed.
     */
    protected void processConfEvent(ConfEvent confevent)
    {
        switch(confevent.getId())
        {
        case ConfEvent.CREATE_CONFERENCE:
            createConference(confevent.getConfId(), confevent.getConfInfo(), confevent.getEncLevel());
            confevent.setConsumed(true);
            break;

        case ConfEvent.JOIN_TO_CONFERENCE:
            joinToConference(confevent.getConfId());
            confevent.setConsumed(true);
            break;

        case ConfEvent.INVITE_TO_CONFERENCE:
            // The auto flag only chooses the invite option written into the invite message; both
            // paths go through inviteConfCommon.
            if(confevent.getAuto())
                autoInviteToConference(confevent.getConfId(), confevent.getUserId(), confevent.getUserName(), confevent.getLoginId(), confevent.getInvitation());
            else
                inviteToConference(confevent.getConfId(), confevent.getUserId(), confevent.getUserName(), confevent.getLoginId(), confevent.getInvitation());
            confevent.setConsumed(true);
            break;

        case ConfEvent.SEND_TEXT:
            sendText(confevent.getConfId(), confevent.getEncrypted(), confevent.getText());
            confevent.setConsumed(true);
            break;

        case ConfEvent.SEND_DATA:
            sendData(confevent.getConfId(), confevent.getEncrypted(), confevent.getDataType(), confevent.getDataSubType(), confevent.getData());
            confevent.setConsumed(true);
            break;

        case ConfEvent.DESTROY_CONFERENCE:
            destroyConference(confevent.getConfId());
            confevent.setConsumed(true);
            break;

        case ConfEvent.DECLINE_INVITATION:
            declineInvitation(confevent.getConfId(), confevent.getReason());
            confevent.setConsumed(true);
            break;
        }
    }
}
