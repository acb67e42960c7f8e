package com.pelrara.sametime.community.kernel;

import com.pelrara.sametime.core.util.NdrInputStream;

import java.io.IOException;

/**
 * VP消息读者 
 * @class  VpMessageReader
 * @brief  VP消息读者，从字节数组中读出整型、短整、长整等
 */
public class VpMessageReader extends NdrInputStream {
  /**
   * 类型
   */
  protected short type = VpMessageType.TYPE_ZERO;
  /**
   * 标志
   */
  protected short flags = 0;
  /**
   * 序号
   */
  protected int sequence = 0;

  /**
   * 获取类型
   * @return short 类型
   */
  public short getType() {
    return type;
  }

  /**
   * 建立VP消息读者
   * @param messageBytes - byte[] 字节数组流
   */
  public VpMessageReader(byte[] messageBytes) throws IOException {
    super(messageBytes);
    type = readShort();
    flags = readShort();
    sequence = readInt();
    if ((flags & 0x1) == 0x1) {
      int bytesToSkip = readInt();
      while (bytesToSkip-- > 0) {
        readByte();
      }
    }
  }

  /**
   * 加密判断
   * @return bool 是否加密
   */
  public boolean isEncrypted() {
    if ((flags & 0x4000) == 0) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * 获取序号
   * @return int 序号
   */
  public int getSequence() {
    return sequence;
  }
}
