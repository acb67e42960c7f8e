/*
 * Abstract base for RTP packet sources. Subclasses build packets into the shared packet field,
 * keep sent counts in stats and expose them through the statistics methods, while the constants
 * bound sequence and timestamp wraparound.
 */
package com.pelrara.sametime.streamedmedia.recorder;

import com.pelrara.sametime.streamedmedia.StreamedMediaException;
import com.pelrara.sametime.streamedmedia.RtpStatistics;
import com.pelrara.sametime.streamedmedia.RtpPacket;

import java.io.FileOutputStream;

/**************************************************************************
* COMPONENT: RtpPacketizer();
* DESCRIPTION: This module is responsible for creating RTP packets
*              containing the compressed data.
**************************************************************************/
public abstract class RtpPacketizer
{
  protected RtpPacket packet;
  protected long timestampOffset;
  protected long timeBase;
  protected long lastTimestamp;
  /**
   * TWO_TO_32 is 4294967296 and TWO_TO_16 is 65536, the first values past the 32-bit timestamp and
   * 16-bit sequence ranges.
   */
  public static final long TWO_TO_32 = ( long )Math.pow( 2.0, 32.0 );
  public static final int TWO_TO_16 = ( int )Math.pow( 2.0, 16.0 );

  /**
   * Size of the fixed RTP header without CSRC entries.
   */
  public static final int RTP_HEADER_SIZE = 12;
  protected RtpStatistics stats;
  protected FileOutputStream dumpStream;

  public abstract void reset();

  public abstract RtpStatistics getStatistics();

  public abstract RtpStatistics getFinalStatistics();

  public abstract RtpStatistics getTimedStatistics();

  public abstract RtpPacket readPacket() throws StreamedMediaException;

  public abstract RtpPacket readPacket(
    boolean blocking ) throws StreamedMediaException;
}
