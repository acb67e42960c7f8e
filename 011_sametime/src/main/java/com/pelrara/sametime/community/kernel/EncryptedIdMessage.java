package com.pelrara.sametime.community.kernel;

import com.pelrara.sametime.community.kernel.enc.EncryptionContext;
import com.pelrara.sametime.core.types.STId;

import java.io.IOException;

class EncryptedIdMessage extends VpMessage {
  EncryptedIdMessage(int sequence, int components, int modifier, STId id,
      int alias, int mask, int extendedFlags, int maskFlags, byte[] mesage,
      EncryptionContext encryption) throws IOException {
    super(VpMessageType.TYPE_2, sequence);
    writeInt(components);
    writeInt(modifier);
    id.dump(this);
    writeInt(alias);
    writeInt(mask);
    writeInt(extendedFlags);
    writeInt(maskFlags);
    writeBytes(mesage);
    writeBoolean(false);
    encryption.writeTo(this);
  }
}
