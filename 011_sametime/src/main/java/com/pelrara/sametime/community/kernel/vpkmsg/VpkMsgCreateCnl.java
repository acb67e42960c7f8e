package com.pelrara.sametime.community.kernel.vpkmsg;

import com.pelrara.sametime.community.kernel.VpMessageType;
import com.pelrara.sametime.community.kernel.enc.EncData;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STUserInstance;

import java.io.IOException;

public class VpkMsgCreateCnl extends VpkMsgOut {
  public VpkMsgCreateCnl(int sequence, int modifier, STId id, int alias, int mask, int extendedFlags,
      int maskFlags, byte[] mesage, EncData encryption, byte priority, STUserInstance snatched,
      boolean useNgFormat) throws IOException {
    // Type 41 in the NG format, TYPE_2 otherwise; the body layout is the same for both.
    super(useNgFormat ? (short) 41 : VpMessageType.TYPE_2, sequence);
    // The leading int is always 0.
    writeInt(0);
    writeInt(modifier);
    id.dump(this);
    writeInt(alias);
    writeInt(mask);
    writeInt(extendedFlags);
    writeInt(maskFlags);
    writeBytes(mesage);
    writeBoolean(snatched != null);
    if (snatched != null) {
      snatched.dump(this, true, useNgFormat);
    }
    encryption.writeTo(this);
    // As in the accept message, these three fields are always sent empty before the priority byte.
    writeInt(0);
    writeBoolean(false);
    writeBytes(new byte[0]);
    writeByte(priority);
  }
}
