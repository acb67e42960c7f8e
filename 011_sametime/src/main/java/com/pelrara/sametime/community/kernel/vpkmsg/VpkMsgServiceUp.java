package com.pelrara.sametime.community.kernel.vpkmsg;

import java.io.IOException;

/**
 * A server application announces the service types it now serves.
 */
public class VpkMsgServiceUp extends VpkMsgOut {
  public VpkMsgServiceUp(int sequence, int[] serviceTypes) throws IOException {
    super((short) 32, sequence);
    // A count, then one int per type; an empty array writes only 0.
    writeInt(serviceTypes.length);
    for (int i = 0; i < serviceTypes.length; i++) {
      writeInt(serviceTypes[i]);
    }
  }
}
