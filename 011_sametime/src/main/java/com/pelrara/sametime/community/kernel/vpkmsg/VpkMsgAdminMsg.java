package com.pelrara.sametime.community.kernel.vpkmsg;

import java.io.IOException;

public class VpkMsgAdminMsg extends VpkMsgOut {
  public VpkMsgAdminMsg(int sequence, String text) throws IOException {
    // Message type 25, with the text as its only field.
    super((short) 25, sequence);
    writeUTF(text);
  }
}
