/*
 * Callbacks from RtspChannel's reader thread: frames, parsed messages, end of stream.
 */
package com.pelrara.sametime.streamedmedia.broadcast;

public interface RtspConnection {
  void onBinaryFrame(int channel,byte[] data);
  void onMessage(RtspMessage message);
  void onClosed();
}
