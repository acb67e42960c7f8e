package com.pelrara.sametime.community.kernel.vpkmsg;

import com.pelrara.sametime.community.kernel.VpMessageType;
import com.pelrara.sametime.core.types.STPrivacyList;

import java.io.IOException;

public class VpkMsgSetOldPrivacyList extends VpkMsgOut {
  public VpkMsgSetOldPrivacyList(int sequence, STPrivacyList list) throws IOException {
    super(VpMessageType.TYPE_11, sequence);
    // false writes only the users and leaves out any groups in the list.
    list.dump(this, false);
  }
}
