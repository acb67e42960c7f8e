package com.pelrara.sametime.community.kernel;

/**
 * VP 消息类型
 * @class  VpMessageType
 * @brief  VP 消息类型
 */
public class VpMessageType {
  /**
   * 最大类型
   */
  public static final short MAX_TYPE = 49;
  /**
   * 类型0
   */
  public static final short TYPE_ZERO = 0;
  /**
   * 类型31
   */
  public static final short TYPE_31 = 31;
  /**
   * 类型30
   */
  public static final short TYPE_30 = 30;
  /**
   * 类型26
   */
  public static final short TYPE_26 = 26;
  /**
   * 类型25
   */
  public static final short TYPE_25 = 25;
  /**
   * 类型24
   */
  public static final short TYPE_24 = 24;
  /**
   * 类型22
   */
  public static final short TYPE_22 = 22;
  /**
   * 类型17
   */
  public static final short TYPE_17 = 17;
  /**
   * 类型12
   */
  public static final short TYPE_12 = 12;
  /**
   * 类型11
   */
  public static final short TYPE_11 = 11;
  /**
   * 类型10
   */
  public static final short TYPE_10 = 10;
  /**
   * 类型9
   */
  public static final short TYPE_9 = 9;
  /**
   * 类型8
   */
  public static final short TYPE_8 = 8;
  /**
   *  类型7
   */
  public static final short TYPE_7 = 7;
  /**
   * 类型6
   */
  public static final short TYPE_6 = 6;
  /**
   * 类型4
   */
  public static final short TYPE_4 = 4;
  /**
   * 类型3
   */
  public static final short TYPE_3 = 3;
  /**
   * 类型2
   */
  public static final short TYPE_2 = 2;
  /**
   * 类型-32767
   */
  public static final short NEG_TYPE_32767 = -32767;
  /**
   * 类型1
   */
  public static final short TYPE_1 = 1;
  /**
   * 类型-32768
   */
  public static final short NEG_TYPE_32768 = -32768;
  /**
   * 类型0
   */
  public static final short ZERO_TYPE_ALT = 0x0;
  /**
   * 类型-32768
   */
  public static final short NEG_TYPE_32768_ALT = -32768;
}
