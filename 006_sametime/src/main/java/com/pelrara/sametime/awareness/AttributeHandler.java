package com.pelrara.sametime.awareness;

import com.pelrara.sametime.core.comparch.STEvent;

import java.util.Vector;

/**
 * Optional extension for watched object attributes. Every call site checks for null first.
 */
public interface AttributeHandler {
    /* Called with a copy of a watched object that has attributes, and the watch
     * it is delivered to, when a watch is added for an object that is already known.
     */
    public void objectChanged(STWatchedObject object, Integer objectId);

    
    /**
     * Callback that is invoked when the channel opened with the extended protocol
     * version and the create data has been read.
     */
    public void onProtocolReady();
    
    /**
     * Callback that is invoked when the channel switches from service down to service up
     * state and there are watched records. The channel is open at this time, so messages
     * can be sent. 
     */
    public void onConnected();


    public void onEvent(STEvent event);
    
    /**
     * Channel messages that the awareness component does not handle itself are
     * passed here.
     */
    public void onChannelFailed(short messageType, byte[] data, boolean priority);
    
    
    /**
     * Called with the watched users whose attributes need to be distributed again.
     * @param withChangedAttributes
     */
    public void onUsersChanged(Vector withChangedAttributes);
}
