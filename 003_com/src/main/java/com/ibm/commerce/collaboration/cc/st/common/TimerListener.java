package com.ibm.commerce.collaboration.cc.st.common;

/**
	 * Any class implementing this interface should add itself to the timer thread
	 * with the addTimerListener() method and will get called every "time" seconds
	 */
public interface TimerListener
{
	
	/**
	 * Called on the TimerThread itself, so a slow implementation delays every other listener.
	 */
	void timeElapsed(); // the person listening should implement the actions to be taken from time to time.
	
    public static final String COPYRIGHT = "(c) Copyright Example Vendor Ltd 1996,2006";
}
