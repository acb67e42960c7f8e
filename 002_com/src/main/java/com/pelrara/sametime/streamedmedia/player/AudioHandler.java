package com.pelrara.sametime.streamedmedia.player;

import com.pelrara.sametime.diagnostics.Diagnostic;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Handles incoming audio for one stream and places it in the audio stream
 */
public class AudioHandler
{

  private static Diagnostic log = Diagnostic.getDiagnostic(AudioHandler.class
                                    .getName());

  private Hashtable renderers = new Hashtable();

  // The following are used for writing into the output audio buffer
  // (audioStream). We need to keep track of the destination sample
  // time in the output stream and manage this stream so that
  // out-of-order data and packet loss can be accommodated:
  private AudioRingBuffer audioStream = null;
  /**
   * Lower bound for preRoll; shrinkPreRoll never steps below it, and listeners are told how far
   * preRoll is above it.
   */
  private long minPreRoll = 0; // in samples (8 per ms)
  private long preRoll = 0; // in samples (8 per ms)
  private int renderIndex = 0;
  private Long uniqueKey = null;
  private Vector preRollListeners = null;

  private static final long ADJUST_INTERVAL_MS = 30 * 1000;
  /**
   * 5 seconds at 8 samples per ms gives 40000 samples.
   */
  private static final long MAX_PRE_ROLL = 5 * 8 * 1000;
  /**
   * 200 samples is 25 ms at 8 samples per ms.
   */
  private static final long PRE_ROLL_STEP = 200;

  private static final int RESYNC_THRESHOLD = 10;

  private long bufferLimit = 0;
  /**
   * 250 ms at 8 samples per ms gives 2000 samples of headroom above preRoll before a block counts
   * as too far ahead.
   */
  private static final int MIN_FREE_SAMPLES = 250 * 8;
  private static final int MIN_BLOCKS = 3;

  /**
   * Despite the suffix, these are in samples: plus or minus 80000 samples, about 10 seconds at 8
   * per ms.
   */
  private static final long MAX_SKEW_MS = 10 * 8 * 1000;
  private static final long MIN_SKEW_MS = -10 * 8 * 1000;

  // Parameters of the window that tracks the write delays
  private static final int JITTER_STEP = 200;
  private static final long JITTER_WINDOW_MS = 5 * 1000;
  private TimeWindow jitter = null;
  private int warmupCount = 0;
  /**
   * The first 10 blocks are dropped, and the 11th sets timeOffset, so playback waits for the
   * stream to settle.
   */
  private static final int WARMUP_BLOCKS = 10;

  private long timeOffset = 0;
  private long nextSampleTime = 0;
  private long lastPreRollAdjust = 0;
  private long discardWarnUntil = 0;
  private long lastWriteTime = 0;

  private void shrinkPreRoll(long writeTimeMs)
  {

    // preRoll never drops below its starting value.
    if (preRoll <= minPreRoll)
    {
      return;
    }

    // Shrink only after enough samples and when even the smallest recent delay exceeds 400 samples
    // (50 ms), that is two pre-roll steps of slack.
    if (jitter.size() >= RESYNC_THRESHOLD && jitter.getMinValue() > 400)
    {
      // At most one step down per 30 seconds; growPreRoll also resets this timer, so a shrink
      // cannot follow a grow within that time.
      if (writeTimeMs > lastPreRollAdjust + ADJUST_INTERVAL_MS)
      {
        // Minimum delay is well above a pre-roll step so try reducing the pre_roll
        preRoll -= PRE_ROLL_STEP;
        bufferLimit -= PRE_ROLL_STEP;
        // Moving preRoll without realigning would leave timeOffset pointing at the old target
        // delay.
        alignClock(false, 0);
        log.trace("AudioHandler: decreasing pre-roll for "
                   + uniqueKey.longValue() + " to " + preRoll / 8 + " ms");
        Enumeration iter = preRollListeners.elements();
        while (iter.hasMoreElements())
        {
          SampleListener l = (SampleListener) iter.nextElement();
          l.onSample(uniqueKey, (int) ((preRoll - minPreRoll) / 8));
        }
        lastPreRollAdjust = writeTimeMs;
      }
    }
  }

  private void growPreRoll(long writeTimeMs)
  {

    // Kept so listeners and the log are told once per call, not once per step.
    long oldPreRoll = preRoll;

    // Step the pre-roll up while the recent blocks keep arriving late
    while (preRoll < MAX_PRE_ROLL && jitter.getLateCount() >= MIN_BLOCKS
        && jitter.getLateAmount() >= MIN_FREE_SAMPLES)
    {
      // bufferLimit moves with preRoll so it stays MIN_FREE_SAMPLES above it.
      preRoll += PRE_ROLL_STEP;
      bufferLimit += PRE_ROLL_STEP;
      alignClock(false, 0);
    }

    if (preRoll != oldPreRoll)
    {
      log.trace("AudioHandler: increasing pre-roll for "
                 + uniqueKey.longValue() + " to " + preRoll / 8 + " ms");
      Enumeration iter = preRollListeners.elements();
      while (iter.hasMoreElements())
      {
        SampleListener l = (SampleListener) iter.nextElement();
        l.onSample(uniqueKey, (int) ((preRoll - minPreRoll) / 8));
      }
      lastPreRollAdjust = writeTimeMs;
    }
  }

  private void alignClock(boolean canClip, long writeSampleTime)
  {

    // Shifts the clock so that the largest delay in the window lands on preRoll; a negative shift
    // moves blocks earlier.
    long desiredShift = preRoll - jitter.getMaxValue();

    if (canClip && (desiredShift < 0))
    {
      // We are inserting a new block into the buffer and where
      // it overlaps existing data we will corrupt this...
      long admissableClip = writeSampleTime - nextSampleTime;
      // No gap, or an overlap, means no shift at all.
      if (admissableClip <= 0)
      {
        return;
      }
      if (-desiredShift > admissableClip)
      {
        desiredShift = -admissableClip;
      }
    }

    if (desiredShift != 0)
    {
      timeOffset += desiredShift;
      jitter.shift(desiredShift);
    }
  }

  public synchronized void write(boolean isFirstBlock, Long uniqueKey,
      int seqNum, long timeRef, short[] samples, int off, int length)
  {

    long cursorTime = 0;
    long writeSampleTime = 0;
    long writeDelay = 0;
    int clipped = 0;
    int valid = 0;
    long writeTimeMs = System.currentTimeMillis();

    lastWriteTime = writeTimeMs;

    // Read before warmup so the offset set from it matches the current play position.
    cursorTime = audioStream.getPlayedPosition();

    // Allow a few packets to set an innitial point in the stream
    if (warmupCount <= WARMUP_BLOCKS)
    {
      warmupCount++;
      if (warmupCount <= WARMUP_BLOCKS)
      {
        return;
      }
      // Places this block preRoll samples after the current play position; later blocks keep the
      // same mapping from timeRef.
      timeOffset = (cursorTime + preRoll) - timeRef;
    }

    writeSampleTime = timeRef + timeOffset;
    writeDelay = writeSampleTime - cursorTime;

    // The delay is recorded before any correction, so the window sees the raw arrival delay.
    jitter.add(writeDelay, length, writeTimeMs);

    // If the delay is far out of range then resynchronise
    if (writeDelay < MIN_SKEW_MS || writeDelay > MAX_SKEW_MS)
    {
      // Restart the stream so that this packet is played
      // preRoll samples after the current play position
      timeOffset = (cursorTime + preRoll) - timeRef;
      // Old delays were measured against the discarded offset and would distort the window.
      jitter.clear();
      writeSampleTime = timeRef + timeOffset;
      writeDelay = writeSampleTime - cursorTime;
      jitter.add(writeDelay, length, writeTimeMs);
    }

    if (isFirstBlock)
    {
      // Gradually reduce the jitter buffer if possible
      alignClock(true, timeRef);
      shrinkPreRoll(writeTimeMs);
      writeSampleTime = timeRef + timeOffset;
      writeDelay = writeSampleTime - cursorTime;
    }

    // If the new sample time is outside the 0-> limit then
    // correct it
    clipped = 0;
    // Outside 0..bufferLimit the block is either already past the play position or more than
    // MIN_FREE_SAMPLES beyond preRoll.
    if (writeDelay < 0 || writeDelay > bufferLimit)
    {
      alignClock(false, 0);

      // since we have now synchronised, adjust this time again
      writeSampleTime = timeRef + timeOffset;
      writeDelay = writeSampleTime - cursorTime;

      if (writeDelay < 0)
      {
        // This block is still behind the play position, so
        // try increasing the preroll
        growPreRoll(writeTimeMs);
        // adjust this time again
        writeSampleTime = timeRef + timeOffset;
        writeDelay = writeSampleTime - cursorTime;
      }
    }

    if (writeDelay >= 0)
    {
      // Just write the entire block
      audioStream.mixIn(writeSampleTime, samples, off, length);
    }
    else
    {
      // Remove all but the valid ending of this block and check
      // that we don't write into the past
      valid = (int) (writeDelay) + length;

      if (valid < 0)
      {
        valid = 0;
      }

      clipped = length - valid;

      if (valid > 0)
      {
        // Just write the valid audio data
        audioStream.mixIn(writeSampleTime + clipped, samples, off
            + clipped, valid);
      }

      // Logs at most once every 5 seconds.
      if (writeTimeMs > discardWarnUntil)
      {
        // Timestamp in the past, so just discard it and log
        Date d = new Date();
        log
            .trace("AudioHandler: discarding expired data - "
                + d.toString());
        log.trace("  actual_delay = " + writeDelay
            + "  discarded samples = " + clipped);

        // avoid flooding the diags during wrapped times
        discardWarnUntil = writeTimeMs + 5000;
      }
    }

    // Stored in sender time, not ring time; alignClock compares it against timeRef.
    nextSampleTime = timeRef + length;
  }

  public long getLastWriteTime()
  {
    return lastWriteTime;
  }

  public AudioConverter getRenderer(byte payloadType)
  {
        AudioConverter rVal = null;
        // Payload types are boxed so they can serve as Hashtable keys; each stream has its own set
        // of converters.
        Byte pt = new Byte( payloadType );
        if( renderers.containsKey( pt ) )
            rVal = (AudioConverter) renderers.get( pt );

        return rVal;
  }

  public void setRenderer(byte payloadType, AudioConverter pRenderer)
  {
     Byte pt = new Byte( payloadType );
     renderers.put(pt, pRenderer );
   }

  public AudioHandler(AudioRingBuffer dataStream, long delay, int index,
      Long key, Vector listeners)
  {
    super();

    // Store the stream that the audio is going into :
    audioStream = dataStream;
    preRoll = delay;
    minPreRoll = delay;
    renderIndex = index;
    uniqueKey = key;
    preRollListeners = listeners;
    log.trace("AudioHandler: pre-roll for " + uniqueKey.longValue()
        + " is " + preRoll / 8 + " ms");
    // Allows blocks up to MIN_FREE_SAMPLES later than the target delay before write realigns.
    bufferLimit = preRoll + MIN_FREE_SAMPLES;
    jitter = new TimeWindow(JITTER_WINDOW_MS, JITTER_STEP);
  }
}
