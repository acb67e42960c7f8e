package com.pelrara.sametime.community.kernel;

import java.io.IOException;

class RequestMessage extends VpMessage {
  RequestMessage(int sequence) throws IOException {
    super(VpMessageType.TYPE_22, sequence);
  }
}
