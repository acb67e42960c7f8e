/*
 * Frames a payload behind a 4-byte header: a big-endian payload length in two bytes, then an id
 * byte and a priority byte. The constructors copy the payload in. decode parses the header from a
 * buffer and copies the payload out, while header and asBytes build the same layout back. An id
 * with any bit above the low seven set marks a control packet, whose priority byte is read as a
 * command code.
 */
package com.pelrara.sametime.tsocket.misc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class Packet {

	public static final int PACKET_HEADER_SIZE = 4;
	public static final int MAX_ID_VALUE = 0xFF;
	public static final int MAX_PRIORITY_VALUE = 0xFF;
	/**
	 * The largest value the two-byte length field can hold.
	 */
	public static final int MAX_PACKET_SIZE = 65535;

	public static final byte COMMAND_BIT = (byte) 0x80;
	public static final byte COMMAND_RESET = 0x0;
	public static final byte COMMAND_POLL_INTERVAL = 0x1;
	
	private static final int HI_BYTE = 0x0000FF00;
	private static final int LO_BYTE = 0x000000FF;
	
	private int id = 0;
	private int priority = 0;
	/**
	 * An empty default, so null data gives a zero-length payload.
	 */
	private byte[] data = new byte[0];

	private Packet() { }

	public Packet(byte[] data) {
		this(0, 0, data);
	}

	public Packet(int id, int priority, byte[] data) {
		this(id, priority, data, 0, data != null? data.length:0);
	}

	public Packet(byte[] data, int offset, int length) {
		this(0, 0, data, offset, length);
	}

	public Packet(int id, int priority, byte[] data, int offset, int length) {
		this.id = id;
		this.priority = priority;
		if (data != null) {
			if (length > MAX_PACKET_SIZE) throw new IllegalArgumentException("data exceeds maximum size of " + MAX_PACKET_SIZE);
			if (length > data.length - offset) throw new IllegalArgumentException("buffer overflow");
			this.data = new byte[length];
			System.arraycopy(data, offset, this.data, 0, this.data.length);
		}
	}

	public static Packet decode(byte[] data) throws IOException {
		return decode(data, 0, data.length);
	}
	
	public static Packet decode(byte[] data, int offset) throws IOException {
		return decode(data, offset, data.length-offset);
	}
	
	public static Packet decode(byte[] data, int offset, int length) throws IOException {
		
		if (length > (data.length-offset)) {
            throw new IOException("buffer overflow: " + length + " > " + (data.length-offset));
        }
		
		if (length < PACKET_HEADER_SIZE) {
            throw new IOException("buffer underflow: " + length + " < " + PACKET_HEADER_SIZE);
        }
		
		// The masks undo byte sign extension; for example, bytes 0x01 0x2C give 256 + 44 = 300.
		int size = ((data[offset+0] << 8) & HI_BYTE) + (data[offset+1] & LO_BYTE);
		// Bytes beyond size + 4 are ignored and not reported.
		if (length < (size + PACKET_HEADER_SIZE)) {
            throw new IOException("buffer underflow: " + length + " < " + (size + PACKET_HEADER_SIZE));
        }
		
		Packet packet = new Packet();
		// Stored as signed bytes, so 0x80 becomes -128; id() and isControlPacket mask it.
		packet.id = data[offset+2];
		packet.priority = data[offset+3];
		if (size > 0) {
			if (size > MAX_PACKET_SIZE) throw new IOException("data exceeds maximum size of " + MAX_PACKET_SIZE);
			packet.data = new byte[size];
			System.arraycopy(data, offset+PACKET_HEADER_SIZE, packet.data, 0, packet.data.length);
		}
		return packet;
	}
	
	public byte id() {
		return (byte) (this.id & 0x00FF);
	}

	public byte priority() {
		return (byte) (this.priority & 0x00FF);
	}
	
	/**
	 * The length comes from data.length, which the constructors keep at or below 65535.
	 */
	public byte[] header() {
		byte[] header = new byte[PACKET_HEADER_SIZE];
		header[0] = (byte) ((data.length >> 8) & 0x00FF);
		header[1] = (byte) (data.length & 0x00FF);
		header[2] = (byte) (this.id & 0x000000FF);
		header[3] = (byte) (this.priority & 0x000000FF);
		return header;
	}

	/**
	 * Returns the stored array itself, so a caller's changes alter this packet.
	 */
	public byte[] data() {
		return data;
	}
	
	/**
	 * If a write fails, the stream is reset and an empty array is returned.
	 */
	public byte[] asBytes() {
		ByteArrayOutputStream packet = new ByteArrayOutputStream();
		try {
			packet.write(header());
			packet.write(data);
		} catch (IOException e) {
			packet.reset();
		}
		return packet.toByteArray();
	}

	public int size() {
		return PACKET_HEADER_SIZE + data.length;
	}

	/**
	 * True when any bit above the low seven is set: 0x80, -128 as stored by decode, or 0x100 given
	 * to a constructor.
	 */
	public boolean isControlPacket() {
		if ((id & ~0x7F) != 0) 
			return true;
		else 
			return false;
	}
	
	/**
	 * The command is the priority byte, sign-extended, so 0x80 yields -128.
	 */
	public int command() {
		return priority();
	}
}
