package com.pelrara.sametime.community;

import com.pelrara.sametime.core.comparch.STCompApi;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.types.STId;

/**
 *  Channel services allow private communication between Sametime users. 
 */
public interface ChannelService extends STCompApi
{
    /**
     *  String name to uniquely identify the component this API corresponds to.
     */
    final String COMP_NAME = "STBase";

    /**
     *  This string identifies the current version of the API.
     */
    final String COMP_VERSION = "4.1.1";

    /**
     *  Adds a listener for channel-level events.
     *  @param l The listener which will be notified on channel-level events.
     */
    void addChannelServiceListener(ChannelServiceListener l);

    /**
     *  Removes a previously added channel listener, if one existed.
     *  @param l The listener which will be notified on channel-level events.
     *
     *  @see #addChannelServiceListener
     */
    void removeChannelServiceListener(ChannelServiceListener l);

    /**
     *  Creates a new Channel to the user specified. Returns the Channel object
     *  used to send and receive data to the other side of this channel.
     *  @param serviceType Used to identify the type of service that is sending
     *         this message.
     *  @param protocolType Used to identify the type of protocol of this channel.
     *  @param protocolVersion The version of the protocol above.
     *  @param encLevel Service specific encryption mode.
     *  @param createData User-defined arbitrary data to be sent to the remote 
     *         application. Returned by <code>getCreateData</code>.
     *  @param remoteId unique identifier for the user on other channel side.
     *  @see com.pelrara.sametime.core.constants.EncLevel
     */
    Channel createChannel( int serviceType, int protocolType,
                           int protocolVersion, EncLevel encLevel,
                           byte[] createData, STId remoteId);

    /**
     *  Sends the same message on several channels.
     */
    void sendOnChannels(Channel[] channels, short msgType, byte[] data, boolean encrypt);
}
