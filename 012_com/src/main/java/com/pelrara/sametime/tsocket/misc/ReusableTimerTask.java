package com.pelrara.sametime.tsocket.misc;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The ReusableTimerTask is based on {@link java.util.TimerTask} but provides resetting of the timer
 * and subsequent scheduling.
 * 
 * <pre>
 * ReusableTimerTask task = new ReusableTimerTask() {
 *   public void run() {
 *     ... do work ...
 *   }
 * }
 * 
 * task.start(5000); // start timer to timeout after 5000 milliseconds
 * 
 * ... more work ...
 * 
 * task.start();     // reset timer and reschedules using default timeout (from constructor)
 * 
 * ... done with work ...
 * 
 * task.stop();      // stop timer
 * 
 * ...
 * 
 * task.start(500);  // reset timer and reschedules to timeout after 500 milliseconds
 * 
 * ...
 * 
 * task.stop();      // stop timer
 * </pre>
 * 
 * @see java.util.Timer
 * @see java.util.TimerTask
 */
public abstract class ReusableTimerTask implements Runnable {

  /** Timer */
  private Timer timer = null;
  
  /** Task */
  private TimerTask task = null;
  
  /** Timeout in milliseconds */
  private long timeout = 0;
  
  //---

  /**
   * Construct the timer task.
   * 
   * @see #ReusableTimerTask(Timer, long)
   * @see #ReusableTimerTask(Timer)
   */
  public ReusableTimerTask() {
    
    // Each task built this way gets its own Timer and daemon thread; the default timeout is 0.
    this(new Timer(true));
  }

  /**
   * Construct the timer task using the specified timer.
   * 
   * @param timer timer
   * 
   * @see #ReusableTimerTask(Timer, long)
   * @see #ReusableTimerTask()
   */
  public ReusableTimerTask(Timer timer) {
    
    this(timer, 0);
  }

  /**
   * Construct the timer task using the specified timer with default timeout.
   * 
   * @param timer timer
   * @param timeout timeout in milliseconds
   * 
   * @see #ReusableTimerTask(Timer)
   * @see #ReusableTimerTask()
   */
  public ReusableTimerTask(Timer timer, long timeout) {
    
    this.timer = timer;
    this.timeout = timeout;
  }

  
  /**
   * Start the timer using default timeout.
   * 
   * @see java.util.Timer
   */
  public synchronized void start() {

    start(timeout);
  }

  /**
   * Start the timer with specified timeout.
   * 
   * @param timeout timeout in milliseconds
   * 
   * @see java.util.Timer
   */
  public synchronized void start(long timeout) {
    
    // Any pending run is cancelled first, so at most one run is scheduled at a time.
    stop();
    
    task = new TimerTask() {
      public void run() {

        // run() holds the task's lock, so it cannot overlap start() or stop() on the same task.
        synchronized (ReusableTimerTask.this) {
          try {
            ReusableTimerTask.this.run();
          } catch (Throwable error) {
          }
        }
      }
    };
    
    this.timer.schedule(task, timeout);
  }

  /**
   * Stop the timer.
   * 
   * @return true if the timer was stopped
   * 
   * @see java.util.Timer
   */
  public synchronized boolean stop() {

    boolean cancelled = false;
    if (task != null) {
      // False when the task has already run or was already cancelled.
      cancelled = task.cancel();
      
      task = null;
    }
    return cancelled;
  }
  
  /**
   * This method performs the functions defined by this timer-task.
   * 
   * @see java.lang.Runnable
   * @see java.util.Timer
   * @see java.util.TimerTask
   */
  abstract public void run();
}
