package com.pelrara.sametime.community.kernel.vpkmsg;

import com.pelrara.sametime.community.kernel.VpMessageType;

import java.io.IOException;

public class VpkMsgDestroyCnl extends VpkMsgOut {
  /**
   * Body: the int mask, then the bytes as one block.
   */
  public VpkMsgDestroyCnl(int sequence, int mask, byte[] bytes) throws IOException {
    super(VpMessageType.TYPE_3, sequence);
    writeInt(mask);
    writeBytes(bytes);
  }
}
