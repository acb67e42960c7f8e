package com.pelrara.sametime.streamedmedia.player;

import com.pelrara.sametime.streamedmedia.event.AudioControllerEvent;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Description:<br>
 * Implements an InputStream and manages the state of a ring buffer.
 * The ring buffer has a fixed size, set at construction time.<br>
 * As expected an InputStream is read from, and when the buffer
 * is read past the end it will wrap back to the beginning.
 * Further methods are available to write directly into the buffer
 * at a given sample position.<br>
 * The size should be a multiple of the media frame size and be
 * large enough to accomodate expected skews in the playback relative to
 * the sourcing entity.<br>
 * The buffer serves as a conduit for audio data - reads through the
 * InputStream interface return the samples encoded as 8 bit data.<br>
 */
public class AudioRingBuffer extends InputStream
{

  // This buffer must be big enough to hold more than one
  // standard audio block that may cross a wrap:
  private static final int MIN_SCRATCH = 250 * 8;

  // The width of the peak reporting VU meter
  private static final int PEAK_WINDOW = 3;

  // The underlying ring buffer:
  private int[]              ringBuffer = null;

  // Maintained for efficiency, these are produced very often
  private int[]              zeroBlock = null;
  /**
   * At least MIN_SCRATCH long and at least the ring size; read(byte[],...) takes at most one
   * ring length at a time.
   */
  private short[]            readScratch = null;
  private MuLawCodec         linearCodec = null;

  // Used to support VU meter (sort of):
  private long[]             peakWindow = null;
  private int                peakIndex = 0;

  // Used to access the ring:
  private long               readPosition = 0;
  private long               lastReadTime = 0;
  private boolean            paused;
  /**
   * Highest position reported so far; getPlayedPosition never returns less.
   */
  private long               maxPosition = 0;

  // Scale applied to the peak level reported for the VU meter
  private long               volumeShift = 0;

  // This is used to set the overall volume from the controls
  private double             gain = 1;
  private Vector             gainListeners = null;

  /**
   * Leaves the `paused` mode
   */
  public void resume(boolean reset)
  {
    paused = false;
  }

  /**
   * Implements an efficient`paused` mode
   */
  public void pause()
  {
    paused = true;
  }

  /**
   * Implements an efficient flush of the buffer
   */
  public synchronized void reset()
  {
    int index;
    int range = ringBuffer.length;

    for (index = 0; index < range; index++)
    {
      ringBuffer[index] = 0;
    }

    paused = false;
    // Positions restart at zero, so the first later read starts at ring index 0.
    maxPosition = readPosition = 0;
    lastReadTime = 0;
  }

  /**
   * Internal mixing function. This function adds the
   * incoming samples to the ring buffer
   */
  private void store(short[] samples, int off, int ringStart, int length)
  {
    int loop;
    for (loop = 0; loop < length; loop++)
    {
      // Samples are added, not replaced, so overlapping streams mix; int cells give room above the
      // 16 bit range until drain clamps the result.
      ringBuffer[ringStart + loop] += samples[off + loop];
    }
  }

  /**
   * Used to combine a block of 16 bit samples into the ring buffer
   * at the given start position
   */
  public synchronized void mixIn(long nextTime, short[] samples, int off,
      int length)
  {

    int ringStart = 0;
    int insertPlaces = 0;

    // Only the last ring length of samples can be held in the ring
    if (length > ringBuffer.length)
    {
      int skip = length - ringBuffer.length;
      nextTime += skip;
      off += skip;
      length = ringBuffer.length;
    }

    // Absolute sample time maps to the ring by modulo; nextTime is taken to be non-negative.
    ringStart = (int) (nextTime % (long) ringBuffer.length);

    // manage the case where indices wrap:
    // place `insertPlaces` samples before the wrap point, follow these up with
    // the remaining `length-insertPlaces` samples at the 0 location:
    insertPlaces = ringBuffer.length - ringStart;
    if (insertPlaces >= length)
    {
      // We can put all the samples here without wrapping:
      store(samples, off, ringStart, length);
    }
    else
    {
      // Put the first `insertPlaces` before the wrap
      store(samples, off, ringStart, insertPlaces);

      // Put the remaining samples from the beginning of the ring
      store(samples, off + insertPlaces, 0, length - insertPlaces);
    }
  }

  /**
   * Internal copy function. This function replaces the ring buffer
   * contents with the incoming samples
   */
  private void overwrite(short[] samples, int off, int ringStart, int length)
  {
    int loop;
    for (loop = 0; loop < length; loop++)
    {
      ringBuffer[ringStart + loop] = samples[off + loop];
    }
  }

  /**
   * Used to write a block of 16 bit samples over the ring buffer
   * contents at the given start position
   */
  public synchronized void writeAt(long nextTime, short[] samples, int off,
      int length)
  {

    int ringStart = 0;
    int insertPlaces = 0;

    // Only the last ring length of samples can be held in the ring
    if (length > ringBuffer.length)
    {
      int skip = length - ringBuffer.length;
      nextTime += skip;
      off += skip;
      length = ringBuffer.length;
    }

    ringStart = (int) (nextTime % (long) ringBuffer.length);

    insertPlaces = ringBuffer.length - ringStart;
    if (insertPlaces >= length)
    {
      overwrite(samples, off, ringStart, length);
    }
    else
    {
      overwrite(samples, off, ringStart, insertPlaces);
      overwrite(samples, off + insertPlaces, 0, length - insertPlaces);
    }
  }

  /**
   * Copies samples out of the ring, applies the gain and clears
   * the copied part of the ring
   */
  private void drain(int ringStart, short[] samples, int off, int length)
  {

    int loop = 0;
    double actual = 0;

    // Copy back the read data, multiply by gain to
    // change the global volume
    for (loop = 0; loop < length; loop++)
    {
      actual = (double) (ringBuffer[ringStart + loop]);
      // Clamping comes after the gain, so mixed and amplified samples saturate instead of wrapping
      // when cast to short.
      if (gain != 1)
      {
        actual *= gain;
      }
      if (actual > (double) Short.MAX_VALUE)
      {
        // Clamp to the 16 bit range
        actual = (double) Short.MAX_VALUE;
      }
      else if (actual < (double) Short.MIN_VALUE)
      {
        // Clamp to the 16 bit range
        actual = (double) Short.MIN_VALUE;
      }
      samples[off + loop] = (short) actual;
    }

    // Put back a nice clean block of samples:
    System.arraycopy(zeroBlock, 0, ringBuffer, ringStart, length);
  }

  /**
   * Stores the peak absolute sample value of the block for the VU meter
   */
  private void recordPeak(short[] samples, int off, int length)
  {

    int loop;
    long peakLevel = 0;
    for (loop = 0; loop < length; loop++)
    {
      long value = samples[loop + off];

      if (value < 0)
      {
        value = -value;
      }
      if (peakLevel < value)
      {
        peakLevel = value;
      }
    }

    // Keeps the peaks of the last three blocks read; getPeakLevel takes the largest.
    peakWindow[peakIndex++] = peakLevel;

    if (peakIndex == PEAK_WINDOW)
    {
      peakIndex = 0;
    }
  }

  //
  // The following allow reading and writing of the ring-buffer:
  //

  /**
   * Implements InputStream
   */
  public int read()
  {

    byte temp_buff[] = new byte[1];

    read(temp_buff, 0, 1);
    // The byte is returned unsigned, in the range 0..255.
    return (temp_buff[0] & 0xFF);
  }

  /**
   * Used to read the next block of samples from the buffer starting from
   * the current readPosition
   */
  public synchronized int readSamples(short[] samples, int off, int length)
  {

    int ringStart = 0;
    int extractPlaces = 0;
    int loop = 0;

    // If we are in a paused state a read will
    // result in a block of silence
    if (true == paused)
    {
      // While paused the position does not advance and the ring is left as it is.
      for (loop = 0; loop < length; loop++)
      {
        samples[loop + off] = 0;
      }
    }
    else
    {
      // store the time that the most recent data was taken from the ringbuffer
      lastReadTime = System.currentTimeMillis();

      // At most one ring length can be taken in one read
      if (length > ringBuffer.length)
      {
        length = ringBuffer.length;
      }

      // Wrap to the beginning of the ring:
      ringStart = (int) (readPosition % (long) ringBuffer.length);

      // If the current sample point is at the end then wrap around
      // to the beginning:
      extractPlaces = ringBuffer.length - ringStart;
      if (extractPlaces >= length)
      {
        // No wraps required, just copy the values from the ring
        drain(ringStart, samples, off, length);
      }
      else
      {
        // Take `extractPlaces` samples from before the wrap point
        drain(ringStart, samples, off, extractPlaces);

        // and the remaining `length-extractPlaces` samples from the
        // beginning of the ring
        drain(0, samples, off + extractPlaces, length - extractPlaces);
      }
      recordPeak(samples, off, length);
      // The position is in samples; reads assume one sample per output byte, matching the 8 per ms
      // clock.
      readPosition += length;
    }
    return (length);
  }

  /**
   * Used to read the next block of samples from the buffer starting from
   * the current readPosition. The samples are encoded to 8 bit
   */
  public synchronized int read(byte[] bData, int off, int length)
  {

    int ringStart = 0;
    int extractPlaces = 0;
    int loop = 0;

    // A paused buffer reads as silence
    if (true == paused)
    {
      for (loop = 0; loop < length; loop++)
      {
        bData[loop + off] = 0;
      }
    }
    else
    {
      // store the time that the most recent data was taken from the ringbuffer
      lastReadTime = System.currentTimeMillis();

      // At most one ring length can be taken in one read
      if (length > ringBuffer.length)
      {
        length = ringBuffer.length;
      }

      // Wrap to the beginning of the ring:
      ringStart = (int) (readPosition % (long) ringBuffer.length);

      // If the current sample point is at the end then wrap around
      // to the beginning:
      extractPlaces = ringBuffer.length - ringStart;
      if (extractPlaces >= length)
      {
        // No wraps required, just copy the values from the ring
        drain(ringStart, readScratch, 0, length);
      }
      else
      {
        // Take `extractPlaces` samples from before the wrap point
        drain(ringStart, readScratch, 0, extractPlaces);

        // and the remaining `length-extractPlaces` samples from the
        // beginning of the ring
        drain(0, readScratch, extractPlaces, length - extractPlaces);
      }
      recordPeak(readScratch, 0, length);
      linearCodec.encode(readScratch, 0, bData, off, length);
      readPosition += length;
    }

    return (length);
  }

  /**
   * Returns the played position, estimated from the time since the last read;
   * it never goes backwards
   */
  public synchronized long getPlayedPosition()
  {
    long result = 0;
    long diff = 0;

    if (lastReadTime != 0)
    {
      diff = System.currentTimeMillis() - lastReadTime;
      // Estimates progress between reads at 8 samples per ms, for example 25 ms since the last
      // read adds 200.
      result = (diff * 8);
    }
    result += readPosition;
    if (result > maxPosition)
    {
      maxPosition = result;
    }

    // Returning the maximum hides any backward step when a read lands below the earlier estimate.
    return (maxPosition);
  }

  /**
   * Returns the recent peak level scaled by the volume shift
   */
  public synchronized int getPeakLevel()
  {
    int loop;
    long check = 0;

    for (loop = 0; loop < PEAK_WINDOW; loop++)
    {
      if (check < peakWindow[loop])
      {
        check = peakWindow[loop];
      }
    }
    // A level at full scale (32767) times volumeShift, shifted right by 15, comes out at about
    // volumeShift.
    check *= volumeShift;
    check >>= 15;
    return ((int) check);
  }

  /**
   * Sets the scale applied to the reported peak level
   */
  public synchronized void setVolumeShift(int shiftAmount)
  {
    volumeShift = shiftAmount;
  }

  /**
   * Allows the volume to be set by a volume control, this
   * method actually implements the scaling of the output
   * samples
   */
  public synchronized void setGain(double multiplyBy)
  {
    Vector listenersClone = null;
    MediaListener listener = null;
    gain = multiplyBy;

    synchronized(gainListeners)
    {
      listenersClone = (Vector)gainListeners.clone();
    }   
    
    for(Enumeration e = listenersClone.elements(); e.hasMoreElements();)
    {
      listener = (MediaListener)e.nextElement();
      AudioControllerEvent evt = new AudioControllerEvent(1, listener);
      // Listeners receive half of the stored gain.
      evt.setGain(gain / 2);
      listener.handleEvent(evt);
    }
  }

  /**
   * Registers a listener that is told about gain changes
   */
  public void addGainListener(MediaListener mediaListener)
  {
    gainListeners.addElement(mediaListener);
  }

  public void removeGainListener(MediaListener mediaListener)
  {
    gainListeners.removeElement(mediaListener);
  }

  /**
   * Constructor
   */
  public AudioRingBuffer(int size)
  {
    super();

    gainListeners = new Vector();
    ringBuffer = new int[size];
    // Both scratch arrays are at least MIN_SCRATCH long, so a small ring still reads standard
    // blocks.
    zeroBlock = new int[Math.max(MIN_SCRATCH, size)];
    readScratch = new short[Math.max(MIN_SCRATCH, size)];
    linearCodec = new MuLawCodec();
    peakWindow = new long[PEAK_WINDOW];
  }
}
