package com.pelrara.sametime.community.kernel;

import com.pelrara.sametime.community.kernel.enc.EncryptionContext;

import java.io.IOException;

class EncryptedMessage extends VpMessage {
  EncryptedMessage(int sequence, int components, int alias, int queue,
      byte[] message, EncryptionContext encryption) throws IOException {
    super(VpMessageType.TYPE_6, sequence);
    writeInt(components);
    writeInt(alias);
    writeInt(queue);
    writeBytes(message);
    writeBoolean(false);
    encryption.writeTo(this);
  }
}
