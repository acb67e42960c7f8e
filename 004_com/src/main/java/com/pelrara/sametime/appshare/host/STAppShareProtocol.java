/*
 * Declares the operations of a host-side application-sharing transport. These cover adding and
 * removing STAppShareProtocolListener instances, initialize and shutdown, taking and releasing the
 * host role, and announcing host presence or absence. They also cover creating and deleting pool
 * channels and admitting, expelling or syncing users in them. Finally, they send flow tests,
 * window data, mouse data and drive information. It also fixes the byte values for message types,
 * the two drive values, and the major and minor protocol version. No behaviour is defined here, so
 * every rule about call order lives in the implementations.
 */
package com.pelrara.sametime.appshare.host;

import com.pelrara.sametime.appshare.host.event.STAppShareProtocolListener;

public abstract interface STAppShareProtocol
{
  public static final byte REMOTE_CONTROL_EVENT = 2;
  public static final byte ANNOUNCE_VIEWER_PRESENCE = 4;
  public static final byte ANNOUNCE_HOST_PRESENCE = 5;
  public static final byte ANNOUNCE_HOST_ABSENCE = 6;
  public static final byte PERMISSION_SET = 7;
  public static final byte POOL_JOINED_INDICATION = 9;
  public static final byte PARTICIPANTS_FROM_HOST = 13;
  public static final byte ABORT_RETRAIN_PACKET = 14;
  public static final byte DATA_SYNC_SIGNAL = 15;
  public static final byte STARTUP_SIGNAL = 16;
  public static final byte FLOW_TEST = 17;
  public static final byte CURSOR_POINTS = 19;
  public static final byte WINDOW_MINIMIZED = 20;
  public static final byte TXHOST_PAUSE = 21;
  /**
   * CURSOR_POINTS2 sits outside the 2 to 21 run used by the other message types, so a range check
   * over those values would not include it.
   */
  public static final byte CURSOR_POINTS2 = 51;
  /**
   * ALLOW_DRIVE has the same value, 2, as REMOTE_CONTROL_EVENT. Drive values and message-type
   * bytes can only be told apart by where they appear, never by value alone.
   */
  public static final byte ALLOW_DRIVE = 2;
  public static final byte DISALLOW_DRIVE = 0;
  public static final byte MAJOR_VERSION = 2;
  public static final byte MINOR_VERSION = 1;
  
  public abstract void addListener(STAppShareProtocolListener paramSTAppShareProtocolListener);
  
  public abstract void initialize();
  
  public abstract void shutdown();
  
  public abstract void removeListener(STAppShareProtocolListener paramSTAppShareProtocolListener);
  
  public abstract int getLocalUserID();
  
  public abstract boolean isHostPresent();
  
  /**
   * Unlike releaseHost, this returns a boolean, so the caller can tell whether the host role was
   * taken.
   */
  public abstract boolean becomeHost();
  
  public abstract void releaseHost();
  
  public abstract void announceHostPresence();
  
  public abstract void announceHostAbsence();
  
  public abstract int createPoolChannel();
  
  public abstract void deletePoolChannel(int paramInt);
  
  public abstract void expelUserFromPool(int paramInt1, int paramInt2);
  
  public abstract void admitUserToPool(int paramInt1, int paramInt2);
  
  public abstract void syncUserToPool(int paramInt1, int paramInt2, int paramInt3);
  
  public abstract void sendFlowTest(int paramInt1, long paramLong, int paramInt2, int paramInt3);
  
  public abstract void transmitWindowData(int paramInt1, short paramShort, byte[] paramArrayOfByte, int paramInt2);
  
  public abstract void transmitMouseData(int paramInt, byte paramByte, short paramShort1, short paramShort2, byte[] paramArrayOfByte);
  
  public abstract void sendDriveInfo(boolean paramBoolean, int paramInt1, int paramInt2, int paramInt3, int paramInt4);
}
