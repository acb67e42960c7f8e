package com.pelrara.sametime.community.kernel;

import com.pelrara.sametime.core.types.STPrivacyList;

import java.io.IOException;

class PrivacyListMessage extends VpMessage {
  PrivacyListMessage(int sequence, STPrivacyList list) throws IOException {
    super(VpMessageType.TYPE_11, sequence);
    list.dump(this, true);
  }
}
