package com.pelrara.sametime.community.kernel.vpkmsg;

import com.pelrara.sametime.community.kernel.enc.EncData;
import com.pelrara.sametime.core.types.STId;

import java.io.IOException;

/**
 * Answers an incoming channel by sending it on to another user.
 */
public class VpkMsgRedirectCnl extends VpkMsgOut {
  public VpkMsgRedirectCnl(int channelId, STId toId, byte[] data, EncData encryption, boolean optional)
      throws IOException {
    // Type 23, with the incoming channel's id in the header.
    super((short) 23, channelId);
    toId.dump(this);
    writeBytes(data);
    // Written by EncData.writeTo, so at level NONE only the level goes out.
    encryption.writeTo(this);
    writeBoolean(optional);
  }
}
