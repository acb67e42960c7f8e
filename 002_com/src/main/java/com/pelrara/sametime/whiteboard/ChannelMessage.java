package com.pelrara.sametime.whiteboard;

import com.pelrara.sametime.conference.Channel;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * One whiteboard frame received on a channel: a frame type byte, the message id, the sender id, a
 * flag and the record. The service numbers the messages it relays and names in the sender id the
 * user the record came from (in a refresh confirm, the channel to send on).
 */
class ChannelMessage {
	private final Channel channel;
	private final int messageId;
	private final int senderId;
	private final DataInputStream data;

	public Channel getChannel() {
		return channel;
	}

	public int getMessageId() {
		return messageId;
	}

	public int getSenderId() {
		return senderId;
	}

	/**
	 * The record; every call returns the same stream, so a reader goes on where the last one
	 * stopped.
	 */
	public DataInputStream getDataStream() {
		return data;
	}

	/**
	 * A frame shorter than the 10-byte header (1 + 4 + 4 + 1) throws EOFException.
	 */
	ChannelMessage(Channel channel, byte[] frame) throws IOException {
		this.channel = channel;
		data = new DataInputStream(new ByteArrayInputStream(frame));
		// The frame type byte is read past and not kept.
		data.readByte();
		messageId = data.readInt();
		senderId = data.readInt();
		// The flag is read past and not kept, leaving the stream at the start of the record.
		data.readBoolean();
	}
}
