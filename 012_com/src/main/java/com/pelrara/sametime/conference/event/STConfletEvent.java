package com.pelrara.sametime.conference.event;

import com.pelrara.sametime.diagnostics.STDiagnostics;

import java.util.Enumeration;
import java.util.EventListener;
import java.util.Vector;

/**
 * Delivers one event to a snapshot of its listeners; an exception from one listener is logged and
 * the rest still receive the event.
 */
public abstract class STConfletEvent implements Runnable {
  /** Unknown environment
  */
  public static final int UNKNOWN_ENV = 0;
  
  /** Swing environment
  */
  public static final int SWING_ENV = 1;
  
  /** SWT environment
  */
  public static final int SWT_ENV = 2;

  // Debug stuff
  private static STDiagnostics Diagnostics = null;
  
  /**
   * Defaults to SWT, so events are queued even if the environment is never set.
   */
  static int environment = SWT_ENV;

  static {
    Diagnostics = STDiagnostics.createDiagnostics("STConfletEvent");
  }
  
  /** Set the environment (Swing or SWT) in which events are posted.
   *
   * @param env the appropriate environment
  */
  public static void setEnvronment(int env) {
    environment = env;
  }

  // The list of listeners to deliver to
  protected Vector Listeners = null;
  
  /** Constructs a STConfletEvent with the specified list of
   *  listeners to deliver to.
   *
   * @param listeners the list of listeners to deliver to
  */
  public STConfletEvent(Vector listeners) {
    Listeners = listeners;
  }

  /** The subclass implements this method to deliver the event
   *  to the specified listener.
   *
   * @param listener the specified listener for this event delivery
  */
  public abstract void deliver(EventListener listener);

  /** Posts the event to an internal queue that will deliver the
   *  event to the listeners on a different thread context.
  */
  public void post() {
    // Swing and SWT both use the same shared queue thread. Any other value only logs an error, so
    // the event is never delivered.
    switch (environment) {
      case SWING_ENV:
      case SWT_ENV:
        STDeliveryQueue thread = STDeliveryQueue.getDeliveryQueueInstance();
        thread.addEvent(this);
        break;
      default:
        Diagnostics.errorOutput("post: Unknown environment");
    }
  }

  /** Delivers the event to all listeners of this event on the
   *  calling thread.
  */
  public void run() {
    EventListener listener = null;
    // The copy lets a listener add or remove listeners during delivery without disturbing this
    // pass; such changes apply from the next event on.
    Vector list = (Vector)Listeners.clone();
    Enumeration e = list.elements();
    while (e.hasMoreElements()) {
      listener = (EventListener)e.nextElement();
      // Catching per listener keeps one failing listener from stopping delivery to the listeners
      // after it.
      try {
        deliver(listener);
        Diagnostics.traceOutput(toString());
      } catch (Exception exception) {
        exception.printStackTrace();
        Diagnostics.exceptionOutput("deliverEvent", exception);
      }
    }
  }

  /**
   * Delivers the event to all listeners of this event on the
   * calling thread; does the same as run().
   */
  public void deliverEvent() {
    EventListener listener = null;
    Vector list = (Vector)Listeners.clone();
    Enumeration e = list.elements();
    while (e.hasMoreElements()) {
      listener = (EventListener)e.nextElement();
      try {
        deliver(listener);
        Diagnostics.traceOutput(toString());
      } catch (Exception exception) {
        exception.printStackTrace();
        Diagnostics.exceptionOutput("deliverEvent", exception);
      }
    }
  }

}
