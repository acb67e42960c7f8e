package com.pelrara.sametime.community.kernel.vpkmsg;

import com.pelrara.sametime.community.kernel.VpMessageType;
import com.pelrara.sametime.community.kernel.VpkAuthInfo;

import java.io.IOException;

public class VpkMsgLogin extends VpkMsgOut {
  public VpkMsgLogin(int channelId, short type, String loginId, VpkAuthInfo capability,
      String community, short loginProperty, String appName)
      throws IOException {
    // The channel id goes in the header. The body order below must match the reader's.
    super(VpMessageType.TYPE_1, channelId);
    writeShort(type);
    writeUTF(loginId);
    capability.dump(this);
    writeUTF(community);
    writeShort(loginProperty);
    writeUTF(appName);
  }
}
