package com.pelrara.sametime.community.kernel;

import java.io.IOException;

class ShortMessage extends VpMessage {
  ShortMessage(int sequence, short value) throws IOException {
    super(VpMessageType.TYPE_10, sequence);
    writeShort(value);
  }
}
