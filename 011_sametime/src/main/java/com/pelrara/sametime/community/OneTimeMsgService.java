package com.pelrara.sametime.community;

import com.pelrara.sametime.core.comparch.STCompApi;
import com.pelrara.sametime.core.types.STId;

/**
 *  One Time Message (OTM) services are for sending messages which do not 
 *  require the establishment of a Channel.
 */
public interface OneTimeMsgService extends STCompApi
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
     *  Send a one time message.
     *  @param reqId Id for the executed request by the caller.
     *  @param partyId The id of the targeted party.
     *  @param serviceType Used to identify the type of service that is sending
     *         this message.
     *  @param messageType Used to identify the type of protocol of the message.
     *  @param  protocolVersion The version of the protocol above.
     *  @param  msgType The message type.
     *  @param  data The associated data.
     */
    void sendOTM(int reqId, STId partyId,
                                     int serviceType, int messageType, int protocolVersion,
                                     short msgType, byte[] data) ;

    /**
     *  Deny an incoming one time message.
     *  @param reqId Id for the executed request by the caller.
     *  @param partyId The id of the targeted party.
     *  @param reason The reason for rejection of the incoming one time message.
     */
    void denyOTM(int reqId, STId partyId, int reason);

    /**
     *  Adds a listener for service-specific events.
     *  @param l The listener to add. 
     */
    void addOTMServiceListener(OTMServiceListener l);

    /**
     *  Removes a previously added OTM service listener.
     *  @param l The listener to remove.
     *
     *  @see #addOTMServiceListener
     */
    void removeOTMServiceListener(OTMServiceListener l);

}
