package com.pelrara.sametime.community.kernel.enc;

import com.pelrara.sametime.community.kernel.enc.rc2.Rc2Method;
import com.pelrara.sametime.core.constants.EncLevel;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * 加密管理器，提供协商加密管理操作，同时维护一个加密列表
 * @class  EncMngr
 * @brief  加密管理器，提供协商加密管理操作，同时维护一个加密列表
 */
public class EncMngr {
  /**
   * 上次操作的状态值
   */
  static private int lastStatus = EncMngr.STATUS_OK;
  /**
   * 加密清单列表
   */
  static private EncryptionMethod[] encryptors = {new Rc2Method()};
  /**
   * 没有可用的加密器
   */
  final public static int STATUS_NO_ENCRYPTOR = 4;
  /**
   * 操作失败
   */
  final public static int STATUS_FAILED = 3;
  /**
   * 不匹配
   */
  final public static int STATUS_MISMATCH = 2;
  /**
   * 当前的加密在等待
   */
  final public static int STATUS_PENDING = 1;
  /**
   * 当前的加密格式是好的
   */
  final public static int STATUS_OK = 0;
  /**
   * 格式是1
   */
  final public static short FORMAT_1 = 1;
  /**
   * 格式是0
   */
  final public static short FORMAT_0 = 0;

  /**
   * 编排字节数组，和解释字节数组，加密服务
   * @param cleartext - byte[] 编排字节数组
   * @param encryption - EncData 加密算法
   * @return byte[] 字节数组
   */
  static public byte[] encrypt(byte[] cleartext, EncData encryption) {
    // At level NONE the input is returned unchanged. Otherwise an active encryptor is needed;
    // without one the result is null with STATUS_NO_ENCRYPTOR, so callers must check for null.
    if (encryption.getEncLevel().isEqual(EncLevel.ENC_LEVEL_NONE)) {
      lastStatus = STATUS_OK;
      return cleartext;
    }
    Encryptor encryptor = encryption.getActiveEncryptor();
    if (encryptor == null) {
      lastStatus = STATUS_NO_ENCRYPTOR;
      return null;
    }
    EncryptionMethod method = encryptor.getMethod();
    byte[] out = method.encrypt(cleartext, encryption);
    // The status comes from the method and goes into the shared static lastStatus.
    lastStatus = method.getStatus();
    return out;
  }

  /*
   * 协商启动，由客户端进行
   * @param level - EncLevel proposal or client encryption level
   * @param encryption - EncData client encryption context
   *
   * <pre>
   * Return values:
   * STATUS_OK       = 0,   --- client encryption context is ready
   * STATUS_FAILED   = 3,   --- wrong level passed or encryptors unreadable
   * STATUS_NO_ENCRYPTOR       --- no common encryptor found
   * </pre>
   */
  static public int localizeRequest(EncLevel level,
                                    EncData encryption) {
    // A context at NONE accepts only a NONE or DONT_CARE proposal, and DONT_CARE becomes NONE. Any
    // other level fails.
    EncLevel arg = level;
    if (encryption.getEncLevel().isEqual(EncLevel.ENC_LEVEL_NONE)) {
      if (arg.isEqual(EncLevel.ENC_LEVEL_DONT_CARE)) {
        arg = EncLevel.ENC_LEVEL_NONE;
      }
      if (arg.isEqual(EncLevel.ENC_LEVEL_NONE) == false) {
        return (lastStatus = STATUS_FAILED);
      }
    }
    // client level is DONT_CARE, server's proposed level should be zero
    if (encryption.getEncLevel().isEqual(EncLevel.ENC_LEVEL_DONT_CARE) &&
        level.isEqual(EncLevel.ENC_LEVEL_DONT_CARE)) {
      arg = EncLevel.ENC_LEVEL_NONE;
    }
    // The level is stored before the encryptors are read, so it stays set even if the steps below
    // fail.
    encryption.setLevel(arg);
    if (arg.isEqual(EncLevel.ENC_LEVEL_NONE)) {
      return (lastStatus = STATUS_OK);
    }
    Vector encryptors;
    try {
      encryption.readEncryptors();
    } catch (IOException x) {
      return (lastStatus = STATUS_FAILED);
    }
    encryptors = encryption.getEncryptors();
    boolean done = false;
    Encryptor encryptor = null;
    EncryptionMethod method = null;
    Enumeration e = encryptors.elements();
    while (e.hasMoreElements()) {
      encryptor = (Encryptor) e.nextElement();
      method = encryptor.getMethod();
      // Takes the first encryptor, in the order of the offer list, whose method level is not below
      // the agreed level. The offer's order is therefore its preference.
      if (!method.getLevel().isLower(arg)) {
        done = true;
        break;
      }
    }
    if (!done) {
      return (lastStatus = STATUS_NO_ENCRYPTOR);
    }
    // The chosen encryptor becomes active and is used by encrypt. The one returned by negotiate
    // becomes pending and is used by decrypt.
    Encryptor nativeEncryptor = method.negotiate(encryption, encryptor);
    encryption.setActiveEncryptor(encryptor);
    encryption.setPendingEncryptor(nativeEncryptor);
    return lastStatus = STATUS_OK;
  }

  /**
   * 解编字节数组，解释字节数组，加密服务
   * @param ciphertext - byte[] 编排字节数组
   * @param encryption - EncData 加密算法
   * @return byte[] 字节数组
   */
  static public byte[] decrypt(byte[] ciphertext, EncData encryption) {
    if (encryption.getEncLevel().isEqual(EncLevel.ENC_LEVEL_NONE)) {
      lastStatus = STATUS_OK;
      return ciphertext;
    }
    // Decryption uses the pending encryptor, not the active one.
    Encryptor encryptor = encryption.getPendingEncryptor();
    if (encryptor == null) {
      lastStatus = STATUS_NO_ENCRYPTOR;
      return null;
    }
    EncryptionMethod method = encryptor.getMethod();
    byte[] out = method.decrypt(ciphertext, encryption);
    lastStatus = method.getStatus();
    return out;
  }

  /**
   * 接受协商
   * @param  level - EncLevel 协商等级
   * @param  encryption - EncData 加密算法
   * @return int 加密协商操作返回最后的状态值
   * @throws IOException
   */
  static public int localizeReply(EncLevel level,
                                  EncData encryption)
      throws IOException {
    // The reply side needs the offer list set by createRequest. At NONE, only a NONE or DONT_CARE
    // answer is accepted. Otherwise the chosen encryptor is read from the reply; an unknown method
    // throws IOException. It is then matched by method code, and our own matching entry becomes
    // pending.
    EncLevel lvlClient = encryption.getEncLevel();
    Vector vecEnc = encryption.getEncryptors();
    Encryptor item = null;
    boolean ret = false;
    if (lvlClient.isEqual(EncLevel.ENC_LEVEL_NONE)) {
      if (level.isEqual(EncLevel.ENC_LEVEL_NONE) ||
          level.isEqual(EncLevel.ENC_LEVEL_DONT_CARE)) {
        return lastStatus = STATUS_OK;
      }
      return lastStatus = STATUS_NO_ENCRYPTOR;
    }
    encryption.negotiateActive();
    EncryptionMethod method = encryption.getActiveEncryptor().getMethod();
    Enumeration e = vecEnc.elements();
    while (e.hasMoreElements()) {
      item = (Encryptor) e.nextElement();
      if (item.getMethod().getCode() == method.getCode()) {
        ret = true;
        break;
      }
    }
    if (ret == false) {
      return lastStatus = STATUS_NO_ENCRYPTOR;
    }
    encryption.setPendingEncryptor(item);
    return lastStatus = STATUS_OK;
  }

  /**
   * 获取加密算法的状态值
   *
   * @return int 上次加密操作的状态值
   */
  public static int getEncError() {
    // lastStatus is one static field for all callers and contexts, so this reports whichever call
    // ran last.
    return lastStatus;
  }

  /**
   * 提供加密清单并保存清单
   * @param  encryption - EncData 加密算法
   * @return int 返回最后的状态值
   */
  static public int createRequest(EncData encryption) {
    // Offers, in table order, every known method whose level is not below the offered level and
    // whose offer succeeds.
    Encryptor encryptor = null;
    EncryptionMethod item = null;
    EncLevel lvlOffer = encryption.getEncLevel();
    if (lvlOffer.isEqual(EncLevel.ENC_LEVEL_NONE)) {
      return lastStatus = STATUS_OK;
    }
    // A new list is made each time, so any earlier offer is dropped.
    encryption.setEncryptors(new Vector());
    Vector vec = encryption.getEncryptors();
    vec.removeAllElements();
    for (int i = 0; i < encryptors.length; i++) {
      item = encryptors[i];
      if (item.getLevel().isLower(lvlOffer) == false) {
        encryptor = item.offer(encryption);
        if (item.getStatus() == STATUS_OK) {
          vec.addElement(encryptor);
        }
      }
    }
    lastStatus = STATUS_OK;
    // If no method can be offered, DONT_CARE falls back to NONE with STATUS_OK; any other level
    // gives STATUS_NO_ENCRYPTOR.
    if (vec.size() == 0) {
      if (!lvlOffer.isEqual(EncLevel.ENC_LEVEL_DONT_CARE)) {
        lastStatus = STATUS_NO_ENCRYPTOR;
      } else {
        encryption.setLevel(EncLevel.ENC_LEVEL_NONE);
      }
    }
    return lastStatus;
  }

  /**
   * 由编号查找清单
   * @param code - int 编号 
   * @return EncryptionMethod 加密算法
   */
  static public EncryptionMethod findEncryptor(int code) {
    // An unknown code returns null with STATUS_NO_ENCRYPTOR; readOne relies on that null to skip
    // the entry.
    EncryptionMethod ret = null;
    EncryptionMethod item;
    for (int i = 0; i < encryptors.length; i++) {
      item = encryptors[i];
      if (item.getCode() == code) {
        ret = item;
        lastStatus = STATUS_OK;
        return ret;
      }
    }
    lastStatus = STATUS_NO_ENCRYPTOR;
    return ret;
  }
}
