package com.pelrara.sametime.community.kernel.vpkmsg;

import com.pelrara.sametime.community.kernel.VpMessageType;
import com.pelrara.sametime.core.types.STId;

import java.io.IOException;

/**
 * The body is the mask, the id and the alias, in this order.
 */
public class VpkMsgSendToDenied extends VpkMsgOut {
  public VpkMsgSendToDenied(int sequence, int mask, STId id, int alias) throws IOException {
    super(VpMessageType.TYPE_8, sequence);
    writeInt(mask);
    id.dump(this);
    writeInt(alias);
  }
}
