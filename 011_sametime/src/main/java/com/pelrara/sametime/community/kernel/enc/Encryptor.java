package com.pelrara.sametime.community.kernel.enc;

import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * One encryptor of a channel: an encryption method with its state. On the wire an encryptor is
 * its method code (short) followed by the method's own data, which starts with its length (int).
 */
public abstract class Encryptor {
  private EncryptionMethod method;

  protected Encryptor(EncryptionMethod method) {
    this.method = method;
  }

  public EncryptionMethod getMethod() {
    return method;
  }

  /**
   * Only the code is written here. Subclasses must follow it with the method's data, led by its
   * int length, so that readOne can skip methods it does not know.
   */
  public void writeTo(NdrOutputStream out) throws IOException {
    out.writeShort(method.getCode());
  }

  /**
   * Writes a list of encryptors: their count, then each one.
   */
  static void writeAll(Vector encryptors, NdrOutputStream out) throws IOException {
    out.writeInt(encryptors.size());
    for (Enumeration e = encryptors.elements(); e.hasMoreElements();) {
      ((Encryptor) e.nextElement()).writeTo(out);
    }
  }

  /**
   * Reads a list of encryptors, skipping those of unknown methods.
   */
  static Vector readAll(EncData encryption, NdrInputStream in) throws IOException {
    Vector encryptors = new Vector();
    // The count comes from the wire. Unknown methods are dropped, so the result may be shorter
    // than the count, or empty.
    int count = in.readInt();
    for (int i = 0; i < count; i++) {
      Encryptor encryptor = readOne(encryption, in);
      if (encryptor != null) {
        encryptors.addElement(encryptor);
      }
    }
    return encryptors;
  }

  /**
   * Reads the one encryptor chosen by the other side.
   */
  static Encryptor readActive(EncData encryption, NdrInputStream in) throws IOException {
    // Unlike in a list, an unknown chosen method is an error.
    Encryptor encryptor = readOne(encryption, in);
    if (encryptor == null) {
      throw new IOException("Unknown encryption method");
    }
    return encryptor;
  }

  private static Encryptor readOne(EncData encryption, NdrInputStream in) throws IOException {
    EncryptionMethod method = EncMngr.findEncryptor(in.readShort());
    if (method == null) {
      // The length prefix lets the data of an unknown method be stepped over without parsing it.
      in.skipBytes(in.readInt());
      return null;
    }
    Encryptor encryptor = method.read(encryption, in);
    // A known method that cannot read its data means the data is malformed, so this fails instead
    // of skipping.
    if (encryptor == null) {
      throw new IOException("Bad encryptor data");
    }
    return encryptor;
  }
}
