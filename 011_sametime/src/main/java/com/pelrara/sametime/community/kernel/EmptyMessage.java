package com.pelrara.sametime.community.kernel;

import java.io.IOException;

class EmptyMessage extends VpMessage {
  EmptyMessage(int sequence) throws IOException {
    super(VpMessageType.TYPE_26, sequence);
  }
}
