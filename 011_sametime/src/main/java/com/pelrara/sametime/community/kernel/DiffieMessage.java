/*
 * Sends a type 4 or 5 payload inside a Diffie-Hellman envelope. The constructor draws a private
 * key from the given Random and derives a session key from it and the supplied key. Each writeTo
 * RC2-encrypts the client key plus the payload under that session key. It then writes the short 1,
 * the matching public key and the ciphertext, followed by the type.
 */
package com.pelrara.sametime.community.kernel;

import com.pelrara.sametime.community.kernel.enc.diffie.DiffieHellman;
import com.pelrara.sametime.community.kernel.enc.rc2.Rc2Cipher;
import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;
import java.util.Random;

public class DiffieMessage extends BaseMessage {
  private byte[] buildPayload() {
    byte[] oldPayload = getPayload();
    // Client key bytes come first: a 4-byte client key and a 10-byte payload give 14 clear bytes,
    // with the payload starting at offset 4.
    byte[] clearText = new byte[oldPayload.length + clientKey.length];
    System.arraycopy(clientKey, 0, clearText, 0, clientKey.length);
    System.arraycopy(oldPayload, 0, clearText, clientKey.length,
                     oldPayload.length);
    byte[] clearPayload = Rc2Cipher.encrypt(clearText, sessionKey, 16);
    byte[] publicKey = diffie.generatePublicKey(privateKey);
    NdrOutputStream cpl = new NdrOutputStream();
    try {
      cpl.writeShort((short) 1);
      cpl.writeBytes(publicKey);
      cpl.writeBytes(clearPayload);
    } catch (IOException x) {
      Debug.assert_(false);
    }
    return cpl.toByteArray();
  }

  public void writeTo(VpMessage msg) throws IOException {
    msg.writeBytes(buildPayload());
    msg.writeShort(getType());
  }

  public DiffieMessage(short type, byte[] payload, byte[] key, byte[] clientKey, Random rand) {
    super(type, payload);
    Debug.assert_(type == BaseMessage.TYPE_5 ||
                  type == BaseMessage.TYPE_4);
    this.clientKey = clientKey;
    diffie = new DiffieHellman(DiffieHellman.prime, DiffieHellman.generator);
    // The private and session keys are fixed here, so every writeTo call reuses them.
    privateKey = diffie.generatePrivateKey(rand);
    sessionKey = diffie.computeSharedKey(privateKey, key);
  }

  byte[] clientKey;
  byte[] sessionKey;
  byte[] privateKey;
  DiffieHellman diffie;
}
