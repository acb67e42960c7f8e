/*
 * Base for a tunnel connection carried on a single plain Socket. The constructor reads flags from
 * the configuration's option settings and then calls the abstract connect(). Reads and writes go
 * straight to the input and output streams after checking they are open, and a null stream means
 * closed. In a Netscape browser JVM, reads poll available() every 20 ms unless the blocking-read
 * option is set. Closing goes through disconnect(), which stops the worker thread, marks the state
 * closed and releases the streams and socket under inputLock.
 */
package com.pelrara.sametime.tunnelsocket;

import com.pelrara.sametime.diagnostics.Diagnostic;
import com.pelrara.sametime.tunnelsocket.jvm_utils.JvmSettings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

abstract class DirectSocketBase extends TunnelConnection implements Runnable {
	void write(byte data[], int off, int len) throws IOException {
		checkOutputOpen();
		output.write(data, off, len);
	}

	void write(byte data[]) throws IOException {
		checkOutputOpen();
		output.write(data);
	}

	void writeByte(int b) throws IOException {
		checkOutputOpen();
		output.write(b);
	}

	void flush() throws IOException {
		checkOutputOpen();
		output.flush();
	}

	/**
	 * Nulling output after closing it makes later writes fail in checkOutputOpen rather than reach
	 * a closed stream.
	 */
	void shutdownOutput() throws IOException {
		log.trace("closeOutputStream()");
		checkOutputOpen();
		output.close();
		output = null;
	}

	/**
	 * Outside a Netscape browser JVM, or when the blocking-read option is set, this is a plain
	 * blocking read. Otherwise it sleeps 20 ms at a time until available() reports data, then
	 * reads at most that many bytes; for example, 5 available with maxLen 64 reads 5.
	 */
	int read2(byte bt[], int off, int maxLen) throws IOException {
		if (blockingRead || !JvmSettings.isNetscapeBrowser()) {
			checkInputOpen();
			return input.read(bt, off, maxLen);
		}
		checkInputOpen();
		InputStream in = input;
		int cnt;
		for (; (cnt = in.available()) <= 0;) {
			try {
				Thread.sleep(20L);
			} catch (InterruptedException e) {
				// Interruption is turned into an IOException, so callers only handle the I/O error
				// they already declare.
				throw new IOException("Interrupted:" + e.getLocalizedMessage());
			}
		}

		if (cnt > maxLen)
			cnt = maxLen;
		// The read runs under inputLock, the same lock releaseResources holds while it drops the
		// streams and closes the socket.
		synchronized (inputLock) {
			return in.read(bt, off, cnt);
		}
	}

	int read3(byte bt[]) throws IOException {
		return read2(bt, 0, bt.length);
	}

	int readByte() throws IOException {
		if (blockingRead || !JvmSettings.isNetscapeBrowser()) {
			checkInputOpen();
			return input.read();
		}
		InputStream in;
		// The open check and the capture of the stream happen together under inputLock, so the
		// stream cannot be released between them.
		synchronized (inputLock) {
			checkInputOpen();
			in = input;
		}
		for (; in.available() <= 0;)
			try {
				Thread.sleep(20L);
			} catch (InterruptedException e) {
				throw new IOException("Interrupted:" + e.getLocalizedMessage());
			}

		synchronized (inputLock) {
			return in.read();
		}
	}

	void shutdownInput() throws IOException {
		log.trace("closeInputStream()");
		checkInputOpen();
		input.close();
		input = null;
	}

	int available() throws IOException {
		checkInputOpen();
		return input.available();
	}

	public String toString() {
		StringBuffer buf = new StringBuffer("");
		buf.append("Master: ");
		if (socket != null) {
			buf.append(socket.toString() + "\r\n");
		} else {
			buf.append("null\r\n");
		}
		return buf.toString();
	}

	public void setTcpNoDelay(boolean on) throws SocketException {
		requireSocketNet();
		socket.setTcpNoDelay(on);
	}

	public void setSoTimeout(int timeout) throws SocketException {
		requireSocketNet();
		socket.setSoTimeout(timeout);
	}

	public void setSoLinger(boolean on, int val) throws SocketException {
		requireSocketNet();
		socket.setSoLinger(on, val);
	}

	public boolean getTcpNoDelay() throws SocketException {
		requireSocketNet();
		return socket.getTcpNoDelay();
	}

	public int getSoTimeout() throws SocketException {
		requireSocketNet();
		return socket.getSoTimeout();
	}

	public int getSoLinger() throws SocketException {
		requireSocketNet();
		return socket.getSoLinger();
	}

	public int getPort() {
		requireSocketRuntime();
		return socket.getPort();
	}

	public TunnelOutputStream getOutputStream() throws IOException {
		requireSocket();
		return tunnelInfo;
	}

	public int getLocalPort() {
		requireSocketRuntime();
		return socket.getLocalPort();
	}

	public InetAddress getLocalAddress() {
		requireSocketRuntime();
		return socket.getLocalAddress();
	}

	public TunnelInputStream getInputStream() throws IOException {
		requireSocket();
		return tunnelStats;
	}

	public InetAddress getInetAddress() {
		requireSocketRuntime();
		return socket.getInetAddress();
	}

	public void close2() throws IOException {
		log.trace("close()");
		requireSocket();
		disconnect();
	}

	void checkOutputOpen() throws IOException {
		if (output == null)
			throw new IOException("OutputStream is Closed");
		else
			return;
	}

	void checkInputOpen() throws IOException {
		if (input == null)
			throw new IOException("InputStream is Closed");
		else
			return;
	}

	/**
	 * A socket counts as closed when state is ACTIVE, which markClosed and disconnect set, or when
	 * no socket exists. The three require methods differ only in the exception type they throw,
	 * matching the throws clauses of their callers.
	 */
	void requireSocketRuntime() throws RuntimeException {
		if (state == TunnelMode.ACTIVE || socket == null) {
			throw new TunnelRuntimeException2("Socket is Closed");
		} else {
			return;
		}
	}

	void requireSocket() throws IOException {
		if (state == TunnelMode.ACTIVE || socket == null) {
			throw new IOException("Socket is Closed");
		} else {
			return;
		}
	}

	void requireSocketNet() throws SocketException {
		if (state == TunnelMode.ACTIVE || socket == null) {
			throw new SocketException("Socket is Closed");
		} else {
			return;
		}
	}

	abstract void connect() throws TunnelSetupException;

	public abstract void run();

	protected void finalize() throws Throwable {
		disconnect();
		super.finalize();
	}

	/**
	 * Stops the worker thread before releasing the streams it may be using. On a repeat call,
	 * thread and socket are already null, so those steps are skipped.
	 */
	void disconnect() {
		stopThread();
		markClosed();
		releaseResources();
		state = TunnelMode.ACTIVE;
	}

	void stopThread() {
		// Holding stopLock keeps two callers from stopping and clearing the same thread at once.
		synchronized (stopLock) {
			if (thread != null && thread.isAlive()) {
				thread.stop();
			}
			thread = null;
			System.gc();
		}
		return;
	}

	/**
	 * Output is flushed before the socket closes so buffered bytes are sent; flush and close
	 * errors are ignored so the rest of the cleanup still runs.
	 */
	void releaseResources() {
		synchronized (inputLock) {
			tunnelInfo = null;
			tunnelStats = null;
			input = null;
			if (output != null)
				try {
					output.flush();
				} catch (IOException e) {
				}
			output = null;
			if (socket != null)
				try {
					socket.close();
				} catch (IOException e) {
				}
			socket = null;
		}
		return;
	}

	void markClosed() {
		state = TunnelMode.ACTIVE;
	}

	/**
	 * Null option entries are skipped, a repeated option just sets the same flag again, and a null
	 * array leaves every flag false. connect() runs last, after all flags are set.
	 */
	DirectSocketBase(TunnelBase config) throws TunnelSetupException,
			TunnelConfigException {
		socket = null;
		state = TunnelMode.IDLE;
		input = null;
		output = null;
		tunnelStats = null;
		tunnelInfo = null;
		stopLock = new Object();
		thread = null;
		boolean packetIoCount = false;
		boolean blockingReadCount = false;
		boolean keepAliveCount = false;
		this.config = config;
		socketOptions = this.config.socketOptions;
		if (socketOptions != null) {
			for (int i = 0; i < socketOptions.length; i++) {
				if (socketOptions[i] != null) {
					if (socketOptions[i].option == TunnelOption.PACKET_IO) {
						log.detail("Packet I/O Enabled");
						packetIoCount = true;
					} else if (socketOptions[i].option == TunnelOption.NETSCAPE_BLOCKING_READ) {
						log.detail("Blocking read() Enabled");
						blockingReadCount = true;
					} else if (socketOptions[i].option == TunnelOption.KEEP_ALIVES) {
						log.detail("End-to-end keep-alives enabled");
						keepAliveCount = true;
					}
				}
			}

		}
		packetIo = packetIoCount;
		blockingRead = blockingReadCount;
		keepAliveEnabled = keepAliveCount;
		connect();
		log.detail("Set Read Delay - Netscape Only(20ms)");
		return;
	}

	private static Diagnostic log = Diagnostic.getDiagnostic("DirectSocketBase");
	Thread thread;
	final Object stopLock;
	TunnelOutputStream tunnelInfo;
	TunnelInputStream tunnelStats;
	OutputStream output;
	InputStream input;
	TunnelMode state;
	Socket socket;
	/**
	 * Guards stream reads against release of the streams and socket.
	 */
	final Object inputLock = new Object();
	boolean keepAliveEnabled;
	boolean blockingRead;
	boolean packetIo;
	TunnelOptionSetting socketOptions[];
	TunnelBase config;
	static final byte KEEP_ALIVE_PACKET[] = { -37, -37, -37, -37 };
	static final byte KEEP_ALIVE_ACK[] = { -37, -37, -37, -33 };

}
