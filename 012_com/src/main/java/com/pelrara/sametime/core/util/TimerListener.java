package com.pelrara.sametime.core.util;

/**
 * Notified by a {@link Timer} on every tick.
 */
public interface TimerListener
{
   /**
    * @return false to stop the timer, true to keep it running
    */
   public boolean timerTick();
}
