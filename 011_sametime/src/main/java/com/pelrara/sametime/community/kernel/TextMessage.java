package com.pelrara.sametime.community.kernel;

import java.io.IOException;

class TextMessage extends VpMessage {
  TextMessage(int sequence, String text) throws IOException {
    super(VpMessageType.TYPE_30, sequence);
    writeUTF(text);
  }
}
