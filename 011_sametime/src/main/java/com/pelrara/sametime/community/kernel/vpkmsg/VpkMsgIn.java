package com.pelrara.sametime.community.kernel.vpkmsg;

import com.pelrara.sametime.community.kernel.VpMessageType;
import com.pelrara.sametime.core.util.NdrInputStream;

import java.io.IOException;

/**
 * VP消息读者 
 * @class  VpkMsgIn
 * @brief  VP消息读者，从字节数组中读出整型、短整、长整等
 */
public class VpkMsgIn extends NdrInputStream implements Cloneable {
  /**
   * 类型
   */
  protected short type = VpMessageType.TYPE_ZERO;
  /**
   * 标志
   */
  protected short flags = 0;
  /**
   * 通道id
   */
  protected int channelId = 0;
  /**
   * 消息字节
   */
  private byte[] messageBytes;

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
  public VpkMsgIn(byte[] messageBytes) throws IOException {
    // The header is type (short), flags (short), then channel id (int). If flag bit 0x1 is set, an
    // int length follows, and that many bytes are skipped.
    super(messageBytes);
    this.messageBytes = messageBytes;
    type = readShort();
    flags = readShort();
    channelId = readInt();
    if ((flags & 0x1) == 0x1) {
      int bytesToSkip = readInt();
      // A zero or negative length skips nothing.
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
    // Tests flag bit 0x4000, the same bit that VpkMsgSendOnCnl sets.
    if ((flags & 0x4000) == 0) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * 获取通道id
   * @return int 通道id
   */
  public int getChannelId() {
    return channelId;
  }

  /**
   * 复制一个从头读起的消息读者
   * @return Object 新的消息读者
   */
  public Object clone() {
    try {
      // The copy is rebuilt from the stored bytes, so it starts right after the header, not where
      // this reader stands.
      return new VpkMsgIn(messageBytes);
    } catch (IOException e) {
      // the header was read once already
      throw new IllegalStateException(e);
    }
  }
}
