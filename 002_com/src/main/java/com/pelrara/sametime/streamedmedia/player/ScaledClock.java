/*
 * Returns wall-clock milliseconds times a fixed scale; the no-argument constructor leaves scale 0,
 * so the result is 0.
 */
package com.pelrara.sametime.streamedmedia.player;

public class ScaledClock {
  private long scale = 0;

  public long getScaledTime() {
    return (System.currentTimeMillis() * scale);
  }

  public ScaledClock() {
  }

  public ScaledClock(long scale) {
    this.scale = scale;
  }
}
