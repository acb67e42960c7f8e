package com.pelrara.sametime.community.kernel.vpkmsg;

import com.pelrara.sametime.community.kernel.VpMessageType;

import java.io.IOException;

/**
 * The login of a server application: its login type (with the server bit), its id and the
 * service types it serves. It carries no credentials.
 */
public class VpkMsgServerLogin extends VpkMsgOut {
  public VpkMsgServerLogin(int sequence, short loginType, String serverId, int[] serviceTypes)
      throws IOException {
    super(VpMessageType.TYPE_1, sequence);
    writeShort(loginType);
    writeUTF(serverId);
    // The count comes before the types, so an empty array writes only 0; a null array throws
    // NullPointerException.
    writeInt(serviceTypes.length);
    for (int i = 0; i < serviceTypes.length; i++) {
      writeInt(serviceTypes[i]);
    }
  }
}
