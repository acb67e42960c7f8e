package com.pelrara.sametime.community.kernel.enc;

import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;
import java.util.Vector;

/**
 * 加密上下文  EncData
 * @class  EncData
 * @brief  加密上下文  EncData 负责一个加密管理，通过服务侧协商流程完成加解密操作
 */
public class EncData {
  /**
   * 将保存的输入流转换成加密算法列表
   * @throws IOException
   */
  protected void readEncryptors() throws IOException {
    // Parses the data saved by load as an offer list. It needs load to have read a level other
    // than NONE first, or there is no saved stream to read.
    encryptors = Encryptor.readAll(this, inputStream);
  }

  /**
   * 将加密级和加密算法编排到字节数组输出流
   * @param out - NdrOutputStream
   * @throws IOException
   */
  public void writeTo(NdrOutputStream out) throws IOException {
    // The level always goes first. At NONE nothing follows, which matches load. Otherwise the
    // encryptor data is built in its own stream and written as one byte block, which load reads
    // back whole.
    level.dump(out);
    if (level.isEqual(EncLevel.ENC_LEVEL_NONE)) {
      return;
    }
    NdrOutputStream outSub = new NdrOutputStream();
    // Once an encryptor is active, only that one is sent; before that, the whole list is sent.
    if (activeEncryptor != null) {
      activeEncryptor.writeTo(outSub);
    } else {
      Encryptor.writeAll(encryptors, outSub);
    }
    out.writeBytes(outSub.toByteArray());
  }

  /**
   * 从输入流读取加密级，并保存其后的加密数据
   * @param in - NdrInputStream 输入流
   */
  public void load(NdrInputStream in) throws IOException {
    // Only the level is decoded here. The rest is kept raw: readEncryptors later parses it as a
    // list, and negotiateActive parses it as the single chosen encryptor.
    level = new EncLevel(in.readShort());
    if (level.isEqual(EncLevel.ENC_LEVEL_NONE)) {
      return;
    }
    inputStream = new NdrInputStream(in.readBytes());
  }

  /**
   * 设置加密算法列表
   * @param encryptors - Vector 加密算法列表
   */
  public void setEncryptors(Vector encryptors) {
    this.encryptors = encryptors;
  }

  /**
   * 获取，即只是返回现有的加密算法列表
   * @return Vector 加密算法列表
   */
  public Vector getEncryptors() {
    return encryptors;
  }

  /**
   * 协商活动的加密算法
   * @throws IOException
   */
  protected void negotiateActive() throws IOException {
    activeEncryptor = Encryptor.readActive(this, inputStream);
  }

  /**
   * 获取有效的加密级
   * @return result EncLevel 加密级
   */
  public EncLevel getMinAgreedLevel() {
    // Until an encryptor with a method is active, this is the stored level; after that, the
    // method's own level is used.
    if (activeEncryptor == null) {
      return level;
    }
    EncryptionMethod method = activeEncryptor.getMethod();
    if (method == null) {
      return level;
    }
    return method.getLevel();
  }

  /**
   * 由 EncLevel 水平构造加密上下文
   * @param level - EncLevel 加密级
   */
  public EncData(EncLevel level) {
    encryptors = null;
    pendingEncryptor = null;
    activeEncryptor = null;
    inputStream = null;
    this.level = level;
  }

  /**
   * 设置加密级
   * @param level - EncLevel 加密级
   */
  public void setLevel(EncLevel level) {
    this.level = level;
  }

  /**
   * 获取加密级
   * @return EncLevel 加密级
   */
  public EncLevel getEncLevel() {
    return level;
  }

  /**
   * 获取对方的加密级（读入或协商后的加密级）
   * @return EncLevel 加密级
   */
  public EncLevel remoteEncLevel() {
    // This is the same field as getEncLevel; after load it holds the level read from the other
    // side.
    return level;
  }

  /**
   * 判断是否有加密
   * @return bool 是否加密
   */
  public boolean isEncrypted() {
    if (level.isEqual(EncLevel.ENC_LEVEL_NONE)) {
      return false;
    }
    return true;
  }

  /**
   * 判断是否每条消息都须加密
   * @return bool 是否强制加密
   */
  public boolean isEncryptionForced() {
    // Only ENC_LEVEL_ALL counts as forced; any other encrypted level does not.
    return level.isEqual(EncLevel.ENC_LEVEL_ALL);
  }

  /**
   * 获取创建者id
   * @return String 创建者id
   */
  public String getCreatorId() {
    return creatorId;
  }

  /**
   * 设置创建者id
   * @param creatorId - String 创建者id
   */
  public void setCreatorId(String creatorId) {
    this.creatorId = creatorId;
  }

  /**
   * 设置接受者id
   * @param name - String 接受者id
   */
  public void setAcceptorId(String name) {
    acceptorId = name;
  }

  /**
   * 获取接受者id
   * @return String 接受者id
   */
  public String getAcceptorId() {
    return acceptorId;
  }

  /*
   * 设置待协商的加密
   * @param pendingEncryptor - Encryptor 加密
   */
  public void setPendingEncryptor(Encryptor pendingEncryptor) {
    this.pendingEncryptor = pendingEncryptor;
  }

  /**
   * 获取待协商的加密
   * @return Encryptor 加密
   */
  public Encryptor getPendingEncryptor() {

    return pendingEncryptor;
  }

  /**
   * 设置活动的加密算法
   * @param activeEncryptor - Encryptor 加密
   */
  public void setActiveEncryptor(Encryptor activeEncryptor) {
    this.activeEncryptor = activeEncryptor;
  }

  /**
   * 获取活动算法
   * @return Encryptor 加密
   */
  public Encryptor getActiveEncryptor() {
    return activeEncryptor;
  }

  /**
   * 接受者id
   */
  private String acceptorId;
  /**
   * 创建者id
   */
  private String creatorId;
  /**
   * 输入流
   */
  private NdrInputStream inputStream;
  /**
   * 在使用的加密算法
   */
  private Encryptor activeEncryptor;
  /**
   * 在协商的加密算法
   */
  private Encryptor pendingEncryptor;
  /**
   * 加密算法列表
   */
  private Vector encryptors;
  /**
   * 加密级
   */
  private EncLevel level = EncLevel.ENC_LEVEL_NONE;
}
