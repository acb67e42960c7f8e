package com.pelrara.sametime.appshare;

/**
 * Contains information about a monitor attached to your computer.
 */
public final class MonitorInfo {
  /**
   * All fields are public and mutable; the no-arg constructor leaves them 0, null and false.
   */
  public int handle;
  public String name;
  public int left, top, right, bottom;
  public boolean isPrimaryMonitor;

  public MonitorInfo() {}

  /**
     * Stores information about a monitor.
     *
     * @param handle Handle to the monitor
     * @param name Name of the monitor
     * @param left Left pixel coordinate of the monitor
     * @param top Top pixel coordinate of the monitor
     * @param right Right pixel coordinate of the monitor
     * @param bottom Bottom pixel coordinate of the monitor
     * @param isPrimaryMonitor If the value is true, this is the primary monitor.
     */
  public MonitorInfo(int handle,
                     String name,
                     int left,
                     int top,
                     int right,
                     int bottom,
                     boolean isPrimaryMonitor) {

    this.handle = handle;
    this.name = name;
    this.left = left;
    this.top = top;
    this.right = right;
    this.bottom = bottom;
    this.isPrimaryMonitor = isPrimaryMonitor;
  }
}
