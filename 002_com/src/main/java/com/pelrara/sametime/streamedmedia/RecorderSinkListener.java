/*
 * Receives a byte array plus a length; handling may throw IOException.
 */
package com.pelrara.sametime.streamedmedia;

import java.io.IOException;

public interface RecorderSinkListener
{
  public void onData(byte[] data, int length) throws IOException;
}
