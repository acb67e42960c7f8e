/*
 * Signals an RTSP start or header line that RtspMessage cannot parse.
 */
package com.pelrara.sametime.streamedmedia.broadcast;

public class TextMessageException extends Exception {

  public TextMessageException() {
    super();
  }
  public TextMessageException(String why) {
    super(why);
  }
}
