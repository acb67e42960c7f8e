/*
 * Pairs a short type code with a raw payload and writes them into a VpMessage, payload first and
 * type after. Subclasses override writeTo to write a transformed payload in the same order.
 */
package com.pelrara.sametime.community.kernel;

import java.io.IOException;

public class BaseMessage {
  public synchronized short getType() {
    return type;
  }

  public void writeTo(VpMessage msg) throws IOException {
    msg.writeBytes(payload);
    msg.writeShort(type);
  }

  public synchronized byte[] getPayload() {
    return payload;
  }

  /**
   * 构造 VP基础消息 BaseMessage 数据
   * @param type - short 类型
   * @param payload - byte[] 净负荷数据
   */
  public BaseMessage(short type, byte[] payload) {
    this.type = type;
    // The array is kept by reference, so later changes made by the caller show through getPayload.
    this.payload = payload;
  }

  /**
   * 净负荷
   */
  private byte[] payload = null;
  /**
   * 类型
   */
  private short type;

  public final static short TYPE_0 = 0x0;
  public final static short TYPE_1 = 0x1;
  public final static short TYPE_2 = 0x2;
  public final static short TYPE_4 = 0x4;
  public final static short TYPE_5 = 0x5;
  public final static short TYPE_3 = 0x3;
}
