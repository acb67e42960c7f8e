/*
 * Gives tunnel connections socket-like I/O over two circular byte queues, one for writing and one
 * for reading. Every read, write, flush and shutdown call first runs the subclass's checkConnected
 * and only then touches a queue. Queue exceptions and interruptions are rewrapped as IOException,
 * so callers see ordinary stream errors. The stream getters and clearStreams share lock. release
 * drops both streams, then shuts down both queues and sets them to null.
 */
package com.pelrara.sametime.tunnelsocket;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketImplFactory;

/**
 * Base class for tunnel socket connections backed by read and write queues.
 */

abstract class AbstractTunnelSocket extends TunnelConnection implements Runnable {
	CircularQueue writeQueue;

	CircularQueue readQueue;

	TunnelOutputStream writeStream;

	TunnelInputStream readStream;

	TunnelMode state = null;

	final Object lock = new Object();

	/**
	 * Passes the byte range from offset to the write queue. A checked queue error becomes an
	 * IOException that carries its message, and an interrupted wait becomes "Write Interrupted".
	 */
	void write(byte data[], int offset, int writeDataSize) throws IOException {
		checkConnected();
		try {
			this.writeQueue.writeBytes(data, offset, writeDataSize);
		} catch (TunnelCheckedException qe) {
			throw (new IOException("QueueException:" + qe.getLocalizedMessage()));
		} catch (java.lang.InterruptedException ie) {
			throw new IOException("Write Interrupted");
		}
	}

	void write(byte data[]) throws IOException {
		checkConnected();
		try {
			this.writeQueue.writeAll(data);
		} catch (TunnelCheckedException qe) {
			throw (new IOException("QueueException:" + qe.getLocalizedMessage()));
		} catch (java.lang.InterruptedException ie) {
			throw new IOException("Write Interrupted");
		}
	}

	void writeByte(int data) throws IOException {
		checkConnected();
		try {
			this.writeQueue.writeByte((byte) data);
		} catch (TunnelCheckedException qe) {
			throw (new IOException("QueueException:" + qe.getLocalizedMessage()));
		} catch (java.lang.InterruptedException ie) {
			throw new IOException("Write Interrupted");
		}
	}

	/**
	 * Blocks until the write queue reports empty, so flush waits on whatever drains the queue.
	 * Both failure kinds give the same "Flush Interrupted" message.
	 */
	void flush() throws IOException {
		checkConnected();
		try {
			writeQueue.awaitEmpty();
		} catch (TunnelCheckedException qe) {
			throw (new IOException("Flush Interrupted"));
		} catch (java.lang.InterruptedException ie) {
			throw (new IOException("Flush Interrupted"));
		}
	}

	void shutdownOutput() throws IOException {
		checkConnected();
	}

	/**
	 * Returns whatever count readQueue.readBytes gives for this range, with the same exception
	 * wrapping as the write methods.
	 */
	int read2(byte[] data, int offset, int readDataSize) throws IOException {
		int result = 0;
		checkConnected();
		try {
			result = this.readQueue.readBytes(data, offset, readDataSize);
		} catch (TunnelCheckedException qe) {
			throw (new IOException("QueueException:" + qe.getLocalizedMessage()));
		} catch (java.lang.InterruptedException ie) {
			throw new IOException("Read Interrupted");
		}

		return result;
	}

	int read3(byte[] data) throws IOException {
		int result = 0;

		checkConnected();
		try {
			result = this.readQueue.readAll(data);
		} catch (TunnelCheckedException qe) {
			throw (new IOException("QueueException:" + qe.getLocalizedMessage()));
		} catch (java.lang.InterruptedException ie) {
			throw new IOException("Read Interrupted");
		}

		return result;
	}

	int readByte() throws IOException {
		int result = 0;

		checkConnected();
		try {
			// The 0xFF mask turns a byte such as -1 into 255, so the result always lies in 0 to
			// 255.
			result = readQueue.readByte() & 0xFF;

		} catch (TunnelCheckedException qe) {
			throw (new IOException("QueueException:" + qe.getLocalizedMessage()));
		} catch (java.lang.InterruptedException ie) {
			throw new IOException("Read Interrupted");
		}

		return result;
	}

	void shutdownInput() throws IOException {
		checkConnected();
	}

	/**
	 * The number of bytes readable without blocking is taken to be the read queue's current size.
	 */
	int available() throws IOException {
		checkConnected();

		return readQueue.getSize();
	}

	abstract public void run();

	abstract public String toString();

	/**
	 * Always throws, so no socket implementation factory can be installed through this class.
	 */
	public static synchronized void setImplFactory(SocketImplFactory fac) throws IOException {
		throw new IOException("Not Supported");
	}

	/**
	 * Reading the field under lock orders this call with clearStreams. Once that has run, a caller
	 * that gets past checkConnected receives null.
	 */
	public TunnelOutputStream getOutputStream() throws IOException {
		checkConnected();
		synchronized (lock) {
			return writeStream;
		}
	}

	abstract void checkStateRuntime() throws RuntimeException;

	abstract void checkStateSocket() throws SocketException;

	abstract void checkConnected() throws IOException;

	public TunnelInputStream getInputStream() throws IOException {
		checkConnected();
		synchronized (lock) {
			return readStream;
		}
	}

	public synchronized void close2() throws IOException {
		release();
	}

	/**
	 * Collection of the object also shuts down any queues still held.
	 */
	protected void finalize() throws Throwable {
		release();
		super.finalize();

	}

	void release() throws IOException {
		clearStreams();
		closeQueues();
	}

	/**
	 * Each queue is shut down only if present, and both are then set to null. A second call skips
	 * both shutdowns.
	 */
	void closeQueues() {

		if (this.writeQueue != null) {
			this.writeQueue.shutdown();
		}

		this.writeQueue = null;

		if (this.readQueue != null) {
			this.readQueue.shutdown();
		}

		this.readQueue = null;
	}

	/**
	 * Unlike flush, this skips the connection check, does nothing once the write queue is gone,
	 * and lets queue and interrupt exceptions pass through unwrapped.
	 */
	void flushWriteQueue() throws java.lang.InterruptedException, TunnelCheckedException {
		if (this.writeQueue != null) {
			this.writeQueue.awaitEmpty();
		}

	}

	/**
	 * The state is set to ACTIVE and both streams are dropped inside one lock block, so the stream
	 * getters see the whole change at once.
	 */
	void clearStreams() {
		synchronized (lock) {
			state = TunnelMode.ACTIVE;
			this.readStream = null;
			this.writeStream = null;

		}
	}

	/**
	 * Everything starts null, so subclasses must create the queues before any read or write.
	 */
	AbstractTunnelSocket() {
		this.state = null;
		this.readStream = null;
		this.writeStream = null;
		this.readQueue = null;
		this.writeQueue = null;

	}
}
