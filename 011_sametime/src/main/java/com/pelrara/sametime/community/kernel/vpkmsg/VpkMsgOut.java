package com.pelrara.sametime.community.kernel.vpkmsg;

import com.pelrara.sametime.community.kernel.VpMessageType;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;

/**
 * VpkMsgOut 封装一个VP消息
 * @brief VpkMsgOut 封装一个VP消息
 */
public class VpkMsgOut extends NdrOutputStream {
  /**
   * 获取类型
   * @return short 类型
   */
  public short getFlags() {
    return type;
  }

  void checkType(short type) throws IndexOutOfBoundsException {
    // Only types 0 to MAX_TYPE pass. Any other type throws before anything is written.
    if (type >= 0 && type <= VpMessageType.MAX_TYPE) {
      return;
    } else {
      throw (new IndexOutOfBoundsException(
          "invalid VP message type = " + type));
    }
  }

  /**
   * 包类型
   */
  protected short type = VpMessageType.TYPE_ZERO;
  /**
   * flags 标志
   */
  protected short flags = 0;
  /**
   * sequence  序号
   */
  protected int sequence = 0;

  VpkMsgOut(short type, int sequence, short flags)
      throws IOException, IndexOutOfBoundsException {
    this.type = type;
    checkType(this.type);
    // Header: type (short), flags (short), sequence (int), the same layout that VpkMsgIn reads.
    this.writeShort(this.type);
    this.writeShort(flags);
    this.writeInt(sequence);
    this.sequence = sequence;
  }

  VpkMsgOut(short type, int sequence)
      throws IOException, IndexOutOfBoundsException {
    this.type = type;
    checkType(this.type);
    this.writeShort(this.type);
    // Without explicit flags, the flag word is 0.
    this.writeShort((short) 0);
    this.writeInt(sequence);
    this.sequence = sequence;
  }

  /**
   * 获取序号
   * @return int 序号
   */
  public int getSequence() {
    return sequence;
  }
}
