package com.pelrara.sametime.streamedmedia.player;

import com.pelrara.sametime.diagnostics.Diagnostic;
import com.pelrara.sametime.streamedmedia.event.AudioControllerEvent;
import com.pelrara.sametime.streamedmedia.event.MediaControllerEvent;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class AudioStreamRenderer extends StreamRenderer implements Runnable
{

  // This state is set at construction time:
  private MediaListener mediaListener = null;
  private Vector listeners = null;

  private AudioRingBuffer audioStream = null;
  private long preRollBytes = 0;

  private Hashtable renderers = new Hashtable();

  private int streamCounter = 0;

  private int volume = 0;
  private int vuInterval = 0;
  private boolean vuEnabled = true;

  // There is another level of hierarchy between the stream queue and
  // the input array to the CoDec - this is a basic decode block
  // that is used to accumulate the expanded data to this approximate
  // size. The data from the network is small. We just allocate a few
  // times the expected maximum and don't keep re-allocating the block:
  private short[] decodeBuffer = new short[250 * 8];

  private boolean running = false;
  private Thread vuThread = null;
  private boolean awaitingFirstData = true;

  // Payload types follow:

  /**
   * G.711 A-law
   */
  static final private byte PAYLOAD_TYPE_8 = 8;

  /**
   * G.723
   */
  static final private byte PAYLOAD_TYPE_4 = 4;

  /**
   * G.711 u-law
   */
  static final private byte PAYLOAD_TYPE_0 = 0;

  /**
   * Largest part of the pre_roll handled by the audio handlers - in ms
   */
  static final private int MAX_PRE_ROLL_MS = 2 * 1000;

  /**
   * Samples per ms
   */
  static final private int BITS_PER_MS = 8;

  /**
   * Pre_roll jump size - in ms
   */
  static final private int PRE_ROLL_STEP_MS = 200;

  /**
   * Initial pre_roll limit - in ms
   */
  static final private int MAX_INITIAL_PRE_ROLL_MS = 2 * 1000;

  //unique debug file name
  private static Diagnostic log = Diagnostic.getDiagnostic(AudioStreamRenderer.class.getName());

  /**
   * Constructor
   */
  public AudioStreamRenderer(MediaListener ml, Vector listeners)
  {
    super();
    mediaListener = ml;
    this.listeners = listeners;
    running = true;
    vuThread = new Thread(this);
    vuThread.setName("AudioStreamRenderer - VU Reporting and Handler Monitor");
    vuThread.start();
  }

  /**
   * Reports the VU level and drops handlers of idle streams
   */
  public void run()
  {
    AudioControllerEvent evt = new AudioControllerEvent(2, mediaListener);
    long lastTimeLeftData = 0;
    long now = 0;
    Enumeration iter = null;
    Object key = null;
    AudioHandler aH = null;
    long lastBlockTime = 0;

    try
    {
      while (running == true)
      {
        if (vuInterval != 0)
        {
          // vuInterval is in ms; when it is zero the loop still wakes every 100 ms for handler
          // checks.
          Thread.sleep(vuInterval);
        }
        else
        {
          Thread.sleep(100);
        }

        if (running == false)
        {
          return;
        }

        if (vuEnabled && volume != 0 && vuInterval != 0)
        {
          evt.setVUValue(audioStream.getPeakLevel());
          mediaListener.handleEvent(evt);
        }

        now = System.currentTimeMillis();
        // lastTimeLeftData starts at 0, so the first pass checks the handlers right away.
        if (now - lastTimeLeftData > 60 * 1000)
        {
          // Check the handlers once a minute
          lastTimeLeftData = now;
          iter = renderers.keys();
          while (iter.hasMoreElements())
          {
            // Check the time of the last block for each stream, if
            // it is greater than 20 mins then flush the renderer
            // working memory:
            key = iter.nextElement();
            aH = (AudioHandler) renderers.get(key);
            if (aH != null)
            {
              lastBlockTime = aH.getLastWriteTime();
              // The now > lastBlockTime test skips handlers whose last write is in the future
              // after a clock change.
              if (now > lastBlockTime
                  && now - lastBlockTime > 20 * 60 * 1000)
              {
                // Clear this handler and its associated render code:
                renderers.remove(key);
              }
            }
          }
        }
      }
    }
    catch (InterruptedException ie)
    {
    }
  }

  public void stopVuReporting()
  {
    vuEnabled = false;
  }

  public void startVuReporting()
  {
    vuEnabled = true;
  }

  /**
   * @return The current VU reporting interval value.
   */
  public int getVuInterval()
  {
    return vuInterval;
  }

  public void setVuInterval(int new_vuInterval)
  {
    if (vuInterval != new_vuInterval)
    {
      vuInterval = new_vuInterval;
    }
  }

  /**
   * @return The volume currently set for this renderer.
   */
  public int getVolume()
  {
    return volume;
  }

  public void setVolume(int new_volume)
  {

    if (volume != new_volume)
    {
      volume = new_volume;
      audioStream.setVolumeShift(volume);
    }
  }

  public void setGain(double gain)
  {
    audioStream.setGain(gain);
  }

  public void flushStreams()
  {
    super.flushStreams();
    renderers.clear();
    audioStream.reset();
  }

  public void setStreamsPaused(boolean state)
  {
    super.setStreamsPaused(state);
    audioStream.resume(state);
  }

  public void stopStreams()
  {
    super.stopStreams();
    audioStream.pause();
  }

  protected synchronized void renderData(byte type, boolean isFirstBlock,
      Long uniqueKey, int seqNum, long timeReference, byte[] data,
      int offset, int length)
  {

    int decodeCount = 0;
    AudioConverter converter = null;
    AudioHandler renderer = null;

    // Data is dropped when enabled is true; the flag belongs to StreamRenderer.
    if (true == enabled)
    {
      return;
    }

    if (true == awaitingFirstData)
    {
      awaitingFirstData = false;
      MediaControllerEvent evt = new MediaControllerEvent(10, mediaListener);
      mediaListener.handleEvent(evt);
    }

    // Look the stream back up (if it exists)
    if (renderers.containsKey(uniqueKey) == false)
    {
      // Create the object
      renderer = new AudioHandler(audioStream, preRollBytes, streamCounter++, uniqueKey, listeners);
      renderers.put(uniqueKey, renderer);
    }
    else
    {
      renderer = (AudioHandler) renderers.get(uniqueKey);
    }

    converter = renderer.getRenderer(type);
    if (converter == null)
    {
      // Create a new one of the appropriate type and register it
      switch (type)
      {
        case PAYLOAD_TYPE_8:
          converter = new G711ALawDecoder();
          break;
        case PAYLOAD_TYPE_4:
          converter = new G723Decoder();
          break;
        case PAYLOAD_TYPE_0:
          converter = new MuLawCodec();
          break;
        default:
          // shouldn't get here!
          log.info("AudioStreamRenderer: unsupported payload type - t:"
                       + type);
          // Unknown payload types are dropped without a handler converter being stored, so the
          // check repeats for every such block.
          return;
      }
      renderer.setRenderer(type, converter);
    }

    // Bounds are checked without overflow: length is compared to the remaining space, not
    // offset+length to the array length.
    if (data == null || offset < 0 || length < 0 || offset > data.length
        || length > data.length - offset)
    {
      log.info("AudioStreamRenderer: invalid block bounds - o:" + offset
          + " l:" + length);
      return;
    }

    // Sized to the input byte count, on the assumption that each decoder yields no more samples
    // than input bytes.
    if (length > decodeBuffer.length)
    {
      decodeBuffer = new short[length];
    }

    decodeCount = converter.decode(data, offset, decodeBuffer, 0, length);
    renderer.write(isFirstBlock, uniqueKey, seqNum, timeReference, decodeBuffer, 0, decodeCount);
  }

  public void clearStreams()
  {

    if (vuThread != null)
    {
      try
      {
        // Cleared before join so the VU thread exits at its next wake-up; join waits up to one
        // sleep interval.
        running = false;
        vuThread.join();
        vuThread = null;
      }
      catch (InterruptedException ie)
      {
      }
    }

    super.clearStreams();
    renderers.clear();
  }

  public void start(AudioRingBuffer bufferIn, ScaledClock decoder,
      final int new_preRoll)
  {
    super.decoder = decoder;
    audioStream = bufferIn;

    int preRoll_s1 = 0;
    int preRoll_s2 = 0;
    int pre_roll = new_preRoll;
    // Pre-roll must be a multiple of 25 ms, if it isn't then make it so:
    if (pre_roll % 25 != 0)
    {
      // For example, 130 ms rounds to 150 ms.
      pre_roll = ((pre_roll / 25) + 1) * 25;
      log.trace("AudioStreamRenderer: rounding initial pre-roll up to "
          + pre_roll + " ms");
    }
    // Below 2 s the handlers take the whole pre-roll; above that the handlers take 2 s and the
    // rest goes to configure.
    if (pre_roll < MAX_INITIAL_PRE_ROLL_MS)
    {
      preRoll_s1 = 0;
      preRoll_s2 = pre_roll;
    }
    else
    {
      preRoll_s1 = pre_roll - MAX_INITIAL_PRE_ROLL_MS;
      preRoll_s2 = MAX_PRE_ROLL_MS;
    }
    super.configure(preRoll_s1, PRE_ROLL_STEP_MS, BITS_PER_MS);

    // ms times 8 samples per ms; for example, 500 ms gives 4000 samples as each handler's minimum
    // pre-roll.
    preRollBytes = (long) (preRoll_s2 * BITS_PER_MS);
  }
}
