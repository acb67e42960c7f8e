package com.pelrara.sametime.community.kernel.enc;

import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.util.NdrInputStream;

/**
 * 加密算法类 EncryptionMethod
 * @class  EncryptionMethod
 * @brief  加密算法类 EncryptionMethod，子类需要实现加密、解密方法
 */
abstract public class EncryptionMethod {
  /**
   * 获取加密等级
   * @return EncLevel 加密等级
   */
  abstract public EncLevel getLevel();

  /**
   * 获取加密编号
   * @return short 加密编号
   */
  abstract public short getCode();

  /**
   * 解密分组数据
   * @param encryptedData - byte[] 加密的分组数据
   * @param encryption - EncData 加密上下文
   * @return byte[] 分组数据
   */
  abstract public byte[] decrypt(byte[] encryptedData,
                                 EncData encryption);

  /**
   * 协商
   * @param encryption - EncData 加密上下文
   * @param encryptor - Encryptor 加密器
   * @return result Encryptor 加密结果
   */
  abstract public Encryptor negotiate(EncData encryption,
                                      Encryptor encryptor);

  /**
   * 加密
   * @param clearData - byte[] 分组数据
   * @param encryption - EncData 加密上下文
   * @return byte[] 加密的分组数据
   */
  abstract public byte[] encrypt(byte[] clearData,
                                 EncData encryption);

  /**
   * 提供
   * @param encryption - EncData 加密上下文
   * @return result Encryptor 加密结果
   */
  abstract public Encryptor offer(EncData encryption);

  /**
   * 读入
   * @param encryption - EncData 加密上下文
   * @param in - NdrInputStream 输入流
   * @return result Encryptor 加密结果
   */
  abstract public Encryptor read(EncData encryption,
                                 NdrInputStream in);

  /**
   * Subclasses record their state here; the base class never changes it after its initial
   * STATUS_OK.
   */
  protected void setStatus(int status) {
    this.status = status;
  }

  /**
   * 获取加密的状态值
   * @return int 加密的状态值
   */
  public int getStatus() {
    // Returns STATUS_OK until a subclass calls setStatus.
    return status;
  }

  /**
   * 保存加密算法的状态
   */
  private int status = EncMngr.STATUS_OK;
}
