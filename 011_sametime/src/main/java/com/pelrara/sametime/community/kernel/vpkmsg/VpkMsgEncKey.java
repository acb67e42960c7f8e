package com.pelrara.sametime.community.kernel.vpkmsg;

import java.io.IOException;

/**
 * The client's public Diffie-Hellman value, sent first on a connection that is to be encrypted.
 * The server answers with a message of the same type holding its own public value (empty to
 * leave the connection unencrypted).
 */
public class VpkMsgEncKey extends VpkMsgOut {
  public VpkMsgEncKey(byte[] publicKey, boolean useNgFormat, boolean tlsCapable) throws IOException {
    // Always sent with sequence 0, as the first message on the connection.
    super((short) 37, 0);
    writeBytes(publicKey);
    writeBoolean(useNgFormat);
    writeBoolean(tlsCapable);
  }
}
