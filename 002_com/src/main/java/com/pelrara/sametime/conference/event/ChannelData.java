package com.pelrara.sametime.conference.event;

import com.pelrara.sametime.conference.Channel;

/**
 * Holds the payload data bytes of a channel message.
 */

public class ChannelData {
    private Channel channel = null;
    /**
     * The array is stored and returned by reference, so changes made by any holder are seen by
     * all.
     */
    private byte [] payload = null;
    private byte kind = 0;
    private int sequence = 0;

    protected void setKind( byte value ){
        kind = value;
    }
    
    /**
     * @return kind
     */
    public byte getKind(){
        return kind;
    }
    
    protected void setSequence( int value ){
        sequence = value;
    }
    
    /**
     * @return message sequence
     */
    public int getSequence(){
        return sequence;
    }
     
    protected void setPayload( byte [] value ){
        payload = value;
    }
    
    /**
     * @return payload data bytes
     */
    public byte[] getPayload(){
        return payload;
    }
    
    protected void setChannel( Channel value ){
        channel = value;
    }

    /**
     * @return data message channel
     */
    public Channel getChannel(){
        return channel;
    }

    /**
     * ChannelData constructor.
     * @param channel message channel
     * @param payload message payload
     * @param kind message kind
     * @param sequence message sequence
     */
    public ChannelData( Channel channel, byte [] payload, byte kind, int sequence ){
        // No argument is checked; a null channel or payload is stored as given.
        setChannel( channel ); setPayload( payload ); setKind( kind ); setSequence( sequence );
    }
}
