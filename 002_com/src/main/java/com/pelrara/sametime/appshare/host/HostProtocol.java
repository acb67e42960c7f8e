/*
 * Contract for a host-side connection that registers FrameSink listeners and sends commands, data,
 * input events and window state, along with the command byte codes. Several codes share a value:
 * CMD_START and CMD_STOP are both 0, and CMD_SESSION_OPEN, CMD_SESSION_CLOSE and CMD_ALLOW are all
 * 2.
 */
package com.pelrara.sametime.appshare.host;

import com.pelrara.sametime.appshare.host.stream.FrameSink;

public interface HostProtocol
{
  /**
   * Interface fields are implicitly public static final. As bytes, the codes must stay within -128
   * to 127, and codes of equal value cannot appear as separate case labels in one switch.
   */
  byte CMD_START        = 0;
  byte CMD_SESSION_OPEN = 2;
  byte CMD_STOP         = 0;
  byte CMD_SESSION_CLOSE = 2;
  byte CMD_MOUSE_EVENT  = 51;
  byte CMD_KEY_EVENT    = 21;

  byte CMD_WINDOW_SIZE   = 20;
  byte CMD_WINDOW_UPDATE = 19;
  byte CMD_CONTROL       = 17;
  byte CMD_PERMISSION    = 16;
  byte CMD_LOCALE        = 15;
  byte CMD_FRAME         = 14;
  byte CMD_FLOW          = 13;
  byte CMD_SHARE         = 9;
  byte CMD_ATTACH        = 7;
  byte CMD_POSITION      = 6;
  byte CMD_VISIBLE       = 5;
  byte CMD_DETACH        = 4;
  byte CMD_ALLOW         = 2;

  public void registerListener(FrameSink sink);
  public void unregisterListener(FrameSink sink);
  
  public void close();
  public void reset();

  public int getState();
  public boolean isConnected();
  public boolean isReady();

  public void flush();

  public void stop();
  public void start();
  public int getResult();
  public void sendCode(int code);
  public void setOption(int flags, int value);

  public void sendPair(int value, int code);
  public void sendCommand(int session, int command, int value);
  public void sendLongData(int session, long checksum, int offset, int value);
  public void sendData(int session, short type, byte[] data, int offset);

  public void sendInput(int window, byte kind, short key, short state, byte[] data);  
  public void sendWindowState(boolean enabled, int window, int origin, int data, int maxsize);

}
