package com.pelrara.sametime.appshare.viewer;

import com.pelrara.sametime.conference.STChannel;
import com.pelrara.sametime.conference.event.STChannelEvent;

/**
 * An interface implemented by classes that handle the channel for the image data.
 */
public interface ImageDataChannelHandler {

    /**
     * Initializes the handler.
     */
    void init(STAppShareController controller, STChannel userIds,
              STChannel controlChannel, int conferenceHandle);

    /**
     * Called when a channel event occurs.
     * @param event The channel event.
     */
    void handleChannelEvent(STChannelEvent event);

    /**
     * Sends a confirmation for the image data.
     */
    void sendConfirm();

    /**
     * Sends flow test.
     * @param data The data to send.
     */
    void sendFlowTest(byte[] data);

    /**
     * Called when a specific signal is received.
     * @param signal The signal from the image data channel.
     */
    void dataSyncSignalReceived(int signal);

    /**
     * Processes an image data header.
     * @param data The header data.
     */
    void processHeader(byte[] data);

    /**
     * Processes an image data payload.
     * @param data The payload data.
     */
    void processData(byte[] data);

    /**
     * Shuts down the handler.
     */
    void shutdown();
}
