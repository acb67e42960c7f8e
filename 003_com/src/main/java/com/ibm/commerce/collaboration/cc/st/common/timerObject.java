package com.ibm.commerce.collaboration.cc.st.common;

	/**
	 * a simple class that coordinates the time sleeps.
	 */
	public class timerObject
	{
		/**
		 * Fields are package-private so TimerThread can read and update them directly.
		 */
		TimerListener timerListenr = null; // listener too notify of timer events
		int sleepTime = 0; // number of sed between notification
		long lastTimer = 0; // time of the last notification

		/**
		 * simple container, intialize the timeObject
		 */
		public timerObject( TimerListener listener, int sec )
		{
			timerListenr = listener;
			sleepTime = sec;
			// A millisecond timestamp; TimerThread compares it with sleepTime multiplied by 1000.
			lastTimer = System.currentTimeMillis();
		}
    public static final String COPYRIGHT = "(c) Copyright Example Vendor Ltd 1996,2006";
	}
