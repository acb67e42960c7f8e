package com.pelrara.sametime.community.kernel.vpkmsg;

import com.pelrara.sametime.community.kernel.VpMessageType;
import com.pelrara.sametime.core.types.STUserStatus;

import java.io.IOException;
import java.net.InetAddress;

public class VpkMsgHandshake extends VpkMsgOut {
  public VpkMsgHandshake(int channelId, short firstShort, short secondShort, short thirdShort, InetAddress addr1,
      String prevLoginId, byte[] quickToken, String location, boolean forceChange, STUserStatus status,
      boolean useNgFormat) throws IOException {
    // Type 39 in the NG format, TYPE_ZERO otherwise. The channel id goes in the header's sequence
    // field.
    super(useNgFormat ? (short) 39 : VpMessageType.TYPE_ZERO, channelId);
    writeShort(firstShort);
    writeShort(secondShort);
    // These two int fields are always 0.
    writeInt(0);
    writeInt(0);
    writeShort(thirdShort);
    // a missing address is sent as four zero bytes
    if (useNgFormat) {
      // The NG format writes the address with writeInetAddress; the four zero bytes apply only to
      // the old format.
      writeInetAddress(addr1, true);
    } else {
      byte[] addr;
      if (addr1 == null) {
        addr = new byte[4];
      } else {
        // getAddress gives 4 bytes for IPv4 but 16 for IPv6, so the width of this field follows
        // the address.
        addr = addr1.getAddress();
      }
      write(addr);
    }
    // quick re-login: the previous login id and the token sealed with the previous key
    writeBoolean(prevLoginId != null);
    if (prevLoginId != null) {
      writeUTF(prevLoginId);
      writeBytes(quickToken);
    }
    // A null location is sent as an empty string.
    writeUTF(location == null ? "" : location);
    writeBoolean(forceChange);
    writeBoolean(status != null);
    if (status != null) {
      status.dump(this);
    }
  }
}
