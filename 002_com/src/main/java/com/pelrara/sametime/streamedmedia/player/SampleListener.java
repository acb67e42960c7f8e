/*
 * Callback receiving a timestamp and a size for each reported sample.
 */
package com.pelrara.sametime.streamedmedia.player;

public interface SampleListener {
  public void onSample(Long timestamp, int size);
}
