package com.pelrara.sametime.community.kernel;

import java.io.IOException;

class FlaggedBytesMessage extends VpMessage {
  FlaggedBytesMessage(int sequence, short value, byte[] bytes, boolean flush)
      throws IOException {
    super(VpMessageType.TYPE_4, sequence, flush ? (short) 0x4000 : (short) 0);
    writeShort(value);
    writeBytes(bytes);
  }
}
