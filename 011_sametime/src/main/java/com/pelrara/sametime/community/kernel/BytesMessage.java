package com.pelrara.sametime.community.kernel;

import java.io.IOException;

class BytesMessage extends VpMessage {
  BytesMessage(int sequence, int mask, byte[] bytes) throws IOException {
    super(VpMessageType.TYPE_3, sequence);
    writeInt(mask);
    writeBytes(bytes);
  }
}
