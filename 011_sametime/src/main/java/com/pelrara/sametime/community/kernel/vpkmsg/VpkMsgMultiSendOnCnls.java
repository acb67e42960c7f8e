package com.pelrara.sametime.community.kernel.vpkmsg;

import java.io.IOException;
import java.util.Vector;

/**
 * One message sent on several channels: the channel count and ids, then the message type and
 * data.
 */
public class VpkMsgMultiSendOnCnls extends VpkMsgOut {
  public VpkMsgMultiSendOnCnls(int[] channelIds, short msgType, byte[] data) throws IOException {
    // Always type 5, with sequence 0 in the header.
    super((short) 5, 0);
    writeInt(channelIds.length);
    for (int i = 0; i < channelIds.length; i++) {
      writeInt(channelIds[i]);
    }
    writeShort(msgType);
    writeBytes(data);
  }

  /**
   * @param channelIds the channel ids (Integer)
   * @param body the message type and data as they were read
   */
  public VpkMsgMultiSendOnCnls(Vector channelIds, byte[] body) throws IOException {
    super((short) 5, 0);
    writeInt(channelIds.size());
    for (int i = 0; i < channelIds.size(); i++) {
      // Every element must be an Integer, or the cast throws.
      writeInt(((Integer) channelIds.elementAt(i)).intValue());
    }
    // The body is written raw, with no length prefix, because it already holds the type and data
    // in wire form.
    write(body);
  }
}
