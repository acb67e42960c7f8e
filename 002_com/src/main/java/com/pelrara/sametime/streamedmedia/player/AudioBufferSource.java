package com.pelrara.sametime.streamedmedia.player;

/**<br>
  * A ScaledClock whose time is the played position of an AudioRingBuffer.
  * @see ScaledClock
  */
public class AudioBufferSource extends ScaledClock
{

  private AudioRingBuffer buffer =null;

  /**<br>
    * @return the played position of the buffer
    */

   public long getScaledTime()
   {
       // Throws if built with the no-argument constructor, since buffer stays null.
       return buffer.getPlayedPosition();
   }

  /**<br>
    * @param bufferIn the buffer whose played position is used as the time
    */
   public AudioBufferSource( AudioRingBuffer bufferIn )
   {
      super();
      this.buffer = bufferIn;
   }
   /**
    * Leaves buffer null; getScaledTime must not be called on such an instance.
    */
   public AudioBufferSource( )
   {
      super();
   }
}
