package com.pelrara.sametime.community.kernel.vpkmsg;

import com.pelrara.sametime.community.kernel.VpMessageType;

import java.io.IOException;

public class VpkMsgSetPrivacyMode extends VpkMsgOut {
  public VpkMsgSetPrivacyMode(int sequence, short value) throws IOException {
    super(VpMessageType.TYPE_10, sequence);
    // The whole body is this one short.
    writeShort(value);
  }
}
