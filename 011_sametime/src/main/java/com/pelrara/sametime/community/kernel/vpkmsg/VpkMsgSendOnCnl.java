package com.pelrara.sametime.community.kernel.vpkmsg;

import com.pelrara.sametime.community.kernel.VpMessageType;

import java.io.IOException;

public class VpkMsgSendOnCnl extends VpkMsgOut {
  public VpkMsgSendOnCnl(int sequence, short value, byte[] bytes, boolean flush)
      throws IOException {
    // flush sets flag bit 0x4000; otherwise the flag word is 0.
    super(VpMessageType.TYPE_4, sequence, flush ? (short) 0x4000 : (short) 0);
    writeShort(value);
    writeBytes(bytes);
  }
}
