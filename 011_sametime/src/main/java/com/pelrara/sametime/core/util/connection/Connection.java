package com.pelrara.sametime.core.util.connection;

import com.pelrara.sametime.core.util.Debug;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Base of the transports. Subclasses set sender and receiver in openConnection; until then both
 * are null.
 */
public abstract class Connection {

	protected ConnectionListener listener;
	protected ReceiveFilter handler;
	protected BaseConnection sender;
	protected Receiver receiver;
	boolean closed;
	int closeCode;
	/**
	 *  Connection timeout.
	 *
	 *  @see Connection#Connection
	 */
	long timeout;

	/**
	 * Resets the keep alive information.
	 *
	 * @param timeout timeout value in milliseconds
	 */
	public void setKeepAliveParams(long timeout, byte keepalive[]) {
		//
		// Note we have to wait until sender exists (May be null)
		//
		if (sender != null)
			sender.setKeepAlive(timeout, keepalive);
	}

	/**
	 *  Use to restart the reader and writer threads in a connection.
	 *  Restarting the connection threads will restart the
	 *  sending and receiving data across the socket or HTTP transport.
	 *
	 *  @see Connection#stopConnectionThreads
	 */
	public void restartConnectionThreads() {
		Debug.println("Connection: restarting connection threads");
		// Needs both sender and receiver, so this only works after openConnection has succeeded.
		sender.restart();
		receiver.restart();
	}

	/**
	 * Returns the timeout value in milliseconds
	 */
	public long getTimeout() {
		return timeout;
	}

	/**
	 * Returns whether the connection is ready for use.
	 */
	protected abstract boolean isReady();

	/**
	 *  Use to stop the reader and writer threads in a connection.
	 *  Stopping the connection threads will stop the
	 *  sending and receiving data across the socket or HTTP transport.
	 *  The connection can be restarted using the restartConnectionThreads
	 *  method.
	 *
	 *  @see Connection#restartConnectionThreads
	 */
	public void stopConnectionThreads() {
		Debug.println("Connection: stopping connection threads");
		// halt leaves the transport open, so restartConnectionThreads can carry on over it.
		sender.halt();
		receiver.abort();
	}

	protected void setHandler(ReceiveFilter handler) {
		// Filter was specified
		synchronized (this) {
			this.handler = handler;
			// Wakes any receiver thread blocked in deliverData waiting for a handler.
			notifyAll();
		}
	}

	/**
	 * Stops the sender, drops sender and receiver and notifies the listener.
	 */
	void releaseResources() {
		if (sender != null)
			sender.stopSending();
		sender = null;
		receiver = null;
		if (listener != null) {
			// The listener gets closeCode only when close was called; otherwise a fixed code marks
			// an end nobody asked for.
			int code;
			if (closed)
				code = closeCode;
			else
				code = -2147483623; // not closed explicitly

			listener.onEvent(code, this);
		}
	}

	/**
	 * Send a message to server
	 */
	public void sendMessage(byte buf[]) {
		sender.write(buf);
	}

	protected abstract void openConnection(String host,
			ConnectionInitializer initializer) throws IOException;

	protected void setListener(ConnectionListener listener) {
		this.listener = listener;
	}

	/**
	 * Deliver data received.  Waits until a handler has been set and
	 * then gives it the data for processing.
	 *
	 */
	synchronized boolean deliverData(byte[] data) {

		// Data received before setHandler is held here. The loop also covers wakeups without a
		// handler, and interrupts are ignored.
		while (handler == null) {
			//
			// Wait until a handler has been set.
			//
			try {
				wait();
			} catch (InterruptedException e) {
				// Try again
			}
		}
		return handler.accept(data, this);
	}

	/**
	 * @param timeout connection timeout in MS
	 */
	protected Connection(long timeout) {
		closed = false;
		closeCode = 0;
		this.timeout = timeout;
	}

	/**
	 * Close the connection and set the error code
	 *
	 * @param code error code
	 */
	public void close(int code) {
		// The code is stored before close so that releaseResources later reports it to the
		// listener.
		closeCode = code;
		close();
	}

	/**
	 * Closes sender and receiver.
	 */
	public void close() {
		closed = true;
		if (sender != null)
			sender.stopSending();

		if (receiver != null)
			receiver.signalEnd();
	}

	public InetAddress getLocalAddress() {
		try {
			// Returns null when the local host cannot be resolved.
			return InetAddress.getLocalHost();
		} catch (Exception e) {
			return null;
		}
	}
}
