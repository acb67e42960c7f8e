package com.pelrara.sametime.storage;

/**
 * Asks the storage component, once per timeout period, to fail the requests that have waited
 * longer than the timeout for their reply.
 */
class TimeoutThread extends Thread
{
	private final int m_timeout;
	private final StorageComp m_comp;
	private volatile boolean m_running = true;

	TimeoutThread(int timeout, StorageComp comp) {
		super("StorageComp timeout");
		// A daemon, so this thread never keeps the JVM alive on its own.
		setDaemon(true);
		m_timeout = timeout;
		m_comp = comp;
	}

	public void run() {
		while (m_running) {
			try {
				// m_timeout is in milliseconds.
				Thread.sleep(m_timeout);
			} catch (InterruptedException e) {
				// halted
			}
			// Checked again so that a halt during the sleep skips the final check.
			if (m_running) {
				m_comp.checkTimeout();
			}
		}
	}

	void halt() {
		m_running = false;
		interrupt();
	}
}
