/*
 * Counts seconds on its own thread and, once the count reaches the interval given to startTimer,
 * stops itself and calls the listener's onTimerEvent once; Thread.start permits one startTimer
 * call per instance.
 */
package com.pelrara.sametime.stlinks.client;

public class STTimer extends Thread
{
	private boolean m_isOn;
	private long m_secCounter;
	private long m_secInterval;
	private STITimerListener m_listener;

	public STTimer(STITimerListener listener){
		super();
		m_isOn = false;
		m_secInterval = 0;
		m_secCounter = 0;
		m_listener = null;

		m_listener = listener;
	}

	public void startTimer(long numberOfSec){
		resetTimer();
		m_secInterval = numberOfSec;
		m_isOn = true;
		this.start();
	}

	public synchronized void run(){
		while(m_isOn){
			try{
				// wait releases the monitor, so the synchronized stopTimer can run between ticks.
				wait(1000);
			}
			catch(InterruptedException e){
				com.pelrara.sametime.core.util.Debug.println(1,"*** fireEvent exception: " + e.getMessage());
			}

			// UI - got a second, increment counter
			m_secCounter++;

			com.pelrara.sametime.core.util.Debug.println(5, "(STTimer.run): counter=" + m_secCounter + ", interval" + m_secInterval);

			if((m_secCounter >= m_secInterval) && (m_isOn)){
				// Stopping first clears m_isOn, so the loop ends after the callback; an interval
				// of 3 fires on the third tick.
				stopTimer();
				m_listener.onTimerEvent();
			}
		}
	}

	private void resetTimer(){
		m_secCounter = 0;
	}

	public synchronized void stopTimer(){
		resetTimer();
		m_secInterval = 0;
		m_isOn = false;
	}
}
