package com.pelrara.sametime.community.kernel.vpkmsg;

import com.pelrara.sametime.community.kernel.VpMessageType;

import java.io.IOException;

public class VpkMsgQueryCommunities extends VpkMsgOut {
  public VpkMsgQueryCommunities(int sequence) throws IOException {
    // Header only; this message has no body.
    super(VpMessageType.TYPE_26, sequence);
  }
}
