package com.ibm.commerce.collaboration.cc.st.common;

import java.util.Hashtable;
import java.util.Vector;

/**
	 * master thread that will call out to all listeners on their timed interval
	 * NOTE the timeElapsed method in ALL listeners should be very fast and return,
	 * they should only set a semaphor so as to not intefere with the calling out
	 * of other listeners.
	 */
public class TimerThread extends Thread
{
	
	private Vector m_listeners			= new Vector(); // list of timerObjects
	private Hashtable m_listenerToTimerObj = new Hashtable(); // appropriate mapping from each listener to their timerObjects
	
    /**
	 * Add a listener that will get timed events every time interval "time" in seconds
	 */
	public void addTimerListener(TimerListener listener, int sec) {
		// lastTimer starts at registration, so the first callback comes about sec seconds later,
		// not at once.
		timerObject timerObj = new timerObject(listener, sec);
		m_listenerToTimerObj.put(listener, timerObj);
		m_listeners.addElement(timerObj);
	}

	/**
	 * remove a listener so that it will no longer get timed event callbacks
	 */
	public void removeTimerListener(TimerListener listener) {
		timerObject t = (timerObject)m_listenerToTimerObj.remove(listener);
		if(t == null) return;
		m_listeners.removeElement(t);
	}

	/*-----internal stuff-----*/

	public void run() {
		while(true) {
			try {
				// Ticks once a second, so intervals have one-second granularity and a 0 or 1
				// interval fires on every tick.
				Thread.sleep(ONE_SECOND);
				update();
			} catch (Exception e) { e.printStackTrace();}
		}
	}
	private void update() {
		// size() is re-read on each pass because the Vector may change between ticks.
		for(int i=0; i< m_listeners.size(); i++) {
			timerObject t = (timerObject)m_listeners.elementAt(i);
			
			if(System.currentTimeMillis() - t.lastTimer >= t.sleepTime * ONE_SECOND) {
				try {
					t.timerListenr.timeElapsed();
				} catch (RuntimeException e) { e.printStackTrace(); }
				// Time is taken after the callback, so the interval counts from the end of the
				// listener's work.
				t.lastTimer = System.currentTimeMillis();
			}
		}
	}
	
	private static final int ONE_SECOND = 1000;
    public static final String COPYRIGHT = "(c) Copyright Example Vendor Ltd 1996,2006";
}
