package com.pelrara.sametime.community;

import com.pelrara.sametime.core.comparch.STCompApi;
import com.pelrara.sametime.core.types.STObject;

/**
 * Sends one message to many users at once.
 */
public interface MultiCastService extends STCompApi
{
    /**
     * Listeners get MultiCastEvents of received messages, which carry a sender but no recipients.
     */
    void addMultiCastListener(MultiCastListener listener);

    void removeMultiCastListener(MultiCastListener listener);

    /**
     * Sends the data, of the given message type, to the recipients.
     */
    void sendMultiCast(STObject[] recipients, short msgType, byte[] data);
}
