/*
 * Holds one block of data received on a channel, together with its priority and the sender's ID.
 * The constructor fills every field through the protected setters, which same-package or subclass
 * code can call later to change them.
 */
package com.pelrara.sametime.conference.event;

import com.pelrara.sametime.conference.STChannel;

/**
 * <code><b>STChannelData</b></code> frames the data that is received from
 * a channel.
 */
public class STChannelData {

	private STChannel Receiving_Channel = null;
	private byte[] Data = null;
	private byte Priority;
	private int Sender_Id;
	
	public STChannelData(STChannel ch, byte[] data, byte priority, int senderId) {
		setReceivingChannel(ch);
		setData(data);
		setPriority(priority);
		setSenderId(senderId);
	}
	
	public STChannel getReceivingChannel() {
		return Receiving_Channel;
	}
	
    protected void setReceivingChannel(STChannel r_ch) {
       Receiving_Channel = r_ch;
    }
	
    /**
     * Returns the array stored by setData itself, not a copy, so edits are seen by every holder of
     * it.
     */
    public byte[] getData() {
    	return Data;
    }    

    protected void setData(byte[] data) {
    	Data = data;
    }

    public int getSenderId() {
  		return Sender_Id;
    }
    
    protected void setSenderId(int id) {
    	Sender_Id = id;
    }

    public byte getPriority() {
    	return Priority;
    }
    
    protected void setPriority(byte priority) {
    	Priority = priority;
    }
}
