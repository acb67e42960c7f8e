/*
 * Describes a window that can be offered for sharing, plus the int constants its share overloads
 * accept for priority, button placement and window type.
 */
package com.pelrara.sametime.appshare;

import com.pelrara.sametime.appshare.event.ShareWindowListener;

public interface ShareWindow extends Comparable {
  /**
   * Values for the priority argument of share.
   */
  int LOW_PRIORITY  = 0;
  int HIGH_PRIORITY = 1;
  /**
   * Values for the enumControlButtonPlacement argument of share.
   */
  int NO_CONTROL_BUTTONS       = 0;
  int FRAMED_CONTROL_BUTTONS   = 1;
  int EMBEDDED_CONTROL_BUTTONS = 2;

  /**
   * Values for the type argument of the longer share overloads.
   */
  int WINDOW_TYPE_SHARED_FRAME = 0;
  int WINDOW_TYPE_DESKTOP = 1;
  int WINDOW_TYPE_NORMAL = 2;

  void addShareWindowListener(ShareWindowListener listener);

  void removeShareWindowListener(ShareWindowListener listener);

  /**
   * Each later overload adds one argument to the one before it: properties, then type, then
   * targetDocking.
   */
  boolean share(int priority, int enumControlButtonPlacement, String htmlButtonBar, String icon, String window_Tooltip);

  boolean share(int priority, int enumControlButtonPlacement, String htmlButtonBar, String icon, String window_Tooltip, String properties);

  boolean share(int priority, int enumControlButtonPlacement, String htmlButtonBar, String icon, String window_Tooltip, String properties, int type);

  boolean share(int priority, int enumControlButtonPlacement, String htmlButtonBar, String icon, String window_Tooltip, String properties, int type, int targetDocking);

  boolean unShare();

  void allowRemoteControl(boolean isAllowed);

  String getName();

  int getType();

  int getHandle();

  byte[] getIcon();

  byte[] getIconMask();

  void highlightWindow();

  void unhighlightWindow();
}
