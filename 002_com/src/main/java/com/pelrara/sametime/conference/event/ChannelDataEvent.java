/*
 * Holds one packet received on a Channel: its payload bytes, a type byte and a sequence number.
 * The constructor fills every field through the protected setters, so outside the package only the
 * getters are reachable. getPayload returns the stored array reference itself.
 */
package com.pelrara.sametime.conference.event;

import com.pelrara.sametime.conference.Channel;

public class ChannelDataEvent {

	private byte type;
	private byte[] payload = null;
	private int sequence;
	private Channel conflet = null;

	protected void setType(byte type) {
		this.type = type;
	}
	
	public byte getType() {
		return type;
	}
	
	protected void setSequence(int sequence) {
		this.sequence = sequence;
	}
	
	public int getSequence() {
		return sequence;
	}
	
	protected void setPayload(byte[] payload) {
		this.payload = payload;
	}
	
	public byte[] getPayload() {
		return payload;
	}
	
	protected void setConflet(Channel conflet) {
		this.conflet = conflet;
	}
	
	public Channel getConflet() {
		return conflet;
	}

	
	public ChannelDataEvent(Channel conflet, byte[] payload, byte type, int sequence) {
		setConflet(conflet);
		setPayload(payload);
		setType(type);
		setSequence(sequence);
	}

}
