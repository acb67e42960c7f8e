package com.pelrara.sametime.community.kernel;

import java.io.IOException;

class LoginMessage extends VpMessage {
  LoginMessage(short type, String loginId, BaseMessage capability)
      throws IOException {
    super(VpMessageType.TYPE_1, 0);
    writeShort(type);
    writeUTF(loginId);
    capability.writeTo(this);
  }
}
