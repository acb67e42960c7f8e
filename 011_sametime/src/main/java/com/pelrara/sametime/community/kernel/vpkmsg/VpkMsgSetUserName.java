package com.pelrara.sametime.community.kernel.vpkmsg;

import com.pelrara.sametime.community.kernel.VpMessageType;

import java.io.IOException;

public class VpkMsgSetUserName extends VpkMsgOut {
  public VpkMsgSetUserName(int sequence, String text) throws IOException {
    super(VpMessageType.TYPE_30, sequence);
    // The whole body is the text as written by writeUTF.
    writeUTF(text);
  }
}
