/*
 * Holds one RTP packet's payload type, marker bit, sequence number, extended timestamp and
 * payload, which StreamQueue orders and releases by sequence and timestamp. Only the constructor
 * sets the fields, and the payload array is kept by reference.
 */
package com.pelrara.sametime.streamedmedia.player;

public class RtpPacket{
	
	
	private byte[] payload = null;
	private long timestamp = 0;
	private int sequence = 0;
	private boolean marker = false;
	private byte payloadType = 0;
	
	public byte[] getPayload() {
		return this.payload;
	}
	
	public long getTimestamp() {
		return this.timestamp;
	}
	
	public int getSequence() {
		return this.sequence;
	}
	
	public boolean isMarker() {
		return this.marker;
	}
	
	public byte getPayloadType() {
		return this.payloadType;
	}
	
	
	public RtpPacket(byte payloadType, boolean marker, int sequence, long timestamp, byte[] payload) {
		super();
		this.payloadType = payloadType;
		this.marker = marker;
		this.sequence = sequence;
		this.timestamp = timestamp;
		this.payload = payload;
	}
	
	
	
}
