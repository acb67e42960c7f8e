package com.pelrara.sametime.streamedmedia.player;

import com.pelrara.sametime.diagnostics.Diagnostic;
import com.pelrara.sametime.streamedmedia.event.MediaControllerEvent;

import java.util.Enumeration;
import java.util.Vector;

import sun.audio.AudioPlayer;

public class AudioEngine implements Runnable
{

  //static variables for debug
  private static Diagnostic log = Diagnostic.getDiagnostic(AudioEngine.class.getName());

    //local variables
  private Vector      listeners = new Vector();
  /**
   * Holds the buffer most recently passed to startStream; stopStream and the monitor thread both
   * use this field.
   */
  private AudioRingBuffer audioStream = null;
  private Thread          monitorThread = null;

  public void addListener(MediaListener mediaListener)
  {
    listeners.addElement(mediaListener);
  }

  public void removeListener(MediaListener mediaListener)
  {
    listeners.removeElement(mediaListener);
  }

    /**
     * Notifies every listener of the new component state
     */
  protected void fireStateChanged(int state)
  {
    MediaControllerEvent evt = null;
    MediaListener listener = null;
    Vector listenersClone = null;

    synchronized (listeners)
    {
      // The listener list is copied under its lock, so a listener may add or remove listeners
      // while the copy is being notified.
      listenersClone = (Vector)listeners.clone();
    }

    for (Enumeration e = listenersClone.elements(); e.hasMoreElements(); )
    {
      listener = (MediaListener)e.nextElement();
      evt = new MediaControllerEvent(1, listener);

      evt.setComponentState(state);
      listener.handleEvent(evt);
    }
  }

  public void startStream(AudioRingBuffer audioStream)
  {
    this.audioStream = audioStream;
    
    // Start playback
    AudioPlayer.player.start(this.audioStream);

    // Start the thread that checks if data is arriving.
    monitorThread = new Thread(this);
    monitorThread.setName("Player - Sun Audio Check Thread");
    // The monitor runs once and ends by itself; a second startStream starts another monitor and
    // overwrites this field.
    monitorThread.start();
  }

  /**
   * Stops the stream that was last started; the argument is not used
   */
  public void stopStream(AudioRingBuffer audioStream)
  {
    // The argument is ignored; the stream last passed to startStream is stopped.
    AudioPlayer.player.stop(this.audioStream);
  }

  public void setThreadPriority(int newLevel)
  {
    // Relies on the shared player being a Thread; the cast throws if it is not.
    Thread playerThread = (Thread)AudioPlayer.player;
    playerThread.setPriority(newLevel);
  }

  public void run()
  {
    // give the sun audio player thread time to come alive
    try
         { Thread.sleep(5000); }
    catch (InterruptedException ie)
         { }

    // check how much data has been played
    long playedPosition = audioStream.getPlayedPosition();
    // Zero played position after five seconds means no read has ever happened, because
    // getPlayedPosition only grows once a read sets lastReadTime.
    if (playedPosition == 0)
    {
      log.debug( "AudioEngine: WARNING - Sun audio player not running!!" );

      // if the player thread is not alive then fire the state change.
      fireStateChanged(2);
    }
    monitorThread = null;
  }

  /**
   * Constructor
   */
  public AudioEngine()
  {
  }
}
