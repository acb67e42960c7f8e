package com.pelrara.sametime.core.util;

import com.pelrara.sametime.throwable.ThrowableReporter;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Timer implements Runnable
{
   //Logger
   private Logger m_logger = Logger.getLogger( "com.pelrara.sametime.core.util.connection" );        //$NON-NLS-1$

   private static final String THREAD_NAME = "White Rabbit (Timer). "; //$NON-NLS-1$

   private static final int OP_TICK = 0;
   private static final int OP_STOP_TIMER = 1;
   private static final int OP_RESTART_TIMER = 2;
   private static int c_threadCount = 0;

   private long m_rate;            // milliseconds between ticks
   private int m_timerOp;           // pending operation for the timer thread
   private TimerListener m_listener;      // the object we'll notify when we fire
   Thread m_timerThread;      // the current timer thread

   public Timer( long ms, TimerListener t )
   {
      m_rate = ms;
      m_listener = t;
   }

   public void start()
   {
      // Create the new timer thread
      if( m_timerThread == null )
      {
         //Make thread for Timer class
         m_timerThread = new Thread( this, THREAD_NAME + ++c_threadCount );
         m_timerThread.start( );
      }
   }

   /**
    * The monitor is held for the whole loop and released only inside wait. So stop, restart and
    * tick can change m_timerOp only while this thread waits, and the listener runs under the same
    * lock.
    */
   public void run( )
   {
      try
      {
         synchronized( this )
         {
            boolean stopped = false;

            // turn the timer on
            while( stopped == false )
            {
               // Reset before every wait so a plain timeout counts as a tick. A value set during
               // the wait is never overwritten by this reset.
               m_timerOp = OP_TICK;
               try
               {
                  // A rate of 0 waits until notified, so ticks then come only from tick(). A
                  // negative rate throws IllegalArgumentException, which is caught below and ends
                  // the thread.
                  wait( m_rate );
                  // woken by a notification or the timeout
               }
               catch( InterruptedException e )
               {
                  // ignored, the pending operation is handled below
               }

               switch( m_timerOp )
               {
                  case OP_STOP_TIMER:
                     stopped = true;
                     break;
                  case OP_TICK:
                     if( m_listener != null )
                     {
                        // A listener returning false stops the timer.
                        stopped = !m_listener.timerTick( );
                     }
                     break;
                  // Starts a fresh full wait without notifying the listener.
                  case OP_RESTART_TIMER:
                  default:
                     break;
               }
            }
            // Cleared so start() can launch a new thread.
            m_timerThread = null;
         }
      }
      catch ( Throwable e )
      {
         m_timerThread = null;
         m_logger.logp( Level.WARNING, getClass().getName( )
               , "run", "Exception on Timer: ", e ); //$NON-NLS-1$ //$NON-NLS-2$
         ThrowableReporter.getInstance( ).caughtThrowable( e );
      }
   }

   /*
    * Stop the timer
    */
   public synchronized void stop( )
   {
      m_timerOp = OP_STOP_TIMER;
      notifyAll( );
   }

   /*
    *  Restart the timer
    */
   public synchronized void restart( )
   {
      Debug.stAssert( m_timerThread != null );
      m_timerOp = OP_RESTART_TIMER;
      notifyAll( );
   }

   /*
    * Send immediate Timer notification to listener
   */
  public synchronized void tick( )
  {
     Debug.stAssert( m_timerThread != null );
     // The listener is called on the timer thread, not on the caller's thread.
     m_timerOp = OP_TICK;
     notifyAll( );
  }

   /*
    *  Reset the timer listener
    */
   public synchronized void setTimerListener ( TimerListener t )
   {
      m_listener = t;
   }

   /*
    *  Set the timer rate
    */
   public void setTimerRate ( long t )
   {
      // Applies from the next wait; the current wait keeps its timeout.
      m_rate = t;
   }

   /*
    *  Get the timer rate
    */
   public long getTimerRate ( )
   {
      return m_rate;
   }
   /**
    *  Returns true if the Timer thread is running.
    */
   public boolean isStarted()
   {
      boolean ret = false;
      if(m_timerThread != null)
      {
         if(m_timerThread.isAlive() == true)
         {
            ret = true;
         }
      }
      return ret;
   }
}
