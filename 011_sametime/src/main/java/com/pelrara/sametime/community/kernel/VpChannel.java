package com.pelrara.sametime.community.kernel;

import com.pelrara.sametime.community.kernel.enc.EncData;
import com.pelrara.sametime.core.constants.EncLevel;

/**
 * 加密缓存器
 * @class  VpChannel
 * @brief  加密缓存器，保存 id、加密算法 和 优先级
 */
class VpChannel {
  /*
   * 构造加密缓存器
   * @param sessionId - int 会话id
   * @param encryption - EncData 加密上下文
   * @param priority - byte 优先级
   */
  public VpChannel(int sessionId, EncData encryption, byte priority) {
    // The given EncData is kept by reference, so this channel and the caller share one context and
    // see each other's changes.
    this.sessionId = sessionId;
    this.encryption = encryption;
    this.priority = priority;
  }

  /*
   * 构造加密缓存器
   * @param sessionId - int 会话id
   * @param level - EncLevel 加密算法水平
   * @param priority - byte 优先级
   */
  public VpChannel(int sessionId, EncLevel level, byte priority) {
    this.sessionId = sessionId;
    // Starts from a fresh context at the given level, with no encryptors, no saved input and no
    // active or pending encryptor.
    encryption = new EncData(level);
    this.priority = priority;
  }

  /**
   * 设置加密算法
   * @param encryption - EncData 加密算法
   */
  public void setEncryption(EncData encryption) {
    // Replaces the whole context; nothing negotiated in the old one is carried over.
    this.encryption = encryption;
  }

  /**
   * 获取加密算法
   * @return EncData 加密算法
   */
  public EncData getEncData() {
    return encryption;
  }

  /**
   * 获取会话id
   * @return int id
   */
  public int getSessionId() {
    return sessionId;
  }

  /**
   * 获取优先级
   * @return byte 优先级
   */
  public byte getPriority() {
    return priority;
  }

  /**
   * 设置优先级
   * @param priority - byte 优先级
   */
  public void setPriority(byte priority) {
    this.priority = priority;
  }

  /**
   * 加密算法
   */
  private EncData encryption;
  /**
   * 会话id
   */
  private int sessionId;
  /**
   * 优先级
   */
  private byte priority;
}
