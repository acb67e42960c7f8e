package com.pelrara.sametime.core.util;

import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs queued tasks one after another on its own thread.
 */
public class AsyncExecutionQueue implements Runnable
{
   private static final String THREAD_NAME = "AsyncExecutionQueue ";
   private static int c_threadCount = 0;

   private Logger m_logger = Logger.getLogger( "com.pelrara.sametime.core.util" );
   private Vector m_tasks = new Vector();
   private Thread m_thread = null;

   public synchronized void start()
   {
      // A second call is ignored while the thread exists.
      if ( m_thread == null )
      {
         // Thread names run "AsyncExecutionQueue 1", "AsyncExecutionQueue 2" and so on.
         m_thread = new Thread( this, THREAD_NAME + ++c_threadCount );
         // Daemon, so pending tasks do not keep the JVM alive; at exit they may never run.
         m_thread.setDaemon( true );
         m_thread.start();
      }
   }

   public synchronized boolean isSarted()
   {
      return m_thread != null;
   }

   public synchronized void executeLater( Runnable task )
   {
      m_tasks.addElement( task );
      // Wakes the worker waiting in run().
      notifyAll();
   }

   public void run()
   {
      while ( true )
      {
         Runnable task;
         synchronized ( this )
         {
            // A loop, not an if: the queue is checked again after every wake-up.
            while ( m_tasks.isEmpty() )
            {
               try
               {
                  wait();
               }
               catch ( InterruptedException e )
               {
                  // An interrupt ends the worker and clears the field so start() can make a new
                  // one; queued tasks stay.
                  m_thread = null;
                  return;
               }
            }
            // First in, first out.
            task = (Runnable) m_tasks.elementAt( 0 );
            m_tasks.removeElementAt( 0 );
         }
         try
         {
            // Runs outside the lock, so executeLater never waits for a task to finish.
            task.run();
         }
         catch ( RuntimeException e )
         {
            // A failing task is logged and the next one runs; an Error still ends the thread.
            m_logger.logp( Level.WARNING, getClass().getName(), "run", "Exception in queued task: ", e );
         }
      }
   }
}
