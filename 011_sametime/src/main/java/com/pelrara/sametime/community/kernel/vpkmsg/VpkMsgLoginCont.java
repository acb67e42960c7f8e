package com.pelrara.sametime.community.kernel.vpkmsg;

import com.pelrara.sametime.community.kernel.VpMessageType;

import java.io.IOException;

public class VpkMsgLoginCont extends VpkMsgOut {
  public VpkMsgLoginCont(int sequence) throws IOException {
    // Header only; this message has no body.
    super(VpMessageType.TYPE_22, sequence);
  }
}
