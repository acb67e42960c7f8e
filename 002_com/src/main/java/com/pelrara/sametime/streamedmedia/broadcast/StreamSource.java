package com.pelrara.sametime.streamedmedia.broadcast;

import com.pelrara.sametime.streamedmedia.PlayerSinkListener;

/**
 * Base holder for a primary and a secondary source. Both start null and close() does nothing here,
 * so a subclass must fill and release them.
 */
public class StreamSource {
  protected PlayerSinkListener secondarySource;
  protected PlayerSinkListener primarySource = null;

// method closing all the STStreamSource objects held
  public void close() {
  }

// a getter method for the secondary source
  public PlayerSinkListener getSink() {
    // getSink returns the secondary source and getOldSink the primary; callers must keep that
    // pairing.
    return secondarySource;
  }

// a getter method for the primary source
  public PlayerSinkListener getOldSink() {
    return primarySource;
  }

  public StreamSource () {
                  secondarySource = null;
  }
}
