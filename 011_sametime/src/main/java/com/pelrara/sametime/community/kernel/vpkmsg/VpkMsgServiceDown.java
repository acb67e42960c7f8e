package com.pelrara.sametime.community.kernel.vpkmsg;

import java.io.IOException;

/**
 * A server application announces the service types it no longer serves.
 */
public class VpkMsgServiceDown extends VpkMsgOut {
  public VpkMsgServiceDown(int sequence, int[] serviceTypes) throws IOException {
    super((short) 33, sequence);
    // Same layout as VpkMsgServiceUp: a count, then one int per type. Only the message type
    // differs.
    writeInt(serviceTypes.length);
    for (int i = 0; i < serviceTypes.length; i++) {
      writeInt(serviceTypes[i]);
    }
  }
}
