package com.pelrara.sametime.core.util.connection;

import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;

/**
 * Sender half: write queues data, and one thread delivers it and sends the keepalive when idle.
 */
abstract class BaseConnection implements Runnable {

	/** Holds the thread that performs the sending.
	 *
	 * @see BaseConnection#run()
	 */
	private volatile Thread thread;
	/**
	 * Buffer which holds the data to be sent.
	 *
	 * @see BaseConnection#write
	 */

	private NdrOutputStream pendingOutput;
	/**
	 * Indicates whether the sender is closed.
	 */
	private boolean closed;
	/**
	 * Used to more gracefully shutdown the thread.
	 */
	private boolean stopping = false;
	/**
	 * Counter counting the number of threads that have been made
	 */
	private static int threadCount = 0;

	/**
	 * KeepAlive interval
	 *
	 * @see BaseConnection#run
	 */
	private long keepAliveInterval;

	/**
	 * KeepAlive data associated with the session
	 *
	 * @see BaseConnection#run
	 */
	private byte keepAliveData[];

	/**
	 * Sets the keepalive interval and message.
	 *
	 * @see BaseConnection#run
	 */
	public void setKeepAlive(long interval, byte msg[]) {
		keepAliveData = msg;
		keepAliveInterval = interval;
	}

	protected boolean resendKeepAlive() {
		boolean success = true;
		// If a keepalive data
		if (keepAliveData != null) {
			try {
				// Send message
				deliverData(keepAliveData);
			} catch (IOException e) {
				success = true;
			}
		}
		return success;
	}

	protected abstract void closeTransport();

	protected abstract void deliverData(byte[] data) throws IOException;

	protected abstract void prepare() throws IOException;

	/**
	 * Shut down the sending thread.
	 */
	void halt() {
		// halt marks closed and leaves the transport open; stopSending marks stopping, and run
		// then closes the transport. Once either flag is set, both calls do nothing.
		if (stopping || closed)
			return; // already stopping or stopped
		closed = true;
		synchronized (this) {
			notifyAll();
		}
	}

	/**
	 *  Restarts the sending thread
	 *
	 */
	void restart() {
		// Wait for the old thread to exit. It is set to null when it has exited.
		while (thread != null)
			try {
				// Polls until run clears thread on exit.
				Thread.sleep(250);
			} catch (InterruptedException e) {
			}

		// start writing to the stream
		closed = false;
		thread = new Thread(this, "Uncle Egad's VP Sender "+(++threadCount));
		thread.start();
	}

	/**
	 * Send all the pending data, and the keepalive when idle
	 *
	 */
	public void run() {
		// The monitor is held for the whole loop; wait releases it so write and stopSending can
		// notify.
		synchronized (this) {
			if (!flush())
				stopping = true;

			while (!stopping && !closed) {
				try {
					// With a keepalive set, the wait times out after keepAliveInterval ms; for
					// example 60000 gives one keepalive per idle minute.
					if (keepAliveInterval != 0 && keepAliveData != null)
						wait(keepAliveInterval);
					else
						wait();
				} catch (InterruptedException intex) {
					Debug.println("vpSender run: wait interrupted: ");
					intex.printStackTrace();
				}

				// An empty buffer after waking is taken as idle time, so the keepalive is sent.
				if(pendingOutput.size()==0 && !stopping) {
					if(!resendKeepAlive())
						stopping = true;
				} else {
					if(!flush())
						stopping = true;
				}
			}
		}

		// Only the stopping path closes the transport; after halt it stays open for restart.
		if (!closed)
			closeTransport();

		// Done with this sender
		thread = null;
	}

	public boolean flush() {
		if(pendingOutput.size()==0) {
			return true;
		} else {
			boolean success = true;
			try {
				// A fresh buffer goes in first so writes made during delivery are kept; on failure
				// the swapped-out data is lost.
				NdrOutputStream toSend;
				synchronized (this) {
					toSend = pendingOutput;
					pendingOutput = new NdrOutputStream();
				}
				deliverData(toSend.toByteArray());
			} catch (IOException ioex) {
				Debug.println("vpSender flush: IO Exception.");
				ioex.printStackTrace();
				success = false;
			}
			return success;
		}
	}

	/**
	 * Send a message.  Messages are buffered and sent by the sender
	 * thread.
	 */
	public void write(byte buf[]) {

		synchronized (this) {
			try {
				pendingOutput.write(buf);
			} catch (IOException e) {
				Debug.assert_(false); // nobody ever throws this exception
			}
			notifyAll();
		}
	}

	/**
	 * Start the sender thread
	 *
	 * @throws IOException
	 */
	public void start() throws IOException {
		Debug.assert_(thread == null);
		if (thread != null)
			return;
		thread = new Thread(this, "Uncle Egad's VP Sender "+(++threadCount));
		// prepare runs before the thread starts; if it throws, the thread is never started.
		prepare();
		thread.start();
	}

	/**
	 * Should be called before the sender is disposed.
	 */
	void stopSending() {
		if (stopping || closed)
			return; // already stopping or stopped
		stopping = true;
		synchronized (this) {
			notifyAll();
		}
	}

	/**
	 * Constructor
	 */
	protected BaseConnection() {
		closed = false;
		pendingOutput = new NdrOutputStream();
		thread = null;
		keepAliveInterval = 0;
		keepAliveData = null;
	}
}
