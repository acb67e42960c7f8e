package com.pelrara.sametime.community.kernel;

import com.pelrara.sametime.core.types.STId;

import java.io.IOException;

class IdMessage extends VpMessage {
  IdMessage(int sequence, int mask, STId id, int alias) throws IOException {
    super(VpMessageType.TYPE_8, sequence);
    writeInt(mask);
    id.dump(this);
    writeInt(alias);
  }
}
