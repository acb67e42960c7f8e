/*
 * Writes a type 2 message whose payload, minus its first two bytes, is RC2-encrypted under a fresh
 * random 5-byte key on each writeTo. The key is written in clear after a short 0 and the key
 * length, ahead of the ciphertext.
 */
package com.pelrara.sametime.community.kernel;

import com.pelrara.sametime.community.kernel.enc.rc2.Rc2Cipher;
import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;
import java.util.Random;

public class RandomKeyMessage extends BaseMessage {
  private byte[] buildKeyedPayload() {
    byte[] old = getPayload();
    // The first two payload bytes are dropped, so the payload needs at least 2 bytes. With fewer,
    // the array size is negative and this throws NegativeArraySizeException.
    byte[] in = new byte[old.length - 2];
    System.arraycopy(old, 2, in, 0, in.length);
    byte[] key = new byte[5];
    random.nextBytes(key);
    byte[] payload = Rc2Cipher.encrypt(in, key, 5);
    NdrOutputStream cpl = new NdrOutputStream();
    try {
      cpl.writeShort((short) 0);
      cpl.writeShort(key.length);
      cpl.write(key);
      cpl.writeBytes(payload);
    } catch (IOException x) {
      Debug.assert_(false);
    }
    return cpl.toByteArray();
  }

  public void writeTo(VpMessage msg) throws IOException {
    msg.writeBytes(buildKeyedPayload());
    msg.writeShort(getType());
  }

  public RandomKeyMessage(byte[] clearHeader, Random rand) {
    super(VpMessageType.TYPE_2, clearHeader);
    random = rand;
  }

  private Random random;
}
