/*
 * Bounded byte ring buffer shared by writer and reader threads, with every change to indexes and
 * size made while holding one lock object. Writers block while it is full and readers block while
 * it is empty; each side calls notifyAll after changing size so the other side wakes. Readers can
 * take raw bytes or whole packets, where each packet has a 4-byte header whose first two bytes
 * give the payload length, big-endian. shutdown() sets a flag that makes every blocked or later
 * wait drop the buffer and throw. Volatile counters record waits, totals, peak fill and last read
 * results.
 */
package com.pelrara.sametime.tunnelsocket;

class CircularQueue {

	/**
	 * Copies one packet into buffer at off, header first and then payload. The caller must hold
	 * lock, and if the whole packet is not yet queued copyOut blocks part-way. For example, header
	 * bytes 0x01 0x02 with no flag give a payload of 258 and a return value of 262.
	 */
	private int readPacket(byte[] buffer, int off, int maxLen)
			throws InterruptedException, TunnelCheckedException {
		byte[] data = buffer;
		int offField = off;
		int maxLenField = maxLen;
		int waitLen = 0;
		int bytesOut = 0;
		int packetLen = 0;
		if (maxLenField < 4)
			throw new TunnelCheckedException("Not Enough Room for Packet Header");
		bytesOut += copyOut(data, offField, 4);
		// A set high bit in the third header byte marks a packet without payload
		if ((data[offField + 2] & ~0x7f) == LONG_HEADER_FLAG)
			waitLen = 0;
		else
			waitLen = (data[offField + 0] & 0xff) << 8 | data[offField + 1] & 0xff;
		packetLen = bytesOut + waitLen;
		// This check runs after the four header bytes have already been taken from the queue.
		if (maxLenField < packetLen)
			throw new TunnelCheckedException("Not Enough Room for Packet: "
					+ maxLenField + "<" + packetLen);
		offField += 4;
		if (waitLen > 0)
			copyOut(data, offField, waitLen);
		return packetLen;
	}

	private void awaitPacket() throws InterruptedException, TunnelCheckedException {
		// Loops on the condition because notifyAll wakes every waiter after any size change, not
		// only when a full packet has arrived.
		while (!hasCompletePacket() && !shutdown)
			lock.wait();
		if (shutdown) {
			buffer = null;
			throw new TunnelCheckedException("Wait Interrupted");
		}
	}

	private boolean hasCompletePacket() throws TunnelCheckedException {
		if (size < 4)
			return false;
		int length = peekPacketLength();
		return length <= size;
	}

	/**
	 * Reads the two length bytes at readIndex without consuming them and adds the header size, so
	 * 0x00 0x10 gives 20.
	 */
	private int peekPacketLength() throws TunnelCheckedException {
		if (size < 4)
			throw new TunnelCheckedException("Packet Header Not Found");
		byte hiLen = buffer[readIndex];
		byte loLen = buffer[nextIndex(readIndex)];
		return 4 + ((hiLen & 0xff) << 8 | loLen & 0xff);
	}

	/**
	 * Moves cnt bytes one at a time and waits whenever the buffer drains, so it returns only once
	 * all cnt bytes are copied, unless shutdown makes it throw first.
	 */
	private int copyOut(byte[] data, int off, int cnt)
			throws InterruptedException, TunnelCheckedException {
		for (int i = 0; i < cnt; i++) {
			awaitNotEmpty();
			data[i + off] = buffer[readIndex];
			readIndex = nextIndex(readIndex);
			size--;
			totalRead++;
		}

		return cnt;
	}

	/**
	 * Waits at most once, for timeout milliseconds, and returns even if the buffer is still empty,
	 * so callers must check again; readTimeouts counts the waits that ended with no data.
	 */
	private void waitForDataTimed(long timeout) throws InterruptedException,
			TunnelCheckedException {
		if (isBufferEmpty() && !shutdown) {
			readWaits++;
			lock.notifyAll();
			lock.wait(timeout);
			if (isBufferEmpty())
				readTimeouts++;
		}
		if (shutdown) {
			buffer = null;
			throw new TunnelCheckedException("Queue Shutdown");
		}
	}

	private void awaitNotEmpty() throws InterruptedException, TunnelCheckedException {
		while (isBufferEmpty() && !shutdown) {
			readWaits++;
			// Wakes writers that are parked on a full buffer before this reader sleeps.
			lock.notifyAll();
			lock.wait();
		}
		if (shutdown) {
			buffer = null;
			throw new TunnelCheckedException("Queue Shutdown");
		}
	}

	private void awaitNotFull() throws InterruptedException, TunnelCheckedException {
		while (isBufferFull() && !shutdown) {
			writeWaits++;
			// Wakes readers before this writer sleeps, so they can drain the buffer and make room.
			lock.notifyAll();
			lock.wait();
		}
		if (shutdown) {
			buffer = null;
			throw new TunnelCheckedException("Queue Shutdown");
		}
	}

	private boolean isBufferEmpty() {
		return size == 0;
	}

	private boolean isBufferFull() {
		return size == buffer.length;
	}

	/**
	 * Advances an index and wraps it; with capacity 8, index 7 becomes 0.
	 */
	private int nextIndex(int index) {
		return ++index % capacity;
	}

	/**
	 * Waits for at least one complete packet, then drains as many whole packets as fit in maxLen.
	 * With 100 bytes of room and queued packets of 40, 50 and 30 bytes, it reads the first two,
	 * returns 90 and leaves the third queued.
	 */
	int readPackets(byte[] data, int off, int maxLen)
			throws InterruptedException, TunnelCheckedException {
		int maxLenField = maxLen;
		int offField = off;
		int bytesRead = 0;
		int packetLen = 0;
		int packets = 0;
		synchronized (lock) {
			awaitPacket();
			packetLen = peekPacketLength();
			// A first packet larger than the whole output area could never be read, so this fails
			// at once instead of waiting.
			if (packetLen > maxLenField)
				throw new TunnelCheckedException("Packet Buffer Too Small"
						+ peekPacketLength() + " > " + maxLenField);
			for (; hasCompletePacket() && peekPacketLength() <= maxLenField;) {
				int read = readPacket(data, offField, maxLenField);
				maxLenField -= read;
				offField += read;
				bytesRead += read;
				packets++;
			}

			lastSize = size;
			lock.notifyAll();
		}
		lastReadPackets = packets;
		return bytesRead;
	}

	int readAllPackets(byte[] data) throws InterruptedException,
			TunnelCheckedException {
		return readPackets(data, 0, data.length);
	}

	/**
	 * Blocks until all cnt bytes have arrived.
	 */
	int readBytes(byte[] data, int off, int cnt) throws InterruptedException,
			TunnelCheckedException {
		int ret;
		synchronized (lock) {
			ret = copyOut(data, off, cnt);
			lastSize = size;
			lock.notifyAll();
		}
		return ret;
	}

	int readAll(byte[] data) throws InterruptedException, TunnelCheckedException {
		return readBytes(data, 0, data.length);
	}

	byte readByte() throws InterruptedException, TunnelCheckedException {
		byte data;
		synchronized (lock) {
			awaitNotEmpty();
			data = buffer[readIndex];
			readIndex = nextIndex(readIndex);
			size--;
			lastSize = size;
			lock.notifyAll();
		}
		totalRead++;
		return data;
	}

	void writeBytes(byte[] data, int off, int cnt)
			throws InterruptedException, TunnelCheckedException {
		synchronized (lock) {
			// Waits for space byte by byte; each wait releases lock so readers can drain, which
			// lets a write larger than capacity still complete.
			for (int i = 0; i < cnt; i++) {
				awaitNotFull();
				buffer[writeIndex] = data[i + off];
				writeIndex = nextIndex(writeIndex);
				size++;
				totalWritten++;
			}

			lock.notifyAll();
		}
		if (size > maxSize)
			maxSize = size;
	}

	void writeAll(byte[] data) throws InterruptedException, TunnelCheckedException {
		writeBytes(data, 0, data.length);
	}

	void writeByte(byte data) throws InterruptedException, TunnelCheckedException {
		synchronized (lock) {
			awaitNotFull();
			buffer[writeIndex] = data;
			writeIndex = nextIndex(writeIndex);
			size++;
			lock.notifyAll();
		}
		totalWritten++;
		if (size > maxSize)
			maxSize = size;
	}

	/**
	 * Blocks until readers have taken every queued byte; shutdown makes it throw instead.
	 */
	void awaitEmpty() throws InterruptedException, TunnelCheckedException {
		synchronized (lock) {
			while (!isBufferEmpty() && !shutdown)
				lock.wait();
			if (shutdown) {
				buffer = null;
				throw new TunnelCheckedException("Wait Interrupted");
			}
		}
		return;
	}

	void waitForData(long timeout) throws InterruptedException, TunnelCheckedException {
		synchronized (lock) {
			waitForDataTimed(timeout);
		}
		return;
	}

	boolean isFull() {
		synchronized (lock) {
			return isBufferFull();
		}
	}

	boolean isEmpty() {
		synchronized (lock) {
			return isBufferEmpty();
		}
	}

	int getSize() {
		synchronized (lock) {
			return size;
		}
	}

	int getCapacity() {
		synchronized (lock) {
			return capacity;
		}
	}

	protected void finalize() throws Throwable {
		buffer = null;
		super.finalize();
	}

	/**
	 * Wakes every waiter so each one sees the flag and throws.
	 */
	void shutdown() {
		synchronized (lock) {
			shutdown = true;
			lock.notifyAll();
		}
		return;
	}

	CircularQueue(int queueSize) throws TunnelCheckedException {
		lock = new Object();
		shutdown = false;
		buffer = null;
		size = readIndex = writeIndex = (int) (maxSize = writeWaits = writeTimeouts = totalWritten = readWaits = readTimeouts = totalRead = lastSize = lastReadPackets = 0L);
		// Sizes below the 4-byte header are rejected.
		if (queueSize < 4)
			throw new TunnelCheckedException(
					"CircularQueue(): Invalid Size - " + queueSize);
		capacity = queueSize;
		buffer = new byte[capacity];
	}

	private final Object lock;

	private volatile boolean shutdown;

	/**
	 * Compared against the third header byte after its low seven bits are masked off.
	 */
	static final byte LONG_HEADER_FLAG = -128;

	static final int HEADER_SIZE = 4;

	volatile long maxSize;

	volatile long writeWaits;

	volatile long writeTimeouts;

	volatile long totalWritten;

	volatile long readWaits;

	volatile long readTimeouts;

	volatile long totalRead;

	volatile long lastSize;

	/**
	 * Packet count from the most recent readPackets call.
	 */
	volatile long lastReadPackets;

	private byte[] buffer;

	private int capacity;

	/**
	 * Bytes queued. readIndex equals writeIndex both when the buffer is empty and when it is full,
	 * so this count is what tells the two cases apart.
	 */
	private int size;

	private int readIndex;

	private int writeIndex;


}
