package com.pelrara.sametime.community.kernel;

import com.pelrara.sametime.community.kernel.enc.EncryptionContext;
import com.pelrara.sametime.core.constants.EncLevel;

/**
 * 加密缓存器
 * @class  EncryptionHolder
 * @brief  加密缓存器，保存 id 和 加密算法 类
 */
class EncryptionHolder {
  /*
   * 构造加密缓存器
   * @param sessionId - int 会话id
   * @param encryption - EncryptionContext 加密上下文
   */
  public EncryptionHolder(int sessionId, EncryptionContext encryption) {
    this.sessionId = sessionId;
    this.encryption = encryption;
  }

  /*
   * 构造加密缓存器
   * @param sessionId - int 会话id
   * @param level - EncLevel 加密算法水平
   */
  public EncryptionHolder(int sessionId, EncLevel level) {
    this.sessionId = sessionId;
    encryption = new EncryptionContext(level);
  }

  /**
   * 设置加密算法
   * @param encryption - EncryptionContext 加密算法
   */
  public void setEncryption(EncryptionContext encryption) {
    this.encryption = encryption;
  }

  /**
   * 获取加密算法
   * @return EncryptionContext 加密算法
   */
  public EncryptionContext getEncryption() {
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
   * 加密算法
   */
  private EncryptionContext encryption;
  /**
   * 会话id
   */
  private int sessionId;
}
