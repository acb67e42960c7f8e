package com.pelrara.sametime.community.kernel.vpkmsg;

import com.pelrara.sametime.community.kernel.VpMessageType;
import com.pelrara.sametime.community.kernel.enc.EncData;
import com.pelrara.sametime.core.types.STUserInstance;

import java.io.IOException;

public class VpkMsgAcceptCnl extends VpkMsgOut {
  public VpkMsgAcceptCnl(int sequence, int components, int alias, int queue,
      byte[] message, EncData encryption, byte priority, STUserInstance snatched,
      boolean useNgFormat) throws IOException {
    // Type 42 in the NG format, TYPE_6 otherwise; the body layout is the same for both.
    super(useNgFormat ? (short) 42 : VpMessageType.TYPE_6, sequence);
    writeInt(components);
    writeInt(alias);
    writeInt(queue);
    writeBytes(message);
    // The flag tells the reader whether a user instance follows.
    writeBoolean(snatched != null);
    if (snatched != null) {
      snatched.dump(this, true, useNgFormat);
    }
    encryption.writeTo(this);
    // These three fields are always sent empty: 0, false and an empty block, before the priority
    // byte.
    writeInt(0);
    writeBoolean(false);
    writeBytes(new byte[0]);
    writeByte(priority);
  }
}
