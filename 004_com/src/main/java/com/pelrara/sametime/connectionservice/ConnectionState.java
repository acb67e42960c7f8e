/*
 * Mutable reliability record for one connection candidate: whether it may still be offered, its
 * failure count, and when it last started and stopped. uptime is 0 before any start, stop minus
 * start once stopped (start at 1000 and stop at 61000 give 60000), and the running time otherwise.
 * start clears the stop time, so a restart is measured afresh.
 */
package com.pelrara.sametime.connectionservice;

class ConnectionState {
	private Object connection = null;
	private boolean enabled = true;
	private int failures = 0;
	private long startTime = 0L;
	private long stopTime = 0L;

	protected ConnectionState(Object connection) {
		this.connection = connection;
	}

	public Object connection() {
		return connection;
	}

	public boolean started() {
		if(startTime > 0L && stopTime == 0L) {
			return true;
		}
		return false;
	}

	public void start() {
		startTime = System.currentTimeMillis();
		stopTime = 0L;
	}

	public void stop() {
		stopTime = System.currentTimeMillis();
	}

	long uptime() {
		long uptime;
		if(startTime == 0L) {
			uptime = 0L;
		} else if(stopTime > 0L) {
			uptime = stopTime - startTime;
		} else {
			uptime = System.currentTimeMillis() - startTime;
		}
		return uptime;
	}

	public boolean enabled() {
		return enabled;
	}

	public void enabled(boolean b) {
		enabled = b;
	}

	int failures() {
		return failures;
	}

	void failed() {
		failures++;
	}
}
