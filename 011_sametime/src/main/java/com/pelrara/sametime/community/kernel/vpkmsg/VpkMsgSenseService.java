package com.pelrara.sametime.community.kernel.vpkmsg;

import com.pelrara.sametime.community.kernel.VpMessageType;

import java.io.IOException;

public class VpkMsgSenseService extends VpkMsgOut {
  public VpkMsgSenseService(int sequence, int value) throws IOException {
    super(VpMessageType.TYPE_17, sequence);
    // The whole body is this one int.
    writeInt(value);
  }
}
