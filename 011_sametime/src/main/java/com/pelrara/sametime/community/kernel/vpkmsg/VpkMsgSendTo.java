package com.pelrara.sametime.community.kernel.vpkmsg;

import com.pelrara.sametime.community.kernel.VpMessageType;
import com.pelrara.sametime.core.types.STId;

import java.io.IOException;

public class VpkMsgSendTo extends VpkMsgOut {
  public VpkMsgSendTo(int sequence, int groupId, STId id, int contactId,
      int hint1, int hint2, short blobId, byte[] blob) throws IOException {
    // Body order: group id, target id, contact id, the two hints, then the blob id and the blob.
    super(VpMessageType.TYPE_7, sequence);
    writeInt(groupId);
    id.dump(this);
    writeInt(contactId);
    writeInt(hint1);
    writeInt(hint2);
    writeShort(blobId);
    writeBytes(blob);
  }
}
