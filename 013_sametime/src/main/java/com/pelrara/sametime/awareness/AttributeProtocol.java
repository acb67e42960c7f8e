package com.pelrara.sametime.awareness;

import com.pelrara.sametime.core.comparch.STEvent;

import java.util.Vector;

/**
 * The attribute part of the awareness protocol, loaded by AwarenessImpl when present.
 */
interface AttributeProtocol
{
    void processSTEvent(STEvent event);

    void handleMsg(short msgType, byte[] data, boolean urgent);

    void setFilter();

    void sendAttributesSnapshot(STWatchedObject object, Integer sessionKey);

    void sendAttributesSnapshot(Vector objects);

    void resendAttributes();
}
