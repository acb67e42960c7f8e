package com.pelrara.sametime.community.kernel.vpkmsg;

import com.pelrara.sametime.core.types.STObject;
import com.pelrara.sametime.core.types.STUserInstance;

import java.io.IOException;

/**
 * A message to several recipients at once. Sent by the client with the recipients' ids; as
 * received, it holds the sender and the data.
 */
public class VpkMsgMultiCast extends VpkMsgOut {
  /**
   * Client form, always type 34: the recipient count, each recipient's id, then the type and data.
   */
  public VpkMsgMultiCast(int sequence, STObject[] recipients, short msgType, byte[] data)
      throws IOException {
    super((short) 34, sequence);
    writeInt(recipients.length);
    for (int i = 0; i < recipients.length; i++) {
      recipients[i].getId().dump(this);
    }
    writeShort(msgType);
    writeBytes(data);
  }

  public VpkMsgMultiCast(int channelId, STUserInstance sender, short msgType, byte[] data,
      boolean useNgFormat) throws IOException {
    // Received form: type 49 in the NG format, 34 otherwise. The leading true flags that a sender
    // follows.
    super(useNgFormat ? (short) 49 : (short) 34, channelId);
    writeBoolean(true);
    sender.dump(this, true, useNgFormat);
    writeShort(msgType);
    writeBytes(data);
  }
}
