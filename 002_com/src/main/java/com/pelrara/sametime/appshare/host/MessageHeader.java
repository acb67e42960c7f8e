/*
 * Decodes a received byte array into a fixed 9-byte header (type, channel, subChannel, messageId)
 * and an optional payload, and reports the encoded size as 9 plus the payload length. The array
 * constructor and load both go through parse, so one instance can be refilled. The no-argument
 * constructor leaves the fields at zero and the payload null, giving a size of 9.
 */
package com.pelrara.sametime.appshare.host;

public class MessageHeader {
    private short channel = 0;
    private short subChannel = 0;
    private byte type = 0;
    private int messageId = 0;
    private byte[] payload = null;
    public static final byte MSG_TYPE_FOUR = 4;
    public static final byte MSG_TYPE_THREE = 3;
    public static final byte MSG_TYPE_TWO = 2;
    public static final byte MSG_TYPE_ONE = 1;
    public static final byte MSG_TYPE_ZERO = 0;

    // Big-endian header: type(1), channel(2), subChannel(2), messageId(4), then payload
    private void parse(byte[] data) {
        // A null array leaves every field as it was; a non-null array must hold at least 9 bytes,
        // or the header reads run past its end.
        if (data != null) {
            this.type = data[0];
            // Masking each shifted byte removes Java's sign extension: bytes 0x01 and 0xFF give
            // 0x01FF, which is 511, whereas an unmasked 0xFF would add -1.
            this.channel = (short) ((((int) (data[1])) << 8 & 0xff00) + (((int) data[2]) << 0 & 0xff));
            this.subChannel = (short) ((((int) data[3]) << 8 & 0xff00) + (((int) data[4]) << 0 & 0xff));
            this.messageId = (((int) data[5]) << 24 & 0xff000000) + (((int) data[6]) << 16 & 0xff0000) + (((int) data[7]) << 8 & 0xff00) + (((int) data[8]) << 0 & 0xff);
            // Exactly 9 bytes gives no payload, and payload is set to null rather than becoming an
            // empty array.
            if (data.length > 9) {
                payload = new byte[data.length - 9];
                System.arraycopy(data, 9, payload, 0, data.length - 9);
            } else {
                payload = null;
            }
        }
    }

    public int getEncodedSize() {
        int toReturn = 0;

        if (payload != null) {
            toReturn += payload.length;
        }
        // Adds the 9 header bytes that parse reads.
        toReturn += 9;
        return toReturn;
    }

    public byte[] getPayload() {
        return this.payload;
    }

    public int getMessageId() {
        return this.messageId;
    }

    public short getSubChannel() {
        return this.subChannel;
    }

    public short getChannel() {
        return this.channel;
    }

    public byte getType() {
        return this.type;
    }

    public void load(byte[] data) {
        parse(data);
    }

    public MessageHeader(byte[] data) {
        parse(data);
    }

    public MessageHeader() {
    }
}
