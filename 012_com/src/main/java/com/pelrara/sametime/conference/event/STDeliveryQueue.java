/*
 * Queues events for delivery on a single background daemon thread that the lazily created shared
 * instance starts in its constructor. addEvent appends an event and wakes the thread, which
 * repeatedly takes a snapshot of the pending events, delivers each one in order through
 * deliverEvent, and then sleeps until more arrive.
 */
package com.pelrara.sametime.conference.event;

import java.util.Enumeration;
import java.util.Vector;

public class STDeliveryQueue implements Runnable {
  
  private static STDeliveryQueue singletonQueue = null;
  private Vector eventQueue = null;
  
  public static STDeliveryQueue getDeliveryQueueInstance() {
    if (singletonQueue == null)
      singletonQueue = new STDeliveryQueue();
    return singletonQueue;
  }
  
  private STDeliveryQueue() {
    eventQueue = new Vector();
    Thread delivery = new Thread(this, "STDelivery Queue");
    delivery.setDaemon(true);
    delivery.start();
  }
  
  public synchronized void addEvent(STConfletEvent event) {
    eventQueue.addElement(event);
    notifyAll();
  }
  
  public void run() {
    Vector list = null;
    while (true) {
      synchronized(this) {
        // Copying and clearing under the lock lets delivery run outside it, so posting is not
        // blocked by slow listeners.
        list = (Vector)eventQueue.clone();
        eventQueue.clear();
      }
      
      Enumeration e = list.elements();
      
      while (e.hasMoreElements()) {
        STConfletEvent event = (STConfletEvent)e.nextElement();
        event.deliverEvent();
      }
      
      try {
        synchronized(this) {
          // Events added during delivery already sent their notifyAll, so waiting unconditionally
          // would strand them until the next post.
          if (eventQueue.isEmpty())
            wait();
        }
      } catch (InterruptedException ie) {
        ie.printStackTrace();
      }
      
    } // End while (true)
  }
  
}
