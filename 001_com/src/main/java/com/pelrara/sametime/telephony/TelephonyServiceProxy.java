package com.pelrara.sametime.telephony;

import com.pelrara.sametime.community.Channel;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.placessa.MyActivity;
import com.pelrara.sametime.placessa.Place;
import com.pelrara.sametime.telephony.remote.Message;

/**
 * This is the proxy interface for the telephony service
 *
 */
public interface TelephonyServiceProxy {


    /**
     * The service is to start processing requests
     */
    public void processStart();



    /**
     * Processes the intenal adapter request to stop
     *  service.
     */
    public void processStop();


    /**
     * The service is to process the data received message
     *
     * @param moduleName String
     * @param session STSession
     * @param channel Channel
     * @param data byte[]
     */
    public void processChannelReceived(String moduleName, STSession session, Channel channel, byte[] data);

    /**
     * The service is to process the channel message
     *
     * @param channel Channel
     * @param data byte []
     */
    public void processChannelMessage(Channel channel, byte[] data);

    /**
     * Processes messages received on the user's channel
     *
     * @param message Message
     * @param replyChannel Channel
     */
    public void processRemoteResponse(Message message, Channel replyChannel);


    /**
     * This method will be called whenever a use if request the activity to
     * have it started
     *
     * @param userId String
     * @param activity MyActivity
     */
    public void processActivityRequested(String userId, MyActivity activity);

    /**
     * This method will be called whenever a user has logged in to their
     * community
     *
     * @param userId String
     */
    public void processCommunityLogin(String userId);

    /**
     * This method will be called whenever the user logs out from the
     * community
     *
     * @param userId String
     * @param cause int
     */
    public void processCommunityLogout(String userId, int cause);


    /**
     * This method will be called whenever the place is being left
     *
     * @param place Place
     */
    public void processPlaceLeft(Place place);
}
