package com.pelrara.sametime.community.kernel;

import java.io.IOException;
import java.net.InetAddress;

class AddressMessage extends VpMessage {
  AddressMessage(short firstShort, short secondShort, short thirdShort, InetAddress addr1) throws IOException {
    super(VpMessageType.TYPE_ZERO, 0);
    writeShort(firstShort);
    writeShort(secondShort);
    writeInt(0);
    writeInt(0);
    writeShort(thirdShort);
    // a missing address is sent as four zero bytes
    byte[] addr;
    if (addr1 == null) {
      addr = new byte[4];
    } else {
      addr = addr1.getAddress();
    }
    write(addr);
  }
}
