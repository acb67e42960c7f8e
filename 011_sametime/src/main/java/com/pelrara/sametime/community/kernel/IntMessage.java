package com.pelrara.sametime.community.kernel;

import java.io.IOException;

class IntMessage extends VpMessage {
  IntMessage(int sequence, int value) throws IOException {
    super(VpMessageType.TYPE_17, sequence);
    writeInt(value);
  }
}
