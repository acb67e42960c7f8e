package com.pelrara.sametime.community.kernel.vpkmsg;

import com.pelrara.sametime.community.kernel.VpMessageType;
import com.pelrara.sametime.core.types.STUserStatus;

import java.io.IOException;

public class VpkMsgSetUserStatus extends VpkMsgOut {
  public VpkMsgSetUserStatus(int sequence, STUserStatus status) throws IOException {
    super(VpMessageType.TYPE_9, sequence);
    // The status writes its own fields, and nothing follows them.
    status.dump(this);
  }
}
