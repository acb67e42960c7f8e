package com.pelrara.sametime.community.kernel.vpkmsg;

import com.pelrara.sametime.core.types.STPrivacyList;

import java.io.IOException;

/**
 * Sets the user's privacy list in the users and groups form (servers with group privacy).
 */
public class VpkMsgSetNewPrivacyList extends VpkMsgOut {
  public VpkMsgSetNewPrivacyList(int sequence, STPrivacyList list) throws IOException {
    super((short) 38, sequence);
    // true selects the users and groups form, which writes the groups after the users.
    list.dump(this, true);
  }
}
